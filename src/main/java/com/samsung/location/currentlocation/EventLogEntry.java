/*
 * Captures one manager event with the moment it was made and renders it as a single text line for
 * LocationReceiverManager.dump.
 */
package com.samsung.location.currentlocation;

import com.samsung.location.lib.LogManager;

class EventLogEntry {
   private String creationTime;
   private String client;
   private int eventType;
   private String packageName;


   public EventLogEntry(String client, int eventType, String packageName) {
      // The timestamp is fixed here, so it records when addEventLog ran.
      this.creationTime = LogManager.getCurrentTimestamp();
      this.client = client;
      this.eventType = eventType;
      this.packageName = packageName;
   }

   @Override
   public String toString() {
      return "time= " + this.creationTime + " client=" + this.client + " eventType=" + this.eventType + " packageName=" + this.packageName;
   }
}
