/*
 * Caches geocoded addresses and tracks outstanding point-of-interest requests. Both are keyed by
 * latitude and longitude rounded to three decimals and joined with a comma, so nearby positions in
 * the same 0.001-degree cell share one entry. Pending requests keep "receiverId,index" strings per
 * key until removePendingRequests hands them back for reporting.
 */
package com.samsung.location.currentlocation;

import android.location.Address;
import android.location.Location;

import com.samsung.location.lib.LogManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

class AddressCache {
    /**
     * Scale for rounding to three decimals: 37.56789 * 1000 = 37567.89, which rounds to 37568, and
     * dividing back gives 37.568.
     */
    private static final double PRECISION_FACTOR = 1000.0d;
    private HashMap addresses = new HashMap();
    private final String keySeparator = ",";
    /**
     * Maps a location key to a list of "receiverId,locationIdx" strings; it is package-visible so
     * the resolver can read its size and keys.
     */
    HashMap pendingRequests = new HashMap();

    AddressCache() {
    }

    public Address getAddress(double lat, double lng) {
        lat = ((double) Math.round(lat * PRECISION_FACTOR)) / PRECISION_FACTOR;
        lng = ((double) Math.round(lng * PRECISION_FACTOR)) / PRECISION_FACTOR;
        String key = String.valueOf(lat) + "," + lng;
        return this.addresses.containsKey(key) ? (Address) this.addresses.get(key) : null;
    }

    /**
     * Builds the same key format as getAddress and putAddress, e.g. "37.568,126.978", so a
     * Location can be matched against stored entries.
     */
    public String locationKey(Location location) {
        double lat = ((double) Math.round(location.getLatitude() * PRECISION_FACTOR)) / PRECISION_FACTOR;
        double lng = ((double) Math.round(location.getLongitude() * PRECISION_FACTOR)) / PRECISION_FACTOR;
        return String.valueOf(lat) + "," + lng;
    }

    public void clear() {
        this.addresses = null;
        this.addresses = new HashMap();
    }

    public void putAddress(double lat, double lng, Address address) {
        lat = ((double) Math.round(lat * PRECISION_FACTOR)) / PRECISION_FACTOR;
        lng = ((double) Math.round(lng * PRECISION_FACTOR)) / PRECISION_FACTOR;
        String key = String.valueOf(lat) + "," + lng;
        LogManager.log("add address key : " + key, 2, false);
        this.addresses.put(key, address);
    }

    public void addPendingRequest(Location location, int receiverId, int locationIdx) {
        LogManager.log("addAddressPendingMap Location : " + location, 2, false);
        String key = locationKey(location);
        // For example, receiver 5 asking for the location at index 2 gives "5,2".
        String value = String.valueOf(receiverId) + "," + locationIdx;
        ArrayList values = null;
        synchronized (this) {
            values = (ArrayList) this.pendingRequests.get(key);
            if (values == null) {
                values = new ArrayList();
            }
            LogManager.log("addAddressPendingMap add key : " + key + "item : " + value, 2, false);
            // Duplicates are kept: the same receiver and index added twice are reported twice.
            values.add(value);
            this.pendingRequests.put(key, values);
        }
    }

    public ArrayList removePendingRequests(Location location) {
        ArrayList result;
        String key = locationKey(location);
        result = null;
        synchronized (this) {
            if (this.pendingRequests.containsKey(key)) {
                // Returns a copy of the list and removes the key, so each pending entry is handed
                // out once; the result is null when the key is absent.
                result = new ArrayList((Collection) this.pendingRequests.get(key));
                this.pendingRequests.remove(key);
            } else {
                LogManager.log("don't find key : " + key, 5, true);
            }
        }
        return result;
    }
}
