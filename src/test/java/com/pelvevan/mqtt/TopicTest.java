/*
 * Unit tests of MyMqttTopic and MqttOrderTopic. They check how topic elements are validated,
 * joined with '/' and parsed back, and which topics count as order topics. The rejected helper
 * passes only when construction throws MyMqttTopicException.
 */
package com.pelvevan.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The topic rules that every publish rests on. */
public class TopicTest {

    private static void rejected(String... elements) {
        try {
            new MyMqttTopic(elements);
            fail("accepted " + java.util.Arrays.toString(elements));
        } catch (MyMqttTopic.MyMqttTopicException expected) {
            // a bad element
        }
    }

    @Test
    public void topicElementsAreCheckedJoinedAndParsed() throws Exception {
        assertEquals("agency/pb/device/rawloc", new MyMqttTopic(new String[] {"agency", "pb", "device", "rawloc"}).toString());
        rejected((String[]) null);
        rejected("agency", null);
        rejected("agency", "");
        rejected("agency", "p/b");

        // A trailing '/' yields no empty last element, whereas '/a' parses into elements that the
        // constructor then refuses.
        assertArrayEquals(new String[] {"a", "b"}, MyMqttTopic.parseElementsFromTopicString("a/b/"));
        rejected(MyMqttTopic.parseElementsFromTopicString("/a"));
    }

    @Test
    public void orderTopicsHaveAgencyDeviceAndOrders() throws Exception {
        // Only the first two elements are kept and 'orders' is appended, so agency/device/x/y
        // becomes agency/device/orders.
        MqttOrderTopic order = new MqttOrderTopic(new MyMqttTopic(new String[] {"agency", "device", "x", "y"}));
        assertEquals("agency/device/orders", order.toString());

        assertTrue(MqttOrderTopic.isOrderTopic(new MyMqttTopic(new String[] {"a", "d", "orders"})));
        assertFalse(MqttOrderTopic.isOrderTopic(new MyMqttTopic(new String[] {"a", "d", "exist"})));
        // An order topic has exactly three elements ending in orders. A four-element topic with
        // orders last is not one.
        assertFalse(MqttOrderTopic.isOrderTopic(new MyMqttTopic(new String[] {"a", "pb", "d", "orders"})));
        try {
            new MqttOrderTopic("agency", "de/vice");
            fail("accepted a device id with '/'");
        } catch (MyMqttTopic.MyMqttTopicException expected) {
            // a bad element
        }
    }
}
