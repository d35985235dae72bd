/*
 * Reacts to client lifecycle callbacks for SCurrentLocationManager, either by posting messages to
 * its handler or by resetting its tracking state.
 */
package com.samsung.location.currentlocation;

import static com.samsung.location.lib.LocationMessageHandler.MSG_CLIENT_REMOVED;
import static com.samsung.location.lib.LocationMessageHandler.MSG_LOCATION_TIMEOUT;

import com.samsung.location.lib.LogManager;

class ClientDeathListener implements ClientListener {
    final SCurrentLocationManager owner;

    ClientDeathListener(SCurrentLocationManager ownerManager) {
        this.owner = ownerManager;
    }

    @Override
    public void onClientDied(Object caller) {
        LogManager.logWithTag(SCurrentLocationManager.TAG, "ClientDied!! remove location timeout msg. " + caller, 2, true);
        // Drops any timeout queued for this caller, matched by the message's obj, so it cannot
        // fire after the client is gone.
        this.owner.messageHandler.removeMessages(MSG_LOCATION_TIMEOUT, caller);
        // The payload 100 tells a client death apart from the 200 that onResult sends.
        this.owner.messageHandler.sendMessage(this.owner.messageHandler.obtainMessage(MSG_CLIENT_REMOVED, Integer.valueOf(100)));
    }

    @Override
    public void onResult(Object caller) {
        LogManager.logWithTag(SCurrentLocationManager.TAG, "ListenerDied!!" + caller, 5, true);
        this.owner.messageHandler.sendMessage(this.owner.messageHandler.obtainMessage(MSG_CLIENT_REMOVED, Integer.valueOf(200)));
    }

    @Override
    public void onResultUpdate(Object caller, boolean isGranted) {
        // A grant needs no action; a revocation clears the cached fix and the sensor hub flag
        // before tracking stops.
        if (!isGranted) {
            LogManager.logWithTag(SCurrentLocationManager.TAG, "onRuntimePermissionChanged ", 2, true);
            this.owner.sensorHubRegistered = false;
            this.owner.lastLocationTime = 0;
            this.owner.lastLocationAccuracy = -1.0f;
            this.owner.lastLocation = new CurrentLocationParameter();
            this.owner.stopTracking();
        }
    }
}
