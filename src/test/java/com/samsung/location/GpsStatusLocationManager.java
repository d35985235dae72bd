/*
 * Lets GpsStatus listeners be added and removed while the running app's target SDK is 30 or lower;
 * each call checks allowed() first and otherwise hands the call to Robolectric's own behavior.
 * Accepted listeners are kept in a concurrent set, because the thread that adds a listener and the
 * test thread that polls the set for it may differ.
 */
package com.samsung.location;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's location manager as the platform serves it to this app: Robolectric refuses the
 * GpsStatus calls at every target from SDK 31 on, the platform only to apps that target 31 or
 * above (change 144027538). This app targets 30.
 */
@Implements(LocationManager.class)
public class GpsStatusLocationManager extends ShadowLocationManager {
    /** The GpsStatus listeners that this app has added and not removed. */
    public final Set<GpsStatus.Listener> gpsStatusListeners = ConcurrentHashMap.newKeySet();

    /**
     * Reads the target SDK on every call, so a test that changes it takes effect at once: 30
     * passes, 31 goes to the superclass.
     */
    private static boolean allowed() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion <= 30;
    }

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // Returns whether the set changed, so adding the same listener twice gives false and keeps
        // a single entry.
        return allowed() ? gpsStatusListeners.add(listener) : super.addGpsStatusListener(listener);
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        if (allowed()) {
            gpsStatusListeners.remove(listener);
        } else {
            super.removeGpsStatusListener(listener);
        }
    }
}
