package com.samsung.location;

import android.location.Address;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/** A client's listener that keeps what the service hands it. */
public class RecordingListener extends ISLocationListener.Stub {
    public final List<Location> fixes = new ArrayList<>();
    public final List<Address> addresses = new ArrayList<>();
    /** The places' names, from the calls that carried them. */
    public final List<String[]> poiNames = new ArrayList<>();
    public final List<Location[]> batches = new ArrayList<>();

    @Override
    public void onLocationAvailable(Location[] locations) {
        batches.add(locations);
    }

    @Override
    public void onLocationChanged(Location location, Address address, String[] names) {
        fixes.add(location);
        addresses.add(address);
        if (names != null) {
            poiNames.add(names);
        }
    }
}
