/*
 * Formats epoch milliseconds in the device's default time zone, either as date plus minutes or as
 * hours and minutes only.
 */
package com.drareren.net.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 毫秒时间转字符串
 */
public class DateUtils {
	public static String getDateToString(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms));
	}

	public static String getDateToString2(long ms) {
		return new SimpleDateFormat("HH:mm").format(new Date(ms));
	}
}
