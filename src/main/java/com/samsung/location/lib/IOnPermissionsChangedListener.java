/*
 * Passes each permission change on to the tracker's location handler as a MSG_PERMISSIONS_CHANGED
 * message carrying the affected uid.
 */
package com.samsung.location.lib;

import static com.samsung.location.lib.LocationMessageHandler.MSG_PERMISSIONS_CHANGED;

import android.content.pm.PackageManager;

class IOnPermissionsChangedListener implements PackageManager.OnPermissionsChangedListener {
    private final LocationTracker tracker;

    IOnPermissionsChangedListener(LocationTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onPermissionsChanged(int uid) {
        LogManager.log("onPermissionsChanged " + uid, LogManager.LEVEL_DEBUG, false);
        // The uid travels boxed as the message's object.
        tracker.locationHandler.sendMessage(tracker.locationHandler.obtainMessage(MSG_PERMISSIONS_CHANGED, Integer.valueOf(uid)));
    }
}
