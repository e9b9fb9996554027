/*
 * Shows short toasts through a Context kept statically from the last constructor call that passed
 * a non-null one.
 */
package com.drareren.net.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast工具：构造时保存context（null不覆盖已有的）
 */
public class ToastUtils {
	private static Context context;

	public ToastUtils(Context context) {
		if (context != null) {
			ToastUtils.context = context;
		}
	}

	public static void showShort(String s) {
		Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
	}
}
