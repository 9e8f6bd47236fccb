/*
 * Robolectric tests of library calls that the service's jobs depend on: rewriting the sent time of
 * an Exist message, setting airplane mode, the crash store's queries and cleanup, and
 * createConnection with an unusable host.
 */
package com.pelvevan.transmitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.pelvevan.crash_logging.Crash;
import com.pelvevan.crash_logging.CrashDataSource;
import com.pelvevan.mqtt.MqttManagerTransmitter;
import com.pelvevan.transmitter.InternalMessages.ExistMessage;

import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Public calls of Util and CrashDataSource that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void changeExistSentTimeKeepsTheMessageAndRejectsMalformedOnes() throws Exception {
        byte[] original = ExistMessage.newBuilder().setDeviceId("d").setTime(5L).setBatteryLevel(80).build().toByteArray();
        // The copy taken before the call shows that the input array is left unchanged.
        byte[] copy = original.clone();

        ExistMessage changed = ExistMessage.parseFrom(Util.changeExistSentTime(original, 9L));

        assertEquals(9L, changed.getSentTime());
        // Clearing sentTime from the result must give back the original message, so no other field
        // changes.
        assertEquals(ExistMessage.parseFrom(original), changed.toBuilder().clearSentTime().build());
        assertArrayEquals(copy, original);
        // Bytes that do not parse as an ExistMessage give null, not an exception.
        assertNull(Util.changeExistSentTime(new byte[] {(byte) 0xff, 1, 2}, 9L));
    }

    @Test
    public void setAirplaneModeDoesNothingWhenTheModeIsAlreadySet() {
        // The setting is already 0, so asking for false must neither write it nor broadcast a
        // change.
        Util.setAirplaneMode(Harness.context(), false);

        assertEquals(0, Settings.System.getInt(Harness.context().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
        assertTrue(shadowOf(Harness.context()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void oldestUnsentCrashAndCleanUpOfSentOnes() throws Exception {
        CrashDataSource crashData = new CrashDataSource(Harness.context());
        crashData.open();
        Harness.idleUntil(crashData::isOpen);
        assertTrue(crashData.getOldestUnsentCrash().isEmpty());

        // Crash at 100 is marked sent at 150. The unsent ones are created out of time order, so
        // the oldest one is chosen by time, not by insertion order.
        crashData.messageSent(crashData.createUnsentCrash(100L, "sent early", "", "d", "", "v"), 150L);
        crashData.createUnsentCrash(300L, "unsent late", "", "d", "", "v");
        crashData.createUnsentCrash(200L, "unsent early", "", "d", "", "v");
        List<Crash> oldest = crashData.getOldestUnsentCrash();
        assertEquals(1, oldest.size());
        assertEquals("unsent early", oldest.get(0).getMessage());

        // A cut-off of 100 keeps the sent crash at exactly 100, and 101 removes it; the unsent
        // crashes stay either way.
        crashData.cleanOldSentCrashes(100L);
        assertEquals(3, crashData.getAllCrashes().size());
        crashData.cleanOldSentCrashes(101L);
        assertEquals(2, crashData.getUnsentCrashes().size());
        assertEquals(2, crashData.getAllCrashes().size());

        crashData.close();
        crashData.open(); // right behind the close, which must not undo it
        // The real sleep lets both the asynchronous close and the open run before the store must
        // be open with its two rows.
        Thread.sleep(500);
        Harness.idleUntil(crashData::isOpen);
        assertEquals(2, crashData.getAllCrashes().size());
    }

    @Test
    public void createConnectionToAnUnusableHostLeavesNoConnection() throws Exception {
        // Clears the static initialized flag, so the constructor runs as in a new process.
        Harness.set(MqttManagerTransmitter.class, null, "initialized", false);
        // A host with a space in it gives a server URI that the client cannot use, and the manager
        // must then keep no connection.
        MqttManagerTransmitter manager = new MqttManagerTransmitter(Harness.context(), null, "d", "bad host", 8883, true, new MqttConnectOptions());

        manager.createConnection(0);

        assertNull(manager.getConnection());
    }
}
