package com.samsung.location;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
    @Test
    public void startsAtTheDeclaredLevel() throws Exception {
        HostExample.start();
        assertEquals(3, SLocationService.feature_level);
    }
}
