/*
 * Keeps messages that could not be published in a thread-safe queue and replays them through the
 * manager's sendMessage. A message that MqttUnsentMessage refuses to wrap is logged and dropped.
 */
package com.pelvevan.mqtt;

import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Holds the messages that could not be published yet and hands them back to the manager.
 */
public class MqttUnsentQueue {
	private static String TAG = "MqttUnsentQueue";

	private MqttManagerTransmitterInterface mqttManager;
	private ConcurrentLinkedQueue<MqttUnsentMessage> queue = new ConcurrentLinkedQueue<MqttUnsentMessage>();

	public MqttUnsentQueue(MqttManagerTransmitterInterface mqttManager) {
		this.mqttManager = mqttManager;
	}

	public void queueUnsentMessage(String topic, MqttMessage mqttMessage) {
		try {
			queue.add(new MqttUnsentMessage(topic, mqttMessage));
		} catch (MqttUnsentMessage.MqttUnsentMessageException e) {
			Log.e(TAG, "Unsent message not queued", e);
		}
	}

	/**
	 * Sends the messages held now while connected; one that sendMessage queues again waits for a
	 * later clearing.
	 */
	public void clearUnsentMessages() {
		// Bounding the loop by the size seen at the start stops a message that goes back into the
		// queue from looping forever. A lost connection ends the pass and leaves the remaining
		// messages at the head of the queue.
		for (int n = queue.size(); n > 0 && mqttManager.isConnected(); n--) {
			MqttUnsentMessage unsent = queue.poll();
			if (unsent == null) break;
			mqttManager.sendMessage(unsent.getTopic(), unsent.getMqttMessage());
		}
	}
}
