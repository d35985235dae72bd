/*
 * Adds to ResultCallback a ready notice and per-geofence id and state events.
 */
package com.samsung.location.geofence;

import com.samsung.location.lib.ResultCallback;

public abstract interface CellGeofenceCallback extends ResultCallback
{
  public abstract void onCellReady();

  public abstract void onCellEvent(int id, int state);
}
