/*
 * Stand-in for the device's sensor hub framework (android.hardware.scontext), which no SDK or
 * registry serves. It holds only the members that lib/SHardwareManager calls. The host here does
 * not declare com.sec.feature.sensorhub, so the service takes its path without a sensor hub.
 */
package android.hardware.scontext;

public interface SContextListener {
    void onSContextChanged(SContextEvent event);
}
