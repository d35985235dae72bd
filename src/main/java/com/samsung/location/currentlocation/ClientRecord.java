/*
 * Tracks one calling app by id, uid and package inside a LocationReceiverManager, and withdraws
 * what that app registered once its location permission check fails. revokeIfDenied reads and
 * edits the owner's receivers, currentLocReceivers and clients lists directly, so it shares their
 * state with the manager. equals is what the owner's contains and remove calls use to find a
 * record.
 */
package com.samsung.location.currentlocation;

import java.util.ArrayList;
import java.util.Iterator;

import com.samsung.location.lib.LogManager;

class ClientRecord {
   final LocationReceiverManager owner;
   private int id;
   private int uid;
   private String packageName;


   ClientRecord(LocationReceiverManager owner, int id, int uid, String packageName) {
      this.owner = owner;
      this.id = -1;
      this.uid = -1;
      this.packageName = null;
      this.id = id;
      this.uid = uid;
      this.packageName = packageName;
   }

   private int getId() {
      return this.id;
   }

   final int getUid() {
      return this.uid;
   }

   private String getPackageName() {
      return this.packageName;
   }

   public void revokeIfDenied() {
      // Any result from checkLocationPermission other than 2 takes the revoke path; a result of 2
      // leaves the record and its receivers untouched.
      if(this.owner.permissionChecker.checkLocationPermission(this.id, this.uid) != 2) {
         LogManager.log("location permission denied : " + this.packageName, 5, false);
         if(this.packageName != null) {
            ArrayList records = new ArrayList();
            Iterator it = this.owner.receivers.iterator();

            while(it.hasNext()) {
               CurrentLocationReceiver receiver = (CurrentLocationReceiver)it.next();
               // Receivers are matched by tag, so every CurrentLocationReceiver whose tag is this
               // package name is withdrawn, whatever id registered it.
               if(this.packageName.equals(receiver.getTag())) {
                  records.add(receiver);
               }
            }

            this.owner.removeReceivers(records);
            ArrayList currentRecords = new ArrayList();
            Iterator it1 = this.owner.currentLocReceivers.iterator();

            while(it1.hasNext()) {
               CurrentLocReceiver record = (CurrentLocReceiver)it1.next();
               if(this.packageName.equals(record.getPackageName())) {
                  currentRecords.add(record);
               }
            }

            this.owner.removeCurrentLocReceivers(currentRecords);
         }

         // Event type 10 equals LocationReceiverManager.EVENT_PERMISSION_DENIED.
         this.owner.addEventLog(Integer.valueOf(this.uid), 10, this.packageName);
         this.owner.clients.remove(this);
         // onResultUpdate(null, false) fires only when this removal leaves the client list empty.
         if(this.owner.clients.size() == 0) {
            this.owner.callback.onResultUpdate((Object)null, false);
         }

      }
   }

   @Override
   public boolean equals(Object obj) {
      if(obj != null && this.packageName != null && obj instanceof ClientRecord) {
         ClientRecord record = (ClientRecord)obj;
         // A record whose id or uid is -1, or whose packageName is null, never equals any record,
         // so addClient adds it again on each call and clients.remove cannot match it.
         if(this.id != -1 && record.getId() != -1 && this.uid != -1 && record.getUid() != -1 && this.id == record.getId() && this.uid == record.getUid() && this.packageName.equals(record.getPackageName())) {
            return true;
         }
      }

      return false;
   }
}
