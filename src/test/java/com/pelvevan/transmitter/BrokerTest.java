/*
 * Robolectric tests that run TransmitterService against a real local broker, started once for the
 * class, and check its jobs end to end. The jobs covered are password prompts, reconnect delays,
 * disconnects driven by the network, position and heartbeat publishing, crash reports, the
 * in-flight limit and shutdown. Each test starts the service through Harness and reaches the
 * manager by reflection. The main looper runs on fake time while Paho and the broker run on real
 * threads, so the waits mix Harness.idle with real sleeps. A separate client from
 * Harness.subscribe sees what actually reaches the broker.
 */
package com.pelvevan.transmitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevan.crash_logging.CrashDataSource;
import com.pelvevan.mqtt.MqttManagerTransmitter;
import com.pelvevan.transmitter.InternalMessages.ExistMessage;
import com.pelvevan.transmitter.InternalMessages.RawLocationMessage;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs that reach the local broker from broker/, started and stopped here. */
@RunWith(RobolectricTestRunner.class)
public class BrokerTest {
    /**
     * Prefix of the device's protobuf topics; rawloc or exist is appended to it.
     */
    private static final String PB = "agency/pb/" + Harness.DEVICE + "/";
    private ServiceController<TransmitterService> controller;
    private MqttManagerTransmitter manager;

    @BeforeClass
    public static void startBroker() throws Exception {
        Harness.startBroker();
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        Harness.stopBroker();
    }

    @After
    public void tearDown() throws Exception {
        // Null only when a test failed before it built a service.
        if (controller != null) Harness.cleanUp(controller.get());
    }

    /**
     * Null writes no password file, so the service has to prompt for one.
     */
    private TransmitterService start(String storedPassword) throws Exception {
        controller = Harness.startService(storedPassword);
        manager = Harness.manager(controller.get());
        return controller.get();
    }

    private TransmitterService startConnected() throws Exception {
        TransmitterService service = start(Harness.PASSWORD);
        Harness.idleUntil(manager::isConnected);
        return service;
    }

    /** Shows the PasswordActivity that the service started last, and returns its question. */
    private AlertDialog passwordDialog() {
        // getNextStartedActivity consumes the intent, so each call sees the next prompt in turn;
        // if there is none, intent is null and the next line throws.
        Intent intent = shadowOf(Harness.context()).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(PasswordActivity.class, intent).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String question(AlertDialog dialog) {
        // The dialog view is a LinearLayout whose child 0 is the question TextView and child 1 the
        // EditText; answer depends on the same layout.
        return ((TextView) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
    }

    private void answer(AlertDialog dialog, String password) {
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the looper once with no fake time, so the work the click posted happens before the
        // test goes on.
        Harness.idle(Duration.ZERO);
    }

    @Test
    public void storedPasswordConnectsAtStart() throws Exception {
        startConnected();
        // No started activity means the stored password was used without a prompt.
        assertEquals(null, shadowOf(Harness.context()).getNextStartedActivity());
    }

    @Test
    public void enteredPasswordIsStoredTrimmedAndConnects() throws Exception {
        start(null);
        AlertDialog dialog = passwordDialog();
        assertEquals("Please enter password:", question(dialog));

        // Leading spaces and a trailing newline are added, and the file must hold the bare
        // password, so the input is trimmed before it is stored.
        answer(dialog, "  " + Harness.PASSWORD + " \n");

        File pfile = new File(Harness.context().getFilesDir(), "transmitter/passFolder/pfile.txt");
        assertEquals(Harness.PASSWORD, new String(Files.readAllBytes(pfile.toPath()), "UTF-8"));
        Harness.idleUntil(manager::isConnected);
    }

    @Test
    public void emptyPasswordIsAskedForAgain() throws Exception {
        start(null);
        // A blank answer must bring the prompt back, which the second passwordDialog finds, and
        // must leave the manager unconnected.
        answer(passwordDialog(), "   ");
        passwordDialog();
        assertFalse(manager.isConnected());
    }

    @Test
    public void refusedPasswordAsksAgain() throws Exception {
        start(null);
        answer(passwordDialog(), "wrong");
        // The broker's refusal arrives on a Paho thread, so the looper runs until the next prompt
        // has been queued.
        Harness.idleUntil(() -> shadowOf(Harness.context()).peekNextStartedActivity() != null);
        assertEquals("Bad password. Please re-enter:", question(passwordDialog()));
    }

    /**
     * Stops the broker, waits for the manager to start reconnecting, restarts the broker, and
     * advances fake time to one second short of the delay. The manager must still be unconnected
     * then, and only the last fake second may reconnect it. Example: for 10 s, nine seconds pass
     * with no connect, and at ten it connects.
     */
    private void loseConnectionAndRetryAfter(Duration delay) throws Exception {
        Harness.stopBroker();
        Harness.idleUntil(manager::isConnecting);
        Harness.startBroker();
        Harness.idle(delay.minusSeconds(1));
        // A real second, because the broker and Paho do not follow the fake clock.
        Thread.sleep(1000);
        assertFalse(manager.isConnected());
        Harness.idle(Duration.ofSeconds(1));
        Harness.idleUntil(manager::isConnected);
    }

    @Test
    public void lostConnectionIsRetriedAfterTenSecondsThenAfterAMinute() throws Exception {
        startConnected();
        loseConnectionAndRetryAfter(Duration.ofSeconds(10));
        // With the private attempt counter at 59, the next loss is expected to be retried after a
        // minute instead of ten seconds.
        Harness.set(MqttManagerTransmitter.class, manager, "reconnectAttempts", 59);
        loseConnectionAndRetryAfter(Duration.ofMinutes(1));
    }

    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) Harness.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Fakes the active Wi-Fi network as up or down, then broadcasts the connectivity change so
        // that the service's receiver reacts.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, connected,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        Harness.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Harness.idle(Duration.ZERO);
    }

    @Test
    public void networkLossDisconnectsAndItsReturnReconnects() throws Exception {
        startConnected();
        network(false);
        // The manager's status must drop at once, while the client's socket closes later, hence
        // the separate wait on the client.
        assertFalse(manager.isConnected());
        Harness.idleUntil(() -> !manager.getConnection().getClient().isConnected());
        network(true);
        Harness.idleUntil(manager::isConnected);

        // back while the disconnect still waits for a heartbeat in flight: the connect fails, and is retried
        Harness.signalBroker("STOP");
        try {
            publishExist(1);
            network(false);
            network(true);
        } finally {
            Harness.signalBroker("CONT");
        }
        Harness.idleUntil(manager::isConnected);
    }

    /**
     * Bearing and longitude are fixed. Elapsed realtime is set to now, so each location carries a
     * current elapsed time.
     */
    private Location fix(long time, float accuracy, float speed, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setBearing(90);
        location.setLatitude(latitude);
        location.setLongitude(-73.5);
        return location;
    }

    @Test
    public void positionsAreQueuedByTheRulesAndPublished() throws Exception {
        startConnected();
        BlockingQueue<MqttMessage> received = Harness.subscribe(PB + "rawloc", false);
        LocationManager lm = (LocationManager) Harness.context().getSystemService(Context.LOCATION_SERVICE);
        long t0 = System.currentTimeMillis();
        // Offsets are in ms from t0. Only the 500 ms location has poor accuracy (30 against 5),
        // and it is not published. The 41000 ms one, one second after a published one, is not
        // published either.
        float[] speeds = {0, 0, 0, 2, 2, 2};
        long[] times = {0, 500, 1000, 2000, 40000, 41000};
        float[] accuracies = {5, 30, 5, 5, 5, 5};
        for (int i = 0; i < times.length; i++) {
            // Latitude rises by 0.001 per location, so the first one is exactly 45, as the
            // expected message below requires.
            shadowOf(lm).simulateLocation(fix(t0 + times[i], accuracies[i], speeds[i], 45 + i * 0.001));
            Harness.idle(Duration.ofSeconds(1));
        }
        // sent: the first fix, both sides of the 1.2 m/s crossing, and the one past 30 s
        RawLocationMessage first = RawLocationMessage.parseFrom(Harness.next(received).getPayload());
        assertEquals(RawLocationMessage.newBuilder().setDeviceId(Harness.DEVICE).setTime(t0).setLatitude(45)
                .setLongitude(-73.5).setAccuracy(5).setBearing(90).setSpeed(0).build(), first);
        for (long expected : new long[] {1000, 2000, 40000}) {
            assertEquals(t0 + expected, RawLocationMessage.parseFrom(Harness.next(received).getPayload()).getTime());
        }
        // Five fake seconds and half a real one leave time for a late publish to show up before
        // the check that nothing more arrived.
        Harness.idle(Duration.ofSeconds(5));
        Thread.sleep(500);
        assertTrue(received.isEmpty());
    }

    @Test
    public void heartbeatIsWrittenAndPublishedRetainedWithSentTime() throws Exception {
        startConnected();
        BlockingQueue<MqttMessage> received = Harness.subscribe(PB + "exist", false);
        // Fires the heartbeat alarm's intent directly instead of waiting for AlarmManager.
        Harness.context().sendBroadcast(new Intent(Util.EXIST_MESSAGE_ALARM_INTENT));
        Harness.idle(Duration.ofSeconds(5));

        byte[] payload = Harness.next(received).getPayload();
        ExistMessage message = ExistMessage.parseFrom(payload);
        assertEquals(Harness.DEVICE, message.getDeviceId());
        assertEquals("1.0", message.getAppVersion());
        // The sent time must not be earlier than the message time; no location was simulated, so
        // latitude is absent.
        assertTrue(message.getSentTime() >= message.getTime());
        assertFalse(message.hasLatitude());
        // The same message is written as text to the service's Exist file.
        File exist = Harness.get(controller.get(), "fileExist");
        assertTrue(new String(Files.readAllBytes(exist.toPath()), "UTF-8").contains("app_version: \"1.0\""));
        // A new subscriber receives it as retained, byte for byte equal to the live copy.
        assertArrayEquals(payload, Harness.next(Harness.subscribe(PB + "exist", true)).getPayload());
    }

    @Test
    public void unsentCrashIsPublishedAsJsonAndMarkedSent() throws Exception {
        TransmitterService service = startConnected();
        // The crash store opens asynchronously, so the crash is added only after isOpen.
        CrashDataSource crashData = Harness.get(service, "crashData");
        Harness.idleUntil(crashData::isOpen);
        // An unsent crash at time 1000 with message "trace"; it must go out as JSON on the json
        // topic and then no longer count as unsent.
        crashData.createUnsentCrash(1000L, "trace", "log", Harness.DEVICE, "", "1.0");
        BlockingQueue<MqttMessage> received = Harness.subscribe("agency/json/" + Harness.DEVICE + "/crash", false);

        Harness.idle(Duration.ofSeconds(5));

        JSONObject json = new JSONObject(new String(Harness.next(received).getPayload(), "UTF-8"));
        assertEquals("trace", json.getString("Message"));
        assertEquals(1000L, json.getLong("Time"));
        assertTrue(crashData.getUnsentCrashes().isEmpty());
    }

    private void publishExist(int i) {
        // The time field carries i, so the order of arrival can be checked.
        manager.sendMessage(ExistMessage.newBuilder().setTime(i).build().toByteArray(), "exist");
    }

    @Test
    public void messagePastTenInFlightIsQueuedAndSentOnALaterClearing() throws Exception {
        startConnected();
        BlockingQueue<MqttMessage> received = Harness.subscribe(PB + "exist", false);
        Harness.signalBroker("STOP");
        try {
            // With the broker frozen, no acknowledgement returns. Ten publishes fill Paho's
            // in-flight limit, and the eleventh goes to the unsent queue.
            for (int i = 0; i < 11; i++) publishExist(i);
            assertEquals(10, manager.getConnection().getClient().getPendingDeliveryTokens().length);
            manager.clearUnsentMessages(); // still ten in flight: queued again, and the clearing returns
            assertEquals(10, manager.getConnection().getClient().getPendingDeliveryTokens().length);
        } finally {
            Harness.signalBroker("CONT");
        }
        // Once the broker resumes, the ten in flight arrive in order; the eleventh is still held,
        // so nothing else arrives yet.
        for (int i = 0; i < 10; i++) assertEquals(i, ExistMessage.parseFrom(Harness.next(received).getPayload()).getTime());
        Harness.idleUntil(() -> manager.getConnection().getClient().getPendingDeliveryTokens().length == 0);
        Thread.sleep(500);
        assertTrue(received.isEmpty());

        // Within five fake seconds the service's own queue clearing sends message 10.
        Harness.idle(Duration.ofSeconds(5));
        assertEquals(10, ExistMessage.parseFrom(Harness.next(received).getPayload()).getTime());
    }

    @Test
    public void deliverUndeliveredPublishesPendingMessagesAgain() throws Exception {
        startConnected();
        Harness.signalBroker("STOP");
        try {
            publishExist(1);
            // Publishes the pending message again while the broker is frozen, so the one
            // unacknowledged message becomes two pending tokens.
            manager.deliverUndelivered();
            assertEquals(2, manager.getConnection().getClient().getPendingDeliveryTokens().length);
        } finally {
            Harness.signalBroker("CONT");
        }
    }

    @Test
    public void serviceStopReleasesEverything() throws Exception {
        TransmitterService service = startConnected();
        // Airplane mode is turned on first, so the check below shows that stopping the service
        // turns it off again.
        Settings.System.putInt(service.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);

        controller.destroy();

        LocationManager lm = (LocationManager) Harness.context().getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(0, Settings.System.getInt(service.getContentResolver(), Settings.System.AIRPLANE_MODE_ON));
        assertTrue(shadowOf(service.getApplication()).getRegisteredReceivers().isEmpty());
        AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        // Writing and flushing must throw IOException; if they succeed, the writer was left open.
        Writer exist = Harness.get(service, "bwExist");
        try {
            exist.write("x");
            exist.flush();
            throw new AssertionError("the Exist file is still open");
        } catch (IOException expected) {
            // closed
        }
        Harness.idleUntil(() -> !manager.getConnection().getClient().isConnected());
        // Each job is a Runnable in field mJob<name> posted on the Handler in mHandler<name>; none
        // may still be queued.
        for (String job : new String[] {"Restart", "ClearQueues", "CheckGPS"}) {
            Handler handler = Harness.get(service, "mHandler" + job);
            assertFalse(job + " still posted", handler.hasCallbacks(Harness.get(service, "mJob" + job)));
        }
        Thread watchdog = Harness.get(service, "mANRWatchDog");
        // The watchdog thread must end on its own within five real seconds.
        watchdog.join(5000);
        assertFalse(watchdog.isAlive());
    }
}
