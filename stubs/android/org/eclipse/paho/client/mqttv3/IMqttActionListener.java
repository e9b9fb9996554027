// Stand-in for Paho MQTT's IMqttActionListener, as the push SDK (YunBaManager) uses it.
package org.eclipse.paho.client.mqttv3;

public interface IMqttActionListener {

	void onSuccess(IMqttToken asyncActionToken);

	void onFailure(IMqttToken asyncActionToken, Throwable exception);
}
