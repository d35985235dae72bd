/*
 * Drives the service's batching calls through a fresh HostExample for each test and checks what
 * reaches the fake hardware's recorded batches and the RecordingListener clients. The listener
 * field is the first client in every test, so its batch is the one with id 1. Hardware reports are
 * made with the Binder calling uid set to the system's, and timed answers are driven by advancing
 * the main looper and then settling the host.
 */
package com.samsung.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.os.Process;

import devices.FusedLocationHardware;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.time.Duration;
import java.util.List;
import java.util.Set;

/** Location batching on the fused-location hardware that the host handed in. */
@RunWith(RobolectricTestRunner.class)
public class BatchingJobsTest {
    private HostExample host;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void start() throws Exception {
        host = HostExample.start();
    }

    @Test
    public void startLocationBatchingStartsAHardwareBatchWithThePeriod() throws Exception {
        // The first client in a fresh host is given id 1.
        assertEquals(1, host.service.startLocationBatching(4, listener));

        // The period is given in seconds and reaches the hardware in nanoseconds, so 4 s becomes
        // 4,000,000,000 ns. The batch is stored under key 10001 for client id 1.
        assertEquals(Long.valueOf(4_000_000_000L), host.flp.batches.get(10001));
        // A zero period is refused with -2.
        assertEquals(-2, host.service.startLocationBatching(0, listener));
    }

    @Test
    public void stopLocationBatchingStopsTheHardwareBatch() throws Exception {
        int id = host.service.startLocationBatching(4, listener);

        assertEquals(0, host.service.stopLocationBatching(id));

        // Stopping the only batch leaves the hardware map empty.
        assertTrue(host.flp.batches.isEmpty());
    }

    @Test
    public void reportFlpHardwareLocationDeliversTheBatchToTheListener() throws Exception {
        host.service.startLocationBatching(4, listener);
        Location[] locations = {new Location("fused"), new Location("fused")};
        // Makes Binder.getCallingUid report the system uid for the report call that follows.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);

        host.service.reportFlpHardwareLocation(locations);

        assertEquals(1, listener.batches.size());
        // The listener receives the same locations in the same order, one callback per report.
        assertArrayEquals(locations, listener.batches.get(0));
    }

    @Test
    public void requestBatchOfLocationsAsksTheHardwareAndAnswersNullAfterThreeSeconds() throws Exception {
        host.service.startLocationBatching(4, listener);

        assertEquals(0, host.service.requestBatchOfLocations());
        // The fake hardware records each size asked for, and a single request asks for
        // FusedLocationHardware.BATCH_SIZE.
        assertEquals(List.of(FusedLocationHardware.BATCH_SIZE), host.flp.requestedSizes);
        // Advancing the main looper by 3 s fires the timeout, and settle lets its result reach the
        // listener. With no hardware report in between, the one batch it receives is null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.settle();

        assertEquals(1, listener.batches.size());
        assertNull(listener.batches.get(0));
    }

    @Test
    public void aClientWhoseProcessDiesHasItsBatchStopped() throws Exception {
        int stopped = host.service.startLocationBatching(4, listener);
        RecordingListener other = new RecordingListener();
        host.service.startLocationBatching(6, other);
        host.service.stopLocationBatching(stopped);

        // A client that stopped first dies as well as one that did not.
        listener.die();
        other.die();

        // After both deaths no hardware batch is left, including the one for the client that had
        // not stopped.
        assertTrue(host.flp.batches.isEmpty());
        // A listener whose process has died is refused with -4, and no new batch is started for
        // it.
        assertEquals(-4, host.service.startLocationBatching(4, other));
        assertTrue(host.flp.batches.isEmpty());
    }

    @Test
    public void aClientDyingWhileABatchIsDeliveredLeavesTheOthersServed() throws Exception {
        RecordingListener dying = new RecordingListener();
        RecordingListener last = new RecordingListener();
        Thread[] death = new Thread[1];
        // While its own delivery runs, first kills dying's process on another thread and waits up
        // to 200 ms, so the death overlaps delivery to the remaining clients.
        RecordingListener first = new RecordingListener() {
            @Override
            public void onLocationAvailable(Location[] locations) {
                super.onLocationAvailable(locations);
                death[0] = new Thread(dying::die);
                death[0].start();
                try {
                    death[0].join(200);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        };
        host.service.startLocationBatching(4, first);
        host.service.startLocationBatching(4, dying);
        host.service.startLocationBatching(4, last);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);

        host.service.reportFlpHardwareLocation(new Location[] {new Location("fused")});
        // Waits for the death thread to finish before checking.
        death[0].join();

        assertEquals(1, last.batches.size());
        // Ids 1 and 3 keep keys 10001 and 10003, while dying's batch is gone from the map.
        assertEquals(Set.of(10001, 10003), host.flp.batches.keySet());
    }

    @Test
    public void updateBatchingOptionsTakesAPositivePeriod() throws Exception {
        int id = host.service.startLocationBatching(4, listener);

        // A positive period on a live id returns 0, and zero is refused with -2, the same as at
        // start.
        assertEquals(0, host.service.updateBatchingOptions(id, 2));
        assertEquals(-2, host.service.updateBatchingOptions(id, 0));
    }
}
