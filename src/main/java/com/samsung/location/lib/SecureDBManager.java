package com.samsung.location.lib;

import android.content.Context;

import com.samsung.location.currentlocation.CurrentLocationParameter;
import com.samsung.location.geofence.LocationData;

import java.util.List;

/**
 * Thin facade over SecureDBAdapter. Each method forwards to the adapter with its arguments
 * unchanged.
 */
public class SecureDBManager {
	private static SecureDBManager instance = null;
	private SecureDBAdapter dbAdapter;

	/**
	 * With a null context no adapter is created, and every forwarding method then throws
	 * NullPointerException.
	 */
	public SecureDBManager(Context context, boolean flag) {
		if (context != null)
			this.dbAdapter = new SecureDBAdapter(context, flag);
	}

	/**
	 * Returns null until getInstance has run; it never creates an instance.
	 */
	public static SecureDBManager peekInstance() {
		return instance;
	}

	/**
	 * Lazy and not synchronized. Only the first call's context and flag are used, and later
	 * arguments are ignored, even if the first context was null.
	 */
	public static SecureDBManager getInstance(Context context,
			boolean flag) {
		if (instance == null) {
			LogManager.log("SecureDBManager getInstance", 2, false);
			instance = new SecureDBManager(context, flag);
		}
		return instance;
	}

	public int getCount(int id) {
		return this.dbAdapter.getCellDbExist(id);
	}

	public List queryByName(String name) {
		return this.dbAdapter.getGeofenceIdListForPackage(name);
	}

	public void saveIntPair(int first, int second) {
		this.dbAdapter.putGeofenceCellDbInfo(first, second);
	}

	public void saveTriple(int first, int second, int third) {
		this.dbAdapter.putGeofenceCellInfo(first, second, third);
	}

	public void saveEntry(int id,
			LocationData geoData) {
		this.dbAdapter.putGeofenceGeoDataInfo(id, geoData);
	}

	public void saveString(int id, String value) {
		this.dbAdapter.updateCurrentMcc(id, value);
	}

	public void saveList(int id, List list) {
		this.dbAdapter.putGeofenceWifiListInfo(id, list);
	}

	/**
	 * Records with a negative validate() result are logged with that code and rejected, returning
	 * false. validate() is called a second time for the log message.
	 */
	public boolean saveRecord(CurrentLocationParameter parameter) {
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
	 * Uses the same lookup as findRecord but with the last flag false. The result is true whenever
	 * that lookup returns non-null.
	 */
	public boolean hasRecord(String name, int first, int second) {
		return null != this.dbAdapter.getLocationData(name, first,
				second, false);
	}

	public int getTotalCount() {
		return this.dbAdapter.getGeofenceCount();
	}

	public CurrentLocationParameter findRecord(String name,
			int first, int second) {
		return this.dbAdapter.getLocationData(name, first,
				second, true);
	}

	public String getStringValue(int id) {
		return this.dbAdapter.getGeofenceMcc(id);
	}

	public void putString(int id, String value) {
		this.dbAdapter.updateGeofencePackage(id, value);
	}

	public void putList(int id, List list) {
		this.dbAdapter.putWifiListForWifiGeofence(id, list);
	}

	public LocationData getEntry(
			int id) {
		return this.dbAdapter.getGeofenceData(id);
	}

	public List getAllRecords() {
		return this.dbAdapter.getGeofenceIdList();
	}

	public String getNameValue(int id) {
		return this.dbAdapter.getGeofencePackageName(id);
	}

	public boolean isReady() {
		return this.dbAdapter.clearLocationData();
	}

	public List listByType(int id) {
		return this.dbAdapter.getWifiList(id);
	}

	public List listByGroup(int id) {
		return this.dbAdapter.getGeofenceCellIdList(id);
	}

	public boolean isFlagSet(int id) {
		return this.dbAdapter.deleteGeofenceData(id);
	}
}
