/*
 * Stand-in for the device's sensor hub framework (android.hardware.scontext), which no SDK or
 * registry serves. It holds only the members that lib/SHardwareManager calls. The host here does
 * not declare com.sec.feature.sensorhub, so the service takes its path without a sensor hub.
 */
package android.hardware.scontext;

public class SContextEvent {
    public SContext scontext;
    private final Object context;

    public SContextEvent(int type, Object context) {
        this.scontext = new SContext(type);
        this.context = context;
    }

    public SContextSLocationCore getSLocationCoreContext() {
        return (SContextSLocationCore) context;
    }

    public SContextActivityBatch getActivityBatchContext() {
        return (SContextActivityBatch) context;
    }

    public SContextActivityNotificationEx getActivityNotificationExContext() {
        return (SContextActivityNotificationEx) context;
    }

    public SContextActivityTracker getActivityTrackerContext() {
        return (SContextActivityTracker) context;
    }
}
