package com.samsung.location.lib;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.samsung.location.currentlocation.CurrentLocationParameter;
import com.samsung.location.geofence.LocationData;

import java.util.List;

public class SecureDBAdapter {
	private static final String DATA_DIRECTORY = "/data/system";

	private static final String DB_FILE_NAME = "slocation.db";
	private static final int DB_VERSION = 10;

	private static final int CREATE_TABLE_PREFIX = 1;
	private static final int STATEMENT_TYPE_2 = 2;
	
	private static final int TABLE_NAME_TYPE = 3;
	private static final int COLUMN_NAME_TYPE = 4;
	private static final int DELETE_GEOFENCE_TYPE = 5;
	private static final int DELETE_WIFI_TYPE = 6;
	private static final int UPDATE_ID_TYPE = 7;
	private static final int DELETE_CELL_TYPE = 8;
	private static final int OLD_TABLE_NAME_TYPE = 9;

	private static final int QUERY_GEOFENCE_EXISTS = 101;
	private static final int QUERY_WIFI_LIST = 102;
	private static final int QUERY_CELL_LOOKUP = 103;
	private static final int QUERY_CELL_LIST = 104;

	private static final int UPDATE_CELL_EXISTS = 201;
	private static final int UPDATE_MATCH_COUNT = 202;
	private static final int UPDATE_MCC = 203;
	private static final int UPDATE_CELL_LOCATION = 204;
	private static final int UPDATE_PACKAGE = 205;
	
	private static boolean dbOpened = false;
	static boolean usePlainDb = false;
	NativeManager nativeManager;
	Object lock = new Object();
	boolean upgraded = false;
	int oldVersion = -1;
	int openCount = 0;
	private SecureDBAdapter$DBAdapter dbAdapter;
	private Context context;
	
	private static final String GEOFENCE_TABLE = "g";
	private static final String WIFI_TABLE = "w";
	private static final String CELL_TABLE = "c";
	private static final String LOCATION_TABLE = "u";
	
	/*
	 * Constructor
	 */
	public SecureDBAdapter (Context context, boolean usePlain) {
		LogManager.log("SecureDBAdapter", 5, true);
		this.context = context;
		usePlainDb = usePlain;
	}

	public int getCellDbExist(int geoId) {
		int data = -1;
		if (openDatabase()) {
			try {
				dbAdapter.acquireDatabase();
				data = dbAdapter.getGeofenceCellCount(geoId);
			} catch(Exception e) {
				LogManager.log("getCellDBexist got exception" + e, 5, true);
				e.printStackTrace();
			} finally {
				dbAdapter.releaseDatabase();
			}
		}
		return data;
	}
	
	public CurrentLocationParameter getLocationData(String mccmnc, int lac, int cellid, boolean setActiveCount) {
		CurrentLocationParameter data = null;
		if (openDatabase()) {
			try {
				dbAdapter.acquireDatabase();
				data = dbAdapter.getCellLocation(mccmnc, lac, cellid, setActiveCount);
			} catch(Exception e) {
				LogManager.log("getData got exception" + e, 5, true);
				e.printStackTrace();
			} finally {
				dbAdapter.releaseDatabase();
			}
		}
		return data;
	}

	public List getGeofenceIdListForPackage(String packageName) {
		List myList = null;
		if (openDatabase()) {
			try {
				dbAdapter.acquireDatabase();
				myList = dbAdapter.getGeofenceIdsForPackage(packageName);
			} catch(Exception e) {
				LogManager.log("getSGeofenceIdListForPackage got exception" + e, 5, true);
				e.printStackTrace();
			} finally {
				dbAdapter.releaseDatabase();
			}
		}
		return myList;
	}

	public void putGeofenceCellDbInfo(int geoId, int dbExist) {
		if (openDatabase()) {
			try {
				dbAdapter.acquireDatabase();
				dbAdapter.updateGeofenceCellExist(geoId, dbExist);
			} catch(Exception e) {
				LogManager.log("putSGeofenceCellDBInfo got exception" + e, 5, true);
				e.printStackTrace();
			} finally {
				dbAdapter.releaseDatabase();
			}
		}
	}
	
	public void putGeofenceCellInfo(int geoId, int lac, int cellid) {
		if (openDatabase()) {
			try {
				dbAdapter.acquireDatabase();
				dbAdapter.putCellInfoIfMissing(geoId, lac, cellid);
			} catch(Exception e) {
				LogManager.log("putSGeofenceCellInfo got exception" + e, 5, true);
				e.printStackTrace();
			} finally {
				dbAdapter.releaseDatabase();
			}
		}
	}

	public void putGeofenceGeoDataInfo(int geoId, LocationData geoData) {
		if (openDatabase()) {
			try {
				dbAdapter.acquireDatabase();
				dbAdapter.updateGeofenceData(geoId, geoData);
			} catch(Exception e) {
				LogManager.log("putSGeofenceGeoDataInfo got exception" + e, 5, true);
				e.printStackTrace();
			} finally {
				dbAdapter.releaseDatabase();
			}
		}
	}

	public void updateCurrentMcc(int geoId, String mcc) {
		if (openDatabase()) {
			try {
				dbAdapter.acquireDatabase();
				dbAdapter.updateGeofenceMcc(geoId, mcc);
			} catch(Exception e) {
				LogManager.log("updateCurrentMcc got exception. " + e, 5, true);
				e.printStackTrace();
			} finally {
				dbAdapter.releaseDatabase();
			}
		}
	}

	public void putGeofenceWifiListInfo(int geoId, List wifiList) {
		if (openDatabase()) {
			try {
				dbAdapter.acquireDatabase();
				dbAdapter.putWifiData(geoId, wifiList);
			} catch(Exception e) {
				LogManager.log("putSGeofenceWifiListInfo got exception" + e, 5, true);
				e.printStackTrace();
			} finally {
				dbAdapter.releaseDatabase();
			}
		}
	}

	public void putCurrentLocationInfo(CurrentLocationParameter locationData) {
		if (openDatabase()) {
			try {
				dbAdapter.acquireDatabase();
				if (dbAdapter.countRows(LOCATION_TABLE) > 1000) {
					dbAdapter.replaceCurrentLocation(locationData);
				} else {
					dbAdapter.updateCurrentCellLocation(locationData);
				}
			} catch(Exception e) {
				LogManager.log("putSCurrentLocationInfo got exception" + e, 5, true);
				e.printStackTrace();
			} finally {
				dbAdapter.releaseDatabase();
			}
		}
	}

	public boolean openDatabase() {
		boolean isOpened = false;

		if (dbOpened == true) {
			return true;
		} else if (usePlainDb) {
			try {
				dbAdapter = new SecureDBAdapter$DBAdapter(this, context).openPlain();
			} catch (Exception e) {
				LogManager.log("DB open error " + e, 5, true);
				if (dbAdapter != null)
					dbAdapter.close();
			}
			if (dbAdapter == null) {
				isOpened = false;
			} else {
				isOpened = true;
				dbOpened = true;
			}
			return isOpened;
		}

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			LogManager.log("fail to get WifiManager", 5, true);
			return false;
		}
		
		if(wifiManager.getConnectionInfo() == null) {
			LogManager.log("fail to get WifiManager getConnectionInfo", 5, true);
			return false;
		}
		
		String deviceAddr = wifiManager.getConnectionInfo().getMacAddress();
		if(deviceAddr == null) {
			LogManager.log("fail to get address : " + deviceAddr, 5, true);
			return false;
		}
		
		LogManager.log("SecureDBAdapter initialize", 2, false);
		try {
			dbAdapter = new SecureDBAdapter$DBAdapter(this, context).openEncrypted();
		} catch (Exception e) {
			LogManager.log("DB open error " + e, 5, true);
			if (dbAdapter != null)
				dbAdapter.close();
		}
		if (dbAdapter == null) {
			isOpened = false;
		} else {
			isOpened = true;
			dbOpened = true;
		}
		
		return isOpened;
	}

	public String getGeofenceMcc(int geoId) {
		String data = null;
		if (openDatabase()) {
			try {
				dbAdapter.acquireDatabase();
				data = dbAdapter.getGeofenceMccById(geoId);
			} catch(Exception e) {
				LogManager.log("getSGeoMccExist got exception" + e, 5, true);
				e.printStackTrace();
			} finally {
				dbAdapter.releaseDatabase();
			}
		}
		return data;
	}

	public List getGeofenceIdList() {
		List myList = null;
		if (openDatabase()) {
			try {
				dbAdapter.acquireDatabase();
				myList = dbAdapter.queryIdList(GEOFENCE_TABLE);
			} catch(Exception e) {
				LogManager.log("getSGeofenceIdList got exception" + e, 5, true);
				e.printStackTrace();
			} finally {
				dbAdapter.releaseDatabase();
			}
		}
		return myList;
	}

	public void updateGeofencePackage(int geoId, String packageName) {
		if (openDatabase()) {
			try {
				dbAdapter.acquireDatabase();
				dbAdapter.updatePackageName(geoId, packageName);
			} catch(Exception e) {
				LogManager.log("updateGeofencePackage got exception. " + e, 5, true);
				e.printStackTrace();
			} finally {
				dbAdapter.releaseDatabase();
			}
		}
	}

	public void putWifiListForWifiGeofence(int geoId, List wifiList) {
		if (openDatabase()) {
			try {
				dbAdapter.acquireDatabase();
				dbAdapter.putWifiDataForWifiGeofence(geoId, wifiList);
			} catch(Exception e) {
				LogManager.log("putSGeofenceWifiListInfo got exception" + e, 5, true);
				e.printStackTrace();
			} finally {
				dbAdapter.releaseDatabase();
			}
		}
	}

	public int getGeofenceCount() {
		int cnt = -1;

		if (openDatabase()) {
			try {
				dbAdapter.acquireDatabase();
				cnt = dbAdapter.countRows(GEOFENCE_TABLE);
			} catch(Exception e) {
				LogManager.log("getSGeoCount got exception" + e, 5, true);
				e.printStackTrace();
			} finally {
				dbAdapter.releaseDatabase();
			}
		}
		return cnt;
	}

	public String getGeofencePackageName(int geoId) {
		String data = null;
		if (openDatabase()) {
			try {
				dbAdapter.acquireDatabase();
				data = dbAdapter.getGeofencePackageById(geoId);
			} catch(Exception e) {
				LogManager.log("getSGeoPackageName got exception" + e, 5, true);
				e.printStackTrace();
			} finally {
				dbAdapter.releaseDatabase();
			}
		}
		return data;
	}

	public LocationData getGeofenceData(int geoId) {
		LocationData geoData = null;
		if (openDatabase()) {
			try {
				dbAdapter.acquireDatabase();
				geoData = dbAdapter.getGeofenceGeoData(geoId);
			} catch(Exception e) {
				LogManager.log("getGeoData got exception" + e, 5, true);
				e.printStackTrace();
			} finally {
				dbAdapter.releaseDatabase();
			}
		}
		return geoData;
	}

	public boolean clearLocationData() {
		boolean clearSuccess = false;
		if (openDatabase()) {
			try {
				dbAdapter.acquireDatabase();
				clearSuccess = dbAdapter.clearLocationData();
			} catch(Exception e) {
				LogManager.log("clearLocationData got exception" + e, 5, true);
				e.printStackTrace();
			} finally {
				dbAdapter.releaseDatabase();
			}
		}
		return clearSuccess;
	}

	public List getWifiList(int geoId) {
		List myList = null;
		if (openDatabase()) {
			try {
				dbAdapter.acquireDatabase();
				myList = dbAdapter.getWifiListForGeofence(geoId);
			} catch(Exception e) {
				LogManager.log("getWifiList got exception" + e, 5, true);
				e.printStackTrace();
			} finally {
				dbAdapter.releaseDatabase();
			}
		}
		return myList;
	}

	public List getGeofenceCellIdList(int geoId) {
		List myList = null;
		if (openDatabase()) {
			try {
				dbAdapter.acquireDatabase();
				myList = dbAdapter.getCellIdListForGeofence(geoId);
			} catch(Exception e) {
				LogManager.log("getSGeofenceCellIdList got exception" + e, 5, true);
				e.printStackTrace();
			} finally {
				dbAdapter.releaseDatabase();
			}
		}
		return myList;
	}

	@Override
	protected void finalize() throws Throwable {
		if (dbAdapter != null)
			dbAdapter.close();
		super.finalize();
	}

	public boolean deleteGeofenceData(int geoId) {
		boolean deleteSuccess = false;
		if (openDatabase()) {
			try {
				dbAdapter.acquireDatabase();
				deleteSuccess = dbAdapter.deleteGeofence(geoId);
			} catch(Exception e) {
				LogManager.log("deleteSGeofenceData got exception" + e, 5, true);
				e.printStackTrace();
			} finally {
				dbAdapter.releaseDatabase();
			}
		}
		return deleteSuccess;
	}
}
