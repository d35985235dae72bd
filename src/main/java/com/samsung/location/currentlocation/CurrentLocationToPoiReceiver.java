/*
 * Collects addresses for a batch of fixes under one request id and answers with a single
 * PendingIntent once every address slot is filled. handleAddressLocation fills one index at a
 * time. The send carries the locations, addresses and place arrays together. onSendFinished then
 * asks the manager to drop the request by its id.
 */
package com.samsung.location.currentlocation;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;

import com.samsung.location.lib.LogManager;

import java.util.Locale;

class CurrentLocationToPoiReceiver
  implements PendingIntent.OnFinished
{
  final LocationReceiverManager manager;
  private Address[] addresses;
  private int addressCount;
  private Location[] locations;
  private PendingIntent pendingIntent;
  private String[][] pois;
  /**
   * Starts equal to requestCount, so only the address count decides when the result goes out; the
   * pois slots go out as they are.
   */
  private int poiCount;
  private int requestCount;
  private int requestId;

  public CurrentLocationToPoiReceiver(LocationReceiverManager receiverManager, PendingIntent pi, Location[] receivedLocations, int newId)
  {
    manager = receiverManager;
    pendingIntent = pi;
    requestCount = receivedLocations.length;

    // One slot per location; addressIdx must lie in 0 to requestCount-1.
    addresses = new Address[requestCount];
    pois = new String[requestCount][];

    for (int i = 0; i < receivedLocations.length; i++) {
      addresses[i] = null;
      pois[i] = null;
    }
    locations = receivedLocations;
    addressCount = 0;
    poiCount = requestCount;
    requestId = newId;
  }

  private boolean sendResult() {
    boolean isSuccess = false;
    Intent intent = new Intent();
    intent.putExtra("currentlocationaddress", addresses);
    intent.putExtra("currentlocation", locations);
    intent.putExtra("currentlocationpoi", pois);
    try {
      pendingIntent.send(manager.context, 0, intent, this, null);
      LogManager.log("success sendPendingIntent id : " + requestId, 2, true);
      isSuccess = true;
    } catch (PendingIntent.CanceledException e) {
      LogManager.log("sendPendingIntent() got exception" + e, 2, true);
    }
    return isSuccess;
  }

  public boolean handleAddressLocation(int addressIdx, Address address) {
    LogManager.log("SCurrentLocationToPoiReceiver handleAddressLocation : address = " + address + " locationIdx = " + addressIdx, 2, false);

    boolean isSendSuccess = true;
    if (pendingIntent == null) {
      LogManager.log("don't set pendingIntent : " + requestId + " - " + pendingIntent, 5, true);
      isSendSuccess = false;
    }
    else
    {
      // A missing address becomes an empty Address so that the slot still counts as filled.
      if (address == null) address = new Address(Locale.ENGLISH);
      synchronized (this) {
        // A second answer for an already filled index is ignored and not counted. Example: with
        // three fixes, answers for 0, 2 and 2 leave the count at 2; the answer for 1 makes it 3
        // and the result is sent.
        if (addresses[addressIdx] == null) {
          addresses[addressIdx] = address;
          ++addressCount;
        }

      }

      if ((addressCount == requestCount) && (poiCount == requestCount))
        isSendSuccess = sendResult();
      else
        LogManager.log("don't receive data : id : " + requestId + " mRequestNum = " + requestCount + " mAddressArrayIdx = " + addressCount + " mPoisArrayIdx = " + poiCount, 4, true);
    }
    return isSendSuccess;
  }

  public void onSendFinished(PendingIntent pi, Intent intent, int resultCode, String resultData, Bundle resultExtras) {
    LogManager.log("PendingIntent onSendFinished intent :" + pi, 2, true);
    manager.removePoiReceiver(requestId);
  }
}
