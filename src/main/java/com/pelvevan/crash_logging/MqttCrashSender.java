/*
 * Publishes stored crash reports over MQTT. Each queueUnsent call takes at most the oldest unsent
 * report and sets its send time. It queues the report as retained QoS 1 JSON on a topic built from
 * the agency, "json", the device id and "crash", then marks it sent in the database.
 */
package com.pelvevan.crash_logging;

import android.util.Log;

import com.pelvevan.mqtt.MqttManagerTransmitterInterface;
import com.pelvevan.mqtt.MyMqttTopic;

import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class MqttCrashSender {
	private static final String TAG = "MqttCrashSender";
	private MyMqttTopic crashTopic;
	private CrashDataSource crashData;
	
	public MqttCrashSender(CrashDataSource crashData, String agency, String deviceId) {
		this.crashData = crashData;
		// If building the topic throws, crashTopic stays null and queueUnsent never sends.
		try {
			this.crashTopic = new MyMqttTopic(new String[]{
					agency,
					"json",
					deviceId,
					"crash"
			});
		} catch (MyMqttTopic.MyMqttTopicException e) {
			Log.e(TAG, "Some problem with the crash topic?", e);
		}
	}

	public void queueUnsent(MqttManagerTransmitterInterface mqttManager, Long timeSent) {
		if (crashTopic == null) {
			return; // no topic to send on: the reports stay unsent
		}
		// The query uses a limit of 1 and ascending time, so each call handles at most one report;
		// repeated calls drain the backlog oldest first.
		List<Crash> oldCrashes = crashData.getOldestUnsentCrash();
		for (Crash crash : oldCrashes) {
			Long id = crash.getId();
			Log.d(TAG, "Sending crash report w/ id " + id + " from timestamp " + crash.getTime());
			// Set before serialising so the payload's TimeSent equals the value messageSent
			// stores.
			crash.setTimeSent(timeSent);
			JSONObject jsonObj = crash.toJSONObject();
			MqttMessage mqttMessage = new MqttMessage();
			mqttMessage.setPayload(jsonObj.toString().getBytes());
			mqttMessage.setQos(1);
			mqttMessage.setRetained(true);
			mqttManager.queueUnsentMessage(crashTopic.toString(), mqttMessage);
			// The row is marked sent once the message is queued, not when delivery completes.
			crashData.messageSent(crash, timeSent);
		}
	}
}
