package com.samsung.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Location;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The reports of the devices that the host handed in, as the system sends them. */
@RunWith(RobolectricTestRunner.class)
public class HardwareReportsTest {
    private HostExample host;
    private final List<Location> fixes = new ArrayList<>();
    private final ISLocationListener listener = new ISLocationListener.Stub() {
        @Override
        public void onLocationAvailable(Location[] locations) {
        }

        @Override
        public void onLocationChanged(Location location, Address address, String[] poiNames) {
            fixes.add(location);
        }
    };

    @Before
    public void start() throws Exception {
        host = HostExample.start();
    }

    private boolean logged(String text) {
        return ShadowLog.getLogsForTag("SLocation").stream().anyMatch(item -> item.msg.equals(text));
    }

    @Test
    public void aGpsGeofenceTransitionReachesATrackingListener() throws Exception {
        assertEquals(0, host.service.requestLocation(false, false, listener));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);

        // Flags 0x11: position, time and accuracy.
        host.service.reportGpsGeofenceTransition(7, 0x11, 48.8584, 2.2945, 0, 12f, 0, 0,
                System.currentTimeMillis(), 1, System.currentTimeMillis());
        host.settle();

        assertEquals(1, fixes.size());
        assertEquals(48.8584, fixes.get(0).getLatitude(), 1e-9);
        assertEquals(2.2945, fixes.get(0).getLongitude(), 1e-9);
    }

    @Test
    public void reportsFromAnotherCallerThanTheSystemAreRefused() throws Exception {
        assertEquals(0, host.service.requestLocation(false, false, listener));
        ShadowBinder.setCallingUid(10123);

        host.service.reportGpsGeofenceTransition(7, 0x11, 48.8584, 2.2945, 0, 12f, 0, 0,
                System.currentTimeMillis(), 1, System.currentTimeMillis());
        host.service.reportGpsGeofencePauseStatus(7, 0);
        host.settle();

        assertTrue(fixes.isEmpty());
        assertTrue(logged("reportGpsGeofenceTransition : NOT Allow to call this api "));
        assertTrue(logged("reportGpsGeofencePauseStatus : NOT Allow to call this api "));
    }

    @Test
    public void gpsGeofenceStatusReportsReachTheHardwareManager() throws Exception {
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);

        host.service.reportGpsGeofenceAddStatus(7, 5);
        host.service.reportGpsGeofenceRemoveStatus(7, 6);
        host.service.reportGpsGeofencePauseStatus(7, 0);
        host.service.reportGpsGeofenceResumeStatus(7, 0);
        host.service.reportGpsGeofenceStatus(1, 0x11, 48.8584, 2.2945, 0, 12f, 0, 0, System.currentTimeMillis());
        host.settle();

        assertTrue(logged("handleAddCallback : GEOFENCE_ERROR 5"));
        assertTrue(logged("handleRemoveCallback : GEOFENCE_ERROR 6"));
        assertTrue(logged("handleStatusCallback : GEOFENCE_UNAVAILABLE"));
    }

    @Test
    public void cellReportsLeaveAFenceThatIsNotRunning() throws Exception {
        assertEquals(1, host.service.addGeofence(new SLocationParameter(1, 37.5665, 126.978, 300, null)));

        host.service.reportCellGeofenceDetected(1, 2);
        host.service.reportCellGeofenceRequestFail(1);
        host.settle();

        assertTrue(host.dump().contains("List of receiver = 1, "));
        assertFalse(logged("handleMessage got exception 302"));
    }
}
