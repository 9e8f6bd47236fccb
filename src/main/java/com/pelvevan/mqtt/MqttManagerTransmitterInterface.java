/*
 * Contract for the transmitter's MQTT manager: starting and ending the broker connection,
 * reporting its status, taking connect and subscribe results, publishing by message type or by
 * explicit topic, and queueing or clearing messages not yet sent.
 */
package com.pelvevan.mqtt;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public interface MqttManagerTransmitterInterface {

	public abstract MqttManagerTransmitter getInstance();

	public abstract void createConnection(int delay);

	public abstract MqttConnection getConnection();

	public abstract void disconnect();

	public abstract void connectionSuccess();

	public abstract void connectionFailure();

	public abstract void subscribeSuccess(MyMqttTopic mqttTopic);

	public abstract void unsubscribeSuccess(MyMqttTopic mqttTopic);

	/**
	 * messageType names a kind of message; the implementation maps it to a topic and drops types
	 * it does not know.
	 */
	public abstract void sendMessage(byte[] message, String messageType);

	public abstract void handleMessage(MyMqttTopic mqttTopic,
			MqttMessage message);

	public abstract void setConnectOptions(MqttConnectOptions newConOpt);

	public abstract boolean isConnected();

	public abstract boolean isConnecting();

	void updatePassword();
	
	public abstract void sendMessage(String topic, MqttMessage mqttMessage);

	public abstract void queueUnsentMessage(String topic, MqttMessage unsentMessage);

	public abstract void clearUnsentMessages();
}
