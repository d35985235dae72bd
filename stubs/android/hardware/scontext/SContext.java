/*
 * Stand-in for the device's sensor hub framework (android.hardware.scontext), which no SDK or
 * registry serves. It holds only the members that lib/SHardwareManager calls. The host here does
 * not declare com.sec.feature.sensorhub, so the service takes its path without a sensor hub.
 */
package android.hardware.scontext;

/** The service type an event comes from: 25 tracker, 26 activity batch, 30 notification, 47 core. */
public class SContext {
    private final int type;

    public SContext(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
