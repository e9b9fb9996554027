/*
 * Opens the local SQLite file user.db at schema version 1 and creates its user table on first use.
 * Each row gets an autoincrement id, a required username and a token that may be null.
 */
package com.drareren.net.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserHelper extends SQLiteOpenHelper{

	private static final int version = 1;
	private static final String DB_NAME = "user.db";
	
	public UserHelper(Context context) {
		super(context, DB_NAME, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "create table user(" +
				"id integer primary key autoincrement," +
				"username varchar(20) not null," +
				"token varchar(100));";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		
	}

}
