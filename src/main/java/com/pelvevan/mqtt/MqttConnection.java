/*
 * Holds one broker connection: a Paho asynchronous client built for a tcp or ssl server URI, the
 * connect options given later, and a status that other classes set and read. Status starts as
 * DISCONNECTED and is volatile, so a change written from a client callback thread is seen by
 * threads that call isConnected or isConnecting.
 */
package com.pelvevan.mqtt;

import android.content.Context;

import com.pelvevan.mqtt.service.MqttClientAndroidService;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * One connection to the MQTT broker: its client, its connect options and its status.
 */
public class MqttConnection {

	public enum ConnectionStatus {
		CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, ERROR
	}

	private final MqttClientAndroidService client;
	private MqttConnectOptions conOpt;
	private volatile ConnectionStatus status = ConnectionStatus.DISCONNECTED;

	private MqttConnection(MqttClientAndroidService client) {
		this.client = client;
	}

	/**
	 * Builds the connection and its client for ssl://host:port, or tcp://host:port without SSL.
	 */
	public static MqttConnection createConnection(String clientId, String host, int port,
			Context context, boolean ssl, MqttManagerTransmitterInterface manager) throws MqttException {
		String uri = (ssl ? "ssl://" : "tcp://") + host + ":" + port;
		return new MqttConnection(new MqttClientAndroidService(context, uri, clientId));
	}

	public MqttClientAndroidService getClient() {
		return client;
	}

	public void addConnectionOptions(MqttConnectOptions conOpt) {
		this.conOpt = conOpt;
	}

	public void changeConnectionStatus(ConnectionStatus status) {
		this.status = status;
	}

	public boolean isConnected() {
		return status == ConnectionStatus.CONNECTED;
	}

	public boolean isConnecting() {
		return status == ConnectionStatus.CONNECTING;
	}

	/**
	 * True in either state, so a caller can treat a connect that is under way like an open link.
	 */
	public boolean isConnectedOrConnecting() {
		return isConnected() || isConnecting();
	}
}
