package com.pelvevan.mqtt;

import java.util.Arrays;

public class MyMqttTopic {
	private static String TAG = "MyMqttTopic"; 
	private String[] elements;
	
	public class MyMqttTopicException extends Exception {
		private static final long serialVersionUID = 1L;

		public MyMqttTopicException(String message) {
	        super(message);
	    }
	}
	
	
	/**
	 * MyMqttTopic is a class used for creating mqtt topics.  Topics are built
	 * from a list of String elements, none of which may contain '/', that
	 * MyMqttTopic later turns into a topic string.  
	 * @param elements
	 * @throws MyMqttTopicException
	 */
	public MyMqttTopic(String[] elements) throws MyMqttTopicException {
		boolean goodTopic = true;
		
		/* if the list of elements is null */
		if(elements == null) {
			throw new MyMqttTopicException("List of topic elements null.");  // don't assign this.elements
		} else { // went through and checks elements
			for(String el : elements) {
				if(!this.goodElement(el)) {
					goodTopic = false;
					break; 
				}
			}
			if(!goodTopic) {
				throw new MyMqttTopicException("Bad element in topic list: " + Arrays.toString(elements)); 
			} else {
				// The caller's array is kept as given, so later changes to it change this topic.
				this.elements = elements; 
			}
		}	
	}
	
	
	/**
	 * Creates a string topic name with '/' and the elements in the elements array. 
	 * @return topic
	 */
	@Override
	public String toString() {
		// For example, {"a","pb","d","loc"} gives "a/pb/d/loc".
		String topic = this.elements[0]; 
		
		for(int i = 1; i < this.getLength(); i++) {
			topic += "/"+ this.elements[i];
		}
		return topic;
	}
	
	
	/**
	 * Tests whether a provided String topic component or element is non-null,
	 * non-empty and contains no '/'.  
	 * @param el
	 * @return
	 */
	private boolean goodElement(String el) {
		if(el == null) {
			return false; 
		} else if (el.contains("/")) {
			return false;
		} else if(el.equals("")) {
			return false; 
		} else {
			return true;
		}
	}
	
	
	public String[] getElements() {
		return this.elements;
	}
	
	
	public int getLength() {
		return this.elements.length; 
	}
	
	public static String[] parseElementsFromTopicString(String topic) {
		// String.split drops trailing empty strings and keeps a leading one: "a/b/" gives
		// {"a","b"} and "/a" gives {"","a"}, which the constructor rejects.
		return topic.split("/"); 
	}
	
} // end MyMqttTopic
