package com.samsung.location.lib;

import android.os.HandlerThread;

/**
 * Each start empties gpsSatellites before adding the listener, so satellite counts cover only the
 * current GPS request. The listener is added once the thread's looper is prepared, since its
 * events are delivered on that looper.
 */
class GpsStatusThread extends HandlerThread {
    final LocationTracker locationService;

    public GpsStatusThread(LocationTracker locationService, String name) {
        super(name);
        this.locationService = locationService;
    }

    @Override
    protected void onLooperPrepared() {
        try {
            locationService.gpsSatellites.clear();
            locationService.locationManager.addGpsStatusListener(locationService.gpsStatusListener);
        } catch (Exception e) { e.printStackTrace(); }
    }

}
