/*
 * Makes every reverse geocoding lookup return exactly one Address, whose first line is the point's
 * coordinates as name() formats them, so a test can call name() to build the line it expects.
 */
package com.samsung.location;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The host's geocoding backend: it names each point by its coordinates, to four places. */
@Implements(Geocoder.class)
public class HostGeocoder {
    public static String name(double latitude, double longitude) {
        // Locale.ROOT keeps the dot as the decimal separator whatever the default locale is; for
        // example 37.5665 and 126.978 give "37.5665,126.9780".
        return String.format(Locale.ROOT, "%.4f,%.4f", latitude, longitude);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setAddressLine(0, name(latitude, longitude));
        return Collections.singletonList(address);
    }
}
