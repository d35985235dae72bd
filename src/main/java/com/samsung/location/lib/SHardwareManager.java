/*
 * Connects the location service's geofencing, current-location and activity features to two kinds
 * of hardware: a sensor-hub location core, driven through the scontext manager, and a GPS geofence
 * hardware interface used when no core is present. One lazily created instance has to be
 * initialized before use. Initialization probes which sensor-hub services exist and caches the
 * collaborating managers. Requests become core attribute changes or hardware calls, and one shared
 * listener turns sensor-hub events into messages for the worker handler. Shared state ties these
 * paths together: the placed fence ids, queued re-adds, pause flags and per-feature registrations.
 */
package com.samsung.location.lib;

import static com.samsung.location.lib.LocationMessageHandler.MSG_ACTIVITY_BATCH;
import static com.samsung.location.lib.LocationMessageHandler.MSG_ACTIVITY_STATUS;
import static com.samsung.location.lib.LocationMessageHandler.MSG_ADD_CORE_GEOFENCE;
import static com.samsung.location.lib.LocationMessageHandler.MSG_AR_TRACKER_STATUS;
import static com.samsung.location.lib.LocationMessageHandler.MSG_AR_TRACKING_TIMEOUT;
import static com.samsung.location.lib.LocationMessageHandler.MSG_CURRENT_LOCATION_DISTANCE;
import static com.samsung.location.lib.LocationMessageHandler.MSG_GEOFENCE_CORE_UPDATE;
import static com.samsung.location.lib.LocationMessageHandler.MSG_GPS_GEOFENCE_ADD_STATUS;
import static com.samsung.location.lib.LocationMessageHandler.MSG_GPS_GEOFENCE_PAUSE_STATUS;
import static com.samsung.location.lib.LocationMessageHandler.MSG_GPS_GEOFENCE_REMOVE_STATUS;
import static com.samsung.location.lib.LocationMessageHandler.MSG_GPS_GEOFENCE_RESUME_STATUS;
import static com.samsung.location.lib.LocationMessageHandler.MSG_GPS_GEOFENCE_STATUS;
import static com.samsung.location.lib.LocationMessageHandler.MSG_GPS_GEOFENCE_TRANSITION;
import static com.samsung.location.lib.LocationMessageHandler.MSG_SESSION_ALARM;
import static com.samsung.location.lib.LocationMessageHandler.MSG_START_AR_TRACKING;
import static com.samsung.location.lib.LocationMessageHandler.MSG_START_CURRENT_LOCATION_CORE;
import static com.samsung.location.lib.LocationMessageHandler.MSG_STOP_SESSION;
import static com.samsung.location.lib.LocationMessageHandler.MSG_UPDATE_SENSOR_HUB;

import android.content.Context;
import android.hardware.scontext.SContextActivityBatch;
import android.hardware.scontext.SContextActivityNotificationExAttribute;
import android.hardware.scontext.SContextListener;
import android.hardware.scontext.SContextManager;
import android.hardware.scontext.SContextSLocationCore;
import android.hardware.scontext.SContextSLocationCoreAttribute;
import android.location.IGpsGeofenceHardware;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.samsung.location.currentlocation.SCurrentLocationManager;
import com.samsung.location.geofence.GeofenceManager;
import com.samsung.location.geofence.GeofenceReceiverManager;
import com.samsung.location.geofence.GeofenceSessionManager;
import com.samsung.location.geofence.LocationData;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import android.hardware.scontext.SContextActivityNotificationEx;
import android.hardware.scontext.SContextActivityTracker;
import android.hardware.scontext.SContextEvent;

public class SHardwareManager {

    /**
     * Distinct bits (GPS 1, NLP 2, activity 4) that can be combined with OR into one mask.
     */
    public static final int SOURCE_GPS = 1;
    public static final int SOURCE_NLP = 1 << 1;
    public static final int SOURCE_ACTIVITY = 1 << 2;

    /**
     * Values stored in geofenceStatus by handleStatusCallback and handleTransitionCallback; the
     * core AR-tracking callback compares the status against STATUS_UNAVAILABLE.
     */
    public static final int STATUS_UNAVAILABLE = 1;
    public static final int STATUS_AVAILABLE = 1 << 1;
    public static final int ACTION_START = 1;
    public static final int ACTION_STOP = 1 << 1;

    /**
     * Result codes returned by the hardware geofence requests.
     */
    public static final int RESULT_SUCCESS = 0;
    /**
     * Returned by addHardwareGeofence and removeHardwareGeofence for every rejected or failed
     * request; their success value is the literal 0, equal to RESULT_SUCCESS.
     */
    public static final int ERROR_FAILURE = -100;

    /**
     * Types for activity notification, activity batching and activity tracker services.
     */
    public static final int TYPE_SINGLE = 1;
    public static final int TYPE_PERIODIC = 1 << 1;
    /**
     * Shifts bind tighter than |, so TYPE_PERIODIC is 2 and TYPE_BATCH is 3; isServiceAvailable
     * maps 1, 2 and 3 to the notification, batching and tracker services.
     */
    public static final int TYPE_BATCH = 1 << 1 | 1;

    /**
     * Offset added to geofence ids handed to the GPS geofence hardware.
     */
    private static final int HWGF_ID_BASE = 10000;

    /**
     * Each sensor-hub service state starts at NOT_SET, meaning the service was not found;
     * initialize moves a found service to STATE_OFF, and registration moves it between STATE_OFF
     * and STATE_ON.
     */
    private static final int NOT_SET = -1;
    private static final int STATE_OFF = 0;
    private static final int STATE_ON = 1;

    private static String TAG = "SHardwareManager";
    /**
     * Publicly readable single instance, created by the first getInstance call that passes a
     * non-null context.
     */
    public static SHardwareManager sInstance = null;

    /**
     * Set in initialize; every deferred request and every listener event is posted here as a
     * message.
     */
    LocationMessageHandler workerHandler;

    private Context context;
    private LocationTracker locationTracker;
    private GeofenceSessionManager sessionManager;
    private GeofenceReceiverManager receiverManager;

    /**
     * State of the core service (type 47). isSensorHubConnected only checks that it is not
     * NOT_SET, while registerSLocationCore and unregisterSLocationCore toggle it between STATE_OFF
     * and STATE_ON.
     */
    private int sensorHubCoreState = NOT_SET;
    private GeofenceManager geofenceManager;
    private SCurrentLocationManager currentLocationManager;
    /**
     * Non-null only after setGpsGeofenceHardware. initialize copies its presence into
     * hwGpsSupported once, so it has to be set before initialize for the hardware path to count as
     * supported.
     */
    private IGpsGeofenceHardware gpsGeofenceHardware = null;

    /**
     * States of the activity notification (30), batching (26) and tracker (25) services, following
     * the same NOT_SET, STATE_OFF, STATE_ON scheme.
     */
    private int activityNotificationState = NOT_SET;
    private int activityBatchingState = NOT_SET;
    private int activityTrackerState = NOT_SET;

    /**
     * Feature ids that currently hold the core registration: 1 for geofencing and AR tracking, 2
     * for current location. The core listener is unregistered only when this list empties.
     */
    private List registeredCoreIds = new ArrayList();
    /**
     * Records from the last core dump event (mode 2); replaced as a whole each time and printed by
     * dump.
     */
    private List coreEvents = new ArrayList();

    /**
     * Set only by handleBootCompleted. Until then, core starts are re-posted with a 5000 ms delay
     * and isSLocationCoreRunning reports false.
     */
    private boolean bootCompleted = false;

    /**
     * Held by the listener while handleActivityBatch rebuilds activityRecords.
     */
    Object lock = new Object();
    /**
     * Rebuilt from each activity batch event and handed to the batching features by
     * deliverActivityRecords.
     */
    private List activityRecords = new ArrayList();
    /**
     * Features that asked for activity batching. deliverActivityRecords sends records to
     * geofenceManager for 1 and to currentLocationManager for 2.
     */
    List batchingProviders = new ArrayList();

    /**
     * Starts at 4, which is neither STATUS_UNAVAILABLE (1) nor STATUS_AVAILABLE (2);
     * stopGpsSession returns it to 4.
     */
    public int geofenceStatus = 4;
    /**
     * Core ids removed from the hardware that handleRemoveCallback places again once the removal
     * is confirmed.
     */
    List pendingReaddIds = new ArrayList();

    /**
     * Both flags are computed once, in initialize.
     */
    private boolean sensorHubSupported = false;
    private boolean hwGpsSupported = false;
    private SContextManager scontextManager;

    /**
     * Remembered pause requests. geofenceCorePause sets them even while the core is not running
     * and geofenceCoreResume clears them. registerSLocationCore replays them after registering the
     * core listener.
     */
    private boolean pausedForGps = false;
    private boolean pausedForNlp = false;

    /**
     * Keeps requestActivityTracker from registering the tracker listener twice; cleared by
     * removeActivityTracker.
     */
    private boolean activityTrackerRequested = false;
    /**
     * Core-side ids of fences currently placed, capped at getMaxHardwareGeofences entries; the GPS
     * hardware sees each id plus HWGF_ID_BASE.
     */
    List hwGeofenceIds = new ArrayList();
    /**
     * Wall-clock time of the last batch event; requestToUpdateSensorHub reuses the stored records
     * while this is under 60000 ms old.
     */
    long lastBatchTimeMillis = 0;

    /**
     * Interval of the active notification registration, or 0 when none is active.
     */
    private int activityNotificationDuration = 0;
    /**
     * One listener instance is used for every register, unregister and changeParameters call, so
     * an unregister matches the earlier registration.
     */
    private SContextListener mISCListener = new ISContextListener(this);

    /**
     * Only stores the context. Collaborators and support flags stay null or false until initialize
     * runs.
     */
    private SHardwareManager(Context context) {
        this.context = context;
    }

    /**
     * Builds a GPS-provider Location that carries only time, position and accuracy; speed,
     * altitude and bearing are cleared so no stale values go along with it.
     */
    private Location createLocation(long timemillis, double lat, double lon, float acc) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(timemillis);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(acc);
        location.removeSpeed();
        location.removeAltitude();
        location.removeBearing();
        return location;
    }

    /**
     * Creates the instance only on the first call with a non-null context and ignores the context
     * of later calls; a null context before any creation returns null.
     */
    public static SHardwareManager getInstance(Context context) {
        if (sInstance == null && context != null) {
            LogManager.logWithTag(TAG, "getInstance", Log.VERBOSE, false);
            sInstance = new SHardwareManager(context);
        }
        return sInstance;
    }

    /**
     * {@link #logCoreEvent(int type, int code, int num) } is for core dump
     */
    private void logCoreEvent(int type, int code, int num) {
        // Types group related codes: 10001 counters, 10002 GPS availability, 10003 process status,
        // 10004 fence add/remove milestones, 10005 activity with confidence. Any unmatched type or
        // code falls back to the generic unknown line.
        switch (type) {
            case 10001:
                if (code == 1) {
                    LogManager.log("*** CORE GPS total count : " + num + " ***",
                            Log.VERBOSE, false);
                } else if (code == 2) {
                    LogManager.log("*** CORE GPS success count : " + num + " ***",
                            Log.VERBOSE, false);
                } else if (code == 3) {
                    LogManager.log("*** CORE GPS fail count : " + num + " ***",
                            Log.VERBOSE, false);
                } else if (code == 4) {
                    LogManager.log("*** CORE NLP request count : " + num + " ***",
                            Log.VERBOSE, false);
                } else {
                    LogManager.log("*** CORE Unknown log type : "
                + type + " code : " + code + " num : " + num + " ***",
                            Log.VERBOSE, false);
                }
                break;

            case 10002:
                if (code == 1) {
                    LogManager.log("*** CORE GPS AVAILABLE ***",
                            Log.VERBOSE, false);
                } else if (code == 2) {
                    LogManager.log("*** CORE GPS UNAVAILABLE ***",
                            Log.VERBOSE, false);
                } else {
                    LogManager.log("*** CORE Unknown log type : "
                + type + " code : " + code + " num : " + num + " ***",
                            Log.VERBOSE, false);
                }
                break;

            case 10003:
                if (code == 1) {
                    LogManager.log("*** CORE GPS process status : " + num + " ***",
                            Log.VERBOSE, false);
                } else if (code == 2) {
                    LogManager.log("*** CORE NLP process status : " + num + " ***",
                            Log.VERBOSE, false);
                } else {
                    LogManager.log("*** CORE Unknown log type : "
                + type + " code : " + code + " num : " + num + " ***",
                            Log.VERBOSE, false);
                }
                break;

            case 10004:
                if (code == 1) {
                    LogManager.log("*** CORE first fence ADDED!! ***",
                            Log.VERBOSE, false);
                } else if (code == 2) {
                    LogManager.log("*** CORE all feence REMOVED!! ***",
                            Log.VERBOSE, false);
                } else {
                    LogManager.log("*** CORE Unknown log type : "
                + type + " code : " + code + " num : " + num + " ***",
                            Log.VERBOSE, false);
                }
                break;

            case 10005:
                // The tens digit selects the activity and the ones digit is its confidence: code
                // 23 gives temp 2 (AR_Walk) with confidence 3.
                int temp = code / 10; // activity type
                int confidence = code % 10;

                if (temp == 0) {
                    LogManager.log("*** CORE AR_Unknown " + confidence + " :  " + num + " ***",
                            Log.VERBOSE, false);
                } else if (temp == 1) {
                    LogManager.log("*** CORE AR_Stationary " + confidence + " :  " + num + " ***",
                            Log.VERBOSE, false);
                } else if (temp == 2) {
                    LogManager.log("*** CORE AR_Walk " + confidence + " :  " + num + " ***",
                            Log.VERBOSE, false);
                } else if (temp == 3) {
                    LogManager.log("*** CORE AR_Run " + confidence + " :  " + num + " ***",
                            Log.VERBOSE, false);
                } else if (temp == 4) {
                    LogManager.log("*** CORE AR_Vehicle " + confidence + " :  " + num + " ***",
                            Log.VERBOSE, false);
                } else if (temp == 5) {
                    LogManager.log("*** CORE AR_Cycle " + confidence + " :  " + num + " ***",
                            Log.VERBOSE, false);
                } else if (temp == 6) {
                    LogManager.log("*** CORE AR_MAX " + confidence + " :  " + num + " ***",
                            Log.VERBOSE, false);
                } else {
                    LogManager.log("*** CORE Unknown log type : "
                + type + " code : " + code + " num : " + num + " ***",
                            Log.VERBOSE, false);
                }
                break;

            default:
                LogManager.log("*** CORE Unknown log type : "
            + type + " code : " + code + " num : " + num + " ***",
                        Log.VERBOSE, false);
                break;
        }
    }

    /*
     * Converts a batched activity event into records; each record lasts until the next
     * timestamp, the last one until now.
     */
    private void handleActivityBatch(final SContextActivityBatch scontext) {
        // The three arrays are parallel, one entry per record; timestamps are compared against
        // System.currentTimeMillis below, so they are treated as milliseconds.
        long timeStamps[] = scontext.getTimeStamp();
        int statuses[] = scontext.getStatus();
        int accuracies[] = scontext.getAccuracy();

        // A missing accuracy array is replaced by one filled with -1, as long as the timestamp
        // array, so the loops below can index it like the others.
        if (accuracies == null) {
            accuracies = new int[timeStamps.length];
            for (int i = 0; i < accuracies.length; i++) {
                accuracies[i] = -1;
            }
        }

        // Old records are dropped first, so the list ends empty when the event has no statuses.
        this.activityRecords.clear();
        if (statuses != null) {
            // Each record except the last lasts until the next timestamp: timestamps 1000, 4000
            // and 9000 with the clock at 12000 give durations 3000, 5000 and 3000.
            int last = statuses.length - 1;
            for (int i = 0; i < last; i++) {
                long duration = timeStamps[i + 1] - timeStamps[i];
                ActivityRecord record = new ActivityRecord(timeStamps[i], statuses[i], accuracies[i], duration);
                if (record != null) {
                    this.activityRecords.add(record);
                }
            }
            // The newest record is given a duration that runs up to the current time.
            long duration = System.currentTimeMillis() - timeStamps[last];
            ActivityRecord record = new ActivityRecord(timeStamps[last], statuses[last], accuracies[last], duration);
            if (record != null) {
                this.activityRecords.add(record);
            }
        }
    }

    /**
     * {@link #handleSLocationCore(SContextSLocationCore) }
     * handles an update from the location core according to its mode.
     */
    private void handleSLocationCore(final SContextSLocationCore context) {
        // At most one message is built per event. msg.what stays -1 unless a case picks a message,
        // and only positive values are posted at the end.
        try {
            int mode = context.getMode();
            int action = context.getAction();
            LogManager.logWithTag(TAG, "handleSLocationCoreContext mode ["
                    + mode + "] action [" + action + "]", Log.VERBOSE, false);

            Message msg = new Message();
            msg.what = -1;

            // Mode 0 carries geofence core events, mode 1 current-location events and mode 2 core
            // dump records.
            if (mode == 0) {
                switch (action) {
                    case 1:
                        int fenceID = context.getFenceID();
                        int transition = context.getStatus();
                        Location location = createLocation(context.getTimeStamp(), context.getLatitude(), context.getLongitude(), context.getAccuracy());
                        int geoTransition;

                        // Core transitions 0 and 1 become 1 and 2 for the geofence side; any other
                        // value passes through unchanged.
                        if (transition == 0) {
                            geoTransition = 1;
                        } else if (transition == 1) {
                            geoTransition = 2;
                        } else {
                            geoTransition = transition;
                        }
                        LogManager.log("GFCoreTransition : ID=" + fenceID + " / transition=" + geoTransition, Log.VERBOSE, true);
                        LogManager.log("GFCoreTransition : lat=" + location.getLatitude() + " / lon=" + location.getLongitude(), Log.VERBOSE, false);

                        // The transition is handed to the worker handler with the fence id in
                        // arg1, the mapped transition in arg2 and the built Location in obj.
                        msg.what = MSG_GPS_GEOFENCE_TRANSITION;
                        msg.arg1 = fenceID;
                        msg.arg2 = geoTransition;
                        msg.obj = location;
                        break;

                    case 2:
                        msg.what = MSG_GEOFENCE_CORE_UPDATE;
                        msg.arg1 = context.getFenceID();
                        // Total and successful GPS counts travel together as a two-element array
                        // in msg.obj.
                        int[] gpsData = new int[] {
                                context.getTotalGpsCount(), context.getSuccessGpsCount()
                        };
                        msg.obj = gpsData;
                        LogManager.log("GEOFENCE_CORE_UPDATE_CALLBACK id : " + msg.arg1,
                                Log.VERBOSE, false);
                        // Fence ids from 10001 upward name log types rather than fences, and the
                        // two counts become code and num. For example, id 10002 with a total of 1
                        // logs CORE GPS AVAILABLE. The update message is posted either way.
                        if (msg.arg1 >= 10001) {
                            logCoreEvent(msg.arg1, gpsData[0], gpsData[1]);
                        }
                        break;

                    case 3:
                        LogManager.log("SLOCATION_CORE_ACTION_GEOFENCE_CORE_AR_TRACKING_CALLBACK",
                                Log.VERBOSE, false);
                        // The first such callback reports the geofence as unavailable. Once
                        // geofenceStatus already equals STATUS_UNAVAILABLE, later callbacks post a
                        // session alarm instead. The initial value 4 counts as not unavailable.
                        if (this.geofenceStatus != STATUS_UNAVAILABLE) {
                            msg.what = MSG_GPS_GEOFENCE_STATUS;
                            msg.arg1 = STATUS_UNAVAILABLE;
                            msg.obj = null;
                        } else {
                            msg.what = MSG_SESSION_ALARM;
                        }
                        break;

                    // Function types 1 to 4 map to the add, remove, pause and resume status
                    // messages, with the fence id in arg1 and the error code in arg2. Types 5, 6,
                    // 7, 9 and 10 are only logged, and 9 also cancels the AR timeout.
                    case 5:
                        int errorType = context.getFuncType();
                        String log = "";

                        msg.arg1 = context.getFenceID();
                        msg.arg2 = context.getErrorCode();

                        if (errorType == 1) {
                            msg.what = MSG_GPS_GEOFENCE_ADD_STATUS;
                        } else if (errorType == 2) {
                            msg.what = MSG_GPS_GEOFENCE_REMOVE_STATUS;
                        } else if (errorType == 3) {
                            msg.what = MSG_GPS_GEOFENCE_PAUSE_STATUS;
                        } else if (errorType == 4) {
                            msg.what = MSG_GPS_GEOFENCE_RESUME_STATUS;
                        } else if (errorType == 5) {
                            log = "NLP pause";
                        } else if (errorType == 6) {
                            log = "NLP resume";
                        } else if (errorType == 9) {
                            log = "AR start";
                            // Type 9 answers the AR tracking start sent by startArTracking, so the
                            // timeout that call scheduled 5000 ms earlier is cancelled here.
                            this.workerHandler.removeMessages(MSG_AR_TRACKING_TIMEOUT);
                        } else if (errorType == 10) {
                            log = "AR stop";
                        } else if (errorType == 7) {
                            log = "UPDATE";
                        }

                        LogManager.log("GF core error callback type : " + errorType + log + " id: " + msg.arg1 + " status: " + msg.arg2,
                                Log.VERBOSE, false);
                        break;

                    default:
                        break;
                }
            } else if (mode == 1) {
                // Only action 4 is handled in mode 1. The distance is cast to int, which truncates
                // a fraction: 12.9 becomes 12.
                if (action == 4) {
                    msg.what = MSG_CURRENT_LOCATION_DISTANCE;
                    msg.arg1 = (int)context.getDistance();
                    msg.obj = this.createLocation(context.getTimeStamp(), context.getLatitude(), context.getLongitude(), context.getAccuracy());
                    LogManager.log("CURRENT_LOCATION_DISTANCE_CALLBACK " + msg.arg1, Log.VERBOSE, false);
                }
            } else if (mode == 2) {
                // Mode 2 posts no message; it only replaces the stored core dump.
                recordCoreEvents(context.getTypeArray(), context.getStatusArray(),
                        context.getTimeStampArray(), context.getDataArray());
            }

            if (msg.what > 0) {
                this.workerHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            // A failure while reading the event is logged and printed, and the listener callback
            // still returns normally.
            LogManager.log("handleSLocationCoreContext got exception " + e, Log.WARN, true);
            e.printStackTrace();
        }
    }

    /*
     * Entry points for the sensor hub listener.
     */
    static void dispatchActivityBatch(SHardwareManager manager, SContextActivityBatch batch) {
        manager.handleActivityBatch(batch);
    }

    static void dispatchSLocationCore(SHardwareManager manager, SContextSLocationCore core) {
        manager.handleSLocationCore(core);
    }

    /**
     * Stores one EventRecord per index, with the count taken from type and the other arrays read
     * at the same index. Nothing is stored, and earlier records are kept, unless type, status and
     * timestamps are all present.
     */
    private void recordCoreEvents(int[] type, int[] status, long[] timestamps, int[] data) {
        if (type != null && status != null && timestamps != null) {
            int size = type.length;
            this.coreEvents.clear();
            for (int i = 0; i < size; i++) {
                coreEvents.add(new EventRecord(this, type[i], status[i], timestamps[i], data[i]));
                LogManager.log("CORE DUMP added : " + coreEvents.get(i), Log.VERBOSE, false);
            }
        }
    }

    /*
     * {@link #registerSLocationCore(int feature) } registers the location core listener for a feature.
     */
    private void registerSLocationCore(int feature) {
        // Does nothing without the sensor hub and the core service. A feature id is listed once
        // however often it registers.
        if (this.sensorHubSupported && this.isSensorHubConnected()) {
            if (!this.registeredCoreIds.contains(feature)) {
                LogManager.log("registerSLocationCore " + feature, Log.VERBOSE, false);
                this.registeredCoreIds.add(Integer.valueOf(feature));
            }
            // Only the first feature registers the core listener; later features just join
            // registeredCoreIds.
            if (this.sensorHubCoreState != STATE_ON) {
                LogManager.log("registerSensorHub SLOCATION_CORE", Log.VERBOSE, false);
                this.scontextManager.registerListener(this.mISCListener, 47);
                this.sensorHubCoreState = STATE_ON;

                // Pauses requested while the core was off are sent again now that it is
                // registered.
                if (this.pausedForGps) {
                    this.geofenceCorePause(1);
                }
                if (this.pausedForNlp) {
                    this.geofenceCorePause(2);
                }
            }
        }
    }

    /*
     * {@link #unregisterSLocationCore(int feature) } unregisters a feature and stops the location core
     * when no feature is left.
     */
    private void unregisterSLocationCore(int feature) {
        // Acts only while the core is registered. An unknown feature leaves the list unchanged,
        // yet the listener is still released if the list is already empty.
        if (this.sensorHubSupported && this.isSensorHubConnected()) {
            if ((this.sensorHubCoreState > STATE_OFF)) {
                if (this.registeredCoreIds.contains(feature)) {
                    LogManager.log("unregisterSLocationCore " + feature, Log.VERBOSE, false);
                    this.registeredCoreIds.remove(this.registeredCoreIds.indexOf(Integer.valueOf(feature)));
                }

                if (this.registeredCoreIds.isEmpty()) {
                    LogManager.log("unregisterSensorHub SLOCATION_CORE", Log.VERBOSE, false);
                    this.scontextManager.unregisterListener(this.mISCListener, 47);
                    this.sensorHubCoreState = STATE_OFF;
                }
            }
        }
    }

    private boolean hasGpsGeofenceHardware() {
        return this.gpsGeofenceHardware != null;
    }

    /**
     * Reads the platform feature flag from the package manager; initialize probes sensor-hub
     * services only when this is true.
     */
    private boolean hasSensorHubFeature() {
        return this.context.getPackageManager().hasSystemFeature("com.sec.feature.sensorhub");
    }

    /**
     * Ends the GPS session and returns geofenceStatus to its initial value 4.
     */
    private void stopGpsSession() {
        LogManager.logWithTag(TAG, "stopGpsSession", Log.VERBOSE, false);
        this.sessionManager.stopGpsSession();
        this.geofenceStatus = 4;
    }

    /**
     * {@link #addHardwareGeofence(int id, LocationData geofence) }
     * adds a fence to the hardware geofence (GPS geofence hardware or SLocationCore).
     */
    public int addHardwareGeofence(int id, LocationData geofence) {
        // Checks run in this order: no hardware path at all; GPS (provider 1) disabled, which also
        // pauses the core for GPS; capacity reached; id already placed, which counts as success
        // (0). A null fence is looked up and must have type 1.
        int result;
        if (!this.hwGpsSupported && !this.isSensorHubConnected()) {
            LogManager.logWithTag(TAG, "hw gps is not supported", Log.WARN, true);
            result = ERROR_FAILURE;
        } else if (!this.locationTracker.isProviderEnabled(1)) {
            LogManager.logWithTag(TAG, "addHardwareGeofence: gps off", Log.VERBOSE, true);
            this.geofenceCorePause(1);
            result = ERROR_FAILURE;
        } else if (this.hwGeofenceIds.size() >= this.getMaxHardwareGeofences()) {
            LogManager.logWithTag(TAG, "already running max hw geofence", Log.VERBOSE, false);
            result = ERROR_FAILURE;
        } else if (this.hwGeofenceIds.contains(id)) {
            LogManager.logWithTag(TAG, "already running hw geofence " + id, Log.VERBOSE, false);
            result = 0;
        } else {
            if (geofence == null) {
                geofence = this.receiverManager.getFence(id);
                if (geofence == null) {
                    LogManager.logWithTag(TAG, "null param add request for HW geofence ID = " + id, Log.VERBOSE, true);
                    return ERROR_FAILURE;
                }
                if (geofence.getType() != 1) {
                    LogManager.logWithTag(TAG, "illegal param add request for HW geofence ID = " + id, Log.VERBOSE, true);
                    return ERROR_FAILURE;
                }
            }

            int radius;
            // Direction 1 uses bound 2 and direction 2 uses bound 1. Any other direction gives -1,
            // which falls back to the fence accuracy.
            if (this.receiverManager.getDirection(id) == 1) {
                radius = this.receiverManager.getDistanceBound(id, 2);
            } else if (this.receiverManager.getDirection(id) == 2) {
                radius = this.receiverManager.getDistanceBound(id, 1);
            } else {
                radius = -1;
            }

            try {
                LogManager.logWithTag(TAG, "addHardwareGeofence param : " + geofence, Log.VERBOSE, false);
                // The id is recorded before any hardware call and removed again if the GPS
                // hardware throws RemoteException.
                this.hwGeofenceIds.add(Integer.valueOf(id));

                // Placing the first fence opens the GPS session.
                if (!this.sessionManager.hasSession(1)) {
                    this.sessionManager.startGpsSession();
                }

                // With the core present, the fence goes to geofenceCoreAdd, which turns a negative
                // radius into the fence accuracy, and the GPS hardware is not called.
                if (this.isSensorHubConnected()) {
                    this.geofenceCoreAdd(id, radius, geofence);
                    return 0;
                }

                // The hardware gets the id plus HWGF_ID_BASE (fence 7 becomes 10007) and the bound
                // radius when positive, else the fence accuracy; the trailing arguments are fixed
                // values.
                if (radius > 0) {
                    LogManager.logWithTag(TAG, "addHardwareGeofence ID = " + id + " radius : " + radius, Log.VERBOSE, true);
                    this.gpsGeofenceHardware.addCircularHardwareGeofence
                    (id + HWGF_ID_BASE, geofence.getLatitude(), geofence.getLongitude(),
                            radius, 4, 3, 5000, 30000);
                } else {
                    LogManager.logWithTag(TAG, "addHardwareGeofence ID = " + id + " radius : " + geofence.getAccuracy(), Log.VERBOSE, true);
                    this.gpsGeofenceHardware.addCircularHardwareGeofence
                    (id + HWGF_ID_BASE, geofence.getLatitude(), geofence.getLongitude(),
                            geofence.getAccuracy(), 4, 3, 5000, 30000);
                }
                return 0;
            } catch (RemoteException e) {
                LogManager.logWithTag(TAG, "addHardwareGeofence error" + e, Log.VERBOSE, true);
                e.printStackTrace();
                // remove with a boxed Integer removes that element, not the element at index id.
                this.hwGeofenceIds.remove(Integer.valueOf(id));
                result = ERROR_FAILURE;
            }
        }
        return result;
    }

    /**
     * Has to run after getInstance and before the methods that use the collaborators and support
     * flags set here.
     */
    public void initialize() {
        LogManager.logWithTag(TAG, "initialize", Log.VERBOSE, false);
        this.locationTracker = LocationTracker.getInstance(this.context);
        this.workerHandler = LocationMessageHandler.getInstance();
        this.sessionManager = GeofenceSessionManager.getInstance();
        this.receiverManager = GeofenceReceiverManager.getInstance();
        this.geofenceManager = GeofenceManager.getInstance(this.context);
        this.currentLocationManager = SCurrentLocationManager.getInstance(this.context);
        this.hwGpsSupported = hasGpsGeofenceHardware();
        this.sensorHubSupported = hasSensorHubFeature();

        // Each service the device offers moves from NOT_SET to STATE_OFF; a missing service stays
        // NOT_SET. For type 47, that keeps isSensorHubConnected false and routes fences to the GPS
        // hardware.
        if (sensorHubSupported) {
            this.scontextManager = (SContextManager) this.context.getSystemService("scontext");

            if (this.scontextManager.isAvailableService(30)) {
                this.activityNotificationState = STATE_OFF;
            }

            if (this.scontextManager.isAvailableService(26)) {
                this.activityBatchingState = STATE_OFF;
            }

            if (this.scontextManager.isAvailableService(25)) {
                this.activityTrackerState = STATE_OFF;
            }

            if (this.scontextManager.isAvailableService(47)) {
                this.sensorHubCoreState = STATE_OFF;
            }
        }
    }

    /**
     * {@link #startArTracking(int distance, int time) } starts ar tracking.
     */
    public void startArTracking(int distance, int time) {
        // Before boot completes, the request is posted again 5000 ms later. Any pending copy is
        // removed first, so only the latest distance and time are used.
        if (this.isSensorHubConnected()) {
            if (!this.bootCompleted) {
                LogManager.log("startGeofenceCoreARTracking wait internal boot complete.", Log.VERBOSE, false);
                Message msg = new Message();
                msg.what = MSG_START_AR_TRACKING;
                msg.arg1 = distance;
                msg.arg2 = time;
                this.workerHandler.removeMessages(MSG_START_AR_TRACKING);
                this.workerHandler.sendMessageDelayed(msg, 5000);
            } else {
                // Registers feature 1 and arms MSG_AR_TRACKING_TIMEOUT for 5000 ms, which the
                // core's type 9 reply cancels. Action 9 carries the distance and time.
                this.registerSLocationCore(1);
                this.workerHandler.sendMessageDelayed(this.workerHandler.obtainMessage(MSG_AR_TRACKING_TIMEOUT), 5000);
                LogManager.log("geofenceCoreStartARTracking minDistance : " + distance + " minTime : " + time, Log.VERBOSE, false);
                SContextSLocationCoreAttribute attribute = new SContextSLocationCoreAttribute(0, 9, distance, time);
                this.scontextManager.changeParameters(this.mISCListener, 47, attribute);
            }
        }
    }

    /**
     * Marks the geofence available, stops the session and reports the location with provider
     * string "1". It queues a sensor-hub update only if none is pending, then passes the
     * transition on with the core id.
     */
    public void handleTransitionCallback(int id, int transition, Location location) {
        LogManager.logWithTag(TAG, "handleTransitionCallback : ID = " + id + " - " + transition, Log.INFO, true);
        LogManager.logWithTag(TAG, "handleTransitionCallback : lat = " + location.getLatitude() + " / lon = " + location.getLongitude(), Log.INFO, false);

        geofenceStatus = STATUS_AVAILABLE;
        sessionManager.stopSession();

        location.setProvider(String.valueOf(1));
        this.locationTracker.onLocationReported(location);
        if (!this.workerHandler.hasMessages(MSG_UPDATE_SENSOR_HUB)) {
            this.workerHandler.sendMessage(this.workerHandler.obtainMessage(MSG_UPDATE_SENSOR_HUB));
        }

        // Without the core, ids arrive with HWGF_ID_BASE added, and toCoreId subtracts it again.
        receiverManager.handleGpsGeofenceTransition(this.toCoreId(id), transition);
    }

    /**
     * Sends a fence to the core as action 1. Before boot completes, it re-posts
     * MSG_ADD_CORE_GEOFENCE in 5000 ms carrying only the boxed id; removeHardwareGeofence cancels
     * it by that same value.
     */
    public void geofenceCoreAdd(int coreId, int radius, LocationData fence) {
        if (this.isSensorHubConnected()) {
            if (!this.bootCompleted) {
                LogManager.log("geofenceCoreAdd id " + coreId + " radius : " + radius + "wait internal boot complete.", Log.VERBOSE, false);
                Message msg = new Message();
                msg.what = MSG_ADD_CORE_GEOFENCE;
                msg.obj = coreId;
                this.workerHandler.sendMessageDelayed(msg, 5000);
            } else {
                this.registerSLocationCore(1);
                // When fence is null, the radius argument is ignored and recomputed from the
                // fence's direction.
                if (fence == null) {
                    fence = this.receiverManager.getFence(coreId);
                    radius = -1;
                    if (this.receiverManager.getDirection(coreId) == 1) {
                        radius = this.receiverManager.getDistanceBound(coreId, 2);
                    } else if (this.receiverManager.getDirection(coreId) == 2) {
                        radius = this.receiverManager.getDistanceBound(coreId, 1);
                    }
                }

                // A negative radius, which comes from any direction other than 1 or 2, falls back
                // to the fence accuracy.
                if (radius < 0) {
                    radius = fence.getAccuracy();
                }

                LogManager.log("geofencCoreAdd id " + coreId + " radius : " + radius, Log.VERBOSE, false);
                SContextSLocationCoreAttribute geofenceCoreAttribute = new SContextSLocationCoreAttribute(
                        0, 1, coreId,
                        fence.getLatitude(), fence.getLongitude(),
                        radius, 1, 1);
                this.scontextManager.changeParameters(this.mISCListener,
                        47, geofenceCoreAttribute);
            }
        }
    }

    /**
     * location is not read. Both branches end by pruning the registry by status and telling
     * geofenceManager to update the sensor hub.
     */
    public void handleStatusCallback(int status, Location location) {
        // Unavailable records the status and updates the session; with the core present, it also
        // starts a session. Available records the status and posts MSG_STOP_SESSION instead of
        // stopping here.
        if (status == STATUS_UNAVAILABLE) {
            LogManager.logWithTag(TAG, "handleStatusCallback : GEOFENCE_UNAVAILABLE", Log.INFO, true);
            this.geofenceStatus = STATUS_UNAVAILABLE;
            this.sessionManager.updateSession(true);
            if (this.isSensorHubConnected()) {
                this.sessionManager.startSession();
            }
        } else {
            LogManager.logWithTag(TAG, "handleStatusCallback : GEOFENCE_AVAILABLE", Log.INFO, true);
            this.geofenceStatus = STATUS_AVAILABLE;
            this.workerHandler.sendMessage(this.workerHandler.obtainMessage(MSG_STOP_SESSION));
        }

        this.receiverManager.handleGpsGeofenceStatus(status);
        this.geofenceManager.updateSensorHub(true);
    }

    /**
     * Has to be called before initialize for hwGpsSupported to become true.
     */
    public void setGpsGeofenceHardware(IGpsGeofenceHardware gpsGeofenceHardware) {
        this.gpsGeofenceHardware = gpsGeofenceHardware;
    }

    /**
     * Sends the location to the core as mode 1 action 8, but only after boot while the core is
     * registered. Accuracy is cast to int, so 12.7 becomes 12.
     */
    public void injectPassiveLocation(Location location) {
        if (this.isSensorHubConnected() && this.isSLocationCoreRunning()) {
            LogManager.log("injectPassiveLocation", Log.VERBOSE, false);
            SContextSLocationCoreAttribute attribute = new SContextSLocationCoreAttribute(
                    1, 8,
                    location.getLatitude(), location.getLongitude(), (int)location.getAccuracy(), location.getTime());
            this.scontextManager.changeParameters(this.mISCListener, 47, attribute);
        }
    }

    /**
     * Prints the last core dump records; any exception ends the printing without being reported.
     */
    public void dump(PrintWriter writer) {
        try {
            writer.println("**** CORE event dump *****");
            for (EventRecord record : (List<EventRecord>) this.coreEvents) {
                writer.println(record.toString());
            }
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Maps 1 to notification, 2 to batching and 3 to tracker, and returns true only if initialize
     * found that service; any other type returns false.
     */
    public boolean isServiceAvailable(int type) {
        boolean result = true;
        switch (type) {
            case TYPE_SINGLE:
                if (this.activityNotificationState == NOT_SET) {
                    result = false;
                }
                break;
            case TYPE_PERIODIC:
                if (this.activityBatchingState == NOT_SET) {
                    result = false;
                }
                break;
            case TYPE_BATCH:
                if (this.activityTrackerState == NOT_SET) {
                    result = false;
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Without the service, it logs and still attempts the registration. With the same interval
     * already active, it returns true at once. A different interval unregisters the old
     * registration first and then registers with the new one.
     */
    public boolean registerActivityNotificationEx(int[] statuses, int interval) {
        boolean result = true;
        if (!this.sensorHubSupported) {
            result = false;
        } else {
            if (this.activityNotificationState == NOT_SET) {
                LogManager.log("ar notification ex not supported", Log.VERBOSE, false);
            }

            if (this.activityNotificationState == STATE_ON) {
                if (interval == this.activityNotificationDuration) {
                    LogManager.log("already running ex with duration" + interval, Log.VERBOSE, false);
                    return result;
                } else {
                    this.scontextManager.unregisterListener(this.mISCListener, 30);
                    LogManager.log("unregister ACTIVITY_NOTIFICATION_EX " + this.activityNotificationDuration, Log.VERBOSE, false);
                }
            }
            this.activityNotificationState = STATE_ON;
            // Older platform levels take statuses and interval directly; LOLLIPOP and later wrap
            // them in an attribute object.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                result = this.scontextManager.registerListener(this.mISCListener, 30, statuses, interval);
            } else {
                SContextActivityNotificationExAttribute attribute = new SContextActivityNotificationExAttribute(statuses, interval);
                result = this.scontextManager.registerListener(this.mISCListener, 30, attribute);
            }

            // The interval is stored even when registration fails, but the state falls back to
            // STATE_OFF in that case.
            this.activityNotificationDuration = interval;
            LogManager.log("register ACTIVITY_NOTIFICATION_EX", Log.VERBOSE, false);
            if (!result) {
                this.activityNotificationState = STATE_OFF;
            }
        }
        return result;
    }

    /**
     * A placed fence is updated in the core when present; otherwise it is queued for re-add and
     * removed, so handleRemoveCallback places it again. An unplaced fence is added only while a
     * GPS session exists and its receiver level is at least 3.
     */
    public void modifyHardwareGeofence(int id) {
        LogManager.logWithTag(TAG, "modifyHardwareGeofence " + id, Log.VERBOSE, false);
        if (this.hwGeofenceIds.contains(id)) {
            if (this.isSensorHubConnected()) {
                this.geofenceCoreUpdate(id);
            } else {
                if (!this.pendingReaddIds.contains(id)) {
                    this.pendingReaddIds.add(Integer.valueOf(id));
                }
                this.removeHardwareGeofence(id);
            }
        } else {
            if (this.sessionManager.hasSession(1)) {
                if (this.receiverManager.getReceiverLevel(id) >= 3) {
                    this.addHardwareGeofence(id, null);
                }
            }
        }
    }

    /**
     * On failure, the hardware id is converted to the core id (stored in result) and dropped from
     * the placed list; the GPS session stops once no placed fence remains.
     */
    public void handleAddCallback(int id, int result) {
        if (result == RESULT_SUCCESS) {
            LogManager.logWithTag(TAG, "handleAddCallback : GEOFENCE_SUCCESS", Log.INFO, true);
        } else {
            LogManager.logWithTag(TAG, "handleAddCallback : GEOFENCE_ERROR "+result, Log.INFO, true);
            result = this.toCoreId(id);
            if (this.hwGeofenceIds.contains(result)) {
                this.hwGeofenceIds.remove(this.hwGeofenceIds.indexOf(Integer.valueOf(result)));
            }
            if (this.hwGeofenceIds.size() == 0) {
                LogManager.log("there is no hw gps client", Log.VERBOSE, false);
                this.stopGpsSession();
            }
        }
    }

    /**
     * True whenever initialize found the core service, whether or not the listener is registered
     * now; isSLocationCoreRunning reports registration.
     */
    public boolean isSensorHubConnected() {
        if (this.sensorHubCoreState == NOT_SET) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns ERROR_FAILURE for an id that is not placed. Otherwise it drops the id, cancels a
     * deferred core add and forgets a queued re-add whose receiver level fell below 3. It stops
     * the session when no fence is placed and countReceivers(1) is 0, then removes the fence from
     * the core or hardware.
     */
    public int removeHardwareGeofence(int id) {
        int result = 0;

        if (this.hwGeofenceIds.size() != 0 && this.hwGeofenceIds.contains(id)) {
            if (this.hwGeofenceIds.contains(id)) {
                this.hwGeofenceIds.remove(this.hwGeofenceIds.indexOf(Integer.valueOf(id)));
                if (this.workerHandler.hasMessages(MSG_ADD_CORE_GEOFENCE)) {
                    LogManager.logWithTag(TAG, "removeHardwareGeofence remove msg SWorkerHandler.MSG_ADD_CORE_GEOFENCE id : " + id, Log.VERBOSE, true);
                    // The message holds the boxed id, as geofenceCoreAdd sent it.
                    this.workerHandler.removeMessages(MSG_ADD_CORE_GEOFENCE, Integer.valueOf(id));
                }
            }

            if (this.pendingReaddIds.contains(id) && this.receiverManager.getReceiverLevel(id) < 3) {
                this.pendingReaddIds.remove(this.pendingReaddIds.indexOf(Integer.valueOf(id)));
            }

            if (this.hwGeofenceIds.size() == 0) {
                if (this.receiverManager.countReceivers(1) == 0) {
                    this.stopGpsSession();
                    this.pendingReaddIds.clear();
                }
            }

            try {
                if (this.isSensorHubConnected()) {
                    this.geofenceCoreRemove(id);
                } else {
                    LogManager.logWithTag(TAG, "removeHardwareGeofence ID = " + id, Log.VERBOSE, true);
                    // The hardware id is the core id plus HWGF_ID_BASE, matching
                    // addHardwareGeofence.
                    this.gpsGeofenceHardware.removeHardwareGeofence(id + HWGF_ID_BASE);
                }
            } catch (RemoteException e) {
                LogManager.logWithTag(TAG, "removeHardwareGeofence error" + e, Log.VERBOSE, true);
                e.printStackTrace();
                result = ERROR_FAILURE;
            }
        } else {
            result = ERROR_FAILURE;
        }
        return result;
    }

    /**
     * After a confirmed removal, a queued re-add places the fence again, but only while a GPS
     * session exists; otherwise the id stays queued.
     */
    public void handleRemoveCallback(int id, int result) {
        if (result == RESULT_SUCCESS) {
            LogManager.logWithTag(TAG, "handleRemoveCallback : GEOFENCE_SUCCESS", Log.INFO, true);
            id = this.toCoreId(id);
            if (this.sessionManager.hasSession(1)) {
                if (this.pendingReaddIds.contains(id)) {
                    this.addHardwareGeofence(id, this.receiverManager.getFence(id));
                    this.pendingReaddIds.remove(this.pendingReaddIds.indexOf(Integer.valueOf(id)));
                }
            }
        } else {
            LogManager.logWithTag(TAG, "handleRemoveCallback : GEOFENCE_ERROR " + result, Log.INFO, true);
        }
    }

    /**
     * True only after boot has completed and while the core listener is registered (STATE_ON).
     */
    public boolean isSLocationCoreRunning() {
        boolean result = false;
        if (!this.bootCompleted) {
            LogManager.logWithTag(TAG, "isSLocationCoreRunning wait boot complete.", Log.VERBOSE, false);
        } else if (this.sensorHubCoreState >= STATE_ON) {
            result = true;
        }
        return result;
    }

    /**
     * Brings the placed set in line with the top receivers, up to hardware capacity. Nothing
     * changes when every selected id is already placed, and a disabled GPS provider pauses the
     * core instead.
     */
    public void addListedHardwareGeofences() {
        if (this.hwGpsSupported || this.isSensorHubConnected()) {
            if (this.locationTracker.isProviderEnabled(1)) {
                List requestedGeofenceIds = this.receiverManager.selectTopReceivers(this.getMaxHardwareGeofences());

                if (!this.hwGeofenceIds.containsAll(requestedGeofenceIds)) {
                    LogManager.logWithTag(TAG, "addListedHardwareGeofence ", Log.VERBOSE, false);
                    pendingReaddIds.clear();

                    // When fence 20000 is requested with a direction other than 1, it is removed
                    // and added again.
                    if (requestedGeofenceIds.contains(20000) &&
                        receiverManager.getDirection(20000) != 1) {
                        removeHardwareGeofence(20000);
                        addHardwareGeofence(20000, null);
                    }

                    // Ids to drop are collected first because removeHardwareGeofence edits
                    // hwGeofenceIds, the list this loop iterates.
                    List removeList = new ArrayList();
                    for (Integer i : (List<Integer>) this.hwGeofenceIds) {
                        int intValue = i;
                        if (!requestedGeofenceIds.contains(intValue)) {
                            removeList.add(Integer.valueOf(intValue));
                        }
                    }

                    LogManager.logWithTag(TAG, "remove list "+removeList, Log.VERBOSE, false);
                    for (Integer i : (List<Integer>) removeList) {
                        this.removeHardwareGeofence(i.intValue());
                    }

                    // Ids already placed return 0 from addHardwareGeofence without being placed
                    // twice.
                    for (Integer i : (List<Integer>) requestedGeofenceIds) {
                        this.addHardwareGeofence(i.intValue(), null);
                    }
                }
            } else {
                LogManager.logWithTag(TAG, "addListedHardwareGeofence: gps off", Log.VERBOSE, true);
                // Pausing for provider 1 also stops the GPS session.
                this.geofenceCorePause(1);
            }
        } else {
            LogManager.logWithTag(TAG, "addListedHardwareGeofence hw gps is not supported", Log.WARN, false);
        }
    }

    /**
     * Sends action 2 for the id and leaves hwGeofenceIds untouched. When no fence is placed and
     * countReceivers(1) is 0, feature 1 gives up the core.
     */
    public void geofenceCoreRemove(int id) {
        if (this.isSensorHubConnected() && this.isSLocationCoreRunning()) {
            LogManager.log("geofenceCoreRemove id " + id, Log.VERBOSE, false);
            SContextSLocationCoreAttribute attribute = new SContextSLocationCoreAttribute(0, 2, id);
            this.scontextManager.changeParameters(this.mISCListener, 47, attribute);

            if (this.hwGeofenceIds.size() == 0 &&
                    this.receiverManager.countReceivers(1) == 0) {
                this.unregisterSLocationCore(1);
            }
        }
    }

    public void handleResumeCallback(int id, int result) {
        if (result == RESULT_SUCCESS) {
            LogManager.logWithTag(TAG, "handleResumeCallback : GEOFENCE_SUCCESS", Log.INFO, false);
        } else {
            LogManager.logWithTag(TAG, "handleResumeCallback : GEOFENCE_ERROR " + result, Log.INFO, false);
        }
    }

    /**
     * The core path removes each id from the core, releases feature 1 and clears both id lists.
     * The hardware path stops the GPS session first, then removes each id plus HWGF_ID_BASE. Any
     * exception is logged and skips the clearing.
     */
    public void removeAllHardwareGeofences() {
        try {
            LogManager.logWithTag(TAG, "removeAllHardwareGeofence", Log.VERBOSE, false);
            if (this.isSensorHubConnected()) {
                for (Integer id : (List<Integer>) this.hwGeofenceIds) {
                    this.geofenceCoreRemove(id.intValue());
                }
                this.unregisterSLocationCore(1);
                this.hwGeofenceIds.clear();
                this.pendingReaddIds.clear();
            } else {
                if (this.hwGpsSupported) {
                    this.stopGpsSession();
                    for (Integer id : (List<Integer>) this.hwGeofenceIds) {
                        LogManager.logWithTag(TAG, "removeHardwareGeofence ID = " + id, Log.VERBOSE, true);
                        this.gpsGeofenceHardware.removeHardwareGeofence(id.intValue() + HWGF_ID_BASE);
                    }

                    this.hwGeofenceIds.clear();
                    this.pendingReaddIds.clear();
                } else {
                    LogManager.logWithTag(TAG, "hw gps is not supported", Log.WARN, true);
                }
            }
        } catch (Exception e) {
            LogManager.logWithTag(TAG, "removeHardwareGeofence error" + e, Log.VERBOSE, true);
            e.printStackTrace();
        }
    }

    /**
     * {@link #geofenceCorePause(int provider) } pauses the native core for a provider.
     */
    public void geofenceCorePause(int provider) {
        // Provider 1 also stops the GPS session and sends type 3, and provider 2 sends type 5;
        // these match the pause and NLP pause codes in the core error callback. The flag is set
        // even while the core is not running, so registerSLocationCore replays it.
        if (this.isSensorHubConnected()) {
            LogManager.log("geofenceCorePause " + provider, Log.VERBOSE, false);
            int type;
            if (provider == 1) {
                this.stopGpsSession();
                type = 3;
                this.pausedForGps = true;
            } else if (provider == 2) {
                type = 5;
                this.pausedForNlp = true;
            } else {
                type = -1;
            }

            if (type != -1 && this.isSLocationCoreRunning()) {
                SContextSLocationCoreAttribute geofenceCoreAttribute = new SContextSLocationCoreAttribute(0, type);
                this.scontextManager.changeParameters(this.mISCListener, 47, geofenceCoreAttribute);
            }
        }
    }

    public void handlePauseCallback(int id, int result) {
        if (result == RESULT_SUCCESS) {
            LogManager.logWithTag(TAG, "handlePauseCallback : GEOFENCE_SUCCESS", Log.INFO, false);
        } else {
            LogManager.logWithTag(TAG, "handlePauseCallback : GEOFENCE_ERROR " + result, Log.INFO, false);
        }
    }

    /**
     * {@link #stopArTracking() } stops ar tracking.
     */
    public void stopArTracking() {
        // Cancels a start still waiting for boot, then sends action 10 if the core runs. Feature 1
        // is released only when countReceivers(1) is 0.
        if (this.workerHandler.hasMessages(MSG_START_AR_TRACKING)) {
            this.workerHandler.removeMessages(MSG_START_AR_TRACKING);
            LogManager.log("geofenceCoreStopARTracking remove msg SWorkerHandler.MSG_START_AR_TRACKING", Log.VERBOSE, false);
        }

        if (this.isSensorHubConnected() && this.isSLocationCoreRunning()) {
            LogManager.log("geofenceCoreStopARTracking", Log.VERBOSE, false);
            SContextSLocationCoreAttribute attribute = new SContextSLocationCoreAttribute(0, 10);
            this.scontextManager.changeParameters(this.mISCListener, 47, attribute);
            if (this.receiverManager.countReceivers(1) == 0) {
                this.unregisterSLocationCore(1);
            }
        }
    }

    /**
     * {@link #geofenceCoreResume(int provider) } resumes the native core for a provider.
     */
    public void geofenceCoreResume(int provider) {
        // Acts only when the provider is enabled. Provider 1 sends type 4 and provider 2 sends
        // type 6, matching the resume codes. The flag is cleared even if the core is not running.
        if (this.isSensorHubConnected()) {
            if (this.locationTracker.isProviderEnabled(provider)) {
                LogManager.log("geofenceCoreResume " + provider, Log.VERBOSE, false);
                int type;
                if (provider == 1) {
                    type = 4;
                    this.pausedForGps = false;
                } else if (provider == 2) {
                    type = 6;
                    this.pausedForNlp = false;
                } else {
                    type = -1;
                }

                if (type != -1 && this.isSLocationCoreRunning()) {
                    SContextSLocationCoreAttribute geofenceCoreAttribute = new SContextSLocationCoreAttribute(0, type);
                    this.scontextManager.changeParameters(this.mISCListener, 47, geofenceCoreAttribute);
                }
            } else {
                LogManager.log("geofenceCoreResume Failed!! this provider is disabled " + provider, Log.VERBOSE, false);
            }
        }
    }

    /**
     * Only the single and periodic types are handled here; the tracker listener goes through
     * removeActivityTracker. Periodic batching keeps its listener while another feature still uses
     * it.
     */
    public void unregisterSensorHubListener(int type, int feature) {
        if (this.sensorHubSupported) {
            switch (type) {
                case TYPE_SINGLE:
                    if (this.activityNotificationState == STATE_ON) {
                        LogManager.log("unregisterSensorHub ACTIVITY_NOTIFICATION_EX", Log.VERBOSE, false);
                        this.scontextManager.unregisterListener(this.mISCListener, 30);
                        this.activityNotificationState = STATE_OFF;
                        this.activityNotificationDuration = 0;
                    }
                    break;
                case TYPE_PERIODIC:
                    if (this.batchingProviders.contains(feature)) {
                        this.batchingProviders.remove(this.batchingProviders.indexOf(Integer.valueOf(feature)));
                        if (this.batchingProviders.size() > 0) {
                            LogManager.log("activity batching is still running", Log.VERBOSE, false);
                            break;
                        }
                        if (this.activityBatchingState == STATE_ON) {
                            LogManager.log("unregisterSensorHub ACTIVITY_BATCHING", Log.VERBOSE, false);
                            this.scontextManager.unregisterListener(this.mISCListener, 26);
                            this.activityBatchingState = STATE_OFF;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Before boot completes, the start is retried in 5000 ms. Afterwards it registers feature 2
     * and sends mode 1 action 11.
     */
    public void startCurrentLocationCore() {
        if (this.isSensorHubConnected()) {
            if (!this.bootCompleted) {
                LogManager.log("currentLocationCoreStart wait boot complete", Log.VERBOSE, false);
                Message msg = new Message();
                msg.what = MSG_START_CURRENT_LOCATION_CORE;
                this.workerHandler.sendMessageDelayed(msg, 5000);
            } else {
                this.registerSLocationCore(2);
                LogManager.log("currentLocationCoreStart", Log.VERBOSE, false);
                SContextSLocationCoreAttribute attribute = new SContextSLocationCoreAttribute(1, 11);
                this.scontextManager.changeParameters(this.mISCListener, 47, attribute);
            }
        }
    }

    /**
     * Direction 1 sends level 0 with bound 2, and direction 2 sends level 1 with bound 1. Any
     * other direction sends -1 for both.
     */
    public void geofenceCoreUpdate(int id) {
        // Nothing is sent unless the core runs. Action 7 matches the UPDATE code logged by the
        // core error callback.
        int level = 1;
        if (this.isSensorHubConnected() && this.isSLocationCoreRunning()) {
            int radius;

            LogManager.log("geofenceCoreUpdate id " + id, Log.VERBOSE, false);
            if (this.receiverManager.getDirection(id) == 1) {
                radius = this.receiverManager.getDistanceBound(id, 2);
                level = 0;
            } else if (this.receiverManager.getDirection(id) == 2) {
                radius = this.receiverManager.getDistanceBound(id, 1);
            } else {
                level = -1;
                radius = -1;
            }

            LogManager.log("geofenceCoreUpdate RADIUS " + radius, Log.VERBOSE, false);
            SContextSLocationCoreAttribute attribute = new SContextSLocationCoreAttribute(0, 7, id,
                    radius, level);
            this.scontextManager.changeParameters(this.mISCListener, 47, attribute);
        }
    }

    /**
     * Cancels a start still waiting for boot; if the core runs, it sends action 12 and releases
     * feature 2.
     */
    public void stopCurrentLocationCore() {
        if (this.workerHandler.hasMessages(MSG_START_CURRENT_LOCATION_CORE)) {
            LogManager.logWithTag(TAG, "stopCurrentLocationCore remove msg SWorkerHandler.MSG_START_CURRENT_LOCATION_CORE", Log.VERBOSE, true);
            this.workerHandler.removeMessages(MSG_START_CURRENT_LOCATION_CORE);
        }

        if (this.isSensorHubConnected() && this.isSLocationCoreRunning()) {
            LogManager.log("currentLocationCoreStop", Log.VERBOSE, false);
            SContextSLocationCoreAttribute attribute = new SContextSLocationCoreAttribute(1, 12);
            this.scontextManager.changeParameters(this.mISCListener, 47, attribute);
            this.unregisterSLocationCore(2);
        }
    }

    /**
     * Each feature is listed once, and a listed feature returns true without registering. The
     * listener is registered only while batching is not on; a failed registration resets the state
     * and unlists the feature.
     */
    public boolean registerActivityBatching(int feature) {
        boolean result = false;

        if (this.sensorHubSupported) {
            if (this.activityBatchingState == NOT_SET) {
                LogManager.log("ar notification ex not supported", Log.VERBOSE, false);
            }

            if (this.batchingProviders.contains(feature)) {
                LogManager.log("activity batching already running with" + this.batchingProviders, Log.VERBOSE, false);
                result = true;
                return result;
            } else {
                this.batchingProviders.add(Integer.valueOf(feature));
            }

            if (this.activityBatchingState == STATE_ON) {
                LogManager.log("activity batching already running with" + this.batchingProviders, Log.VERBOSE, false);
                result = true;
            } else {
                result = this.scontextManager.registerListener(this.mISCListener, 26);
                LogManager.log("register ACTIVITY_BATCHING with " + feature, Log.VERBOSE, false);
                this.activityBatchingState = STATE_ON;
                if (!result) {
                    this.activityBatchingState = STATE_OFF;
                    if (this.batchingProviders.contains(feature)) {
                        this.batchingProviders.remove(this.batchingProviders.indexOf(Integer.valueOf(feature)));
                    }
                }
            }
        }
        return result;
    }

    /**
     * {@link #toCoreId(int input) } converts a hardware geofence id to the core id.
     */
    public int toCoreId(int input) {
        // Without the core, hardware ids carry HWGF_ID_BASE, so 10007 becomes 7; with the core,
        // the id is returned unchanged.
        if (!this.isSensorHubConnected()) {
            return input - HWGF_ID_BASE;
        }
        return input;
    }

    /**
     * Sends mode 1 action 13, and does nothing unless the core runs.
     */
    public void requestCurrentLocationDistance() {
        if (this.isSensorHubConnected() && this.isSLocationCoreRunning()) {
            LogManager.log("currentLocationCoreRequestDistance", Log.VERBOSE, false);
            SContextSLocationCoreAttribute attribute = new SContextSLocationCoreAttribute(1, 13);
            this.scontextManager.changeParameters(this.mISCListener, 47, attribute);
        }
    }

    /**
     * Sends mode 1 action 14, and does nothing unless the core runs.
     */
    public void resetCurrentLocationDistance() {
        if (this.isSensorHubConnected() && this.isSLocationCoreRunning()) {
            LogManager.log("currentLocationCoreResetDistance", Log.VERBOSE, false);
            SContextSLocationCoreAttribute attribute = new SContextSLocationCoreAttribute(1, 14);
            this.scontextManager.changeParameters(this.mISCListener, 47, attribute);
        }
    }

    /**
     * {@link #handleGpsGeofenceTimeout() } reports the GPS geofence as unavailable.
     */
    public void handleGpsGeofenceTimeout() {
        LogManager.logWithTag(TAG, "handleGpsGeofenceTimeout", Log.VERBOSE, true);
        this.handleStatusCallback(STATUS_UNAVAILABLE, null);
    }

    /**
     * {@link #handleBootCompleted } saves the boot completed status.
     */
    public void handleBootCompleted() {
        // Never reset to false; it gates isSLocationCoreRunning and the deferred core and AR
        // starts.
        LogManager.logWithTag(TAG, "handleBootCompleted", Log.VERBOSE, true);
        this.bootCompleted = true;
    }

    /**
     * While batching is on, a batch under 60000 ms old is redelivered from the stored records by
     * posting MSG_ACTIVITY_BATCH: a batch 30 s old is reused, while one 90 s old triggers a fresh
     * request to the batching service.
     */
    public void requestToUpdateSensorHub() {
        if (this.sensorHubSupported) {
            if (this.activityBatchingState >= STATE_ON) {
                LogManager.log("requestToUpdateSensorHub", Log.VERBOSE, false);
                if (System.currentTimeMillis() - this.lastBatchTimeMillis < 60000L) {
                    LogManager.log("last batched event still available", Log.VERBOSE, false);
                    this.workerHandler.sendMessage(this.workerHandler.obtainMessage(MSG_ACTIVITY_BATCH));
                } else {
                    this.scontextManager.requestToUpdate(this.mISCListener, 26);
                }
            }
        }
    }

    /**
     * {@link #deliverActivityRecords } delivers the batched activity records to the registered providers.
     */
    public void deliverActivityRecords() {
        if (this.batchingProviders.contains(1)) {
            this.geofenceManager.handleActivityBatch(this.activityRecords);
        }

        if (this.batchingProviders.contains(2)) {
            this.currentLocationManager.handleBatchedLocationEvents(this.activityRecords);
        }
    }

    public int getGeofenceStatus() {
        return this.geofenceStatus;
    }

    public boolean isPausedForNlp() {
        return this.pausedForNlp;
    }

    /**
     * 10 fences with the core, 60 with the GPS hardware alone.
     */
    public int getMaxHardwareGeofences() {
        return this.isSensorHubConnected() ? 10 : 60;
    }

    /**
     * Registers the tracker listener once; repeated calls only log until removeActivityTracker
     * clears the flag.
     */
    public void requestActivityTracker() {
        LogManager.log("requestActivityTracker", Log.VERBOSE, false);
        if (this.sensorHubSupported && this.activityTrackerState != NOT_SET) {
            if (this.activityTrackerRequested) {
                LogManager.log("requestActivityTracker is already requested", Log.VERBOSE, true);
            } else {
                this.activityTrackerRequested = true;
                this.scontextManager.registerListener(this.mISCListener, 25);
                LogManager.log("requestActivityTracker start", Log.VERBOSE, false);
            }
        }
    }

    /**
     * Unregisters whenever the service exists, even without an earlier request, and clears the
     * request flag.
     */
    public void removeActivityTracker() {
        LogManager.log("removeActivityTracker", Log.VERBOSE, false);
        if (this.sensorHubSupported && this.activityTrackerState != NOT_SET) {
            this.scontextManager.unregisterListener(this.mISCListener, 25);
            this.activityTrackerRequested = false;
            LogManager.log("removeActivityTracker requested", Log.VERBOSE, false);
        }
    }

    /**
     * Routes each event from the four sensor-hub services by its type and posts the results to the
     * manager's worker handler.
     */
    private static final class ISContextListener implements SContextListener {
        final SHardwareManager manager;

        ISContextListener(SHardwareManager manager) {
            super();
            this.manager = manager;
        }

        /**
         * {@link #onSContextChanged(SContextEvent event) } is listener for sensorhub service.
         */
        public void onSContextChanged(SContextEvent event) {
            switch (event.scontext.getType()) {
                case 47:
                    LogManager.log("TYPE_SLOCATION_CORE", Log.VERBOSE, true);
                    SHardwareManager.dispatchSLocationCore(this.manager, event.getSLocationCoreContext());
                    break;

                case 26:
                    LogManager.log("TYPE_ACTIVITY_BATCH " + this.manager.batchingProviders.toString(), Log.VERBOSE, true);
                    // The lock covers only the rebuild of activityRecords; the timestamp and the
                    // message follow after it.
                    synchronized (this.manager.lock) {
                        SHardwareManager.dispatchActivityBatch(this.manager, event.getActivityBatchContext());
                    }

                    // This timestamp lets requestToUpdateSensorHub reuse the batch for 60000 ms.
                    this.manager.lastBatchTimeMillis = System.currentTimeMillis();
                    this.manager.workerHandler.sendMessage(this.manager.workerHandler.obtainMessage(MSG_ACTIVITY_BATCH));
                    break;

                case 30:
                    LogManager.log("TYPE_ACTIVITY_NOTIFICATION_EX", Log.VERBOSE, true);
                    SContextActivityNotificationEx ex = event.getActivityNotificationExContext();
                    // The activity status travels in arg1.
                    this.manager.workerHandler.sendMessage(this.manager.workerHandler.obtainMessage(MSG_ACTIVITY_STATUS, ex.getStatus(), 0));
                    break;

                case 25:
                    LogManager.log("TYPE_ACTIVITY_TRACKER", Log.VERBOSE, true);
                    SContextActivityTracker tracker = event.getActivityTrackerContext();
                    // The tracker status travels in arg1.
                    this.manager.workerHandler.sendMessage(this.manager.workerHandler.obtainMessage(MSG_AR_TRACKER_STATUS, tracker.getStatus(), 0));
                    break;

                default:
                    break;
            }
        }
    }
}
