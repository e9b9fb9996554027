/*
 * Reads and writes string values in the private preferences file settop. Each call fetches the
 * preferences again, and writes use commit, which blocks until the value is stored.
 */
package com.drareren.net.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences工具（置顶订单）
 */
public class SharedPrefsUtil {
	private static final String NAME = "settop";

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getValue(Context context, String key, String def) {
		return sp(context).getString(key, def);
	}

	public static void putValue(Context context, String key, String value) {
		sp(context).edit().putString(key, value).commit();
	}

	public static void remove(Context context, String key) {
		sp(context).edit().remove(key).commit();
	}
}
