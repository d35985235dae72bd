/*
 * Stand-in for the device's fused-location hardware, which the host hands to the service. No
 * hardware stands behind it: it keeps the batches started, by id, with their period, and the batch
 * sizes asked for. Batched fixes come back through the service's reportFlpHardwareLocation.
 */
package devices;

import android.hardware.location.IFusedLocationHardware;
import android.location.FusedBatchOptions;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationHardware extends Binder implements IFusedLocationHardware {
    public static final int BATCH_SIZE = 16;
    /** The running batches: id to period in nanoseconds. */
    public final Map<Integer, Long> batches = new HashMap<>();
    public final List<Integer> requestedSizes = new ArrayList<>();

    @Override
    public int getSupportedBatchSize() {
        return BATCH_SIZE;
    }

    @Override
    public void startBatching(int id, FusedBatchOptions options) {
        batches.put(id, options.getPeriodInNS());
    }

    @Override
    public void stopBatching(int id) {
        batches.remove(id);
    }

    @Override
    public void updateBatchingOptions(int id, FusedBatchOptions options) {
        if (batches.containsKey(id)) {
            batches.put(id, options.getPeriodInNS());
        }
    }

    @Override
    public void requestBatchOfLocations(int batchSize) {
        // Only records the size asked for and sends no fixes back, whereas the platform's hardware
        // answers this call by delivering its batched locations.
        requestedSizes.add(batchSize);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
