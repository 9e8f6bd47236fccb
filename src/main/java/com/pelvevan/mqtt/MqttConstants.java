package com.pelvevan.mqtt;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Strings and other constants used throughout this application.
 * 
 */
public class MqttConstants {

	// Names of connection properties
	final static String connections = "connections";
	final static String history = "history";
	final static String action = "action";
	final static String topic = "topic";
	final static String message = "message";
	final static String clientId = "clientId";
	final static String server = "server";
	final static String port = "port";
	final static String cleanSession = "cleanSession";
	final static String username = "username";
	final static String password = "password";
	final static String timeout = "timeout";
	final static String keepalive = "keepalive";
	final static String qos = "qos";
	final static String ssl = "ssl";
	final static String retained = "retained";

	// Defaults used for Topic properties
	final static String historyProperty = "history";
	final static String ConnectionStatusProperty = "connectionStatus";
	/**
	 * 1883 is the standard unencrypted MQTT port.
	 */
	final static int defaultPort = 1883;
	final static int defaultKeepAlive = 10;
	/**
	 * QoS 0 is at most once delivery, with no acknowledgement.
	 */
	final static int defaultQos = 0;
	final static int defaultTimeOut = 1000;

	/**
	 * null means no last-will message is set by default.
	 */
	final static MqttMessage defaultLastWill = null;

	// Default values for retained and SSL
	final static boolean defaultRetained = false;
	final static boolean defaultSsl = false;

	// Which byte encoding to use when turning Strings into bytes in
	// MqttMessages
	final static String byteEncoding = "ISO-8859-1";

	// Log tag
	final static String TAG = "MQTT Android";

	// Menu Options
	static final int connect = 0;
	/**
	 * Menu option ids; each value must stay distinct.
	 */
	static final int advancedConnect = 1;
	final static int lastWill = 2;
	final static int showHistory = 3;

	/**
	 * new String() is a separate empty instance, not the interned literal, so compare it with
	 * equals rather than ==.
	 */
	final static String empty = new String();
	final static String space = " ";
}
