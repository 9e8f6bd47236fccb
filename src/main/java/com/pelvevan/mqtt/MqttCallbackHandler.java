package com.pelvevan.mqtt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Handles call backs from the MQTT Client
 * 
 */
public class MqttCallbackHandler implements MqttCallback {
	private static String TAG = "MqttCallbackHandler";

	// Private instance variables
	private MqttManagerTransmitterInterface mqttManager;
	private Context context;

	/**
	 * Creates an <code>MqttCallbackHandler</code> object
	 * 
	 * @param context
	 *            The application's context
	 */
	public MqttCallbackHandler(Context context,
			MqttManagerTransmitterInterface mqttManager) {
		this.context = context;
		this.mqttManager = mqttManager;
	}

	/**
	 * @see org.eclipse.paho.client.mqttv3.MqttCallback#connectionLost(java.lang.Throwable)
	 */
	@SuppressLint("StringFormatMatches")
	@Override
	public void connectionLost(Throwable cause) {
		// We have received a connectionLost event
		if (cause != null) {
			// Only runs for a non-null cause; a null cause changes nothing and skips
			// connectionFailure.
			MqttConnection c = mqttManager.getConnection();
			if ( c.isConnectedOrConnecting() ) {
				Log.e(TAG, "Mqtt connection lost!", cause);
			}
			// Leaves the status alone while a connect attempt is under way, so that attempt's
			// state is not overwritten.
			if (!mqttManager.isConnecting()) {
				c.changeConnectionStatus(MqttConnection.ConnectionStatus.DISCONNECTED);
			}
			// Called whether or not the connection was up when it was lost.
			mqttManager.connectionFailure();
		}

	}

	/**
	 * @see org.eclipse.paho.client.mqttv3.MqttCallback#messageArrived(java.lang.String,
	 *      org.eclipse.paho.client.mqttv3.MqttMessage)
	 */
	@SuppressLint("StringFormatMatches")
	@Override
	public void messageArrived(String topicString, MqttMessage message) throws Exception {

		// If the topic string fails to parse, the exception leaves this method and handleMessage
		// is never called.
		MyMqttTopic topic = new MyMqttTopic(MyMqttTopic.parseElementsFromTopicString(topicString)); 

		// We have received a message event

		Log.d(TAG, "Received a message on topic " + topicString);

		mqttManager.handleMessage(topic, message);

	}

	/**
	 * @see org.eclipse.paho.client.mqttv3.MqttCallback#deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken)
	 */
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		// An outbound message has been delivered.
	}
}
