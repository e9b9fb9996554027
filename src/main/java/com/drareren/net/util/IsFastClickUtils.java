/*
 * Returns true if less than 1000 ms have passed since the last call that returned false; only
 * those calls update lastClickTime.
 */
package com.drareren.net.util;

public class IsFastClickUtils {
	private static long lastClickTime;

	public synchronized static boolean isFastClick() {
		boolean flag = true;
		long time = System.currentTimeMillis();
		if (time - lastClickTime < 1000) {
			flag = true;
		} else {
			flag = false;
			lastClickTime = time;
		}
		return flag;
	}
}
