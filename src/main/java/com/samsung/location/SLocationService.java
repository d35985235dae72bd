/*
 * Runs a location binder service that starts its components on its own thread and then passes
 * client requests and hardware reports to them. The constructor only stores the context.
 * systemReady starts a thread whose run prepares a Looper, calls initialize and then loops.
 * initialize reads the feature level, creates the manager singletons, hands them the hardware
 * interfaces that the setters stored earlier, registers one broadcast receiver and announces
 * readiness. Client request methods check the caller's permission level and delegate to a manager,
 * returning -4 on denial and -1 when the manager is absent. Report methods accept only privileged
 * callers and post messages to workerHandler.
 */
package com.samsung.location;

import static com.samsung.location.lib.LocationMessageHandler.MSG_CELL_GEOFENCE_DETECTED;
import static com.samsung.location.lib.LocationMessageHandler.MSG_CELL_GEOFENCE_REQUEST_FAIL;
import static com.samsung.location.lib.LocationMessageHandler.MSG_GPS_GEOFENCE_ADD_STATUS;
import static com.samsung.location.lib.LocationMessageHandler.MSG_GPS_GEOFENCE_PAUSE_STATUS;
import static com.samsung.location.lib.LocationMessageHandler.MSG_GPS_GEOFENCE_REMOVE_STATUS;
import static com.samsung.location.lib.LocationMessageHandler.MSG_GPS_GEOFENCE_RESUME_STATUS;
import static com.samsung.location.lib.LocationMessageHandler.MSG_GPS_GEOFENCE_STATUS;
import static com.samsung.location.lib.LocationMessageHandler.MSG_GPS_GEOFENCE_TRANSITION;
import static com.samsung.location.lib.LocationMessageHandler.MSG_REQUEST_TIMEOUT;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.location.IFusedLocationHardware;
import android.location.IGpsGeofenceHardware;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.UserHandle;
import android.util.Log;

import com.samsung.location.batching.ReceiverRegistry;
import com.samsung.location.batching.SFusedLocationManager;
import com.samsung.location.currentlocation.SCurrentLocationManager;
import com.samsung.location.geofence.CellGeofenceManager;
import com.samsung.location.geofence.GeofenceManager;
import com.samsung.location.geofence.GeofenceReceiverManager;
import com.samsung.location.lib.LocationMessageHandler;
import com.samsung.location.lib.LocationTracker;
import com.samsung.location.lib.LogManager;
import com.samsung.location.lib.NativeManager;
import com.samsung.location.lib.SHardwareManager;
import com.samsung.location.lib.SecureDBManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;

public class SLocationService extends ISLocationManager.Stub implements
	Runnable {
	/**
	 * Stays -1 unless initialize finds the system feature. It is static, so every instance shares
	 * it. 10 lets initialization continue past missing managers and registers fewer broadcast
	 * actions, 2 or more makes a missing current-location manager fatal, and 3 or more adds three
	 * extra actions.
	 */
	public static int feature_level = -1;
	private final static String SLOCATION_TEST_PACKAGE = "com.samsung.slocationtest";
	private final static String SHEALTH_PACKAGE = "com.sec.android.app.shealth";

	/**
	 * Stays null until initialize reaches its step near the end; the report methods silently drop
	 * calls while it is null.
	 */
	LocationMessageHandler workerHandler;

	private LogManager logManager;
	private SecureDBManager secureDbManager;

	private SHardwareManager hardwareManager;
	private SCurrentLocationManager currentLocationManager;
	private GeofenceManager geofenceManager;
	private CellGeofenceManager geoCellManager;
	private SFusedLocationManager fusedLocationManager;
	private ReceiverRegistry batchingManager;
	private GeofenceReceiverManager receiverManager;
	LocationTracker contentManager;

	/**
	 * These three interfaces are read only inside initialize, so a setter call that lands after
	 * initialize has run no longer reaches the managers.
	 */
	private IGpsGeofenceHardware gpsGeofenceHardware = null;
	private ISLocationCellInterface cellInterface = null;
	private IFusedLocationHardware fusedLocationHardware = null;
	final Context context;

	private NativeManager nativeManager;
	private String logTag = "SLocation";
	/**
	 * Overwritten by nativeManager.getConfig() in initialize; a null result is handled there.
	 */
	private static String dataPath = "";

    private final static String VERSION_NAME = "v5.12j";

	/**
	 * The same receiver instance is registered twice in initialize: once for the main filter and
	 * once for package removal.
	 */
	private final BroadcastReceiver stateReceiver = new ServiceReceiver(this);

	/**
	 * Does no other work; all setup is deferred to initialize on the thread started by
	 * systemReady.
	 */
	public SLocationService(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Maps 0 to -1, 1 to 0 and every other value to 1; for example 5 gives 1 and -3 gives 1.
	 */
	private int convertResultCode(int rc) {
		switch (rc) {
			case 0: {
				return -1;
			}
			case 1: {
				return 0;
			}
			default: {
				return 1;
			}

		}
	}

	/**
	 * Runs once on the service thread after Looper.prepare. Every early return skips receiver
	 * registration and the ready broadcast, so the service keeps running with the managers created
	 * so far and the rest left null.
	 */
	private void initialize() {
		PackageManager pm = context.getPackageManager();
		if(pm.hasSystemFeature("com.sec.feature.slocation")) {
			// The feature's level is its version, as the system lists it.
			for (FeatureInfo feature : pm.getSystemAvailableFeatures()) {
				if ("com.sec.feature.slocation".equals(feature.name))
					feature_level = feature.version;
			}
		}

		nativeManager = NativeManager.getInstance(context);
		// A null config path falls back to a relative file named "dummy". Only whether that file
		// exists is used, as a flag passed to several managers below.
		dataPath = nativeManager.getConfig();
			File config;
		if(dataPath != null) {
			config = new File(dataPath);
		}
		else {
			config = new File("dummy");
		}

		logManager = LogManager.getOrCreate(config.exists());
		if (logManager == null) {
			Log.e(logTag, "Fail to get instance of LogManager");
			return;
		}

		secureDbManager = SecureDBManager.getInstance(context, config.exists());
		if (secureDbManager == null) {
			Log.e(logTag, "Fail to get instance of SecureDBManager");
			return;
		}

		receiverManager = GeofenceReceiverManager.create(context, config.exists());

		// with feature level 10 initialization goes on without the missing manager
		if (receiverManager == null) {
			Log.e(logTag, "Fail to get instance of SReceiverManager");
			if (feature_level != 10)
				return;
		}

		fusedLocationManager = SFusedLocationManager.getInstance();
		if (fusedLocationManager == null) {
			Log.e(logTag, "Fail to get SFusedLocationManager");
			if (feature_level != 10)
				return;
		}
		else {
			// The hardware is attached only if setFusedLocationHardware ran before this point;
			// otherwise batchingManager stays null and the fused manager is not initialized.
			if(this.fusedLocationHardware != null) {
				this.fusedLocationManager.setFusedLocationHardware(this.fusedLocationHardware);
				this.batchingManager = ReceiverRegistry.getInstance();
				this.fusedLocationManager.initialize();
			}
		}

		// cellInterface is still null here if setGeofenceCellInterface was never called with a
		// non-null value.
		geoCellManager = CellGeofenceManager.createInstance(context, cellInterface);
		if (geoCellManager == null) {
			Log.e(logTag, "Fail to get instance of SGeoCellManager");
			if (feature_level != 10)
				return;
		}

		geofenceManager = GeofenceManager.getInstance(context);
		if (geofenceManager == null) {
			Log.e(logTag, "Fail to get instance of SGeofenceManager");
			if (feature_level != 10)
				return;
		}

		currentLocationManager = SCurrentLocationManager.getInstance(context, config.exists());
		if (currentLocationManager == null) {
			Log.e(logTag, "Fail to get instance of SCurrentLocationManager");
			// Unlike the checks above, this threshold also aborts at level 10. For example, levels
			// -1 and 1 continue, while levels 2 and 10 return.
			if (feature_level >= 2)
				return;
		}
		else
			currentLocationManager.initialize();

		// Failures from here on abort at every feature level, because later steps and every
		// permission check depend on contentManager.
		contentManager = LocationTracker.getInstance(context);
		if (contentManager == null) {
			Log.e(logTag, "Fail to get instance of SContentManager");
			return;
		}
		else
			contentManager.init();

        hardwareManager = SHardwareManager.getInstance(context);
        if (hardwareManager == null) {
            Log.e(logTag, "Fail to get instance of SHardwareManager");
            return;
        }
        else {
            hardwareManager.setGpsGeofenceHardware(gpsGeofenceHardware);
            hardwareManager.initialize();
        }

        workerHandler = LocationMessageHandler.getInstance();
        if(workerHandler == null) {
        	Log.e(logTag, "Fail to get instance of SWorkerHandler");
        	return;
        }
        // Called only after every manager above has been created or skipped, so the handler sets
        // itself up after the rest of the service.
        workerHandler.initManagers();

		// Pushes the current location mode and Wi-Fi state into the geofence manager once, before
		// any broadcast can report a change.
		if (geofenceManager != null) {
			geofenceManager
				.onLocationProviderChanged(contentManager.isLocationModeOn(), true);
    		geofenceManager.updateWifiState();
        }

		IntentFilter filter = new IntentFilter();

		filter.addAction(Intent.ACTION_BOOT_COMPLETED);
		filter.addAction("com.samsung.android.sm.ACTION_LOCATION_POWER_CONSUMING_NOTI_RESULT");
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		// At level 10 only the boot, power-notification, screen, ready and locale actions are
		// registered, plus the level-3 actions because 10 is at least 3.
		if (feature_level != 10) {
			filter.addAction("sgeofence_session_alarm");
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			if(currentLocationManager != null)
				filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			// If feature_level is not 10 and execution reaches this line, the early return above
			// guarantees that geoCellManager is non-null.
			if (geoCellManager.isSupported())
				filter.addAction("android.intent.action.SIM_STATE_CHANGED");

			// Package removal uses its own filter because a data scheme would restrict the main
			// filter to intents that carry data. The scheme "package" matches the package URI this
			// broadcast carries.
			IntentFilter packageRemovedFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
			packageRemovedFilter.addDataScheme("package");
			context.registerReceiverAsUser(stateReceiver, UserHandle.ALL,
				packageRemovedFilter, null, null);
		}
		// The service's own ready broadcast, sent at the end of initialize, is included here, so
		// stateReceiver receives it.
		filter.addAction("com.samsung.location.SERVICE_READY");
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);

		if (feature_level >= 3) {
			filter.addAction("com.samsung.location.intent_location_reported");
			filter.addAction("com.samsung.location.current_gps_status_alarm");
			filter.addAction("com.samsung.location.current_reach_expected_distance_alarm");
		}
		context.registerReceiverAsUser(stateReceiver, UserHandle.ALL,
			filter, null, null);
		// If feature_level is not 10, a null fusedLocationManager would have caused a return
		// earlier, so this dereference is reached only with a manager present.
		if (feature_level != 10)
			fusedLocationManager.handleProviderStatusChanged(contentManager.isProviderEnabled(1), false);

		Log.e(logTag, "SLOCATION_VERSION " + VERSION_NAME + " Initialized");
		// Sent only after both registrations, so the receiver can already get it.
		Intent intent = new Intent("com.samsung.location.SERVICE_READY");
		context.sendBroadcast(intent);
		return;
	}

	/**
	 * On API 23 and above, finds the calling package by calling pid and refuses it when that
	 * package targets an SDK below 23 or cannot be found. On older platforms it always allows. For
	 * example, an app targeting 22 on API 23 gets false, and the public method returns -4.
	 */
	private boolean checkLocationAccess(int uid, int allowedResolutionLevel) {
		boolean logging = true;
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			PackageManager pm = context.getPackageManager();
			String packageName = contentManager.getProcessPackageName(Binder.getCallingPid());
			LogManager.log(packageName, 2, logging);
			try {
				if (pm.getApplicationInfo(packageName, 0).targetSdkVersion < 23) {
					LogManager.logWithTag(logTag, "Must use higher SDK version than 22", 5, logging);
					return false;
				}
			} catch (PackageManager.NameNotFoundException e) {
				LogManager.log("checkLocationAccess got exception " + e, 2, logging);
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Must run on the binder thread during an incoming call, because the calling pid and uid are
	 * only meaningful there.
	 */
	private int getCallingResolutionLevel() {
		int pid = Binder.getCallingPid();
		int uid = Binder.getCallingUid();
		return contentManager.checkLocationPermission(pid, uid);
	}

	/**
	 * A level below 2 throws a SecurityException to the remote caller instead of returning false.
	 * For example, level 1 throws, and level 2 from an app targeting 22 returns false.
	 */
	private boolean checkResolutionLevel(int resolutionLevel) {
		boolean logging = true;
		LogManager.logWithTag(logTag, "checkResolutionLevelIsSufficientForSLocationUse : "
			+ resolutionLevel, 1, logging);

		if (resolutionLevel < 2) {
			throw new SecurityException("SLocation usage requires ACCESS_FINE_LOCATION permission");
		}
		else
			return checkLocationAccess(Binder.getCallingUid(), resolutionLevel);
	}

	/**
	 * Returns -4 when the permission check fails, -1 when there is no geofence manager, and
	 * otherwise the manager's own result.
	 */
	@Override
	public int addGeofence(SLocationParameter lParam) {
		int rc;
		int resolutionLevel = getCallingResolutionLevel();
		boolean checkResolutionOk = checkResolutionLevel(resolutionLevel);
		if (!checkResolutionOk)
			return -4;
		else {
			if (geofenceManager == null) {
				LogManager.log("SGeofenceManager is NOT supported",
					5, true);
				return -1;
			}
			rc = geofenceManager.addGeofence(lParam);
		}
		return rc;
	}

	/**
	 * Returns false both when permission is denied and when there is no current-location manager,
	 * so the two cases cannot be told apart.
	 */
	@Override
	public boolean checkPassiveLocation() {
		boolean ret = false;
		int resolutionLevel = getCallingResolutionLevel();
		boolean checkResolutionOk = checkResolutionLevel(resolutionLevel);
		if (!checkResolutionOk)
			return ret;
		else {
			if(currentLocationManager == null) {
				LogManager.log("SCurrentLocation is NOT supported", 5, true);
				ret = false;
			}
			else {
				ret = currentLocationManager.checkPassiveLocation();
			}
		}
		return ret;
	}

	/**
	 * Requires the DUMP permission. Only managers that were created write their state, in the
	 * fixed order receiver, geofence, current location, hardware.
	 */
	@Override
	public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
		if (context.checkCallingOrSelfPermission(
			android.Manifest.permission.DUMP) != PackageManager.PERMISSION_GRANTED) {
			pw.println("Permission Denial: "
				+ "can't dump SLocationService from pid="
				+ Binder.getCallingPid() + ", uid=" + Binder.getCallingUid()
				+ " without permission " + android.Manifest.permission.DUMP);
			return;
		}

		if (receiverManager != null)
			receiverManager.dump(pw);
		if (geofenceManager != null) {
			geofenceManager.dump(pw);
		}
		if (currentLocationManager != null)
			currentLocationManager.dump(pw);
		if (hardwareManager != null)
			hardwareManager.dump(pw);
	}

	/**
	 * Unlike the request methods, performs no permission check; it only checks that the manager
	 * exists.
	 */
	@Override
	public int removeCurrentLocation(int requestId) {
		int rc;
		if(currentLocationManager == null) {
			LogManager.log("SCurrentLocation is NOT supported", 5, true);
			rc = -1;
		}
		else {
			rc = currentLocationManager.removeCurrentLocation(requestId);
		}
		return rc;
	}

	/**
	 * No permission check is made before removing; -1 means that no geofence manager exists.
	 */
	@Override
	public int removeGeofence(int geofenceId) {
		int rc;
		if (geofenceManager == null) {
			LogManager.log("SGeofenceManager is NOT supported",
				5, true);
			rc = -1;
		} else
			rc = geofenceManager.removeGeofence(geofenceId);
		return rc;
	}

	@Override
	public int removeLocation(ISLocationListener listener) {
		int rc;
		if(currentLocationManager == null) {
			LogManager.log("SCurrentLocation is NOT supported", 5, true);
			rc = -1;
		}
		else {
			rc = currentLocationManager.removeLocation(listener);
		}
		return rc;
	}

	@Override
	public int removeSingleLocation(PendingIntent intent) {
		int rc;
		if(currentLocationManager == null) {
			LogManager.log("SCurrentLocation is NOT supported", 5, true);
			rc = -1;
		}
		else {
			rc = currentLocationManager.removeLocation(intent);
		}
		return rc;
	}

	/**
	 * Only the system uid may call this; other callers are logged and ignored. The id and status
	 * travel as arg1 and arg2. Handling happens later on the worker thread, so this returns before
	 * the detection is processed.
	 */
	@Override
	public void reportCellGeofenceDetected(final int geofenceId, final int status) {
		LogManager.log("reportCellGeofenceDetected " + geofenceId + "/"
			+ "status= " + status, 2, false);
		if (Binder.getCallingUid() != Process.SYSTEM_UID) {
			LogManager.log("reportCellGeofenceDetected : NOT Allow to call this api ", 2, true);
		} else if (workerHandler != null) {
			Message cellReportDetectedGF = workerHandler.obtainMessage(
				MSG_CELL_GEOFENCE_DETECTED, geofenceId, status);
			workerHandler.sendMessage(cellReportDetectedGF);
		}
	}

	/**
	 * Same uid rule as above; here the id is boxed into the message's obj, not arg1.
	 */
	@Override
	public void reportCellGeofenceRequestFail(final int geofenceId) {
		LogManager.log("reportCellGeofenceRequestFail " + geofenceId,
			2, false);
		if (Binder.getCallingUid() != Process.SYSTEM_UID) {
			LogManager.log("reportCellGeofenceRequestFail : NOT Allow to call this api ", 2, true);
		} else if (workerHandler != null) {
			Message cellReportFailedGF = workerHandler.obtainMessage(
				MSG_CELL_GEOFENCE_REQUEST_FAIL, Integer.valueOf(geofenceId));
			workerHandler.sendMessage(cellReportFailedGF);
		}
	}

	/**
	 * Limited to the system uid. A pending request timeout is cancelled because locations have
	 * arrived. The locations are dispatched directly on the binder thread, not through the
	 * handler.
	 */
	@Override
	public void reportFlpHardwareLocation(final Location[] locations) {
		LogManager.log("reportFlpHardwareLocation", 2, true);
		if (Binder.getCallingUid() != Process.SYSTEM_UID) {
			LogManager.log("reportFlpHardwareLocation : NOT Allow to call this api ", 2, true);
		} else if (workerHandler != null) {
			workerHandler.removeMessages(MSG_REQUEST_TIMEOUT);
			this.batchingManager.dispatchLocations(locations);
			LogManager.logBatchLocations(locations);
		}
	}

	/**
	 * Limited to the system uid. The message carries the geofence id in arg1, the status in arg2
	 * and a null obj; the three status reports below use the same layout.
	 */
	@Override
	public void reportGpsGeofenceAddStatus(final int geofenceId,
		final int status) {
		LogManager.log("reportGpsGeofenceAddStatus : id=" + geofenceId + "/"
			+ "status=" + status, 2, true);
		if (Binder.getCallingUid() != Process.SYSTEM_UID) {
			LogManager.log("reportGpsGeofenceAddStatus : NOT Allow to call this api ", 2, true);
		} else if (workerHandler != null) {
			Message gpsGeofenceAddstatus = workerHandler.obtainMessage(
				MSG_GPS_GEOFENCE_ADD_STATUS, geofenceId, status,
				null);
			workerHandler.sendMessage(gpsGeofenceAddstatus);
		}
	}

	/**
	 * Pause result; same caller rule and message layout as the add status.
	 */
	@Override
	public void reportGpsGeofencePauseStatus(final int geofenceId,
		final int status) {
		LogManager.log("reportGpsGeofencePauseStatus : id=" + geofenceId + "/"
			+ "status=" + status, 2, false);
		if (Binder.getCallingUid() != Process.SYSTEM_UID) {
			LogManager.log("reportGpsGeofencePauseStatus : NOT Allow to call this api ", 2, true);
		} else if (workerHandler != null) {
			Message gpsGeofencePausestatus = workerHandler.obtainMessage(
				MSG_GPS_GEOFENCE_PAUSE_STATUS, geofenceId,
				status, null);
			workerHandler.sendMessage(gpsGeofencePausestatus);
		}
	}

	/**
	 * Remove result; same caller rule and message layout as the add status.
	 */
	@Override
	public void reportGpsGeofenceRemoveStatus(final int geofenceId,
		final int status) {
		LogManager.log("reportGpsGeofenceRemoveStatus : id=" + geofenceId + "/"
			+ "status=" + status, 2, true);
		if (Binder.getCallingUid() != Process.SYSTEM_UID) {
			LogManager.log("reportGpsGeofenceRemoveStatus : NOT Allow to call this api ", 2, true);
		} else if (workerHandler != null) {
			Message gpsGeofenceRemovestatus = workerHandler.obtainMessage(
				MSG_GPS_GEOFENCE_REMOVE_STATUS, geofenceId,
				status, null);
			workerHandler.sendMessage(gpsGeofenceRemovestatus);
		}

	}

	/**
	 * Resume result; same caller rule and message layout as the add status.
	 */
	@Override
	public void reportGpsGeofenceResumeStatus(final int geofenceId,
		final int status) {
		LogManager.log("reportGpsGeofenceResumeStatus : id=" + geofenceId + "/"
			+ "status=" + status, 2, false);
		if (Binder.getCallingUid() != Process.SYSTEM_UID) {
			LogManager.log("reportGpsGeofenceResumeStatus : NOT Allow to call this api ", 2, true);
		} else if (workerHandler != null) {
			Message gpsGeofenceResumestatus = workerHandler.obtainMessage(
				MSG_GPS_GEOFENCE_RESUME_STATUS, geofenceId,
				status, null);
			workerHandler.sendMessage(gpsGeofenceResumestatus);
		}
	}

	/**
	 * Accepts the system uid, or the SLOCATION_TEST_PACKAGE package when it is signed with the
	 * same certificate as the "android" package. The Location is built on the binder thread and
	 * sent as obj, with the status in arg1 and 0 in arg2.
	 */
	@Override
	public void reportGpsGeofenceStatus(final int status, final int flags, double latitude, double longitude, double altitude, float speed,
		float bearing, float accuracy, long timestamp) {
		LogManager.log("reportGpsGeofenceStatus : status= " + status,
			2, true);
		int callingUid = Binder.getCallingUid();
		PackageManager pManager = context.getPackageManager();
		String packageName = pManager.getNameForUid(callingUid);
		if ((callingUid != Process.SYSTEM_UID)
			&& !(SLOCATION_TEST_PACKAGE.equals(packageName)
				&& pManager.checkSignatures("android", packageName) == PackageManager.SIGNATURE_MATCH)) {
			LogManager.log("reportGpsGeofenceStatus : NOT Allow to call this api ", 2, true);
		} else if (workerHandler != null) {
			Location location = contentManager.buildLocation(flags,
				latitude, longitude, altitude, speed, bearing, accuracy, timestamp);
			Message gpsGeofenceStatus = workerHandler.obtainMessage(
				MSG_GPS_GEOFENCE_STATUS, status, 0, location);
			workerHandler.sendMessage(gpsGeofenceStatus);
		}
	}

	/**
	 * Same caller rule as reportGpsGeofenceStatus. The message carries the geofence id in arg1,
	 * the transition in arg2 and the built Location as obj.
	 */
	@Override
	public void reportGpsGeofenceTransition(final int geofenceId, final int flags, double latitude, double longitude, double altitude, float speed,
		float bearing, float accuracy, long timestamp, final int transition, final long timestampOfTransition) {
		LogManager.log("reportGpsGeofenceTransition : ID=" + geofenceId + " / "
			+ "transition=" + transition, 2, true);
		LogManager.log("reportGpsGeofenceTransition : lat=" + latitude + " / "
			+ "lon=" + longitude, 2, false);
		int callingUid = Binder.getCallingUid();
		PackageManager pManager = context.getPackageManager();
		String packageName = pManager.getNameForUid(callingUid);
		if ((callingUid != Process.SYSTEM_UID)
			&& !(SLOCATION_TEST_PACKAGE.equals(packageName)
				&& pManager.checkSignatures("android", packageName) == PackageManager.SIGNATURE_MATCH)) {
			LogManager.log("reportGpsGeofenceTransition : NOT Allow to call this api ", 2, true);
		} else if (workerHandler != null) {
			Location location = contentManager.buildLocation(flags,
				latitude, longitude, altitude, speed, bearing, accuracy, timestamp);
			Message gpsGeofenceTransition = workerHandler.obtainMessage(
				MSG_GPS_GEOFENCE_TRANSITION, geofenceId,
				transition, location);
			workerHandler.sendMessage(gpsGeofenceTransition);
		}
	}

	/**
	 * After the permission check, returns -1 if the fused manager was not created, otherwise the
	 * manager's result.
	 */
	@Override
	public int requestBatchOfLocations() {
		int rc;

		int resolutionLevel = getCallingResolutionLevel();
		boolean checkResolutionOk = checkResolutionLevel(resolutionLevel);
		if (!checkResolutionOk)
			return -4;
		else {
			LogManager.log("requestBatchOfLocations", 2, true);
			if (fusedLocationManager == null) {
				rc = -1;
			}
			else {
				rc = fusedLocationManager.requestBatchOfLocations();
			}
		}
		return rc;
	}

	/**
	 * Permission-checked, then delegated to the current-location manager; -1 if that manager was
	 * not created.
	 */
	@Override
	public int requestCurrentLocation(ISCurrentLocListener listener) {
		int rc;

		int resolutionLevel = getCallingResolutionLevel();
		boolean checkResolutionOk = checkResolutionLevel(resolutionLevel);
		if (!checkResolutionOk)
			return -4;
		else {
			if(currentLocationManager == null) {
				LogManager.log("SCurrentLocation is NOT supported", 5, true);
				rc = -1;
			}
			else {
                rc = currentLocationManager.requestCurrentLocation(listener);
			}
		}
		return rc;
	}

	/**
	 * Passes the provider and accuracy flags through unchanged; the codes are the same as for the
	 * other request methods.
	 */
	@Override
	public int requestLocation(boolean isGPSProvider, boolean isHighAccuracy,
		ISLocationListener listener) {
		int rc;

		int resolutionLevel = getCallingResolutionLevel();
		boolean checkResolutionOk = checkResolutionLevel(resolutionLevel);
		if (!checkResolutionOk)
			return -4;
		else {
			if(currentLocationManager == null) {
				LogManager.log("SCurrentLocation is NOT supported", 5, true);
				rc = -1;
			}
			else {
                rc = currentLocationManager.requestLocation(isGPSProvider, isHighAccuracy, listener);
			}
		}
		return rc;
	}

	/**
	 * The latitude and longitude arrays are passed through as given; their lengths are not
	 * compared here.
	 */
	@Override
	public int requestLocationToPoi(double[] latitude, double[] longitude,
		PendingIntent intent) {
		int rc;

		int resolutionLevel = getCallingResolutionLevel();
		boolean checkResolutionOk = checkResolutionLevel(resolutionLevel);
		if (!checkResolutionOk)
			return -4;
		if(currentLocationManager == null) {
			LogManager.log("SCurrentLocation is NOT supported", 5, true);
			rc = -1;
		}
		else {
            rc = currentLocationManager.requestLocationToPoi(latitude, longitude, intent);
		}
		return rc;
	}

	/**
	 * The strategy, angle range, provider and power-save values go to the current-location manager
	 * without validation.
	 */
	@Override
	public int requestSingleLocation(final int strategy, final int angleRange,
		final int provider, boolean powerSave, PendingIntent intent) {
		int rc;

		int resolutionLevel = getCallingResolutionLevel();
		boolean checkResolutionOk = checkResolutionLevel(resolutionLevel);
		if (!checkResolutionOk)
			return -4;
		else {
			if(currentLocationManager == null) {
				LogManager.log("SCurrentLocation is NOT supported", 5, true);
				rc = -1;
			}
			else {
                rc = currentLocationManager.requestSingleLocation(strategy, angleRange, provider, powerSave, intent);
			}
		}
		return rc;
	}

	/**
	 * Lowers this thread to background priority before any work. Looper.prepare must come before
	 * initialize so that anything created during setup that needs a looper on this thread finds
	 * one. Looper.loop does not return while the looper runs, which keeps the thread alive to
	 * serve it.
	 */
	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		Looper.prepare();

		initialize();

		Looper.loop();
	}

	/**
	 * A null argument is ignored and the previous interface is kept. Only calls that land before
	 * initialize reads the field have any effect.
	 */
	@Override
	public void setFusedLocationHardware (final IFusedLocationHardware fusedLocationHardware) {
		if (fusedLocationHardware != null) {
			this.fusedLocationHardware = fusedLocationHardware;
			LogManager.log("setFusedLocationHardware", 2, true);
		} else {
			LogManager.log("setFusedLocationHardware : interface is null", 2, true);
		}
	}

	/**
	 * Same rule: ignored on null, and it must precede initialize for
	 * CellGeofenceManager.createInstance to receive it.
	 */
	@Override
	public void setGeofenceCellInterface(final ISLocationCellInterface cellInterface) {
		if (cellInterface != null) {
			this.cellInterface = cellInterface;
			LogManager.log("setGeofenceCellInterface", 2, true);
		} else {
			LogManager.log("setGeofenceCellInterface : interface is null", 2, true);
		}
	}

	/**
	 * Same rule: ignored on null, and it must precede initialize for the hardware manager to
	 * receive it.
	 */
	@Override
	public void setGpsGeofenceHardware(final IGpsGeofenceHardware gpsGeofenceHardware) {
		if (gpsGeofenceHardware != null) {
			this.gpsGeofenceHardware = gpsGeofenceHardware;
			LogManager.log("setGpsGeofenceHardware", 2, true);
		} else {
			LogManager.log("setGpsGeofenceHardware : interface is null", 2, true);
		}
	}

	/**
	 * Permission-checked; the PendingIntent is handed to the geofence manager with the id.
	 */
	@Override
	public int startGeofence(final int geofenceId, final PendingIntent intent) {
		int rc;

		int resolutionLevel = getCallingResolutionLevel();
		boolean checkResolutionOk = checkResolutionLevel(resolutionLevel);
		if (!checkResolutionOk)
			return -4;
		else {
			if (geofenceManager == null) {
				LogManager.log("SGeofenceManager is NOT supported", 5, true);
				rc = -1;
			}
			else {
				rc = geofenceManager.startGeofence(geofenceId, intent);
			}
		}
		return rc;
	}

	/**
	 * Permission-checked before the packageId and listener are passed to the fused manager.
	 */
	@Override
	public int startLocationBatching(int packageId, ISLocationListener listener) {
		int rc;

		int resolutionLevel = getCallingResolutionLevel();
		boolean checkResolutionOk = checkResolutionLevel(resolutionLevel);
		if (!checkResolutionOk)
			return -4;
		else {
			LogManager.log("startBatching", 2, true);
			if (fusedLocationManager == null) {
				rc = -1;
			}
			else {
				rc = fusedLocationManager.startBatching(packageId, listener);
			}
		}
	    return rc;
	}

	/**
	 * Like removeGeofence, performs no permission check.
	 */
	@Override
	public int stopGeofence(final int geofenceId, final PendingIntent intent) {
		int rc;
		if (geofenceManager == null) {
			LogManager.log("SGeofenceManager is NOT supported", 5, true);
			rc = -1;
		}
		else {
			rc = geofenceManager.stopGeofence(geofenceId, intent);
		}
		return rc;
	}

	/**
	 * Permission-checked, then stops batching for packageId; -1 if the fused manager was not
	 * created.
	 */
	@Override
	public int stopLocationBatching(int packageId) {
		int rc;

		int resolutionLevel = getCallingResolutionLevel();
		boolean checkResolutionOk = checkResolutionLevel(resolutionLevel);
		if (!checkResolutionOk)
			return -4;
		else {
			LogManager.log("stopBatching", 2, true);
			if (fusedLocationManager == null) {
				rc = -1;
			}
			else {
				rc = fusedLocationManager.stopBatching(packageId);
			}
		}
	    return rc;
	}

	/**
	 * No permission check; the id array goes straight to the geofence manager.
	 */
	@Override
	public int syncGeofence(int[] geofenceIds) {
		int rc;
		if(geofenceManager == null) {
			LogManager.log("SGeofenceManager is NOT supported", 5, true);
			rc = -1;
		}
		else {
			rc = geofenceManager.syncGeofences(geofenceIds);
		}
		return rc;
	}

	/**
	 * Returns at once, and initialization runs asynchronously on the new thread. Binder calls that
	 * arrive before it finishes find null managers and get -1.
	 */
	@Override
	public void systemReady() {
		new Thread(null, this, "SLocationeService").start();
	}

	/**
	 * No permission check here, unlike starting and stopping batching.
	 */
	@Override
	public int updateBatchingOptions(int updateMask, int options) {
		LogManager.log("updateBatchingOptions", 2, true);
		if (fusedLocationManager == null) {
			return -1;
		}
		return fusedLocationManager.updateBatchingOptions(updateMask, options);
	}
}
