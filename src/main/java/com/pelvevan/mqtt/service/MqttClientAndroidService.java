/*
 * Thin subclass of Paho's MqttAsyncClient that always uses MemoryPersistence, so messages still in
 * flight do not outlive the process.
 */
package com.pelvevan.mqtt.service;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The MQTT client of a connection: Paho's asynchronous client, keeping its in-flight messages
 * in memory.
 */
public class MqttClientAndroidService extends MqttAsyncClient {

	public MqttClientAndroidService(Context context, String serverURI, String clientId) throws MqttException {
		super(serverURI, clientId, new MemoryPersistence());
	}
}
