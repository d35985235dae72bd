/*
 * Performs one reverse-geocode lookup off the main thread and hands the outcome back to the
 * AddressResolver that created it. doGeocode runs in the background, honours a ten-minute cooldown
 * after an exception and records failure state on the owner. deliverResult runs on the main
 * thread, caches any address, and reports it either to every batch receiver pending on the
 * location's key or to the single caller. The constructor decides the path: a receiverId other
 * than -1 selects the batch path, and otherwise a non-null caller token selects the single path.
 */
package com.samsung.location.currentlocation;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import com.samsung.location.lib.LogManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class GeocodingTask extends AsyncTask {
    /**
     * Set in doGeocode and read in deliverResult; it is the coordinate used for caching and key
     * lookup.
     */
    private Location location;
    private Object callbackTarget;
    final AddressResolver owner;
    private int receiverId;

    public GeocodingTask(AddressResolver addressResolver, int receiverId) {
        this.receiverId = -1;
        this.callbackTarget = null;
        this.owner = addressResolver;
        this.receiverId = receiverId;
    }

    public GeocodingTask(AddressResolver addressResolver, Object callerToken) {
        this.receiverId = -1;
        this.callbackTarget = null;
        this.owner = addressResolver;
        this.callbackTarget = callerToken;
    }

    protected Address doGeocode(Location... locList) {
        // Only the first element is used; any others are ignored.
        if (locList == null || locList[0] == null) {
            LogManager.log("SCurrentLocationGeoCodingAsyncRequest doInBackground : locList is invalid", 5, true);
            return null;
        }
        long currentTime = System.currentTimeMillis();
        long coolOffTime = this.owner.lastGeocodeFailure;
        try {
            long deltaTime = currentTime - coolOffTime;
            this.location = locList[0];
            // Cooldown of 600000 ms after the last exception. A failure at time T and a request at
            // T+120000 give a delta of 120000, log 480000 remaining and return null. With
            // lastGeocodeFailure at 0 the delta is the full epoch time, so no cooldown applies.
            if (deltaTime < 600000) {
                LogManager.log("requestLocationArrayToAddress : It is cool time now.", 2, true);
                LogManager.log("requestLocationArrayToAddress : remain cool time : " + (600000 - deltaTime), 2, false);
                return null;
            }
            Geocoder geocoder = new Geocoder(this.owner.context);
            Address result = null;
            if (geocoder != null) {
                // Asks for at most one result and keeps the first; a null or empty list leaves
                // result null.
                List<Address> geocoderAddresses = geocoder.getFromLocation(this.location.getLatitude(), this.location.getLongitude(), 1);
                if (geocoderAddresses != null && geocoderAddresses.size() > 0) {
                    result = (Address) geocoderAddresses.get(0);
                }
            }
            if (result != null) {
                LogManager.log("SCurrentLocationGeoCodingAsyncRequest doInBackground : success to get address", 2, true);
            } else {
                LogManager.log("SCurrentLocationGeoCodingAsyncRequest doInBackground : fail to get address", 2, true);
            }
            // Any completion without an exception, including no address found, clears the retry
            // location and ends the cooldown.
            this.owner.pendingLocation = null;
            this.owner.lastGeocodeFailure = 0;
            return result;
        } catch (Exception e) {
            LogManager.log("SCurrentLocationGeoCodingAsyncRequest doInBackground : Exception : " + e, 5, true);
            // Only the first failed location is kept; later failures leave it in place until a
            // completion without exception clears it.
            if (this.owner.pendingLocation == null) {
                this.owner.pendingLocation = this.location;
                LogManager.log("SCurrentLocationGeoCodingAsyncRequest doInBackground : cache failed location", 2, true);
            }
            this.owner.lastGeocodeFailure = System.currentTimeMillis();
            return null;
        }
    }

    protected void deliverResult(Address result) {
        try {
            if (this.receiverId != -1) {
                ArrayList addressPendingMapValues;
                synchronized (this.owner.lock) {
                    if (result != null) {
                        this.owner.addressCache.putAddress(this.location.getLatitude(), this.location.getLongitude(), result);
                    }
                    String addressPendingKey = this.owner.addressCache.locationKey(this.location);
                    // Removing the key lets a later batch request start a new geocode for this
                    // cell.
                    this.owner.pendingAddresses.remove(addressPendingKey);
                }
                // Every receiver pending on the key gets the same result, which is null when the
                // lookup failed or the cooldown skipped it.
                addressPendingMapValues = this.owner.addressCache.removePendingRequests(this.location);
                if (addressPendingMapValues != null) {
                    LogManager.log("reportAddressPendingMap value size : " + addressPendingMapValues.size(), 2, true);
                    Iterator it = addressPendingMapValues.iterator();
                    while (it.hasNext()) {
                        String mapValue = (String) it.next();
                        String[] parts = mapValue.split(",");
                        int receiverId = Integer.valueOf(parts[0]).intValue();
                        int idx = Integer.valueOf(parts[1]).intValue();
                        LogManager.log("reportAddressPendingMap receiverId : " + receiverId + " locationIdx : " + idx, 2, false);
                        this.owner.reporter.reportPoiAddress(Integer.valueOf(receiverId), idx, result);
                    }
                } else {
                    LogManager.log("reportAddressPendingMap don't find addressPendingMap values", 5, true);
                }
            } else if (this.callbackTarget != null) {
                synchronized (this.owner.lock) {
                    if (result != null) {
                        this.owner.addressCache.putAddress(this.location.getLatitude(), this.location.getLongitude(), result);
                    }
                }
                this.owner.reporter.reportAddress(this.callbackTarget, result);
            }
        } catch (Exception e) {
            // Exceptions while caching or reporting are logged and swallowed.
            LogManager.log("SCurrentLocationGeoCodingAsyncRequest onPostExecute got Exception : " + e, 2, true);
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        return doGeocode((Location[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Address) result);
    }
}
