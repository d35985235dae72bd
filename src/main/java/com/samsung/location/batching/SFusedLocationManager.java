/*
 * Coordinates batched location requests with the fused location hardware through one shared
 * instance. startBatching registers a listener with the receiver registry under a generated id,
 * tracks the id in idList and starts a hardware batch whose id is offset by ID_FOR_AVOIDENCE.
 * stopBatching undoes both steps, and the internal callback calls it with a dead listener's id. A
 * separate hardware batch under SLOCATION_BATCH_ID follows the registry's minimum period; provider
 * status changes and option updates start, stop or update it. setFusedLocationHardware must run
 * before initialize for the supported batch size to be read.
 */
package com.samsung.location.batching;

import static com.samsung.location.lib.LocationMessageHandler.MSG_REQUEST_TIMEOUT;

import android.hardware.location.IFusedLocationHardware;
import android.os.RemoteException;

import com.samsung.location.ISLocationListener;
import com.samsung.location.SLocationService;
import com.samsung.location.lib.LocationMessageHandler;
import com.samsung.location.lib.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to manage batching on the fused location hardware.
 */

public class SFusedLocationManager {

  static String TAG = "SFusedLocationManager";
  /**
   * Registry ids batching through this manager, held as boxed Integers. While it is empty, status
   * changes do nothing and batch requests return -1.
   */
  private List idList = new ArrayList();
  private ReceiverRegistry requestManager;
  private IFusedLocationHardware mFlpHardware;
  private LocationMessageHandler mSHandler;
  private static SFusedLocationManager fusedManager = null;
  private boolean isGPSon = false;
  
  /**
   * Last minimum period read from the registry, -1 until one is read. updateBatchingOptions
   * compares against it so that an unchanged minimum causes no hardware call.
   */
  private int realPeriod = -1;
  /**
   * Stays -1 when initialize had no hardware or the query threw, and requestBatchOfLocations then
   * returns -1.
   */
  private int batchSize = -1;
  private static final int SLOCATION_BATCH_ID = 1;
  /**
   * Added to registry ids to form hardware batch ids, so registry id 3 becomes hardware id 10003.
   */
  private static final int ID_FOR_AVOIDENCE = 10000;

  private InternalFusedCallback mInternalCallback = new InternalFusedCallback(this);

  private SFusedLocationManager() {
  }
  
  public void handleProviderStatusChanged(boolean gpsOn, boolean gotLocations) {
    LogManager.logWithTag(TAG, "SFusedLocationManager.handleProviderStatusChanged", 2, false);

    isGPSon = gpsOn;

    if (mFlpHardware != null) {

      if(idList.size() == 0) {
        return;
      }

      if(gotLocations == true){
        // A non-positive minimum period leaves the hardware untouched.
        realPeriod = requestManager.getMinPeriod();

        if(realPeriod > 0) {

          try {
            
            // With GPS on, the shared batch restarts with the current minimum period. With GPS
            // off, it is stopped.
            if(isGPSon) {
              SFusedBatchOptions mBatchingOptions = new SFusedBatchOptions(realPeriod);
              LogManager.logWithTag(TAG, "batching started : " + mBatchingOptions, 2, true);
              mFlpHardware.startBatching(SLOCATION_BATCH_ID, mBatchingOptions); 
            } else {
              LogManager.logWithTag(TAG, "Batching stopped", 2, true);
              mFlpHardware.stopBatching(SLOCATION_BATCH_ID); 
            }

          } catch (RemoteException e) {
            LogManager.logWithTag(TAG, "handleProviderStatusChanged got exception" + e, 2, true);
            e.printStackTrace();
          }
        }
      }
    }
  }

  public void handleRequestLocationsTimeout() {
    LogManager.logWithTag(TAG, "SFusedLocationManager.handleRequestLocationsTimeout", 2, true);

    if (mFlpHardware == null){
      LogManager.logWithTag(TAG, "mFlpHardware is null", 2, true);
      return;
    }

    requestManager.dispatchLocations(null);
  }

  public void initialize() {
    requestManager = ReceiverRegistry.getInstance();
    mSHandler = LocationMessageHandler.getInstance();
    requestManager.setCallback(mInternalCallback);

    try{
      if (mFlpHardware != null){
        // batchSize is assigned only here and in requestBatchOfLocations, which requires it to be
        // something other than -1.
        batchSize = mFlpHardware.getSupportedBatchSize();
        LogManager.logWithTag(TAG, "supported batch size :" + batchSize, 2, true);
      } else {
        LogManager.logWithTag(TAG, "mFlpHardware is null", 2, true);
      }
    } catch (Exception e) {
      LogManager.logWithTag(TAG, "sflm initialize got exception" + e, 5, true);
    }
    
	LogManager.startBatchingKml();
  }

  public static SFusedLocationManager getInstance() {

    // At feature level 10 no manager is created and callers receive null.
    if(SLocationService.feature_level == 10) {
      LogManager.log("slocation feature_level == 10", 2, true);
      return null;
    }

    LogManager.logWithTag(TAG, "SFusedLocationManager.getInstance", 2, false);
    if (fusedManager == null) {
      fusedManager = new SFusedLocationManager();
    }
    return fusedManager;
  }

  public int requestBatchOfLocations() {
    LogManager.logWithTag(TAG, "SFusedLocationManager.requestBatchOfLocations", 2, true);

    if (mFlpHardware == null){
      LogManager.logWithTag(TAG, "mFlpHardware is null", 2, true);
      return -1;
    }

    int ret = -4;
    if(idList.size() == 0) {
      return -1; 
    }

    try {
      // Re-reads the size on each request, then posts MSG_REQUEST_TIMEOUT 3000 ms later.
      if(batchSize != -1){
        batchSize = mFlpHardware.getSupportedBatchSize();
        LogManager.logWithTag(TAG, "supported batch size :" + batchSize, 2, true);
        mFlpHardware.requestBatchOfLocations(batchSize);
        mSHandler.sendMessageDelayed(mSHandler.obtainMessage(MSG_REQUEST_TIMEOUT), 3000);
        ret = 0;
      } else  ret = -1;

    } catch (Exception e) {
      LogManager.logWithTag(TAG, "requestBatchOfLocations got exception" + e, 2, true);
      ret = -4;

    }

    return ret;

  }

  public void setFusedLocationHardware(IFusedLocationHardware flpHardware) {
    mFlpHardware = flpHardware;
    LogManager.logWithTag(TAG, "SFusedLocationManager.setFusedLocationHardware", 2, false);
  }

  public int startBatching(int maxPower, ISLocationListener callback) {
    LogManager.logWithTag(TAG, "SFusedLocationManager.startBatching", 2, true);
    if (mFlpHardware == null) {
      LogManager.logWithTag(TAG, "mFlpHardware is null", 2, true);
      return -1;
    }

    // maxPower becomes the batch period in seconds through SFusedBatchOptions, so zero or negative
    // values return -2.
    if(maxPower <= 0) {
      LogManager.logWithTag(TAG, "period is invalid", 2, true);
      return -2;
    }

    int ret = -4;

    int id = -1;
    try {
      id = requestManager.generateId(idList);
      // If the registry rejects the receiver, -4 is returned and nothing is tracked.
      if (!requestManager.addLocationReceiver(id, callback, maxPower)) {
        return ret;
      }

      if(!idList.contains(id)){
        idList.add(id); 
      }

      LogManager.logWithTag(TAG, "startBatching id : " + id, 2, true);

      SFusedBatchOptions mBatchingOptions;
      // Even values request a callback per fix, and odd values request a wakeup on a full FIFO.
      // For example, 60 gets the fix flag and 61 the FIFO flag.
      if(maxPower%2==0){
        mBatchingOptions = new SFusedBatchOptions(maxPower,true);
      }
      else{
        mBatchingOptions = new SFusedBatchOptions(maxPower,false);
      }

      LogManager.logWithTag(TAG, "batching started : " + mBatchingOptions, 2, true);
      mFlpHardware.startBatching(id + ID_FOR_AVOIDENCE, mBatchingOptions);

      ret = id;
    } catch (Exception e) {
      LogManager.logWithTag(TAG, "startBatching got exception" + e, 2, true);
      ret = -4;

      // Rolls back the registration and the tracked id when the hardware start throws.
      if(id > 0){
        requestManager.removeReceiver(id);

        if(idList.contains(id)){
          // Integer.valueOf selects remove(Object); remove(int) would treat the id as an index.
          idList.remove(Integer.valueOf(id));
        }
      }
    }

    return ret;
  }

  public int stopBatching(int id) {

    LogManager.logWithTag(TAG, "SFusedLocationManager.stopBatching", 2, true);
    if (mFlpHardware == null) {
      LogManager.logWithTag(TAG, "mFlpHardware is null", 2, true);
      return -1;
    }

    int ret = -4;

    try {
	
      // The hardware batch is stopped only for an id the registry actually removed. An unknown id
      // still returns 0.
      if(requestManager.removeReceiver(id) == true){
        if(idList.contains(id)){
          idList.remove(Integer.valueOf(id));
        }

        LogManager.logWithTag(TAG, "stopBatching id : " + id, 2, true);
        mFlpHardware.stopBatching(id + ID_FOR_AVOIDENCE);
      }

      ret = 0;
    } catch (Exception e) {
      LogManager.logWithTag(TAG, "stopBatching got exception" + e, 2, true);
      ret = -4;
    }

    return ret;
  }

  public int updateBatchingOptions(int id, int maxPower) {
    LogManager.logWithTag(TAG, "SFusedLocationManager.updateBatchingOptions id:" + id, 2, true);
	
    if (mFlpHardware == null) {
      LogManager.logWithTag(TAG, "mFlpHardware is null", 2, true);
      return -1;
    }

    if(maxPower <= 0) {
      LogManager.logWithTag(TAG, "period is invalid", 2, true);
      return -2;
    }

    int ret = -4;

    try {
      requestManager.setPeriod(id, maxPower);

      if(realPeriod != requestManager.getMinPeriod()) {
        realPeriod = requestManager.getMinPeriod();
		
        // A non-positive minimum stops the shared batch and returns -4.
        if(realPeriod <= 0) {
          LogManager.logWithTag(TAG, "Batching stopped", 2, true);
          mFlpHardware.stopBatching(SLOCATION_BATCH_ID); 
          return ret;
        }

        SFusedBatchOptions mBatchingOptions = new SFusedBatchOptions(realPeriod);

        LogManager.logWithTag(TAG, "updateBatchingOptions : " + mBatchingOptions, 2, true);
        // This updates the shared SLOCATION_BATCH_ID batch, not the per-listener batch that
        // startBatching started.
        mFlpHardware.updateBatchingOptions(SLOCATION_BATCH_ID, mBatchingOptions);
      }

      ret = 0;
    } catch (Exception e) {
      LogManager.logWithTag(TAG, "updateBatchingOptions got exception" + e, 2, true);

    }

    return ret;
  }

}
