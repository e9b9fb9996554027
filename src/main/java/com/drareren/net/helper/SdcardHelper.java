/*
 * Reports whether external storage is mounted by comparing the current storage state with
 * MEDIA_MOUNTED.
 */
package com.drareren.net.helper;

import android.os.Environment;

/**
* 类说明：sdcard工具类
*/
public class SdcardHelper {
	/**
	 * sdcard是否存在
	 */
	public static boolean isHasSdcard(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
}
