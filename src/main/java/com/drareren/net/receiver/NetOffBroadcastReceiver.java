/*
 * Shows a short toast saying there is no network connection or the network is poor, on every
 * broadcast this receiver gets.
 */
package com.drareren.net.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drareren.net.util.ToastUtils;

public class NetOffBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		new ToastUtils(context).showShort("当前暂无网络连接,或者网络状况差");
	}

}
