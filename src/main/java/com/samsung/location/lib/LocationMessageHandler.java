package com.samsung.location.lib;

import android.content.Context;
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
import com.samsung.location.geofence.GeofenceManager2;
import com.samsung.location.geofence.GeofenceSessionManager;
import com.samsung.location.geofence.LocationData;

/**
 * Process-wide singleton that routes message codes to the location, geofence, cell and hardware
 * managers.
 */
public class LocationMessageHandler extends Handler {
	private static LocationMessageHandler instance = null;
	private LocationTracker locationController;
	private SFusedLocationManager fusedManager;
	private CellGeofenceManager cellInfoStore;
	private LocationReceiverManager stateReporter;
	private GeofenceSessionManager networkManager;
	private GeofenceManager2 sensorStateTracker;
	private GeofenceManager gpsManager;
	private AddressResolver providerScanner;
	private SCurrentLocationManager scanController;
	private PoiManager sensorScanner;
	private SHardwareManager hardwareManager;
	private boolean initialized = false;
	
	/**
	 * Codes above 100 but 512 reach the second switch only while gpsManager is non-null. Codes 100
	 * and below, and 512, always use the first.
	 */
	public static final int MSG_REQUEST_WITH_INTENT = 101; 
	public static final int MSG_REMOVE_WITH_INTENT = 102; 
	public static final int MSG_REQUEST_INTENT = 103; 
	
	public static final int MSG_HANDLE_STRING = 105;
	public static final int MSG_START_NETWORK = 106;
	public static final int MSG_STOP_GPS = 107;
	public static final int MSG_START_GPS = 108;
	public static final int MSG_SET_GPS_STATE = 109;
	public static final int MSG_STOP_NETWORK = 110;
	public static final int MSG_CHECK_AND_UPDATE = 111;
	public static final int MSG_RESET_GPS = 112;

	public static final int MSG_ENABLE_GPS_FORCED = 114;
	public static final int MSG_PAUSE_GPS = 115;
	public static final int MSG_SET_GPS_STATUS = 116;
	
	public static final int MSG_HW_START = 201;
	public static final int MSG_HW_STOP = 202;
	public static final int MSG_HW_LOCATION_UPDATE = 203;
	public static final int MSG_HW_LOCATION = 204;
	public static final int MSG_HW_ENABLE = 205;
	public static final int MSG_HW_DISABLE = 206;
	
	public static final int MSG_CELL_UPDATE = 301;
	public static final int MSG_CELL_CLEAR = 302;
	public static final int MSG_CELL_RESET = 304;
	public static final int MSG_CELL_SET = 305;
	public static final int MSG_CELL_LOCATION = 306;

	public static final int MSG_RESERVED_510 = 510;
	public static final int MSG_NETWORK_START = 511;
	public static final int MSG_ENABLE_LOCATION = 2;
	public static final int MSG_NETWORK_LOCATION = 512;
	public static final int MSG_HW_UPDATE = 513;
	public static final int MSG_NETWORK_STOP = 514;

	public static final int MSG_HW_SET = 550;
	public static final int MSG_HW_SET_NULL = 551;

	public static final int MSG_DISABLE_ALL = 3;
	public static final int MSG_DISABLE_LOCATION = 4;
	public static final int MSG_SET_MODE = 5;
	public static final int MSG_STOP_SCAN = 6;
	public static final int MSG_LOCATION_CHANGED = 7;
	public static final int MSG_PUSH_RESULT = 8;
	public static final int MSG_SET_INTERVAL = 9;
	public static final int MSG_CLEAR_DATA = 10;
	public static final int MSG_RESET_HARDWARE = 11;
	public static final int MSG_SET_TIMEOUT = 12;
	public static final int MSG_SET_PRIORITY = 13;
	public static final int MSG_RESTART_TRACKING = 14;
	public static final int MSG_HARDWARE_LOAD = 19;
	public static final int MSG_SET_ACCURACY = 31;
	public static final int MSG_RESERVED_32 = 32;
	public static final int MSG_LOCATION_FROM_INTENT = 33;
	public static final int MSG_SET_RANGE = 34;
	public static final int MSG_PAUSE_SCAN = 35;

	public static final int MSG_RESUME_SCAN = 36;
	public static final int MSG_STOP_WIFI = 37;
	public static final int MSG_REQUEST_TIMEOUT = 38;
	public static final int MSG_SET_SCAN_MODE = 39;
	public static final int MSG_RESET_SENSORS = 40;
	public static final int MSG_STOP_SENSOR_LISTENER = 99;

	/**
	 * Handler's no-argument constructor binds to the calling thread's Looper. The first
	 * getInstance call must therefore come from a thread that has one, or construction throws.
	 */
	private LocationMessageHandler() {
	}

	/**
	 * Not synchronized, so two threads racing on the first call can each create an instance.
	 */
	public static LocationMessageHandler getInstance() {
		if (instance == null)
			instance = new LocationMessageHandler();
		return instance;
	}

	/**
	 * Every manager is fetched through getInstance with a null Context. initialized is set last,
	 * and handleMessage drops all messages until then.
	 */
	public void initManagers() {
		this.sensorStateTracker = GeofenceManager2.getInstance();
		this.cellInfoStore = CellGeofenceManager.getInstance();
		this.gpsManager = GeofenceManager.getInstance((Context) null);
		this.networkManager = GeofenceSessionManager.getInstance();
		this.fusedManager = SFusedLocationManager.getInstance();
		this.locationController = LocationTracker.getInstance((Context) null);
		this.scanController = SCurrentLocationManager.getInstance((Context) null);
		this.sensorScanner = PoiManager.getInstance();
		this.stateReporter = LocationReceiverManager.getInstance((Context) null);
		this.hardwareManager = SHardwareManager.getInstance((Context) null);
		this.providerScanner = AddressResolver.getInstance(null);
		this.initialized = true;
	}

	@Override
	public void handleMessage(Message message) {
		if (!this.initialized)
			return;
		try {
			// When gpsManager is null, every code goes to the first switch. There the only code
			// above 100 with a case is 512, which goes there whatever gpsManager is.
			if ((this.gpsManager == null) || (message.what <= 100) || (message.what == MSG_NETWORK_LOCATION))
				switch (message.what) {
				case MSG_ENABLE_LOCATION: // 2
					this.locationController.setSleeping(false);
					if (this.providerScanner != null)
						this.providerScanner.handlePendingLocation();
					break;

				case MSG_DISABLE_ALL: // 3
					if (this.gpsManager != null)
						this.gpsManager.onScreenOn();
					if (this.scanController != null)
						this.scanController.handleScreenOn();
					break;

				case MSG_DISABLE_LOCATION: // 4
					this.locationController.setSleeping(true);
					break;

				// obj must be an Integer: 0 turns the mode off, any other value turns it on. A
				// non-Integer obj throws, and the outer catch logs it. Current-location tracking
				// stops only when the mode turns on.
				case MSG_SET_MODE: // 5
					if ((this.scanController != null) && (((Integer) message.obj).intValue() != 0))
						this.scanController.handleAirplaneModeOn();
					if (this.gpsManager != null)
						if (((Integer) message.obj).intValue() == 0)
							this.gpsManager.onAirplaneModeChanged(false);
						else
							this.gpsManager.onAirplaneModeChanged(true);
					break;

				case MSG_STOP_SCAN: // 6
					if (this.scanController != null) {
						this.scanController.handlePackageRemoved();
					}
					break;

				case MSG_LOCATION_CHANGED: // 7
					this.locationController
							.onLocationReported((Location) message.obj);
					break;

				case MSG_PUSH_RESULT: // 8
					this.stateReporter.reportLocationTimeout();
					break;

				case MSG_SET_INTERVAL: // 9
					this.locationController
							.addPassiveRequest(((Integer) message.obj).intValue());
					break;

				case MSG_CLEAR_DATA: // 10
					if (this.gpsManager != null) {
						this.gpsManager.onNlpTimeout();
					}
					break;
				case MSG_RESET_HARDWARE: // 11
					this.hardwareManager.deliverActivityRecords();
					break;

				case MSG_SET_TIMEOUT: // 12
					this.locationController
							.removeLocationRequest(((Integer) message.obj).intValue());
					break;

				case MSG_SET_PRIORITY: // 13
					this.sensorStateTracker
							.removeRequested(((Integer) message.obj));
					this.stateReporter.stopClientsById(
							((Integer) message.obj).intValue());
					break;

				// The Wi-Fi state is checked first, before tracking is restarted. The cell check
				// afterwards runs even on the restart path, so the cell geofence may be stopped
				// right after being started if mobile data is off.
				case MSG_RESTART_TRACKING: // 14
					this.gpsManager.checkWifiInfo();
					if (this.locationController.isNetworkConnected()) {
						this.gpsManager.onMccChanged();
						if (!this.cellInfoStore.isStarted()) {
							this.cellInfoStore.handleCellEnable();
						}
						if (this.providerScanner != null) {
							this.providerScanner.handlePendingLocation();
						}
					}
					if ((!this.locationController.isMobileDataConnected())
							&& (this.cellInfoStore.isStarted())) {
						this.cellInfoStore.stopCellGeofence();
					}
					break;

				case MSG_HARDWARE_LOAD: // 19
					this.hardwareManager.handleBootCompleted();
					break;

				case MSG_SET_ACCURACY: // 31
					this.locationController
							.handleTrackingAlarm(message.arg1);
					break;

				// obj must be an Intent whose extras hold a Location under "location". If the
				// extras are null, this throws and the exception is logged below.
				case MSG_LOCATION_FROM_INTENT: // 33
					Bundle extras = ((Intent) message.obj)
							.getExtras();
					Location location = (Location) extras.get("location");
					this.locationController
							.onLocationReported(location);
					break;

				case MSG_SET_RANGE: // 34
					if (this.scanController != null) {
						this.scanController
								.handleARTracker(message.arg1);
					}
					break;
				case MSG_PAUSE_SCAN: // 35
					if (this.scanController != null) {
						this.scanController.handleARTrackerAlarm();
					}
					break;

				case MSG_RESUME_SCAN: // 36
					if (this.scanController != null) {
						this.scanController.handleUpdateLocationTimeout();
					}
					break;
				case MSG_STOP_WIFI: // 37
					if (this.providerScanner != null)
						this.providerScanner.initAddressCache();
					break;
				case MSG_REQUEST_TIMEOUT: // 38
					if (this.fusedManager != null) {
						this.fusedManager.handleRequestLocationsTimeout();
					}
					break;
				// 100 (a PendingIntent client is gone) stops updates only when no receiver is left;
				// every other value (a listener is gone) stops them and the tracking with them.
				case MSG_SET_SCAN_MODE: // 39
					if (((Integer) message.obj).intValue() == 100) {
						this.scanController.removeLocationUpdatesIfNoReceivers();
					} else {
						this.scanController.removeLocationUpdates();
					}
					break;

				case MSG_RESET_SENSORS: // 40
					this.hardwareManager.startCurrentLocationCore();
					break;

				case MSG_STOP_SENSOR_LISTENER: // 99
					if (this.sensorScanner != null)
						this.sensorScanner.flushPendingRequests();
					break;

				case MSG_NETWORK_LOCATION: // 512
					if (this.scanController != null)
						this.scanController.handleCurrentLocationCoreDistance(message.arg1, (Location) message.obj);
					if (this.sensorStateTracker != null)
						this.sensorStateTracker.removeByAccuracy(message.arg1);
					break;
				}
			else
				switch (message.what) {
				case MSG_REQUEST_WITH_INTENT: // 101
					this.gpsManager.onBluetoothConnectionChanged((Intent) message.obj, true);
					break;

				case MSG_REMOVE_WITH_INTENT: // 102
					this.gpsManager.onBluetoothConnectionChanged((Intent) message.obj, false);
					break;

				case MSG_REQUEST_INTENT: // 103
					this.gpsManager.onBatteryChanged((Intent) message.obj);
					break;

				case MSG_HANDLE_STRING: // 105
					if (this.gpsManager != null)
						this.gpsManager.removeGeofencesForApp(
								(String) message.obj);
					break;

				case MSG_START_NETWORK: // 106
					this.networkManager.startSession();
					break;

				case MSG_STOP_GPS: // 107
					this.gpsManager.requestWifiScan();
					break;

				case MSG_START_GPS: // 108
					this.gpsManager.onWifiScanTimeout();
					break;

				case MSG_SET_GPS_STATE: // 109
					this.gpsManager.requestNlp(((Integer) message.obj).intValue());
					break;

				case MSG_STOP_NETWORK: // 110
					this.networkManager.stopSession();
					break;

				case MSG_CHECK_AND_UPDATE: // 111
					// Runs only when the cell store reports it is available.
					if ((this.gpsManager != null) && (this.cellInfoStore.isAvailable())) {
						this.gpsManager.updateGeofences();
					}
					break;
				case MSG_RESET_GPS: // 112
					this.gpsManager.handleScanResult();
					this.gpsManager.handleScanResultsForWifi();
					break;
				case MSG_ENABLE_GPS_FORCED: // 114
					this.gpsManager.updateSensorHub(true);
					break;

				case MSG_PAUSE_GPS: // 115
					this.gpsManager.checkWifiInfo();
					break;

				case MSG_SET_GPS_STATUS: // 116
					this.locationController.activityStatus = message.arg1;
					this.gpsManager.onActivityStatusChanged(message.arg1);
					break;

				case MSG_HW_START: // 201
					this.hardwareManager.handleAddCallback(message.arg1, message.arg2);
					break;
				case MSG_HW_STOP: // 202
					this.hardwareManager.handleRemoveCallback(message.arg1, message.arg2);
					break;

				case MSG_HW_LOCATION_UPDATE: // 203
					this.hardwareManager.handleTransitionCallback(message.arg1, message.arg2,
							(Location) message.obj);
					break;

				case MSG_HW_LOCATION: // 204
					this.hardwareManager.handleStatusCallback(message.arg1,
							(Location) message.obj);
					break;

				case MSG_HW_ENABLE: // 205
					this.hardwareManager.handleResumeCallback(message.arg1, message.arg2);
					break;

				case MSG_HW_DISABLE: // 206
					this.hardwareManager.handlePauseCallback(message.arg1, message.arg2);
					break;

				case MSG_CELL_UPDATE: // 301
					this.sensorStateTracker.removeUnsupportedReceivers(message.arg1,
							message.arg2);
					break;

				case MSG_CELL_CLEAR: // 302
					this.sensorStateTracker.removeStoppedReceivers(((Integer) message.obj).intValue());
					break;
				// Cell collecting stops and the cell geofence is disabled, both with the same Integer
				// id from obj.
				case MSG_CELL_RESET: // 304
					this.cellInfoStore
							.stopCollectCell(((Integer) message.obj).intValue());
					this.cellInfoStore.disableCellGeofence(((Integer) message.obj)
							.intValue());
					break;

				case MSG_CELL_SET: // 305
					this.cellInfoStore
							.confirmCellDbExist((Integer) message.obj);
					break;

				// The cell store is told about the new cell location only while the device has
				// telephony and mobile data is on. The controller is always told.
				case MSG_CELL_LOCATION: // 306
					if ((this.cellInfoStore.hasTelephony()) && (this.locationController.isMobileDataConnected())) {
						this.cellInfoStore.handleCellLocation(
								(CellLocation) message.obj);
					}
					this.locationController
							.setCellLocation((CellLocation) message.obj);
					break;

				case MSG_NETWORK_START: // 511
					this.networkManager.startSession();
					break;

				case MSG_HW_UPDATE: // 513
					this.hardwareManager.injectPassiveLocation((Location) message.obj);
					break;

				case MSG_NETWORK_STOP: // 514
					this.networkManager.handleArTrackingFailed();
					break;

				case MSG_HW_SET: // 550
					this.hardwareManager.startArTracking(message.arg1, message.arg2);
					break;

				// Passes -1 and a null LocationData together with the id taken from obj.
				case MSG_HW_SET_NULL: // 551
					this.hardwareManager.geofenceCoreAdd(((Integer) message.obj)
							.intValue(), -1, (LocationData) null);
				}
			return;
		} catch (Exception e) {
			LogManager.log("handleMessage got exception " + message.what
					+ e, 2, true);
			e.printStackTrace();
		}
	}
}
