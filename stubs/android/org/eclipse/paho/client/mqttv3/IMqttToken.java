// Stand-in for the push SDK's variant of Paho MQTT's IMqttToken: the topics, alias and JSON
// result of a completed action.
package org.eclipse.paho.client.mqttv3;

import org.json.JSONObject;

public interface IMqttToken {

	String[] getTopics();

	String getAlias();

	JSONObject getResult();
}
