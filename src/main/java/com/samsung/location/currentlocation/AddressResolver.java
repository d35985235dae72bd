/*
 * Resolves locations to addresses through a singleton that checks the rounded-coordinate cache
 * first and otherwise starts a background GeocodingTask. A single-address request returns a cached
 * result at once, or null, and the task reports to the caller later. Batch requests queue each
 * location per receiver and report through LocationReceiverManager, either at once from cache or
 * when the geocode for that key finishes. The resolver also holds state that GeocodingTask reads
 * and writes: the last failure time behind its cooldown, the one location kept for retry, and the
 * keys already being geocoded.
 */
package com.samsung.location.currentlocation;

import android.content.Context;
import android.location.Address;
import android.location.Location;

import com.samsung.location.SLocationService;
import com.samsung.location.lib.LogManager;

import java.util.ArrayList;
import java.util.Iterator;

public class AddressResolver {
    private static final long COOLDOWN_MS = 600000;
    private static AddressResolver instance;
    AddressCache addressCache = new AddressCache();
    Context context;
    /**
     * Time of the last geocoding exception in milliseconds; 0 means no cooldown is in force.
     */
    long lastGeocodeFailure = 0;
    /**
     * Guards addressCache lookups and writes and the pendingAddresses list.
     */
    Object lock = new Object();
    /**
     * Keys currently being geocoded, so a second batch request for the same cell does not start
     * another task.
     */
    ArrayList pendingAddresses = new ArrayList();
    /**
     * First location whose geocode threw; handlePendingLocation retries it.
     */
    Location pendingLocation = null;
    LocationReceiverManager reporter;

    private AddressResolver(Context c) {
        this.context = c;
        this.reporter = LocationReceiverManager.getInstance(c);
    }

    public static AddressResolver getInstance(Context c) {
        // Below feature level 3 no instance is created and callers get null.
        if (SLocationService.feature_level < 3) {
            LogManager.log("slocation feature_level < 3", 2, true);
            return null;
        }
        // Creation is lazy and unsynchronized; the Context from the first call is kept for all
        // later calls.
        if (instance == null) {
            instance = new AddressResolver(c);
        }
        return instance;
    }

    private void requestGeocode(int receiverId, Location loc) {
        new GeocodingTask(this, receiverId).execute(new Location[]{loc});
    }

    public Address requestAddress(Object caller, Location loc) {
        Address address;
        double lat = loc.getLatitude();
        double lng = loc.getLongitude();
        synchronized (this.lock) {
            address = this.addressCache.getAddress(lat, lng);
        }
        if (address != null) {
            LogManager.log("requestLocationToAddress : find address using cache", 2, true);
        } else {
            LogManager.log("requestLocationToAddress : request geocode.", 2, true);
            // The task reports to caller later through reportAddress, even when it finds no
            // address.
            new GeocodingTask(this, caller).execute(new Location[]{loc});
        }
        return address;
    }

    public void initAddressCache() {
        LogManager.log("initAddresesCacheManagerData", 2, false);
        this.addressCache.clear();
    }

    public boolean requestLocationsToPoi(Location[] locArray, int receiverId) {
        LogManager.log("requestLocationToPoi add id : " + receiverId + ", request size :  " + locArray.length, 2, true);
        int idx = 0;
        while (true) {
            int idx2 = idx;
            if (idx2 >= locArray.length) {
                break;
            }
            // Each location is recorded with its position in locArray, so the receiver can match
            // the address to the entry it sent.
            this.addressCache.addPendingRequest(locArray[idx2], receiverId, idx2);
            idx = idx2 + 1;
        }
        boolean ret = false;
        int size = 0;
        synchronized (this.lock) {
            size = this.addressCache.pendingRequests.size();
        }
        // Walks every pending key, not only those just added, so requests left from earlier calls
        // are served from cache if their address has since arrived.
        int i = 0;
        String[] arr = new String[size];
        this.addressCache.pendingRequests.keySet().toArray(arr);
        while (i < size) {
            String key = arr[i];
            String[] parts = key.split(",");
            double lat = Double.valueOf(parts[0]).doubleValue();
            double lng = Double.valueOf(parts[1]).doubleValue();
            Location loc = new Location("");
            loc.setLatitude(lat);
            loc.setLongitude(lng);
            synchronized (this.lock) {
                Address address = this.addressCache.getAddress(lat, lng);
                if (address != null) {
                    LogManager.log("find address using cache", 2, true);
                    ArrayList addressPendingMapValues = this.addressCache.removePendingRequests(loc);
                    if (addressPendingMapValues != null) {
                        LogManager.log("reportAddressPendingMap value size : " + addressPendingMapValues.size(), 2, true);
                        Iterator it = addressPendingMapValues.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            String mapValue = (String) it.next();
                            parts = mapValue.split(",");
                            int pendingReceiverId = Integer.valueOf(parts[0]).intValue();
                            int locationIdx = Integer.valueOf(parts[1]).intValue();
                            LogManager.log("reportAddressPendingMap receiverId : " + pendingReceiverId + " locationIdx : " + locationIdx, 2, false);
                            this.reporter.reportPoiAddress(Integer.valueOf(pendingReceiverId), locationIdx, address);
                        }
                    } else {
                        LogManager.log("reportAddressPendingMap don't find addressPendingMap values", 5, true);
                    }
                } else if (!this.pendingAddresses.contains(key)) {
                    LogManager.log("request to convert address.", 2, true);
                    LogManager.log("request to convert address loc = " + loc, 2, false);
                    // The task carries this call's receiverId only to select the batch path; on
                    // completion it reports to every receiver pending on the key.
                    requestGeocode(receiverId, loc);
                    this.pendingAddresses.add(key);
                }
                // Becomes true once any pending key is visited, so false is returned only when the
                // pending map is empty, e.g. an empty locArray with nothing left over.
                ret = true;
            }
            i++;
        }
        return ret;
    }

    public void handlePendingLocation() {
        try {
            LogManager.log("handleAddressPendingList", 2, false);
            if (this.pendingLocation == null) {
                LogManager.log("pending location is empty", 2, false);
                return;
            }
            // With receiver -1 and no caller, the task still runs doGeocode, which clears
            // pendingLocation and the failure time if no exception occurs. deliverResult takes
            // neither branch, though, so the result is neither cached nor reported.
            requestGeocode(-1, this.pendingLocation);
        } catch (Exception e) {
            LogManager.log("handleAddressPendingList got exception " + e, 2, false);
            e.printStackTrace();
        }
    }
}
