/*
 * Blocks the calling thread for three seconds, then broadcasts an intent with action NETOFF and no
 * receiver permission.
 */
package com.drareren.net.util;

import android.content.Context;
import android.content.Intent;

public class SendNetOffcastUtil {
	public static void sendnetoffcast(Context context){
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Intent sendintent = new Intent();
		sendintent.setAction("NETOFF");
		context.sendBroadcast(sendintent,null);
	}
}
