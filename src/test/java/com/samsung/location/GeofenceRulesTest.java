/*
 * Works below the service on the geofence singletons CellGeofenceManager, GeofenceReceiverManager
 * and LocationMessageHandler, while the host's fake modem records what it is asked to collect or
 * add. The managers are fetched after HostExample.start in every test, and messages sent to the
 * handler are run by settling the host.
 */
package com.samsung.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;

import com.samsung.location.geofence.CellGeofenceManager;
import com.samsung.location.geofence.GeofenceReceiverManager;
import com.samsung.location.geofence.LocationData;
import com.samsung.location.lib.LocationMessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

/** The rules that the geofences rest on: the modem's cell geofences, the AP's, excluded fences. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceRulesTest {
    private HostExample host;
    private CellGeofenceManager cells;
    private GeofenceReceiverManager fences;

    @Before
    public void start() throws Exception {
        host = HostExample.start();
        cells = CellGeofenceManager.getInstance();
        fences = GeofenceReceiverManager.getInstance();
    }

    @Test
    public void aCellCollectionTheModemFailedToStartIsStartedAgain() throws Exception {
        assertEquals(1, host.service.addGeofence(new SLocationParameter(1, 37.5665, 126.978, 300, null)));
        // Cell handling is switched on before collection is requested.
        cells.handleCellEnable();

        // With the modem marked dead, the first start fails. The second, after the modem revives,
        // leaves 1 as the only entry in the modem's collecting set.
        host.modem.dead = true;
        cells.startCollectCell(1);
        host.modem.dead = false;
        cells.startCollectCell(1);

        assertEquals(Set.of(1), host.modem.collecting);
    }

    @Test
    public void pastThirtyFencesTheApplicationProcessorRunsTheCellGeofences() {
        // Ids 1 to 31 give 31 receivers, one more than thirty.
        for (int id = 1; id <= 31; id++) {
            fences.addReceiver(1, id, new LocationData(37.5665, 126.978, 300));
        }

        // The 31st fence is accepted and cells report available, yet the modem's added list stays
        // empty.
        assertTrue(cells.addCellGeofence(31));
        assertTrue(cells.isAvailable());
        assertTrue(host.modem.added.isEmpty());
    }

    @Test
    public void theIdOfAnExcludedFenceThatWasDroppedIsFreeForTheNext() throws Exception {
        // Past 500 m a fence is kept out of the cell and Wi-Fi handling.
        fences.addReceiver(1, 5, new LocationData(37.5665, 126.978, 600));
        PendingIntent intent = PendingIntent.getBroadcast(host.context, 0, new Intent("fence"), 0);
        fences.setPendingIntent(5, intent, false);
        // Cancelling the intent after the fence is set up leaves a running fence whose client can
        // no longer be sent to.
        fences.setStatus(5, 3);
        intent.cancel();

        // The sensor hub's distance report reaches the running fence, whose client is gone.
        LocationMessageHandler.getInstance().sendMessage(LocationMessageHandler.getInstance().obtainMessage(512, 100, 0, null));
        // Lets the handler process message 512, with 100 as its first argument, before the checks.
        host.settle();

        // At 600 m fence 5 was excluded. Once the report drops it, id 5 can be added again with
        // 100 m and is no longer excluded.
        assertTrue(fences.addReceiver(1, 5, new LocationData(37.5665, 126.978, 100)));
        assertFalse(fences.isExcluded(5));
    }
}
