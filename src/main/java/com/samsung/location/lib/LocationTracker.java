/*
 * Runs single-shot GPS and network requests through broadcast PendingIntents alongside a passive
 * listener, and routes each fix arriving in onLocationReported to the geofence and
 * current-location managers, rewriting provider strings to PROVIDER_* digits. requestFlags records
 * which single-shot requests are pending, and requestProvider, the stop methods and
 * onLocationReported keep it in step. A GPS request also starts a satellite-counting thread and a
 * two-step 5 s alarm chain, handled through handleTrackingAlarm, that abandons GPS early when few
 * satellites are seen. Passive network fixes are timestamped so that bursts within 30 minutes
 * broadcast the apps that used location.
 */
package com.samsung.location.lib;

import static com.samsung.location.lib.LocationMessageHandler.MSG_REACH_DISTANCE_ALARM;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppGlobals;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.samsung.location.SLocationService;
import com.samsung.location.batching.SFusedLocationManager;
import com.samsung.location.currentlocation.SCurrentLocationManager;
import com.samsung.location.geofence.GeofenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide tracker that turns one-shot GPS/network requests and a passive listener into
 * reports for two client ids: 1 goes to geofenceManager, 2 to currentLocationManager. init() must
 * run before any request, alarm or connectivity method, since those fields are only set there.
 */
public class LocationTracker {
    /**
     * PROVIDER_* values also serve as the provider strings written into routed locations ("1" to
     * "4") and as the PendingIntent request codes of the two single-shot requests.
     */
    public static final int PROVIDER_GPS = 1;
    public static final int PROVIDER_NETWORK = 2;
    public static final int PROVIDER_FUSED_GPS = 3;
    public static final int PROVIDER_FUSED_NETWORK = 4;

    public static final int SOURCE_GPS = 1;
    public static final int SOURCE_NETWORK = 2;
    public static final int SOURCE_NONE = 0;

    /**
     * REQUEST_* values are bits of requestFlags, so GPS and network can be pending together,
     * giving 3.
     */
    public static final int REQUEST_GPS = 1;
    public static final int REQUEST_NETWORK = 2;
    public static final int REQUEST_GPS_ONLY = 1;
    public static final int REQUEST_NETWORK_ONLY = 2;

    public static final String ACTION_LOCATION_REPORTED =
            "com.samsung.location.intent_location_reported";
    public static final String EXTRA_PROVIDER = "provider";

    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;

    public static final String EXTRA_GPS_STATUS =
            "com.samsung.location.gps_status_key";
    public static final String ACTION_GPS_STATUS_ALARM =
            "com.samsung.location.current_gps_status_alarm";
    public static final String ACTION_REACH_DISTANCE_ALARM =
            "com.samsung.location.current_reach_expected_distance_alarm";

    /**
     * Bits of the flags argument to buildLocation.
     */
    private static final int FLAG_LOCATION = 0x01;
    private static final int FLAG_ALTITUDE = 0x02;
    private static final int FLAG_SPEED = 0x04;
    private static final int FLAG_BEARING = 0x08;
    private static final int FLAG_ACCURACY = 0x10;
    private static final int FLAG_NONE = 0x00;

    /**
     * Delay of each step of the GPS status alarm chain: the satellite check fires 5 s after GPS is
     * requested and the timeout 5 s after that.
     */
    private static final long GPS_CHECK_DELAY_MS = 5000;
    private static LocationTracker sInstance = null;

    LocationManager locationManager;
    LocationMessageHandler locationHandler;
    GeofenceManager geofenceManager;
    SFusedLocationManager fusedLocationManager;
    SCurrentLocationManager currentLocationManager;

    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    private Location lastLocation;
    /**
     * Nonzero while any single-shot request is pending; several methods test requestFlags > 0 to
     * decide whether anything still needs cancelling.
     */
    private int requestFlags = 0;
    private boolean passiveRequested = false;
    /**
     * Used only to drop a repeated report with the same time, latitude and longitude; set only by
     * the first two routing branches of onLocationReported.
     */
    private Location lastReportedLocation = null;
    /**
     * Wall-clock ms at which lastLocation was accepted, 0 until the first fix.
     */
    private long lastLocationTime;

    /**
     * Client ids with a single-shot request in flight; emptied whenever an active fix is routed.
     */
    private List requestingClients = new ArrayList();
    /**
     * Client ids that receive every routed fix, including passive ones; requestLocation adds its
     * caller here too.
     */
    private List passiveClients = new ArrayList();
    Object lock = new Object();
    /**
     * Distinct satellite PRNs seen during the current GPS request, filled on the status thread's
     * looper and read by handleCheckGpsStatus.
     */
    List gpsSatellites = new ArrayList();
    private GpsStatusThread gpsStatusThread = null;
    /**
     * Used only in log lines; it drops only when a live thread is quit.
     */
    private int gpsStatusThreadCount = 0;
    private ProviderStatusObserver settingsObserver;
    private TelephonyManager telephonyManager;
    private CellLocation cellLocation;
    private boolean mobileDataConnected = false;
    private boolean sleeping = false;
    /**
     * The activity status last reported by the sensor hub (message 116), 0 while none is known.
     */
    int activityStatus = 0;
    /**
     * Set by ignoreLocationReports; while set, recordLocationTimestamp stores nothing.
     */
    boolean ignoreReports = false;
    /**
     * Evaluated once per instance from system properties; when false, passive timestamps are never
     * recorded.
     */
    private boolean carrierSupported = isCarrierSupported();
    /**
     * Times in ms of recent passive network fixes, oldest first, holding at most five entries.
     */
    List recentLocationTimestamps = new ArrayList();
    private StringBuffer networkOperatorBuffer;
    private ConnectivityManager connectivityManager;
    private AlarmManager alarmManager;
    private AppOpsManager appOpsManager;
    private PendingIntent gpsPendingIntent;
    private PendingIntent networkPendingIntent;
    private PendingIntent gpsStatusPendingIntent;
    private PendingIntent reachAlarmPendingIntent;
    private AppOpsManager.OnOpChangedListener opChangedListener;
    private PackageManager.OnPermissionsChangedListener permissionsChangedListener;
    private Context context;
    private Intent intent;
    /**
     * Registered with the passive provider by addPassiveRequest and removed by
     * removePassiveRequest.
     */
    private LocationListener locationListener = new PassiveLocationListener(this);
    GpsStatus.Listener gpsStatusListener = new GpsSatelliteListener(this);

    private LocationTracker(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Provider enabled states are read once here; gpsEnabled and networkEnabled gate every
        // single-shot request.
        this.gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        this.networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Lazily creates the single instance; the first caller's context is kept and later contexts
     * are ignored.
     */
    public static LocationTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocationTracker(context);
            return sInstance;
        }
        return sInstance;
    }

    /**
     * Returns the package name when its ops show location use within the window, and null when
     * they do not or when its application info cannot be read for the op's user.
     */
    private String checkRecentLocationUsage(UserManager um,
                                     final long now, final AppOpsManager.PackageOps ops) {
        boolean didUseLocation = false;
        String pkg = ops.getPackageName();
        PackageManager pm = context.getPackageManager();
        List<AppOpsManager.OpEntry> opEntries = ops.getOps();
        // Only ops still running or used since the newest recorded timestamp count
        for (AppOpsManager.OpEntry ent : opEntries) {
            if (ent.isRunning() || ent.getTime() >= (long) recentLocationTimestamps
                    .get(recentLocationTimestamps.size() - 1)) {
                int op = ent.getOp();
                switch (op) {
                    case 41: // monitor location op
                        didUseLocation = true;
                        break;
                }
            }
        }
        if (!didUseLocation) {
            LogManager.log(pkg + " hadn't used location within the time interval.", 2,
                    false);
            return null;
        }
        int uid = ops.getUid();
        // The user id comes from the op's uid so application info is looked up in the matching
        // profile.
        int userId = UserHandle.getUserId(uid);
        try {
            ApplicationInfo appInfo = AppGlobals.getPackageManager().getApplicationInfo(pkg,
                    PackageManager.GET_META_DATA, userId);
            if (appInfo != null) {
                final UserHandle user = new UserHandle(userId);
                final CharSequence label = pm.getApplicationLabel(appInfo);
                final CharSequence badgedLabel = pm.getUserBadgedLabel(label, user);
                LogManager.log("running client : " + pkg, 2, true);
                boolean notSmall = label.toString().contentEquals(badgedLabel);
            } else {
                LogManager.log("Null application info retrieved for package " + pkg + ", userId " +
                        userId, 4, true);
                return null;
            }
        } catch (RemoteException neverHappens) {
            LogManager.log("Error while retrieving application info for package " + pkg + ", userId "
                    + userId, 5, true);
            return null;
        }
        return pkg;
    }

    /**
     * Keeps a sliding record of passive network fix times to spot bursts, only on supported
     * carriers and not while sleeping or ignoring reports. A fix within 2000 ms of the newest
     * entry counts as a duplicate and is not stored.
     */
    private void recordLocationTimestamp(long timestamp) {
        if (carrierSupported) {
            if (ignoreReports) {
                LogManager.log("location report ignored!", 2, false);
                return;
            }
            if (sleeping) {
                return;
            }
            if (recentLocationTimestamps.size() > 0) {
                if (timestamp - (long) recentLocationTimestamps.get(recentLocationTimestamps.size() - 1) < 2000) {
                    LogManager.log("duplicate location!! skip passive location list", 2, false);
                    return;
                }
            }
            // Too many network locations within 30 minutes: report the consuming apps
            if (recentLocationTimestamps.size() >= 5) {
                // With five entries stored, the new fix would be the sixth. Example: entries at 0,
                // 5, 10, 15 and 20 minutes and a new fix at 25 minutes give a 25 minute interval,
                // so apps are reported and the list restarts empty without the new fix; a new fix
                // at 32 minutes instead drops the 0 entry and is added, keeping five.
                long recent = (long) recentLocationTimestamps.get(0);
                long interval = timestamp - recent;
                if (interval < 1800000) {
                    LogManager.log("location over 6 times during 30min!!", 2, false);
                    notifyLocationPowerConsumers();
                    recentLocationTimestamps.clear();
                    return;
                }
                LogManager.log("over 30min... remove location timestamp " + recentLocationTimestamps, 2, false);
                recentLocationTimestamps.remove(0);
                LogManager.log("removed timestamp " + recentLocationTimestamps, 2, false);
            }
            recentLocationTimestamps.add(timestamp);
            LogManager.log("recent count : " + recentLocationTimestamps.size(), 2, false);
        }
    }

    /**
     * Within 30 s of the last acceptance, a fix with a larger accuracy radius is ignored. Example:
     * last accepted 10 s ago at 20 m, a 50 m fix is dropped and a 15 m fix replaces it. With
     * lastLocationTime still 0, the first call never reads lastLocation and stores the fix.
     */
    private void updateLastLocation(Location location) {
        if ((System.currentTimeMillis() - this.lastLocationTime < 30000)
                && (location.getAccuracy() > lastLocation.getAccuracy())) {
            return;
        }
        this.lastLocationTime = System.currentTimeMillis();
        this.lastLocation = location;
    }

    /**
     * provider takes PROVIDER_GPS or PROVIDER_NETWORK, whose values equal the REQUEST_GPS and
     * REQUEST_NETWORK bits, so it tests the flag directly. A disabled provider leaves the flag
     * clear and requests nothing.
     */
    private void requestProvider(int provider) {
        // Example: with requestFlags 2 (network pending) and provider 1, 2 & 1 is 0, so GPS may
        // still start and the flags become 3.
        if ((requestFlags & provider) == 0) {
            if ((provider == PROVIDER_GPS) && (gpsEnabled == true)) {
                this.locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, gpsPendingIntent);
                // A GPS request also starts the satellite thread and the first 5 s status alarm.
                this.startGpsStatusCheck();
                this.requestFlags = (requestFlags | REQUEST_GPS);
                LogManager.log("GPS is requested", 2, false);
            } else if ((provider == PROVIDER_NETWORK) && (networkEnabled == true)) {
                this.locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, networkPendingIntent);
                this.requestFlags = (requestFlags | REQUEST_NETWORK);
                LogManager.log("NLP is requested", 2, false);
            }
        } else {
            LogManager.log("already running " + provider, 2, true);
        }
    }

    /**
     * Reads ro.csc.sales_code, falls back to ril.sales_code when that is empty, and returns true
     * only for the nine codes listed.
     */
    public static boolean isCarrierSupported() {
        String sales_code = SystemProperties.get("ro.csc.sales_code");
        if (sales_code == null || sales_code.length() == 0) {
            sales_code = SystemProperties.get("ril.sales_code");
        }
        if ("SKT".equals(sales_code) || "SKC".equals(sales_code) || "SKO".equals(sales_code)) {
            return true;
        }
        if ("KTT".equals(sales_code) || "KTC".equals(sales_code) || "KTO".equals(sales_code)) {
            return true;
        }
        if ("LGT".equals(sales_code) || "LUC".equals(sales_code) || "LUO".equals(sales_code)) {
            return true;
        }
        return false;
    }

    /**
     * First step of the alarm chain, reached with STATE_IDLE 5 s after GPS was requested. Fewer
     * than five distinct satellites abandons GPS now; otherwise the alarm is re-armed with
     * STATE_ACTIVE for another 5 s, after which handleCheckGpsTimeout stops GPS unless a fix
     * cancelled the alarm first. Example: 3 satellites at 5 s stop GPS at once, while 7 let it run
     * until 10 s.
     */
    private void handleCheckGpsStatus() {
        if (gpsSatellites.size() < 5) {
            LogManager.log("handleCheckGpsStatus : not enough satellite", 2, false);
            stopGpsRequest();
        } else {
            LogManager.log("handleCheckGpsStatus : wait gps timeout", 2, false);
            Intent intent = new Intent(ACTION_GPS_STATUS_ALARM);
            intent.putExtra(EXTRA_GPS_STATUS, STATE_ACTIVE);
            // Same action and request code 0 as in startGpsStatusCheck, so FLAG_UPDATE_CURRENT
            // reuses that PendingIntent with the new state extra, and the cancel in
            // stopGpsStatusCheck still matches it.
            gpsStatusPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                    + GPS_CHECK_DELAY_MS, gpsStatusPendingIntent);
        }
    }

    private void handleCheckGpsTimeout() {
        LogManager.log("handleCheckGpsTimeout", 2, false);
        stopGpsRequest();
    }

    /**
     * Undoes what requestProvider(PROVIDER_GPS) and startGpsStatusCheck set up: the GPS bit, the
     * single update, the satellite listener, the alarm and the thread.
     */
    private void stopGpsRequest() {
        this.requestFlags &= ~REQUEST_GPS;
        locationManager.removeUpdates(gpsPendingIntent);
        locationManager.removeGpsStatusListener(gpsStatusListener);
        stopGpsStatusCheck();
    }

    /**
     * Clears only the network bit and cancels its single update.
     */
    private void stopNetworkRequest() {
        this.requestFlags &= ~REQUEST_NETWORK;
        locationManager.removeUpdates(networkPendingIntent);
    }

    /**
     * A status thread still running from an earlier request is quit before a new one starts; the
     * new thread empties gpsSatellites and registers the listener once its looper is ready.
     */
    private void startGpsStatusCheck() {
        Intent intent = new Intent(ACTION_GPS_STATUS_ALARM);
        intent.putExtra(EXTRA_GPS_STATUS, STATE_IDLE);
        gpsStatusPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (gpsStatusThread != null && gpsStatusThread.isAlive() == true) {
            LogManager.log("mGpsStatusCheckThreadNum still alive : " + gpsStatusThreadCount, 1, true);
            stopGpsStatusCheck();
        }
        gpsStatusThread = new GpsStatusThread(this, "SLocationGpsStatusThread");
        ++gpsStatusThreadCount;
        LogManager.log("mGpsStatusCheckThreadNum is created : " + gpsStatusThreadCount, 1, true);
        gpsStatusThread.start();
        // An elapsed-time wakeup alarm, so the check fires 5 s later even if the device is asleep.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime()
                + GPS_CHECK_DELAY_MS), gpsStatusPendingIntent);
    }

    /**
     * Cancels the pending status alarm whichever state extra it carries, then quits the thread's
     * looper, which ends satellite event delivery on it; the counter drops only for a live thread.
     */
    private void stopGpsStatusCheck() {
        alarmManager.cancel(gpsStatusPendingIntent);
        if (gpsStatusThread != null && gpsStatusThread.isAlive() == true) {
            gpsStatusThread.quit();
            --gpsStatusThreadCount;
            LogManager.log("mGpsStatusCheckThread request quit. thread num : " + gpsStatusThreadCount, 1, true);
        } else {
            LogManager.log("mGpsStatusCheckThreadNum already quit : " + gpsStatusThreadCount, 1, true);
        }
    }

    /**
     * Returns 2 for fine, 1 for coarse only, 0 for neither.
     */
    public int checkLocationPermission(int pid, int uid) {
        if (context.checkPermission("android.permission.ACCESS_FINE_LOCATION", pid, uid) == PackageManager.PERMISSION_GRANTED) {
            return 2;
        }
        if (context.checkPermission("android.permission.ACCESS_COARSE_LOCATION", pid, uid) == PackageManager.PERMISSION_GRANTED) {
            return 1;
        }
        return 0;
    }

    /**
     * flags is a FLAG_* mask and time is the fix time. Example: 0x11 sets position, time and
     * accuracy and strips altitude, speed and bearing. Provider is always "gps".
     */
    public Location buildLocation(int flags, double latitude, double longitude, double altitude, float speed, float bearing, float accuracy, long time) {
        Location location = new Location("gps");
        // Without FLAG_LOCATION, latitude, longitude and time keep the Location defaults.
        if ((flags & FLAG_LOCATION) == FLAG_LOCATION) {
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(time);
            // Elapsed realtime is stamped from the current clock, not derived from the time
            // argument.
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        }
        if ((flags & FLAG_ALTITUDE) == FLAG_ALTITUDE) {
            location.setAltitude(altitude);
        } else {
            location.removeAltitude();
        }

        if ((flags & FLAG_SPEED) == FLAG_SPEED) {
            location.setSpeed(speed);
        } else {
            location.removeSpeed();
        }

        if ((flags & FLAG_BEARING) == FLAG_BEARING) {
            // With FLAG_BEARING set, a bearing outside 0 to 360 inclusive is neither set nor
            // removed, so the Location keeps its default.
            if (Float.compare(bearing, 0.0F) >= 0 && Float.compare(360.0F, bearing) >= 0) {
                location.setBearing(bearing);
            }
        } else {
            location.removeBearing();
        }

        if ((flags & FLAG_ACCURACY) == FLAG_ACCURACY) {
            location.setAccuracy(accuracy);
        } else {
            location.removeAccuracy();
        }
        return location;
    }

    /**
     * geofenceManager and fusedLocationManager stay null when feature_level is 10.
     */
    public void init() {
        connectivityManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        appOpsManager = (AppOpsManager) context.getSystemService(context.APP_OPS_SERVICE);
        currentLocationManager = SCurrentLocationManager.getInstance(context);
        locationHandler = LocationMessageHandler.getInstance();
        if (locationHandler != null) {
            settingsObserver = new ProviderStatusObserver(this, locationHandler);
        }
        if (SLocationService.feature_level != 10) {
            LogManager.log("slocation feature_level != 10", 2, true);
            geofenceManager = GeofenceManager.getInstance(context);
            fusedLocationManager = SFusedLocationManager.getInstance();
        }
        // Changes to the allowed location providers for any user are delivered to
        // settingsObserver.
        context.getContentResolver()
                .registerContentObserver(Settings.Secure.getUriFor(
                        Settings.Secure.LOCATION_PROVIDERS_ALLOWED), true,
                        settingsObserver, UserHandle.USER_ALL);
        // Both broadcasts share an action and differ only in an extra, which PendingIntent
        // matching ignores, so the request codes PROVIDER_GPS and PROVIDER_NETWORK keep them as
        // separate PendingIntents that can be cancelled one at a time.
        Intent intent = new Intent(ACTION_LOCATION_REPORTED);
        intent.putExtra(EXTRA_PROVIDER, PROVIDER_GPS);
        gpsPendingIntent = PendingIntent.getBroadcast(context, PROVIDER_GPS, intent,
                0);
        Intent intent2 = new Intent(ACTION_LOCATION_REPORTED);
        intent2.putExtra(EXTRA_PROVIDER, PROVIDER_NETWORK);
        networkPendingIntent = PendingIntent.getBroadcast(context,
                PROVIDER_NETWORK, intent2, 0);
        registerPermissionListener();
    }

    /**
     * accuracy is the accepted accuracy radius in meters and maxAge the maximum age in ms of a
     * reusable fix. Every exception is logged and swallowed.
     */
    public void requestLocation(int clientId, int accuracy, long maxAge) {
        try {
            // A listed client with requestFlags at 0 has nothing pending, so the stale list is
            // emptied and a fresh request starts.
            if (requestingClients.contains(clientId)) {
                if (requestFlags > 0) {
                    LogManager.log("this client already running : " + clientId, 2, false);
                    return;
                }
                requestingClients.clear();
            }
            // The caller also becomes a passive client, so later passive fixes keep reaching it
            // until removePassiveRequest.
            if (!passiveClients.contains(clientId)) {
                passiveClients.add(clientId);
            }
            // Client 1 is served by the geofence manager, client 2 by the current location manager
            if ((System.currentTimeMillis() - lastLocationTime < maxAge) && (lastLocation.getAccuracy() <= accuracy)) {
                // Example: maxAge 60000 and accuracy 50 reuse a fix accepted 20 s ago with 30
                // m accuracy instead of starting a request.
                LogManager.log("last location still available", 2, true);
                // The stored provider string is parsed as a number; it holds a PROVIDER_* digit
                // when a routing branch of onLocationReported rewrote it, and a non-numeric one
                // makes parseInt throw into the outer catch.
                if (clientId == 1) {
                    geofenceManager.reportLocation(Integer.parseInt(lastLocation.getProvider()),
                            lastLocation);
                } else if (clientId == 2) {
                    currentLocationManager.handleLocationReported(lastLocation);
                }
                return;
            }
            // Only client 2 asks for GPS, while any client may ask for network below.
            if (clientId == 2) {
                if (gpsEnabled == false) {
                    LogManager.log("GPS is unavailable", 2, true);
                } else {
                    LogManager.log("requestLocationUpdates(" + clientId + ") : GPS_PROVIDER", 2, false);
                    requestProvider(PROVIDER_GPS);
                    if (!requestingClients.contains(clientId)) {
                        requestingClients.add(clientId);
                    }
                }
            }
            // Network is requested only when enabled and a connection exists or is being made;
            // client 1 becomes a requesting client only here.
            if (networkEnabled && isNetworkConnected()) {
                if (!requestingClients.contains(clientId)) {
                    requestingClients.add(clientId);
                }
                LogManager.log("requestLocationUpdates(" + clientId + ") : NETWORK_PROVIDER", 2, false);
                requestProvider(PROVIDER_NETWORK);
            } else {
                LogManager.log("NLP is unavailable", 2, true);
            }
        } catch (Exception e) {
            LogManager.log("requestLocationUpdates got exception " + e, 2, false);
            e.printStackTrace();
        }
    }

    /**
     * delayMillis 0 posts MSG_REACH_DISTANCE_ALARM at once without touching the alarm. Any other
     * value cancels the previous alarm; -1 stops there, and other values set a new wakeup alarm
     * that many ms ahead.
     */
    public void scheduleArTrackerAlarm(long delayMillis) {
        LogManager.log("triggerARTrackerAlarm triggerAtMillis = " + delayMillis, 2, false);
        if (delayMillis == 0) {
            locationHandler.sendMessage(locationHandler.obtainMessage(MSG_REACH_DISTANCE_ALARM));
        } else {
            if (reachAlarmPendingIntent != null) {
                alarmManager.cancel(reachAlarmPendingIntent);
            }
            if (delayMillis != -1) {
                reachAlarmPendingIntent = PendingIntent.getBroadcast(context, STATE_IDLE,
                        new Intent(ACTION_REACH_DISTANCE_ALARM), 0);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis,
                        reachAlarmPendingIntent);
            }
        }
    }

    /**
     * Receives fixes from the PendingIntents and the passive listener. After dropping a repeat of
     * the last routed fix, it offers the fix to updateLastLocation and takes one of three
     * branches: provider already "1", an answer to a pending single-shot request, or a
     * passive-only fix. Providers are rewritten in place, so receivers and lastLocation see
     * PROVIDER_* digits.
     */
    public void onLocationReported(Location location) {
        if (location == null) {
            return;
        }
        LogManager.log("Location time : " + location.getTime(), 2, false);
        if (lastReportedLocation != null) {
            if (lastReportedLocation.getTime() == location.getTime()
                    && lastReportedLocation.getLatitude() == location.getLatitude()
                    && lastReportedLocation.getLongitude() == location.getLongitude()) {
                return;
            }
        }
        updateLastLocation(location);
        // A fix already labelled "1" cancels every pending request and reaches each passive client
        // unchanged.
        if (location.getProvider().equals(String.valueOf(PROVIDER_GPS))) {
            if (requestFlags > 0) {
                LogManager.log("GPS transition reported, cancel all location request", 2, false);
                stopNetworkRequest();
                stopGpsRequest();
            }
            if (passiveClients.contains(1)) {
                geofenceManager.reportLocation(Integer.parseInt(location.getProvider()), location);
            }
            if (passiveClients.contains(2)) {
                currentLocationManager.handleLocationReported(location);
            }
            lastReportedLocation = location;
            requestingClients.clear();
            return;
        } else if (requestingClients.size() > 0) {
            // A GPS answer clears the GPS bit and ends the satellite check, and cancels a network
            // request still pending.
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                this.requestFlags &= ~REQUEST_GPS;
                stopGpsStatusCheck();
                if (requestFlags > 0) {
                    LogManager.log("GPS location reported, cancel NLP location request", 2, false);
                    stopNetworkRequest();
                }
                location.setProvider(String.valueOf(PROVIDER_GPS));
                if (passiveClients.contains(1)) {
                    // Client 1 sees the GPS fix only as a passive client, as PROVIDER_FUSED_GPS,
                    // since only client 2 requests GPS.
                    geofenceManager.reportLocation(PROVIDER_FUSED_GPS, location);
                }
            } else {
                // A network answer clears its bit and cancels a GPS request still pending, so the
                // first provider to answer wins.
                this.requestFlags &= ~REQUEST_NETWORK;
                if (requestFlags > 0) {
                    LogManager.log("NLP location reported, cancel GPS location request", 2, false);
                    stopGpsRequest();
                }
                location.setProvider(String.valueOf(PROVIDER_NETWORK));
                // The geofence client sees PROVIDER_NETWORK when it requested this fix and
                // PROVIDER_FUSED_NETWORK when it only listens passively.
                if (requestingClients.contains(1)) {
                    geofenceManager.reportLocation(PROVIDER_NETWORK, location);
                } else if (passiveClients.contains(1)) {
                    geofenceManager.reportLocation(PROVIDER_FUSED_NETWORK, location);
                }
            }
            // Client 2 gets the fix whether it requested it or only listens passively.
            if (requestingClients.contains(2)
                    || passiveClients.contains(2)) {
                currentLocationManager.handleLocationReported(location);
            }
            lastReportedLocation = location;
            // One answering fix ends the request for every requesting client.
            requestingClients.clear();
            return;
        } else if (passiveClients.size() != 0) {
            // Passive-only fixes become PROVIDER_FUSED_GPS or PROVIDER_FUSED_NETWORK; only network
            // ones feed the burst counter, and lastReportedLocation is left unchanged.
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                location.setProvider(String.valueOf(PROVIDER_FUSED_GPS));
            } else {
                location.setProvider(String.valueOf(PROVIDER_FUSED_NETWORK));
                recordLocationTimestamp(location.getTime());
            }
            if (passiveClients.contains(1)) {
                geofenceManager.reportLocation(Integer.parseInt(location.getProvider()), location);
            }
            if (passiveClients.contains(2)) {
                currentLocationManager.handleLocationReported(location);
            }
            return;
        }
    }

    public void setCellLocation(CellLocation cellLocation) {
        this.cellLocation = cellLocation;
    }

    /**
     * Waking empties the timestamps so the 30 minute window restarts; while sleeping,
     * recordLocationTimestamp stores nothing.
     */
    public void setSleeping(boolean sleeping) {
        this.sleeping = sleeping;
        if (!sleeping) {
            recentLocationTimestamps.clear();
        }
    }

    public boolean isProviderEnabled(int provider) {
        if (provider == PROVIDER_GPS) {
            return gpsEnabled;
        } else if (provider == PROVIDER_NETWORK) {
            return networkEnabled;
        } else {
            return false;
        }
    }

    /**
     * The id is an int, which remove(int) would treat as a position, so its index is looked up
     * first.
     */
    public void removeLocationRequest(int clientId) {
        if (requestingClients.contains(clientId)) {
            requestingClients.remove(requestingClients.indexOf(clientId));
        }
        // Client 2 is the only GPS requester, so removing it stops GPS even if others still wait
        // on network.
        if (clientId == 2) {
            LogManager.log("remove gps location updates", 2, false);
            stopGpsRequest();
        }
        // Network stops once no client is waiting and a request bit is still set.
        if (requestingClients.size() == 0 && requestFlags != 0) {
            LogManager.log("remove all location updates", 2, false);
            stopNetworkRequest();
        }
    }

    /**
     * Any mode other than LOCATION_MODE_OFF counts as on; a read failure returns false.
     */
    public boolean isLocationModeOn() {
        boolean bLocationModeOn = false;
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getIntForUser(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE, ActivityManager.getCurrentUser());
            if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                LogManager.log("LOCATION_MODE_OFF", 2, true);
            } else {
                LogManager.log("LOCATION_MODE_ON", 2, true);
                bLocationModeOn = true;
            }
        } catch (Exception e) {
            LogManager.log("Settings.Secure.LOCATION_MODE_OFF got exception" + e, 2, true);
            e.printStackTrace();
        }
        return bLocationModeOn;
    }

    public void removePassiveRequest(int clientId) {
        if (passiveClients.contains(clientId)) {
            passiveClients.remove(passiveClients.indexOf(clientId));
        }
        // The passive listener is unregistered when the last passive client leaves, and
        // addPassiveRequest can register it again.
        if (passiveClients.size() == 0) {
            this.passiveRequested = false;
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Read for the current foreground user; a missing setting gives false.
     */
    public boolean isAirplaneModeOn() {
        boolean bAirplaneModeOn = false;
        try {
            if (Settings.System.getIntForUser(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, ActivityManager.getCurrentUser()) != 0) {
                bAirplaneModeOn = true;
            } else {
                bAirplaneModeOn = false;
            }
        } catch (Settings.SettingNotFoundException e) {
            LogManager.log("Settings.Global.AIRPLANE_MODE_ON got exception" + e, 2, true);
            e.printStackTrace();
        }
        return bAirplaneModeOn;
    }

    public void addPassiveRequest(int clientId) {
        if (!passiveClients.contains(clientId)) {
            passiveClients.add(clientId);
        }
        // passiveRequested keeps the listener from being registered twice; the passive provider is
        // asked for updates with minimums of 1 ms and 1 m.
        if (!passiveRequested && passiveClients.size() > 0) {
            passiveRequested = true;
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                    1, 1, locationListener);
        }
    }

    /**
     * No active network gives false; otherwise a connected or connecting network counts.
     */
    public boolean isNetworkConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        Boolean mConnectionExist = Boolean.TRUE;
        if (networkInfo == null) {
            mConnectionExist = false;
            LogManager.log("No Active Data Connection", 4, true);
        } else {
            mConnectionExist = networkInfo.isConnectedOrConnecting();
            LogManager.log("Network Info : " + networkInfo.getState(), 2, false);
        }
        return mConnectionExist;
    }

    /**
     * Dispatches on the state extra of the GPS status alarm: STATE_IDLE runs the satellite check
     * and STATE_ACTIVE the timeout.
     */
    public void handleTrackingAlarm(int state) {
        switch (state) {
            case STATE_IDLE:
                handleCheckGpsStatus();
                break;
            case STATE_ACTIVE:
                handleCheckGpsTimeout();
                break;
            default:
                LogManager.log("handleTrackingLocationAlarm : don't operate - " + state, 2, false);
                break;
        }
    }

    /**
     * A missing or unavailable mobile network sets false, an available and connected one sets
     * true, and available but not connected returns the previous value of mobileDataConnected.
     */
    public boolean isMobileDataConnected() {
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null) {
            if (!networkInfo.isAvailable()) {
                LogManager.log("Moblie data setting disabled", 4, true);
                mobileDataConnected = false;
            } else if (networkInfo.isConnected()) {
                LogManager.log("Moblie data connected", 2, true);
                mobileDataConnected = true;
            }
        } else {
            LogManager.log("Moblie data setting disabled", 4, true);
            mobileDataConnected = false;
        }
        return mobileDataConnected;
    }

    /**
     * Returns the name of the last running process with this pid, cut at the first ':', so
     * "pkg.name:svc" gives "pkg.name"; an unknown pid gives "".
     */
    public String getProcessPackageName(int pid) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        String pkgName = "";
        if (procInfos != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : procInfos) {
                if (appProcess.pid == pid) {
                    pkgName = appProcess.processName;
                }
            }
        }
        pkgName = pkgName.split(":")[0];
        LogManager.log("package name " + pkgName, 2, false);
        return pkgName;
    }

    /**
     * Compares the cell saved by setCellLocation with the current one by GSM cell id or CDMA base
     * station id; a null or other stored cell type gives false.
     */
    public boolean isSameCell() {
        if (cellLocation instanceof GsmCellLocation) {
            if (((GsmCellLocation) cellLocation).getCid() == getCurrentCellId()) {
                return true;
            }
        } else if (cellLocation instanceof CdmaCellLocation) {
            if (((CdmaCellLocation) cellLocation).getBaseStationId() == getCurrentCellId()) {
                return true;
            }
        }
        return false;
    }

    public int getNetworkType() {
        return telephonyManager.getNetworkType();
    }

    /**
     * Returns the GSM location area code or the CDMA base station id, and 0 for other cell types,
     * no cell or a failure.
     */
    public int getCurrentLac() {
        try {
            CellLocation cellLocation = telephonyManager.getCellLocation();
            if (cellLocation instanceof GsmCellLocation) {
                return ((GsmCellLocation) cellLocation).getLac();
            } else if (cellLocation instanceof CdmaCellLocation) {
                return ((CdmaCellLocation) cellLocation).getBaseStationId();
            }
        } catch (Exception e) {
            LogManager.log("getCurrentLac got exception" + e, 2, true);
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the GSM cell id or CDMA base station id, and -1 when none is known or the read
     * fails.
     */
    public int getCurrentCellId() {
        try {
            CellLocation cellLocation = telephonyManager.getCellLocation();
            if (cellLocation != null) {
                if (cellLocation instanceof GsmCellLocation) {
                    return ((GsmCellLocation) cellLocation).getCid();
                } else if (cellLocation instanceof CdmaCellLocation) {
                    return ((CdmaCellLocation) cellLocation).getBaseStationId();
                }
            }
        } catch (Exception e) {
            LogManager.log("getCurrentCellId got exception" + e, 2, true);
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * The numeric operator string begins with the three-digit MCC, so its first three characters
     * are returned. A null or empty string gives null, and one shorter than three characters makes
     * substring throw, which is caught and also gives null.
     */
    public String getCurrentMcc() {
        String networkOperator;
        try {
            networkOperator = telephonyManager.getNetworkOperator();
            if (networkOperator != null) {
                networkOperatorBuffer = new StringBuffer(networkOperator);
                if (networkOperator.length() != 0) {
                    return networkOperatorBuffer.substring(0, 3);
                } else {
                    networkOperator = null;
                }
            } else {
                networkOperator = null;
            }
        } catch (Exception e) {
            LogManager.log("getCurrentMcc got exception: " + e, 2, true);
            e.printStackTrace();
            networkOperator = null;
        }
        return networkOperator;
    }

    /**
     * Same checks as getCurrentMcc, but returns the whole operator string, or null when it is
     * empty or unreadable.
     */
    public String getCurrentOperator() {
        String networkOperator;
        try {
            networkOperator = telephonyManager.getNetworkOperator();
            if (networkOperator != null) {
                networkOperatorBuffer = new StringBuffer(networkOperator);
                if (networkOperator.length() != 0) {
                    return networkOperator;
                } else {
                    networkOperator = null;
                }
            } else {
                networkOperator = null;
            }
        } catch (Exception e) {
            LogManager.log("getCurrentMcc got exception: " + e, 2, true);
            e.printStackTrace();
            networkOperator = null;
        }
        return networkOperator;
    }

    public int getActivityStatus() {
        return activityStatus;
    }

    /**
     * Pairs the network type with the current cell id, which is -1 when unknown.
     */
    public CellState getCellState() {
        return new CellState(getNetworkType(), getCurrentCellId());
    }

    public long getLastLocationTime() {
        return this.lastLocationTime;
    }

    public Location getLastLocation() {
        return this.lastLocation;
    }

    public int getDistanceThreshold() {
        int distanceThreshold = 1000;
        switch (getNetworkType()) {
            case 16: // GSM
                distanceThreshold = 10000;
                break;
        }
        return distanceThreshold;
    }

    public boolean isSleeping() {
        return this.sleeping;
    }

    /**
     * Empties the current list as well, so the burst count starts over if reports are accepted
     * again.
     */
    public void ignoreLocationReports() {
        LogManager.log("handleStopReportSmartManager ignore location report", 2, true);
        ignoreReports = true;
        recentLocationTimestamps.clear();
    }

    /**
     * Gathers packages holding ops 41 or 42, skips the "android" package under uid 1000 and users
     * outside the caller's profiles, keeps those that checkRecentLocationUsage confirms, and
     * broadcasts the list even when it is empty.
     */
    public void notifyLocationPowerConsumers() {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Ops 41 and 42: location monitoring and high power location monitoring
        List<AppOpsManager.PackageOps> locationOps = appOps.getPackagesForOps(new int[]{
                41, 42});
        final long now = System.currentTimeMillis();
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        List<UserHandle> profiles = um.getUserProfiles();
        final int N = locationOps.size();
        List<String> appList = new ArrayList<String>();
        for (int i = 0; i < N; i++) {
            AppOpsManager.PackageOps ops = locationOps.get(i);
            String pkgName = ops.getPackageName();
            int uid = ops.getUid();
            boolean isAndroidOs = (uid == 1000 && "android".equals(pkgName));
            if (!isAndroidOs) {
                int userid = UserHandle.getUserId(uid);
                if (profiles.contains(new UserHandle(userid))) {
                    String app = checkRecentLocationUsage(um, now, ops);
                    if (app != null) {
                        appList.add(app);
                    }
                }
            }
        }
        Intent intent = new Intent("com.samsung.android.sm.ACTION_LOCATION_POWER_CONSUMING_NOTI_DETECT");
        intent.putStringArrayListExtra("recent_location_pkgs", (ArrayList<String>) appList);
        context.sendBroadcast(intent);
    }

    /**
     * The listener is given this tracker; registration happens only on API 23 and later.
     */
    public void registerPermissionListener() {
        if (Build.VERSION.SDK_INT >= 23) // android 6.0 marshmallow
        {
            PackageManager pm = context.getPackageManager();
            permissionsChangedListener = new IOnPermissionsChangedListener(this);
            pm.addOnPermissionsChangeListener(permissionsChangedListener);
        }
    }
}
