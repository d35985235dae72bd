/*
 * Stand-in for the device's sensor hub framework (android.hardware.scontext), which no SDK or
 * registry serves. It holds only the members that lib/SHardwareManager calls. The host here does
 * not declare com.sec.feature.sensorhub, so the service takes its path without a sensor hub.
 */
package android.hardware.scontext;

public class SContextActivityBatch {
    private final long[] timeStamps;
    private final int[] statuses;
    private final int[] accuracies;

    public SContextActivityBatch(long[] timeStamps, int[] statuses, int[] accuracies) {
        this.timeStamps = timeStamps;
        this.statuses = statuses;
        this.accuracies = accuracies;
    }

    public long[] getTimeStamp() {
        return timeStamps;
    }

    public int[] getStatus() {
        return statuses;
    }

    public int[] getAccuracy() {
        return accuracies;
    }
}
