/*
 * Stand-in for the device's GPS geofence hardware, which the host hands to the service. No GPS
 * stands behind it: it keeps the fences it is given, by id, and accepts every request.
 */
package devices;

import android.location.IGpsGeofenceHardware;

import java.util.HashMap;
import java.util.Map;

public class GpsGeofenceHardware extends IGpsGeofenceHardware.Stub {
    /** The fences added and not removed: id to latitude, longitude and radius. */
    public final Map<Integer, double[]> fences = new HashMap<>();

    @Override
    public boolean isHardwareGeofenceSupported() {
        // Always true, whereas the platform answers from what the GPS hardware supports.
        return true;
    }

    @Override
    public boolean addCircularHardwareGeofence(int id, double latitude, double longitude, double radius,
            int lastTransition, int monitorTransitions, int notificationResponsiveness, int unknownTimer) {
        // The transition, responsiveness and timer arguments are ignored, and no transition is
        // ever reported for the stored fence.
        fences.put(id, new double[] {latitude, longitude, radius});
        return true;
    }

    @Override
    public boolean removeHardwareGeofence(int id) {
        return fences.remove(id) != null;
    }

    @Override
    public boolean pauseHardwareGeofence(int id) {
        // Only checks that the id is known and leaves the fence as it is; real hardware stops
        // monitoring on pause and starts again on resume.
        return fences.containsKey(id);
    }

    @Override
    public boolean resumeHardwareGeofence(int id, int monitorTransitions) {
        return fences.containsKey(id);
    }
}
