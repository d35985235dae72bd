/*
 * Dispatches location-service events, posted as Android Messages, to the location, geofence,
 * hardware and current-location managers on the handler's thread. One shared instance comes from
 * getInstance, and initManagers must run before any message is handled, because until then
 * handleMessage drops everything. Each message's what code selects one of two switches, depending
 * on whether a geofence manager was obtained. The arg1, arg2 and obj fields carry the payload, and
 * each case casts obj to its own type. An exception from a case is logged with its code and then
 * swallowed, so later messages are still handled.
 */
package com.samsung.location.lib;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;

import com.samsung.location.batching.SFusedLocationManager;
import com.samsung.location.currentlocation.AddressResolver;
import com.samsung.location.currentlocation.LocationReceiverManager;
import com.samsung.location.currentlocation.PoiManager;
import com.samsung.location.currentlocation.SCurrentLocationManager;
import com.samsung.location.geofence.CellGeofenceManager;
import com.samsung.location.geofence.GeofenceManager;
import com.samsung.location.geofence.GeofenceReceiverManager;
import com.samsung.location.geofence.GeofenceSessionManager;

public class LocationMessageHandler extends Handler {
	/**
	 * Created lazily on the first getInstance call. The private constructor leaves every manager
	 * field null until initManagers runs.
	 */
	private static LocationMessageHandler instance = null;
	private LocationTracker locationTracker;
	private SFusedLocationManager fusedLocationManager;
	private CellGeofenceManager cellGeofenceManager;
	private LocationReceiverManager locationReceiverManager;
	private GeofenceSessionManager sessionManager;
	private GeofenceReceiverManager receiverManager;
	private GeofenceManager geofenceManager;
	private AddressResolver addressResolver;
	private SCurrentLocationManager currentLocationManager;
	private PoiManager poiManager;
	private SHardwareManager hardwareManager;
	/**
	 * Set only at the end of initManagers. While it is false, handleMessage returns at once, so
	 * messages posted earlier are discarded rather than queued again.
	 */
	private boolean initialized = false;
	
	/**
	 * Codes above 100 but 512 reach the second switch only while geofenceManager is non-null. Codes
	 * 100 and below, and 512, always use the first.
	 */
	public static final int MSG_BT_CONNECTED = 101; 
	public static final int MSG_BT_DISCONNECTED = 102; 
	public static final int MSG_BATTERY_CHANGED = 103; 
	
	public static final int MSG_PACKAGE_REMOVED = 105;
	public static final int MSG_SESSION_ALARM = 106;
	public static final int MSG_REQUEST_WIFI_SCAN = 107;
	public static final int MSG_WIFI_SCAN_TIMEOUT = 108;
	public static final int MSG_REQUEST_NLP = 109;
	public static final int MSG_STOP_SESSION = 110;
	public static final int MSG_SERVICE_READY = 111;
	public static final int MSG_SCAN_RESULTS = 112;

	public static final int MSG_UPDATE_SENSOR_HUB = 114;
	public static final int MSG_WIFI_STATE_CHANGED = 115;
	public static final int MSG_ACTIVITY_STATUS = 116;
	
	public static final int MSG_GPS_GEOFENCE_ADD_STATUS = 201;
	public static final int MSG_GPS_GEOFENCE_REMOVE_STATUS = 202;
	public static final int MSG_GPS_GEOFENCE_TRANSITION = 203;
	public static final int MSG_GPS_GEOFENCE_STATUS = 204;
	public static final int MSG_GPS_GEOFENCE_RESUME_STATUS = 205;
	public static final int MSG_GPS_GEOFENCE_PAUSE_STATUS = 206;
	
	public static final int MSG_CELL_GEOFENCE_DETECTED = 301;
	public static final int MSG_CELL_GEOFENCE_REQUEST_FAIL = 302;
	public static final int MSG_CELL_COLLECT_CANCEL = 304;
	public static final int MSG_CONFIRM_CELL_DB = 305;
	public static final int MSG_CELL_LOCATION_CHANGED = 306;

	public static final int MSG_GEOFENCE_CORE_UPDATE = 510;
	public static final int MSG_START_SESSION = 511;
	public static final int MSG_SCREEN_ON = 2;
	public static final int MSG_CURRENT_LOCATION_DISTANCE = 512;
	public static final int MSG_INJECT_PASSIVE_LOCATION = 513;
	public static final int MSG_AR_TRACKING_TIMEOUT = 514;

	public static final int MSG_START_AR_TRACKING = 550;
	public static final int MSG_ADD_CORE_GEOFENCE = 551;

	public static final int MSG_USER_PRESENT = 3;
	public static final int MSG_SCREEN_OFF = 4;
	public static final int MSG_AIRPLANE_MODE_CHANGED = 5;
	public static final int MSG_SHEALTH_REMOVED = 6;
	public static final int MSG_PASSIVE_LOCATION = 7;
	public static final int MSG_LOCATION_TIMEOUT = 8;
	public static final int MSG_ADD_PASSIVE_REQUEST = 9;
	public static final int MSG_NLP_TIMEOUT = 10;
	public static final int MSG_ACTIVITY_BATCH = 11;
	public static final int MSG_REMOVE_LOCATION_REQUEST = 12;
	public static final int MSG_PERMISSIONS_CHANGED = 13;
	public static final int MSG_CONNECTIVITY_CHANGED = 14;
	public static final int MSG_BOOT_COMPLETED = 19;
	public static final int MSG_GPS_STATUS_ALARM = 31;
	/**
	 * No case handles 32, so a message with this code passes through without effect.
	 */
	public static final int MSG_RESERVED_32 = 32;
	public static final int MSG_LOCATION_REPORTED = 33;
	public static final int MSG_AR_TRACKER_STATUS = 34;
	public static final int MSG_REACH_DISTANCE_ALARM = 35;

	public static final int MSG_UPDATE_LOCATION_TIMEOUT = 36;
	public static final int MSG_LOCALE_CHANGED = 37;
	public static final int MSG_REQUEST_TIMEOUT = 38;
	public static final int MSG_CLIENT_REMOVED = 39;
	public static final int MSG_START_CURRENT_LOCATION_CORE = 40;
	public static final int MSG_AUTH_TOKEN_READY = 99;

	private LocationMessageHandler() {
	}

	/**
	 * The private constructor implicitly calls Handler's no-argument constructor, which binds the
	 * handler to the calling thread's Looper, so the first caller's thread decides where messages
	 * run.
	 */
	public static LocationMessageHandler getInstance() {
		if (instance == null)
			instance = new LocationMessageHandler();
		return instance;
	}

	/**
	 * Fetches each collaborator from its own getInstance, several with a null argument. The
	 * initialized flag is set last, so no message is processed before every field has been
	 * assigned.
	 */
	public void initManagers() {
		this.receiverManager = GeofenceReceiverManager.getInstance();
		this.cellGeofenceManager = CellGeofenceManager.getInstance();
		this.geofenceManager = GeofenceManager.getInstance(null);
		this.sessionManager = GeofenceSessionManager.getInstance();
		this.fusedLocationManager = SFusedLocationManager.getInstance();
		this.locationTracker = LocationTracker.getInstance(null);
		this.currentLocationManager = SCurrentLocationManager.getInstance(null);
		this.poiManager = PoiManager.getInstance();
		this.locationReceiverManager = LocationReceiverManager.getInstance(null);
		this.hardwareManager = SHardwareManager.getInstance(null);
		this.addressResolver = AddressResolver.getInstance(null);
		this.initialized = true;
	}

	@Override
	public void handleMessage(Message message) {
		if (!this.initialized)
			return;
		// For example, code 203 with a geofence manager present goes to the second switch and
		// reaches handleTransitionCallback. With no geofence manager it reaches the first switch,
		// matches no case and is ignored.
		try {
			// When geofenceManager is null, every code goes to the first switch. There the only code
			// above 100 with a case is 512, which goes there whatever geofenceManager is.
			if ((this.geofenceManager == null) || (message.what <= 100)
					|| (message.what == MSG_CURRENT_LOCATION_DISTANCE))
				switch (message.what) {
				// Marks the tracker awake, then lets the address resolver handle its pending
				// location. The resolver is skipped when null.
				case MSG_SCREEN_ON: // 2
					this.locationTracker.setSleeping(false);
					if (this.addressResolver != null)
						this.addressResolver.handlePendingLocation();
					break;

				// The screen-on callbacks of the geofence and current-location managers run on
				// user present (3), not on MSG_SCREEN_ON (2). Each is skipped when null.
				case MSG_USER_PRESENT: // 3
					if (this.geofenceManager != null)
						this.geofenceManager.onScreenOn();
					if (this.currentLocationManager != null)
						this.currentLocationManager.handleScreenOn();
					break;

				// Only the tracker's sleeping flag changes on screen off, and no other manager is
				// told.
				case MSG_SCREEN_OFF: // 4
					this.locationTracker.setSleeping(true);
					break;

				// obj must be an Integer: 0 turns the mode off, any other value turns it on. A
				// non-Integer obj throws, and the outer catch logs it. Current-location tracking
				// stops only when the mode turns on.
				case MSG_AIRPLANE_MODE_CHANGED: // 5
					if ((this.currentLocationManager != null) && (((Integer) message.obj).intValue() != 0))
						this.currentLocationManager.handleAirplaneModeOn();
					if (this.geofenceManager != null)
						if (((Integer) message.obj).intValue() == 0)
							this.geofenceManager.onAirplaneModeChanged(false);
						else
							this.geofenceManager.onAirplaneModeChanged(true);
					break;

				case MSG_SHEALTH_REMOVED: // 6
					if (this.currentLocationManager != null) {
						this.currentLocationManager.handlePackageRemoved();
					}
					break;

				// Here obj is the Location itself, unlike MSG_LOCATION_REPORTED, where it arrives
				// inside an Intent.
				case MSG_PASSIVE_LOCATION: // 7
					this.locationTracker
							.onLocationReported((Location) message.obj);
					break;

				case MSG_LOCATION_TIMEOUT: // 8
					this.locationReceiverManager.reportLocationTimeout();
					break;

				// obj is an Integer that is unboxed before the call. A null obj throws during
				// unboxing and is logged by the outer catch.
				case MSG_ADD_PASSIVE_REQUEST: // 9
					this.locationTracker
							.addPassiveRequest(((Integer) message.obj).intValue());
					break;

				case MSG_NLP_TIMEOUT: // 10
					if (this.geofenceManager != null) {
						this.geofenceManager.onNlpTimeout();
					}
					break;
				// Asks the hardware manager to deliver its activity records. No payload is read
				// from the message.
				case MSG_ACTIVITY_BATCH: // 11
					this.hardwareManager.deliverActivityRecords();
					break;

				case MSG_REMOVE_LOCATION_REQUEST: // 12
					this.locationTracker
							.removeLocationRequest(((Integer) message.obj).intValue());
					break;

				case MSG_PERMISSIONS_CHANGED: // 13
					// The same Integer id goes boxed to the geofence receiver manager and unboxed
					// to stopClientsById, in that order.
					this.receiverManager
							.handlePermissionsChanged(((Integer) message.obj));
					this.locationReceiverManager.stopClientsById(
							((Integer) message.obj).intValue());
					break;

				// The Wi-Fi state is checked first, before tracking is restarted. The cell check
				// afterwards runs even on the restart path, so the cell geofence may be stopped
				// right after being started if mobile data is off.
				case MSG_CONNECTIVITY_CHANGED: // 14
					this.geofenceManager.checkWifiInfo();
					if (this.locationTracker.isNetworkConnected()) {
						this.geofenceManager.onMccChanged();
						if (!this.cellGeofenceManager.isStarted()) {
							this.cellGeofenceManager.handleCellEnable();
						}
						if (this.addressResolver != null) {
							this.addressResolver.handlePendingLocation();
						}
					}
					if ((!this.locationTracker.isMobileDataConnected())
							&& (this.cellGeofenceManager.isStarted())) {
						this.cellGeofenceManager.stopCellGeofence();
					}
					break;

				case MSG_BOOT_COMPLETED: // 19
					this.hardwareManager.handleBootCompleted();
					break;

				case MSG_GPS_STATUS_ALARM: // 31
					this.locationTracker
							.handleTrackingAlarm(message.arg1);
					break;

				// obj is an Intent whose extras hold the Location under the key "location".
				// Missing extras throw and are logged, while a missing key passes null to the
				// tracker.
				case MSG_LOCATION_REPORTED: // 33
					Bundle extras = ((Intent) message.obj)
							.getExtras();
					Location location = (Location) extras.get("location");
					this.locationTracker
							.onLocationReported(location);
					break;

				case MSG_AR_TRACKER_STATUS: // 34
					if (this.currentLocationManager != null) {
						this.currentLocationManager
								.handleARTracker(message.arg1);
					}
					break;
				case MSG_REACH_DISTANCE_ALARM: // 35
					if (this.currentLocationManager != null) {
						this.currentLocationManager.handleARTrackerAlarm();
					}
					break;

				case MSG_UPDATE_LOCATION_TIMEOUT: // 36
					if (this.currentLocationManager != null) {
						this.currentLocationManager.handleUpdateLocationTimeout();
					}
					break;
				// Resets the address cache on a locale change, and is skipped when no resolver
				// exists.
				case MSG_LOCALE_CHANGED: // 37
					if (this.addressResolver != null)
						this.addressResolver.initAddressCache();
					break;
				case MSG_REQUEST_TIMEOUT: // 38
					if (this.fusedLocationManager != null) {
						this.fusedLocationManager.handleRequestLocationsTimeout();
					}
					break;
				// 100 (a PendingIntent client is gone) stops updates only when no receiver is left;
				// every other value (a listener is gone) stops them and the tracking with them.
				case MSG_CLIENT_REMOVED: // 39
					if (((Integer) message.obj).intValue() == 100) {
						this.currentLocationManager.removeLocationUpdatesIfNoReceivers();
					} else {
						this.currentLocationManager.removeLocationUpdates();
					}
					break;

				case MSG_START_CURRENT_LOCATION_CORE: // 40
					this.hardwareManager.startCurrentLocationCore();
					break;

				// Tells the POI manager to flush its pending requests once the auth token is
				// ready. Nothing happens if there is no POI manager.
				case MSG_AUTH_TOKEN_READY: // 99
					if (this.poiManager != null)
						this.poiManager.flushPendingRequests();
					break;

				// arg1 and obj (a Location) go to the current-location manager, and arg1 alone
				// goes to the geofence receiver manager. Either one is skipped when null, and this
				// case is reached whether or not geofenceManager is set.
				case MSG_CURRENT_LOCATION_DISTANCE: // 512
					if (this.currentLocationManager != null)
						this.currentLocationManager.handleCurrentLocationCoreDistance(message.arg1, (Location) message.obj);
					if (this.receiverManager != null)
						this.receiverManager.handleCurrentLocationDistance(message.arg1);
					break;
				}
			else
				switch (message.what) {
				// Reached only while geofenceManager is non-null. obj is an Intent, and the
				// boolean tells connected (true) from disconnected (false).
				case MSG_BT_CONNECTED: // 101
					this.geofenceManager.onBluetoothConnectionChanged((Intent) message.obj, true);
					break;

				case MSG_BT_DISCONNECTED: // 102
					this.geofenceManager.onBluetoothConnectionChanged((Intent) message.obj, false);
					break;

				case MSG_BATTERY_CHANGED: // 103
					this.geofenceManager.onBatteryChanged((Intent) message.obj);
					break;

				case MSG_PACKAGE_REMOVED: // 105
					if (this.geofenceManager != null)
						this.geofenceManager.removeGeofencesForApp(
								(String) message.obj);
					break;

				// The alarm starts a session the same way MSG_START_SESSION (511) does.
				case MSG_SESSION_ALARM: // 106
					this.sessionManager.startSession();
					break;

				case MSG_REQUEST_WIFI_SCAN: // 107
					this.geofenceManager.requestWifiScan();
					break;

				case MSG_WIFI_SCAN_TIMEOUT: // 108
					this.geofenceManager.onWifiScanTimeout();
					break;

				case MSG_REQUEST_NLP: // 109
					// obj is an Integer that is unboxed for requestNlp.
					this.geofenceManager.requestNlp(((Integer) message.obj).intValue());
					break;

				case MSG_STOP_SESSION: // 110
					this.sessionManager.stopSession();
					break;

				case MSG_SERVICE_READY: // 111
					// Runs only when the cell geofence manager reports it is available.
					if ((this.geofenceManager != null) && (this.cellGeofenceManager.isAvailable())) {
						this.geofenceManager.updateGeofences();
					}
					break;
				// Scan results go first to the general handler, then to the Wi-Fi handler.
				case MSG_SCAN_RESULTS: // 112
					this.geofenceManager.handleScanResult();
					this.geofenceManager.handleScanResultsForWifi();
					break;
				case MSG_UPDATE_SENSOR_HUB: // 114
					// Always passes true, and no payload is read.
					this.geofenceManager.updateSensorHub(true);
					break;

				case MSG_WIFI_STATE_CHANGED: // 115
					this.geofenceManager.checkWifiInfo();
					break;

				case MSG_ACTIVITY_STATUS: // 116
					// The tracker's activityStatus is written before the geofence manager is
					// notified, so the tracker already holds arg1 when onActivityStatusChanged
					// runs.
					this.locationTracker.activityStatus = message.arg1;
					this.geofenceManager.onActivityStatusChanged(message.arg1);
					break;

				// Codes 201 to 206 pass arg1 and arg2 unchanged to the matching hardware-manager
				// callback; for 203 obj also goes along, and for 204 only arg1 and obj, each obj
				// cast to a Location.
				case MSG_GPS_GEOFENCE_ADD_STATUS: // 201
					this.hardwareManager.handleAddCallback(message.arg1, message.arg2);
					break;
				case MSG_GPS_GEOFENCE_REMOVE_STATUS: // 202
					this.hardwareManager.handleRemoveCallback(message.arg1, message.arg2);
					break;

				case MSG_GPS_GEOFENCE_TRANSITION: // 203
					this.hardwareManager.handleTransitionCallback(message.arg1, message.arg2,
							(Location) message.obj);
					break;

				case MSG_GPS_GEOFENCE_STATUS: // 204
					this.hardwareManager.handleStatusCallback(message.arg1,
							(Location) message.obj);
					break;

				case MSG_GPS_GEOFENCE_RESUME_STATUS: // 205
					this.hardwareManager.handleResumeCallback(message.arg1, message.arg2);
					break;

				case MSG_GPS_GEOFENCE_PAUSE_STATUS: // 206
					this.hardwareManager.handlePauseCallback(message.arg1, message.arg2);
					break;

				case MSG_CELL_GEOFENCE_DETECTED: // 301
					// arg1 and arg2 go to the geofence receiver manager unchanged.
					this.receiverManager.handleCellGeofenceDetected(message.arg1,
							message.arg2);
					break;

				case MSG_CELL_GEOFENCE_REQUEST_FAIL: // 302
					this.receiverManager.handleCellGeofenceRequestFail(((Integer) message.obj).intValue());
					break;
				// Cell collecting stops and the cell geofence is disabled, both with the same Integer
				// id from obj.
				case MSG_CELL_COLLECT_CANCEL: // 304
					this.cellGeofenceManager
							.stopCollectCell(((Integer) message.obj).intValue());
					this.cellGeofenceManager.disableCellGeofence(((Integer) message.obj)
							.intValue());
					break;

				case MSG_CONFIRM_CELL_DB: // 305
					// obj is passed as a boxed Integer, not unboxed as in the neighbouring cell
					// cases.
					this.cellGeofenceManager
							.confirmCellDbExist((Integer) message.obj);
					break;

				// The cell geofence manager is told about the new cell location only while the
				// device has telephony and mobile data is on. The tracker is always told.
				case MSG_CELL_LOCATION_CHANGED: // 306
					if ((this.cellGeofenceManager.hasTelephony()) && (this.locationTracker.isMobileDataConnected())) {
						this.cellGeofenceManager.handleCellLocation(
								(CellLocation) message.obj);
					}
					this.locationTracker
							.setCellLocation((CellLocation) message.obj);
					break;

				case MSG_START_SESSION: // 511
					this.sessionManager.startSession();
					break;

				case MSG_INJECT_PASSIVE_LOCATION: // 513
					// obj is cast to a Location and handed to the hardware manager to inject.
					this.hardwareManager.injectPassiveLocation((Location) message.obj);
					break;

				case MSG_AR_TRACKING_TIMEOUT: // 514
					// A tracking timeout is reported to the session manager as a failure.
					this.sessionManager.handleArTrackingFailed();
					break;

				case MSG_START_AR_TRACKING: // 550
					// arg1 and arg2 are passed unchanged to start tracking.
					this.hardwareManager.startArTracking(message.arg1, message.arg2);
					break;

				case MSG_ADD_CORE_GEOFENCE: // 551
					// obj is the Integer id, and -1 and null fill the other two arguments of
					// geofenceCoreAdd. As the last case, it needs no break.
					this.hardwareManager.geofenceCoreAdd(((Integer) message.obj)
							.intValue(), -1, null);
				}
			return;
		} catch (Exception e) {
			// The code and the exception text are joined with no separator; for example, code 14
			// with a NullPointerException logs "handleMessage got exception
			// 14java.lang.NullPointerException". The message is not retried, and work done before
			// the throw stays done.
			LogManager.log("handleMessage got exception " + message.what
					+ e, 2, true);
			e.printStackTrace();
		}
	}
}
