package com.samsung.location.batching;

import android.os.Binder;

import com.samsung.location.lib.LogManager;

class InternalFusedCallback implements FusedCallback {
  final SFusedLocationManager manager;
  
  InternalFusedCallback(SFusedLocationManager manager) {
    this.manager = manager;
  }

  @Override
  public void onResult(Object result) {
    // Resets the calling identity so the following calls run as this process, until the
    // restore below.
    final long identity = Binder.clearCallingIdentity();
    try {
      // result is the id of the client whose listener died.
      int id = (Integer)result;
      
      LogManager.logWithTag(SFusedLocationManager.TAG, "ListenerDied!!" + id, 5, true);
      
      manager.stopBatching(id);
    } finally {
      Binder.restoreCallingIdentity(identity);
    }
  }
  @Override
  public void onResultUpdate(Object result, boolean destroy) {
  }
}
