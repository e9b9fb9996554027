/*
 * Wraps YunBa SDK calls for setting an alias and for asking about aliases, topics and user state,
 * and keeps the query results in static fields. Each getter starts an asynchronous request and
 * returns its field at once, so the caller gets whatever an earlier success callback stored. Until
 * then that is "" for the alias and null for the topic list, alias list and state. Success
 * callbacks overwrite the fields; failures and JSON errors leave them as they were. All calls
 * share these fields.
 */
package com.drareren.net.util;

import android.content.Context;
import android.util.Log;

import io.yunba.android.manager.YunBaManager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Description:用户操作
 * <p>
 * 查询为异步操作，各获取方法返回的是上一次回调缓存的值
 */
public class YunBaUserUtils {
	private static final String TAG = "UserUtils";
	/**
	 * Starts as "" so getUserAlias returns an empty string, not null, before the first success.
	 */
	private static String userName = "";
	/**
	 * Stays null until a getUserState call succeeds and the reply has a status key.
	 */
	private static String userState;
	private static JSONArray topicArray = null;
	/**
	 * One cache for every topic queried through getAliasArray, whichever topic it was.
	 */
	private static JSONArray aliasArray = null;

	/**
	 * 
	 * 设置用户别名
	 * 
	 */
	public static void setUserAlias(Context context, String alias) {
		Log.e(TAG, "--------设置用户别名--------");
		// The outcome is only logged, and userName is not updated, so getUserAlias may keep
		// returning the old alias until its own callback runs.
		YunBaManager.setAlias(context, alias, new IMqttActionListener() {
			@Override
			public void onSuccess(IMqttToken asyncActionToken) {
				Log.e(TAG, "设置成功");
			}

			@Override
			public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
				if (exception instanceof MqttException) {
					MqttException ex = (MqttException) exception;
					String msg = "设置失败，错误码为:" + ex.getReasonCode();
					Log.e(TAG, msg);
				}
			}
		});
	}

	/**
	 * 
	 * 获取用户别名
	 * 
	 */
	public static String getUserAlias(Context context) {
		Log.e(TAG, "--------获取用户别名-------");
		YunBaManager.getAlias(context, new IMqttActionListener() {
			@Override
			public void onSuccess(IMqttToken mqttToken) {
				// Overwrites the cache that the next getUserAlias call will return.
				userName = mqttToken.getAlias().toString();
				Log.e(TAG, "获取用户别名成功，用户别名为：" + mqttToken.getAlias());
			}

			@Override
			public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
				if (exception instanceof MqttException) {
					MqttException ex = (MqttException) exception;
					String msg = "获取用户别名失败，错误码为:" + ex.getReasonCode();
					Log.e(TAG, msg);
				}
			}
		});
		// Returns the cache at once; unless the callback has already run, this is the value from
		// an earlier call.
		return userName;

	}

	/**
	 * 
	 * 获取订阅的频道列表
	 * 
	 */
	public static JSONArray getTopicArray(Context contenxt) {
		Log.e(TAG, "--------获取订阅的频道列表-------");
		YunBaManager.getTopicList(contenxt, new IMqttActionListener() {
			@Override
			public void onSuccess(IMqttToken mqttToken) {
				JSONObject result = mqttToken.getResult();
				try {
					// Reads the "topics" key of the reply; if it is missing, the error is logged
					// and the previous array is kept.
					topicArray = result.getJSONArray("topics");
					Log.e(TAG, "获取的订阅频道列表为：" + topicArray.toString());
				} catch (JSONException e) {
					Log.e(TAG, "getTopic json has an error:" + e.toString());
				}

			}

			@Override
			public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
				if (exception instanceof MqttException) {
					MqttException ex = (MqttException) exception;
					String msg = "获取订阅频道列表出现错误，错误码为 :" + ex.getReasonCode();
					Log.e(TAG, msg);
				}
			}
		});
		// Same early-return behaviour as getUserAlias: the result can lag by one request.
		return topicArray;
	}

	/**
	 * 
	 * 获取订阅同一频道的用户列表
	 * 
	 */
	public static JSONArray getAliasArray(Context context, String topic) {
		Log.e(TAG, "--------获取订阅同一频道的用户别名列表-------");
		YunBaManager.getAliasList(context, topic, new IMqttActionListener() {
			@Override
			public void onSuccess(IMqttToken mqttToken) {
				JSONObject result = mqttToken.getResult();
				try {
					// Reads the "alias" key; if parsing fails, the previous list is kept.
					aliasArray = result.getJSONArray("alias");
					Log.e(TAG, "获取用户别名列表成功，用户别名为：" + aliasArray.toString());
				} catch (JSONException e) {
					Log.e(TAG, "getAlias json has an error:" + e.toString());
				}
			}

			@Override
			public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
				if (exception instanceof MqttException) {
					MqttException ex = (MqttException) exception;
					String msg = "获取用户别名列表失败，错误码为:" + ex.getReasonCode();
					Log.e(TAG, msg);
				}
			}
		});
		// Because the cache is shared, the array returned may belong to the topic of an earlier
		// call.
		return aliasArray;
	}

	/**
	 * 
	 * 根据别名来获取用户状态
	 * 
	 */
	public static String getUserState(Context context, String alias) {
		Log.e(TAG, "--------根据别名来获取用户状态-------");
		YunBaManager.getState(context, alias, new IMqttActionListener() {
			@Override
			public void onSuccess(IMqttToken mqttToken) {
				JSONObject result = mqttToken.getResult();
				try {
					// Reads the "status" key; a parse error is swallowed with no log, and
					// userState keeps its old value.
					userState = result.getString("status");
					Log.e(TAG, "当前用户状态为：" + userState);
				} catch (JSONException e) {

				}
			}

			@Override
			public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
				if (exception instanceof MqttException) {
					MqttException ex = (MqttException) exception;
					String msg = "获取用户状态失败，错误码为:" + ex.getReasonCode();
					Log.e(TAG, msg);
				}
			}
		});
		// Returns the cached state, which may be null on the first call or describe the alias of
		// an earlier call.
		return userState;
	}
}
