/*
 * Wraps a SecureDBAdapter behind a shared static instance and forwards geofence, cell, Wi-Fi and
 * current-location storage calls to it one-to-one. The adapter is built once, from the context and
 * flag given to the first getInstance call. peekInstance returns that shared instance without
 * creating one. putCurrentLocationInfo validates before writing and hasLocationData turns a lookup
 * into a yes/no, while the other methods add nothing to the call.
 */
package com.samsung.location.lib;

import android.content.Context;

import com.samsung.location.currentlocation.CurrentLocationParameter;
import com.samsung.location.geofence.LocationData;

import java.util.List;

public class SecureDBManager {
	private static SecureDBManager instance = null;
	private SecureDBAdapter dbAdapter;

	public SecureDBManager(Context context, boolean flag) {
		// With a null context no adapter is built, so each delegating method needs a non-null
		// context at construction.
		if (context != null)
			this.dbAdapter = new SecureDBAdapter(context, flag);
	}

	/**
	 * Returns null until getInstance has run once.
	 */
	public static SecureDBManager peekInstance() {
		return instance;
	}

	/**
	 * Only the first call's context and flag are used, and later calls get the existing instance
	 * whatever they pass.
	 */
	public static SecureDBManager getInstance(Context context,
			boolean flag) {
		if (instance == null) {
			LogManager.log("SecureDBManager getInstance", 2, false);
			instance = new SecureDBManager(context, flag);
		}
		return instance;
	}

	public int getCellDbExist(int id) {
		return this.dbAdapter.getCellDbExist(id);
	}

	public List getGeofenceIdListForPackage(String packageName) {
		return this.dbAdapter.getGeofenceIdListForPackage(packageName);
	}

	public void putGeofenceCellDbInfo(int id, int dbExist) {
		this.dbAdapter.putGeofenceCellDbInfo(id, dbExist);
	}

	public void putGeofenceCellInfo(int id, int lac, int cellid) {
		this.dbAdapter.putGeofenceCellInfo(id, lac, cellid);
	}

	public void putGeofenceGeoDataInfo(int id,
			LocationData geoData) {
		this.dbAdapter.putGeofenceGeoDataInfo(id, geoData);
	}

	public void updateCurrentMcc(int id, String mcc) {
		this.dbAdapter.updateCurrentMcc(id, mcc);
	}

	public void putGeofenceWifiListInfo(int id, List wifiList) {
		this.dbAdapter.putGeofenceWifiListInfo(id, wifiList);
	}

	/**
	 * A negative validate() result is logged and nothing is written. For example, -2 logs "Invalid
	 * data -2" and returns false. Zero or above writes and returns true, because the adapter's
	 * write returns nothing to check. validate() is called a second time for the log message.
	 */
	public boolean putCurrentLocationInfo(CurrentLocationParameter parameter) {
		boolean result = true;
		if (parameter.validate() < 0) {
			LogManager.log(
					"Invalid data " + parameter.validate(), 5,
					true);
			result = false;
		} else {
			this.dbAdapter.putCurrentLocationInfo(parameter);
		}
		return result;
	}

	/**
	 * Uses the same lookup as getLocationData but with the last flag false. The result is true
	 * whenever that lookup returns non-null.
	 */
	public boolean hasLocationData(String mccmnc, int lac, int cellid) {
		return null != this.dbAdapter.getLocationData(mccmnc, lac,
				cellid, false);
	}

	public int getGeofenceCount() {
		return this.dbAdapter.getGeofenceCount();
	}

	/**
	 * This is the same adapter lookup as hasLocationData, but with the last flag true.
	 * hasLocationData treats a null result as "no data".
	 */
	public CurrentLocationParameter getLocationData(String mccmnc,
			int lac, int cellid) {
		return this.dbAdapter.getLocationData(mccmnc, lac,
				cellid, true);
	}

	public String getGeofenceMcc(int id) {
		return this.dbAdapter.getGeofenceMcc(id);
	}

	public void updateGeofencePackage(int id, String packageName) {
		this.dbAdapter.updateGeofencePackage(id, packageName);
	}

	public void putWifiListForWifiGeofence(int id, List wifiList) {
		this.dbAdapter.putWifiListForWifiGeofence(id, wifiList);
	}

	public LocationData getGeofenceData(
			int id) {
		return this.dbAdapter.getGeofenceData(id);
	}

	public List getGeofenceIdList() {
		return this.dbAdapter.getGeofenceIdList();
	}

	public String getGeofencePackageName(int id) {
		return this.dbAdapter.getGeofencePackageName(id);
	}

	public boolean clearLocationData() {
		return this.dbAdapter.clearLocationData();
	}

	public List getWifiList(int id) {
		return this.dbAdapter.getWifiList(id);
	}

	public List getGeofenceCellIdList(int id) {
		return this.dbAdapter.getGeofenceCellIdList(id);
	}

	public boolean deleteGeofenceData(int id) {
		return this.dbAdapter.deleteGeofenceData(id);
	}
}
