/*
 * Holds values shared process-wide through static fields. phone and token start as null, and every
 * order request reads them. Until they are set, string concatenation writes the text "null" into
 * each request body.
 */
package com.drareren.net.base;

public class Constant {
	public static String phone = null;
	public static String token = null;
	public static String user_alipay = null;
	public static boolean isFirstOpen = true;
	public final static String cameraPath = "/mnt/sdcard/DCIM/Camera/";
	// 注册自定义的Action
	public final static String ACTION = "com.drareren.net";
	public static String ongoing_order_way ="all";
	public final static String BROADCAST_ACTION_GETAREA ="GETAREA";
	public final static String BROADCAST_ACTION_NETOFF ="NETOFF";
	
	public static boolean isFirstStartLocation = true;
	
	public final static String MESSAGE_RECEIVED_ACTION_NOTICE = "com.drareren.net.msg.received.action";
}
