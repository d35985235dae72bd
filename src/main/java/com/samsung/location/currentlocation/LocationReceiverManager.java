/*
 * Keeps the process-wide registries of location requests and routes fixes, addresses, places and
 * timeouts to them. Three kinds of receiver live here: CurrentLocationReceiver records for
 * PendingIntent or ISLocationListener clients in receivers, CurrentLocReceiver records reached
 * through their UpdateRecord wrappers, and CurrentLocationToPoiReceiver records keyed by id in
 * poiReceivers. The report methods walk a list, collect receivers whose handler returns false, and
 * drop them after the walk through remove helpers that unlink binder death links and tell the
 * single ClientListener. ClientRecord entries track calling apps so lost permission purges their
 * receivers. initialize and setCallback must run before paths that use locationFinder,
 * permissionChecker or callback.
 */
package com.samsung.location.currentlocation;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

import com.samsung.location.ISCurrentLocListener;
import com.samsung.location.ISLocationListener;
import com.samsung.location.lib.LocationTracker;
import com.samsung.location.lib.LogManager;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ClientRecord reads and edits receivers, currentLocReceivers, clients and callback directly,
 * which is why those members are package-visible.
 */
public class LocationReceiverManager {
   public static final int STATUS_SUCCESS = 1;
   public static final int STATUS_NONE = 0;
   public static final int STATUS_PENDING = 1;
   public static final int STATUS_FAILED = 2;
   public static final int STATUS_CANCELLED = 3;
   public static final int PRIORITY_LOW = 1;
   public static final int PRIORITY_MEDIUM = 2;
   public static final int PRIORITY_HIGH = 3;
   public static final int PRIORITY_CRITICAL = 4;
   public static final int PRIORITY_MAX = 5;
   public static final int EVENT_PERMISSION_DENIED = 10;
   public static final int MODE_OFF = 0;
   public static final int MODE_SENSORS_ONLY = 1;
   public static final int MODE_BATTERY_SAVING = 2;
   public static final int MODE_HIGH_ACCURACY = 3;
   public static final int SOURCE_GPS = 4;
   public static final int SOURCE_NETWORK = 5;
   public static final int SOURCE_PASSIVE = 6;
   public static final int SOURCE_FUSED = 7;
   public static final int SOURCE_WIFI = 8;
   public static final int SOURCE_CELL = 9;
   /**
    * Created on the first getInstance call; the Context given then is the one kept.
    */
   private static LocationReceiverManager instance = null;
   final Context context;
   /**
    * Null until initialize runs; addPoiReceiver uses it for place lookups.
    */
   AddressResolver locationFinder;
   /**
    * Null until initialize runs; ClientRecord.revokeIfDenied uses it for the permission check.
    */
   LocationTracker permissionChecker;
   /**
    * Every receiver added by addCurrentLocReceiver; ClientRecord.revokeIfDenied scans it by
    * package name.
    */
   final ArrayList currentLocReceivers = new ArrayList();
   /**
    * Lookups by id and deliveries go through this list, reaching each CurrentLocReceiver by
    * UpdateRecord.getRequest().
    */
   final ArrayList currentLocWrappers = new ArrayList();
   final ArrayList receivers = new ArrayList();
   /**
    * Maps a place-request id to its CurrentLocationToPoiReceiver; kept in step with poiIds and
    * touched only while holding lock.
    */
   private final SparseArray poiReceivers = new SparseArray();
   /**
    * Ids in use for place requests; generateNewId picks the lowest free one from it.
    */
   private List poiIds = new ArrayList();
   List clients = new ArrayList();
   /**
    * Set once by setCallback; the notify and remove paths call it without a null check, so it must
    * be set before them.
    */
   ClientListener callback = null;
   /**
    * Guards poiReceivers and poiIds only; the other lists are used without it.
    */
   private Object lock = new Object();
   private ArrayList eventLog = new ArrayList();


   private LocationReceiverManager(Context context) {
      this.context = context;
   }

   public static LocationReceiverManager getInstance(Context context) {
      // A later call with another Context still returns the first instance.
      return instance != null?instance:(instance = new LocationReceiverManager(context));
   }

   void addEventLog(Object client, int eventType, String packageName) {
      // the oldest entry is dropped once the log holds more than 100 entries
      if(this.eventLog.size() > 100) {
         this.eventLog.remove(0);
      }

      // With the check before the add the log peaks at 101 entries: at 101 one is dropped to 100,
      // then the new entry makes 101 again.
      this.eventLog.add(new EventLogEntry(client.toString(), eventType, packageName));
   }

   private boolean registerCurrentLocListener(CurrentLocReceiver receiver, ISCurrentLocListener listener) {
      // A null listener detaches the current one, which needs a listener already set; on a fresh
      // receiver from addCurrentLocReceiver the null dereference throws and that caller returns
      // false.
      if(listener == null) {
         receiver.getListener().asBinder().unlinkToDeath(receiver, 0);
         receiver.setListener((ISCurrentLocListener)null);
         LogManager.log("CurrentLocListener set to null", 5, true);
         return true;
      } else if(receiver.getListener() != null) {
         LogManager.log("setCurrentLocListener Fail : Already other listener is registered", 2, true);
         return false;
      } else {
         try {
            receiver.setListener(listener);
            // If linkToDeath throws, the listener stays set on the receiver although false is
            // returned.
            receiver.getListener().asBinder().linkToDeath(receiver, 0);
            LogManager.log("setCurrentLocListener OK", 2, true);
         } catch (RemoteException e) {
            LogManager.log("linkToDeath failed:" + e.toString(), 5, true);
            return false;
         }

         return true;
      }
   }

   void removeCurrentLocReceivers(List list) {
      if(!list.isEmpty()) {
         // For each receiver the death link is dropped, its wrapper removed and its id reported
         // through notifyIdReleased; getListener() is dereferenced, so the listener must still be
         // set.
         for(int i = list.size() - 1; i >= 0; --i) {
            CurrentLocReceiver record = (CurrentLocReceiver)list.get(i);
            this.currentLocReceivers.remove(record);
            record.getListener().asBinder().unlinkToDeath(record, 0);
            record.getWrapper().remove();
            this.notifyIdReleased(record.getId());
         }
      }

   }

   void notifyCallbackAdded(Object client) {
      // notifyIdReleased uses the same onResult method with an Integer id, so onResult sees both
      // client strings and ids.
      this.callback.onResult(client);
   }

   void removeReceivers(List list) {
      if(!list.isEmpty()) {
         for(int i = list.size() - 1; i >= 0; --i) {
            CurrentLocationReceiver record = (CurrentLocationReceiver)list.get(i);
            // Listener clients lose their death link and are reported through onResult; every
            // other client, including a null one, goes to onClientDied, where String.valueOf turns
            // null into the text null.
            if(record.client instanceof ISLocationListener) {
               ((ISLocationListener)record.client).asBinder().unlinkToDeath(record, 0);
               this.notifyCallbackAdded(record.client.toString());
            } else {
               this.notifyCallbackRemoved(String.valueOf(record.client));
            }

            this.receivers.remove(record);
         }
      }

   }

   /**
    * Drops the receivers of a listener whose binder died, found by the listener's string form,
    * and logs each as event type 2.
    */
   void removeDeadReceiver(String clientToString) {
      ArrayList deadReceivers = new ArrayList();
      // Matches are collected first and removed after the loop, since removing from receivers
      // inside the for-each would throw ConcurrentModificationException.
      for(Object item : this.receivers) {
         CurrentLocationReceiver receiver = (CurrentLocationReceiver)item;
         // Matching on string form means every receiver whose client prints the same text is
         // dropped.
         if(receiver.client.toString().equals(clientToString)) {
            deadReceivers.add(receiver);
            this.addEventLog(clientToString, 2, receiver.tag);
         }
      }

      this.removeReceivers(deadReceivers);
   }

   private void notifyCallbackRemoved(Object client) {
      this.callback.onClientDied(client);
   }

   boolean removePoiReceiver(int id) {
      LogManager.log("removeSCurrentLocationToPoiReceiver id : " + id, 2, true);
      boolean result = true;

      try {
         synchronized(this.lock) {
            // Both structures are updated under the lock; the result reflects only whether
            // poiReceivers held the id, so an id present just in poiIds still yields false.
            if(this.poiIds.contains(Integer.valueOf(id))) {
               this.poiIds.remove(this.poiIds.indexOf(Integer.valueOf(id)));
            }

            if(this.poiReceivers.indexOfKey(id) > -1) {
               this.poiReceivers.remove(id);
            } else {
               LogManager.log("removeSCurrentLocationToPoiReceiver is already removed : " + id, 5, true);
               result = false;
            }
         }
      } catch (Exception e) {
         LogManager.log("removeSCurrentLocationToPoiReceiver" + e.toString(), 5, true);
         result = false;
      }

      return result;
   }

   private CurrentLocationReceiver findReceiver(Object key) {
      CurrentLocationReceiver receiver = null;
      if(key != null) {
         Iterator iterator;
         // A PendingIntent key matches by equals on the stored client; a listener key matches by
         // binder, so another proxy object for the same remote listener still finds its record. A
         // null key or any other type gives null.
         if(key instanceof PendingIntent) {
            iterator = this.receivers.iterator();

            while(iterator.hasNext()) {
               receiver = (CurrentLocationReceiver)iterator.next();
               if(receiver.client.equals(key)) {
                  return receiver;
               }
            }

            receiver = null;
         } else if(key instanceof ISLocationListener) {
            IBinder binder = ((ISLocationListener)key).asBinder();
            iterator = this.receivers.iterator();

            while(iterator.hasNext()) {
               receiver = (CurrentLocationReceiver)iterator.next();
               if(receiver.getBinder() != null && receiver.getBinder().equals(binder)) {
                  return receiver;
               }
            }

            receiver = null;
         }
      }

      return receiver;
   }

   private void handleDeadPoiReceiver(int id) {
      LogManager.log("handleDeadLocationToPoiReceiver id : " + id, 2, true);
      // Same clean-up as removePoiReceiver, but logs each outcome and returns nothing;
      // reportPoiAddress calls it when a receiver is gone or refuses an address.
      synchronized(this.lock) {
         if(this.poiIds.contains(Integer.valueOf(id))) {
            LogManager.log("remove idLocationToPoiRunningList id : " + id, 2, true);
            this.poiIds.remove(this.poiIds.indexOf(Integer.valueOf(id)));
         } else {
            LogManager.log("remove idLocationToPoiRunningList id not found: " + id, 2, true);
         }

         if(this.poiReceivers.indexOfKey(id) > -1) {
            LogManager.log("remove mCurrentLocationToPoiReceiver id : " + id, 2, true);
            this.poiReceivers.remove(id);
         } else {
            LogManager.log("remove mCurrentLocationToPoiReceiver id not found: " + id, 2, true);
         }

      }
   }

   final void notifyIdReleased(int id) {
      this.callback.onResult(Integer.valueOf(id));
   }

   /**
    * Returns the smallest positive integer missing from idArray. A list of n entries holds at most
    * n of the n+1 candidates 1..n+1, so the loop returns before reaching -1 unless the list
    * changes meanwhile. Example: [1, 2, 4] checks 1, 2, then returns 3; an empty or null list
    * gives 1.
    */
   public int generateNewId(List idArray) {
      int id = 1;
      if(idArray != null) {
         for(int i = id; i <= idArray.size() + 1; ++i) {
            if(!idArray.contains(Integer.valueOf(i))) {
               LogManager.log("generateNewID : return id is " + i, 5, false);
               return i;
            }
         }

         return -1;
      } else {
         LogManager.log("generateNewID : idArray is empty so return id is 1", 5, false);
         return id;
      }
   }

   public void initialize() {
      // Must run before addPoiReceiver and before any ClientRecord.revokeIfDenied call, which use
      // these two helpers.
      this.locationFinder = AddressResolver.getInstance(this.context);
      this.permissionChecker = LocationTracker.getInstance(this.context);
   }

   public void stopClientsById(int uid) {
      // iterate over a copy, a denied client removes itself from the list
      Iterator iterator = new ArrayList(this.clients).iterator();

      while(iterator.hasNext()) {
         // Only records with this uid are checked, and each withdraws itself only if its
         // permission check fails.
         ClientRecord record = (ClientRecord)iterator.next();
         if(record.getUid() == uid) {
            record.revokeIfDenied();
         }
      }

   }

   public void addClient(int id, int uid, String packageName) {
      ClientRecord client = new ClientRecord(this, id, uid, packageName);
      // Duplicates are found through ClientRecord.equals, so a second call with the same id, uid
      // and package adds nothing.
      if(!this.clients.contains(client)) {
         this.clients.add(client);
      }

   }

   public void reportLocation(Location location) {
      if(location != null) {
         try {
            ArrayList failed = new ArrayList();
            float currentAccuracy = location.getAccuracy();
            Iterator iterator = this.receivers.iterator();

            while(iterator.hasNext()) {
               CurrentLocationReceiver record = (CurrentLocationReceiver)iterator.next();
               // Each receiver's getAccuracy is compared with the fix's accuracy: a receiver with
               // 50 skips a fix of 80 and handles one of 30 or 50.
               if(record.getAccuracy() < currentAccuracy) {
                  LogManager.log(currentAccuracy + " > " + record.getAccuracy(), 2, true);
               } else if(!record.handleLocation(location)) {
                  // Receivers whose handleLocation returns false are gathered and dropped after
                  // the loop; an exception mid-loop skips that drop.
                  failed.add(record);
               }
            }

            this.removeReceivers(failed);
         } catch (Exception e) {
            LogManager.log("reportLocation " + e, 5, true);
            e.printStackTrace();
         }
      }

   }

   public void dump(PrintWriter writer) {
      writer.println("SLocation current location");
      if(this.eventLog != null && this.eventLog.size() > 0) {
         Iterator iterator = this.eventLog.iterator();

         while(iterator.hasNext()) {
            EventLogEntry entry = (EventLogEntry)iterator.next();
            // Entries print through EventLogEntry.toString, oldest first.
            writer.println(entry);
         }
      }

   }

   public void reportPoiAddress(Object key, int locationIdx, Address address) {
      LogManager.log("reportAddress with index", 2, false);

      try {
         // Only Integer keys are handled; the value is the place-request id that addPoiReceiver
         // passed to requestLocationsToPoi.
         if(key != null && key instanceof Integer) {
            int id = ((Integer)key).intValue();
            LogManager.log("reportSCurrentLocationWithAddress id : " + id + "locationIdx : " + locationIdx + ", address : " + address, 2, false);
            CurrentLocationToPoiReceiver receiver = null;
            // Only the lookup holds the lock; handleAddressLocation runs outside it.
            synchronized(this.lock) {
               if(this.poiReceivers.indexOfKey(id) > -1) {
                  receiver = (CurrentLocationToPoiReceiver)this.poiReceivers.get(id);
               }
            }

            // A missing receiver or a false result drops the id from both poi structures.
            if(receiver == null || !receiver.handleAddressLocation(locationIdx, address)) {
               this.handleDeadPoiReceiver(id);
            }
         }
      } catch (Exception e) {
         LogManager.log("reportSCurrentLocationWithAddress " + e, 5, true);
      }

   }

   /**
    * Hands the places found for a fix to the receivers that asked for them with that fix.
    */
   public void reportPoi(PoiResult result) {
      ArrayList failed = new ArrayList();
      // Failures are gathered and removed after the loop for the same reason as in
      // removeDeadReceiver.
      for(Object item : this.receivers) {
         CurrentLocationReceiver receiver = (CurrentLocationReceiver)item;
         if(!receiver.handlePoi(result)) {
            failed.add(receiver);
         }
      }

      this.removeReceivers(failed);
   }

   public void reportAddress(Object key, Address address) {
      LogManager.log("reportAddress", 2, false);
      // Lookup goes through findReceiver, so only PendingIntent or ISLocationListener keys can
      // match.
      CurrentLocationReceiver receiver = this.findReceiver(key);
      if(receiver != null) {
         receiver.handleAddress(address);
      } else {
         LogManager.log("can\'t find a receiver with key [" + key + "]", 5, true);
      }

   }

   public boolean addReceiver(int accuracy, int timeout, boolean needAddress, boolean isSingleUpdate, Object client, String tag) {
      LogManager.log("addCurrentLocationReceiver", 2, false);
      if(client == null) {
         return false;
      } else {
         boolean result;
         try {
            // An existing PendingIntent record only gets its accuracy updated and counts as
            // success; an existing listener record is refused. Other client types never match in
            // findReceiver, so they always get a new record.
            CurrentLocationReceiver existing = this.findReceiver(client);
            if(existing != null) {
               if(client instanceof PendingIntent) {
                  LogManager.log("already exsit record! update accuracy", 2, true);
                  existing.setAccuracy(accuracy);
                  return true;
               }

               if(client instanceof ISLocationListener) {
                  LogManager.log("already exsit record!", 2, true);
                  return false;
               }
            }

            CurrentLocationReceiver receiver = new CurrentLocationReceiver(this, accuracy, timeout, client, needAddress, isSingleUpdate, tag);
            this.receivers.add(receiver);
            result = true;
         } catch (Exception e) {
            LogManager.log("addReceiver" + e.toString(), 5, true);
            result = false;
         }

         return result;
      }
   }

   public boolean addCurrentLocReceiver(int id, String packageName, ISCurrentLocListener listener) {
      LogManager.log("addCurrentLocReceiver", 2, false);

      boolean result;
      try {
         Iterator iterator = this.currentLocWrappers.iterator();

         // The loop scans the wrappers for the id and returns false on a match; the creation block
         // below runs once, when the scan ends without one.
         while(true) {
            UpdateRecord record;
            if(iterator.hasNext()) {
               record = (UpdateRecord)iterator.next();
               if(record.getRequest().getId() != id) {
                  continue;
               }

               LogManager.log("already exsit record!", 2, true);
               result = false;
               return result;
            }

            CurrentLocReceiver receiver = new CurrentLocReceiver(this, id, packageName);
            this.currentLocReceivers.add(receiver);
            if(receiver.getWrapper() != null) {
               receiver.getWrapper().remove();
            }

            receiver.setWrapper(new UpdateRecord(this, receiver));
            // The receiver and its wrapper are in place before the listener is linked;
            // registration's result is this call's result.
            result = this.registerCurrentLocListener(receiver, listener);
            break;
         }
      } catch (Exception e) {
         LogManager.log("addCurrentLocReceiver" + e.toString(), 5, true);
         result = false;
      }

      return result;
   }

   public boolean addPoiReceiver(PendingIntent pendingIntent, Location[] location) {
      boolean result = false;
      LogManager.log("addSCurrentLocationToPoiReceiver pendingIntent : " + pendingIntent + "location array length" + location.length, 2, false);

      try {
         int id;
         synchronized(this.lock) {
            // Id choice and both inserts happen under one lock, so poiIds and poiReceivers gain
            // the id together.
            id = this.generateNewId(this.poiIds);
            // If poiReceivers already holds the chosen id, that entry is removed and the request
            // is refused with id -1.
            if(this.poiReceivers.indexOfKey(id) < 0) {
               CurrentLocationToPoiReceiver receiver = new CurrentLocationToPoiReceiver(this, pendingIntent, location, id);
               this.poiReceivers.append(id, receiver);
               this.poiIds.add(Integer.valueOf(id));
            } else {
               LogManager.log("addSCurrentLocationToPoiReceiver already exist id : " + id, 5, true);
               this.poiReceivers.remove(id);
               id = -1;
            }
         }

         if(id > 0) {
            // The lookup request runs outside the lock; if it returns false both structures lose
            // the id again.
            result = this.locationFinder.requestLocationsToPoi(location, id);
            if(!result) {
               synchronized(this.lock) {
                  this.poiReceivers.remove(id);
                  this.poiIds.remove(Integer.valueOf(id));
               }
            }
         }
      } catch (Exception e) {
         LogManager.log("addSCurrentLocationToPoiReceiver" + e.toString(), 5, true);
      }

      return result;
   }

   public boolean setCallback(ClientListener cb) {
      boolean result = false;
      // Only the first callback set is kept; later calls return false and change nothing.
      if(this.callback == null) {
         this.callback = cb;
         result = true;
      }

      return result;
   }

   public boolean removeReceiver(Object key) {
      boolean result = false;
      // The receiver is looked up before the key type is checked; keys of any other type leave the
      // result false.
      CurrentLocationReceiver receiver = this.findReceiver(key);
      if(key instanceof PendingIntent) {
         PendingIntent intent = (PendingIntent)key;
         LogManager.log("removeReceiver PendingIntent : " + key, 2, true);

         try {
            if(this.receivers.remove(receiver)) {
               LogManager.log("removeReceiver : done", 2, true);
               // PendingIntent removals are reported through onClientDied.
               this.notifyCallbackRemoved(intent.toString());
               result = true;
            } else {
               LogManager.log("removeReceiver : receiver is null", 2, true);
            }
         } catch (Exception e) {
            LogManager.log("removeReceiver" + e.toString(), 5, true);
         }
      } else if(key instanceof ISLocationListener) {
         LogManager.log("removeReceiver listener" + (ISLocationListener)key, 2, true);

         try {
            if(this.receivers.remove(receiver)) {
               LogManager.log("removeReceiver : remove list done", 2, true);
            }

            // Listener removals are reported through onResult only when unlinkToDeath succeeds; if
            // no record matched, receiver is null, the dereference throws and the caught exception
            // leaves the result false.
            if(((ISLocationListener)receiver.client).asBinder().unlinkToDeath(receiver, 0)) {
               LogManager.log("removeReceiver : unlinkToDeath done", 2, true);
               this.notifyCallbackAdded(receiver.client.toString());
               result = true;
            } else {
               LogManager.log("removeReceiver : receiver is null", 2, true);
            }
         } catch (Exception e) {
            LogManager.log("removeReceiver" + e.toString(), 5, true);
         }
      }

      if(result) {
         // Only a successful removal is logged, as event type 2 with the receiver's tag.
         this.addEventLog(key.toString(), 2, receiver.tag);
      }

      return result;
   }

   public void clearClients() {
      // Drops every ClientRecord at once, without the permission check or receiver removal that
      // revokeIfDenied does.
      LogManager.log("location mode changed. clear client list size : " + this.clients.size(), 5, false);
      this.clients.clear();
   }

   public void reportCurrentLocation(Location location) {
      try {
         ArrayList failed = new ArrayList();
         Iterator iterator = this.currentLocWrappers.iterator();

         while(iterator.hasNext()) {
            // Receivers whose deliverLocation returns false go through removeCurrentLocReceivers,
            // which also unlinks them and releases their ids.
            UpdateRecord wrapper = (UpdateRecord)iterator.next();
            CurrentLocReceiver receiver = wrapper.getRequest();
            if(!receiver.deliverLocation(location)) {
               failed.add(receiver);
            }
         }

         this.removeCurrentLocReceivers(failed);
      } catch (Exception e) {
         LogManager.log("reportCurrentLocation" + e, 5, true);
      }

   }

   public boolean removeCurrentLocReceiver(int id) {
      LogManager.log("removeCurrentLocReceiver id = " + id, 2, true);

      try {
         CurrentLocReceiver receiver = null;
         Iterator it = this.currentLocWrappers.iterator();

         // The first wrapper whose receiver has this id wins.
         while(it.hasNext()) {
            UpdateRecord wrapper = (UpdateRecord)it.next();
            CurrentLocReceiver candidate = wrapper.getRequest();
            if(candidate != null && candidate.getId() == id) {
               receiver = candidate;
               break;
            }
         }

         if(receiver == null) {
            LogManager.log("removeCurrentLocReceiver : receiver is null", 2, true);
            return false;
         } else {
            // Unlike removeCurrentLocReceivers, this reports the listener object through onResult
            // and does not call notifyIdReleased.
            this.currentLocReceivers.remove(receiver);
            this.notifyCallbackAdded(receiver.getListener());
            receiver.getWrapper().remove();
            // Unlinking comes before setListener(null), which would leave no binder to unlink.
            receiver.getListener().asBinder().unlinkToDeath(receiver, 0);
            receiver.setListener((ISCurrentLocListener)null);
            LogManager.log("removeCurrentLocReceiver : disposeLocked", 2, true);
            return true;
         }
      } catch (Exception e) {
         LogManager.log("removeCurrentLocReceiver " + e, 5, true);
         return false;
      }
   }

   public void reportLocationTimeout() {
      try {
         ArrayList expired = new ArrayList();
         Iterator iterator = this.receivers.iterator();

         while(iterator.hasNext()) {
            CurrentLocationReceiver record = (CurrentLocationReceiver)iterator.next();
            // A false checkTimeout marks the receiver expired; expired ones are removed after the
            // loop.
            if(!record.checkTimeout()) {
               expired.add(record);
            }
         }

         this.removeReceivers(expired);
      } catch (Exception e) {
         LogManager.log("reportLocationTimeout " + e, 5, true);
         e.printStackTrace();
      }

   }

   /**
    * Returns one getAccuracy value per receiver whose client is a PendingIntent or
    * ISLocationListener; records with a null or other client are removed along the way, and
    * removeReceivers reports those through onClientDied.
    */
   public List getReceiverIds() {
      ArrayList idList = new ArrayList();
      ArrayList invalidRecords = new ArrayList();
      Iterator iterator = this.receivers.iterator();

      while(iterator.hasNext()) {
         CurrentLocationReceiver record = (CurrentLocationReceiver)iterator.next();
         if(record.client == null) {
            LogManager.log("receiver mClient is null", 5, true);
            invalidRecords.add(record);
         } else if((record.client instanceof PendingIntent) || (record.client instanceof ISLocationListener)) {
            idList.add(Integer.valueOf(record.getAccuracy()));
         } else {
            LogManager.log("receiver mClient is not set", 5, true);
            invalidRecords.add(record);
         }
      }

      this.removeReceivers(invalidRecords);
      return idList;
   }

   public int getReceiverCount() {
      return this.receivers.size();
   }

   public int getTrackingReceiverCount() {
      ArrayList invalidRecords = new ArrayList();
      LogManager.log("getRunningTrackingReceiverCount : mReceivers size : " + this.receivers.size(), 2, false);

      int count = 0;
      Iterator iterator = this.receivers.iterator();

      while(iterator.hasNext()) {
         CurrentLocationReceiver record = (CurrentLocationReceiver)iterator.next();
         // Null-client records are dropped after the loop and never counted, since null is no
         // ISLocationListener.
         if(record.client == null) {
            invalidRecords.add(record);
         }

         // Only listener clients count; PendingIntent receivers are left out of the total.
         if(record.client instanceof ISLocationListener) {
            LogManager.log("getRunningTrackingReceiverCount : add count Receiver using listener", 2, false);
            ++count;
         }
      }

      this.removeReceivers(invalidRecords);
      return count;
   }

   public boolean isPositioningActive() {
      boolean result = false;
      Iterator iterator = this.receivers.iterator();

      while(iterator.hasNext()) {
         CurrentLocationReceiver record = (CurrentLocationReceiver)iterator.next();
         // True once any receiver has a getTimeout of 3 or more; an empty list gives false.
         if(record.getTimeout() >= 3) {
            result = true;
            break;
         }
      }

      LogManager.log("checkActivePositioning : " + result, 2, true);
      return result;
   }
}
