package com.samsung.location.lib;

import android.content.pm.PackageManager;

/**
 * Bridges package permission changes to the tracker.
 */
class IOnPermissionsChangedListener implements PackageManager.OnPermissionsChangedListener {
    private final LocationTracker tracker;

    IOnPermissionsChangedListener(LocationTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onPermissionsChanged(int uid) {
        LogManager.log("onPermissionsChanged " + uid, LocationConstants.COUNT_TWO, false);
        // Posts the uid to the tracker's handler as message 13, so it is handled on that handler's
        // thread rather than the caller's.
        tracker.locationHandler.sendMessage(tracker.locationHandler.obtainMessage(13, Integer.valueOf(uid)));
    }
}
