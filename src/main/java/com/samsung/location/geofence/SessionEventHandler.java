/*
 * Receives callbacks from the cell geofence layer and turns them into actions on the shared
 * GeofenceManager, reading and changing its fields directly: worker handler, last location, store,
 * cell collector, sensor hub and session. Cell events are dispatched by code to enter and exit
 * handlers. The readiness callback either reuses the cached network location or queues a request
 * on the worker handler. The result callbacks remove a geofence, or start or stop its tracking
 * when its permission changes.
 */
package com.samsung.location.geofence;

import static com.samsung.location.lib.LocationMessageHandler.MSG_REQUEST_NLP;

import com.samsung.location.lib.LogManager;

class SessionEventHandler implements CellGeofenceCallback {
    final GeofenceManager manager;

    SessionEventHandler(GeofenceManager geofenceManager) {
        this.manager = geofenceManager;
    }

    @Override
    public void onCellEvent(int geofenceId, int eventType) {
        // Codes 1 and 2 go to the geofence enter and exit handlers, 3 and 4 to the cell-level
        // ones; any other code is ignored.
        if (eventType == 1) {
            manager.handleDetectedEnter(geofenceId);
        } else if (eventType == 2) {
            manager.handleDetectedExit(geofenceId);
        } else if (eventType == 3) {
            manager.handleDetectedCellEnter(geofenceId);
        } else if (eventType == 4) {
            manager.handleDetectedCellExit(geofenceId);
        }
    }

    @Override
    public void onCellReady() {
        // Does nothing while an NLP request message is already queued, so repeated readiness
        // callbacks don't stack requests.
        if (!manager.workerHandler.hasMessages(MSG_REQUEST_NLP)) {
            LogManager.logWithTag(GeofenceManager.TAG, "onInternalNLPNeeded", 2, false);
            // Reuse the last NLP location while it is recent and accurate enough, otherwise request a new one
            if ((System.currentTimeMillis() - manager.lastLocationTime >= 30000) || (manager.lastLocation == null)
                    || !(manager.lastLocation.getAccuracy() < manager.store.getMinAccuracy())) {
                // Example: a location 20 s old with accuracy below the store minimum is reused;
                // one 30 s or older, missing, or with accuracy at or above the minimum sends a
                // session request.
                manager.workerHandler
                        .sendMessage(manager.workerHandler.obtainMessage(MSG_REQUEST_NLP, GeofenceManager.NLP_REQUEST_SESSION));
            } else {
                LogManager.logWithTag(GeofenceManager.TAG,
                        "The last NLP location is still available, do not trigger NLP", 2, true);
                // Feeds the cached location to the store as if it had just arrived.
                manager.store.handleLocation(manager.lastLocation);
            }
        }
    }

    @Override
    public void onResult(Object listenerId) {
        // Only an Integer id names a geofence to remove; any other object is just logged.
        if ((listenerId instanceof Integer)) {
            LogManager.logWithTag(GeofenceManager.TAG, "onListenerDied : " + listenerId, 2, true);
            manager.removeGeofence(((Integer) listenerId).intValue());
            return;
        }
        LogManager.logWithTag(GeofenceManager.TAG, "abnormal class id : " + listenerId, 2, true);
    }

    @Override
    public void onResultUpdate(Object geofenceId, boolean granted) {
        // Precondition: geofenceId must be an Integer; any other object throws ClassCastException
        // here.
        int id = (Integer) geofenceId;
        if (granted) {
            LogManager.logWithTag(GeofenceManager.TAG, "onRuntimePermissionChanged start id " + geofenceId, 2, true);
            // While paused, only a location is supplied (the cached one if useLastLocation accepts
            // it, else an NLP request with 100); no cell, hardware or session work starts.
            if (manager.paused) {
                if (!manager.useLastLocation(id)) {
                    manager.requestNlp(100);
                }
                LogManager.logWithTag(GeofenceManager.TAG, "Session paused, don't trigger new session", 2, true);
            } else {
                manager.cellCollector.enableCellGeofence(id);
                // Unlike the paused branch, a new NLP request is made only when provider 2 is
                // enabled.
                if ((!manager.useLastLocation(id)) && (manager.locationTracker.isProviderEnabled(2))) {
                    manager.requestNlp(100);
                }
                // Adds this geofence to hardware while the type-1 receiver count fits the hardware
                // limit; beyond it, the listed set is re-added, but only once a last location
                // exists.
                if (manager.store.countReceivers(1) <= manager.sensorHub.getMaxHardwareGeofences()) {
                    manager.sensorHub.addHardwareGeofence(id, null);
                } else if (manager.lastLocation != null) {
                    manager.sensorHub.addListedHardwareGeofences();
                }
                manager.session.updateSession(true);
                manager.updateSensorHub(true);
            }
        } else {
            LogManager.logWithTag(GeofenceManager.TAG, "onRuntimePermissionChanged stop id " + geofenceId, 2, true);
            manager.cellCollector.stopCollectCell(id);
            manager.cellCollector.disableCellGeofence(id);
            // When removal returns 0, the listed hardware geofences are re-added.
            if (manager.sensorHub.removeHardwareGeofence(id) == 0) {
                manager.sensorHub.addListedHardwareGeofences();
            }
            manager.session.updateSession(false);
            // Drops the id from both the pending NLP and pending Wi-Fi lists before the sensor hub
            // is updated.
            manager.updatePendingList(id, manager.pendingNlpIds, false);
            manager.updatePendingList(id, manager.pendingWifiIds, false);
            manager.updateSensorHub(false);
        }
    }
}
