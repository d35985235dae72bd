/*
 * Bridges platform location callbacks to the tracker's handler by posting each fix as a message
 * with the Location as its object, doing no other work on the calling thread.
 */
package com.samsung.location.lib;

import static com.samsung.location.lib.LocationMessageHandler.MSG_PASSIVE_LOCATION;

import android.location.Location;
import android.location.LocationListener;

/**
 * Receives the passive provider's fixes that addPassiveRequest asks for and hands each to the
 * tracker's handler as message 7, so it is handled on that handler's thread.
 */
class PassiveLocationListener implements LocationListener {
    private final LocationTracker tracker;

    PassiveLocationListener(LocationTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onLocationChanged(Location location) {
        // sendMessage queues at the back of the handler's queue, so fixes are handled in the order
        // they arrive.
        tracker.locationHandler.sendMessage(tracker.locationHandler.obtainMessage(MSG_PASSIVE_LOCATION, location));
    }
}
