// Stand-in for the Umeng update SDK: there is no update server in process, so the installed
// version is the newest one known and no newer version is ever found; forceUpdate says so.
package com.umeng.update;

import android.content.Context;
import android.widget.Toast;

public class UmengUpdateAgent {

	// 静默检查: 没有新版本, 什么也不显示
	public static void update(Context context) {
	}

	public static void forceUpdate(Context context) {
		Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
	}
}
