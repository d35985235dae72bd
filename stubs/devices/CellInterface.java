/*
 * Stand-in for the modem's cell geofence interface, which the host hands to the service. No modem
 * stands behind it: it keeps the ids of the cell geofences it is given and which are enabled.
 */
package devices;

import com.samsung.location.ISLocationCellInterface;

import android.os.DeadObjectException;
import android.os.RemoteException;

import java.util.HashSet;
import java.util.Set;

public class CellInterface extends ISLocationCellInterface.Stub {
    public final Set<Integer> added = new HashSet<>();
    public final Set<Integer> enabled = new HashSet<>();
    public final Set<Integer> collecting = new HashSet<>();
    /** Set by a test: the modem's process is gone, and every call fails until it is cleared. */
    public boolean dead;

    private void answer() throws RemoteException {
        if (dead) {
            throw new DeadObjectException();
        }
    }

    @Override
    public void initCellGeofence(int mode) throws RemoteException {
        answer();
    }

    @Override
    public void addCellGeofence(int geofenceId) throws RemoteException {
        answer();
        added.add(geofenceId);
    }

    @Override
    public void removeCellGeofence(int geofenceId) throws RemoteException {
        answer();
        added.remove(geofenceId);
        enabled.remove(geofenceId);
    }

    @Override
    public void enableCellGeofence(int geofenceId, int enable) throws RemoteException {
        answer();
        if (enable == 1) {
            enabled.add(geofenceId);
        } else {
            enabled.remove(geofenceId);
        }
    }

    @Override
    public void startCollectCell(int geofenceId) throws RemoteException {
        answer();
        collecting.add(geofenceId);
    }

    @Override
    public void stopCollectCell(int geofenceId) throws RemoteException {
        answer();
        collecting.remove(geofenceId);
    }

    @Override
    public void syncCellGeofence(int[] pending, int pendingCount, int[] enabledIds, int enabledCount) throws RemoteException {
        answer();
    }
}
