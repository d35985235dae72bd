/*
 * Stand-in for the device's sensor hub framework (android.hardware.scontext), which no SDK or
 * registry serves. It holds only the members that lib/SHardwareManager calls. The host here does
 * not declare com.sec.feature.sensorhub, so the service takes its path without a sensor hub.
 */
package android.hardware.scontext;

/** A command for the location core: mode, action, then the action's values. */
public class SContextSLocationCoreAttribute extends SContextAttribute {
    public SContextSLocationCoreAttribute(int mode, int action) {
    }

    public SContextSLocationCoreAttribute(int mode, int action, int id) {
    }

    public SContextSLocationCoreAttribute(int mode, int action, int minDistance, int minTime) {
    }

    public SContextSLocationCoreAttribute(int mode, int action, int id, int radius, int level) {
    }

    public SContextSLocationCoreAttribute(int mode, int action, double latitude, double longitude,
            int accuracy, long time) {
    }

    public SContextSLocationCoreAttribute(int mode, int action, int id, double latitude,
            double longitude, int radius, int enter, int exit) {
    }
}
