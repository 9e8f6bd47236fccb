/*
 * Keeps one process-wide MQTT client for a transmitter device. The first construction stores the
 * broker settings and builds two publish topics of the form agency/pb/deviceId/suffix.
 * createConnection creates the connection record once, marks it CONNECTING and posts a delayed
 * connect on the main thread. connectionSuccess and connectionFailure reset or count failed
 * attempts and schedule the next connect. The sendMessage overloads publish at once while the
 * client's pending delivery tokens stay below Util.MaxInFlight, and otherwise hand the message to
 * MqttUnsentQueue. createConnection must run before sending or resending, because those paths read
 * the connection's client without a null check.
 */
package com.pelvevan.mqtt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.protobuf.ExtensionRegistry;
import com.pelvevan.appinterface.AppInterface;
import com.pelvevan.mqtt.service.MqttClientAndroidService;
import com.pelvevan.transmitter.R;
import com.pelvevan.transmitter.Util;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

/**
 *  Manages the MQTT connection of a transmitter device and publishes its 
 *  messages on the agency's topics.  
 *  
 */
public class MqttManagerTransmitter implements MqttManagerTransmitterInterface {	
	protected Context context; 
	/**
	 * Set to the first constructed object and returned by getInstance; it stays null until a
	 * constructor has run.
	 */
	private static MqttManagerTransmitter instance = null;
	private static String TAG = "MqttManagerTransmitter"; 
	/** Set once the singleton has been initialized. */
	protected static boolean initialized = false;  
	/**
	 * While this is true, connectionFailure neither counts the failure nor schedules a reconnect.
	 */
	private static boolean flagConnecting = false; 
	
	private String hostname; 
	private int port; 
	protected String deviceId;
	protected String agency;
	
	/**
	 * Created by the first createConnection and reused by every later call; sendMessage and
	 * deliverUndelivered read its client without checking it for null.
	 */
	protected MqttConnection connection = null; 
	private boolean ssl;
	private String remoteCert = null; 
	private String clientCert = null; 
	private String clientKey = null; 
	private MqttConnectOptions conOpt = null;
	private ExtensionRegistry registry = null;
	protected MqttUnsentQueue mqttQueue = null;
	
	
	private MyMqttTopic rawLocTopic; 
	private MyMqttTopic existTopic;
	
	private int shortDelay;
	private int longDelay;
	/**
	 * Counts consecutive failed connects: connectionFailure raises it and compares it with
	 * maxReconnectAttempts to pick the retry delay, and connectionSuccess sets it back to 0.
	 */
	protected int reconnectAttempts; 
	private int maxReconnectAttempts;
	
	private int ordersQos;  
	private boolean controlled; 
	
	protected AppInterface app; 
	
	
	enum MessageType {
		EVENT, DISCONNECT, 
		SUBSCRIBE, UNSUBSCRIBE,
		PUBLISH
	}
	
	
	/**
	 * Constructor without SSL certificates.
	 * @param context
	 * @param app
	 * @param deviceId
	 * @param hostname
	 * @param port
	 * @param ssl
	 * @param conOpt
	 */
	public MqttManagerTransmitter(Context context, AppInterface app, String deviceId, String hostname, int port, boolean ssl, MqttConnectOptions conOpt) {
		this(context, app, deviceId, hostname, port, ssl, conOpt, null, null, null); 
	}
		
	/**
	 * Constructor that sets up singleton MqttManager with provided MQTT client properties. 
	 * @param context
	 * @param app
	 * @param deviceId
	 * @param hostname
	 * @param port
	 * @param ssl
	 * @param conOpt
	 * @param remoteCert
	 * @param clientCert
	 * @param clientKey
	 */
	public MqttManagerTransmitter(Context context, AppInterface app, 
			String deviceId, String hostname, int port, boolean ssl, 
			MqttConnectOptions conOpt, String remoteCert, String clientCert, String clientKey) {
		// Only the first construction fills the fields and records itself as the singleton; any
		// object built later keeps default null or zero fields.
		if(!MqttManagerTransmitter.initialized) {
			/* Initializing record-keeping instance variables. */
			this.context = context;
			this.deviceId = deviceId;
			this.app = app; 
			
			this.hostname = hostname;
			this.port = port;
			this.ssl = ssl;
			this.remoteCert = remoteCert; 
			this.clientCert = clientCert; 
			this.clientKey = clientKey;
			this.conOpt = conOpt;
			
			// The agency name from resources is the first element of every topic built here.
			agency = context.getString(R.string.agencyName);
		
			/* Initializing topics. */
			try {
				// If any element is null, empty or contains '/', MyMqttTopic throws and the error
				// is only logged, so the topic that failed and any built after it stay null.
				rawLocTopic = new MyMqttTopic(new String[]{
						agency, "pb", deviceId, 
						context.getString(R.string.rawLocTopicString)});
				existTopic = new MyMqttTopic(new String[] {
						agency, "pb", deviceId, 
						context.getString(R.string.existTopicString)});
			} catch (MyMqttTopic.MyMqttTopicException e) {
				Log.e(TAG, "Some problem with the generic topics?", e);
			}
			
			/* Initializing connection settings. */
			this.shortDelay = 10000; // ten seconds 
			this.longDelay = 1000*60; // one minute
			this.reconnectAttempts = 0;
			// 600000 ms divided by 10000 ms gives 60, so short retries cover about ten minutes
			// before longDelay takes over.
			this.maxReconnectAttempts = (1000*60*10 / this.shortDelay); 
			
			this.mqttQueue = new MqttUnsentQueue(this); 
			
			MqttManagerTransmitter.instance = this; 
			MqttManagerTransmitter.initialized = true; 
		}
	}
	
	
	/**
	 * Allows access by other components to the singleton instance of the
	 * MqttManagerTransmitter.  
	 */
	@Override
	public synchronized MqttManagerTransmitter getInstance() {
		// Only logs; the static field is still returned and is null if no constructor has run.
		if(!MqttManagerTransmitter.initialized) { 
			Log.e(TAG, "Failed to initialize MqttManagerTransmitter and createConnection()."); 
		}
		return MqttManagerTransmitter.instance; 
	}
	
	
	/**
	 * Creates connection to MQTT broker with pre-selected connection
	 * parameters.
	 * @param delay milliseconds to wait before connecting
	 */
	@Override
	public void createConnection(final int delay) {
		// With no connection yet this is false, so the first call always proceeds; the status is
		// switched to CONNECTING right away, before the delay starts.
		if(!this.isConnecting()) {
			try {
				// Integer division: a 10000 ms delay logs as 10 seconds, and a 500 ms delay as 0.
				Log.d(MqttManagerTransmitter.TAG, "Trying to create MQTT connection in " + delay/1000 + " seconds...");

				if(connection == null) { 
					connection = MqttConnection.createConnection(deviceId, hostname, port, context, ssl, this); 
				}
				connection.changeConnectionStatus(MqttConnection.ConnectionStatus.CONNECTING);
				
				// Connect using a non-blocking, delayed connect.
				MqttClientAndroidService client = this.connection.getClient();
				// One CONNECT listener per attempt, captured by the runnable below so both the
				// async result and an immediate exception reach it.
				final MqttListener callback = new MqttListener(context, this, MqttListener.Action.CONNECT, deviceId);
				client.setCallback(new MqttCallbackHandler(context, this));
				// If building the socket factory throws, the error is only logged and conOpt keeps
				// whatever socket factory it already had.
				if (this.ssl) {
					// Configuring SSL connection
					try {
						conOpt.setSocketFactory(SslUtil.getSocketFactory(context, this.remoteCert, this.clientCert, this.clientKey, "tempPass"));
					} catch (Exception e) {
						Log.e(MqttManagerTransmitter.TAG, "Setting up SSL SocketFactory failed", e);
					}
				}
				connection.addConnectionOptions(conOpt);
				
				// The connect runs on the main looper's thread after delay ms, and this method
				// returns without waiting for it.
				Handler connectHandler = new Handler(Looper.getMainLooper());
				Runnable connectRunnable = new Runnable() {
					@Override
					public void run(){
						// The client is read again when the runnable fires rather than taken from
						// the variable captured above.
						MqttClientAndroidService client = MqttManagerTransmitter.this.connection.getClient();
						try {
							client.connect(conOpt, context, callback);
						} catch (MqttException e) {
							Log.e(this.getClass().getCanonicalName(), "MqttException Occured on connnect", e);
							// a connect refused at once (e.g. while still disconnecting) fails like one refused later
							callback.onFailure(null, e);
						} catch (Exception e) {
							Log.e(MqttManagerTransmitter.TAG, "Unexpected error on the connectRunnable", e);
						}
					} 
				};
	
				connectHandler.postDelayed(connectRunnable, delay);
			} catch(Exception e) {
				// If a connection record exists, a failure while preparing marks it ERROR instead
				// of leaving it in CONNECTING.
				Log.e(MqttManagerTransmitter.TAG, "Unexpected error in createConnection", e);
				if (connection != null) {
					connection.changeConnectionStatus(MqttConnection.ConnectionStatus.ERROR); // this should be done somewhere else
				}
			}
		}
		else {
			Log.d(MqttManagerTransmitter.TAG, "Already trying to connect to MQTT. Connection attempt ignored.");				
		}
	}
	
	
	/**
	 * Returns instance's MqttConnection object.
	 * @return
	 */
	@Override
	public MqttConnection getConnection() {
		return this.connection; 
	}


	public void disconnect() {
		// Only logs unless a connection exists and reports itself connected.
		if(this.isConnected()) {
			MqttClientAndroidService client = this.connection.getClient();
			connection.changeConnectionStatus(MqttConnection.ConnectionStatus.DISCONNECTING);
			try {
				// The connect options' connection timeout, in seconds, is reused as the quiesce time in ms.
				client.disconnect(this.conOpt.getConnectionTimeout() * 1000L);
			}
			catch (MqttException e) {
				Log.e(TAG, "MqttException Occured on disconnect", e);
			}
		} else {
			Log.d(TAG, "MqttManagerTransmitter isn't connected, so it can't disconnect.");
		}
	}
	

	@Override
	public void connectionSuccess() {
		// Resetting the count means the next run of failures starts again with 10-second retries.
		this.reconnectAttempts = 0;
		this.app.connectSuccess();
	}


	@Override
	public void updatePassword() {
		this.app.setNewPassword();
	}
	
	
	/**
	 * Resends undelivered mqtt messages to the broker. 
	 */
	public void deliverUndelivered() {
		// Each pending token's message is published again to each of its topics with a new PUBLISH
		// listener; an MqttException is logged, skips that token's remaining topics and moves on
		// to the next token.
		MqttClientAndroidService client = this.connection.getClient();
		IMqttDeliveryToken[] undelivered = client.getPendingDeliveryTokens(); // tokens of messages not yet delivered
		for(IMqttDeliveryToken token : undelivered) {
			try {
				String[] topics = token.getTopics();
				MqttMessage message = token.getMessage();
				for(String topic : topics) {
					client.publish(topic, message, this.context, new MqttListener(this.context, this, MqttListener.Action.PUBLISH, message.toString(), topic));
					Log.d(MqttManagerTransmitter.TAG, "publishing unpublished message on topic "+topic);
					Log.d(MqttManagerTransmitter.TAG, message.toString()); 
				}
			} catch (MqttException e) {
				Log.e(MqttManagerTransmitter.TAG, "Failed to deliver undelivered messages:", e);
			}
		}
	}


	@Override
	public void connectionFailure() {
		// Example: the first failure makes the count 1, which is below 60, so the retry comes in
		// 10 s; from the 60th consecutive failure on, each retry waits 60 s.
		if(!MqttManagerTransmitter.flagConnecting) {
			this.reconnectAttempts++; 
			Log.d(MqttManagerTransmitter.TAG, "consective reconnect attempt number " + this.reconnectAttempts); 
			if (this.reconnectAttempts < this.maxReconnectAttempts) {
				this.createConnection(this.shortDelay);
			} 
			else {
				this.createConnection(this.longDelay);
			}
		}
	}


	@Override
	public void subscribeSuccess(MyMqttTopic topic) {
	}


	@Override
	public void unsubscribeSuccess(MyMqttTopic topic) {
	}

	
	@Override
	public void sendMessage(byte[] message, String messageType) {
		MqttClientAndroidService client = this.connection.getClient();
		String topic; 
		int qos = 0;
		boolean retained = false; 
		
		// The type is matched against the same string resources used for the topic suffixes: raw
		// location goes out with QoS 0 and not retained, existence with QoS 1 and retained, and
		// any other type returns without sending or queueing.
		if (messageType.equals(context.getString(R.string.rawLocTopicString))) {
			topic = this.rawLocTopic.toString();
		} else if (messageType.equals(context.getString(R.string.existTopicString))) {
			topic = this.existTopic.toString();
			qos = 1;
			retained = true; 
		} else { return; }
			
		try {
			// While fewer than Util.MaxInFlight deliveries are pending, the message is published;
			// otherwise it is queued with the same QoS and retain flag, to be sent later.
			if(client.getPendingDeliveryTokens().length < Util.MaxInFlight) {
				Log.d(MqttManagerTransmitter.TAG, "Trying to send a message on topic " + topic);
				// ISO-8859-1 maps each byte to one char, so the listener gets a lossless string
				// copy of any binary payload; every Java platform must support it, so the encoding
				// exception cannot arise here.
				client.publish(topic, message, qos, retained, null, new MqttListener(
						this.context, this, MqttListener.Action.PUBLISH, topic, new String(message, "ISO-8859-1"), String.valueOf(qos), String.valueOf(retained)));
			} else {		
					Log.d(MqttManagerTransmitter.TAG, "Too many in-flight messages: queueing message.");
					MqttMessage queuedMessage = new MqttMessage(); 
					queuedMessage.setPayload(message);
					queuedMessage.setQos(qos);
					queuedMessage.setRetained(retained);
					this.queueUnsentMessage(topic, queuedMessage);
			}
		} catch (UnsupportedEncodingException e) {
			// shouldn't happen
			Log.e(MqttManagerTransmitter.TAG, "Bad encoding", e);
		} catch (MqttPersistenceException e) {
			Log.e(MqttManagerTransmitter.TAG, "MqttPersistenceException!", e);
		} catch (MqttException e) {
			Log.e(MqttManagerTransmitter.TAG, "MqttException!", e);
		}
	
	}
	
	
	@Override
	public void sendMessage(String topic, MqttMessage mqttMessage) { 
		// Uses the same throttle as the type-based overload, but the QoS and retain flag come from
		// the given message; a queued message is a new MqttMessage carrying the same payload, QoS
		// and retain flag.
		MqttClientAndroidService client = this.connection.getClient();
		byte[] message = mqttMessage.getPayload();
		int qos = mqttMessage.getQos();
		boolean retained = mqttMessage.isRetained();
		
		try {
			if(client.getPendingDeliveryTokens().length < Util.MaxInFlight) {
				Log.d(MqttManagerTransmitter.TAG, "Trying to publish an MqttMessage on topic " + topic);
				client.publish(topic, message, qos, retained, null, new MqttListener(
						this.context, this, MqttListener.Action.PUBLISH, topic, new String(message, "ISO-8859-1"), String.valueOf(qos), String.valueOf(retained)));
			} else {		
					Log.d(MqttManagerTransmitter.TAG, "Too many in-flight messages: queueing message.");
					MqttMessage queuedMessage = new MqttMessage(); 
					queuedMessage.setPayload(message);
					queuedMessage.setQos(qos);
					queuedMessage.setRetained(retained);
					this.queueUnsentMessage(topic, queuedMessage);
			}
		} catch (UnsupportedEncodingException e) {
			// shouldn't happen
			Log.e(MqttManagerTransmitter.TAG, "Bad encoding", e);
		} catch (MqttPersistenceException e) {
			Log.e(MqttManagerTransmitter.TAG, "MqttPersistenceException!", e);
		} catch (MqttException e) {
			Log.e(MqttManagerTransmitter.TAG, "MqttException!", e);
		}
	}


	@Override
	public void handleMessage(MyMqttTopic mqttTopic, MqttMessage message) {
	}
	
	
	/**
	 * Sets up the MqttConnectOptions to use for new connections.
	 *  
	 * @param conOpt
	 */
	public void setConnectOptions(MqttConnectOptions conOpt) {
		// Only later calls see the change, because createConnection and disconnect read conOpt
		// when they run.
		this.conOpt = conOpt; 
	}
	
	
	/**
	 * Indicates if a connection exists and its status is connected.  
	 */
	public boolean isConnected() {
		// Returns false before the first createConnection, so callers need no null check.
		return (this.connection == null ? false : this.connection.isConnected());
	}
	
	
	/**
	 * Indicates if the connection status is connecting.  
	 */
	public boolean isConnecting() {
		return (this.connection == null ? false : this.connection.isConnecting()); 
	}


	@Override
	public void queueUnsentMessage(String topic, MqttMessage unsentMessage) {
		Log.d(TAG, "Queueing unsent message w/ topic " + topic); 
		this.mqttQueue.queueUnsentMessage(topic, unsentMessage);
	}


	@Override
	public void clearUnsentMessages() {
		this.mqttQueue.clearUnsentMessages();
	}
} // end MqttManagerTransmitter class
