/*
 * Holds one current-location request: its id, package, ISCurrentLocListener and the UpdateRecord
 * wrapper through which the manager's currentLocWrappers reach it. As a binder death recipient it
 * cleans up when the listener's process dies, removing its wrapper and reporting the id as
 * released through the owner.
 */
package com.samsung.location.currentlocation;

import android.location.Location;
import android.os.IBinder;

import com.samsung.location.ISCurrentLocListener;
import com.samsung.location.lib.LogManager;

class CurrentLocReceiver implements IBinder.DeathRecipient {
   final LocationReceiverManager owner;
   private ISCurrentLocListener listener;
   private UpdateRecord wrapper;
   private String packageName;
   private int id;


   CurrentLocReceiver(LocationReceiverManager owner, int id, String packageName) {
      this.owner = owner;
      this.id = id;
      this.packageName = packageName;
   }

   public UpdateRecord getWrapper() {
      return this.wrapper;
   }

   public void setListener(ISCurrentLocListener listener) {
      this.listener = listener;
   }

   public void setWrapper(UpdateRecord wrapper) {
      this.wrapper = wrapper;
   }

   public boolean deliverLocation(Location location) {
      boolean result = false;

      try {
         // Any exception from the remote call, including one from a null listener, makes this
         // return false, and the manager's report path then removes the receiver.
         this.listener.onCurrentLocation(location);
         result = true;
      } catch (Exception e) {
         // a failed delivery is reported through the return value
      }

      return result;
   }

   public ISCurrentLocListener getListener() {
      return this.listener;
   }

   @Override
   public void binderDied() {
      LogManager.log("SCurrent Location listener died : " + this.id, 5, true);
      // Assumes both listener and wrapper are set, as addCurrentLocReceiver arranges before the
      // death link is made.
      this.getListener().asBinder().unlinkToDeath(this, 0);
      this.wrapper.remove();
      this.owner.notifyIdReleased(this.id);
   }

   public int getId() {
      return this.id;
   }

   public String getPackageName() {
      return this.packageName;
   }
}
