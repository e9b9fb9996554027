// Stand-in for Baidu's map SDK (com.baidu.mapapi): records that the SDK was initialised; MapView
// requires it, as the real SDK does.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context context;

	public static void initialize(Context c) {
		context = c.getApplicationContext();
	}

	public static boolean isInitialized() {
		return context != null;
	}
}
