// Stand-in for Paho MQTT's MqttException: a failure with its reason code.
package org.eclipse.paho.client.mqttv3;

public class MqttException extends Exception {

	public static final short REASON_CODE_CLIENT_NOT_CONNECTED = 32104;

	private final int reasonCode;

	public MqttException(int reasonCode) {
		super("reason code " + reasonCode);
		this.reasonCode = reasonCode;
	}

	public int getReasonCode() {
		return reasonCode;
	}
}
