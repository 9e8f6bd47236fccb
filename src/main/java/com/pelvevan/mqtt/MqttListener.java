/*
 * Paho action callback that handles the outcome of a connect or a publish. For a connect it moves
 * the manager's connection to CONNECTED or DISCONNECTED, then tells the manager to go on, to ask
 * for a new password, or to handle the failure. For a publish it only logs. The action and the
 * string args are fixed when the listener is built, so one listener is made per call, and args
 * appear only in the log lines.
 */
package com.pelvevan.mqtt;

import android.content.Context;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;

import java.util.Arrays;

/**
 * Receives the outcome of a connect or publish and reports it to the manager.
 */
public class MqttListener implements IMqttActionListener {
	private static String TAG = "MqttListener";

	enum Action {
		CONNECT, PUBLISH
	}

	private MqttManagerTransmitterInterface mqttManager;
	private Action action;
	private String[] args;

	public MqttListener(Context context, MqttManagerTransmitterInterface mqttManager, Action action, String... args) {
		this.mqttManager = mqttManager;
		this.action = action;
		this.args = args;
	}

	@Override
	public void onSuccess(IMqttToken asyncActionToken) {
		if (action == Action.CONNECT) {
			Log.d(TAG, "Connected as " + Arrays.toString(args));
			// The status is set before connectionSuccess, so the manager already sees isConnected
			// as true while it reacts.
			mqttManager.getConnection().changeConnectionStatus(MqttConnection.ConnectionStatus.CONNECTED);
			mqttManager.connectionSuccess();
		} else {
			Log.d(TAG, "Published " + Arrays.toString(args));
		}
	}

	@Override
	public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
		if (action == Action.CONNECT) {
			Log.e(TAG, "Connect failed for " + Arrays.toString(args), exception);
			// leave CONNECTING first: createConnection ignores calls while connecting
			mqttManager.getConnection().changeConnectionStatus(MqttConnection.ConnectionStatus.DISCONNECTED);
			// A cause that is not an MqttException gets -1, which matches no reason code, so it
			// goes to connectionFailure.
			int reason = exception instanceof MqttException ? ((MqttException) exception).getReasonCode() : -1;
			if (reason == MqttException.REASON_CODE_FAILED_AUTHENTICATION
					|| reason == MqttException.REASON_CODE_NOT_AUTHORIZED) {
				mqttManager.updatePassword();
			} else {
				mqttManager.connectionFailure();
			}
		} else {
			Log.e(TAG, "Publish failed for " + Arrays.toString(args), exception);
		}
	}
}
