/*
 * Records the PRN of each satellite in GPS satellite-status events into the tracker's shared
 * gpsSatellites list, once per PRN, so handleCheckGpsStatus can count the distinct satellites seen
 * since GpsStatusThread cleared the list and registered this listener.
 */
package com.samsung.location.lib;

import android.location.GpsSatellite;
import android.location.GpsStatus;

class GpsSatelliteListener implements GpsStatus.Listener {
    final LocationTracker locationService;

    GpsSatelliteListener(LocationTracker locationService) {
        this.locationService = locationService;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                GpsStatus gpsStatus = locationService.locationManager.getGpsStatus(null);
                Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
                for (GpsSatellite sat : satellites) {
                    int prn = sat.getPrn();
                    // Other event types are ignored, and the contains check keeps each PRN once
                    // across events.
                    if (!locationService.gpsSatellites.contains(prn))
                        locationService.gpsSatellites.add(prn);
                }
                LogManager.log("receive satellite : number of sat is " + locationService.gpsSatellites.size(), 2, false);
        }
    }

}
