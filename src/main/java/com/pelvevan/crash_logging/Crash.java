/*
 * Holds one crash report as plain fields with getters and setters. CrashDataSource fills it from a
 * table row, and MqttCrashSender stamps the send time on it, then serialises it with toJSONObject
 * before publishing.
 */
package com.pelvevan.crash_logging;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Crash {
	private static final String TAG = "Crash";

	/**
	 * Stays -1 until set. CrashDataSource.cursorToCrash copies the row's _id here, and deleteCrash
	 * and messageSent use this value in their where clauses.
	 */
	private long id = -1L;
	private String message = "";
	private String logcat = "";
	private String device_id = "";
	private String bus_id = "";
	private String app_version = "";
	private Long time = 0L;

	/**
	 * Mirrors the sent column: cursorToCrash sets it true only when that column reads exactly 1.
	 */
	private boolean sent = false;

	/**
	 * Stays 0 until messageSent or MqttCrashSender sets it at send time.
	 */
	private Long timeSent = 0L;

	public Long getTime() {
		return time;
	}
	public void setTime(Long time) {
		this.time = time;
	}
	public String getLogcat() {
		return logcat;
	}
	public void setLogcat(String logcat) {
		this.logcat = logcat;
	}
	public String getDevice_id() {
		return device_id;
	}
	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}
	public String getBus_id() {
		return bus_id;
	}
	public void setBus_id(String bus_id) {
		this.bus_id = bus_id;
	}
	public String getApp_version() {
		return app_version;
	}
	public void setApp_version(String app_version) {
		this.app_version = app_version;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public boolean isSent() {
		return sent;
	}
	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public Long getTimeSent() {
		return timeSent;
	}
	public void setTimeSent(Long timeSent) {
		this.timeSent = timeSent;
	}

	/**
	 * Builds the JSON payload MqttCrashSender publishes, with the id under the key ErrorId. A
	 * JSONException is only logged, so the caller still gets an object holding whatever keys were
	 * put before the failure.
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("TimeSent", this.timeSent);
			jsonObj.put("Time", this.time);
			jsonObj.put("Message", this.message);
			jsonObj.put("Logcat", this.logcat);
			jsonObj.put("ErrorId", this.id);
			jsonObj.put("DeviceId", this.device_id);
			jsonObj.put("BusId", this.bus_id);
			jsonObj.put("AppVersion", this.app_version);
		} catch (JSONException e) {
			Log.e(TAG, "Error when creating Crash JSON", e);
		}
		return jsonObj;
	}
}
