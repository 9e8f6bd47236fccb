package com.pelvevan.mqtt;

public class MqttOrderTopic {
	
	private final static String ORDERS_STRING = "orders";
	private MyMqttTopic topic;
	private String agency;
	private String deviceId;
	
	
	public MqttOrderTopic(String agency, String deviceId) throws MyMqttTopic.MyMqttTopicException {
		this.agency = agency; 
		this.deviceId = deviceId;
		
		// Order topics have three elements, agency/deviceId/orders, with no "pb" element, unlike
		// the transmitter's publish topics.
		this.topic = new MyMqttTopic(new String[] { this.agency, this.deviceId, MqttOrderTopic.ORDERS_STRING});
	}
	
	
	public MqttOrderTopic(MyMqttTopic topic) throws MyMqttTopic.MyMqttTopicException {
		// Uses the first two elements as agency and device id. The topic must have at least two
		// elements.
		this(topic.getElements()[0], topic.getElements()[1]);
	}
	
	
	@Override
	public String toString() {
		return this.topic.toString();  
	}
	
	
	/**
	 * Tests whether the topic relates to an order request. 
	 * @param topic
	 * @return
	 */
	public static boolean isOrderTopic(MyMqttTopic topic) {
		String[] elements = topic.getElements();
		// Needs exactly three elements with "orders" last. The first two elements are not checked.
		if(elements.length == 3 && elements[2].equals(MqttOrderTopic.ORDERS_STRING)) {
			return true;
		} else {
			return false; 
		}
	}
	
	
	/**
	 * Returns the agency associate with the order topic. 
	 * @return
	 */
	public String getAgency() {
		return this.agency; 
	}
	
	
	/**
	 * Returns the device id assoicated with the order topic. 
	 * @return
	 */
	public String getDeviceId() {
		return this.deviceId;
	}
	
}
