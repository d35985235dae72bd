/*
 * Forwards each cell-location change from telephony to the manager's handler as
 * MSG_CELL_LOCATION_CHANGED, carrying the CellLocation, so the handler's thread processes it
 * rather than the callback itself.
 */
package com.samsung.location.geofence;

import static com.samsung.location.lib.LocationMessageHandler.MSG_CELL_LOCATION_CHANGED;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

import com.samsung.location.lib.LogManager;

class CellLocationListener extends PhoneStateListener
{
  final CellGeofenceManager manager;

  CellLocationListener(CellGeofenceManager manager)
  {
    this.manager = manager;
  }

  public void onCellLocationChanged(CellLocation cellLocation) {
    LogManager.log("onCellLocationChanged", 2, false);

    manager.handler.sendMessage(manager.handler.obtainMessage(MSG_CELL_LOCATION_CHANGED, cellLocation));
  }
}
