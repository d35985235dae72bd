/*
 * Manages geofences of three kinds, geographic points, Wi-Fi access points and Bluetooth devices.
 * Fence data and the owning package live in the secure database, live receivers live in the
 * receiver store, and starts, stops and removals are checked against the caller's package.
 * Platform events set or clear bits in pauseReasons: battery, airplane mode, provider, activity,
 * MCC, scan and Bluetooth changes. checkSession turns each change of that mask into a pause or
 * resume of the session, cell collector, hardware geofences and sensor hub. NLP requests, scans
 * and timeouts travel as worker-handler messages, and lock guards database and pending-list
 * access.
 */
package com.samsung.location.geofence;

import static com.samsung.location.lib.LocationMessageHandler.MSG_ADD_PASSIVE_REQUEST;
import static com.samsung.location.lib.LocationMessageHandler.MSG_CELL_COLLECT_CANCEL;
import static com.samsung.location.lib.LocationMessageHandler.MSG_CELL_LOCATION_CHANGED;
import static com.samsung.location.lib.LocationMessageHandler.MSG_NLP_TIMEOUT;
import static com.samsung.location.lib.LocationMessageHandler.MSG_REMOVE_LOCATION_REQUEST;
import static com.samsung.location.lib.LocationMessageHandler.MSG_REQUEST_NLP;
import static com.samsung.location.lib.LocationMessageHandler.MSG_REQUEST_WIFI_SCAN;
import static com.samsung.location.lib.LocationMessageHandler.MSG_STOP_SESSION;
import static com.samsung.location.lib.LocationMessageHandler.MSG_WIFI_SCAN_TIMEOUT;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;

import com.samsung.location.SLocationParameter;
import com.samsung.location.SLocationService;
import com.samsung.location.lib.ActivityRecord;
import com.samsung.location.lib.LocationMessageHandler;
import com.samsung.location.lib.LocationTracker;
import com.samsung.location.lib.LogManager;
import com.samsung.location.lib.SHardwareManager;
import com.samsung.location.lib.SecureDBManager;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Only getInstance constructs this class. It keeps the first instance built with a non-null
 * context and hands that same object to every later caller, whatever context they pass.
 */
public class GeofenceManager {
    /**
     * Pause reasons are distinct powers of two, so several can hold at once: low battery while in
     * airplane mode gives 1 | 16 = 17. Each is cleared with the complement of its bit, so &= -2
     * clears 1, -3 clears 2, -5 clears 4, -9 clears 8 and -17 clears 16.
     */
    private static final int PAUSE_REASON_NONE = 0;
    private static final int PAUSE_BATTERY_LOW = 1;
    private static final int PAUSE_STATIONARY = 2;
    private static final int PAUSE_NLP_OFF = 4;
    private static final int PAUSE_MCC_CHANGED = 8;
    private static final int PAUSE_AIRPLANE_MODE = 16;
    /**
     * requestNlp puts this in pendingNlpIds when NLP cannot be used. onMccChanged treats its
     * presence as a reason to request NLP again and then empties the list.
     */
    private static final int NLP_PENDING_MARKER = 10000;
    /**
     * TYPE_GEOPOINT and TYPE_WIFI are passed to the store's counting and matching calls.
     * addGeofence and startGeofence dispatch on the literal type values 1, 2 and 3, and Bluetooth
     * fences are built with type 3.
     */
    public static final int TYPE_GEOPOINT = 1;
    public static final int TYPE_WIFI = 2;
    public static final int TYPE_BT = 4;
    /**
     * These are provider codes as passed to reportLocation. Only an FIX_METHOD_NLP report with
     * accuracy under 200 m can record Wi-Fi lists for passive fences.
     */
    public static final int FIX_METHOD_GPS = 1;
    public static final int FIX_METHOD_NLP = 2;
    /**
     * These are modes for requestNlp. NLP_REQUEST_SESSION sets nlpRequestPending. NLP_REQUEST_ONCE
     * never adds the pending marker or posts a session stop when NLP is unavailable. Any other
     * value takes the session path except for the pending flag.
     */
    public static final int NLP_REQUEST_SESSION = 100;
    public static final int NLP_REQUEST_RETRY = 101;
    public static final int NLP_REQUEST_ONCE = 102;
    static String TAG = "SGeofenceManager";
    private static GeofenceManager sInstance = null;
    LocationMessageHandler workerHandler;
    GeofenceReceiverManager store;
    private WifiManager wifiManager;
    private SecureDBManager geofenceDb;
    GeofenceSessionManager session;
    CellGeofenceManager cellCollector;
    LocationTracker locationTracker;
    SHardwareManager sensorHub;
    /**
     * Holds Wi-Fi fence ids whose SSID was not in the last scan. handleScanResultsForWifi fills in
     * names from the next requested scan and then empties the list; additions and removals go
     * through updatePendingList.
     */
    List pendingWifiIds = new ArrayList();
    /**
     * Holds ids, or NLP_PENDING_MARKER, waiting for NLP. onMccChanged reads and empties it when
     * NLP is on, and removeGeofence and stopGeofence drop their id from it.
     */
    List pendingNlpIds = new ArrayList();
    /**
     * Latest Wi-Fi scan results as stored by handleScanResult. It is null until a scan has been
     * read, and in that case findSsidByBssid finds nothing.
     */
    List tempWifiList = null;
    /**
     * Filtered BSSIDs from the previous unrequested scan. handleScanResult compares each new scan
     * against them to decide whether the store's Wi-Fi list needs updating.
     */
    List lastWifiBssids = new ArrayList();
    /**
     * Addresses of currently connected Bluetooth devices, kept without duplicates by
     * onBluetoothConnectionChanged and handed to the store for matching.
     */
    List connectedBtAddresses = new ArrayList();
    /**
     * btEvents, exStatusHistory and statusHistory are printed by dump. Each is trimmed only when
     * it already holds more than 100 entries, so it settles at 101: at size 101 one entry is
     * dropped and one added.
     */
    List btEvents = new ArrayList();
    List exStatusHistory = new ArrayList();
    /**
     * checkSession reads the last entry to tell whether pauseReasons changed since it last acted.
     * An empty history counts as 0.
     */
    List statusHistory = new ArrayList();
    private boolean isGpsOn = false;
    private boolean isNlpOn = false;
    private boolean wifiUnavailable = false;
    private boolean sensorHubRegistered = false;
    /**
     * Mirrors pauseReasons != 0 and is assigned only in checkSession. A bit change is therefore
     * not seen here until checkSession runs.
     */
    boolean paused = false;
    /**
     * Starts false, so the first battery broadcast reporting a usable battery counts as a change
     * and runs checkSession.
     */
    private boolean batteryOk = false;
    /**
     * Set by requestNlp for session requests. An accepted location, onNlpTimeout or a pause clears
     * it. While it is set, reportLocation skips its stationary jump check.
     */
    private boolean nlpRequestPending = false;
    /**
     * True between requestWifiScan and the handling of its results, which lets handleScanResult
     * and handleScanResultsForWifi tell a requested scan from a passive one.
     */
    private boolean wifiScanRequested = false;
    // bit mask of PAUSE_* reasons; the session is paused while any bit is set
    private int pauseReasons = PAUSE_REASON_NONE;
    private int batteryLevel = -1;
    /**
     * Wall-clock milliseconds of the last non-null scan read. Results younger than 30000 ms
     * suppress a new scan and allow Wi-Fi lists to be recorded in reportLocation.
     */
    private long lastWifiScanTime = 0;
    /**
     * Time of the last accepted location as given by Location.getTime. useLastLocation treats it
     * as fresh for 30000 ms, and the starting value of 0 makes the first check fail.
     */
    long lastLocationTime = 0;
    /**
     * Accumulators for handleActivityBatch, in milliseconds of record duration.
     * lastActivityEventTime holds the time of the last processed record so that older records can
     * be skipped.
     */
    private long vehicleAccumulatedTime = 0;
    private long stationaryAccumulatedTime = 0;
    private long lastActivityEventTime = 0;
    private String exStatusTime = "";
    private String statusTime = "";
    Location lastLocation = null;
    /**
     * Starts null, so the first non-null MCC from the tracker always counts as a change.
     */
    private String currentMcc = null;
    private final Context context;
    /**
     * Guards secure-database reads and writes and additions to the pending lists. sessionLock
     * separately serialises checkSession and the NLP timeout decision. Both are plain monitors, so
     * a thread already holding one can re-enter it.
     */
    private Object lock = new Object();
    private final Object sessionLock = new Object();
    /**
     * Handed to the receiver store in initialize as its callback, so store events reach this
     * instance.
     */
    private SessionEventHandler listener = new SessionEventHandler(this);

    /**
     * Every collaborator is obtained in initialize, so all other methods rely on it having run to
     * its end here.
     */
    private GeofenceManager(Context context) {
        this.context = context;
        this.initialize();
    }

    /**
     * Returns geoId on success or -4. The store entry is created first and the database record
     * second, and the exception path removes both. The Binder identity is cleared so the store,
     * database and cell calls run as this process, and the finally block restores it on every
     * return path.
     */
    private int addGeoPointGeofence(int geoId, LocationData param) {
        long ident = Binder.clearCallingIdentity();
        try {
            // Capacity is counted over active receivers. At 999 a new fence is accepted; at 1000
            // it is refused with -4 before anything is stored.
            if (this.store.countActiveReceivers() >= 1000) {
                LogManager.logWithTag(TAG, "add receiver failed : TOO_MANY_GEOFENCES", 2, true);
                return -4;
            } else {
                boolean fail = !this.store.addReceiver(param.getType(), geoId, param);

                if (fail) {
                    LogManager.logWithTag(TAG, "add receiver failed", 2, true);
                    return -4;
                } else {
                    // Written under lock because addGeofence and startGeofence read the id list
                    // and fence data under the same lock.
                    synchronized (this.lock) {
                        this.geofenceDb.putGeofenceGeoDataInfo(geoId, param);
                    }

                    // While paused, the cell fence is only queued, with no status change and no
                    // NLP request. The resume path in checkSession later enables cell fences for
                    // active ids and requests NLP.
                    if (this.paused) {
                        this.cellCollector.queueCellGeofence(geoId);
                        return geoId;
                    } else {
                        // Status 2 and a session NLP request follow only when the cell collector
                        // accepts the fence. Otherwise the fence stays stored at its initial
                        // status.
                        if (this.cellCollector.addCellGeofence(geoId)) {
                            this.store.setStatus(geoId, 2);
                            this.requestNlp(NLP_REQUEST_SESSION);
                        }

                        return geoId;
                    }
                }
            }
        } catch (Exception e) {
            LogManager.logWithTag(TAG, "add geopointgeofence got exception " + e, 2, true);
            e.printStackTrace();
            this.store.removeReceiver(geoId);
            this.geofenceDb.deleteGeofenceData(geoId);
            return -4;
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    /**
     * Returns geoId, -2 for a null or empty BSSID, or -4. If the BSSID is in the last scan, the
     * fence gets that SSID and the scan list is saved with it. If not, the fence is saved with
     * type 2 and only the BSSID, a scan is requested, and the id waits in pendingWifiIds until
     * handleScanResultsForWifi can name it.
     */
    private int addWifiGeofence(int geoId, String bssid) {
        try {
            if (bssid != null && !bssid.isEmpty()) {
                LogManager.logWithTag(TAG, "wifi geofence added : " + bssid, 2, false);
                String ssid = this.findSsidByBssid(bssid);
                LocationData param = null;
                if (ssid == null) {
                    param = new LocationData(2, bssid);
                } else {
                    param = new LocationData(ssid, bssid);
                }

                boolean fail = !this.store.addReceiver(param.getType(), geoId, param);

                if (fail) {
                    LogManager.logWithTag(TAG, "add receiver failed", 2, true);
                    return -4;
                } else {
                    this.store.setStatus(geoId, 2);
                    if (ssid == null) {
                        // The scan request is posted to the worker handler with arguments 0 and 0
                        // rather than run here.
                        this.workerHandler.sendMessage(this.workerHandler.obtainMessage(MSG_REQUEST_WIFI_SCAN, 0, 0));
                        this.updatePendingList(geoId, this.pendingWifiIds, true);
                    }

                    synchronized (this.lock) {
                        this.geofenceDb.putGeofenceGeoDataInfo(geoId, param);
                        if (ssid != null) {
                            // The scan list is stored only when the SSID was found, which means
                            // tempWifiList was non-null and held this BSSID.
                            this.geofenceDb.putWifiListForWifiGeofence(geoId, this.tempWifiList);
                        }
                    }

                    return geoId;
                }
            } else {
                LogManager.logWithTag(TAG, "couldn't add geofence : bssid is null", 2, true);
                return -2;
            }
        } catch (Exception e) {
            // Rolls back both the store entry and the database record so no half-added id remains.
            LogManager.logWithTag(TAG, "add Wifigeofence got exception " + e, 2, true);
            this.store.removeReceiver(geoId);
            this.geofenceDb.deleteGeofenceData(geoId);
            return -4;
        }
    }

    /**
     * Returns null when the service feature level is 10, and also when no instance exists yet and
     * context is null, so callers must handle null.
     */
    public static GeofenceManager getInstance(Context context) {
        if (SLocationService.feature_level == 10) {
            LogManager.logWithTag(TAG, "slocation feature_level == 10", 2, true);
            return null;
        } else {
            if (sInstance == null && context != null) {
                LogManager.logWithTag(TAG, "getInstance", 2, false);
                sInstance = new GeofenceManager(context);
            }

            return sInstance;
        }
    }

    /**
     * Adds id when add is true and it is absent; otherwise removes it when present. Removal looks
     * up the index first because list.remove(id) with an int removes by position. With [7, 3],
     * removing 3 finds index 1 and removes that, whereas remove(3) would be out of range. The
     * contains check runs outside lock; only the change itself is locked.
     */
    final void updatePendingList(int id, List list, boolean add) {
        if (add) {
            if (list.contains(id)) {
                LogManager.logWithTag(TAG, "already exist id" + id, 2, false);
            } else {
                synchronized (this.lock) {
                    list.add(id);
                }
            }
        } else if (list.contains(id)) {
            synchronized (this.lock) {
                list.remove(list.indexOf(id));
            }
        }

    }

    /**
     * Returns 0, or -4 after detaching the pending intent and resetting status to 0 when anything
     * throws. While paused it still posts the passive request and checks the last location or asks
     * for NLP. It then returns before enabling the cell fence, hardware fence, session or sensor
     * hub.
     */
    private int startGeoPointGeofence(int id, LocationData param) {
        LogManager.logWithTag(TAG, "startGeoPointGeofence ID = " + id, 2, true);
        long ident = Binder.clearCallingIdentity();

        int result;
        try {
            // A cancel posted by handleDetectedEnter would end cell collection for this id.
            // Removing it keeps collection running now that the fence is started.
            if (this.cellCollector.isCollecting(id)) {
                this.workerHandler.removeMessages(MSG_CELL_COLLECT_CANCEL, id);
                LogManager.logWithTag(TAG, "remove SWorkerHandler.MSG_CELL_COLLECT_CANCEL, keep collecting cell.", 2, false);
            }

            // The passive location request is posted with Integer 1, the same value later sent
            // with MSG_REMOVE_LOCATION_REQUEST to withdraw it.
            this.workerHandler.sendMessage(this.workerHandler.obtainMessage(MSG_ADD_PASSIVE_REQUEST, Integer.valueOf(1)));
            if (this.paused) {
                if (!this.useLastLocation(id)) {
                    this.requestNlp(NLP_REQUEST_SESSION);
                }

                LogManager.logWithTag(TAG, "Session paused, don't trigger new session", 2, true);
                return 0;
            }

            this.cellCollector.enableCellGeofence(id);
            // A location under 30 s old is applied to the store at once; NLP is asked for only
            // when there is none.
            if (!this.useLastLocation(id)) {
                this.requestNlp(NLP_REQUEST_SESSION);
            }

            // The fence goes straight to hardware while the geopoint count is within the hardware
            // limit. Above the limit, the listed set is re-added, and only when this id's
            // direction is nonzero.
            if (this.store.countReceivers(TYPE_GEOPOINT) <= this.sensorHub.getMaxHardwareGeofences()) {
                this.sensorHub.addHardwareGeofence(id, param);
            } else if (this.store.getDirection(id) != 0) {
                this.sensorHub.addListedHardwareGeofences();
            }

            LogManager.logWithTag(TAG, "start session", 2, true);
            // Session and sensor hub are refreshed last, with forcing, after the cell and hardware
            // fences exist.
            this.session.updateSession(true);
            this.updateSensorHub(true);
            return 0;
        } catch (Exception e) {
            LogManager.logWithTag(TAG, "start geopoint geofence got exception" + e, 2, true);
            e.printStackTrace();
            this.store.setPendingIntent(id, (PendingIntent) null, true);
            this.store.setStatus(id, 0);
            result = -4;
        } finally {
            Binder.restoreCallingIdentity(ident);
        }

        return result;
    }

    /**
     * Returns geoId, -2 for a null or empty address, or -4. The fence is stored with type 3 and
     * only the address. No scan or cell work starts here; matching against connected devices
     * happens in startBtGeofence and onBluetoothConnectionChanged.
     */
    private int addBtGeofence(int geoId, String bssid) {
        try {
            if (bssid != null && !bssid.isEmpty()) {
                LogManager.logWithTag(TAG, "BT geofence added : " + bssid, 2, false);
                LocationData param = new LocationData(3, bssid);
                LogManager.logWithTag(TAG, "param.gettype() :" + param.getType(), 2, false);
                boolean fail = !this.store.addReceiver(param.getType(), geoId, param);
                if (fail) {
                    LogManager.logWithTag(TAG, "add receiver failed", 2, false);
                    return -4;
                } else {
                    synchronized (this.lock) {
                        this.geofenceDb.putGeofenceGeoDataInfo(geoId, param);
                    }

                    return geoId;
                }
            } else {
                LogManager.logWithTag(TAG, "couldn't add geofence : bssid is null", 2, false);
                return -2;
            }
        } catch (Exception e) {
            LogManager.logWithTag(TAG, "add BT geofence got exception " + e, 2, true);
            this.store.removeReceiver(geoId);
            this.geofenceDb.deleteGeofenceData(geoId);
            return -4;
        }
    }

    /**
     * Runs a linear, case-sensitive search of the last scan. It returns the SSID of the first
     * entry with an equal BSSID, or null when there is no scan or no match.
     */
    private String findSsidByBssid(String bssid) {
        LogManager.logWithTag(TAG, "checkBssid : " + bssid, 2, false);
        if (this.tempWifiList != null) {
            Iterator iterator = this.tempWifiList.iterator();

            while (iterator.hasNext()) {
                ScanResult ap = (ScanResult) iterator.next();
                if (ap.BSSID.equals(bssid)) {
                    LogManager.logWithTag(TAG, "checkBssid match ssid : " + ap.SSID, 2, false);
                    return ap.SSID;
                }
            }
        } else {
            LogManager.logWithTag(TAG, "tempWifiList is null", 2, false);
        }

        return null;
    }

    // keeps BSSIDs of sufficiently strong access points, skipping phone hotspots
    private List filterScanBssids(List fullList) {
        // A result at -83 dBm is kept and one at -84 dropped. Hotspot names are matched
        // case-insensitively anywhere in the SSID, so an SSID containing 'AndroidAP' or 'iPhone'
        // is skipped.
        List filteredList = new ArrayList();
        Iterator iterator = fullList.iterator();

        while (iterator.hasNext()) {
            ScanResult result = (ScanResult) iterator.next();
            if (result.level < -83) {
                continue;
            }

            if (result.SSID.toLowerCase().indexOf("android") == -1 && result.SSID.toLowerCase().indexOf("iphone") == -1) {
                filteredList.add(result.BSSID);
            } else {
                LogManager.log("Skip Mobile AP(android, iphone)", 2, false);
            }
        }

        return filteredList;
    }

    /**
     * Returns 0 once checkWifiInfo has compared the current connection against Wi-Fi receivers. If
     * an exception escapes, the pending intent is detached, status is set to 0 and -4 is returned.
     * The identity is cleared so the Wi-Fi and store calls run as this process.
     */
    private int startWifiGeofence(int id, LocationData parameter) {
        LogManager.logWithTag(TAG, "startWifiGeofence ID = " + id, 2, false);
        long ident = Binder.clearCallingIdentity();

        int result;
        try {
            this.checkWifiInfo();
            return 0;
        } catch (Exception e) {
            this.store.setPendingIntent(id, (PendingIntent) null, true);
            this.store.setStatus(id, 0);
            result = -4;
        } finally {
            Binder.restoreCallingIdentity(ident);
        }

        return result;
    }

    /**
     * Passes connectedBtAddresses to the store at start time, so the devices connected now are
     * applied without waiting for the next connection broadcast. Failure handling matches
     * startWifiGeofence.
     */
    private int startBtGeofence(int requestId, LocationData parameter) {
        LogManager.logWithTag(TAG, "startBTGeofence ID = " + requestId, 2, false);
        long ident = Binder.clearCallingIdentity();

        int result;
        try {
            this.store.removeNonMatchingWifi(this.connectedBtAddresses);
            return 0;
        } catch (Exception e) {
            this.store.setPendingIntent(requestId, (PendingIntent) null, true);
            this.store.setStatus(requestId, 0);
            result = -4;
        } finally {
            Binder.restoreCallingIdentity(ident);
        }

        return result;
    }

    /**
     * True when the last accepted location is under 30000 ms old by wall clock: a gap of 29999 ms
     * passes, 30000 ms does not. In that case the stored location goes to the store's
     * removeFailingReceivers with this id, and callers skip requesting NLP.
     */
    final boolean useLastLocation(int id) {
        boolean useLastLocation = false;
        LogManager.logWithTag(TAG, "checkLastLocation", 2, false);
        if (System.currentTimeMillis() - this.lastLocationTime < 30000) {
            LogManager.logWithTag(TAG, "last location available for id " + id, 2, false);
            this.store.removeFailingReceivers(id, this.lastLocation);
            useLastLocation = true;
        }

        return useLastLocation;
    }

    /**
     * First unregisters listener kind 2, then registers activity notification with a list chosen
     * by latency. A latency of 600 gives [1]; 60 gives [2, 3, 4] below SDK 21 and [30] from 21 on;
     * any other latency gives an empty list. Returns the registration result.
     */
    private boolean registerSensorHubEx(int reportLatency) {
        this.sensorHub.unregisterSensorHubListener(2, 1);
        List acList = new ArrayList();
        if (reportLatency == 600) {
            acList.add(1);
        }

        if (reportLatency == 60) {
            if (Build.VERSION.SDK_INT < 21) {
                acList.add(2);
                acList.add(3);
                acList.add(4);
            } else {
                acList.add(30);
            }
        }

        LogManager.logWithTag(TAG, "EX with duration " + reportLatency, 2, true);
        int[] activityList = new int[acList.size()];

        for (int i = 0; i < activityList.length; ++i) {
            activityList[i] = ((Integer) acList.get(i)).intValue();
        }

        return this.sensorHub.registerActivityNotificationEx(activityList, reportLatency);
    }

    /**
     * Ignored while paused. Cell collection starts only when the collector is supported, the
     * receiver level is at least 2 and the id is not excluded. At level exactly 2, the cell fence
     * is enabled and a cancel is scheduled for 60000 ms later; startGeoPointGeofence removes that
     * cancel if the fence is started meanwhile. The hardware fence is updated in every unpaused
     * case.
     */
    final void handleDetectedEnter(int geoId) {
        if (!this.paused) {
            LogManager.logWithTag(TAG, "handleDetectedEnter : ID = " + geoId + " / direction = DIRECTION_ENTER", 2, true);
            int receiverLev = this.store.getReceiverLevel(geoId);
            if (this.cellCollector.isSupported() && receiverLev >= 2 && !this.store.isExcluded(geoId)) {
                if (receiverLev == 2) {
                    this.cellCollector.enableCellGeofence(geoId);
                    this.workerHandler.sendMessageDelayed(this.workerHandler.obtainMessage(MSG_CELL_COLLECT_CANCEL, Integer.valueOf(geoId)), 60000);
                }

                this.cellCollector.startCollectCell(geoId);
            }

            this.sensorHub.modifyHardwareGeofence(geoId);
        }
    }

    /**
     * Runs even while paused. Cell collection stops and an active session (status above 1) is
     * refreshed. If the stationary bit is set, an exit counts as movement: onMovementDetected
     * clears that bit and resumes when no other reason remains.
     */
    final void handleDetectedExit(int geoId) {
        LogManager.logWithTag(TAG, "handleDetectedExit : ID = " + geoId + " / direction = DIRECTION_EXIT", 2, true);
        this.cellCollector.stopCollectCell(geoId);
        if (this.session.getSessionStatus() > 1) {
            this.session.updateSession(true);
        }

        this.sensorHub.modifyHardwareGeofence(geoId);
        if ((this.pauseReasons & PAUSE_STATIONARY) == PAUSE_STATIONARY) {
            LogManager.logWithTag(TAG, "fake event", 2, true);
            this.onMovementDetected();
        }

    }

    /**
     * Checks run in order. An id still collecting cells is an error, and a receiver below level 3
     * is not started yet. A paused session treats the event as movement. Only after that is the
     * session refreshed, re-adding listed hardware fences first when GPS is on.
     */
    final void handleDetectedCellEnter(int geoId) {
        LogManager.logWithTag(TAG, "handleDetectedCellEnter : ID = " + geoId + " / direction = DIRECTION_CELL_ENTER", 2, false);
        if (this.cellCollector.isCollecting(geoId)) {
            LogManager.logWithTag(TAG, "Cell enter ERROR : collecting cell id : " + geoId, 5, true);
        } else if (this.store.getReceiverLevel(geoId) < 3) {
            LogManager.logWithTag(TAG, "onInternalGeofenceDetected : ID = " + geoId + " is not started yet..", 2, false);
        } else if (this.paused) {
            this.onMovementDetected();
        } else {
            if (this.isGpsOn) {
                this.sensorHub.addListedHardwareGeofences();
            }

            this.session.updateSession(true);
        }
    }

    /**
     * Ignored while paused. For a started id, its hardware fence is removed and the listed set
     * re-added. When the store reports all receivers ready, hardware fences are dropped if session
     * 1 is running. The session is then refreshed when telephony exists, or stopped at once
     * without it.
     */
    final void handleDetectedCellExit(int geoId) {
        LogManager.logWithTag(TAG, "handleDetectedCellExit : ID = " + geoId + " / direction = DIRECTION_CELL_EXIT", 2, false);
        if (!this.paused) {
            if (this.cellCollector.isCollecting(geoId)) {
                LogManager.logWithTag(TAG, "Cell exit ERROR : collecting cell id : " + geoId, 5, true);
            } else if (this.store.getReceiverLevel(geoId) < 3) {
                LogManager.logWithTag(TAG, "onInternalGeofenceDetected : ID = " + geoId + " is not started yet..", 2, false);
            } else {
                this.sensorHub.removeHardwareGeofence(geoId);
                this.sensorHub.addListedHardwareGeofences();
                if (this.store.isAllReady()) {
                    LogManager.logWithTag(TAG, "ALL running client are out of cell boundary", 2, false);
                    if (this.session.hasSession(1)) {
                        this.sensorHub.removeAllHardwareGeofences();
                    }

                    if (this.cellCollector.hasTelephony()) {
                        this.session.updateSession(true);
                    } else {
                        // handleMessage runs the stop synchronously on this thread instead of
                        // queueing it as sendMessage would.
                        this.workerHandler.handleMessage(this.workerHandler.obtainMessage(MSG_STOP_SESSION));
                    }
                }
            }
        }
    }

    /**
     * Applies pauseReasons, acting only when the mask differs from the last recorded value.
     * Repeated calls with an unchanged mask only refresh paused, and an empty history counts as 0,
     * so an initial mask of 0 does nothing. The new mask and time are recorded before any side
     * effect, so a step that throws is not applied again on the next call. With no active
     * receivers, only the core pause or resume is applied.
     */
    private void checkSession() {
        try {
            synchronized (this.sessionLock) {
                int lastStatus = 0;
                if (this.statusHistory.size() > 0) {
                    lastStatus = ((Integer) this.statusHistory.get(this.statusHistory.size() - 1)).intValue();
                }

                this.paused = this.pauseReasons != PAUSE_REASON_NONE;
                if (lastStatus != this.pauseReasons) {
                    if (this.statusHistory.size() > 100) {
                        this.statusHistory.remove(0);
                    }

                    this.statusHistory.add(Integer.valueOf(this.pauseReasons));
                    this.statusTime = LogManager.getCurrentTimestamp();
                    if (!this.paused) {
                        this.sensorHub.geofenceCoreResume(1);
                        this.sensorHub.geofenceCoreResume(2);
                        // Returning here still releases sessionLock. The recorded mask stays
                        // updated, so adding a receiver later does not rerun this resume path.
                        if (this.store.countActiveReceivers() == 0) {
                            return;
                        }

                        LogManager.logWithTag(TAG, "Resume Session", 2, true);
                        LogManager.logWithTag(TAG, "start NLP", 2, true);
                        // Resume order is: NLP request, re-adding listed hardware fences, session,
                        // cell fences and each active id's cell fence, then the sensor hub with
                        // forcing. Finally the stationary accumulator is reset so an old total
                        // cannot declare stationary right after a resume.
                        this.requestNlp(NLP_REQUEST_SESSION);
                        this.sensorHub.addListedHardwareGeofences();
                        this.session.updateSession(true);
                        this.cellCollector.startCellGeofence();
                        Iterator iterator = this.store.getActiveIds().iterator();

                        while (iterator.hasNext()) {
                            int id = ((Integer) iterator.next()).intValue();
                            this.cellCollector.enableCellGeofence(id);
                        }

                        this.updateSensorHub(true);
                        this.stationaryAccumulatedTime = 0;
                    }

                    if (this.paused) {
                        this.sensorHub.geofenceCorePause(1);
                        this.sensorHub.geofenceCorePause(2);
                        if (this.store.countActiveReceivers() != 0) {
                            LogManager.logWithTag(TAG, "Pause Session : Reason = " + this.pauseReasons, 2, true);
                            // A stationary pause keeps activity notification registered with a 60
                            // s latency so that movement can end it. Any other pause unregisters
                            // the sensor hub and stops cell fences. When several bits including
                            // stationary are set, the stationary branch is taken.
                            if ((this.pauseReasons & PAUSE_STATIONARY) == PAUSE_STATIONARY) {
                                this.registerSensorHubEx(60);
                            } else {
                                // updateSensorHub(false) can call checkSession again while
                                // sessionLock is held. The nested call finds the mask already
                                // recorded and does nothing.
                                this.updateSensorHub(false);
                                this.cellCollector.stopCellGeofence();
                            }

                            // Every pending NLP path is cancelled here: the pending flag, queued
                            // requests and timeouts, and the location request. Hardware fences are
                            // then dropped and a session stop is posted.
                            this.nlpRequestPending = false;
                            this.workerHandler.removeMessages(MSG_REQUEST_NLP);
                            this.workerHandler.removeMessages(MSG_NLP_TIMEOUT);
                            this.workerHandler.sendMessage(this.workerHandler.obtainMessage(MSG_REMOVE_LOCATION_REQUEST, Integer.valueOf(1)));
                            this.sensorHub.removeAllHardwareGeofences();
                            this.workerHandler.sendMessage(this.workerHandler.obtainMessage(MSG_STOP_SESSION));
                            this.wifiScanRequested = false;
                        }
                    }
                }
            }

        } catch (Exception e) {
            LogManager.logWithTag(TAG, "checkSession got exception " + e, 5, true);
            e.printStackTrace();
        }
    }

    private boolean registerSensorHubBatching() {
        return this.sensorHub.registerActivityBatching(1);
    }

    private void resetSensorHub() {
        this.sensorHub.requestToUpdateSensorHub();
    }

    /**
     * Asks for one NLP location only when geopoint fences exist, the last location is older than
     * the alarm interval, the session status is above 1 and provider 2 is enabled. With a 300000
     * ms interval, a location 400000 ms old qualifies and one 200000 ms old does not. The alarm is
     * then updated.
     */
    private void triggerNlpOnce() {
        if (this.store.countReceivers(TYPE_GEOPOINT) > 0 && System.currentTimeMillis() - this.lastLocationTime > this.session.getAlarmInterval() && this.session.getSessionStatus() > 1 && this.locationTracker.isProviderEnabled(2)) {
            LogManager.logWithTag(TAG, "triggerNLPOnce", 2, false);
            this.workerHandler.sendMessage(this.workerHandler.obtainMessage(MSG_REQUEST_NLP, NLP_REQUEST_ONCE));
            this.session.updateAlarm();
        }

    }

    /**
     * Sets the session interval to 300000 ms, five minutes, before the next attempt.
     */
    private void scheduleRetry() {
        this.session.updateInterval(300000L);
    }

    /**
     * Returns -3 for a negative id, otherwise 0. Callers with UID 1000, the Android system UID,
     * may remove any fence; others must run in the package recorded for it, and on mismatch
     * nothing is removed. The database record and cell fence go first under lock, then the store
     * entry and hardware fence. When no active receivers remain, cell fences and the passive
     * request stop too.
     */
    public int removeGeofence(int geofenceId) {
        LogManager.logWithTag(TAG, "removeGeofence ID = " + geofenceId, 2, true);
        if (geofenceId < 0) {
            return -3;
        } else {
            String apiName = this.locationTracker.getProcessPackageName(Binder.getCallingPid());
            if (Binder.getCallingUid() != 1000 && (apiName == null || !apiName.equals(this.geofenceDb.getGeofencePackageName(geofenceId)))) {
                LogManager.logWithTag(TAG, "app name mismatch : fail to remove!! id " + geofenceId, 5, true);
                return 0;
            } else {
                synchronized (this.lock) {
                    this.cellCollector.deleteCellGeofence(geofenceId);
                    this.geofenceDb.deleteGeofenceData(geofenceId);
                }

                this.store.removeReceiver(geofenceId);
                this.sensorHub.removeHardwareGeofence(geofenceId);
                if (this.store.countActiveReceivers() == 0) {
                    this.cellCollector.stopCellGeofence();
                    this.locationTracker.removePassiveRequest(1);
                }

                // The session is refreshed without forcing, and the sensor hub only if it is
                // registered, so its unregister path can run when no geopoint receiver is left.
                this.session.updateSession(false);
                if (this.sensorHubRegistered) {
                    this.updateSensorHub(false);
                }

                // Dropping the id from both pending lists keeps onMccChanged and
                // handleScanResultsForWifi from acting on a deleted fence.
                this.updatePendingList(geofenceId, this.pendingNlpIds, false);
                this.updatePendingList(geofenceId, this.pendingWifiIds, false);
                return 0;
            }
        }
    }

    /**
     * Returns -2 for a null intent. Returns -4 when no stored data exists, the stored package is
     * unknown, the intent's creator package differs from it, or the store refuses the intent; an
     * unknown package also deletes the fence. On success the receiver gets status 3 and the
     * caller's pid, uid and package, and the type-specific start decides the result.
     */
    public int startGeofence(int geofenceId, PendingIntent pendingIntent) {
        LogManager.logWithTag(TAG, "startGeofence ID = " + geofenceId, 2, true);
        if (pendingIntent == null) {
            LogManager.logWithTag(TAG, "pendingIntent is null ID : " + geofenceId, 5, true);
            return -2;
        } else {
            String packageName;
            LocationData parameter;
            synchronized (this.lock) {
                packageName = this.geofenceDb.getGeofencePackageName(geofenceId);
                parameter = this.geofenceDb.getGeofenceData(geofenceId);
            }

            if (parameter == null) {
                LogManager.logWithTag(TAG, "parameter is null ", 2, true);
                return -4;
            }

            // The receiver is rebuilt from the stored data before the intent and status are
            // attached; the result of addReceiver is not checked.
            this.store.addReceiver(parameter.getType(), geofenceId, parameter);
            if (packageName != null && !packageName.isEmpty()) {
                if (!packageName.equals(pendingIntent.getCreatorPackage()) || !this.store.setPendingIntent(geofenceId, pendingIntent, false)) {
                    LogManager.logWithTag(TAG, "startGeofence fail!! package name mismatch!! ", 2, true);
                    return -4;
                }

                this.store.setStatus(geofenceId, 3);
                this.store.setClientInfo(geofenceId, Binder.getCallingPid(), Binder.getCallingUid(), packageName);
                LogManager.logWithTag(TAG, "parameter " + parameter.toString(), 2, false);
                switch (parameter.getType()) {
                    case TYPE_GEOPOINT:
                        return this.startGeoPointGeofence(geofenceId, parameter);
                    case 2:
                        return this.startWifiGeofence(geofenceId, parameter);
                    case 3:
                        return this.startBtGeofence(geofenceId, parameter);
                    default:
                        return -4;
                }
            } else {
                LogManager.logWithTag(TAG, "startGeofence fail!! package name unknown!! ", 2, true);
                this.removeGeofence(geofenceId);
                return -4;
            }
        }
    }

    /**
     * Returns the new id, -2 for a missing BSSID, or -4. The id is generated against the
     * database's id list under lock. The caller's package is looked up from its pid before the
     * type-specific add runs. It is recorded only when the returned id is positive, so a failed
     * add writes no package.
     */
    public int addGeofence(SLocationParameter parameter) {
        try {
            double latitude = parameter.getLatitude();
            double longitude = parameter.getLongitude();
            int radius = parameter.getRadius();
            String bssid = parameter.getBssid();
            int type = parameter.getType();
            LogManager.logWithTag(TAG, "addGeofence : " + latitude + ", " + longitude + ", " + radius + ", " + bssid, 2, false);
            LogManager.logWithTag(TAG, "add geofenceType " + type, 2, true);
            int temId;
            synchronized (this.lock) {
                temId = this.store.generateNewId(this.geofenceDb.getGeofenceIdList());
            }

            if (temId >= 0) {
                String apiName = this.locationTracker.getProcessPackageName(Binder.getCallingPid());
                int id;
                switch (type) {
                    case TYPE_GEOPOINT:
                        id = this.addGeoPointGeofence(temId, new LocationData(latitude, longitude, radius));
                        break;
                    case 2:
                        id = this.addWifiGeofence(temId, bssid);
                        break;
                    case 3:
                        id = this.addBtGeofence(temId, bssid);
                        break;
                    default:
                        id = -4;
                }

                if (id > 0) {
                    this.geofenceDb.updateGeofencePackage(temId, apiName);
                }

                return id;
            } else {
                return -4;
            }
        } catch (Exception e) {
            LogManager.logWithTag(TAG, "add geofence got exception " + e, 2, true);
            return -4;
        }
    }

    /**
     * Removes every fence stored for the calling package whose id is not in geofenceIds; ids
     * present in both are kept. With geofenceIds [3, 5] and stored ids [3, 4], fence 4 is removed,
     * 3 is kept and 5 is ignored. Returns 0, -2 for a null array, or -4 if anything throws.
     */
    public int syncGeofences(int[] geofenceIds) {
        LogManager.logWithTag(TAG, "sync geofence", 2, false);
        if (geofenceIds == null) {
            return -2;
        } else {
            try {
                List idList = new ArrayList();

                for (int i = 0; i < geofenceIds.length; ++i) {
                    idList.add(Integer.valueOf(geofenceIds[i]));
                }

                LogManager.logWithTag(TAG, "appIdList" + idList.toString(), 2, true);
                // The package is read from the caller's pid before the calling identity is cleared
                // on the next line.
                String apiName = this.locationTracker.getProcessPackageName(Binder.getCallingPid());
                Binder.clearCallingIdentity();
                Iterator iterator = this.geofenceDb.getGeofenceIdListForPackage(apiName).iterator();

                while (iterator.hasNext()) {
                    int id = ((Integer) iterator.next()).intValue();
                    if (!idList.contains(Integer.valueOf(id))) {
                        LogManager.logWithTag(TAG, "delete id" + id, 2, true);
                        this.removeGeofence(id);
                    } else {
                        idList.remove(idList.indexOf(Integer.valueOf(id)));
                    }

                    LogManager.logWithTag(TAG, "sync id" + id, 2, true);
                }

                return 0;
            } catch (Exception e) {
                LogManager.logWithTag(TAG, "syncGeofence got exception : " + e, 2, true);
                e.printStackTrace();
                return -4;
            }
        }
    }

    /**
     * Fetches each collaborator in order, and the receiver store gets its callback before the
     * session is initialised. The current activity status is applied last because it may run
     * checkSession, which needs the sensor hub, store, cell collector and handler set. Any
     * exception is logged and skips the remaining steps.
     */
    public void initialize() {
        try {
            LogManager.logWithTag(TAG, "initialize", 2, false);
            this.wifiManager = (WifiManager) this.context.getSystemService("wifi");
            this.geofenceDb = SecureDBManager.peekInstance();
            this.store = GeofenceReceiverManager.getInstance();
            this.store.setCallback(this.listener);
            this.session = GeofenceSessionManager.getInstance();
            this.locationTracker = LocationTracker.getInstance(this.context);
            this.cellCollector = CellGeofenceManager.getInstance();
            this.workerHandler = LocationMessageHandler.getInstance();
            this.session.initialize(this.context);
            this.sensorHub = SHardwareManager.getInstance(this.context);
            LogManager.startGeofenceKml();
            this.onActivityStatusChanged(this.locationTracker.getActivityStatus());
        } catch (Exception e) {
            LogManager.logWithTag(TAG, "initialize got exception :" + e, 5, true);
            e.printStackTrace();
        }

    }

    /**
     * Ignores null locations, and every report while no receiver is active or the airplane-mode
     * bit is set. An accepted location becomes lastLocation and goes to the store. It adapts
     * intervals unless paused, triggers a cell check, and may record Wi-Fi lists and refresh
     * hardware fences.
     */
    public void reportLocation(int fromProvider, Location location) {
        if (location != null && this.store.countActiveReceivers() != 0 && (this.pauseReasons & PAUSE_AIRPLANE_MODE) != PAUSE_AIRPLANE_MODE) {
            LogManager.logWithTag(TAG, "Location reported : fix method = " + fromProvider + " / " + location.getAccuracy(), 2, true);
            LogManager.logWithTag(TAG, "Lat : " + location.getLatitude() + "  /  Lon : " + location.getLongitude(), 2, false);
            LogManager.logGeofenceKml(fromProvider, location);
            // Any report ends the outstanding request: the NLP timeout is cancelled and the
            // passive request withdrawn, even if the location is then rejected below.
            this.workerHandler.removeMessages(MSG_NLP_TIMEOUT);
            this.workerHandler.sendMessage(this.workerHandler.obtainMessage(MSG_REMOVE_LOCATION_REQUEST, Integer.valueOf(1)));
            // While stationary with no NLP pending, a jump of more than 1000 m from the last
            // location is not accepted and lastLocation stays unchanged. Instead it triggers a
            // scan when the store is stable, or a session NLP request otherwise. A 1500 m jump is
            // rejected; an 800 m one is accepted.
            if ((this.pauseReasons & PAUSE_STATIONARY) == PAUSE_STATIONARY && this.lastLocation != null && !this.nlpRequestPending) {
                float[] distance = new float[1];
                Location.distanceBetween(this.lastLocation.getLatitude(), this.lastLocation.getLongitude(), location.getLatitude(), location.getLongitude(), distance);
                if (distance[0] > 1000.0F) {
                    LogManager.logWithTag(TAG, "rapid location changed during stationary " + distance[0], 2, false);
                    if (this.store.isStable()) {
                        this.workerHandler.sendMessage(this.workerHandler.obtainMessage(MSG_REQUEST_WIFI_SCAN, 0, 0));
                    } else {
                        this.workerHandler.sendMessage(this.workerHandler.obtainMessage(MSG_REQUEST_NLP, NLP_REQUEST_SESSION));
                    }

                    return;
                }
            }

            // Copied so that later changes to the caller's object cannot alter the stored
            // location.
            this.lastLocation = new Location(location);
            this.lastLocationTime = location.getTime();
            this.store.handleLocation(location);
            if (!this.paused) {
                this.session.updateAdaptiveInterval(location);
                this.session.updateHardwareInterval(this.session.getAlarmInterval(), true);
                this.resetSensorHub();
            }

            if (this.cellCollector.hasTelephony()) {
                if (this.session.getSessionStatus() == 8) {
                    LogManager.log("passive AP wake up. check current cell ...", 2, false);
                    this.session.updateAlarm();
                }

                this.workerHandler.sendMessage(this.workerHandler.obtainMessage(MSG_CELL_LOCATION_CHANGED));
            }

            if (this.nlpRequestPending) {
                this.nlpRequestPending = false;
            }

            // Wi-Fi lists are recorded only from NLP reports under 200 m accuracy, for passive
            // fences with accuracy at most 500 and level 4. The fence's last distance must be
            // within the smaller of its accuracy and 200 m, and the scan must be under 30 s old.
            // Fence accuracy 150 with distance 120 qualifies; an accuracy of 300 caps the limit at
            // 200.
            if (fromProvider == FIX_METHOD_NLP && location.getAccuracy() < 200.0F) {
                Iterator iterator = this.store.getPassiveIds().iterator();

                while (iterator.hasNext()) {
                    int id = ((Integer) iterator.next()).intValue();
                    if (this.store.getFence(id).getAccuracy() > 500) {
                        LogManager.logWithTag(TAG, "skip put wifi db : blacklist " + id, 2, false);
                    } else {
                        if (this.store.getLastDistance(id) <= Math.min(this.store.getFence(id).getAccuracy(), 200) && this.store.getReceiverLevel(id) == 4) {
                            long now = System.currentTimeMillis();
                            LogManager.logWithTag(TAG, "currentTime - mPassiveWifiScanTime : " + (now - this.lastWifiScanTime), 2, true);
                            if (now - this.lastWifiScanTime < 30000L) {
                                synchronized (this.lock) {
                                    this.geofenceDb.putGeofenceWifiListInfo(id, this.filterScanBssids(this.tempWifiList));
                                }
                            }
                        }
                    }
                }

                // After such a report, an active session (status above 1) is refreshed with
                // forcing.
                if (this.session.getSessionStatus() > 1) {
                    this.session.updateSession(true);
                }
            }

            // When session 1 runs and geopoint fences exceed hardware capacity, the listed subset
            // is re-added after each accepted location.
            if (this.session.hasSession(1) && this.store.countReceivers(TYPE_GEOPOINT) > this.sensorHub.getMaxHardwareGeofences()) {
                this.sensorHub.addListedHardwareGeofences();
            }

        }
    }

    /**
     * Reads the standard battery extras. Unplugged (plugged 0) turns the half interval off and
     * counts the battery usable only above level 1, so level 1, 0 or a missing -1 sets the
     * low-battery bit. Any other plug value turns the half interval on and keeps the battery
     * usable at any level. checkSession runs only when usability changes.
     */
    public void onBatteryChanged(Intent intent) {
        boolean ok = true;
        int currentLevel = intent.getIntExtra("level", -1);
        int plugType = intent.getIntExtra("plugged", -1);
        if (this.batteryLevel != currentLevel) {
            LogManager.logWithTag(TAG, "battery : " + currentLevel, 2, false);
            this.batteryLevel = currentLevel;
        }

        if (plugType == 0) {
            this.session.setHalfInterval(false);
            ok = currentLevel > 1;
        } else {
            this.session.setHalfInterval(true);
        }

        if (this.batteryOk != ok) {
            LogManager.logWithTag(TAG, "battery state changed", 2, false);
            this.batteryOk = ok;
            if (this.batteryOk) {
                this.pauseReasons &= -2;
            } else {
                this.pauseReasons |= PAUSE_BATTERY_LOW;
            }

            this.checkSession();
        }

    }

    /**
     * Ignores intents without a device or address. Each event is logged for dump, and the address
     * is added on connect (once) or removed on disconnect. The updated set then goes to the store
     * so receivers are matched against the devices connected now. Exceptions are only logged.
     */
    public void onBluetoothConnectionChanged(Intent intent, boolean connected) {
        try {
            BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            if (device != null && device.getAddress() != null) {
                String address = device.getAddress();
                if (this.btEvents.size() > 100) {
                    this.btEvents.remove(0);
                }

                this.btEvents.add("connected : " + connected + " at " + LogManager.getCurrentTimestamp() + " device : " + address + "\n");
                if (connected) {
                    if (!this.connectedBtAddresses.contains(address)) {
                        this.connectedBtAddresses.add(address);
                    }

                    LogManager.logWithTag(TAG, "bssid : " + address + " connected", 2, false);
                } else {
                    if (this.connectedBtAddresses.contains(address)) {
                        this.connectedBtAddresses.remove(address);
                    }

                    LogManager.logWithTag(TAG, "bt " + address + " disconnected", 2, false);
                }

                this.store.removeNonMatchingWifi(this.connectedBtAddresses);
                return;
            }
        } catch (Exception e) {
            LogManager.logWithTag(TAG, "checkBTInfo got exception " + e, 2, false);
        }

    }

    /**
     * Prints Bluetooth state, the connected Wi-Fi BSSID and both status histories with their last
     * change times. Any exception, such as missing connection info, ends the output silently.
     */
    public void dump(PrintWriter writer) {
        try {
            writer.println("connected bt : " + this.connectedBtAddresses);
            writer.println("connected bt events : " + this.btEvents);
            writer.println("connected wifi : " + this.wifiManager.getConnectionInfo().getBSSID());
            writer.println("recent slocation ex status: " + this.exStatusHistory.toString() + this.exStatusTime);
            writer.println("recent slocation status: " + this.statusHistory.toString() + this.statusTime);
        } catch (Exception e) {
            e.toString();
        }

    }

    /**
     * Removes each fence stored for the package through removeGeofence, which still applies its
     * own caller check. A null or empty list does nothing.
     */
    public void removeGeofencesForApp(String apiName) {
        List idList = this.geofenceDb.getGeofenceIdListForPackage(apiName);
        if (idList != null && idList.size() > 0) {
            LogManager.logWithTag(TAG, apiName + " removed !! remove geofences " + idList, 2, true);
            Iterator iterator = idList.iterator();

            while (iterator.hasNext()) {
                int id = ((Integer) iterator.next()).intValue();
                this.removeGeofence(id);
            }

        }
    }

    /**
     * Expects a non-empty list, since it reads the first record. Only records under 600000 ms old
     * count. A non-1 status marks movement and resets the stationary total, while a status-1
     * record no older than the last processed event adds its duration. Moving time beyond the
     * alarm interval triggers one NLP request, and enough stationary time declares stationary.
     */
    public void handleActivityBatch(List batches) {
        LogManager.logWithTag(TAG, "handleActivityBatchEvent", 2, false);
        boolean isStationary = false;
        boolean isVehicle = false;
        int lastStatus = -1;
        // A first record older than ten minutes means the batch follows a gap, so the vehicle
        // total restarts from 0.
        if (System.currentTimeMillis() - ((ActivityRecord) batches.get(0)).getTime() > 600000L) {
            this.vehicleAccumulatedTime = 0L;
        }

        Iterator iterator = batches.iterator();

        while (iterator.hasNext()) {
            ActivityRecord record = (ActivityRecord) iterator.next();
            LogManager.logWithTag(TAG, "batch event " + record.toString(), 2, false);
            if (System.currentTimeMillis() - record.getTime() < 600000L) {
                LogManager.logWithTag(TAG, "time diff " + (System.currentTimeMillis() - record.getTime()), 2, false);
                if (record.getStatus() != 1) {
                    isVehicle = true;
                    this.stationaryAccumulatedTime = 0L;
                } else if (record.getTime() >= this.lastActivityEventTime) {
                    if (isStationary) {
                        this.vehicleAccumulatedTime += record.getDuration();
                    } else {
                        this.stationaryAccumulatedTime += record.getDuration();
                    }

                    if (record.getAccuracy() != 2) {
                        LogManager.logWithTag(TAG, "batched stationary accuracy : " + record.getAccuracy() + " trigger NLP", 2, false);
                        this.triggerNlpOnce();
                    }
                }

                // A status-4 record sets isStationary and, unless it is older than the last
                // processed event, adds its duration to the vehicle total. A skipped record
                // advances neither lastStatus nor lastActivityEventTime.
                if (record.getStatus() == 4) {
                    isStationary = true;
                    if (record.getTime() < this.lastActivityEventTime) {
                        LogManager.logWithTag(TAG, "skip previous event!!", 2, false);
                        continue;
                    }

                    this.vehicleAccumulatedTime += record.getDuration();
                }
            }

            // Every record that is not skipped, including ones over ten minutes old, moves
            // lastStatus and lastActivityEventTime forward.
            lastStatus = record.getStatus();
            this.lastActivityEventTime = record.getTime();
        }

        LogManager.logWithTag(TAG, "mVehicleAccumulatedTime " + this.vehicleAccumulatedTime, 2, false);
        LogManager.logWithTag(TAG, "mStationaryAccumulatedTime " + this.stationaryAccumulatedTime, 2, false);
        // For example, with a 300000 ms alarm interval, vehicle durations of 200000 and 150000 ms
        // total 350000. That resets the total and triggers one NLP request.
        if (this.vehicleAccumulatedTime > this.session.getAlarmInterval()) {
            this.vehicleAccumulatedTime = 0L;
            this.triggerNlpOnce();
        }

        // A last record other than status 1 counts as movement even when every earlier record was
        // stationary.
        if (lastStatus != 1) {
            isVehicle = true;
        }

        if (!isVehicle) {
            // Stationary is declared after 600000 ms (10 min) of accumulated status-1 time, or
            // 300000 ms (5 min) while locationTracker reports sleeping. Any non-1 record in the
            // batch, or a last record other than 1, blocks it.
            long stationaryThreshold = 600000L;
            if (this.locationTracker.isSleeping()) {
                stationaryThreshold /= 2L;
            }

            // The total is reset before onStationaryDetected so the next batch counts from 0. With
            // status-1 durations of 400000 and 250000 ms, the 650000 ms total passes the 600000 ms
            // threshold.
            if (this.stationaryAccumulatedTime > stationaryThreshold) {
                this.stationaryAccumulatedTime = 0L;
                this.onStationaryDetected();
            }
        }

    }

    /**
     * Does nothing when the sensor hub reports itself connected. A forced call with geopoint
     * fences unregisters the previous kind first. It then registers batching when the session
     * status is above 1, or activity notification at 600 s latency otherwise. An unforced call
     * while registered unregisters both kinds when paused, or when no geopoint receiver remains
     * after clearing the stationary bit; checkSession then applies the state. A forced call with
     * no geopoint receivers changes nothing.
     */
    public void updateSensorHub(boolean forceUpdate) {
        if (this.sensorHub.isSensorHubConnected()) {
            LogManager.logWithTag(TAG, "slocation core supported. do not updateSensorHub", 2, false);
        } else if (this.store.countReceivers(TYPE_GEOPOINT) > 0 && forceUpdate) {
            if (this.session.getSessionStatus() > 1) {
                if (this.sensorHubRegistered) {
                    this.sensorHub.unregisterSensorHubListener(1, 1);
                }

                if (this.registerSensorHubBatching()) {
                    this.sensorHubRegistered = true;
                    LogManager.logWithTag(TAG, "SensorHub batching registered", 2, false);
                } else {
                    this.sensorHubRegistered = false;
                    LogManager.logWithTag(TAG, "SensorHub batching register failed", 2, false);
                }
            } else {
                if (this.sensorHubRegistered) {
                    this.sensorHub.unregisterSensorHubListener(2, 1);
                }

                if (this.registerSensorHubEx(600)) {
                    this.sensorHubRegistered = true;
                    LogManager.logWithTag(TAG, "SensorHub ex registered", 2, false);
                } else {
                    this.sensorHubRegistered = false;
                    LogManager.logWithTag(TAG, "SensorHub ex register failed", 2, false);
                }
            }
        } else if (this.sensorHubRegistered && !forceUpdate) {
            // While paused, the listeners are dropped without touching pauseReasons.
            if (this.pauseReasons != 0) {
                LogManager.logWithTag(TAG, "SensorHub-unregistered by pause session", 2, false);
            } else {
                if (this.store.countReceivers(TYPE_GEOPOINT) != 0) {
                    return;
                }

                LogManager.logWithTag(TAG, "client none. SensorHub-unregistered", 2, false);
                this.pauseReasons &= -3;
            }

            this.sensorHub.unregisterSensorHubListener(1, 1);
            this.sensorHub.unregisterSensorHubListener(2, 1);
            this.sensorHubRegistered = false;
            this.checkSession();
        }
    }

    /**
     * Refreshes the GPS (1) and NLP (2) flags, and a non-passive change also drops expired
     * receivers. NLP off sets the NLP-off bit and NLP on clears it, but only when nlpStatusUpdate
     * is true; without it, NLP off only logs. With NLP on and no status update, GPS on resumes
     * core kind 1 and re-adds listed hardware fences. GPS off pauses that core, or drops hardware
     * fences when the sensor hub is not connected, then refreshes the session if geopoint fences
     * exist.
     */
    public void onLocationProviderChanged(boolean isPassive, boolean nlpStatusUpdate) {
        this.isGpsOn = this.locationTracker.isProviderEnabled(1);
        this.isNlpOn = this.locationTracker.isProviderEnabled(2);
        LogManager.logWithTag(TAG, "isGPSon : " + this.isGpsOn + " isNLPon : " + this.isNlpOn, 2, true);
        if (!isPassive) {
            this.store.removeExpiredReceivers();
        }

        if (!this.isNlpOn) {
            LogManager.logWithTag(TAG, "NLP off - geopoint geofence paused", 2, false);
            if (nlpStatusUpdate) {
                this.pauseReasons |= PAUSE_NLP_OFF;
                this.checkSession();
            }

        } else if (nlpStatusUpdate && this.isNlpOn) {
            LogManager.logWithTag(TAG, "NLP on - resume geopoint geofence", 2, false);
            this.pauseReasons &= -5;
            this.checkSession();
        } else if (this.isGpsOn) {
            this.sensorHub.geofenceCoreResume(1);
            this.sensorHub.addListedHardwareGeofences();
        } else {
            if (this.sensorHub.isSensorHubConnected()) {
                this.sensorHub.geofenceCorePause(1);
            } else {
                this.sensorHub.removeAllHardwareGeofences();
            }

            if (this.store.countReceivers(TYPE_GEOPOINT) > 0) {
                this.session.updateSession(true);
            }

        }
    }

    /**
     * Returns -3 for a negative id or when the store refuses to detach the intent, 0 on success or
     * package mismatch, and -4 on an exception. Unlike removeGeofence, there is no exemption for
     * UID 1000. Cell work stops before the intent check, so a -3 from that check still leaves cell
     * collection off. The fence stays in the database with status 0 and can be started again.
     */
    public int stopGeofence(int geofenceId, PendingIntent pendingIntent) {
        LogManager.logWithTag(TAG, "stopGeofence ID = " + geofenceId, 2, true);
        if (geofenceId < 0) {
            return -3;
        } else {
            String apiName = this.locationTracker.getProcessPackageName(Binder.getCallingPid());
            if (apiName == null || !apiName.equals(this.geofenceDb.getGeofencePackageName(geofenceId))) {
                LogManager.logWithTag(TAG, "app name mismatch : fail to stop!! id " + geofenceId, 5, true);
                return 0;
            } else {
                long ident = Binder.clearCallingIdentity();

                boolean succeeded;
                try {
                    this.cellCollector.stopCollectCell(geofenceId);
                    this.cellCollector.disableCellGeofence(geofenceId);
                    if (!this.store.setPendingIntent(geofenceId, pendingIntent, true)) {
                        return -3;
                    }

                    this.store.setStatus(geofenceId, 0);
                    // When the hardware call returns 0, the listed hardware set is re-added.
                    if (this.sensorHub.removeHardwareGeofence(geofenceId) == 0) {
                        this.sensorHub.addListedHardwareGeofences();
                    }

                    this.session.updateSession(false);
                    this.updatePendingList(geofenceId, this.pendingNlpIds, false);
                    this.updatePendingList(geofenceId, this.pendingWifiIds, false);
                    // An unforced sensor hub update releases the listeners when no geopoint
                    // receiver is counted or the session is paused.
                    this.updateSensorHub(false);
                    return 0;
                } catch (Exception e) {
                    LogManager.logWithTag(TAG, "stopGeofence got exception : " + e.toString(), 2, true);
                    succeeded = false;
                } finally {
                    Binder.restoreCallingIdentity(ident);
                }

                return succeeded ? 0 : -4;
            }
        }
    }

    /**
     * Skips the scan when results under 30000 ms old exist or Wi-Fi cannot scan. Otherwise it
     * marks the scan as requested, starts it, and posts a timeout for 5000 ms later.
     * handleScanResult or handleScanResultsForWifi removes that timeout when the requested results
     * are handled.
     */
    public void requestWifiScan() {
        if (System.currentTimeMillis() - this.lastWifiScanTime < 30000L) {
            LogManager.logWithTag(TAG, "last wifi result available don't trigger wifi scan", 2, false);
        } else if (!this.updateWifiState()) {
            LogManager.logWithTag(TAG, "requestWifiScan fail : wifi setting is off", 2, false);
        } else {
            LogManager.logWithTag(TAG, "requestWifiScan", 2, false);
            this.wifiScanRequested = true;
            this.wifiManager.startScan();
            this.workerHandler.sendMessageDelayed(this.workerHandler.obtainMessage(MSG_WIFI_SCAN_TIMEOUT), 5000L);
        }

    }

    /**
     * Records every status for dump, then maps 1 to stationary and 2 through 5 to movement. Other
     * values are only recorded.
     */
    public void onActivityStatusChanged(int status) {
        if (this.exStatusHistory.size() > 100) {
            this.exStatusHistory.remove(0);
        }

        this.exStatusHistory.add(Integer.valueOf(status));
        this.exStatusTime = LogManager.getCurrentTimestamp();
        switch (status) {
            case 1:
                LogManager.logWithTag(TAG, "ACTIVITY_STATUS_STATIONARY", 2, true);
                this.onStationaryDetected();
                break;
            case 2:
                LogManager.logWithTag(TAG, "ACTIVITY_STATUS_WALK", 2, true);
                this.onMovementDetected();
                break;
            case 3:
                LogManager.logWithTag(TAG, "ACTIVITY_STATUS_RUN", 2, true);
                this.onMovementDetected();
                break;
            case 4:
                LogManager.logWithTag(TAG, "ACTIVITY_STATUS_VEHICLE", 2, true);
                this.onMovementDetected();
                break;
            case 5:
                LogManager.logWithTag(TAG, "ACTIVITY_STATUS_CYCLE", 2, true);
                this.onMovementDetected();
        }

    }

    /**
     * Sets or clears the airplane-mode bit and applies it. Turning it on also drops expired
     * receivers, and while the bit is set reportLocation ignores every location.
     */
    public void onAirplaneModeChanged(boolean isAirplaneModeOn) {
        if (isAirplaneModeOn) {
            this.pauseReasons |= PAUSE_AIRPLANE_MODE;
            LogManager.logWithTag(TAG, "Airplane mode on - pause session", 2, false);
            this.store.removeExpiredReceivers();
            this.checkSession();
        } else {
            this.pauseReasons &= -17;
            LogManager.logWithTag(TAG, "Airplane mode off - resume session", 2, false);
            this.checkSession();
        }

    }

    /**
     * Has three outcomes. If Wi-Fi cannot scan, wifiUnavailable is set so updateWifiState re-posts
     * a session request once Wi-Fi and network return. If the network is connected and NLP is on,
     * core kind 2 is resumed when paused for NLP and session requests set nlpRequestPending; a
     * timeout is posted for 10000 ms and a location request is made. Otherwise the core is paused
     * and the request withdrawn, and a non-once request adds the pending marker and posts a
     * session stop, at most once until onMccChanged clears the list.
     */
    public void requestNlp(int nlpSession) {
        if (!this.updateWifiState()) {
            LogManager.logWithTag(TAG, "WIFI setting is unavailable", 2, true);
            this.wifiUnavailable = true;
        } else if (this.locationTracker.isNetworkConnected() && this.isNlpOn) {
            if (this.sensorHub.isPausedForNlp()) {
                this.sensorHub.geofenceCoreResume(2);
            }

            if (nlpSession == NLP_REQUEST_SESSION) {
                this.nlpRequestPending = true;
            }

            LogManager.logWithTag(TAG, "NLP requested", 2, false);
            this.workerHandler.sendMessageDelayed(this.workerHandler.obtainMessage(MSG_NLP_TIMEOUT), 10000L);
            this.locationTracker.requestLocation(1, 100, 30000L);
        } else {
            LogManager.logWithTag(TAG, "NLP is unavailable", 2, true);
            if (!this.pendingNlpIds.contains(NLP_PENDING_MARKER) && nlpSession != NLP_REQUEST_ONCE) {
                this.pendingNlpIds.add(NLP_PENDING_MARKER);
                this.workerHandler.sendMessage(this.workerHandler.obtainMessage(MSG_STOP_SESSION));
            }

            this.workerHandler.sendMessage(this.workerHandler.obtainMessage(MSG_REMOVE_LOCATION_REQUEST, Integer.valueOf(1)));
            this.sensorHub.geofenceCorePause(2);
        }
    }

    /**
     * Returns true when Wi-Fi is enabled or scanning is always available. On false, it marks Wi-Fi
     * unavailable in the session and posts a session stop (only on that transition), then pauses
     * core kind 2. On true, it marks Wi-Fi available and refreshes the session if it was
     * unavailable and not paused. With a network it also resumes core kind 2 and re-posts the NLP
     * request that requestNlp could not make.
     */
    public boolean updateWifiState() {
        boolean ret = false;
        if (!this.wifiManager.isWifiEnabled() && !this.wifiManager.isScanAlwaysAvailable()) {
            LogManager.logWithTag(TAG, "wifi is disabled : stop session", 2, false);
            if (this.session.isWifiAvailable()) {
                this.session.setWifiAvailable(false);
                this.workerHandler.sendMessage(this.workerHandler.obtainMessage(MSG_STOP_SESSION));
            }

            this.sensorHub.geofenceCorePause(2);
        } else {
            LogManager.logWithTag(TAG, "wifi is enabled : start session", 2, false);
            if (!this.session.isWifiAvailable() && !this.paused) {
                this.session.setWifiAvailable(true);
                this.session.updateSession(true);
            }

            if (this.locationTracker.isNetworkConnected()) {
                if (this.sensorHub.isPausedForNlp()) {
                    this.sensorHub.geofenceCoreResume(2);
                }

                if (this.wifiUnavailable) {
                    this.wifiUnavailable = false;
                    this.workerHandler.sendMessage(this.workerHandler.obtainMessage(MSG_REQUEST_NLP, NLP_REQUEST_SESSION));
                }
            }

            ret = true;
        }

        return ret;
    }

    /**
     * Matches Wi-Fi receivers against the current connection's BSSID, or null when there is no
     * connection info. It then tells the session whether Wi-Fi is connected and re-evaluates Wi-Fi
     * state. Exceptions are logged and skip the remaining steps.
     */
    public void checkWifiInfo() {
        String bssid = null;
        LogManager.logWithTag(TAG, "checkWifiInfo", 2, true);
        WifiInfo info = this.wifiManager.getConnectionInfo();
        try {
            if (info != null) {
                bssid = info.getBSSID();
                LogManager.logWithTag(TAG, "connected wifi : " + bssid, 2, false);
                this.store.removeMismatchedReceivers(TYPE_WIFI, bssid);
            } else {
                LogManager.logWithTag(TAG, "wifi disconnected", 2, false);
                this.store.removeMismatchedReceivers(TYPE_WIFI, null);
            }

            if (bssid != null) {
                this.session.handleWifiConnection(true);
            } else {
                this.session.handleWifiConnection(false);
            }

            this.updateWifiState();
        } catch (Exception e) {
            LogManager.logWithTag(TAG, "checkWifiInfo got exception " + e, 2, true);
        }

    }

    /**
     * Reloads every stored fence into the receiver store, and entries with missing data are logged
     * and skipped. The lock is taken separately for the id list and for each read, so it is not
     * held during store calls.
     */
    public void updateGeofences() {
        List geofenceIds = null;
        synchronized (this.lock) {
            geofenceIds = this.geofenceDb.getGeofenceIdList();
        }

        if (geofenceIds != null && geofenceIds.size() > 0) {
            Iterator iterator = geofenceIds.iterator();

            while (iterator.hasNext()) {
                int id = ((Integer) iterator.next()).intValue();
                LocationData param = null;
                synchronized (this.lock) {
                    param = this.geofenceDb.getGeofenceData(id);
                }

                if (param != null) {
                    this.store.addReceiver(param.getType(), id, param);
                } else {
                    LogManager.logWithTag(TAG, "updateGeofences : param is null(DB error) ", 2, false);
                }
            }
        }

    }

    /**
     * Acts on the MCC only when it is non-null and differs from the last one. The MCC bit is set
     * when the store reports that all receivers match the new MCC, and cleared otherwise. Then, if
     * NLP is on and pendingNlpIds is not empty, one session NLP request is posted when the list
     * holds the marker or any id at level 3, and the list is emptied either way. With [10000] a
     * request is made; with [7] at level 2 none is, but the list is still cleared.
     */
    public void onMccChanged() {
        String mcc = this.locationTracker.getCurrentMcc();
        LogManager.logWithTag(TAG, "currentMcc :" + mcc, 2, false);
        if (mcc != null && !mcc.equals(this.currentMcc)) {
            LogManager.logWithTag(TAG, "currentMcc != mCurrentMcc", 2, false);
            this.currentMcc = mcc;
            if (this.store.allMccMatch(this.currentMcc)) {
                this.pauseReasons |= PAUSE_MCC_CHANGED;
            } else {
                this.pauseReasons &= -9;
            }

            this.checkSession();
        }

        if (this.pendingNlpIds.size() != 0 && this.isNlpOn) {
            boolean trigger = false;
            Iterator iterator = this.pendingNlpIds.iterator();

            while (iterator.hasNext()) {
                int id = ((Integer) iterator.next()).intValue();
                if (id != NLP_PENDING_MARKER && this.store.getReceiverLevel(id) != 3) {
                    continue;
                }

                trigger = true;
            }

            if (trigger) {
                this.workerHandler.sendMessage(this.workerHandler.obtainMessage(MSG_REQUEST_NLP, NLP_REQUEST_SESSION));
                LogManager.logWithTag(TAG, "trigger NLP with pending list " + this.pendingNlpIds, 2, false);
                this.session.updateSession(true);
            }

            this.pendingNlpIds.clear();
        }
    }

    /**
     * A screen-on only asks for one NLP location, subject to triggerNlpOnce's conditions.
     */
    public void onScreenOn() {
        LogManager.logWithTag(TAG, "Screen on", 2, false);
        this.triggerNlpOnce();
    }

    /**
     * Only lengthens the retry interval. wifiScanRequested stays true, so the next scan results
     * are still handled as a requested scan.
     */
    public void onWifiScanTimeout() {
        LogManager.logWithTag(TAG, "Wifi Scan timeout", 4, false);
        this.scheduleRetry();
    }

    /**
     * Withdraws the location request, and while paused only logs. Otherwise, under sessionLock, a
     * timeout with no session request pending sets the 300000 ms retry interval. One with a
     * session request pending clears the flag and lets the store drop inactive receivers.
     */
    public void onNlpTimeout() {
        LogManager.logWithTag(TAG, "NLP timeout", 4, true);
        this.workerHandler.sendMessage(this.workerHandler.obtainMessage(MSG_REMOVE_LOCATION_REQUEST, Integer.valueOf(1)));
        if (this.paused) {
            LogManager.logWithTag(TAG, "Geofence paused " + this.pauseReasons, 2, true);
        } else {
            synchronized (this.sessionLock) {
                if (!this.nlpRequestPending) {
                    this.scheduleRetry();
                    LogManager.logWithTag(TAG, "Cannot obtain NLP location", 4, true);
                } else {
                    this.nlpRequestPending = false;
                    this.store.removeInactiveReceivers();
                    LogManager.logWithTag(TAG, "Cannot obtain NLP location(once)", 4, true);
                }

            }
        }
    }

    /**
     * Reads scan results; a null list changes nothing, not even the scan time. Wi-Fi receivers get
     * the list first. With geopoint fences, a cell check runs, and while an NLP timeout is queued
     * the list is not applied. A requested scan clears its flag and timeout and updates the
     * store's Wi-Fi list. An unrequested scan updates that list only when checkPlaceChanged does
     * not return 1, remembers the filtered BSSIDs and re-evaluates Wi-Fi state; it also updates
     * the alarm and sensor hub when session 4 runs.
     */
    public void handleScanResult() {
        this.tempWifiList = this.wifiManager.getScanResults();
        if (this.tempWifiList != null) {
            this.lastWifiScanTime = System.currentTimeMillis();
            LogManager.logWithTag(TAG, "GOT PASSIVE wifi result on : " + this.lastWifiScanTime, 2, false);
            if (this.store.countReceivers(TYPE_WIFI) > 0) {
                this.store.updateCellList(this.tempWifiList);
            }

            if (this.store.countReceivers(TYPE_GEOPOINT) != 0) {
                if (this.cellCollector.hasTelephony()) {
                    if (this.session.getSessionStatus() == 8) {
                        LogManager.log("passive AP wake up. check current cell ...", 2, false);
                        this.session.updateAlarm();
                    }

                    this.workerHandler.sendMessage(this.workerHandler.obtainMessage(MSG_CELL_LOCATION_CHANGED));
                }

                if (this.workerHandler.hasMessages(MSG_NLP_TIMEOUT)) {
                    LogManager.logWithTag(TAG, "handleScanResult exception", 2, true);
                } else if (this.wifiScanRequested) {
                    this.wifiScanRequested = false;
                    this.workerHandler.removeMessages(MSG_WIFI_SCAN_TIMEOUT);
                    this.store.updateWifiList(this.tempWifiList);
                    this.session.updateHardwareInterval(this.session.getAlarmInterval(), false);
                } else {
                    if (this.store.checkPlaceChanged(this.tempWifiList, this.lastWifiBssids) == 1) {
                        LogManager.logWithTag(TAG, "wifi list unchanged", 2, false);
                    } else {
                        this.store.updateWifiList(this.tempWifiList);
                    }

                    this.lastWifiBssids = this.filterScanBssids(this.tempWifiList);
                    this.updateWifiState();
                    if (this.session.hasSession(4)) {
                        this.session.updateAlarm();
                        this.resetSensorHub();
                    }

                }
            }
        }
    }

    /**
     * Runs only for a requested scan with Wi-Fi fences waiting, and reads whatever tempWifiList
     * handleScanResult stored last. When handleScanResult has already consumed the requested scan,
     * the flag is false and nothing happens here. Each waiting fence whose BSSID now appears gets
     * its SSID and is saved with the scan list. The list is then emptied, so fences still unnamed
     * stay unnamed.
     */
    public void handleScanResultsForWifi() {
        if (this.wifiScanRequested && !this.pendingWifiIds.isEmpty()) {
            LogManager.logWithTag(TAG, "handleScanResultsForWifi", 2, true);
            this.workerHandler.removeMessages(MSG_WIFI_SCAN_TIMEOUT);
            this.wifiScanRequested = false;

            Iterator iterator = this.pendingWifiIds.iterator();
            while (iterator.hasNext()) {
                int id = ((Integer) iterator.next()).intValue();
                LocationData fence = this.store.getFence(id);
                String name = this.findSsidByBssid(fence.getText());
                if (name != null) {
                    fence.setName(name);
                    synchronized (this.lock) {
                        this.geofenceDb.putGeofenceGeoDataInfo(id, fence);
                        this.geofenceDb.putWifiListForWifiGeofence(id, this.tempWifiList);
                    }
                }
            }

            this.pendingWifiIds.clear();
        }

    }

    /**
     * Sets the stationary bit. checkSession then pauses and keeps activity notification at 60 s
     * latency, or does nothing more if the bit was already set.
     */
    public void onStationaryDetected() {
        this.pauseReasons |= PAUSE_STATIONARY;
        LogManager.logWithTag(TAG, "ACTIVITY NOTIFICATION : STATIONARY", 2, false);
        this.checkSession();
    }

    /**
     * Clears the stationary bit; the session resumes only when no other pause reason remains.
     */
    public void onMovementDetected() {
        LogManager.logWithTag(TAG, "ACTIVITY NOTIFICATION : MOVEMENT", 2, false);
        this.pauseReasons &= -3;
        this.checkSession();
    }
}
