/*
 * Checks that a tracking request that asks for places receives venue names after a fix. Before
 * each test a local venue server is started from a CSV file and named to the service through a
 * system property, and a token service object is bound under the sign-in app's component name. The
 * second test holds the secret back until after the first fix, to show that the request waits and
 * then completes without the handler failing.
 */
package com.samsung.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.sec.android.app.sns3.svc.sp.foursquare.auth.api.SnsFourSquareForAuthTokenStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import venues.VenueSearchServer;

/**
 * Places of interest for a tracked location: the token comes from the sign-in app's stand-in, the
 * venues from the venue search server's stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesOfInterestTest {
    private VenueSearchServer server;

    @Before
    public void startVenueServer() throws Exception {
        server = new VenueSearchServer(Paths.get("stubs/venues/venues.csv"));
        // @After clears the property, so it does not reach other test classes in the same JVM.
        System.setProperty("com.samsung.location.foursquare_url", server.baseUrl());
    }

    @After
    public void stopVenueServer() {
        System.clearProperty("com.samsung.location.foursquare_url");
        server.stop();
    }

    @Test
    public void aListenerThatAskedForPlacesGetsTheNamesOfTheNearestVenues() throws Exception {
        HostExample host = HostExample.start();
        // A bindService call to this component now connects to the given object, which hands out
        // these token values.
        shadowOf(host.context).setComponentNameAndServiceForBindService(
                new ComponentName("com.sec.android.app.sns3", "com.sec.android.app.sns3.svc.sp.foursquare.SnsFsServiceForAuthToken"),
                new SnsFourSquareForAuthTokenStub(Map.of("client_id", "client", "client_secret", "secret", "access_token", "token")));
        RecordingListener listener = new RecordingListener();
        // The second argument asks for places with the fixes.
        assertEquals(0, host.service.requestLocation(false, true, listener));

        host.fix(37.5665, 126.9780);
        // The names can arrive after settle() has returned, so the test polls for them instead.
        host.until(() -> !listener.poiNames.isEmpty());

        // Ten names are passed; the first three must be the CSV's venues nearest the fix, in that
        // order.
        assertEquals(10, listener.poiNames.get(0).length);
        assertArrayEquals(new String[] {"Seoul City Hall", "Deoksugung Palace", "Gwanghwamun Square"},
                Arrays.copyOf(listener.poiNames.get(0), 3));
    }

    @Test
    public void aRequestWaitsWhileTheSignInAppHasNoSecretAndGoesOnceItHasOne() throws Exception {
        HostExample host = HostExample.start();
        // A mutable map, because the secret is put into this same map after the first fix.
        Map<String, String> tokens = new HashMap<>(Map.of("client_id", "client", "access_token", "token"));
        shadowOf(host.context).setComponentNameAndServiceForBindService(
                new ComponentName("com.sec.android.app.sns3", "com.sec.android.app.sns3.svc.sp.foursquare.SnsFsServiceForAuthToken"),
                new SnsFourSquareForAuthTokenStub(tokens));
        RecordingListener listener = new RecordingListener();
        host.service.requestLocation(false, true, listener);

        host.fix(37.5665, 126.9780);
        host.settle();
        // With the secret present, the waiting request can go ahead.
        tokens.put("client_secret", "secret");
        host.until(() -> !listener.poiNames.isEmpty());

        // The handler must not have logged a ConcurrentModificationException while the waiting
        // request was retried.
        assertFalse(HostExample.logged("handleMessage got exception 99java.util.ConcurrentModificationException"));
        assertEquals("Seoul City Hall", listener.poiNames.get(0)[0]);
    }
}
