/*
 * Wraps the YunBa push SDK so app code can subscribe to or leave channels, publish to a channel or
 * an alias, control the push service and report user actions. Each method logs a banner line, then
 * makes one call to YunBaManager. Subscribe, unsubscribe and publish pass an anonymous
 * IMqttActionListener whose callbacks only write log lines, so callers get no result and can't
 * tell when the request finishes. The class keeps no state apart from the log tag.
 */
package com.drareren.net.util;

import android.content.Context;
import android.util.Log;

import io.yunba.android.manager.YunBaManager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Description: 推送工具类
 */
public class YunBaPushUtils {
	/**
	 * Shared by every log line in this class, so filtering the log on this tag shows all push
	 * traffic.
	 */
	private static final String TAG = "PushUtils";

	/**
	 * 
	 * 设置频道or频道列表订阅
	 * 
	 */
	public static void scribeTopic(Context mContext, final String[] topic) {
		Log.e(TAG, "-----------设置频道订阅-----------");

		// The whole array goes in one request, so the listener reports a single success or failure
		// for all topics, and nothing is retried.
		YunBaManager.subscribe(mContext, topic, new IMqttActionListener() {
			@Override
			public void onSuccess(IMqttToken asyncActionToken) {
				Log.e(TAG, "订阅成功");
			}

			@Override
			public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
				Log.e(TAG, "订阅失败");
			}

		});
	}

	/**
	 * 设置频道订阅
	 * 
	 */
	public static void scribeTopic(Context mContext, final String topic) {
		Log.e(TAG, "-----------设置频道订阅-----------");
		// Single-topic form of the call above, with the same log-only listener.
		YunBaManager.subscribe(mContext, topic, new IMqttActionListener() {
			@Override
			public void onSuccess(IMqttToken asyncActionToken) {
				Log.e(TAG, "订阅成功");
			}

			@Override
			public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
				Log.e(TAG, "订阅失败");
			}
		});
	}

	/**
	 * 
	 * 取消订阅频道
	 * 
	 */
	public static void unScribeTopic(Context mContext, final String[] topic) {
		Log.e(TAG, "-----------取消频道订阅-----------");
		YunBaManager.unsubscribe(mContext, topic, new IMqttActionListener() {
			@Override
			public void onSuccess(IMqttToken asyncActionToken) {
				// Names the channels that were left, read from the token's topics rather than from
				// the argument, and joined with commas.
				String topic = YunBaDemoUtil.join(asyncActionToken.getTopics(), ",");
				String msg = "取消订阅成功，取消的频道为: " + topic;
				Log.e(TAG, msg);
			}

			@Override
			public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
				// Only an MqttException carries a reason code; any other Throwable reaches this
				// callback and writes nothing to the log.
				if (exception instanceof MqttException) {
					MqttException ex = (MqttException) exception;
					String msg = "取消订阅失败，错误编码为 : " + ex.getReasonCode();
					Log.e(TAG, msg);
				}
			}
		});
	}

	/**
	 * 取消订阅频道
	 * 
	 */
	public static void unScribeTopic(Context mContext, final String topic) {
		Log.e(TAG, "-----------取消频道订阅-----------");
		YunBaManager.unsubscribe(mContext, topic, new IMqttActionListener() {
			@Override
			public void onSuccess(IMqttToken asyncActionToken) {
				// Same comma-joined list of topics as in the array overload.
				String topic = YunBaDemoUtil.join(asyncActionToken.getTopics(), ",");
				String msg = "取消订阅成功，取消的频道为: " + topic;
				Log.e(TAG, msg);
			}

			@Override
			public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
				// As in the array overload, failures that are not MqttException are not logged.
				if (exception instanceof MqttException) {
					MqttException ex = (MqttException) exception;
					String msg = "取消订阅失败，错误编码为 : " + ex.getReasonCode();
					Log.e(TAG, msg);
				}
			}
		});
	}

	/**
	 * 
	 * 发送消息到指定订阅名下(频道)的所有用户
	 * 
	 */
	public static void sendMsgToUsersByTopic(Context context, String topic, String msg) {
		// Builds a nested opts.apn_json.aps object holding a sound name, a badge count of 9 and a
		// fixed alert text.
		JSONObject opts = new JSONObject();
		JSONObject apn_json = new JSONObject();
		JSONObject aps = new JSONObject();
		try {
			aps.put("sound", "bingbong.aiff");
			aps.put("badge", 9);
			aps.put("alert", "msg from android中文");
			apn_json.put("aps", aps);

			opts.put("apn_json", apn_json);
		} catch (JSONException e) {
			// A JSON error is only printed, and the publish below still runs.
			e.printStackTrace();
		}
		Log.e(TAG, "-----------发送消息给订阅指定频道的所有用户-----------");
		// Publishes msg to every subscriber of topic; on success the log lists the token's topics,
		// joined with ", ".
		YunBaManager.publish(context, topic, msg, new IMqttActionListener() {

			@Override
			public void onSuccess(IMqttToken asyncActionToken) {
				String topic = YunBaDemoUtil.join(asyncActionToken.getTopics(), ", ");
				String msgLog = "消息发送成功，发送的消息为:" + topic;
				Log.e(TAG, msgLog);
			}

			@Override
			public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
				if (exception instanceof MqttException) {
					MqttException ex = (MqttException) exception;
					String msg = "消息发送失败，错误编码为:" + ex.getReasonCode();
					Log.e(TAG, msg);
				}
			}
		});
	}

	/**
	 * 
	 * 发送消息给指定别名名下的用户
	 * 
	 */
	public static void sendMsgToUser(Context context, String alias, String msg) {
		Log.e(TAG, "-----------发送消息给指定别名的用户-----------");
		// Targets the user or users registered under alias instead of a channel; result handling
		// matches the channel publish.
		YunBaManager.publishToAlias(context, alias, msg, new IMqttActionListener() {

			@Override
			public void onSuccess(IMqttToken asyncActionToken) {
				String topic = YunBaDemoUtil.join(asyncActionToken.getTopics(), ", ");
				String msgLog = "消息发送成功，发送的消息为:" + topic;
				Log.e(TAG, msgLog);
			}

			@Override
			public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
				if (exception instanceof MqttException) {
					MqttException ex = (MqttException) exception;
					String msg = "消息发送失败，错误编码为:" + ex.getReasonCode();
					Log.e(TAG, msg);
				}
			}
		});
	}

	/**
	 * 开始推送服务
	 * 
	 * @param context
	 */
	public static void startPushService(Context context) {
		Log.e(TAG, "-----------开始推送服务-----------");
		// Starts the SDK's push service for this context.
		YunBaManager.start(context);
	}

	/**
	 * 停止所有推送服务
	 * 
	 * @param context
	 */
	public static void stopAllPushService(Context context) {
		Log.e(TAG, "-----------停止推送服务-----------");
		// Stops push for the whole app through the SDK.
		YunBaManager.stop(context);
	}

	/**
	 * 恢复所有推送服务
	 * 
	 * @param context
	 */
	public static void resumePushService(Context context) {
		Log.e(TAG, "-----------恢复推送服务-----------");
		// Resumes the service after stopAllPushService.
		YunBaManager.resume(context);
	}

	/**
	 * 
	 * 获取推送服务的状态(返回是否已停止)
	 * 
	 * @param context
	 * 
	 */
	public static boolean queryPushState(Context context) {
		Log.e(TAG, "-----------获取推送服务状态-----------");
		// Returns the SDK's stopped flag as is, so true means push is stopped, not running.
		return YunBaManager.isStopped(context);
	}

	/**
	 * 获取用户行为
	 * 
	 * @param action
	 * @param data
	 */
	public static void getUserAction(Context context, String action, String data) {
		Log.e(TAG, "-----------获取用户行为-----------");
		// Forwards the action and data strings to the SDK's report call unchanged.
		YunBaManager.report(context, action, data);
	}

}
