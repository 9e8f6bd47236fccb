/*
 * Test support shared by the Robolectric tests. It runs a broker process on port 8883 from
 * broker/mosquitto.conf and creates TransmitterService the way the app would, while keeping the
 * service's exit handler away from the JVM. It also ends what a test leaves running, drives the
 * main looper, subscribes with its own Paho client, traps System.exit, and reads or writes private
 * fields by reflection. The broker must be started before subscribe is used, and stopBroker and
 * signalBroker act only on the process that the last startBroker made.
 */
package com.pelvevan.transmitter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pelvevan.mqtt.MqttManagerTransmitter;
import com.pelvevan.mqtt.SslUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Test helpers: the local broker, the service as the app creates it, the main looper, trapped exits. */
final class Harness {
    /** The login in broker/passwords: the device id that Robolectric reports, and its password. */
    static final String DEVICE = "unknown";
    static final String PASSWORD = "transmitter-test";

    /**
     * The broker process from the last startBroker.
     */
    private static Process broker;
    /**
     * The service's own uncaught-exception handler, kept so that a test can call it directly.
     */
    static Thread.UncaughtExceptionHandler transmitterHandler;

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static void startBroker() throws Exception {
        broker = new ProcessBuilder("mosquitto", "-c", "broker/mosquitto.conf")
                .redirectErrorStream(true).redirectOutput(new File("target/mosquitto.log")).start();
        // Polls the TLS port for about ten seconds, 100 tries 100 ms apart; a plain TCP connect
        // shows that the broker is listening.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", 8883)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("mosquitto did not start, see target/mosquitto.log");
    }

    static void stopBroker() throws Exception {
        // waitFor makes sure the process has ended before a later startBroker runs.
        broker.destroy();
        broker.waitFor();
    }

    static void signalBroker(String signal) throws Exception {
        // Sends a signal by name through the system kill command, for example STOP to freeze the
        // broker and CONT to resume it.
        new ProcessBuilder("kill", "-" + signal, String.valueOf(broker.pid())).start().waitFor();
    }

    /** Creates TransmitterService as Robolectric does from Transmitter's start intent. */
    static ServiceController<TransmitterService> startService(String storedPassword) throws Exception {
        set(MqttManagerTransmitter.class, null, "initialized", false); // a new process each time
        // Writes the password file the service reads at start; null leaves it absent, so the
        // service prompts.
        if (storedPassword != null) {
            File dir = new File(context().getFilesDir(), context().getString(R.string.baseFolder) + "/passFolder");
            dir.mkdirs();
            try (FileWriter w = new FileWriter(new File(dir, "pfile.txt"))) {
                w.write(storedPassword);
            }
        }
        // create replaces the default handler, so the handler in place before is saved here and
        // put back below.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        ServiceController<TransmitterService> controller = Robolectric.buildService(TransmitterService.class).create();
        // the service's handler ends the JVM on any uncaught exception: keep it aside for the crash test
        transmitterHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(saved);
        return controller;
    }

    /** Ends what the service leaves running past a test: its watchdog and its MQTT client. */
    static void cleanUp(TransmitterService service) throws Exception {
        ((Thread) get(service, "mANRWatchDog")).interrupt();
        // Reaches the connection and its client through private field names of the service, the
        // manager and the connection.
        Object connection = get(get(service, "mqttManager"), "connection");
        if (connection != null) {
            org.eclipse.paho.client.mqttv3.MqttAsyncClient client = get(connection, "client");
            // Up to 200 tries 50 ms apart, about ten seconds. disconnectForcibly allows no quiesce
            // time and waits at most one second.
            for (int i = 0; i < 200; i++) {
                try {
                    if (client.isConnected()) client.disconnectForcibly(0, 1000);
                    client.close(true);
                    return;
                } catch (MqttException e) {
                    Thread.sleep(50); // a connect still under way
                }
            }
        }
    }

    static MqttManagerTransmitter manager(TransmitterService service) throws Exception {
        return get(service, "mqttManager");
    }

    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main looper, a little fake time at a step, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Limit of 20 real seconds. Each step advances 50 ms of fake looper time and sleeps 20 ms
        // of real time, so that broker and Paho threads make progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    static MqttMessage next(BlockingQueue<MqttMessage> messages) throws InterruptedException {
        idleUntil(() -> !messages.isEmpty());
        // After idleUntil, poll always finds a message and never returns null.
        return messages.poll();
    }

    /** A client of the test's own that collects the live messages, or else the retained ones, of a topic. */
    static BlockingQueue<MqttMessage> subscribe(String topic, boolean retained) throws Exception {
        // A nanoTime client id keeps the clients of successive calls from taking over each other's
        // session.
        MqttClient client = new MqttClient("ssl://127.0.0.1:8883", "test-" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(DEVICE);
        options.setPassword(PASSWORD.toCharArray());
        // Uses the same device login and TLS assets as the service.
        options.setSocketFactory(SslUtil.getSocketFactory(context(), "ca.crt", "client.crt", "client.key", "test"));
        client.connect(options);
        BlockingQueue<MqttMessage> messages = new LinkedBlockingQueue<>();
        client.subscribe(topic, 1, (t, m) -> {
            // The retained flag splits the live copies of the topic from the retained copy; the
            // subscription is QoS 1.
            if (m.isRetained() == retained) messages.add(m);
        });
        return messages;
    }

    /**
     * Thrown by the trap in place of exiting; it extends SecurityException, the type that
     * checkExit is declared to throw.
     */
    static final class ExitTrapped extends SecurityException {
        final int status;

        ExitTrapped(int status) {
            this.status = status;
        }
    }

    /** Runs the action with System.exit trapped and returns the status it ended with. */
    static int exitStatus(Runnable action) {
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission, so only exit is affected.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped(status);
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            // Code between the action and the trap may wrap the exit, so the whole cause chain is
            // searched; any other exception is thrown again.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof ExitTrapped) return ((ExitTrapped) t).status;
            }
            throw e;
        } finally {
            System.setSecurityManager(null);
        }
        throw new AssertionError("the process did not end");
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object target, String name) throws Exception {
        return (T) field(target.getClass(), name).get(target);
    }

    /**
     * Takes the class explicitly, so a static field works with a null target, as startService does
     * with initialized.
     */
    static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        field(type, name).set(target, value);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Walks up the superclasses, so a field declared in a parent is found from a subclass
        // instance; the nearest declaration wins.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
