/*
 * Keeps one cached fix with a growing accuracy radius, so that client location requests can often
 * be answered without fresh positioning. The request methods register a receiver with
 * LocationReceiverManager. Each one then answers from the cached fix, from a cell-ID row in the
 * secure database, or by starting positioning and asking the hardware manager how far the device
 * has moved. Results come back through handleLocationReported, handleCurrentLocationCoreDistance
 * and handleBatchedLocationEvents, which update lastLocation, lastLocationAccuracy and
 * lastLocationTime, persist fixes and answer waiting receivers. initialize must run before any
 * other call, because it fills in the collaborators that every method uses.
 */
package com.samsung.location.currentlocation;

import static com.samsung.location.lib.LocationMessageHandler.MSG_ADD_PASSIVE_REQUEST;
import static com.samsung.location.lib.LocationMessageHandler.MSG_LOCATION_TIMEOUT;
import static com.samsung.location.lib.LocationMessageHandler.MSG_REMOVE_LOCATION_REQUEST;
import static com.samsung.location.lib.LocationMessageHandler.MSG_UPDATE_LOCATION_TIMEOUT;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Binder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.samsung.location.ISCurrentLocListener;
import com.samsung.location.ISLocationListener;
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
 * Shared lazily through getInstance, which returns null below feature_level 2, so callers must
 * check for null before use.
 */
public class SCurrentLocationManager {

    public final static String PROVIDER_NAME = "slocation";

    public static final int RECENT_LOCATION_LIMIT = 200;
    /**
     * Upper bound on the coordinate array length that requestLocationToPoi accepts.
     */
    private static final int MAX_LIST_SIZE = 2147483646;
    private static SCurrentLocationManager instance = null;
    static String TAG = "SCurrentLocationManager";
    /**
     * addLog drops the oldest entry only when the size already exceeds this value, so debugLogs
     * holds up to 101 entries.
     */
    public static final int MAX_LOG_ENTRIES = 100;
    private final Context context;
    /**
     * Ids of requestCurrentLocation calls still waiting for a fix. While the list is non-empty,
     * handleLocationReported also forwards each fix to current-location listeners. generateNewId
     * receives this list when picking a new id.
     */
    private List pendingCurrentLocRequests = new ArrayList();
    private LocationTracker locationTracker;
    private LocationReceiverManager locationReceiverManager;
    private SecureDBManager secureDbManager;
    LocationMessageHandler messageHandler;
    private SHardwareManager hardwareManager;
    /**
     * Estimated metres moved since the activity-tracker distance was last reset; handleARTracker
     * compares it against 50.
     */
    private float requestMoveDistance;
    /**
     * elapsedRealtime of the previous handleARTracker tick, used to measure how long
     * previousArStatus lasted.
     */
    private long lastArTrackerTime;
    /**
     * Status in force since the last tick; requestLocation seeds it with 1, which getRangeFactor
     * maps to zero movement.
     */
    private int previousArStatus;
    private PoiManager poiManager;
    /**
     * These four counters are printed only by dump in debug mode.
     */
    private int gpsCount = 0;
    private int nlpCount = 0;
    private int cellDbCount = 0;
    private int lastLocationCount = 0;
    /**
     * Serialises secure-database reads and writes with batch accuracy updates.
     */
    private Object lock = new Object();

    /**
     * Set once tracking has been requested, so later requests skip re-registration;
     * handleLocationReported ignores fixes while it is false. Location mode off and package
     * removal clear it.
     */
    boolean sensorHubRegistered = false;
    private boolean locationModeEnabled = false;
    /**
     * Millisecond timestamp that the cached radius is valid up to; movement estimates count from
     * here.
     */
    long lastLocationTime = 0;
    /**
     * Radius of the cached fix in metres, grown by estimated movement; a value of zero or below
     * means no usable cached fix, and -1 is the reset value.
     */
    float lastLocationAccuracy = -1;
    CurrentLocationParameter lastLocation = new CurrentLocationParameter();
    private ArrayList debugLogs = new ArrayList();
    /**
     * Static, so the last getInstance(context, flag) call sets it for the shared instance; it
     * keeps debug provider names and enables dump output.
     */
    private static boolean debug = false;

    /**
     * Registered with the receiver manager in initialize as its callback.
     */
    private ClientDeathListener clientDeathListener = new ClientDeathListener(this);

    public SCurrentLocationManager(Context context) {
        this.context = context;
    }

    /**
     * Status 1 gets a flat 60 s; otherwise this is the time in ms to cover the distance at the
     * status's metres-per-second factor, e.g. status 3 and 30 m give 30 / 3.0 * 1000 = 10000 ms.
     */
    private long getUpdateInterval(int status, float distance) {
        long interval;
        if (status == 1) {
            interval = 60000L;
        } else {
            float factor = getRangeFactor(status);
            interval = (long) (distance / factor * 1000);
        }
        return interval;
    }

    /**
     * Returns null when feature_level is below 2; otherwise creates the shared instance on first
     * use, so context matters only on that first call.
     */
    public static SCurrentLocationManager getInstance(Context context) {
        SCurrentLocationManager instance = null;

        if (SLocationService.feature_level < 2) {
            LogManager.logWithTag(TAG, "slocation feature_level < 2", Log.VERBOSE, true);
            return null;
        } else {
            LogManager.logWithTag(TAG, "getInstance", Log.VERBOSE, false);
            if (SCurrentLocationManager.instance == null) {
                SCurrentLocationManager.instance = new SCurrentLocationManager(context);
            }
            instance = SCurrentLocationManager.instance;
        }

        return instance;
    }

    /**
     * Same as the one-argument form, but also overwrites the static debug flag on every call, even
     * when the instance already exists.
     */
    public static SCurrentLocationManager getInstance(Context context, boolean debugLog) {
        SCurrentLocationManager instance = null;

        if (SLocationService.feature_level < 2) {
            LogManager.logWithTag(TAG, "slocation feature_level < 2", Log.VERBOSE, true);
            return null;
        } else {
            LogManager.logWithTag(TAG, "getInstance debug:" + debugLog, Log.VERBOSE, false);
            debug = debugLog;
            if (SCurrentLocationManager.instance == null) {
                SCurrentLocationManager.instance = new SCurrentLocationManager(context);
            }
            instance = SCurrentLocationManager.instance;
        }

        return instance;
    }

    /**
     * Continuous and alarm-driven paths pass a timeout of 0, while one-shot paths pass 30000 ms.
     */
    private void startPositioning(int accuracy, long timeout) {
        LogManager.logWithTag(TAG, "startPositioning", Log.VERBOSE, false);
        locationTracker.requestLocation(2, accuracy, timeout);
    }

    /**
     * Treats duration as milliseconds and scales seconds by the status factor, e.g. status 4 for
     * 20000 ms gives 20 * 30 = 600 m; unknown statuses add nothing.
     */
    private float calcMoveDistance(int status, long duration) {
        float rangeFactor = getRangeFactor(status);
        return (float) (duration * 0.001) * rangeFactor;
    }

    /**
     * Expects records in time order. Converts the time spent in each status after lastLocationTime
     * into distance and adds it to the cached radius. It then moves lastLocationTime to now so the
     * same span is not counted again. Callers hold lock.
     */
    private void updateLastLocationAccuracy(List list) {
        LogManager.logWithTag(TAG, "updateLastLocationAccuracy", Log.VERBOSE, false);

        final int count = list.size();
        if (count == 0) {
            LogManager.logWithTag(TAG, "batched event is empty", Log.VERBOSE, false);
            return;
        }

        for (int i = 0; i < count; i++) {
            ActivityRecord event = (ActivityRecord) (list.get(i));
            long time = event.getTime();
            LogManager.logWithTag(TAG, "status " + event.toString(), Log.VERBOSE, false);
            // A nextTime of 0 marks the final record, which is taken to last until now.
            long timeDiff = 0;
            long nextTime = 0;
            if (i + 1 < count) {
                ActivityRecord nextRecord = (ActivityRecord) list.get(i + 1);
                nextTime = nextRecord.getTime();
            }

            // A record that began before the cached fix counts only from the fix time, e.g. fix at
            // 1000, record at 500 and next at 4000 give 3000 ms. If the next record also precedes
            // the fix, the whole record is skipped.
            if (time < lastLocationTime) {
                if (nextTime != 0) {
                    if (nextTime < lastLocationTime) {
                        LogManager.logWithTag(TAG, "skip previous event", Log.VERBOSE, false);
                        continue;
                    }
                    timeDiff = (nextTime - lastLocationTime);
                    LogManager.logWithTag(TAG, "timeDiff = nextEventTime - mLastLocationTime", Log.VERBOSE, false);

                } else {
                    timeDiff = System.currentTimeMillis() - lastLocationTime;
                    LogManager.logWithTag(TAG, "timeDiff = System.currentTimeMillis() - mLastLocationTime", Log.VERBOSE, false);
                }
            } else {
                // A record after the fix counts its own duration, except the final record, which
                // runs until now.
                if (nextTime != 0) {
                    timeDiff = (event.getDuration());
                    LogManager.logWithTag(TAG, "timeDiff = nextEventTime - eventTime", Log.VERBOSE, false);
                } else {
                    timeDiff = System.currentTimeMillis() - time;
                    LogManager.logWithTag(TAG, "timeDiff = System.currentTimeMillis() - eventTime", Log.VERBOSE, false);
                }
            }
            float moveDistance = calcMoveDistance(event.getStatus(), timeDiff);
            addLog("batched event distance : " + moveDistance);
            lastLocationAccuracy = lastLocationAccuracy + moveDistance;
        }

        LogManager.logWithTag(TAG, "last acc " + lastLocationAccuracy, Log.VERBOSE, true);
        // Reset after the loop, so a later batch measures from this point rather than from the old
        // fix time.
        lastLocationTime = System.currentTimeMillis();
    }

    /**
     * Serves the cached fix only when its radius is positive and strictly below the requested
     * limit. The returned Location carries the grown radius as its accuracy, e.g. limit 3000 and
     * radius 120 return a fix with accuracy 120, while radius -1 returns null.
     */
    private Location getLastLocation(int accuracy) {
        Location loc = null;

        if (lastLocationAccuracy > 0 && lastLocationAccuracy < accuracy) {
            LogManager.logWithTag(TAG, "last location is available", Log.VERBOSE, false);

            loc = lastLocation.getLocation();
            loc.setAccuracy(lastLocationAccuracy);
            if (debug) {
                loc.setProvider(PROVIDER_NAME + "_" + "lastLocation");
            }
            lastLocationCount++;
        }

        return loc;
    }

    /**
     * Used only for coarse requests, where the requested accuracy is at least the tracker's
     * distance threshold. If the serving cell matches the cached fix's cell, the cached fix is
     * reused. Otherwise the stored fix for the operator, network type and cell id is read from the
     * secure database. Either way the accuracy is set to the threshold. Returns null for fine
     * requests or when no row exists.
     */
    private Location getCellLocation(int accuracy) {
        Location loc = null;

        int threshold = locationTracker.getDistanceThreshold();
        if (accuracy >= threshold) {
            int cid = locationTracker.getCurrentCellId();
            LogManager.logWithTag(TAG, "accuracy may be rough " + cid, Log.VERBOSE, false);
            if (lastLocation.getCellInfo() != null
                    && lastLocation.getCellInfo().cellId == cid) {
                LogManager.logWithTag(TAG, "last id still available", Log.VERBOSE, false);
                loc = lastLocation.getLocation();
                loc.setAccuracy(threshold);
                if (debug) {
                    loc.setProvider(PROVIDER_NAME + "_" + "lastLocation_cell");
                }
                lastLocationCount++;
            } else {
                CurrentLocationParameter temp;
                // Held so that this read cannot overlap saveLocationToDb or a batch accuracy
                // update.
                synchronized (lock) {
                    temp = secureDbManager.getLocationData(locationTracker.getCurrentOperator(),
                            locationTracker.getNetworkType(), cid);
                    LogManager.logWithTag(TAG, "getPassiveLocation : " + temp, Log.VERBOSE, false);
                }
                if (temp != null) {
                    loc = temp.getLocation();
                    if (debug) {
                        loc.setProvider(PROVIDER_NAME + "_" + "cellDB");
                    }
                    loc.setAccuracy(locationTracker.getDistanceThreshold());
                    cellDbCount++;
                }
            }
        } else {
            LogManager.logWithTag(TAG, "accuracy should be high", Log.VERBOSE, false);
        }

        return loc;
    }

    /**
     * Statuses 2 to 5 map to 1.5, 3, 30 and 10 metres per second; every other status, including 1,
     * yields 0.
     */
    private float getRangeFactor(int status) {
        float rangeFactor = 0;
        switch (status) {
            case 2:
                rangeFactor = 1.5F;
                break;
            case 3:
                rangeFactor = 3.0F;
                break;
            case 4:
                rangeFactor = 30.0F;
                break;
            case 5:
                rangeFactor = 10.0F;
                break;
            default:
                break;
        }
        return rangeFactor;
    }

    /**
     * Answers receivers after an accuracy refresh or timeout, treating each receiver id as an
     * accuracy. The smallest id is the tightest requirement, and the largest decides whether the
     * cache is usable. For example, ids 50 and 3000 with radius 120 get the cached fix from
     * getLastLocation(3000). Since 120 exceeds 50, positioning also restarts and a timeout is
     * reported.
     */
    private void updatePassiveLocation() {
        LogManager.logWithTag(TAG, "updatePassiveLocation", Log.VERBOSE, false);
        List idList = locationReceiverManager.getReceiverIds();

        if (idList.size() == 0) {
            return;
        }

        int accuracy = Integer.MAX_VALUE;
        int update = -1;
        Iterator iter = idList.iterator();
        while (iter.hasNext()) {
            int requestAccuracy = ((Integer) iter.next()).intValue();
            accuracy = Math.min(accuracy, requestAccuracy);
            update = Math.max(update, requestAccuracy);
        }

        // update stays at -1 only if every id is negative, and then falls back to 300000.
        if (update < 0) {
            update = 300000;
        }
        Location location = getLastLocation(update);

        if (location == null || location.getAccuracy() > accuracy) {
            if (locationReceiverManager.isPositioningActive()) {
                startPositioning(accuracy, 30000L);
            }
            locationReceiverManager.reportLocationTimeout();
        }

        // Runs on both paths, so receivers get whatever getLastLocation produced, including null.
        locationReceiverManager.reportLocation(location);
    }

    /**
     * The flag is set before the attempt, so a failed start is not retried until location mode off
     * or package removal clears it.
     */
    private void registerSensorHub() {
        if (!sensorHubRegistered) {
            sensorHubRegistered = true;
            if (startSensorHubTracking()) {
                LogManager.logWithTag(TAG, "registerSensorHub", Log.VERBOSE, false);
            }
        }
    }

    /**
     * Asks the hardware layer how far the device has moved and arms MSG_UPDATE_LOCATION_TIMEOUT
     * for 5 s. If a distance or batch arrives while that message is pending, those handlers cancel
     * it and run updatePassiveLocation themselves. When neither hardware path is present, the
     * message is sent at once.
     */
    private void requestUpdateAccuracy() {
        Message msg = new Message();
        msg.what = MSG_UPDATE_LOCATION_TIMEOUT;

        if (hardwareManager.isSensorHubConnected()) {
            hardwareManager.requestCurrentLocationDistance();
            messageHandler.sendMessageDelayed(msg, 5000L);
            addLog("request updateAccuracy to core");
        } else if (hardwareManager.isServiceAvailable(2)) {
            hardwareManager.requestToUpdateSensorHub();
            messageHandler.sendMessageDelayed(msg, 5000L);
            addLog("request updateAccuracy to scontext");
        } else {
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Does nothing and returns false while location mode is off. Otherwise it uses the core
     * tracker when the sensor hub is connected and activity batching when it is not, returning
     * whether tracking started.
     */
    private boolean startSensorHubTracking() {
        boolean result = false;

        if (locationModeEnabled) {
            if (hardwareManager.isSensorHubConnected()) {
                hardwareManager.startCurrentLocationCore();
                result = true;
            } else {
                result = hardwareManager.registerActivityBatching(2);
            }
        }
        return result;
    }

    /**
     * Chooses the stop path from the current connection state, mirroring startSensorHubTracking.
     */
    final void stopTracking() {

        if (hardwareManager.isSensorHubConnected()) {
            hardwareManager.stopCurrentLocationCore();
        } else {
            hardwareManager.unregisterSensorHubListener(2, 2);
        }
    }

    /**
     * The id leaves the pending list only when the receiver manager confirms removal; the method
     * returns 0 on every path. Calling identity is cleared for the downstream calls and restored
     * in finally.
     */
    public int removeCurrentLocation(int mLocationId) {
        LogManager.logWithTag(TAG, "removeCurrentLocation", Log.VERBOSE, false);

        int ret = 0;
        long identity = Binder.clearCallingIdentity();
        try {

            if (locationReceiverManager.removeCurrentLocReceiver(mLocationId)) {
                if (pendingCurrentLocRequests.contains(mLocationId)) {
                    // Boxing matters here: List.remove(int) would remove by index instead of by
                    // value.
                    pendingCurrentLocRequests.remove(Integer.valueOf(mLocationId));
                }
            }
        } catch (Exception e) {
            LogManager.logWithTag(TAG, "removetCurrentLocation got exception" + e, Log.VERBOSE, true);
            e.printStackTrace();
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
        return ret;
    }

    /**
     * Returns -100 with location mode off, and -4 for a null intent, feature_level below 3 or
     * equal to 10, or an exception. Otherwise it returns 0, including when addReceiver refuses the
     * request.
     */
    public int requestSingleLocation(int accuracy, int timeout, int updateDist,
                                     boolean address, PendingIntent mPendingIntent) {
        if (!locationModeEnabled) {
            LogManager.logWithTag(TAG, "Location Mode off", Log.VERBOSE, true);
            return -100;
        }

        if (mPendingIntent == null) {
            LogManager.logWithTag(TAG, "error1 / intent is null", Log.WARN, true);
            return -4;
        }

        if (SLocationService.feature_level < 3) {
            LogManager.logWithTag(TAG, "callerror1/ request package : "
                    + mPendingIntent.getCreatorPackage(), Log.WARN, true);
            LogManager.logWithTag(TAG, "but slocation feature_level < 3", Log.WARN, true);
            return -4;

        }

        if (SLocationService.feature_level == 10) {
            LogManager.logWithTag(TAG, "callerror4/ request package : "
                    + mPendingIntent.getCreatorPackage(), Log.WARN, true);
            LogManager.logWithTag(TAG, "but slocation feature_level == 10", Log.WARN, true);
            return -4;
        }

        LogManager.logWithTag(TAG, "getCurrentLocation "
                + accuracy + ", " + timeout
                + ", " + address, Log.VERBOSE, true);

        long identity = 0;
        try {
            String processName = mPendingIntent.getCreatorPackage();
            LogManager.logWithTag(TAG, "requestSingleLocation process name" + processName, Log.VERBOSE, false);
            // Caller pid and uid must be read before clearCallingIdentity, which makes them report
            // this process instead.
            int pid = Binder.getCallingPid();
            int uid = Binder.getCallingUid();
            identity = Binder.clearCallingIdentity();

            registerSensorHub();
            // Accuracy is raised to at least 50 m and timeout capped at 30 s, e.g. 10 and 60
            // become 50 and 30.
            accuracy = Math.max(accuracy, 50);
            timeout = Math.min(timeout, 30);
            if (locationReceiverManager.addReceiver(accuracy, timeout, false, address, mPendingIntent, processName)) {
                locationReceiverManager.addClient(pid, uid, processName);

                Location loc = getCellLocation(accuracy);
                if (loc != null) {
                    addLog("reportCellLocation");
                    locationReceiverManager.reportLocation(loc);
                } else {
                    // Without a cell answer, the cached radius is refreshed if one exists;
                    // otherwise positioning starts only when the receiver manager reports
                    // positioning as active.
                    if (lastLocationAccuracy > 0) {
                        LogManager.logWithTag(TAG, "Last Location is available. update accuracy", Log.VERBOSE, false);
                        requestUpdateAccuracy();
                    } else if (locationReceiverManager.isPositioningActive()) {
                        startPositioning(accuracy, 30000L);
                    }
                    long timeoutMs = 0;
                    // The timeout is in seconds with a floor of 3, e.g. 1, 0 or a negative value
                    // give 3000 ms and 20 gives 20000 ms.
                    timeoutMs = timeout < 3 ? Math.max(timeout, 3) * 1000 : timeout * 1000;
                    // The timeout message is keyed by the intent's string form.
                    Message msg = messageHandler.obtainMessage(MSG_LOCATION_TIMEOUT,
                            mPendingIntent.toString());
                    messageHandler.sendMessageDelayed(msg, timeoutMs);
                }
            }
        } catch (Exception e) {
            LogManager.logWithTag(TAG, "requestCurrentLocation got exception" + e, Log.VERBOSE, true);
            e.printStackTrace();
            // Drops the receiver so a failed request does not stay registered.
            locationReceiverManager.removeReceiver(mPendingIntent);
            return -4;
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
        return 0;
    }

    /**
     * Returns the new id while the request waits for a fix, or 0 when a cell answer is delivered
     * at once. It also returns the id when addCurrentLocReceiver refuses it, and -100, -2 or -4
     * for mode off, null listener or an exception.
     */
    public int requestCurrentLocation(ISCurrentLocListener listener) {
        if (!locationModeEnabled) {
            LogManager.logWithTag(TAG, "Location Mode off", Log.VERBOSE, true);
            return -100;
        }

        if (listener == null) {
            LogManager.logWithTag(TAG, "requestCurrentLocation : listener is null", Log.VERBOSE, true);
            return -2;
        }

        LogManager.logWithTag(TAG, "requestCurrentLocation", Log.VERBOSE, true);

        int id = -1;
        int pid = Binder.getCallingPid();
        int uid = Binder.getCallingUid();
        String processName = locationTracker.getProcessPackageName(pid);
        long identity = Binder.clearCallingIdentity();
        try {
            registerSensorHub();
            id = locationReceiverManager.generateNewId(pendingCurrentLocRequests);
            if (locationReceiverManager.addCurrentLocReceiver(id, processName, listener)) {
                locationReceiverManager.addClient(pid, uid, processName);

                Message msg = messageHandler.obtainMessage(MSG_LOCATION_TIMEOUT,
                        listener);
                // The 8 s timeout keyed by the listener is armed before the cell lookup, so it
                // stays set even when a cell answer is delivered.
                messageHandler.sendMessageDelayed(msg, 8000L);

                // A limit of 200000 m accepts a cell answer whenever the tracker threshold is at
                // or below it.
                Location loc = getCellLocation(200000);
                if (loc == null) {
                    // Recording the id makes handleLocationReported forward the next fix to this
                    // listener.
                    pendingCurrentLocRequests.add(id);
                    if (lastLocationAccuracy > 0) {
                        LogManager.logWithTag(TAG, "Last Location is available. update accuracy", Log.VERBOSE, false);
                        requestUpdateAccuracy();
                    } else {
                        startPositioning(200000, 30000L);
                    }
                    return id;
                } else {
                    loc.setProvider(PROVIDER_NAME);
                    locationReceiverManager.reportCurrentLocation(loc);
                }
            } else {
                return id;
            }
        } catch (Exception e) {
            LogManager.logWithTag(TAG, "requestCurrentLocation got exception" + e, Log.VERBOSE, true);
            e.printStackTrace();
            // Rolls back only once an id has been generated; -1 means the failure came first.
            if (id > 0) {
                locationReceiverManager.removeCurrentLocReceiver(id);
                if (pendingCurrentLocRequests.contains(id)) {
                    pendingCurrentLocRequests.remove(Integer.valueOf(id));
                }
            }
            return -4;
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
        return 0;
    }

    /**
     * destroy is the intent or listener used at registration. Returns -2 when no such receiver
     * exists, -4 on exception and 0 otherwise.
     */
    public int removeLocation(Object destroy) {
        LogManager.logWithTag(TAG, "removeLocation " + destroy, Log.VERBOSE, true);
        long identity = 0;

        try {
            identity = Binder.clearCallingIdentity();

            if (!locationReceiverManager.removeReceiver(destroy)) {
                return -2;
            }
        } catch (Exception e) {
            LogManager.logWithTag(TAG, "removetCurrentLocation got exception" + e, Log.VERBOSE, true);
            e.printStackTrace();
            return -4;
        } finally {
            Binder.restoreCallingIdentity(identity);
        }

        return 0;
    }

    /**
     * Registers a continuous receiver with accuracy 3000 and timeout -1. A cached fix under 60 s
     * old is sent at once whatever its radius; otherwise a cell answer is tried, then a radius
     * refresh if sensor service 2 is available. Positioning with timeout 0 starts after every
     * successful registration, along with the activity tracker when service 3 exists.
     */
    public int requestLocation(boolean address, boolean poi, ISLocationListener locationListener) {

        if (!locationModeEnabled) {
            LogManager.logWithTag(TAG, "Location Mode off", Log.VERBOSE, true);
            return -100;
        }
        if (locationListener == null) {
            LogManager.logWithTag(TAG, "requestLocation : listener is null", Log.VERBOSE, true);
            return -2;
        }
        if (SLocationService.feature_level < 3) {
            LogManager.logWithTag(TAG, "callerror2/ request package : ", Log.WARN, true);
            LogManager.logWithTag(TAG, "but slocation feature_level < 3", Log.WARN, true);
            return -4;
        }

        LogManager.logWithTag(TAG, String.format("requestLocation isAddress %s isPoi %s", String.valueOf(address), String.valueOf(poi))
                + locationListener.toString(), Log.VERBOSE, true);

        int pid;
        int uid;
        String processName = null;
        long identity = -1;

        try {
            registerSensorHub();
            pid = Binder.getCallingPid();
            uid = Binder.getCallingUid();
            processName = locationTracker.getProcessPackageName(pid);
            LogManager.logWithTag(TAG, "requestLocation process name" + processName, Log.VERBOSE, false);
            identity = Binder.clearCallingIdentity();
            if (locationReceiverManager.addReceiver(3000, -1, poi, address, locationListener, processName)) {
                locationReceiverManager.addClient(pid, uid, processName);

                long current = System.currentTimeMillis();
                // lastLocationTime is compared against wall-clock now, so this 60 s window is in
                // milliseconds.
                if (current - lastLocationTime < 60000L) {
                    locationReceiverManager.reportLocation(lastLocation.getLocation());
                    addLog("last location time "
                            + LogManager.formatTimestamp(lastLocationTime));
                } else {
                    Location loc = getCellLocation(3000);
                    if (loc != null) {
                        locationReceiverManager.reportLocation(loc);
                        addLog("reportCellLocation");
                    } else if (lastLocationAccuracy > 0) {
                        if (hardwareManager.isServiceAvailable(2)) {
                            LogManager.logWithTag(TAG, "Last Location is available. update accuracy", Log.VERBOSE, false);
                            addLog("update from " + lastLocationAccuracy);
                            requestUpdateAccuracy();
                        }
                    }
                }
                startPositioning(3000, 0);
                if (hardwareManager.isServiceAvailable(3)) {
                    hardwareManager.requestActivityTracker();
                    previousArStatus = 1;
                }
            }
        } catch (Exception e) {
            LogManager.logWithTag(TAG, "requestLocation got exception" + e, Log.VERBOSE, true);
            e.printStackTrace();
            locationReceiverManager.removeReceiver(locationListener);
            return -4;
        } finally {
            Binder.restoreCallingIdentity(identity);
        }

        return 0;
    }

    /**
     * Returns -4 with no network, feature_level below 3, or a failure to register, and -2 for a
     * null intent or mismatched or empty arrays. It returns 0 only when addPoiReceiver accepts the
     * list.
     */
    public int requestLocationToPoi(double[] latArr, double[] lngArr, PendingIntent mPendingIntent) {
        int result = -4;

        if (locationTracker.isNetworkConnected() == false) {
            LogManager.logWithTag(TAG, "requestLocationToPoi : data is not available", Log.WARN, true);
            return -4;
        }

        if (SLocationService.feature_level < 3) {
            LogManager.logWithTag(TAG, "callerror3/ request package : "
                    + (mPendingIntent == null ? null : mPendingIntent.getCreatorPackage()), Log.WARN, true);
            LogManager.logWithTag(TAG, "but slocation feature_level < 3", Log.WARN, true);
            return -4;
        }

        if (mPendingIntent == null) {
            LogManager.logWithTag(TAG, "error3 / pendingIntent is null", Log.WARN, true);
            return -2;
        }

        if (latArr.length == 0 || lngArr.length == 0
                || latArr.length != lngArr.length || latArr.length > MAX_LIST_SIZE) {
            return -2;
        }

        long identity = Binder.clearCallingIdentity();
        try {
            // Pairs latArr[i] with lngArr[i] into a Location with an empty provider string.
            Location[] locations = new Location[latArr.length];
            for (int i = 0; i < latArr.length; i++) {
                Location loc = new Location("");
                loc.setLatitude(latArr[i]);
                loc.setLongitude(lngArr[i]);
                locations[i] = loc;
            }
            if (!locationReceiverManager.addPoiReceiver(mPendingIntent, locations)) {
                LogManager.logWithTag(TAG, "requestLocationToPoi fail to register receiver.",
                        Log.VERBOSE, true);
            } else {
                result = 0;
            }
        } catch (RuntimeException e) {
            LogManager.logWithTag(TAG, "requestLocationToPoi got run time exception" + e, Log.VERBOSE, true);
        } catch (Exception e) {
            LogManager.logWithTag(TAG, "requestLocationToPoi got exception" + e, Log.VERBOSE, true);
        } finally {
            Binder.restoreCallingIdentity(identity);
        }

        return result;
    }

    /**
     * Must precede every other call, because it binds the tracker, receiver manager, database,
     * hardware manager and handler. It also queues the passive request and reads the initial
     * location-mode state. A missing PoiManager is only logged.
     */
    public void initialize() {
        locationTracker = LocationTracker.getInstance(context);
        locationReceiverManager = LocationReceiverManager.getInstance(context);
        locationReceiverManager.setCallback(clientDeathListener);
        locationReceiverManager.initialize();
        secureDbManager = SecureDBManager.peekInstance();
        hardwareManager = SHardwareManager.getInstance(context);
        messageHandler = LocationMessageHandler.getInstance();
        messageHandler.sendMessage(messageHandler.obtainMessage(
                MSG_ADD_PASSIVE_REQUEST, Integer.valueOf(2)));
        poiManager = PoiManager.getOrCreate(context);
        if (poiManager == null) {
            Log.e(TAG, "Fail to get instance of SCurrentLocationPoiManager");
        }
        locationModeEnabled = locationTracker.isLocationModeOn();

        LogManager.logWithTag(TAG, "SCurrentLocationManager initialized", Log.VERBOSE, true);
    }

    /**
     * Reply to requestUpdateAccuracy. A newer valid core fix replaces the cache and is saved.
     * Otherwise the reported distance grows the radius, e.g. 120 + 80 gives 200, and the time
     * moves to now.
     */
    public void handleCurrentLocationCoreDistance(int distance, Location loc) {
        LogManager.logWithTag(TAG, "handleCurrentLocationCoreDistance " + distance, Log.VERBOSE, true);
        if (loc != null) {
            LogManager.logWithTag(TAG, String.format("time : %s, lat : %f, lon : %f, accuracy : %f",
                            LogManager.formatTimestamp(loc.getTime()), loc.getLatitude(), loc.getLongitude(),
                            loc.getAccuracy()), Log.VERBOSE,
                    false);
        }
        addLog("core distance - distance: " + distance + "location" + (loc == null ? "null" : "not null"));

        if (loc != null
                && loc.getTime() > lastLocationTime) {
            LogManager.logWithTag(TAG, "core location is available", Log.VERBOSE, false);
            CurrentLocationParameter temp = new CurrentLocationParameter(locationTracker.getNetworkType(),
                    locationTracker.getCurrentOperator(), locationTracker.getCurrentLac(),
                    locationTracker.getCurrentCellId(), loc);
            // A parameter that fails validation is dropped, and the cache is left untouched.
            if (temp.validate() >= 0) {
                lastLocation = temp;
                lastLocationAccuracy = loc.getAccuracy();
                lastLocationTime = loc.getTime();
                saveLocationToDb(lastLocation);
            }
        } else {
            lastLocationAccuracy += distance;
            lastLocationTime = System.currentTimeMillis();
            LogManager.logWithTag(TAG, "update last location accuracy " + lastLocationAccuracy, Log.VERBOSE, false);
        }
        // Resetting the hardware counter makes the next report measure only movement after this
        // point.
        hardwareManager.resetCurrentLocationDistance();
        // A pending timeout means a refresh is outstanding; it is cancelled and answered here.
        if (messageHandler.hasMessages(MSG_UPDATE_LOCATION_TIMEOUT)) {
            messageHandler.removeMessages(MSG_UPDATE_LOCATION_TIMEOUT);
            updatePassiveLocation();
        }
    }

    /**
     * Works on a copy of the reported fix and ignores it unless tracking was registered. In debug
     * mode providers named "1" and "2" are counted and kept; otherwise the provider is renamed
     * before delivery.
     */
    public void handleLocationReported(Location loc) {
        Location location = new Location(loc);

        if (location != null && sensorHubRegistered) {
            LogManager.logWithTag(TAG, "handleLocationReported", Log.VERBOSE, false);
            if (pendingCurrentLocRequests.size() > 0) {
                location.setProvider(PROVIDER_NAME);
                locationReceiverManager.reportCurrentLocation(location);
            }

            if (locationReceiverManager.getReceiverIds().size() > 0) {
                LogManager.logWithTag(TAG, "reportLocation", Log.VERBOSE, false);
                if (debug) {
                    if (location.getProvider().equals(String.valueOf(1))) {
                        gpsCount = gpsCount + 1;
                    }
                    if (location.getProvider().equals(String.valueOf(2))) {
                        nlpCount = nlpCount + 1;
                    }
                } else {
                    location.setProvider(PROVIDER_NAME);
                }
                locationReceiverManager.reportLocation(location);
            }
            long currentTime = location.getTime();
            // The cache is replaced when it is at least 60 s older or the new fix is no less
            // accurate, e.g. cached 500 m becomes new 80 m. With radius -1 and time 0, the age
            // test forces replacement.
            if (((currentTime - lastLocationTime) >= 60000L)
                    || !(lastLocationAccuracy < loc.getAccuracy())) {
                lastLocation = new CurrentLocationParameter(locationTracker.getNetworkType(),
                        locationTracker.getCurrentOperator(), locationTracker.getCurrentLac(),
                        locationTracker.getCurrentCellId(), location);
                lastLocationAccuracy = location.getAccuracy();
                lastLocationTime = currentTime;

                // reset distance when location reported
                hardwareManager.resetCurrentLocationDistance();
                saveLocationToDb(lastLocation);
            }
        }
    }

    /**
     * Held under lock so the write cannot interleave with reads in getCellLocation or
     * handleScreenOn.
     */
    public void saveLocationToDb(CurrentLocationParameter location) {
        LogManager.logWithTag(TAG, "addSCurrentLocationDB " + location, Log.VERBOSE, false);
        synchronized (lock) {
            secureDbManager.putCurrentLocationInfo(location);
        }
    }

    /**
     * Receiver-manager state is dumped every time; history and provider counters only in debug
     * mode.
     */
    public void dump(PrintWriter pw) {
        locationReceiverManager.dump(pw);
        if (debug) {
            pw.println("SLocation current location");
            if (debugLogs != null && debugLogs.size() > 0) {
                String log;
                for (int i = 0; i < debugLogs.size(); i++) {
                    log = (String) debugLogs.get(i);
                    pw.println(log);
                }
            }
            pw.println("SLocation provider count - "
                    + "GPS : " + gpsCount
                    + " NLP : " + nlpCount
                    + " CellDB : " + cellDbCount
                    + " LastLocation : " + lastLocationCount);
        }
    }

    public void addLog(String data) {
        if (debugLogs.size() > MAX_LOG_ENTRIES) {
            debugLogs.remove(0);
        }
        // Each entry is prefixed with the current timestamp.
        debugLogs.add(LogManager.getCurrentTimestamp() + data);
    }

    /**
     * Ignored when the radius is negative, because there is no fix to grow. Otherwise the radius
     * grows under lock and any outstanding refresh is answered.
     */
    public void handleBatchedLocationEvents(List list) {
        if (lastLocationAccuracy < 0) {
            LogManager.logWithTag(TAG, "Last Location is empty", Log.VERBOSE, false);
            return;
        }

        synchronized (lock) {
            updateLastLocationAccuracy(list);
        }
        if (messageHandler.hasMessages(MSG_UPDATE_LOCATION_TIMEOUT)) {
            messageHandler.removeMessages(MSG_UPDATE_LOCATION_TIMEOUT);
            updatePassiveLocation();
        }
    }

    public void handleLocationModeChanged(boolean locationModeOn) {
        LogManager.logWithTag(TAG, "handleLocationModeChanged : "
                + locationModeOn, Log.VERBOSE, false);
        locationModeEnabled = locationModeOn;
        // Turning location mode off discards the cache, stops tracking, drops clients and clears
        // registration. Turning it on only sets the flag, and tracking restarts at the next
        // request.
        if (locationModeEnabled == false) {
            sensorHubRegistered = false;
            lastLocationTime = 0;
            lastLocationAccuracy = -1;
            lastLocation = new CurrentLocationParameter();
            stopTracking();
            locationReceiverManager.clearClients();
        }
    }

    /**
     * Drops the activity tracker once no tracking receivers remain. Otherwise it adds the distance
     * covered in the previous status since the last tick and schedules the next alarm for when 50
     * m would be reached. For example, 20 m moved leaves 30 m, and status 3 gives 10000 ms.
     */
    public void handleARTracker(int status) {
        if (locationReceiverManager.getTrackingReceiverCount() == 0) {
            hardwareManager.removeActivityTracker();
        } else {
            LogManager.log("handleARTracker prevstatus : " + previousArStatus + " current status : " + status, Log.VERBOSE, false);
            long now = SystemClock.elapsedRealtime();
            requestMoveDistance += calcMoveDistance(previousArStatus, (now - lastArTrackerTime));

            LogManager.log("mRequestLocationMoveDistance : " + requestMoveDistance, Log.VERBOSE, false);

            // Once 50 m or more has been covered, the accumulator resets and the alarm is
            // scheduled with interval 0.
            int spareDistance = Math.round(50.0F - requestMoveDistance);
            long interval = 0;
            if (spareDistance > 0) {
                interval = getUpdateInterval(status, (float) spareDistance);
            } else {
                requestMoveDistance = 0;
            }
            locationTracker.scheduleArTrackerAlarm(interval);
            previousArStatus = status;
            lastArTrackerTime = now;
        }
    }

    /**
     * True when a cached fix with radius between 0 and 200000 exists; as a side effect,
     * getLastLocation increments lastLocationCount.
     */
    public boolean checkPassiveLocation() {
        boolean result = true;
        LogManager.logWithTag(TAG, "checkPassiveLocation", Log.VERBOSE, false);
        Location loc = getLastLocation(200000);
        if (loc == null) {
            LogManager.logWithTag(TAG, "There's no available location", Log.VERBOSE, false);
            result = false;
        }

        return result;
    }

    /**
     * Returns column 1 of the first MccCoordinates row whose column 0 equals the current MCC, or
     * null when none matches.
     */
    public String getCarrierName() {
        String carrier = null;
        for (int i = 0; i < MccCoordinates.mccCoordinates.length; i++) {
            if (MccCoordinates.mccCoordinates[i][0].equals(locationTracker.getCurrentMcc())) {
                carrier = MccCoordinates.mccCoordinates[i][1];
                return carrier;
            }
        }
        return carrier;
    }

    /**
     * Acts only while tracking is registered. After a cell change, it loads the stored fix for the
     * new cell and tags it with the current cell. It sets the radius to -1 and the time to 0, so
     * getLastLocation refuses it until a real fix arrives. On the same cell, it refreshes the
     * radius instead.
     */
    public void handleScreenOn() {
        LogManager.logWithTag(TAG, "handleSCurLocScreenOn", Log.VERBOSE, false);
        if (sensorHubRegistered) {
            int cellId = locationTracker.getCurrentCellId();
            if (lastLocation.getCellInfo() == null
                    || lastLocation.getCellInfo().cellId != cellId) {
                CurrentLocationParameter temp;
                int networkType = locationTracker.getNetworkType();
                String network = locationTracker.getCurrentOperator();
                int lac = locationTracker.getCurrentLac();
                synchronized (lock) {
                    temp = secureDbManager.getLocationData(network, networkType, cellId);
                }
                if (temp != null) {
                    lastLocation = temp;
                    lastLocation.setCellInfo(networkType, network, lac, cellId);
                    lastLocationAccuracy = -1;
                    lastLocationTime = 0;
                }
            } else {
                requestUpdateAccuracy();
            }
        }
    }

    /**
     * Only tracking stops; the cache and the registered flag are left as they were.
     */
    public void handleAirplaneModeOn() {
        LogManager.logWithTag(TAG, "handleSCurLocAirPlaneOn", Log.VERBOSE, false);
        stopTracking();
    }

    /**
     * With no tracking receivers, reschedules with -1, the same value removeLocationUpdates uses.
     * Otherwise it starts 100 m positioning and restarts distance accumulation from now. Without
     * sensor service 3, it retries in 5 s.
     */
    public void handleARTrackerAlarm() {
        if (locationReceiverManager.getTrackingReceiverCount() == 0) {
            locationTracker.scheduleArTrackerAlarm(-1L);
        } else {
            LogManager.logWithTag(TAG, "handleARTrackerAlarm", Log.VERBOSE, false);
            startPositioning(100, 0L);
            if (hardwareManager.isServiceAvailable(3)) {
                lastArTrackerTime = SystemClock.elapsedRealtime();
                requestMoveDistance = 0;
                handleARTracker(previousArStatus);
            } else {
                locationTracker.scheduleArTrackerAlarm(5000L);
            }
        }
    }

    public void handleUpdateLocationTimeout() {
        LogManager.logWithTag(TAG, "handleUpdateLocationTimeout", Log.VERBOSE, true);
        // Dropping the radius makes getLastLocation return null, so receivers get a timeout and
        // positioning restarts if active.
        lastLocationAccuracy = -1;
        updatePassiveLocation();
    }

    /**
     * Applies only when feature_level is exactly 2: stored cell locations are erased and tracking
     * stops.
     */
    public void handlePackageRemoved() {
        if (SLocationService.feature_level == 2) {
            LogManager.logWithTag(TAG, "handlePackageRemoved", Log.VERBOSE, true);
            secureDbManager.clearLocationData();
            sensorHubRegistered = false;
            stopTracking();
        }
    }

    /**
     * The activity tracker and its alarm are dropped only when no tracking receivers remain,
     * before the general receiver check.
     */
    public void removeLocationUpdates() {
        int count = locationReceiverManager.getTrackingReceiverCount();
        LogManager.logWithTag(TAG, "removeLocationUpdates : tracking receiver count "
                + count, Log.VERBOSE, true);
        if (count == 0) {
            hardwareManager.removeActivityTracker();
            locationTracker.scheduleArTrackerAlarm(-1L);
        }

        removeLocationUpdatesIfNoReceivers();
    }

    public void removeLocationUpdatesIfNoReceivers() {
        int count = locationReceiverManager.getReceiverCount();
        LogManager.logWithTag(TAG, "removeLocationUpdates : receiver count "
                + count, Log.VERBOSE, true);
        // Sends MSG_REMOVE_LOCATION_REQUEST with 2, mirroring the MSG_ADD_PASSIVE_REQUEST with 2
        // sent by initialize.
        if (count == 0) {
            messageHandler.sendMessage(messageHandler.obtainMessage(
                    MSG_REMOVE_LOCATION_REQUEST, Integer.valueOf(2)));
        }
    }
}
