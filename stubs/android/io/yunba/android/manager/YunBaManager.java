// Stand-in for the YunBa push SDK: an in-process push service for this one device. It keeps
// the started/stopped state, the subscribed topics and the alias. A message published to a
// subscribed topic, or to this device's alias, is delivered as the broadcast
// "<package>.msg.received.action" with the extra "topic" or "alias", and "msg".
// Callbacks and deliveries are posted to the main looper. While stopped every action fails.
package io.yunba.android.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class YunBaManager {

	private static final String TAG = "YunBaManager";
	private static final Set<String> topics = new LinkedHashSet<String>();
	private static boolean stopped = true;
	private static String alias = "";

	public static synchronized void start(Context context) {
		stopped = false;
	}

	public static synchronized void stop(Context context) {
		stopped = true;
	}

	public static void resume(Context context) {
		start(context);
	}

	public static synchronized boolean isStopped(Context context) {
		return stopped;
	}

	public static void subscribe(Context context, String topic, IMqttActionListener listener) {
		subscribe(context, new String[] { topic }, listener);
	}

	public static synchronized void subscribe(Context context, String[] topic, IMqttActionListener listener) {
		if (!stopped) {
			topics.addAll(Arrays.asList(topic));
		}
		done(listener, new Token(topic, null), code());
	}

	public static void unsubscribe(Context context, String topic, IMqttActionListener listener) {
		unsubscribe(context, new String[] { topic }, listener);
	}

	public static synchronized void unsubscribe(Context context, String[] topic, IMqttActionListener listener) {
		if (!stopped) {
			topics.removeAll(Arrays.asList(topic));
		}
		done(listener, new Token(topic, null), code());
	}

	public static synchronized void publish(Context context, String topic, String msg, IMqttActionListener listener) {
		done(listener, new Token(new String[] { topic }, null), code());
		// While started, publishing to a topic this device has not subscribed delivers nothing yet
		// still calls onSuccess, whereas the real SDK's service hands the message to every client
		// subscribed to that topic.
		if (!stopped && topics.contains(topic)) {
			deliver(context, "topic", topic, msg);
		}
	}

	public static synchronized void publishToAlias(Context context, String to, String msg, IMqttActionListener listener) {
		done(listener, new Token(new String[] { to }, to), code());
		// While started, a message to any alias other than this device's own is dropped yet still
		// reported as sent, whereas the real SDK's service routes it to whichever client holds
		// that alias.
		if (!stopped && alias.length() > 0 && alias.equals(to)) {
			deliver(context, "alias", to, msg);
		}
	}

	public static synchronized void setAlias(Context context, String to, IMqttActionListener listener) {
		if (!stopped) {
			alias = to;
		}
		done(listener, new Token(null, to), code());
	}

	public static synchronized void getAlias(Context context, IMqttActionListener listener) {
		done(listener, new Token(null, alias), code());
	}

	public static void getTopicList(Context context, IMqttActionListener listener) {
		ask(listener, "getTopicList", null, null);
	}

	public static void getAliasList(Context context, String topic, IMqttActionListener listener) {
		ask(listener, "getAliasList", "topic", topic);
	}

	public static void getState(Context context, String who, IMqttActionListener listener) {
		ask(listener, "getState", "alias", who);
	}

	// 用户行为上报: 进程内记在日志里
	public static void report(Context context, String action, String data) {
		Log.i(TAG, "report " + action + ": " + data);
	}

	/** Answers a query: topics subscribed, aliases on a topic, state of an alias. */
	public static synchronized JSONObject answer(JSONObject request) throws MqttException, JSONException {
		if (stopped) {
			throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
		}
		String method = request.getString("method");
		if (method.equals("getTopicList")) {
			return new JSONObject().put("topics", new JSONArray(topics));
		}
		if (method.equals("getAliasList")) {
			JSONArray list = new JSONArray();
			// The list holds at most this device's own alias, where the real service lists every
			// client on the topic.
			if (alias.length() > 0 && topics.contains(request.getString("topic"))) {
				list.put(alias);
			}
			return new JSONObject().put("alias", list);
		}
		if (method.equals("getState")) {
			// Any alias other than this device's own reads as offline here.
			boolean online = alias.length() > 0 && alias.equals(request.getString("alias"));
			return new JSONObject().put("status", online ? "online" : "offline");
		}
		throw new JSONException("unknown method " + method);
	}

	private static void ask(IMqttActionListener listener, String method, String key, String value) {
		Token token = new Token(null, null);
		int code = 0;
		try {
			token.result = answer(new JSONObject().put("method", method).putOpt(key, value));
		} catch (MqttException e) {
			code = e.getReasonCode();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		done(listener, token, code);
	}

	private static int code() {
		return stopped ? MqttException.REASON_CODE_CLIENT_NOT_CONNECTED : 0;
	}

	private static void done(final IMqttActionListener listener, final Token token, final int code) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (code == 0) {
					listener.onSuccess(token);
				} else {
					listener.onFailure(token, new MqttException(code));
				}
			}
		});
	}

	private static void deliver(Context context, String key, String to, String msg) {
		final Context app = context.getApplicationContext();
		final Intent intent = new Intent(app.getPackageName() + ".msg.received.action")
				.setPackage(app.getPackageName()).putExtra(key, to).putExtra("msg", msg);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				app.sendBroadcast(intent);
			}
		});
	}

	private static final class Token implements IMqttToken {
		private final String[] topics;
		private final String alias;
		private JSONObject result;

		Token(String[] topics, String alias) {
			this.topics = topics;
			this.alias = alias;
		}

		@Override
		public String[] getTopics() {
			return topics;
		}

		@Override
		public String getAlias() {
			return alias;
		}

		@Override
		public JSONObject getResult() {
			return result;
		}
	}
}
