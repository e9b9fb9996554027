/*
 * Opens the regions.db SQLite database at schema version 1 and creates its regions table, where
 * GetAreaBroadcastReceiver keeps a single row holding the last region version string.
 */
package com.drareren.net.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RegionsHelper extends SQLiteOpenHelper{

	private static final int version = 1;
	private static final String DB_NAME = "regions.db";
	
	public RegionsHelper(Context context) {
		super(context, DB_NAME, null, version);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		String sql = "create table regions(" +
				"id integer primary key autoincrement," +
				"regions varchar(20) not null);";
		db.execSQL(sql);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		
	}

}
