/*
 * Joins strings with a separator between items, so {"a","b"} with "," gives "a,b".
 */
package com.drareren.net.util;

public class YunBaDemoUtil {
	public static String join(String[] arr, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arr.length; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(arr[i]);
		}
		return sb.toString();
	}
}
