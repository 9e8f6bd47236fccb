package com.pelvevan.mqtt;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttUnsentMessage {
	private String topic;
	private MqttMessage mqttMessage;
	
	public class MqttUnsentMessageException extends Exception {
	    private static final long serialVersionUID = 1L;
	    public MqttUnsentMessageException(String message) {
		        super(message);
	    }
	}
	
	/**
	 * A null topic or message is rejected with a checked exception. The setters do not check, so
	 * nulls can still be set later.
	 */
	public MqttUnsentMessage(String topic, MqttMessage mqttMessage) throws MqttUnsentMessageException {
		if(topic == null || mqttMessage == null) {
			throw new MqttUnsentMessageException("Bad topic or message"); 
		} else {
			this.setTopic(topic); 
			this.setMqttMessage(mqttMessage);
		}
	}
	
	
	/**
	 * Returns the MQTT topic for the unsent message. 
	 * @return
	 */
	public String getTopic() {
		return topic;
	}


	/**
	 * Sets the MQTT topic for the unsent message. 
	 * @param topic
	 */
	public void setTopic(String topic) {
		this.topic = topic;
	}


	/**
	 * Returns the unsent MqttMessage. 
	 * @return
	 */
	public MqttMessage getMqttMessage() {
		return mqttMessage;
	}


	/**
	 * Sets the unsent MqttMessage. 
	 * @param unsentMessage
	 */
	public void setMqttMessage(MqttMessage unsentMessage) {
		this.mqttMessage = unsentMessage;
	}
	

}
