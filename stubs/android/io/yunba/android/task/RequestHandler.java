// Stand-in for the YunBa push SDK's request handler: hands a JSON request
// ({"method":"getTopicList"} / {"method":"getAliasList","topic":..} / {"method":"getState","alias":..})
// to the in-process push service and returns its JSON answer.
package io.yunba.android.task;

import io.yunba.android.manager.YunBaManager;

import org.json.JSONObject;

public final class RequestHandler {

	public static String postRequest(String request) throws Exception {
		return YunBaManager.answer(new JSONObject(request)).toString();
	}
}
