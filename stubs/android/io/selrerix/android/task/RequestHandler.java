// Stand-in for the SelreRix push SDK's request handler: hands a JSON request
// ({"method":"getTopicList"} / {"method":"getAliasList","topic":..} / {"method":"getState","alias":..})
// to the in-process push service and returns its JSON answer.
package io.selrerix.android.task;

import io.selrerix.android.manager.SelreRixManager;

import org.json.JSONObject;

public final class RequestHandler {

	public static String postRequest(String request) throws Exception {
		return SelreRixManager.answer(new JSONObject(request)).toString();
	}
}
