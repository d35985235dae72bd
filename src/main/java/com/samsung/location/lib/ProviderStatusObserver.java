/*
 * Reacts to changes of the location settings by refreshing LocationTracker's cached GPS and
 * network provider flags and notifying the current-location, geofence and fused managers. It reads
 * and writes the tracker's fields directly, holding the tracker's lock around the provider checks
 * and notifications.
 */
package com.samsung.location.lib;

import android.database.ContentObserver;
import android.os.Handler;

class ProviderStatusObserver extends ContentObserver {
	final LocationTracker owner;

	public ProviderStatusObserver(LocationTracker tracker, Handler handler) {
		super(handler);
		this.owner = tracker;
	}

	@Override
	public void onChange(boolean selfChange) {
		try {
			LogManager.log("onChange", 2, false);
			boolean locationEnabled = this.owner.isLocationModeOn();
			// When location mode is off, the report flag and the recent-timestamp list are reset
			// before the lock is taken.
			if (!locationEnabled) {
				this.owner.ignoreReports = false;
				this.owner.recentLocationTimestamps.clear();
			}
			synchronized (this.owner.lock) {
				boolean gpsChanged;
				if (this.owner.currentLocationManager != null) {
					this.owner.currentLocationManager.handleLocationModeChanged(locationEnabled);
				}
				boolean networkChanged;
				// Each cached flag is compared with LocationManager's current state and rewritten
				// only when they differ. For example, cached gps false with the provider now on
				// sets gpsEnabled true and gpsChanged true, so the fused manager receives (true,
				// true).
				if (this.owner.gpsEnabled != 
						this.owner.locationManager.isProviderEnabled("gps")) {
					this.owner.gpsEnabled = this.owner.locationManager
							.isProviderEnabled("gps");
					gpsChanged = true;
				} else {
					gpsChanged = false;
				}
				if (this.owner.networkEnabled != this.owner.locationManager
						.isProviderEnabled("network")) {
					this.owner.networkEnabled = this.owner.locationManager
							.isProviderEnabled("network");
					networkChanged = true;
				} else {
					networkChanged = false;
				}
				// geofenceManager hears only about network changes, while the fused manager is
				// called only when the GPS state changed.
				if (this.owner.geofenceManager != null) {
					this.owner.geofenceManager.onLocationProviderChanged(locationEnabled, networkChanged);
				}
				if ((gpsChanged) && (this.owner.fusedLocationManager != null)) {
					this.owner.fusedLocationManager.handleProviderStatusChanged(
							this.owner.gpsEnabled, true);
				}
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
