package com.samsung.location;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.os.Looper;

import devices.CellInterface;
import devices.FusedLocationHardware;
import devices.GpsGeofenceHardware;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.atomic.AtomicBoolean;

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
    public final SLocationService service = new SLocationService(context);

    public static HostExample start() throws Exception {
        HostExample host = new HostExample();
        FeatureInfo feature = new FeatureInfo();
        feature.name = "com.sec.feature.slocation";
        feature.version = 3;
        ShadowPackageManager packages = shadowOf(host.context.getPackageManager());
        packages.setSystemFeature(feature.name, true);
        packages.addSystemAvailableFeature(feature);
        shadowOf(host.context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        AtomicBoolean ready = new AtomicBoolean();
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
        host.until(ready::get);
        return host;
    }

    /** Runs the main looper, where broadcasts and results arrive, until the condition holds. */
    public void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
