/*
 * Routes location, cell, Wi-Fi, Bluetooth-list, GPS-hardware and permission events to the geofence
 * receivers held in receiverHolders, each wrapping one GeofenceReceiver, and removes any receiver
 * whose handler returns false. Removals pass through removeReceivers, which also clears
 * activeReceivers and excludedIds, disposes the holder and reports onResult through the single
 * CellGeofenceCallback. create must succeed before getInstance returns anything, and setCallback
 * must run before any event can remove a receiver. When there are more running geo point fences
 * than a caller allows, selectTopReceivers stands in for the rest with one virtual fence under
 * VIRTUAL_FENCE_ID. handleLocation moves that fence into or out of its radius.
 */
package com.samsung.location.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.samsung.location.SLocationService;
import com.samsung.location.lib.CellState;
import com.samsung.location.lib.LocationTracker;
import com.samsung.location.lib.LogManager;
import com.samsung.location.lib.SecureDBManager;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Singleton that tracks geofence receivers through their ReceiverHolder entries and removes them
 * as location, cell, wifi and MCC reports come in. Type-specific scans filter on getType() or the
 * type field and on status thresholds, mostly status >= 3.
 */
public class GeofenceReceiverManager {

    /**
     * STATE_* values are written as fence directions with setDirection.
     */
    public static final int STATE_DWELLING = 3;
    public static final int STATE_ERROR = 4;
    public static final int STATE_IDLE = 0;
    public static final int STATE_INSIDE = 1;
    public static final int STATE_OUTSIDE = 2;
    public static final int LEVEL_HIGH = 7;
    public static final int LEVEL_LOW = 5;
    public static final int LEVEL_MAX = 8;
    public static final int LEVEL_MEDIUM = 6;
    public static final int TYPE_WIFI = 2;
    public static final int TYPE_GPS = 0;
    public static final int TYPE_PASSIVE = 4;
    public static final int TYPE_SENSOR = 3;
    public static final int TYPE_GEOPOINT = 1;
    public static final int LEVEL_FULL = 9;
    public static final int LEVEL_CUSTOM = 10;
    /**
     * Reserved id of the virtual fence. selectTopReceivers appends it, and getFence serves it from
     * virtualFence.
     */
    public static final int VIRTUAL_FENCE_ID = 20000;

    /**
     * Caps cellIdHistory in handleCellLocation.
     */
    private static final int MAX_CELL_LOG_SIZE = 100;
    private static final int MAX_EVENT_LOG_SIZE = 200;
    private static final int MAX_RECEIVERS_LOG_SIZE = 5;
    /**
     * Static, so the constructor's debug flag and database manager apply process-wide, not per
     * instance.
     */
    static boolean verbose = false;
    /**
     * Set once by the first successful create and returned by every later call.
     */
    private static GeofenceReceiverManager instance = null;

    /**
     * Built lazily by selectTopReceivers and reset to null when the candidate count is within the
     * limit.
     */
    private GeofenceReceiver virtualFence = null;
    /**
     * Id of the real receiver whose distance sized the virtual fence, or -1 when none.
     * selectTopReceivers compares it to decide whether to re-centre the fence.
     */
    private int virtualFenceId = -1;
    private WifiManager wifiManager;
    /**
     * Holds every receiver added by addReceiver. countActiveReceivers, isStable,
     * selectTopReceivers and handlePermissionsChanged scan this list, while the other methods scan
     * receiverHolders. Both removal paths take receivers out of it.
     */
    private final ArrayList<GeofenceReceiver> activeReceivers = new ArrayList<>();
    /**
     * Holds boxed Integer ids, so contains(id) autoboxes and matches by value, while removal must
     * go through an object or a found index.
     */
    final ArrayList excludedIds = new ArrayList();
    final ArrayList<ReceiverHolder> receiverHolders = new ArrayList<>();
    /**
     * Target of notifyStatus, sendEvent, clearCallbacks and notifyRemoved, fixed by the first
     * setCallback.
     */
    private CellGeofenceCallback callback = null;
    /**
     * Filled by addReceiverRecord and printed by dump.
     */
    private ArrayList<ReceiverEvent> recentEvents = new ArrayList<>();
    /**
     * Cell ids appended by handleCellLocation and printed by dump.
     */
    private ArrayList cellIdHistory = new ArrayList();
    /**
     * Read by countReceivers(TYPE_GEOPOINT) and isStable in place of a live count. Nothing in this
     * class assigns it beyond its initial 0.
     */
    int activeMccCount = 0;
    GeofenceSessionManager sessionManager = null;
    static SecureDBManager secureDbManager;
    /**
     * Orders the candidate receivers in selectTopReceivers.
     */
    Comparator distanceComparator = new GeofenceDistanceComparator(this);
    final Context context;
    LocationTracker locationTracker;

    /**
     * Fetches the LocationTracker and GeofenceSessionManager singletons once and keeps them. The
     * WifiManager is read only by dump.
     */
    private GeofenceReceiverManager(Context context, boolean debug) {
        GeofenceReceiverManager.verbose = debug;
        GeofenceReceiverManager.secureDbManager = SecureDBManager.getInstance(context, debug);
        this.context = context;
        this.locationTracker = LocationTracker.getInstance(this.context);
        this.sessionManager = GeofenceSessionManager.getInstance();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns null until create() has succeeded once.
     */
    public static GeofenceReceiverManager getInstance() {
        return instance;
    }

    /**
     * Returns null at LEVEL_CUSTOM. After the first successful call, the context and verbose
     * arguments of later calls are ignored and the existing instance comes back.
     */
    public static GeofenceReceiverManager create (Context context, boolean verbose) {
        // The feature check comes before the instance check, so at LEVEL_CUSTOM even an existing
        // instance is not returned.
        if(SLocationService.feature_level == LEVEL_CUSTOM) {
            LogManager.log("slocation feature_level == 10", 2, true);
            return null;
        }

        if (instance != null) {
            return instance;
        }
        instance = new GeofenceReceiverManager(context, verbose);
        return instance;
    }

    final void addReceiverRecord(int eventtype, int id, GeofenceReceiver receiver) {
        // Once the list reaches 100 entries the oldest is dropped before adding, so it never holds
        // more than 100.
        if (recentEvents.size() >= 100) {
            recentEvents.remove(0);
        }
        // Each entry stores the current timestamp with the event type, id and receiver, for dump
        // to print through describe().
        recentEvents.add(new ReceiverEvent(LogManager.getCurrentTimestamp(), eventtype, id, receiver));
    }


    /**
     * The callback methods below call the callback directly. setCallback must have stored a
     * non-null callback first, or they throw NullPointerException.
     */
    final void notifyStatus(int id, boolean state) {
        this.callback.onResultUpdate(id, state);
    }


    final void sendEvent(int id, int eventtype) {
        this.callback.onCellEvent(id, eventtype);
    }

   /**
    * For each receiver, in reverse list order: drop it from activeReceivers and excludedIds,
    * dispose its holder, then report onRemoved. Callers collect candidates first and call this
    * after their scan over receiverHolders has finished.
    */
   final void removeReceivers(List geofences) {
        if (!geofences.isEmpty()) {
            // Each step works on one receiver at a time, so the client hears onRemoved only after
            // that receiver's holder has been disposed.
            for (int i = geofences.size() - 1; i >= 0; i--) {
                final GeofenceReceiver receiver = (GeofenceReceiver) geofences.get(i);
                LogManager.log("handleDeadReceivers id " + receiver.getId(), 2, true);
                this.activeReceivers.remove(receiver);
                // Integer.valueOf makes remove(Object) drop the id value. A bare int would select
                // remove(int) and treat the id as a position.
                this.excludedIds.remove(Integer.valueOf(receiver.getId()));
                receiver.getHolder().remove();
                this.notifyRemoved(receiver.getId());
            }
        }
    }

    /**
     * Only calls onCellReady on the callback; no state in this manager is reset.
     */
    final void clearCallbacks() {
        this.callback.onCellReady();
    }

    final void notifyRemoved(int id) {
        this.callback.onResult(id);
    }

    /**
     * Returns the smallest positive id not in ids, or 1 for null. For example, [1, 2, 4] gives 3
     * and [1, 2, 3] gives 4. The scan stops at size + 1 because n entries cannot cover all of
     * 1..n+1.
     */
    public int generateNewId(List ids) {
        int i;
        if (ids != null) {
            for (i = 1; ; i++) {
                if (i > ids.size() + 1) {
                    return -1;
                }
                // contains(i) autoboxes to Integer, so only Integer entries can match. A list of
                // Long ids would never match and the scan would return 1.
                if (!ids.contains(i)) {
                    break;
                }
            }
            LogManager.log("generateNewID : return id is " + i, 5, false);
        } else {
            i = 1;
            LogManager.log("generateNewID : idArray is empty so return id is 1", 5, false);
        }

        return i;
    }

    /**
     * Elements of newApList are cast to ScanResult, and savedApList is searched for their BSSID
     * strings. Null input, or both lists empty, gives 0 (STATE_IDLE). One shared BSSID gives
     * STATE_INSIDE. An empty new list against a non-empty saved list gives STATE_OUTSIDE.
     */
    public int checkPlaceChanged(List newApList, List savedApList) {
        int state = 0;
        LogManager.log("checkPlaceChanged ", 4, false);
        if (newApList == null || savedApList == null) {
            LogManager.log("one of the lists is null", 2, false);
            return state;
        }

        if (newApList.size() == 0 && savedApList.size() == 0) {
            LogManager.log("wifi list is still empty", 2, false);
            return state;
        }
        int matchedCount = 0;
        for (Object item : newApList) {
            // Each element must be a ScanResult or the cast throws. savedApList must hold BSSID
            // strings for contains to match.
            if (savedApList.contains(((ScanResult) item).BSSID)) {
                matchedCount++;
            }
        }

        LogManager.log("Got new AP list : " + newApList.size() + ", match count : " + matchedCount, 2, false);
        // For example, 5 scans with 2 known BSSIDs give STATE_INSIDE. A non-empty scan list with
        // none known, or an empty one against saved entries, gives STATE_OUTSIDE.
        if (matchedCount >= 1) {
            state = STATE_INSIDE;
        } else if (matchedCount < 1) {
            state = STATE_OUTSIDE;
        }
        return state;
    }

    /**
     * Only the receiver carrying this id is looked at, because the id test short-circuits before
     * handleCellFailure can run.
     */
    public void handleCellGeofenceRequestFail(int id){
        ArrayList removeList = new ArrayList();
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            // Removes only the receiver whose id equals id and whose handleCellFailure returns
            // false.
            if (!(receiver.getId() != id || receiver.handleCellFailure(id))) {
                removeList.add(receiver);
            }
        }
        removeReceivers(removeList);
    }

    /**
     * && short-circuits, so handleCellNotification is called only after the id, status and
     * exclusion tests pass.
     */
    public void handleCellGeofenceDetected(int id, int status) {
        ArrayList removeList = new ArrayList();
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            // Only status 3 or 4, non-excluded receivers whose handleCellNotification fails are
            // removed.
            if ((receiver.getId() == id) && (receiver.getStatus() == 4 || receiver.getStatus() == 3) && !this.excludedIds.contains(receiver.getId()) && !receiver.handleCellNotification(status)) {
                removeList.add(receiver);
            }
        }
        removeReceivers(removeList);
    }

    /**
     * Updates every receiver with the id. When none matches it does nothing and reports nothing.
     */
    public void setClientInfo(int id, int pid, int uid, String packageName) {
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            if (receiver.getId() == id) {
                receiver.setClientInfo(pid, uid, packageName);
                LogManager.log("setClientInfo ID = " + id + " / pid = " + pid + " / uid = "+uid+" / name = "+packageName, 2, false);
            }
        }
    }


    public void removeFailingReceivers(int id, Location location) {
        ArrayList removeList = new ArrayList();
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            // Only a dwelling geo point fence, status exactly 3, is re-checked here. A status 4
            // fence with the same id is left alone.
            if ((receiver.getId() == id) && (receiver.getType() == 1) && (receiver.getStatus() == 3 && !receiver.handleStartLocation(location))) {
                removeList.add(receiver);
            }
        }

        if (removeList.size() != 0) {
            removeReceivers(removeList);
        }
    }

    public void removeMismatchedReceivers(int type, String bssid) {
        ArrayList removeList = new ArrayList();
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            // Type 2 receivers with status 0 are kept whatever handleWifiConnection would say. Others are
            // removed when handleWifiConnection returns false.
            if (receiver.type == 2 && !(receiver.getStatus() == 0 || receiver.handleWifiConnection(bssid))) {
                removeList.add(receiver);
            }
        }
        removeReceivers(removeList);
    }

    public void handleLocation(Location location) {
        ArrayList removeList = new ArrayList();
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            // Dwelling receivers (status 3) are checked with handleStartLocation, and status 2 or
            // 4 with handleLocation. A false result queues the receiver for removal.
            if (receiver.type == 1 && receiver.getStatus() >= 2) {
                if (receiver.getStatus() == 3) {
                    if (!receiver.handleStartLocation(location)) {
                        removeList.add(receiver);
                    }
                } else if (!receiver.handleLocation(location)) {
                    removeList.add(receiver);
                }
            }
        }
        removeReceivers(removeList);
        // The virtual fence is handled here rather than in receiverHolders. Leaving its radius
        // clears its fence, and selectTopReceivers then places it again at the next call.
        if (this.virtualFence != null) {
            if (this.virtualFence.getData() != null) {
                // Compares the fix with the centre and radius that selectTopReceivers placed. For
                // example, radius 300 and distance 350 clear the fence, while distance 200 marks
                // it STATE_INSIDE.
                float distance = this.virtualFence.getState().distanceTo(location);
                LogManager.log("handleLocation : id 20000 with " + distance, 4, true);
                if (distance > this.virtualFence.getState().getAccuracy()) {
                    LogManager.log("virtual fence out!! remove virtual fence", 2, false);
                    this.virtualFence.getState().setDirection(STATE_OUTSIDE);
                    this.virtualFence.setLocationData(null);
                    return;
                }
                this.virtualFence.getState().setDirection(STATE_INSIDE);
            }
        }
    }

    public void handleCellLocation(CellState cs) {
        LogManager.log("reportCellLocation " + cs, 2, false);
        // Trims only when the size exceeds 100, so the history can reach 101 entries.
        if (this.cellIdHistory.size() > MAX_CELL_LOG_SIZE) {
            this.cellIdHistory.remove(0);
        }
        // The id is logged before any receiver is checked, so reports that remove fences still
        // appear in dump's history.
        this.cellIdHistory.add(cs.getCellId());
        ArrayList removeList = new ArrayList();
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            // Receivers in excludedIds, those added with accuracy over 500, are never checked
            // against cell reports.
            if (receiver.getType() == TYPE_GEOPOINT && receiver.getStatus() > 2 && !excludedIds.contains(receiver.getId()) && !receiver.handleCellLocation(cs)) {
                removeList.add(receiver);
            }
        }
        removeReceivers(removeList);
    }


    public void dump(PrintWriter writer) {
        String dumpString = "WIFI=";
        dumpString += this.wifiManager.isWifiEnabled() + " , scan always available=";
        dumpString += this.wifiManager.isScanAlwaysAvailable();
        // Provider 2 is printed as NLP and provider 1 as GPS.
        writer.println(dumpString + "\nNLP=" + this.locationTracker.isProviderEnabled(2) + " GPS=" + this.locationTracker.isProviderEnabled(1));

        writer.println("recent slocation event:");
        // The null checks only skip output; the fields are initialised at construction.
        if (this.recentEvents != null) {
            if (this.recentEvents.size() > 0) {
                for (ReceiverEvent event : this.recentEvents) {
                    writer.println(event.describe());
                }
            }
        }

        StringBuffer sb = new StringBuffer("List of receiver = ");
        if (this.receiverHolders != null) {
            if (this.receiverHolders.size() > 0) {
                for (ReceiverHolder holder : receiverHolders) {
                    GeofenceReceiver receiver = holder.getReceiver();
                    // One line per receiver with its id and state name. The header is printed only
                    // when at least one holder exists.
                    sb.append(receiver.getId() + ", " + receiver.state.name + "\n");
                }
                writer.println(sb.toString());
            }
        }

        if (this.cellIdHistory != null) {
            if (this.cellIdHistory.size() > 0) {
                writer.println("cell infos : " + this.cellIdHistory.toString());
            }
        }
    }

    /**
     * Ids must be unique across holders, and a duplicate returns false without changing anything.
     * For geo point fences, MCC and cell list are loaded from the database by id. Accuracy over
     * 500 puts the id in excludedIds, which keeps it out of cell, wifi-list and level handling.
     */
    public boolean addReceiver(int type, int id, LocationData data) {
        LogManager.log("addReceiver type" + type, 2, true);
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            if (receiver.getId() == id) {
                LogManager.log("already exsit record!", 2, true);
                return false;
            }
        }
        // For type 1 the stored MCC goes into keyName, which allMccMatch compares, and the stored
        // cell ids feed getCellInfos and checkCellDbExist.
        GeofenceReceiver receiver = new GeofenceReceiver(this, type, id, data);
        if (type == TYPE_GEOPOINT) {
            receiver.keyName = secureDbManager.getGeofenceMcc(id);
            receiver.state.cellIds = secureDbManager.getGeofenceCellIdList(id);
            // For example, accuracy 501 excludes the id and 500 does not. Only type 1 fences can
            // be excluded.
            if(data.getAccuracy() > 500) {
                excludedIds.add(id);
            }
        }
        this.activeReceivers.add(receiver);
        // A holder already attached is disposed first. The new holder is the one that
        // removeReceivers and removeReceiver later dispose through getHolder().
        if (receiver.getHolder() != null) {
            receiver.getHolder().remove();
        }
        receiver.setHolder(new ReceiverHolder(this, receiver));
        return true;
    }

    /**
     * init=true clears the intent and resets the fence state to STATE_IDLE. Otherwise the new
     * intent replaces any existing one. Only the first receiver with the id is touched.
     */
    public boolean setPendingIntent(int id, PendingIntent point, boolean init) {
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            if (receiver.getId() == id) {
                if (!init) {
                    if (receiver.getPendingIntent() == null) {
                        LogManager.log("setPendingIntent", 2, true);
                    } else {
                        LogManager.log("switchPendingIntent : the other is already registered", 2, true);
                    }
                    receiver.setPendingIntent(point);
                } else {
                    receiver.setPendingIntent(null);
                    // Only the direction is reset; the status set through setStatus stays as it
                    // was.
                    receiver.getState().setDirection(STATE_IDLE);
                    LogManager.log("pendingIntent set to null", 5, true);
                }
                return true;
            }
        }
        LogManager.log("setPendingIntent Fail : there's no receiver", 2, true);
        return false;
    }

    /**
     * Only the first assignment sticks. A later callback is refused and false returned.
     */
    public boolean setCallback(CellGeofenceCallback cb) {
        if (this.callback == null) {
            this.callback = cb;
            return true;
        }
        return false;
    }

    /**
     * False when activeMccCount is 0, or at the first geo point receiver whose MCC is null or equal
     * to mcc. Receivers visited before that have already had handleStart called. True means every
     * geo point receiver had a known, different MCC and was told to exit.
     */
    public boolean allMccMatch(String mcc) {
        if (countReceivers(1) != 0) {
            LogManager.log("checkCurrentMcc" + mcc, 2, false);
            for (ReceiverHolder holder : receiverHolders) {
                GeofenceReceiver receiver = holder.getReceiver();
                if (receiver.getType() == TYPE_GEOPOINT) {
                    if (receiver.keyName == null || receiver.keyName.equals(mcc)) {
                        return false;
                    }
                    // handleStart's result is ignored here, unlike in removeExpiredReceivers,
                    // where false removes the receiver.
                    receiver.handleStart();
                }
            }
            return true;
        }
        return false;
    }

    public void removeInactiveReceivers() {
        ArrayList removeList = new ArrayList();
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            // resume runs on every geo point receiver whatever its status, and any that returns
            // false is removed.
            if (receiver.getType() == TYPE_GEOPOINT && !receiver.resume()) {
                removeList.add(receiver);
            }
        }
        removeReceivers(removeList);
    }

    /**
     * Applies to receivers of every type.
     */
    public void handleGpsGeofenceStatus(int status) {
        ArrayList removeList = new ArrayList();
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            // Every receiver is handed the status with no type filter, so one status report can
            // remove many fences at once.
            if (!receiver.handleGpsStatus(status)) {
                removeList.add(receiver);
            }
        }
        removeReceivers(removeList);
    }

    public void handleGpsGeofenceTransition(int id, int transition) {
        ArrayList removeList = new ArrayList();
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            // handleGpsNotification runs only for the receiver whose id matches, because the id
            // test comes first.
            if (receiver.getId() == id && !receiver.handleGpsNotification(id, transition)) {
                removeList.add(receiver);
            }
        }
        removeReceivers(removeList);
    }

    public void updateWifiList(List wifilist) {
            for (ReceiverHolder holder : receiverHolders) {
                GeofenceReceiver receiver = holder.getReceiver();
                // Only receivers with status 4 are given the new scan list.
                if (receiver.getType() == TYPE_GEOPOINT && !this.excludedIds.contains(receiver.getId()) && receiver.getStatus() == 4) {
                        receiver.handleWifiScanResults(wifilist);
                }
           }
    }

    public void removeExpiredReceivers() {
        ArrayList removeList = new ArrayList();
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            // Status 3 and 4 fences are asked to restart, and those whose handleStart fails are
            // dropped.
            if (receiver.getType() == TYPE_GEOPOINT && receiver.getStatus() >= 3 && !receiver.handleStart()) {
                removeList.add(receiver);
            }
        }
        removeReceivers(removeList);
    }

    public void updateCellList(List cells) {
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            // Wi-Fi receivers are handed the list through handleWifiGeofenceScan, with no status
            // filter and no removal.
            if (receiver.getType() == TYPE_WIFI) {
                receiver.handleWifiGeofenceScan(cells);
            }
        }
    }

    public void handleCurrentLocationDistance(int distance) {
        ArrayList removeList = new ArrayList();
        // Builds a bare Location whose provider name is "1" and which carries only the given
        // distance as its accuracy, and hands it to each status-nonzero type 1 receiver.
        Location nwFence = new Location(String.valueOf(TYPE_GEOPOINT));
        nwFence.setAccuracy((float) distance);
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            // For example, distance 120 reaches each fence as a Location with accuracy 120.0f.
            // Status 0 fences are skipped, and a false result removes the fence.
            if (receiver.type == 1 && !(receiver.getStatus() == 0 || receiver.callGeofenceDetected(10, nwFence))) {
                removeList.add(receiver);
            }
        }
        removeReceivers(removeList);
    }

    /**
     * Sets the status on every receiver with the id, with no range check on the value.
     */
    public void setStatus(int id, int status) {
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            if (receiver.getId() == id) {
                receiver.setStatus(status);
                LogManager.log("setStatus ID = " + id + " / status = " + status, 2, true);
            }
        }
    }

    public int countReceivers(int mode) {
        int count = 0;
        // For geo points the stored activeMccCount is returned instead of counting receivers.
        if (mode == TYPE_GEOPOINT) {
            return this.activeMccCount;
        }
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            // For example, two Wi-Fi receivers with status 3 and 2 make countReceivers(2) return
            // 1.
            if (receiver.getType() == mode && receiver.getStatus() >= 3) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the status of the first receiver with the id, or -1 when none has it.
     */
    public int getReceiverLevel(int id) {
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            if (receiver.getId() == id) {
                return receiver.getStatus();
            }
        }
        return -1;
    }

    /**
     * Counts geo point receivers in activeReceivers regardless of status.
     */
    public int countActiveReceivers() {
        int count = 0;
        for (GeofenceReceiver receiver : activeReceivers) {
            if (receiver.getType() == TYPE_GEOPOINT) {
                count++;
            }
        }
        return count;
    }

    // bound 1 returns the fence's inner distance bound, bound 2 its outer bound
    public int getDistanceBound(int id, int bound) {
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            // Only a geo point receiver with this id can end the loop.
            if (receiver.getType() != TYPE_GEOPOINT || receiver.getId() != id) {
                continue;
            }
            if (bound == 1) {
                return receiver.getState().minDistance;
            }
            if (bound == 2) {
                return receiver.getState().maxDistance;
            }
        }
        // Also -1 when the id matches but bound is neither 1 nor 2.
        return -1;
    }

    /**
     * status > 2 picks statuses 3 and 4. Excluded ids are still listed.
     */
    public List getActiveIds() {
        List matchedIds = new ArrayList();
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            if (receiver.getType() == TYPE_GEOPOINT && receiver.getStatus() > 2) {
                matchedIds.add(receiver.getId());
            }
        }
        return matchedIds;
    }

    public List getPassiveIds() {
        List matchedIds = new ArrayList();
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            if (receiver.getType() == TYPE_GEOPOINT && receiver.getStatus() >= 3) {
                // Direction 1 is STATE_INSIDE, so only running fences the device is inside are
                // returned.
                if (receiver.getState().getDirection() == 1) {
                    matchedIds.add(receiver.id);
                }
            }
        }
        return matchedIds;
    }

    public void removeNonMatchingWifi(List wifiList) {
        ArrayList removeList = new ArrayList();
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            // The list goes to type 3 receivers through handleBtList. Status 0 receivers are
            // skipped, and a false result removes the receiver.
            if (receiver.type == 3 && receiver.getStatus() != 0 &&!receiver.handleBtList(wifiList)) {
                removeList.add(receiver);
            }
        }
        removeReceivers(removeList);
    }

    public boolean removeReceiver(int id) {
        LogManager.log("removeReceiver ID = " + id, 2, true);
        // After the loop, receiver holds the last holder's receiver even when nothing matched, so
        // the found flag decides.
        GeofenceReceiver receiver = null;
        boolean found = false;
        for (ReceiverHolder holder : receiverHolders) {
            receiver = holder.getReceiver();
            if (receiver != null && receiver.getId() == id) {
                found = true;
                break;
            }
        }
        if (found && receiver != null) {
            // Running receivers (status 2 or higher) are reset to STATE_IDLE before their holder
            // is disposed. Unlike removeReceivers, no onResult callback is sent.
            if (receiver.getStatus() >= 2) {
                receiver.setStatus(STATE_IDLE);
            }
            this.activeReceivers.remove(receiver);
            receiver.getHolder().remove();
            LogManager.log("removeReceiver : disposeLocked", 2, true);

            // isExcluded guards the call, because indexOf gives -1 for an absent id and remove(-1)
            // would throw.
            if (isExcluded(id)) {
                // indexOf turns the id into a position, because remove(int) would treat the id
                // itself as an index.
                excludedIds.remove(excludedIds.indexOf(id));
            }
            return true;
        }
        LogManager.log("removeReceiver : receiver is null", 2, true);
        return false;
    }

    /**
     * Concatenates the cell lists of matching geo point receivers. Entries shared by several
     * fences appear more than once.
     */
    public List getCellInfos(List ids) {
        List cellArray = new ArrayList();
        if (ids == null || ids.size() == 0) {
            return cellArray;
        }
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            if (receiver.getType() == TYPE_GEOPOINT && ids.contains(receiver.getId())) {
                // One receiver's full cell list is added at once, so the output keeps each fence's
                // cell order.
                cellArray.addAll(receiver.getState().cellIds);
            }
        }
        return cellArray;
    }

    public float getMinRadius() {
        float radius = Float.MAX_VALUE;
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            if (receiver.getType() == TYPE_GEOPOINT) {
                // Every geo point receiver counts here, whatever its status. For example, edges
                // 150 and 90 give 90.
                radius = Math.min(radius, receiver.state.distanceToEdge);
            }
        }
        // -1 means there are no geo point receivers.
        return radius == Float.MAX_VALUE ? -1.0f : radius;
    }

    /**
     * VIRTUAL_FENCE_ID is served from the virtual fence, never from the holders.
     */
    public LocationData getFence(int id) {
        LocationData locFence = null;
        if (id != VIRTUAL_FENCE_ID) {
            for (ReceiverHolder holder : receiverHolders) {
                GeofenceReceiver receiver = holder.getReceiver();
                if (receiver.getId() == id) {
                    locFence = receiver.getState().data;
                    break;
                }
            }
        } else {
            if (this.virtualFence != null) {
                locFence = this.virtualFence.getState().data;
            }
        }
        return locFence;
    }

    public int getMinAccuracy() {
        // The result never exceeds 500. For example, radii 300 and 800 give 300, and no running
        // geo point receivers give 500.
        int accuracy = 500;
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            if (receiver.getType() == TYPE_GEOPOINT && receiver.getStatus() >= 2) {
                accuracy = Math.min(accuracy, receiver.getState().getAccuracy());
            }
        }
        return accuracy;
    }

    /**
     * Returns the last distance of the first receiver with the id, or -1.0f when none has it.
     */
    public float getLastDistance(int id) {
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            if (receiver.getId() == id) {
                return receiver.getState().lastDistance;
            }
        }
        return -1.0f;
    }

    /**
     * Needs at least one geo point receiver with status 3 or higher, and all of them ready.
     */
    public boolean isAllReady() {
        int count = 0;
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            if (receiver.getType() == TYPE_GEOPOINT && receiver.getStatus() >= 3) {
                count++;
                // The first running geo point fence without cell data ends the scan with false.
                if (!receiver.checkCellAvailable()) {
                    return false;
                }
            }
        }
        if (count != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the direction of the first receiver with the id, or -1 when none has it.
     */
    public int getDirection(int id) {
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            if (receiver.getId() == id) {
                return receiver.getState().getDirection();

            }
        }
        return -1;
    }

    public boolean isStable() {
        boolean result = true;
        boolean wifiPassive = true;

        // When any mode-1 receiver exists, only mode-1 receivers decide the result and instability
        // elsewhere is ignored. Otherwise the others decide. No active MCC means false.
        if (this.activeMccCount > 0) {
            List<GeofenceReceiver> passiveReceivers = new ArrayList<>();

            for (GeofenceReceiver activereceiver : this.activeReceivers) {

                if (activereceiver.getType() == TYPE_GEOPOINT && activereceiver.getStatus() >= 3) {
                    if (activereceiver.getState().getDirection() == 1) {
                        passiveReceivers.add(activereceiver);
                    } else if (!activereceiver.checkWifiSession()) {
                        wifiPassive = false;
                    }
                }
            }

            if (passiveReceivers.size() <= 0) {
                // For example, fence A inside with a working session and fence B outside with a
                // failing one give true, since B is ignored. B alone gives false.
                result = wifiPassive;
            }

            for (GeofenceReceiver passiveReceiver : passiveReceivers) {
                if (!passiveReceiver.checkWifiSession()) {
                    return false;
                }
            }

            return result;
        }

        return false;
    }

    /**
     * contains autoboxes id, so it matches the Integer entries added by addReceiver.
     */
    public boolean isExcluded(int id) {
        return this.excludedIds.contains(id);
    }

    /**
     * Picks geo point receivers with status 3 or higher that are not in detect state 2. If more
     * than maxActiveCount qualify, it keeps the maxActiveCount-1 nearest and fills the last slot with
     * VIRTUAL_FENCE_ID. That virtual fence is centred on the last known location, and its radius
     * is the distance of the next-nearest receiver. For example, maxActiveCount 5 and 8 candidates
     * give the 4 nearest ids plus 20000, and the radius is the 5th distance. maxActiveCount must
     * be at least 1 when this branch runs.
     */
    public List selectTopReceivers(int maxActiveCount) {
        List allActiveIds = new ArrayList();
        // This local list shadows the field. From here on, activeReceivers means the filtered
        // candidates only.
        List activeReceivers = new ArrayList();

        for (GeofenceReceiver activeReceiver : this.activeReceivers) {
            if (activeReceiver.getType() == TYPE_GEOPOINT && activeReceiver.getStatus() >= 3) {
                if (activeReceiver.getState().getLastStatus() != 2) {
                    allActiveIds.add(activeReceiver.getId());
                    activeReceivers.add(activeReceiver);
                }
            }
        }

        if (allActiveIds.size() > maxActiveCount) {
            allActiveIds.clear();
            Collections.sort(activeReceivers,this.distanceComparator);
            int i = 0;
            while (i < maxActiveCount - 1) {
                allActiveIds.add(((GeofenceReceiver) activeReceivers.get(i)).getId());
                i++;
            }
            if (this.virtualFence == null) {
                LogManager.log("create virtual geofence", 2, false);
                this.virtualFence = new GeofenceReceiver(this, TYPE_GEOPOINT, VIRTUAL_FENCE_ID, null);
            }
            allActiveIds.add(VIRTUAL_FENCE_ID);
            // The fence is re-centred only when it has no data or the receiver at position
            // maxActiveCount-1 has changed. Otherwise the old centre and radius stay, even if the
            // last known location has moved.
            if (this.virtualFence.getData() == null || ((GeofenceReceiver) activeReceivers.get(maxActiveCount - 1)).getId() != this.virtualFenceId) {
                Location loc = this.locationTracker.getLastLocation();
                // The receiver at position maxActiveCount-1 is the first one left out, and its
                // distance to the edge becomes the virtual fence's radius.
                int newaccuracy = (int) ((GeofenceReceiver) activeReceivers.get(maxActiveCount - 1)).getState().getDistanceToEdge();
                LocationData tmploc;
                if (loc == null || newaccuracy == Integer.MAX_VALUE) {
                    // Removes by index: position maxActiveCount-1 is the virtual id just appended,
                    // so only the nearer ids remain.
                    allActiveIds.remove(maxActiveCount - 1);
                } else {
                    tmploc = new LocationData(loc.getLatitude(), loc.getLongitude(), newaccuracy);

                    this.virtualFence.setLocationData(tmploc);
                    this.virtualFenceId = ((GeofenceReceiver) activeReceivers.get(maxActiveCount - 1)).getId();
                }
            }
            LogManager.log("add virtual geofence!! list : " + allActiveIds, 2, false);

            return allActiveIds;
        }

        // Within the limit, the virtual fence is discarded so it is rebuilt the next time the
        // limit is exceeded.
        this.virtualFence = null;
        this.virtualFenceId = -1;
        return allActiveIds;
    }

    /**
     * 1 if the fence has stored cells, 0 if its cell list is empty, -1 if no receiver has the id.
     */
    public int checkCellDbExist(int id) {
        for (ReceiverHolder holder : receiverHolders) {
            GeofenceReceiver receiver = holder.getReceiver();
            if (receiver.getId() == id) {
                boolean cellReady  = false;
                if(receiver.getState().cellIds.size() > 0) {
                    cellReady = true;
                }
                LogManager.log("checkCellDBExist id " + id + receiver.getState().cellIds.toString(), 2, false);
                return cellReady ? 1 : 0;
            }
        }
        return -1;
    }

    /**
     * Permission changes affect only geo point fences that are not idle.
     */
    public void handlePermissionsChanged(int uid) {
        ArrayList removeList = new ArrayList();
        // Scans activeReceivers rather than the holders.
        for (GeofenceReceiver activeReceiver : this.activeReceivers) {
            if (activeReceiver.getType() == TYPE_GEOPOINT && activeReceiver.getStatus() != 0) {
                // updateStatus runs only for receivers owned by the given uid, and any that
                // returns false is removed.
                if (activeReceiver.getUid() == uid && !activeReceiver.updateStatus()) {
                    removeList.add(activeReceiver);
                }
            }
        }
        removeReceivers(removeList);
    }
}
