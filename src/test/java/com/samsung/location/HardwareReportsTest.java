/*
 * Checks how the service handles the reports that the device hardware sends in. Each test sets the
 * Binder calling uid, calls the report methods, and then settles the service's thread and the main
 * looper before it asserts. Reports from the system uid reach tracking listeners or the hardware
 * manager's log. Reports from any other uid are refused and logged. The log lines are matched as
 * whole messages, so their trailing spaces count.
 */
package com.samsung.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;


/** The reports of the devices that the host handed in, as the system sends them. */
@RunWith(RobolectricTestRunner.class)
public class HardwareReportsTest {
    private HostExample host;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void start() throws Exception {
        // A fresh host per test, because start() clears the static state that an earlier test left
        // in the service's classes.
        host = HostExample.start();
    }

    @Test
    public void aGpsGeofenceTransitionReachesATrackingListener() throws Exception {
        // The request must succeed (0) before the report, so the fix has a tracking listener to
        // reach.
        assertEquals(0, host.service.requestLocation(false, false, listener));
        // The report methods check the Binder calling uid, and the system uid is one they accept.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);

        // Flags 0x11: position, time and accuracy.
        host.service.reportGpsGeofenceTransition(7, 0x11, 48.8584, 2.2945, 0, 12f, 0, 0,
                System.currentTimeMillis(), 1, System.currentTimeMillis());
        // Nothing is delivered until settle() runs the service's thread and the main looper.
        host.settle();

        assertEquals(1, listener.fixes.size());
        // The coordinates must arrive unchanged, to within 1e-9 degrees.
        assertEquals(48.8584, listener.fixes.get(0).getLatitude(), 1e-9);
        assertEquals(2.2945, listener.fixes.get(0).getLongitude(), 1e-9);
    }

    @Test
    public void reportsFromAnotherCallerThanTheSystemAreRefused() throws Exception {
        assertEquals(0, host.service.requestLocation(false, false, listener));
        // Batching is started as well, so an accepted fused report would show up in batches; its
        // absence shows the refusal.
        host.service.startLocationBatching(4, listener);
        // A uid other than the system's, with no package name set for it.
        ShadowBinder.setCallingUid(10123);

        host.service.reportGpsGeofenceTransition(7, 0x11, 48.8584, 2.2945, 0, 12f, 0, 0,
                System.currentTimeMillis(), 1, System.currentTimeMillis());
        host.service.reportGpsGeofencePauseStatus(7, 0);
        host.service.reportFlpHardwareLocation(new Location[] {new Location("fused")});
        host.service.reportCellGeofenceDetected(1, 2);
        host.service.reportCellGeofenceRequestFail(1);
        host.settle();

        // Neither the geofence fix nor the fused batch may reach the listener.
        assertTrue(listener.fixes.isEmpty());
        assertTrue(listener.batches.isEmpty());
        assertTrue(HostExample.logged("reportGpsGeofenceTransition : NOT Allow to call this api "));
        assertTrue(HostExample.logged("reportGpsGeofencePauseStatus : NOT Allow to call this api "));
        assertTrue(HostExample.logged("reportCellGeofenceDetected : NOT Allow to call this api "));
        assertTrue(HostExample.logged("reportCellGeofenceRequestFail : NOT Allow to call this api "));
    }

    @Test
    public void anAppUnderTheTestPackageNameNeedsThePlatformSignature() throws Exception {
        assertEquals(0, host.service.requestLocation(false, false, listener));
        // Giving the calling uid the test package name is still not enough for the report to pass.
        shadowOf(host.context.getPackageManager()).setNameForUid(10123, "com.samsung.slocationtest");
        ShadowBinder.setCallingUid(10123);

        host.service.reportGpsGeofenceTransition(7, 0x11, 48.8584, 2.2945, 0, 12f, 0, 0,
                System.currentTimeMillis(), 1, System.currentTimeMillis());
        host.settle();

        assertTrue(listener.fixes.isEmpty());
        assertTrue(HostExample.logged("reportGpsGeofenceTransition : NOT Allow to call this api "));
    }

    @Test
    public void gpsGeofenceStatusReportsReachTheHardwareManager() throws Exception {
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);

        // These reports reach no listener, so the asserts match the log lines that the hardware
        // manager's callbacks write for them.
        host.service.reportGpsGeofenceAddStatus(7, 5);
        host.service.reportGpsGeofenceRemoveStatus(7, 6);
        host.service.reportGpsGeofencePauseStatus(7, 0);
        host.service.reportGpsGeofenceResumeStatus(7, 0);
        host.service.reportGpsGeofenceStatus(1, 0x11, 48.8584, 2.2945, 0, 12f, 0, 0, System.currentTimeMillis());
        host.settle();

        assertTrue(HostExample.logged("handleAddCallback : GEOFENCE_ERROR 5"));
        assertTrue(HostExample.logged("handleRemoveCallback : GEOFENCE_ERROR 6"));
        assertTrue(HostExample.logged("handleStatusCallback : GEOFENCE_UNAVAILABLE"));
    }

    @Test
    public void cellReportsLeaveAFenceThatIsNotRunning() throws Exception {
        // The fence is added through the service, and the cell reports below then name its id.
        assertEquals(1, host.service.addGeofence(new SLocationParameter(1, 37.5665, 126.978, 300, null)));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);

        host.service.reportCellGeofenceDetected(1, 2);
        host.service.reportCellGeofenceRequestFail(1);
        host.settle();

        // The fence must still be listed as the only receiver, and handleMessage must not have
        // logged an exception for these messages.
        assertTrue(host.dump().contains("List of receiver = 1, "));
        assertFalse(HostExample.logged("handleMessage got exception 302"));
    }
}
