/*
 * Holds one client's request for the current location and delivers fixes to it, either through a
 * PendingIntent or through a remote ISLocationListener. The manager calls handleLocation with each
 * fix. That call stores the fix as lastLocation, may ask for an address and places, and sends.
 * handleAddress and handlePoi later resend that same stored fix once the address or place names
 * arrive. Each PendingIntent send names this object as its finish callback, so onSendFinished asks
 * the manager to remove the receiver; checkTimeout can also fire the intent with the last fix.
 * Listener clients stay registered and are linked to binder death.
 */
package com.samsung.location.currentlocation;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.samsung.location.ISLocationListener;
import com.samsung.location.lib.LogManager;

class CurrentLocationReceiver
  implements PendingIntent.OnFinished, IBinder.DeathRecipient
{
  private int accuracy = -1;
  /**
   * Either a PendingIntent or an ISLocationListener; sendLocation, checkTimeout and equals branch
   * on which one it is.
   */
  Object client = null;
  private IBinder binder;
  /**
   * Fix from the latest handleLocation. handleAddress, handlePoi and checkTimeout all resend this
   * one, and it is null until the first fix.
   */
  private Location lastLocation;
  final LocationReceiverManager manager;
  private boolean needAddress;
  /**
   * Timeout in seconds; -1 turns the timeout check off.
   */
  private int timeout = -1;
  /**
   * Place names from the latest matching PoiResult, passed to listener clients with every later
   * send; null until then.
   */
  private String[] poiTypes;
  private boolean poiSearch;
  /** The places asked for with each fix of a receiver that wants them. */
  private static final int POI_LIMIT = 10;
  private long startTime = -1L;
  String tag;

  CurrentLocationReceiver(LocationReceiverManager receiverManager, int acc, int time, Object client, boolean poiSearch, boolean address, String t)
  {
    manager = receiverManager;
    if (client == null) {
      LogManager.log("SCurrentLocationReceiver client is null", 5, true);
      if (this.client != null)
      {
        if ((this.client instanceof ISLocationListener)) {
          ((ISLocationListener)this.client).asBinder().unlinkToDeath(this, 0);
          binder = null;
          LogManager.log("setSLocationListener set to null", 5, true);
        }
      }
    } else {
      if ((client instanceof ISLocationListener)) {
        if (this.client == null) try
          {
            this.client = client;
            binder = ((ISLocationListener)this.client).asBinder();
            // Listener death later calls binderDied, which removes this receiver through the
            // manager.
            binder.linkToDeath(this, 0);
            LogManager.log("binder : " + binder, 2, true);
          } catch (RemoteException e) {
            LogManager.log("linkToDeath failed:" + e.toString(), 5, true);
          }
        else {
          LogManager.log("setSLocationListener Fail : Already other listener is registered", 2, true);
        }
      }
      else {
        if ((client instanceof PendingIntent)) {
          this.client = client;
        } else {
          LogManager.log("SCurrentLocationReceiver client is abnormal class", 5, true);
          return;
        }
      }
      tag = t;
      accuracy = acc;
      timeout = time;
      startTime = System.currentTimeMillis();
      needAddress = address;
      this.poiSearch = poiSearch;
      // Event code 1 is logged under the client's string, the same key binderDied passes to
      // removeDeadReceiver.
      manager.addEventLog(this.client.toString(), 1, tag);
    }
  }

  /**
   * Returns true after a delivery and also when delivery is deferred; false when the send throws
   * or the client is neither type.
   */
  private boolean sendLocation(Location currentLocation, Address address) {
    String addr = address == null ? "null" : "not null";
    boolean success = false;
    if ((client instanceof PendingIntent)) {
      // the pending intent is only fired once the address is known
      if ((needAddress) && (address == null))
      {
        return true;
      }

      Intent intent = new Intent();
      Bundle bundle = new Bundle();
      // The address, null or not, rides inside the location's extras, and setExtras replaces any
      // extras the fix already carried.
      bundle.putParcelable("currentlocationaddress", address);
      currentLocation.setExtras(bundle);
      intent.putExtra("currentlocation", currentLocation);
      try {
        ((PendingIntent)client).send(manager.context, 0, intent, this, null);
        LogManager.log("send pendingIntent = " + (PendingIntent)client + ", addr = " + addr, 2, false);
        success = true;
      } catch (PendingIntent.CanceledException e) {
        LogManager.log("sendLocationWithDataToReceiver got exception" + e, 2, true);
      }
    }
    else if ((client instanceof ISLocationListener)) {
      try {
        ((ISLocationListener)client).onLocationChanged(currentLocation, address, poiTypes);
        LogManager.log("mListener.onLocationChanged binder = " + binder + ", addr = " + addr, 2, false);
        success = true;
      } catch (RemoteException e) {
        LogManager.log("handleLocation got exception" + e, 2, true);
      }
    }

    if (success) {
      if (address != null) manager.addEventLog(client, 5, tag); else {
        manager.addEventLog(client, 4, tag);
      }
    }
    return success;
  }

  public IBinder getBinder() {
    return binder;
  }

  public void setAccuracy(int acc) {
    accuracy = acc;
  }

  public boolean handleAddress(Address address) {
    String addr = address == null ? "null" : "not null";
    LogManager.log("handleAddress binder = " + binder + "mClient = " + client + ", addr = " + addr, 2, true);
    // Resends the fix stored by handleLocation; for a PendingIntent client that needs an address,
    // this is the call that fires the intent, unless the address is still null.
    return sendLocation(lastLocation, address);
  }

  /**
   * The places found for a fix that this receiver asked them for: the fix goes out again with
   * their names.
   */
  public boolean handlePoi(PoiResult result) {
    // Reference comparison: a result for an older fix, after handleLocation has stored a newer
    // one, is dropped and reported as handled.
    if (!poiSearch || result.getLocation() != lastLocation) {
      return true;
    }
    poiTypes = result.getNames();
    // The address argument is null here, so a PendingIntent client that needs an address gets
    // nothing from this call.
    return sendLocation(lastLocation, null);
  }

  public boolean handleLocation(Location currentLocation) {
    lastLocation = currentLocation;
    Address address = null;
    if (needAddress) {
      LogManager.log("get location. request to find address.", 2, false);
      // The address may come back at once, or as null, in which case it arrives later through
      // handleAddress.
      address = manager.locationFinder.requestAddress(client, currentLocation);
    }
    if (poiSearch && (PoiManager.getInstance() != null)) {
      PoiManager.getInstance().requestPoi(currentLocation, POI_LIMIT, 0);
    }
    return sendLocation(currentLocation, address);
  }

  public String getTag() {
    return tag;
  }

  public void binderDied() {
    LogManager.log("SCurrentLocationReceiver listener died mClient : " + client, 5, true);
    ((ISLocationListener)client).asBinder().unlinkToDeath(this, 0);
    manager.removeDeadReceiver(client.toString());
  }

  public boolean checkTimeout() {
    boolean isSuccess = true;
    long curTime = System.currentTimeMillis();
    // Only PendingIntent clients with a timeout expire. Example: timeout 30 and startTime 1000 ms;
    // at 31001 ms the elapsed 30001 exceeds 30000, so the last fix is sent, null if none came.
    if ((timeout != -1) && (!(client instanceof ISLocationListener))) if (curTime - startTime > timeout * 1000)
      {
        LogManager.log("handleLocationTimeout " + startTime + "/" + timeout, 2, false);

        Intent intent = new Intent();
        intent.putExtra("currentlocation", lastLocation);
        try {
          ((PendingIntent)client).send(manager.context, 0, intent, this, null);
        } catch (PendingIntent.CanceledException e) {
          LogManager.log("handleLocationTimeout got exception" + e, 2, true);
          // Only a cancelled intent makes the result false; every other call returns true whether
          // or not it fired.
          return false;
        }
        manager.addEventLog(client, 3, tag);
      }
    return isSuccess;
  }

  public int getAccuracy() {
    return accuracy;
  }

  public int getTimeout() {
    return timeout;
  }

  /**
   * PendingIntent clients compare by PendingIntent equality, listener clients by binder. A
   * receiver with a null client equals only itself, so that it can still be removed.
   */
  public boolean equals(Object obj)
  {
    if (obj == this) {
      return true;
    }
    if ((obj == null) || (client == null)) {
      return false;
    }
    if ((obj instanceof CurrentLocationReceiver)) {
      CurrentLocationReceiver receiver = (CurrentLocationReceiver)obj;

      if ((client instanceof PendingIntent)) {
        if (client.equals(receiver.client)) return true; 
      }
      else if (((client instanceof ISLocationListener)) && (receiver.getBinder() != null)) {
        return receiver.getBinder().equals(((ISLocationListener)client).asBinder());
      } }
    return false;
  }

  public void onSendFinished(PendingIntent pi, Intent intent, int resultCode, String resultData, Bundle resultExtras)
  {
    LogManager.log("PendingIntent onSendFinished intent :" + pi, 2, true);
    manager.removeReceiver(pi);
  }

  public String toString() {
    return "SCurrentLocationReceiver mAccuracy: " + accuracy;
  }
}
