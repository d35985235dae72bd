/*
 * Starts the service through the host example and checks two things. The level 3 of the declared
 * feature must end up in the service's static field. The dump must refuse a caller without the
 * DUMP permission and show each manager's section once host.dump() has granted it.
 */
package com.samsung.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, as the host example does the system server's part, and the service's dump. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
    @Test
    public void startsAtTheDeclaredFeatureLevel() throws Exception {
        HostExample.start();

        assertEquals(3, SLocationService.feature_level);
    }

    @Test
    public void dumpShowsEachManagerToAHolderOfTheDumpPermissionOnly() throws Exception {
        HostExample host = HostExample.start();
        StringWriter refused = new StringWriter();
        // Called before host.dump() grants the permission, so this dump must be refused.
        host.service.dump(null, new PrintWriter(refused), new String[0]);

        assertTrue(refused.toString().startsWith("Permission Denial"));
        String dump = host.dump();
        assertTrue(dump.contains("NLP=false GPS=true"));
        assertTrue(dump.contains("connected bt : []"));
        assertTrue(dump.contains("**** CORE event dump *****"));
    }
}
