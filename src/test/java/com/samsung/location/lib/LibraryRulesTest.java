/*
 * Runs LocationTracker and SecureDBAdapter on a started host. The GPS test waits until the
 * tracker's status listener is registered with the shadow location manager. It then fills the
 * satellite list, fires the status alarm twice and expects none to be left. The database test
 * stores a fence through the service and reads a separate adapter.
 */
package com.samsung.location.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.location.LocationManager;

import com.samsung.location.GpsStatusLocationManager;
import com.samsung.location.HostExample;
import com.samsung.location.SLocationParameter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

/** The rules that the jobs rest on here: the GPS request's end, the database's adapters. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {
    private HostExample host;

    @Before
    public void start() throws Exception {
        host = HostExample.start();
    }

    /** The GPS status check that is due, if one is. */
    private ScheduledAlarm gpsStatusAlarm(ShadowAlarmManager alarms) {
        // Finds the alarm by the action saved in its PendingIntent, so other alarms are ignored,
        // and returns null when none is scheduled.
        return alarms.getScheduledAlarms().stream()
                .filter(alarm -> LocationTracker.ACTION_GPS_STATUS_ALARM.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                .findFirst().orElse(null);
    }

    @Test
    public void aGpsRequestThatSeesFiveSatellitesEndsAtItsTimeout() throws Exception {
        LocationTracker tracker = LocationTracker.getInstance(null);
        ShadowAlarmManager alarms = shadowOf(host.context.getSystemService(AlarmManager.class));
        // The cast holds only while GpsStatusLocationManager is the shadow installed for
        // LocationManager.
        GpsStatusLocationManager locations = Shadow.extract(host.context.getSystemService(LocationManager.class));
        tracker.requestLocation(2, 50, 0);
        // The satellites that the GPS status listener counts once the status thread has added it.
        host.until(() -> locations.gpsStatusListeners.contains(tracker.gpsStatusListener));
        // Five satellite numbers are put straight into the tracker's list.
        tracker.gpsSatellites.addAll(List.of(3, 7, 12, 19, 24));

        // The first check finds enough satellites and waits for the timeout, which ends the request.
        alarms.fireAlarm(gpsStatusAlarm(alarms));
        host.settle();
        alarms.fireAlarm(gpsStatusAlarm(alarms));
        host.settle();

        // No status alarm is left, so the request ended without setting one again.
        assertNull(gpsStatusAlarm(alarms));
    }

    @Test
    public void eachDatabaseAdapterOpensAndClosesItsOwnDatabase() throws Throwable {
        // Storing a fence opens the service's adapter; a second adapter is not handed that state.
        host.service.addGeofence(new SLocationParameter(1, 37.5665, 126.978, 300, null));
        // List.of() equals any empty List, so the check is only that this adapter returns no ids.
        assertEquals(List.of(), new SecureDBAdapter(host.context, false).getGeofenceIdList());

        SecureDBAdapter plain = new SecureDBAdapter(host.context, true);
        // openDatabase must report success before finalize is called on the adapter.
        assertTrue(plain.openDatabase());
        // What the collector does with an adapter that is no longer used.
        plain.finalize();
    }
}
