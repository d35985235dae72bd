/*
 * Stand-in for the modem's cell geofence interface, which the host hands to the service. No modem
 * stands behind it: it keeps the ids of the cell geofences it is given and which are enabled.
 */
package devices;

import com.samsung.location.ISLocationCellInterface;

import java.util.HashSet;
import java.util.Set;

public class CellInterface extends ISLocationCellInterface.Stub {
    public final Set<Integer> added = new HashSet<>();
    public final Set<Integer> enabled = new HashSet<>();
    public final Set<Integer> collecting = new HashSet<>();

    @Override
    public void initCellGeofence(int mode) {
    }

    @Override
    public void addCellGeofence(int geofenceId) {
        added.add(geofenceId);
    }

    @Override
    public void removeCellGeofence(int geofenceId) {
        added.remove(geofenceId);
        enabled.remove(geofenceId);
    }

    @Override
    public void enableCellGeofence(int geofenceId, int enable) {
        if (enable == 1) {
            enabled.add(geofenceId);
        } else {
            enabled.remove(geofenceId);
        }
    }

    @Override
    public void startCollectCell(int geofenceId) {
        collecting.add(geofenceId);
    }

    @Override
    public void stopCollectCell(int geofenceId) {
        collecting.remove(geofenceId);
    }

    @Override
    public void syncCellGeofence(int[] pending, int pendingCount, int[] enabledIds, int enabledCount) {
    }
}
