/*
 * Calls add, start, stop, sync and remove on geofences through the service and reads the results
 * from return codes, the dump's receiver list, the host's GPS fences and the log. Each test starts
 * a fresh host, and addGeoPoint adds one type-1 fence at a fixed point with radius 300, which a
 * fresh host numbers 1. Ownership is varied through the Binder calling uid.
 */
package com.samsung.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/**
 * The geofence jobs, from the host example's start. The database's statements live in the
 * device's native library, whose stand-in holds none, so a fence is never read back from it.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceJobsTest {
    private HostExample host;

    @Before
    public void start() throws Exception {
        host = HostExample.start();
    }

    private int addGeoPoint() throws Exception {
        // Type 1 takes a point and a radius, with no address string.
        return host.service.addGeofence(new SLocationParameter(1, 37.5665, 126.978, 300, null));
    }

    @Test
    public void addGeoPointGeofenceKeepsAReceiverForIt() throws Exception {
        assertEquals(1, addGeoPoint());
        assertTrue(host.dump().contains("List of receiver = 1, "));
    }

    @Test
    public void addWifiAndBluetoothGeofencesNeedAnAddress() throws Exception {
        // Type 2 with an address is accepted. Type 3 with an empty address is refused with -2, and
        // type 7 is refused with -4 even with an address.
        assertEquals(1, host.service.addGeofence(new SLocationParameter(2, 0, 0, 0, "00:11:22:33:44:55")));
        assertEquals(-2, host.service.addGeofence(new SLocationParameter(3, 0, 0, 0, "")));
        assertEquals(-4, host.service.addGeofence(new SLocationParameter(7, 0, 0, 0, "00:11:22:33:44:55")));
    }

    @Test
    public void startGeofenceFindsNoStoredFenceWithoutTheDatabaseStatements() throws Exception {
        int id = addGeoPoint();
        PendingIntent intent = PendingIntent.getBroadcast(host.context, 0, new Intent("fence"), 0);

        // A null intent is refused with -2. With an intent, the stored fence can't be read back,
        // which gives -4, and the GPS is given no fence.
        assertEquals(-2, host.service.startGeofence(id, null));
        assertEquals(-4, host.service.startGeofence(id, intent));
        assertTrue(host.gps.fences.isEmpty());
    }

    @Test
    public void stopAndSyncRefuseAnIdWhoseOwnerIsNotKnown() throws Exception {
        int id = addGeoPoint();
        PendingIntent intent = PendingIntent.getBroadcast(host.context, 0, new Intent("fence"), 0);

        // Id -1 is refused with -3.
        assertEquals(-3, host.service.stopGeofence(-1, intent));
        // A known id still returns 0, but the log shows the stop was refused over the app name.
        assertEquals(0, host.service.stopGeofence(id, intent));
        assertTrue(HostExample.logged("app name mismatch : fail to stop!! id " + id));
        // A null id array is refused with -2, while an array of a real id returns 0.
        assertEquals(-2, host.service.syncGeofence(null));
        assertEquals(0, host.service.syncGeofence(new int[] {id}));
    }

    @Test
    public void removeGeofenceIsTheOwnersOrTheSystemsAlone() throws Exception {
        int id = addGeoPoint();

        // From the test's own uid, removal returns 0, yet the receiver stays in the dump.
        assertEquals(0, host.service.removeGeofence(id));
        assertTrue(host.dump().contains("List of receiver = 1, "));

        // With the system uid, the same removal drops the receiver, and the receiver list leaves
        // the dump.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        assertEquals(0, host.service.removeGeofence(id));
        assertFalse(host.dump().contains("List of receiver"));
    }
}
