package com.samsung.location.currentlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.samsung.location.HostExample;
import com.samsung.location.RecordingListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** A tracking listener whose process dies is dropped, as its binder's death tells the service. */
@RunWith(RobolectricTestRunner.class)
public class ListenerDeathTest {
    @Test
    public void aListenerWhoseProcessDiedGetsNoMoreFixes() throws Exception {
        HostExample host = HostExample.start();
        RecordingListener listener = new RecordingListener();
        host.service.requestLocation(false, false, listener);
        LocationReceiverManager receivers = LocationReceiverManager.getInstance(null);
        assertEquals(1, receivers.receivers.size());

        ((CurrentLocationReceiver) receivers.receivers.get(0)).binderDied();
        host.fix(37.4979, 127.0276);

        assertTrue(receivers.receivers.isEmpty());
        assertTrue(listener.fixes.isEmpty());
    }
}
