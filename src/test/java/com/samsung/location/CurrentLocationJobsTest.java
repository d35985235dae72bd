/*
 * Checks the service's current, continuous and single-location requests and its address lookups
 * against fixes injected with host.fix and addresses from HostGeocoder. Both kinds of listener
 * write into the same fixes list, and PendingIntent clients from host.client add every intent they
 * are sent to sent. Each assertion reads those lists, after host.until when the work runs in the
 * background.
 */
package com.samsung.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Address;
import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Current, tracked and single locations with their addresses, from the host example's start. */
@RunWith(RobolectricTestRunner.class)
public class CurrentLocationJobsTest {
    private HostExample host;
    private final RecordingListener listener = new RecordingListener();
    /**
     * These alias the recording listener's lists, so currentListener's fixes land in the same list
     * as the listener's own.
     */
    private final List<Location> fixes = listener.fixes;
    private final List<Address> addresses = listener.addresses;
    private final List<Intent> sent = new ArrayList<>();
    /**
     * A Stub, so the service can call it as a Binder listener. It keeps only the location.
     */
    private final ISCurrentLocListener currentListener = new ISCurrentLocListener.Stub() {
        @Override
        public void onCurrentLocation(Location location) {
            fixes.add(location);
        }
    };

    @Before
    public void start() throws Exception {
        host = HostExample.start();
    }

    private PendingIntent client() {
        return host.client(sent);
    }

    @Test
    public void requestCurrentLocationHandsTheNextFixToTheListener() throws Exception {
        // The first current-location request returns id 1, which removeCurrentLocation later takes
        // back.
        assertEquals(1, host.service.requestCurrentLocation(currentListener));

        host.fix(35.1796, 129.0756);

        assertEquals(1, fixes.size());
        // The injected fix reaches the listener unchanged, within 1e-9 degrees.
        assertEquals(35.1796, fixes.get(0).getLatitude(), 1e-9);
        assertEquals(129.0756, fixes.get(0).getLongitude(), 1e-9);
    }

    @Test
    public void removeCurrentLocationStopsTheFixes() throws Exception {
        int id = host.service.requestCurrentLocation(currentListener);

        // Removal returns 0, and the later fix is not delivered.
        assertEquals(0, host.service.removeCurrentLocation(id));
        host.fix(35.1796, 129.0756);

        assertTrue(fixes.isEmpty());
    }

    @Test
    public void requestLocationHandsEachFixAndThenItsAddressToTheListener() throws Exception {
        assertEquals(0, host.service.requestLocation(true, false, listener));

        host.fix(35.1587, 129.1604);
        // The address comes from the geocoder on a background task.
        host.until(() -> fixes.size() == 2);

        // One fix gives two callbacks: first with a null address, then again once the geocoder
        // answers. That is why fixes has two entries and addresses is [null, address].
        assertEquals(2, fixes.size());
        assertEquals(129.1604, fixes.get(0).getLongitude(), 1e-9);
        assertNull(addresses.get(0));
        // HostGeocoder.name builds the expected address line from the coordinates.
        assertEquals(HostGeocoder.name(35.1587, 129.1604), addresses.get(1).getAddressLine(0));
    }

    @Test
    public void removeLocationStopsTheFixesAndRefusesAnUnknownListener() throws Exception {
        host.service.requestLocation(false, false, listener);

        assertEquals(0, host.service.removeLocation(listener));
        host.fix(35.1587, 129.1604);

        assertTrue(fixes.isEmpty());
        // A listener that is no longer registered is refused with -2.
        assertEquals(-2, host.service.removeLocation(listener));
    }

    @Test
    public void requestSingleLocationSendsTheFixToThePendingIntent() throws Exception {
        // Unlike requestCurrentLocation, success here returns 0 rather than an id.
        assertEquals(0, host.service.requestSingleLocation(100, 10, 0, false, client()));

        host.fix(37.4979, 127.0276);

        // The fix arrives as the currentlocation extra of the single intent sent.
        assertEquals(1, sent.size());
        Location location = sent.get(0).getParcelableExtra("currentlocation");
        assertEquals(37.4979, location.getLatitude(), 1e-9);
    }

    @Test
    public void removeSingleLocationStopsTheFix() throws Exception {
        PendingIntent intent = client();
        host.service.requestSingleLocation(100, 10, 0, false, intent);

        assertEquals(0, host.service.removeSingleLocation(intent));
        host.fix(37.4979, 127.0276);

        assertTrue(sent.isEmpty());
    }

    @Test
    public void requestLocationToPoiSendsTheAddressOfEachPoint() throws Exception {
        // Latitudes and longitudes are parallel arrays, with one point per index.
        assertEquals(0, host.service.requestLocationToPoi(new double[] {37.4979, 37.5}, new double[] {127.0276, 127.1}, client()));
        // The lookup answers later, so the test waits for the first intent.
        host.until(() -> !sent.isEmpty());

        Address[] result = (Address[]) sent.get(0).getParcelableArrayExtra("currentlocationaddress");
        assertEquals(2, result.length);
        // Points are looked up rounded to three places, the address cache's key.
        assertEquals(HostGeocoder.name(37.498, 127.028), result[0].getAddressLine(0));
        // 37.4979 rounds to 37.498 and 127.0276 to 127.028, while 37.5 and 127.1 stay unchanged.
        assertEquals(HostGeocoder.name(37.5, 127.1), result[1].getAddressLine(0));
        // Arrays of unequal length, here 1 and 0, are refused with -2.
        assertEquals(-2, host.service.requestLocationToPoi(new double[] {37.4979}, new double[0], client()));
    }

    @Test
    public void checkPassiveLocationTellsWhetherARecentFixIsKnown() throws Exception {
        // Before any fix, the service reports that none is known.
        assertFalse(host.service.checkPassiveLocation());
        // The fix is injected while a location request is active.
        host.service.requestLocation(false, false, listener);

        host.fix(37.4979, 127.0276);

        assertTrue(host.service.checkPassiveLocation());
    }
}
