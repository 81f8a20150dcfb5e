/*
 * Stand-in for the device that runs the app, on Robolectric as the host: starts screens as the
 * system would, lets the main thread run, and puts the store server stand-in behind the JVM's
 * proxy setting, where the app's host names reach it. Used by the start command and the tests.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class Device {

    private static ActivityController<?> sFront;

    private Device() {
    }

    /** Starts the store server stand-in and sends the app's HTTP traffic to it. */
    public static StoreServer startServer() throws IOException {
        StoreServer server = new StoreServer(Paths.get("stubs", "data"), Files.createTempFile("statistics", ".jsonl"), 0);
        useServer(server);
        return server;
    }

    /** Sends the app's HTTP traffic to the server stand-in. */
    public static void useServer(StoreServer server) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    /** Sends the app's HTTP traffic to a port where nothing answers. */
    public static void serverAway() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
    }

    /** Runs the main thread until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts the screen the intent names in front, through create, start, resume and visible; the
     * screen that was in front is paused before and stopped after.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        ActivityController<?> previous = sFront;
        if (previous != null && previous.get().getApplication() != RuntimeEnvironment.getApplication())
            previous = null;
        try {
            Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
            if (previous != null)
                previous.pause();
            ActivityController<T> next = Robolectric.buildActivity(activity, intent).setup();
            if (previous != null)
                previous.stop();
            sFront = next;
            return next.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the screen that the given one started last. */
    public static <T extends Activity> T startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            throw new AssertionError("no screen was started");
        return start(next);
    }
}
