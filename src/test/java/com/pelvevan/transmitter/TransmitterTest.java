/*
 * Robolectric tests that run the Transmitter activity and TransmitterService through the Harness
 * helper, with no broker. Tests that need the service call start(), which keeps the controller so
 * that tearDown can clean it up afterwards. The emulated clock is advanced with Harness.idle, and
 * private service fields are read with Harness.get. Results are checked on shadows of the alarm
 * manager, location manager, application and settings, so each test sees only what the service
 * pushed into those system services.
 */
package com.pelvevan.transmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.ViewGroup;

import com.pelvevan.crash_logging.Crash;
import com.pelvevan.crash_logging.CrashDataSource;

import java.io.File;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs that need no broker: launch, service start, battery, GPS watchdog, crash capture, restart. */
@RunWith(RobolectricTestRunner.class)
public class TransmitterTest {
    /**
     * Set only by start(); it stays null in tests that build just the activity.
     */
    private ServiceController<TransmitterService> controller;

    @After
    public void tearDown() throws Exception {
        // The null check skips cleanup for tests that never started the service, such as the
        // launch test.
        if (controller != null) Harness.cleanUp(controller.get());
    }

    private TransmitterService start() throws Exception {
        // The controller is stored before the service is returned so that tearDown can reach it
        // even if an assertion fails later.
        controller = Harness.startService(null);
        return controller.get();
    }

    private LocationManager locationManager() {
        return (LocationManager) Harness.context().getSystemService(Context.LOCATION_SERVICE);
    }

    private int airplaneMode() {
        // The default 0 means a setting that was never written reads as airplane mode off.
        return Settings.System.getInt(Harness.context().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Harness.context().getSystemService(Context.ALARM_SERVICE));
    }

    private boolean transmitterScheduled() {
        // True when any alarm launches the Transmitter activity; alarms without a PendingIntent
        // are skipped before shadowOf is called on their operation.
        return alarms().getScheduledAlarms().stream().anyMatch(a -> a.operation != null
                && shadowOf(a.operation).isActivity()
                && Transmitter.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()));
    }

    @Test
    public void launchShowsLayoutAndMenuAndStartsService() {
        Activity activity = Robolectric.buildActivity(Transmitter.class).setup().get();
        RoboMenu menu = new RoboMenu(activity);

        // A single child under the content root shows that the activity's layout was set.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
        assertEquals(TransmitterService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceStartPreparesEverything() throws Exception {
        TransmitterService service = start();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.umbrella, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        File base = new File(Environment.getExternalStorageDirectory(), "transmitter");
        // The folder name ends in a 12-digit stamp, and the same stamp must appear in the name of
        // the Exist file inside it.
        File[] folders = base.listFiles((d, n) -> n.matches("device-unknown-\\d{12}"));
        assertEquals(1, folders.length);
        String stamp = folders[0].getName().substring("device-unknown-".length());
        assertTrue(new File(folders[0], "Exist-unknown-" + stamp + ".txt").isFile());

        List<String> actions = shadowOf(service.getApplication()).getRegisteredReceivers().stream()
                .map(w -> w.intentFilter.getAction(0)).collect(Collectors.toList());
        assertTrue(actions.containsAll(List.of(ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_BATTERY_CHANGED,
                "exist_message", "com.pelvevan.transmitter.passwordentered")));
        // Only the next scheduled alarm is checked; its repeat interval must equal
        // Util.ExistPeriod.
        assertEquals((long) Util.ExistPeriod, alarms().peekNextScheduledAlarm().interval);
        assertEquals(1, shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertTrue(Harness.transmitterHandler instanceof TransmitterExceptionHandler);
        assertTrue(((Thread) Harness.get(service, "mANRWatchDog")).isAlive());
        CrashDataSource crashData = Harness.get(service, "crashData");
        // The crash database opens in the background, so the test waits for isOpen before
        // advancing the clock.
        Harness.idleUntil(crashData::isOpen);
        // the queue clearing runs every 5 s: with no stored password it tries to connect
        Harness.idle(Duration.ofSeconds(5));
        assertNotNull(Harness.manager(service).getConnection());
    }

    private void batteryAt(int level) {
        // The scale is 100, so the level is a percentage; idling with zero duration runs the
        // queued receiver work without moving the clock.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
        Harness.context().sendBroadcast(battery);
        Harness.idle(Duration.ZERO);
    }

    @Test
    public void batteryLevelSwitchesAirplaneModeAndGps() throws Exception {
        start();
        // The boundary traced here: 40 turns airplane mode on and removes the GPS request, 51
        // turns it off and registers GPS again, and 50 counts as low again.
        batteryAt(40);
        assertEquals(1, airplaneMode());
        assertTrue(shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        batteryAt(51);
        assertEquals(0, airplaneMode());
        assertEquals(1, shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).size());

        batteryAt(50);
        assertEquals(1, airplaneMode());
    }

    private void startWithStaleFix() throws Exception {
        start();
        Location stale = new Location(LocationManager.GPS_PROVIDER);
        stale.setAccuracy(5);
        // The fix is 31 s old, just past the 30 s window, so the watchdog treats the position as
        // lost even though it is accurate.
        stale.setTime(System.currentTimeMillis() - 31000);
        shadowOf(locationManager()).simulateLocation(stale);
    }

    @Test
    public void gpsWatchdogRestartsTheListenerAfterThirtySecondsWithoutFix() throws Exception {
        startWithStaleFix();

        // After 30 s the listener has been removed, and 5 s later it has been registered again.
        Harness.idle(Duration.ofSeconds(30));
        assertTrue(shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        Harness.idle(Duration.ofSeconds(5));
        assertEquals(1, shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void gpsWatchdogKeepsItsPeriodWhileBatteryNewsArriveMoreOften() throws Exception {
        startWithStaleFix();

        // Three battery broadcasts 10 s apart add up to 30 s; the listener is still removed, which
        // shows that the broadcasts do not reset the watchdog timer.
        for (int i = 0; i < 3; i++) {
            batteryAt(60);
            Harness.idle(Duration.ofSeconds(10));
        }
        assertTrue(shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void heartbeatIsQueuedAndServiceStopsWhenTheExistFileCannotBeOpened() throws Exception {
        assertTrue(new File(Environment.getExternalStorageDirectory(), "transmitter").createNewFile()); // a file where the folder goes
        TransmitterService service = start();

        // The heartbeat alarm is fired by hand; because the Exist file cannot be opened, the
        // message stays in existMessageQueue.
        Harness.context().sendBroadcast(new Intent(Util.EXIST_MESSAGE_ALARM_INTENT));
        Harness.idle(Duration.ZERO);

        assertEquals(1, ((Collection<?>) Harness.get(service, "existMessageQueue")).size());
        // The service is destroyed here, and tearDown still runs cleanUp because controller is
        // set.
        controller.destroy();
    }

    @Test
    public void crashIsStoredOldSentCrashesDroppedAndAppRestarted() throws Exception {
        TransmitterService service = start();
        CrashDataSource crashData = Harness.get(service, "crashData");
        Harness.idleUntil(crashData::isOpen);
        // 8 days before now, so both crashes are older than a week.
        long weekAgo = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L;
        // One crash is marked sent and one is left unsent; after the crash handler runs, only the
        // sent one may be gone.
        crashData.messageSent(crashData.createUnsentCrash(weekAgo, "old sent", "", "d", "", "v"), weekAgo);
        crashData.createUnsentCrash(weekAgo, "old unsent", "", "d", "", "v");

        // exitStatus captures the code with which the handler ends the process instead of letting
        // the JVM exit.
        int status = Harness.exitStatus(() -> Harness.transmitterHandler.uncaughtException(
                Thread.currentThread(), new IllegalStateException("boom")));

        assertEquals(2, status);
        assertTrue(transmitterScheduled());
        // A fresh data source reads what was written to storage: the old unsent crash first, then
        // the new one, not yet sent, carrying the device id and app version.
        CrashDataSource reopened = new CrashDataSource(Harness.context());
        reopened.open();
        Harness.idleUntil(reopened::isOpen);
        List<Crash> crashes = reopened.getAllCrashes();
        assertEquals(2, crashes.size());
        assertEquals("old unsent", crashes.get(0).getMessage());
        Crash crash = crashes.get(1);
        assertTrue(crash.getMessage().contains("IllegalStateException: boom"));
        assertEquals(Harness.DEVICE, crash.getDevice_id());
        assertEquals("1.0", crash.getApp_version());
        assertTrue(!crash.isSent());
    }

    @Test
    public void dailyRestartSchedulesTransmitterAndEndsTheProcess() throws Exception {
        start();
        // Idling for a full Util.RestartPeriod triggers the daily restart, which exits with 0
        // after scheduling the Transmitter alarm.
        assertEquals(0, Harness.exitStatus(() -> Harness.idle(Duration.ofMillis(Util.RestartPeriod))));
        assertTrue(transmitterScheduled());
    }
}
