/*
 * Works on the receiver manager's singleton, read after start() so that it reflects this test's
 * fresh state. One test kills a registered RecordingListener and then feeds a fix. The other adds
 * receivers whose client is a plain Object, and then lists or counts them.
 */
package com.samsung.location.currentlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.samsung.location.HostExample;
import com.samsung.location.RecordingListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Receivers that can no longer be served are dropped: a listener whose process died, one without a client. */
@RunWith(RobolectricTestRunner.class)
public class ListenerDeathTest {
    @Test
    public void aListenerWhoseProcessDiedGetsNoMoreFixes() throws Exception {
        HostExample host = HostExample.start();
        RecordingListener listener = new RecordingListener();
        host.service.requestLocation(false, false, listener);
        LocationReceiverManager receivers = LocationReceiverManager.getInstance(null);
        assertEquals(1, receivers.receivers.size());

        listener.die();
        // The asserts come after a fix, so the dead listener had a chance to be served and was
        // not, and its receiver is gone.
        host.fix(37.4979, 127.0276);

        assertTrue(receivers.receivers.isEmpty());
        assertTrue(listener.fixes.isEmpty());
    }

    @Test
    public void aReceiverWithoutAClientIsDroppedWhenTheReceiversAreCounted() throws Exception {
        HostExample host = HostExample.start();
        LocationReceiverManager receivers = LocationReceiverManager.getInstance(null);
        // A client of neither kind leaves the receiver without one.
        receivers.addReceiver(3000, -1, false, false, new Object(), "tag");

        // Listing the ids drops the receiver, so a second one is added to show that counting drops
        // it too.
        assertTrue(receivers.getReceiverIds().isEmpty());
        receivers.addReceiver(3000, -1, false, false, new Object(), "tag");
        assertEquals(0, receivers.getTrackingReceiverCount());
        assertTrue(receivers.receivers.isEmpty());
    }
}
