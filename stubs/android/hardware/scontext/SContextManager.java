/*
 * Stand-in for the device's sensor hub framework (android.hardware.scontext), which no SDK or
 * registry serves. It holds only the members that lib/SHardwareManager calls. The host here does
 * not declare com.sec.feature.sensorhub, so the service takes its path without a sensor hub.
 */
package android.hardware.scontext;

/** The sensor hub service. No hub stands behind it: no service is available. */
public class SContextManager {
    public boolean isAvailableService(int service) {
        return false;
    }

    public boolean registerListener(SContextListener listener, int service) {
        return false;
    }

    public boolean registerListener(SContextListener listener, int service, int[] statuses, int interval) {
        return false;
    }

    public boolean registerListener(SContextListener listener, int service, SContextAttribute attribute) {
        return false;
    }

    public void unregisterListener(SContextListener listener, int service) {
    }

    public boolean changeParameters(SContextListener listener, int service, SContextAttribute attribute) {
        return false;
    }

    public void requestToUpdate(SContextListener listener, int service) {
    }
}
