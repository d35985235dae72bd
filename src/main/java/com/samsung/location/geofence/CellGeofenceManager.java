/*
 * Runs cell-based geofencing in one of two modes. In modem mode calls go through the
 * ISLocationCellInterface. In AP mode, when that interface is null, the manager listens to
 * TelephonyManager cell changes itself and hands cell states to GeofenceReceiverManager. Geofence
 * ids move through three lists: pendingIds holds ids asked for before a modem session started,
 * enabledIds the active geofences, collectingIds those whose cells are being gathered. In modem
 * mode startCellGeofence must set started before adds and enables reach the modem, and it replays
 * pendingIds. More than 30 active receivers make addCellGeofence switch for good to AP mode.
 */
package com.samsung.location.geofence;

import static com.samsung.location.lib.LocationMessageHandler.MSG_CONFIRM_CELL_DB;

import android.content.Context;
import android.os.RemoteException;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.samsung.location.ISLocationCellInterface;
import com.samsung.location.SLocationService;
import com.samsung.location.lib.CellState;
import com.samsung.location.lib.LocationMessageHandler;
import com.samsung.location.lib.LocationTracker;
import com.samsung.location.lib.LogManager;
import com.samsung.location.lib.SecureDBManager;

import java.util.ArrayList;
import java.util.List;

public class CellGeofenceManager
{
  public static final int MODE_AP = 1;
  public static final int MODE_MODEM = 0;
  public static final int STATE_OFF = 0;
  public static final int STATE_ON = 1;
  private static final int ACTION_DISABLE = 2;
  private static final int ACTION_ENABLE = 1;
  private static CellGeofenceManager instance = null;
  private static final int INIT_START = 1;
  private static final int INIT_STOP = 2;
  private GeofenceReceiverManager receiverManager;
  private SecureDBManager cellStore;
  private LocationTracker locationTracker;
  private ISLocationCellInterface cellInterface = null;
  private TelephonyManager telephony = null;

  private boolean supported = true;
  /**
   * Ids whose cell data is being gathered; in AP mode a non-empty list keeps the telephony
   * listener on and lets handleCellLocation run.
   */
  private ArrayList collectingIds = new ArrayList();
  /**
   * Ids asked for while no session had started; flushPendingIds replays them in order. Duplicates
   * are kept.
   */
  private ArrayList pendingIds = new ArrayList();
  private List enabledIds = new ArrayList();
  /**
   * AP-mode cell infos for enabledIds, rebuilt with getCellInfos each time enabledIds changes.
   */
  private List cachedCells = new ArrayList();
  private boolean started = false;
  private Context context;
  private PhoneStateListener cellListener = new CellLocationListener(this);

  LocationMessageHandler handler;

  private CellGeofenceManager(Context context, ISLocationCellInterface iface)
  {
    this.context = context;
    cellInterface = iface;
    // Modem mode: started stays false until startCellGeofence succeeds.
    if (cellInterface != null) {
      LogManager.log("modem cell geofence available", 2, false);
      LogManager.startWriterThread();
    } else if (supported) {
      LogManager.log("AP cell geofence available", 2, false);
      // "phone" is the Context.TELEPHONY_SERVICE name. AP mode needs no init call, so it counts as
      // started at once.
      telephony = ((TelephonyManager)this.context.getSystemService("phone"));
      started = true;

      cellInterface = null;
    }
    receiverManager = GeofenceReceiverManager.getInstance();
    cellStore = SecureDBManager.peekInstance();
    locationTracker = LocationTracker.getInstance(null);
    handler = LocationMessageHandler.getInstance();
  }

  public static CellGeofenceManager getInstance() {
    return instance;
  }

  /**
   * Returns null at feature level 10. Otherwise the first call builds the instance, and later
   * calls return it and ignore their arguments.
   */
  public static CellGeofenceManager createInstance(Context context, ISLocationCellInterface iface)
  {
    if (SLocationService.feature_level == 10)
    {
      LogManager.log("slocation feature_level == 10", 2, true);
      return null;
    }if (instance != null)
      return instance;
    instance = new CellGeofenceManager(context, iface);
    return instance;
  }

  /**
   * Only false acts, and only while the modem runs the cell geofences. It drops the modem
   * interface for good, stores 0 for each enabled id, and clears enabledIds so AP mode rebuilds
   * its own list. AP mode counts as started at once, as in the constructor.
   */
  private void switchToAp(boolean reason)
  {
    if (!reason && cellInterface != null) {
      cellInterface = null;
      LogManager.log("modem cell disable / AP cell geofence enable", 2, false);
      telephony = ((TelephonyManager)context.getSystemService("phone"));
      started = true;
      for (Integer geofenceId : (List<Integer>) enabledIds) {
        cellStore.putGeofenceCellDbInfo(geofenceId, 0);
      }
      enabledIds.clear();
    }
  }

  /**
   * Runs only after started is true, so the add and enable calls go straight through instead of
   * appending to pendingIds while it is iterated.
   */
  private void flushPendingIds() {
    for (Integer id : (ArrayList<Integer>) pendingIds) {
      addCellGeofence(id);
      if (receiverManager.getReceiverLevel(id) >= 3) {
        enableCellGeofence(id);
      }
    }
    pendingIds.clear();
  }

  public void queueCellGeofence(int geofenceId) {
    if (!isSupported()) {
      return;
    }
    pendingIds.add(Integer.valueOf(geofenceId));
  }

  public void handleCellLocation(CellLocation location) {
    // AP mode only, and only while something needs cells: enabled geofences with cached cells, or
    // an active collection.
    if ((cellInterface == null) && ((cachedCells.size() != 0) || (collectingIds.size() != 0)))
    {
      CellLocation cellLocation = location;
      if (cellLocation == null) {
        // A null argument falls back to the phone's current cell.
        cellLocation = telephony.getCellLocation();
      }
      try
      {
        int cid = -1;
        if (cellLocation != null) {
          if ((cellLocation instanceof GsmCellLocation)) {
            cid = ((GsmCellLocation)cellLocation).getCid();
          } else if ((cellLocation instanceof CdmaCellLocation)) {
            cid = ((CdmaCellLocation)cellLocation).getBaseStationId();
          }

        }

        CellState state = new CellState(telephony.getNetworkType(), cid);
        // Only a positive cell id with a non-zero status is forwarded. Example: a GSM cell whose
        // id is unknown reports -1 and is dropped.
        if ((cid > 0) && (state.getStatus() != 0))
          receiverManager.handleCellLocation(state);
      }
      catch (Exception e)
      {
        LogManager.log("handleCellLocation got exception" + e, 2, true);
      }
    }
  }

  public void syncCellGeofence2(List pending, List enbaled)
  {
    // Modem mode only; isAvailable may start the session first. Both Integer lists are copied into
    // int arrays, passed with their lengths.
    if (!isAvailable()) {
      return;
    }
    if (cellInterface == null) {
      return;
    }
    LogManager.log("syncCellGeofence(" + pending + ")", 2, false);
    int[] check = new int[pending.size()];
    int[] check2 = new int[enbaled.size()];

    for (int index = 0; index < pending.size(); ++index) {
      check[index] = ((Integer)pending.get(index)).intValue();
      LogManager.log("syncCellGeofence : " + check[index], 2, false);
    }
    if (enbaled.size() > 0)
    {
      for (int index = 0; index < enbaled.size(); ++index) {
        check2[index] = ((Integer)enbaled.get(index)).intValue();
        LogManager.log("syncCellGeofence enbaled list: " + check2[index], 2, false);
      }
    }
    try
    {
      cellInterface.syncCellGeofence(check, check.length, check2, check2.length);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  public boolean startCellGeofence() {
    // Needs the modem interface, no running session, at least one active receiver and a mobile
    // data connection. In AP mode it always returns false, since the interface is null.
    if ((!supported) || (cellInterface == null) || (started) || (receiverManager.countActiveReceivers() == 0) || (!locationTracker.isMobileDataConnected()))
    {
      return false;
    }
    LogManager.log("startCellGeofence", 2, false);
    try {
      cellInterface.initCellGeofence(1);
      started = true;
      flushPendingIds();
    }
    catch (Exception e) {
      LogManager.log("startCellGeofence got exception" + e, 2, true);
    }
    // False when initCellGeofence threw and started stayed false.
    return started;
  }

  public boolean addCellGeofence(int geofenceId) {
    if (!supported)
    {
      return false;
    }
    // Past 30 active receivers the work moves to AP mode; switchToAp acts only once, while the
    // modem interface is still set.
    if (receiverManager.countActiveReceivers() > 30) {
      LogManager.log("modem cell geofence max!!", 2, false);
      switchToAp(false);
    }
    // With no session and a failed start the id is queued and false is returned; startCellGeofence
    // replays it later.
    if ((!started) && (!startCellGeofence())) {
      pendingIds.add(Integer.valueOf(geofenceId));
    } else {
      if (cellInterface == null) {
        LogManager.log("skip addCellGeofence : AP cell running", 2, false);
        // AP mode needs no per-id add, because its cells come from the receiver manager.
        return true;
      }
      if (receiverManager.isExcluded(geofenceId)) {
        LogManager.log("skip addCellGeofence : blacklist", 2, false);
        return false;
      }
      LogManager.log("addCellGeofence ID = " + geofenceId, 2, false);
      try {
        // True only when the modem call did not throw.
        cellInterface.addCellGeofence(geofenceId); return true;
      } catch (RemoteException e) {
        LogManager.log("addCellGeofence got exception" + e, 2, true);
      }
    }
    return false;
  }

  public void stopCellGeofence()
  {
    // Modem mode only. Sends INIT_STOP and drops enabled and collecting ids; pendingIds are kept.
    // On RemoteException nothing changes.
    if ((!supported) || (cellInterface == null)) {
      return;
    }
    LogManager.log("stopCellGeofence", 2, false);
    try {
      cellInterface.initCellGeofence(2);
      started = false;
      enabledIds.clear();
      collectingIds.clear();
    }
    catch (RemoteException e)
    {
      LogManager.log("stopCellGeofence got exception" + e, 2, true);
    }
  }

  public void enableCellGeofence(int geofenceId) {
    if (!supported)
    {
      return;
    }
    // Check order matters: an already enabled id is a no-op, a not-started session queues the id,
    // and an id still collecting is left alone without being queued.
    if (enabledIds.contains(Integer.valueOf(geofenceId))) {
      return;
    }
    if ((!started) && (!startCellGeofence())) {
      pendingIds.add(Integer.valueOf(geofenceId));
      return;
    }
    if (collectingIds.contains(Integer.valueOf(geofenceId))) {
      return;
    }
    if (receiverManager.isExcluded(geofenceId)) {
      LogManager.log("skip enableCellGeofence : blacklist", 2, false);
      return;
    }
    LogManager.log("enableCellGeofence ID = " + geofenceId, 2, false);
    // Added before the call so that the AP cache rebuild includes it; a modem failure takes it
    // back out.
    enabledIds.add(Integer.valueOf(geofenceId));
    if (cellInterface == null)
      cachedCells = receiverManager.getCellInfos(enabledIds);
    else
      try {
        // Value 1 matches ACTION_ENABLE.
        cellInterface.enableCellGeofence(geofenceId, 1);
      }
      catch (RemoteException e)
      {
        LogManager.log("enableCellGeofence got exception" + e, 2, true);
        e.printStackTrace();
        if (enabledIds.contains(Integer.valueOf(geofenceId)))
          enabledIds.remove(enabledIds.indexOf(Integer.valueOf(geofenceId)));
      }
  }

  public void handleCellEnable() {
    LogManager.log("handleCellEnable", 4, false);

    // Retries the session start; the result is ignored.
    startCellGeofence();
  }

  public void disableCellGeofence(int geofenceId) {
    if (!isAvailable()) {
      return;
    }
    if (!enabledIds.contains(Integer.valueOf(geofenceId))) {
      return;
    }
    LogManager.log("disableCellGeofence ID = " + geofenceId, 2, false);
    enabledIds.remove(enabledIds.indexOf(Integer.valueOf(geofenceId)));
    if (cellInterface == null)
      cachedCells = receiverManager.getCellInfos(enabledIds);
    else
      try {
        // Value 2 matches ACTION_DISABLE, and the modem session stops once the last enabled id is
        // gone.
        cellInterface.enableCellGeofence(geofenceId, 2);
        if (enabledIds.size() == 0)
          stopCellGeofence();
      }
      catch (RemoteException e)
      {
        LogManager.log("disableCellGeofence got exception" + e, 2, true);
        e.printStackTrace();
        // The modem still has it enabled, so a later disable is sent again.
        enabledIds.add(Integer.valueOf(geofenceId));
      }
  }

  public void startCollectCell(int geofenceId) {
    if (!isAvailable())
    {
      return;
    }if (collectingIds.contains(Integer.valueOf(geofenceId))) {
      LogManager.log("Already collecting cell for this id", 2, false);
      return;
    }
    if (receiverManager.isExcluded(geofenceId)) {
      LogManager.log("skip startCollectCell : blacklist", 2, false);
      return;
    }
    try {
      LogManager.log("startCollectCell ID = " + geofenceId, 2, false);
      // Added before the listener starts so that handleCellLocation sees a non-empty list; any
      // exception removes it again.
      collectingIds.add(Integer.valueOf(geofenceId));
      if (cellInterface == null) {
        LogManager.log("cell listener start", 2, false);
        // 16 is PhoneStateListener.LISTEN_CELL_LOCATION.
        telephony.listen(cellListener, 16);
      } else {
        cellInterface.startCollectCell(geofenceId);

        // Posts MSG_CONFIRM_CELL_DB for this id one minute later; stopCollectCell removes it.
        handler.sendMessageDelayed(handler.obtainMessage(MSG_CONFIRM_CELL_DB, Integer.valueOf(geofenceId)), 60000L);
      }
    }
    catch (Exception e) {
      LogManager.log("startCollectCell got exception" + e, 2, true);
      e.printStackTrace();
      collectingIds.remove(Integer.valueOf(geofenceId));
    }
  }

  public boolean isAvailable() {
    if (!supported) return false;

    // True when a session is running. In modem mode without one, it tries startCellGeofence and
    // then reports started. Example: AP mode is started from the constructor, so it is always true
    // there.
    if (started)
    {
      return true;
    }if ((cellInterface != null) && (!startCellGeofence()))
    {
      return false;
    }if (!supported) return false;

    if (started)
    {
      return true;
    }return false;
  }

  public void stopCollectCell(int geofenceId) {
    if (!isAvailable()) {
      return;
    }
    if (collectingIds.contains(Integer.valueOf(geofenceId)))
      try {
        LogManager.log("stopCollectCell ID = " + geofenceId, 2, false);
        // Removed before the remote call, so a failed modem call still drops the id locally.
        collectingIds.remove(collectingIds.indexOf(Integer.valueOf(geofenceId)));
        if (cellInterface == null) {
          cachedCells = receiverManager.getCellInfos(enabledIds);
          if (collectingIds.size() == 0) {
            LogManager.log("cell listener stop", 2, false);
            // 0 is LISTEN_NONE; the listener stops only when no collection is left.
            telephony.listen(cellListener, 0);
          }
        } else {
          cellInterface.stopCollectCell(geofenceId);

          handler.removeMessages(MSG_CONFIRM_CELL_DB, Integer.valueOf(geofenceId));
        }
      }
      catch (Exception e)
      {
        LogManager.log("stopCollectCell got exception" + e, 2, true);
        e.printStackTrace();
      }
  }

  public boolean isSupported()
  {
    return supported;
  }

  public void deleteCellGeofence(int geofenceId) {
    // Modem mode only. It stops any collection before removing the geofence; enabledIds is not
    // touched.
    if ((!isAvailable()) || (cellInterface == null)) {
      return;
    }
    LogManager.log("deleteCellGeofence ID = " + geofenceId, 2, false);
    stopCollectCell(geofenceId);
    try {
      cellInterface.removeCellGeofence(geofenceId);
    } catch (Exception e) {
      LogManager.log("deleteCellGeofence got exception" + e, 2, true);
      e.printStackTrace();
    }
  }

  public boolean isStarted() {
    return started;
  }

  public boolean hasTelephony() {
    return telephony != null;
  }

  public boolean isCollecting(int id) {
    return collectingIds.contains(Integer.valueOf(id));
  }

  public boolean hasCellData(int id) {
    int count = 0;
    if (isAvailable()) {
      if (cellInterface == null)
        count = receiverManager.checkCellDbExist(id);
      else
        count = cellStore.getCellDbExist(id);
    }
    // Only a count of exactly 1 counts as having data. AP mode asks receiverManager, modem mode
    // asks cellStore.
    return count == 1;
  }

  public void confirmCellDbExist(int id)
  {
    LogManager.log("confirmCellDBExist " + id, 2, false);
    // Stores 1 only when the id is still collecting in modem mode, so an id whose collection has
    // stopped by then is skipped.
    if ((collectingIds.contains(Integer.valueOf(id))) && 
      (cellInterface != null))
      cellStore.putGeofenceCellDbInfo(id, 1);
  }
}
