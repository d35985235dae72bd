/*
 * Provides the helpers that stand for the system server around the service under test, and start()
 * must be called first in each test. The fields build the service and its three device objects at
 * construction, after freshProcess() has cleared the static state but before the feature and
 * permissions are set. A started host is then driven by its other methods. settle() drains the
 * service's worker and the main looper. fix() feeds a position through the shadow location
 * manager. client() and dump() give a test a broadcast client and the dump text, and logged()
 * searches the service's log tag.
 */
package com.samsung.location;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import devices.CellInterface;
import devices.FusedLocationHardware;
import devices.GpsGeofenceHardware;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import com.samsung.location.lib.LocationMessageHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

/**
 * The host's part, as Android's system server does it: declares the feature at level 3, grants
 * the location permissions, creates the service, hands in the devices, calls systemReady() and
 * waits for the service's SERVICE_READY broadcast.
 */
public final class HostExample {
    public final Application context = RuntimeEnvironment.getApplication();
    public final GpsGeofenceHardware gps = new GpsGeofenceHardware();
    public final CellInterface modem = new CellInterface();
    public final FusedLocationHardware flp = new FusedLocationHardware();
    /**
     * Built when the host object is created, so the service's constructor runs before the feature
     * and the permissions exist.
     */
    public final SLocationService service = new SLocationService(context);

    public static HostExample start() throws Exception {
        // Runs before new HostExample(), so the service is created only after the statics of the
        // last test are cleared.
        freshProcess();
        HostExample host = new HostExample();
        FeatureInfo feature = new FeatureInfo();
        feature.name = "com.sec.feature.slocation";
        feature.version = 3;
        ShadowPackageManager packages = shadowOf(host.context.getPackageManager());
        // Both calls are needed: this one answers hasSystemFeature, and the next lists the
        // FeatureInfo that carries version 3.
        packages.setSystemFeature(feature.name, true);
        packages.addSystemAvailableFeature(feature);
        shadowOf(host.context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        AtomicBoolean ready = new AtomicBoolean();
        // Registered before systemReady(), so a broadcast sent during that call is not missed.
        host.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ready.set(true);
            }
        }, new IntentFilter("com.samsung.location.SERVICE_READY"));

        host.service.setGpsGeofenceHardware(host.gps);
        host.service.setGeofenceCellInterface(host.modem);
        host.service.setFusedLocationHardware(host.flp);
        host.service.systemReady();
        // Fails after about 400 rounds of 25 ms, roughly ten seconds, if the broadcast never
        // arrives.
        host.until(ready::get);
        return host;
    }

    /**
     * Each test stands for a fresh system server process: the service's thread of an earlier test
     * in this JVM ends, and the singletons and flags it left in static fields are cleared.
     */
    private static void freshProcess() throws Exception {
        // When the handler singleton's looper is a thread of its own, it is quit so that thread
        // ends before its statics are cleared; quitSafely still runs the messages already due.
        if (LocationMessageHandler.getInstance().getLooper() != Looper.getMainLooper()) {
            LocationMessageHandler.getInstance().getLooper().quitSafely();
        }
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        Path classes = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(classes.resolve("com/samsung/location"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                // The relative path becomes a class name, for example a/b/C.class becomes a.b.C;
                // nested classes keep their $ and load as well.
                String name = classes.relativize(file).toString().replace('/', '.').replace(".class", "");
                // Loaded with initialize set to false, so a static initializer does not run just
                // so its fields can be cleared.
                for (Field field : Class.forName(name, false, HostExample.class.getClassLoader()).getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    Class<?> type = field.getType();
                    // Only mutable statics that hold references or booleans are reset; finals
                    // cannot be set, and Strings, arrays and other primitives are left as they
                    // are.
                    if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)
                            || type == String.class || type.isArray() || (type.isPrimitive() && type != boolean.class)) {
                        continue;
                    }
                    field.setAccessible(true);
                    // Booleans go to false and references to null; a primitive cannot take null,
                    // which is why the two cases are split.
                    field.set(null, type == boolean.class ? (Object) false : null);
                }
            }
        }
    }

    /**
     * Lets the service finish what it was handed: the service's thread, and the main looper where
     * broadcasts and results arrive, in turn, until both are idle.
     */
    public void settle() throws InterruptedException {
        // Three rounds let work pass back and forth, because a message that the main looper posts
        // to the worker, or the worker posts back, runs in the next round.
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch done = new CountDownLatch(1);
            // The latch runs after everything already queued on the worker, so its count-down
            // shows the worker has got this far; ten seconds without it means the thread is
            // blocked.
            service.workerHandler.post(done::countDown);
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("the service's thread is stuck");
            }
        }
        // A last idle delivers what the final worker round posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's location provider reports a fix. */
    public void fix(double latitude, double longitude) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        // The fix carries an accuracy and both clocks, as a provider's fix does.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(location);
        // Lets the service pass the fix on before the caller asserts.
        settle();
    }

    /** Whether the service logged this line. */
    public static boolean logged(String text) {
        // Only whole messages match, so the text must be the exact line, including any trailing
        // space.
        return ShadowLog.getLogsForTag("SLocation").stream().anyMatch(item -> item.msg.equals(text));
    }

    /**
     * A client's PendingIntent that sends the broadcast "client", and the intents that the client
     * receives through it.
     */
    public PendingIntent client(List<Intent> received) {
        // Each call registers another receiver for the same action, so two clients made in one
        // test would both receive every "client" broadcast.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("client"));
        // Request code 0 with an equal intent gives the same PendingIntent on repeated calls;
        // FLAG_MUTABLE lets the sender fill in extras such as the location.
        return PendingIntent.getBroadcast(context, 0, new Intent("client"), PendingIntent.FLAG_MUTABLE);
    }

    /** What `dumpsys` shows of the service; the test holds the DUMP permission. */
    public String dump() {
        // The grant stays in place for the rest of the test.
        shadowOf(context).grantPermissions(Manifest.permission.DUMP);
        StringWriter out = new StringWriter();
        // The service writes only to the PrintWriter here; null is passed for the file descriptor.
        service.dump(null, new PrintWriter(out), new String[0]);
        return out.toString();
    }

    /** Runs the main looper, where broadcasts and results arrive, until the condition holds. */
    public void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds with a 25 ms sleep, about ten seconds of wall time, in which other
        // threads can make progress.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // The condition is checked once more after the last round, so a condition met during the
        // final sleep still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
