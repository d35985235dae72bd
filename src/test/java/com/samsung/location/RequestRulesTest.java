/*
 * Starts a fresh host for each test and checks one rule at the service's entry points. A missing
 * fine location permission makes the calls throw SecurityException. With location mode off, the
 * requests return -100. A single location request with no fix ends in one broadcast that carries
 * no location. A geo point fence gets two distance bounds. Cell data validation returns one code
 * for each argument that is missing or invalid.
 */
package com.samsung.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;

import com.samsung.location.currentlocation.CurrentLocationParameter;
import com.samsung.location.geofence.GeofenceReceiverManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules that the jobs rest on: permission, location mode, timeouts, fence bands, cell data. */
@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {
    private HostExample host;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void start() throws Exception {
        host = HostExample.start();
    }

    @Test
    public void requestsNeedTheFineLocationPermission() {
        // Only the fine permission is denied; coarse stays granted, and that is not enough.
        shadowOf(host.context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        assertThrows(SecurityException.class, () -> host.service.requestLocation(false, false, listener));
        assertThrows(SecurityException.class, () -> host.service.startLocationBatching(4, listener));
        assertThrows(SecurityException.class, () -> host.service.requestLocationToPoi(new double[] {37.4979}, new double[] {127.0276}, host.client(new ArrayList<>())));
    }

    @Test
    public void locationModeOffRefusesLocationRequests() throws Exception {
        // After the mode is written, a change is notified on the providers-allowed URI and settled
        // before the requests are made.
        Settings.Secure.putInt(host.context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        host.context.getContentResolver().notifyChange(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), null);
        host.settle();

        assertEquals(-100, host.service.requestLocation(false, false, listener));
        assertEquals(-100, host.service.requestCurrentLocation(new ISCurrentLocListener.Stub() {
            @Override
            public void onCurrentLocation(Location location) {
            }
        }));
    }

    @Test
    public void aSingleLocationWithoutAFixTimesOutWithNone() throws Exception {
        List<Intent> sent = new ArrayList<>();
        PendingIntent intent = host.client(sent);
        // No fix is simulated, so only the timeout can end this request.
        host.service.requestSingleLocation(100, 1, 0, false, intent);

        // The receiver's 1 s runs on the wall clock; the check comes 3 s later, the least wait.
        Thread.sleep(1100);
        // idleFor moves the main looper's clock on by three seconds, so the delayed check runs
        // without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.settle();

        // One broadcast, whose currentlocation extra is null because there was no fix.
        assertEquals(1, sent.size());
        assertNull(sent.get(0).getParcelableExtra("currentlocation"));
    }

    @Test
    public void aGeoPointFenceDetectsWithinABandAroundItsRadius() throws Exception {
        // The hardware is asked to watch a fence's inner bound on entry and its outer bound on exit.
        host.service.addGeofence(new SLocationParameter(1, 37.5665, 126.978, 120, null));

        // For a radius of 120 the two bounds are 100 and 250, chosen by the second argument, 1 or
        // 2.
        assertEquals(100, GeofenceReceiverManager.getInstance().getDistanceBound(1, 1));
        assertEquals(250, GeofenceReceiverManager.getInstance().getDistanceBound(1, 2));
        // A fence id that was never added has no bound and yields -1.
        assertEquals(-1, GeofenceReceiverManager.getInstance().getDistanceBound(2, 1));
    }

    @Test
    public void cellDataIsKeptOnlyWhenItIsComplete() {
        Location location = new Location("gps");
        location.setLatitude(37.5665);
        location.setLongitude(126.978);

        // Each case spoils one argument of an otherwise valid set, so the code returned names that
        // argument.
        assertEquals(CurrentLocationParameter.NO_CELL_INFO, new CurrentLocationParameter(location).validate());
        assertEquals(CurrentLocationParameter.INVALID_NETWORK_OP, new CurrentLocationParameter(13, "0", 1234, 56, location).validate());
        assertEquals(CurrentLocationParameter.INVALID_CELL_ID, new CurrentLocationParameter(13, "45005", 1234, -1, location).validate());
        assertEquals(CurrentLocationParameter.INVALID_CELL_TYPE, new CurrentLocationParameter(13, "45005", 0, 56, location).validate());
        assertEquals(CurrentLocationParameter.OK, new CurrentLocationParameter(13, "45005", 1234, 56, location).validate());
        // The location is optional: cell data alone is complete.
        CurrentLocationParameter cellOnly = new CurrentLocationParameter();
        cellOnly.setCellInfo(13, "45005", 1234, 56);
        assertEquals(CurrentLocationParameter.OK, cellOnly.validate());
        // 180.5 lies outside the longitude range of -180 to 180, so the same valid cell data now
        // fails on the coordinate.
        location.setLongitude(180.5);
        assertEquals(CurrentLocationParameter.INVALID_COORDINATE, new CurrentLocationParameter(13, "45005", 1234, 56, location).validate());
    }
}
