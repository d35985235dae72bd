/*
 * Stores geofence definitions, the Wi-Fi BSSIDs and cell IDs linked to each geofence, and a cache
 * of cell-to-coordinate fixes in one SQLite database. The database is either encrypted through
 * SQLiteSecureOpenHelper, with a key from NativeManager, or plain through LocationDbHelper. Every
 * public method on the outer class follows one path: openDatabase builds the inner DBAdapter once,
 * then acquireDatabase and releaseDatabase bracket a single DBAdapter call. That bracket is a
 * reference count kept in the outer class's lock and openCount fields. All SQL text, table names
 * and column names come from NativeManager.getValueFor through getQuery, keyed by a numeric
 * selector and a short key such as "g", "w0" or "u5". Failures are logged and returned as null, -1
 * or false instead of being thrown to callers.
 */
package com.samsung.location.lib;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.samsung.location.currentlocation.CurrentLocationParameter;
import com.samsung.location.geofence.LocationData;

import java.util.List;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.net.wifi.ScanResult;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import android.database.sqlite.SQLiteSecureOpenHelper;

public class SecureDBAdapter {
	private static final String DATA_DIRECTORY = "/data/system";

	private static final String DB_FILE_NAME = "slocation.db";
	/**
	 * Same value that DatabaseHelper passes to its superclass and that upgradeTables checks for;
	 * if these disagree, upgradeTables logs an update error.
	 */
	private static final int DB_VERSION = 10;

	/**
	 * Selector values for the first argument of getQuery; DBAdapter passes the literals directly,
	 * for example getQuery(3, "g") where a table name is used and getQuery(4, "g0") where a column
	 * name is used.
	 */
	private static final int CREATE_TABLE_PREFIX = 1;
	private static final int STATEMENT_TYPE_2 = 2;
	
	private static final int TABLE_NAME_TYPE = 3;
	private static final int COLUMN_NAME_TYPE = 4;
	private static final int DELETE_GEOFENCE_TYPE = 5;
	private static final int DELETE_WIFI_TYPE = 6;
	private static final int UPDATE_ID_TYPE = 7;
	private static final int DELETE_CELL_TYPE = 8;
	private static final int OLD_TABLE_NAME_TYPE = 9;

	/**
	 * Selectors whose returned text has an id appended to form a complete query, as in
	 * getQuery(102, "a") + geoId.
	 */
	private static final int QUERY_GEOFENCE_EXISTS = 101;
	private static final int QUERY_WIFI_LIST = 102;
	private static final int QUERY_CELL_LOOKUP = 103;
	private static final int QUERY_CELL_LIST = 104;

	/**
	 * Selectors whose returned statement takes a value as the key argument and has the target id
	 * or a where clause appended, as in getQuery(201, "1") + geoId.
	 */
	private static final int UPDATE_CELL_EXISTS = 201;
	private static final int UPDATE_MATCH_COUNT = 202;
	private static final int UPDATE_MCC = 203;
	private static final int UPDATE_CELL_LOCATION = 204;
	private static final int UPDATE_PACKAGE = 205;
	
	/**
	 * Once true, openDatabase returns immediately and the existing DBAdapter is reused for every
	 * later call.
	 */
	private boolean dbOpened = false;
	/**
	 * Static, so the constructor of the most recently built instance decides plain or encrypted
	 * mode for all instances; acquireDatabase reads it every time it reopens the connection.
	 */
	static boolean usePlainDb = false;
	/**
	 * Assigned by the DBAdapter constructor, not here, so it is null until openDatabase has
	 * created a DBAdapter.
	 */
	NativeManager nativeManager;
	/**
	 * Guards openCount so that acquireDatabase and releaseDatabase on different threads see a
	 * consistent count.
	 */
	Object lock = new Object();
	/**
	 * Set by upgradeTables during the helper's upgrade callback and read by backupAndDropOldTables
	 * right after the open completes.
	 */
	boolean upgraded = false;
	int oldVersion = -1;
	/**
	 * Number of acquireDatabase calls that have no matching releaseDatabase yet; the connection is
	 * closed only when this returns to zero.
	 */
	int openCount = 0;
	private DBAdapter dbAdapter;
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
		// Writes the shared static flag; see the note on usePlainDb.
		usePlainDb = usePlain;
	}

	/**
	 * Returns the g2 value stored for the geofence, or -1 when the database cannot be opened, the
	 * query fails, or no row exists.
	 */
	public int getCellDbExist(int geoId) {
		int data = -1;
		if (openDatabase()) {
			try {
				// acquireDatabase sits inside the try so that the finally block always runs
				// releaseDatabase, bringing openCount back down and closing the connection when no
				// other call still holds it.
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
	
	/**
	 * Looks up cached coordinates for a cell; when setActiveCount is true, the matched row's match
	 * count is also bumped.
	 */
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

	/**
	 * Returns null when the database cannot be opened, and an empty list when no geofence has the
	 * package.
	 */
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

	/**
	 * Overwrites the geofence's g2 value with dbExist using the type-201 statement.
	 */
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
	
	/**
	 * Adds a cell row for the geofence only if that cell ID is not already stored for it.
	 */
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

	/**
	 * Replaces the stored definition for geoId; the boolean result of updateGeofenceData is
	 * discarded here.
	 */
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

	/**
	 * Merges a list of BSSID strings into the geofence's Wi-Fi rows; this works only for type-1
	 * geofences, as checked in putWifiData.
	 */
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

	/**
	 * Once the location table holds more than 1000 rows, the least-matched row is replaced instead
	 * of the table growing. For example, at 1000 rows the update path may insert a row and reach
	 * 1001; from then on each call goes through replaceCurrentLocation, which removes one row and
	 * adds one, keeping the count at 1001.
	 */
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

	/**
	 * Synchronized so that concurrent first calls cannot each build a DBAdapter; only the first
	 * successful open sets dbOpened.
	 */
	public synchronized boolean openDatabase() {
		boolean isOpened = false;

		if (dbOpened == true) {
			return true;
		} else if (usePlainDb) {
			try {
				// If the constructor or openPlain throws, dbAdapter keeps its earlier value, which
				// is null on a first attempt. The method then returns false and leaves dbOpened
				// unset, so the next call retries.
				dbAdapter = new DBAdapter(this, context).openPlain();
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

		// The encrypted path goes on only when a WifiManager, its connection info and a non-null
		// MAC address are all available; otherwise it returns false without setting dbOpened, so a
		// later call tries again.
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
			// openEncrypted returns null when no key can be obtained, which leaves dbAdapter null
			// and makes this call return false.
			dbAdapter = new DBAdapter(this, context).openEncrypted();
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

	/**
	 * Returns the g4 column for the geofence, or null when there is no row or the database is
	 * unavailable.
	 */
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

	/**
	 * Lists the g0 values of every geofence row in no particular order, because the query has no
	 * ORDER BY.
	 */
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

	/**
	 * Sets the package name only when no package lookup result exists yet; see updatePackageName.
	 */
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

	/**
	 * Adds BSSIDs from ScanResult objects whose SSID matches a type-2 geofence's stored network
	 * name.
	 */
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

	/**
	 * Returns -1 if the database cannot be opened or the count throws, and 0 if the query cursor
	 * is null.
	 */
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

	/**
	 * Rebuilds a LocationData from the stored type and the serialized g3 text; the result is null
	 * for unknown ids.
	 */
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

	/**
	 * Removes all cached cell locations; geofence, Wi-Fi and cell tables are untouched.
	 */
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

	/**
	 * Returns null both on failure and when the geofence has no Wi-Fi rows, since
	 * getWifiListForGeofence maps an empty result to null.
	 */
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

	/**
	 * Returns the cell IDs linked to the geofence; the result is empty when none are stored.
	 */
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

	/**
	 * Runs three per-id delete statements; the result is false if any of them reports failure.
	 */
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

	/**
	 * Holds the connection, the helper for the active mode, and the key. openEncrypted or
	 * openPlain open it once, which runs creation, upgrade and migration, then close the
	 * connection again. Each later operation reopens it through acquireDatabase.
	 */
	static final class DBAdapter {
		private SQLiteDatabase database;
		private DatabaseHelper dbHelper;
		private LocationDbHelper plainDbHelper;
		final SecureDBAdapter adapter;
		/**
		 * Key bytes passed to the encrypted helper; openEncrypted replaces this with the value
		 * from NativeManager before any helper is created.
		 */
		private String key;
		private Context context;

		/*
		 * Constructor
		 */
		public DBAdapter(SecureDBAdapter adapter, Context context) {
			this.adapter = adapter;
			this.key = "";

			this.context = context;
			// Stores the NativeManager singleton on the outer adapter, because getQuery reaches it
			// through adapter.nativeManager; init runs every time a DBAdapter is built.
			adapter.nativeManager = NativeManager.getInstance();
			adapter.nativeManager.init(context);
		}
	
		/**
		 * Returns null when the connection is closed or rawQuery throws, so every caller
		 * null-checks the cursor and is responsible for closing it.
		 */
		private Cursor dbAdapterQuery(String query, String[] selectionArgs) {
			Cursor c = null;
			try {
				if (database.isOpen()) {
					c = database.rawQuery(query, selectionArgs);
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogManager.log("secureRawQuery got exception" + e, 5, true);
			}
			return c;
		}

		/*
		 * Get String Query
		 */
		private String getQuery(int index, String arg1) {
			String query = null;
			if (arg1 == null) {
				return query;
			}

			query = adapter.nativeManager.getValueFor(index, arg1);
			if (query.length() == 0) {
				LogManager.log("10getQuery exception type " + index + " arg " + arg1, 2, false);
			}
			return query;
		}

		/**
		 * Creates the g, w, u and c tables from selector-1 statements in that order. Only the u
		 * and c statements are null-checked; if the g or w statement throws, the catch skips all
		 * remaining tables.
		 */
		void createTables(SQLiteDatabase db) {
			try {
				LogManager.log("createTable version10", 2, false);
				String query = getQuery(1, "g");
				db.execSQL(query);

				query = getQuery(1, "w");
				db.execSQL(query);

				query = getQuery(1, "u");
				if (query == null) {
					LogManager.log("create db error : 3", 5, true);
				} else {
					db.execSQL(query);
				}
			
				query = getQuery(1, "c");
				if (query == null) {
					LogManager.log("create db error : 4", 5, true);
				} else {
					db.execSQL(query);
				}
			} catch (Exception e) {
				LogManager.log("createTable got exception" + e, 5, true);
			}
		}

		/**
		 * Only creates the current tables and records the old version. Copying old rows happens
		 * later in backupAndDropOldTables, which uses this.database after getWritableDatabase
		 * returns rather than the db passed in here.
		 */
		void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
			createTables(db);

			adapter.upgraded = true;
			adapter.oldVersion = oldVersion;

			if (newVersion != 10) {
				LogManager.log("update db error : 100", 5, true);
			}
		}

		/**
		 * Returns true once insert has been called on an open database; the row id that insert
		 * returns is not examined.
		 */
		private boolean secureInsert(String table, String nullColumnHack, ContentValues contentvalues) {
			boolean isQueryExecuted = false;
			try {
				if (database.isOpen()) {
					database.insert(table, nullColumnHack, contentvalues);
					isQueryExecuted = true;
				}
			} catch (Exception e) {
				LogManager.log("secureInsert got exception" + e, 5, true);
			}
			return isQueryExecuted;
		}

		/**
		 * Returns true once update has been called on an open database; the number of affected
		 * rows is not examined.
		 */
		private boolean secureUpdate(String table, ContentValues contentvalues, String whereClause, String[] whereArgs) {
			boolean isQueryExecuted = false;
			try {
				if (database.isOpen()) {
					database.update(table, contentvalues, whereClause, whereArgs);
					isQueryExecuted = true;
				}
			} catch (Exception e) {
				LogManager.log("secureUpdate got exception" + e, 5, true);
			}
			return isQueryExecuted;
		}

		private void insertCellInfo(int geoId, int lac, int cellId) {
			ContentValues myValues = new ContentValues();
			// Cell rows start with c3 at 0.
			myValues.put(getQuery(4, "c0"), geoId);
			myValues.put(getQuery(4, "c1"), lac);
			myValues.put(getQuery(4, "c2"), cellId); 
			myValues.put(getQuery(4, "c3"), 0);
			secureInsert(getQuery(3, "c"), null, myValues);
		}

		/**
		 * Each new Wi-Fi row starts with match count 0; putWifiData later raises it with the
		 * type-202 statement and evicts the rows with the lowest counts first.
		 */
		private void insertWifiInfo(int geoId, String bssid) {
			ContentValues myValues = new ContentValues();
			myValues.put(getQuery(4, "w0"), geoId);
			myValues.put(getQuery(4, "w1"), bssid);
			// w2 = match count
			myValues.put(getQuery(4, "w2"), 0);
			secureInsert(getQuery(3, "w"), null, myValues);
		}

		/**
		 * updateGeofenceData passes 0 as cellExist for type-1 geofences and -1 for types 2 and 3.
		 */
		private void insertGeofenceInfo(int geoId, int geoType, int cellExist, String geoData) {
			LogManager.log("createSGeoInfo: id(" + geoId + ") geofence data(" + geoData + ")", 2, false);

			ContentValues myValues = new ContentValues();
			myValues.put(getQuery(4, "g0"), geoId);
			myValues.put(getQuery(4, "g1"), geoType);
			myValues.put(getQuery(4, "g2"), cellExist);
			myValues.put(getQuery(4, "g3"), geoData);

			secureInsert(getQuery(3, "g"), null, myValues);
		}
	
		/**
		 * Any exception from execSQL, including SQLException, is caught here, so the catch
		 * (SQLException) blocks in callers do not receive statement errors.
		 */
		private boolean execSecure(String query) {
			boolean isQueryExecuted = false;
			try {
				if (database.isOpen()) {
					database.execSQL(query);
					isQueryExecuted = true;
				}
			} catch (Exception e) {
				LogManager.log("secureExecSQL got exception" + e, 5, true);
			}
			return isQueryExecuted;
		}

		/**
		 * Returns null when the connection is closed or the query yields no row
		 * (SQLiteDoneException); other exceptions propagate to the outer method's catch.
		 */
		private String querySingleString(String query) {
			String result = null;
			try {
				if (database.isOpen()) {
					try (SQLiteStatement stmt = database.compileStatement(query)) {
						result = stmt.simpleQueryForString();
					}
				}
			} catch (SQLiteDoneException e) {
				LogManager.log("securesimpleQueryForString SQLiteDoneException", 4, false);
			}
			return result;
		}

		/**
		 * Returns -1 when the connection is closed or there is no row; callers treat -1 as "not
		 * found".
		 */
		private long querySingleLong(String query) {
			long result = -1;
			try {
				if (database.isOpen()) {
					try (SQLiteStatement stmt = database.compileStatement(query)) {
						result = stmt.simpleQueryForLong();
					}
				}
			} catch (SQLiteDoneException e) {
				LogManager.log("securesimpleQueryForLong SQLiteDoneException", 4, false);
			}
			return result;
		}

		private List queryIntList(String query) {
			return queryIntList(query, null);
		}

		/**
		 * Collects column 0 of each row as an Integer; the list is empty when the cursor is null
		 * or has no rows.
		 */
		private List queryIntList(String query, String[] selectionArgs) {
			List myList = new ArrayList();
			Cursor c = dbAdapterQuery(query, selectionArgs);
			if (c != null) {
				if (c.moveToFirst()) {
					while (!c.isAfterLast()) {
						int value = c.getInt(0);
						myList.add(value);
						c.moveToNext();
					}
				}
				c.close();
			}
			return myList;
		}

		/**
		 * Runs only when an upgrade was just recorded. It picks the old table names from the
		 * previous version, copies geofence and Wi-Fi rows into the new tables, then drops the old
		 * g, w and u tables. Cell and cached-location rows are not carried over.
		 */
		private void backupAndDropOldTables() {
			if (adapter.upgraded == true) {
				LogManager.log("upgradeDB", 2, true);
			
				String gTable = "";
				String wTable = "";
				String uTable = "";
			
				try {
					// Versions up to 8 used unsuffixed names; up to 5 the Wi-Fi table was "wifi",
					// and version 5 also had "currentlocation". Later versions append the version
					// number, so oldVersion 9 reads from getQuery(9, "g") + "9".
					if (adapter.oldVersion <= 8) {
						gTable = getQuery(9, "g");
						if (adapter.oldVersion <= 5) {
							if (adapter.oldVersion == 5) {
								wTable = "wifi";
								uTable = "currentlocation";
							} else {
								wTable = "wifi";
							}
						} else {
							wTable = getQuery(9, "w");
							uTable = getQuery(9, "u");
						}
					} else {
						gTable = getQuery(9, "g") + String.valueOf(adapter.oldVersion);
						wTable = getQuery(9, "w") + String.valueOf(adapter.oldVersion);
						uTable = getQuery(9, "u") + String.valueOf(adapter.oldVersion);
					}

					String selectCommand = "select * from ";
					selectCommand += gTable;
					Cursor upgradeCursor = dbAdapterQuery(selectCommand, null);
					if (upgradeCursor != null) {
						int count = 0;
						// On an empty table moveToFirst leaves the cursor after the last row, so
						// the loop body is skipped.
						upgradeCursor.moveToFirst();
						while (!upgradeCursor.isAfterLast()) {
							insertGeofenceInfo(upgradeCursor.getInt(0), upgradeCursor.getInt(1),
									upgradeCursor.getInt(2), upgradeCursor.getString(3));
							// Older geofence tables have fewer columns, so mcc (column 4) and
							// package (column 5) are copied only when the old table has them.
							if (upgradeCursor.getColumnCount() > 4) {
								updateGeofenceMcc(upgradeCursor.getInt(0), upgradeCursor.getString(4));
							}
							if (upgradeCursor.getColumnCount() > 5) {
								updatePackageName(upgradeCursor.getInt(0), upgradeCursor.getString(5));
							}
							count++;
							upgradeCursor.moveToNext();
						}
						LogManager.log("backup data " + count, 2, true);
						upgradeCursor.close();
					}

					selectCommand = "select * from ";
					selectCommand += wTable;
					upgradeCursor = dbAdapterQuery(selectCommand, null);
					if (upgradeCursor != null) {
						int count = 0;
						upgradeCursor.moveToFirst();
						while (!upgradeCursor.isAfterLast()) {
							insertWifiInfo(upgradeCursor.getInt(0), upgradeCursor.getString(1));
							count++;
							upgradeCursor.moveToNext();
						}
						LogManager.log("backup data " + count, 2, true);
						upgradeCursor.close();
					}
				
					// Drops happen only after both copies, so rows are read before their table
					// disappears; any exception skips the remaining drops.
					String query = "drop table if exists " + gTable;
					LogManager.log(query, 2, false);
					execSecure(query);

					query = "drop table if exists " + wTable;
					LogManager.log(query, 2, false);
					execSecure(query);

					query = "drop table if exists " + uTable;
					LogManager.log(query, 2, false);
					execSecure(query);

				} catch (Exception e) {
					LogManager.log("upgradeDB got exception" + e, 5, true);
				}
			}
		}

		/*
		 * Get geo data of Geofence ID
		 */
		LocationData getGeofenceGeoData(int geoId) {
			LogManager.log("getSGeofenceInfoGeoData: id(" + geoId + ")", 2, false);
			LocationData data = null;
		
			String typeQuery = String.format("select %s from %s where %s=%s", 
					getQuery(4, "g1"),
					getQuery(3, "g"), 
					getQuery(4, "g0"),
					geoId);
		
			String valueQuery = String.format("select %s from %s where %s=%s",
					getQuery(4, "g3"),
					getQuery(3, "g"),
					getQuery(4, "g0"),
					geoId);
		
			long type = querySingleLong(typeQuery);
			String text = querySingleString(valueQuery);

			if (type == 1) {
				if (text != null) {
					String[] value = text.split(";");
					data = new LocationData(Double.parseDouble(value[0]), Double.parseDouble(value[1]), Integer.parseInt(value[2]));
				}
			} else if (type == 2) {
				if (text != null) {
					String[] value = text.split(";");
					data = value.length > 1 ? new LocationData(value[1], value[0]) : new LocationData(2, value[0]);
				}
			} else if (type == 3) {
				data = new LocationData(3, text);
			}
		
			return data;
		}

		/*
		 * Get MatchSGeofence Id List
		 */
		public List queryIdList(String tableType) {
			String query = String.format("select %s from %s ",
					getQuery(4, tableType + "0"),
					getQuery(3, tableType));
			return queryIntList(query);
		}

		public List getGeofenceIdsForPackage(String packageName) {
			String query = String.format("select %s from %s where %s=?",
							getQuery(4, "g0"),
							getQuery(3, "g"),
							getQuery(4, "g5"));
			// The package name is bound as a selection argument rather than formatted into the
			// SQL.
			return queryIntList(query, new String[] { packageName });
		}
	
		public int getGeofenceCellCount(int geoId) {
			LogManager.log("getSGeoInfoCellDB: id(" + geoId + ")", 2, false);
			int cell = -1;
			String query = String.format("select %s from %s where %s=%s", 
					getQuery(4, "g2"), 
					getQuery(3, "g"), 
					getQuery(4, "g0"), 
					geoId);
			cell = (int) querySingleLong(query);
			return cell;
		}

		/**
		 * The new value is the key argument to selector 201 and the geofence id is appended to the
		 * returned text.
		 */
		public void updateGeofenceCellExist(int geoId, int cellExist) {
			LogManager.log("update geofence cell exist", 2, false);
			String command = getQuery(201, Integer.toString(cellExist))
					+ geoId;
			execSecure(command);
		}

		/**
		 * Existence is tested on geoId and cellId only, so a cell already stored with a different
		 * lac is not inserted again.
		 */
		public void putCellInfoIfMissing(int geoId, int lac, int cellId) {
			String command = String.format("select %s from %s where %s=%s and %s=%s",
					getQuery(4, "c2"), 
					getQuery(3, "c"),
					getQuery(4, "c0"), geoId, 
					getQuery(4, "c2"), cellId);
			if (querySingleString(command) == null) {
				insertCellInfo(geoId, lac, cellId);
			}
		}

		public void updateGeofenceMcc(int geoId, String mcc) {
			LogManager.log(geoId + " update geofence mcc " + mcc, 2, false);
			// A null mcc is only logged and no update runs.
			if (mcc != null) {
				String query = getQuery(203, mcc) + geoId;
				execSecure(query);
			}
		}

		public void updatePackageName(int geoId, String packageName) {
			LogManager.log(geoId + " update geofence package " + packageName, 2, false);
			if (packageName != null) {
				// g5 is written only when the selector-101 lookup keyed "5" returns no row for
				// this id.
				String query = getQuery(101, "5") + geoId;
				String res = querySingleString(query);
				if (res == null) {
					ContentValues myValues = new ContentValues();
					myValues.put(getQuery(4, "g5"), packageName);
					secureUpdate(getQuery(3, "g"), myValues, getQuery(4, "g0") + "=" + geoId, null);
				}
			}
		}

		public boolean updateGeofenceData(int geoId, LocationData geoData) {
			LogManager.log("updateSGeoData : " + geoData, 2, false);

			// Out-of-range coordinates are refused before the stored fence is deleted.
			if ((geoData.getType() == 1) && ((geoData.getLatitude() > 90) || (geoData.getLatitude() < -90)
					|| (geoData.getLongitude() > 180) || (geoData.getLongitude() < -180))) {
				return false;
			}

			// If the selector-101 lookup keyed "3" finds a row, the selector-5 statement for this
			// id runs first, and the new row is inserted after it. A type other than 1, 2 or 3
			// inserts nothing but still returns true.
			String query = getQuery(101, "3") + geoId;
			String res = querySingleString(query);
			if (res != null) {
				execSecure(getQuery(5, Integer.toString(geoId)));
			}
		
			LogManager.log("create DB for id " + geoId, 2, false);
			if (geoData.getType() == 1) {
				String dataStr = "";
				dataStr += geoData.getLatitude();
				dataStr += ";";
				dataStr += geoData.getLongitude();
				dataStr += ";";
				dataStr += geoData.getAccuracy();

				insertGeofenceInfo(geoId, geoData.getType(), 0, dataStr);
			} else if (geoData.getType() == 2) {
				String dataStr = "";

				if(geoData.getName() == null) {
					dataStr = geoData.getText();
				} else {
					// Stored as "text;name" so that getGeofenceGeoData and
					// putWifiDataForWifiGeofence can split on the semicolon.
					dataStr = geoData.getText() + ";" + geoData.getName();
				}

				insertGeofenceInfo(geoId, geoData.getType(), -1, dataStr);
			} else if (geoData.getType() == 3) {
				String dataStr = "";
				dataStr = geoData.getText();

				insertGeofenceInfo(geoId, geoData.getType(), -1, dataStr);
			}

			return true;
		}

		/**
		 * Only type-1 geofences are accepted. BSSIDs already stored get their match count raised,
		 * and new ones are collected. If stored plus new entries exceed 100, the lowest-count rows
		 * are deleted before the new ones are inserted.
		 */
		public boolean putWifiData(int geoId, List wifiList) {
			if (wifiList == null || wifiList.isEmpty()) {
				LogManager.log("putWifiData - scanresult is null", 2, false);
				return false;
			}

			LogManager.log("putWifiData " + geoId + " size :" + wifiList.size(), 2, false);

			String typeQuery = String.format("select %s from %s where %s=%s",
					getQuery(4, "g1"), getQuery(3, "g"),
					getQuery(4, "g0"), geoId);
		
			long type = querySingleLong(typeQuery);
			if (type == -1) {
				LogManager.log("geofence data does not exist", 2, true);
				return false;
			} 

			if (type != 1) {
				LogManager.log("geofence type mismatch", 2, true);
				return false;
			}

			List prevList = new ArrayList();
			List wifiScanList = new ArrayList();

			String query = getQuery(102, "a") + geoId;
			Cursor c = dbAdapterQuery(query, null);
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					prevList.add(c.getString(1));
					c.moveToNext();
				}
				c.close();
			}

			Iterator it = wifiList.iterator();		
			int dupNum = 0;
			while(it.hasNext()) {
				String wifiData = (String) it.next();
				if (prevList.contains(wifiData) == false) {
					wifiScanList.add(wifiData);
					continue;
				}
				dupNum++;

				// The BSSID is quoted into the where clause of the selector-202 statement so that
				// only that geofence's matching row is counted.
				String clause = String.format("where %s=%s and %s='%s'", 
						getQuery(4, "w0"), geoId, 
						getQuery(4, "w1"), wifiData);
				query = getQuery(202, "w") + clause;
				execSecure(query);	
			}
			LogManager.log("matched num : " + dupNum, 2, false);

			// Duplicates are already in prevList, so only genuinely new entries are added. For
			// example, 95 stored and 10 new gives deleteNum 5: the five rows with the smallest w2
			// are removed, then 10 are inserted, leaving 100.
			int deleteNum = prevList.size() + wifiScanList.size() - 100;
			if (deleteNum > 0) {
				LogManager.log("deleteCount :" + deleteNum, 2, false);
				String command = String.format("delete from %s where %s=%s and %s in (select %s from %s where %s=%s order by %s limit %s)",
						getQuery(3, "w"),
						getQuery(4, "w0"), geoId,
						getQuery(4, "w1"),
						getQuery(4, "w1"),
						getQuery(3, "w"),
						getQuery(4, "w0"), geoId,
						getQuery(4, "w2"),
						deleteNum);
				execSecure(command);
			}
		
			it = wifiScanList.iterator();		
			while(it.hasNext()) {
				String wifiData = (String) it.next();
				LogManager.log("putWifi BSSID :" + wifiData, 2, false);

				insertWifiInfo(geoId, wifiData);
			}
		
			return true;
		}

		/**
		 * Only type-2 geofences are accepted. The stored g3 text is split into value[0], used as
		 * the BSSID, and value[1], used as the SSID. Scan results with that SSID whose BSSID is
		 * not yet stored are inserted, with no size cap.
		 */
		public boolean putWifiDataForWifiGeofence(int geoId, List scanList) {
			if (scanList == null) {
				LogManager.log("putWifiDataForWifiGeofence " + geoId + "scan result is null", 5, true);
				return false;
			}
		
			LogManager.log("putWifiDataForWifiGeofence " + geoId + " size :" + scanList.size(), 2, false);

			String typeQuery = String.format("select %s from %s where %s=%s",
					getQuery(4, "g1"), getQuery(3, "g"),
					getQuery(4, "g0"), geoId);

			String ssidQuery = String.format("select %s from %s where %s=%s",
					getQuery(4, "g3"), getQuery(3, "g"),
					getQuery(4, "g0"), geoId);

			long type = querySingleLong(typeQuery);
			if (type != 2) {
				LogManager.log("geofence type mismatch 2", 2, true);
				return false;
			}

			String wifiData = querySingleString(ssidQuery);

			if (wifiData == null) {
				return false;
			}
		
			String[] value = wifiData.split(";");
			String bssid = value[0];
			String ssid = null;
			if(value.length > 1) {
				ssid = value[1];
			}

			// Without a stored SSID or any scan results, only the configured BSSID is recorded,
			// and only if it is absent; getWifiListForGeofence returns null for no rows, hence the
			// null check.
			if (ssid == null || scanList == null || scanList.isEmpty()) {
				LogManager.log("ssid match failed", 2, false);
				List stored = getWifiListForGeofence(geoId);
				if (stored == null || !stored.contains(bssid))
					insertWifiInfo(geoId, bssid);
				return true;
			}

			List prevList = new ArrayList();

			String query = getQuery(102, "a") + geoId;
			Cursor c = dbAdapterQuery(query, null);
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					prevList.add(c.getString(1));
					c.moveToNext();
				}
				c.close();
			}

			Iterator it = scanList.iterator();		

			while(it.hasNext()) {
				ScanResult result = (ScanResult) it.next();
				if (!ssid.equals(result.SSID) 
						|| prevList.contains(result.BSSID)) {
					continue;
				}

				LogManager.log("putWifiDataForWifiGeofence BSSID :" + result.BSSID + " SSID : " + result.SSID, 2, false);

				insertWifiInfo(geoId, result.BSSID);
			}
		
			return true;
		}
	
		/*
		 * Get RecentLocation
		 */
		public CurrentLocationParameter getCellLocation(String mcc, int lac, int cid, boolean setMatchCount) {
			LogManager.log("checkCellLocation", 2, false);

			String command = String.format("select %s from %s where %s=%s and %s=%s and %s=%s",
					getQuery(4, "u5"), getQuery(3, "u"),
					getQuery(4, "u1"), lac,
					getQuery(4, "u2"), mcc,
					getQuery(4, "u4"), cid);

			CurrentLocationParameter data = null;
			String geodata = querySingleString(command);
			if (geodata != null) {
				String[] value = geodata.split(";");
				data = new CurrentLocationParameter(Double.parseDouble(value[0]), Double.parseDouble(value[1]));
				LogManager.log("found geodata param " + data, 2, false);
				if (setMatchCount == true) {
					String rowIdQuery = String.format("select %s from %s where %s=%s and %s=%s",
							getQuery(4, "u0"), getQuery(3, "u"),
							getQuery(4, "u2"), mcc,
							getQuery(4, "u4"), cid);

					String matchQuery = String.format("select %s from %s where %s=%s and %s=%s",
							getQuery(4, "u6"), getQuery(3, "u"),
							getQuery(4, "u2"), mcc,
							getQuery(4, "u4"), cid);

					// If no row matches mcc and cid, rowId is -1 and the update's where clause
					// targets id -1.
					long rowId = querySingleLong(rowIdQuery);
					String query = String.format("where %s=%s", getQuery(4, "u0"), rowId);
					command = getQuery(202, "u") + query;			
					execSecure(command);
					LogManager.log("matchcount updated id " + rowId + " count " + querySingleLong(matchQuery), 2, false);
				}
			}
			return data;
		}

		/*
		 * Clear current location data
		 */
		public boolean clearLocationData() {
			LogManager.log("clearLocationData", 2, false);
			boolean ok = false;

			try {
				String command = "delete from " + getQuery(3, "u");
				execSecure(command);
				ok = true;
			} catch (SQLException e) {
				ok = false;
			}
			return ok;
		}
	
		/**
		 * Picks the row with the smallest u6 match count, runs the selector-7 statement for its
		 * id, and inserts the new fix. It returns that id, or -1 when the location is missing, the
		 * table is empty (querySingleLong gives -1), or an SQLException escapes.
		 */
		public int replaceCurrentLocation(CurrentLocationParameter locationData) {
			LogManager.log("replaceSCurrentLocationInfo", 2, false);
		
			if (locationData.getLocation() == null) {
				LogManager.log("invalid param", 2, false);
				return -1;
			}
		
			Location loc = locationData.getLocation();
			String rowIdQuery = String.format("select %s from %s order by %s limit 1",
					getQuery(4, "u0"), getQuery(3, "u"),
					getQuery(4, "u6"));
			int prevId = (int) querySingleLong(rowIdQuery);
		
			if (prevId <= 0) {
				return -1;
			}
		
			try {
				LogManager.log("replace with id " + prevId, 2, true);
				String command = getQuery(7, Integer.toString(prevId));

				execSecure(command);

				String data = "";
				data += loc.getLatitude();
				data += ";";
				data += loc.getLongitude();
				insertCurrentLocation(locationData.getCellInfo().lac, locationData.getNetworkOp(),
						locationData.getCellInfo().cellType, locationData.getCellInfo().cellId, data);
			} catch (SQLException e) {
				LogManager.log("replaceSCurrentLocationInfo failed :" + e, 5, true);
				prevId = -1;
			}
		
			return prevId;
		}

		/*
		 * Insert RecentLocation
		 */
		private void insertCurrentLocation(int lac, String mcc, int cellType, int cellId, String geoData) {
			ContentValues myValues = new ContentValues();
			myValues.put(getQuery(4, "u1"), lac);
			myValues.put(getQuery(4, "u2"), mcc);
			// type
			myValues.put(getQuery(4, "u3"), cellType);
			myValues.put(getQuery(4, "u4"), cellId); 
			myValues.put(getQuery(4, "u5"), geoData);
			// match count
			myValues.put(getQuery(4, "u6"), 0);

			secureInsert(getQuery(3, "u"), null, myValues);
		}

		/*
		 * Update RecentLcoation
		 */
		public void updateCurrentCellLocation(CurrentLocationParameter locationData) {
			LogManager.log("updateCurrentCellLocation", 2, false);

			if (locationData.getLocation() == null) {
				LogManager.log("invalid param", 2, true);
				return;
			}
		
			Location loc = locationData.getLocation();
			long rowId = querySingleLong(String.format("%s'%s' and %s=%s and %s=%s",
					getQuery(103, "0"), locationData.getCellInfo().cellId,
					getQuery(4, "u1"), locationData.getCellInfo().getLac(),
					getQuery(4, "u2"), locationData.getNetworkOp()));

			if (rowId < 0) {
				LogManager.log("create DB for cellid " + locationData.getCellInfo().cellId, 2, false);
				String data = "";
				data += loc.getLatitude();
				data += ";";
				data += loc.getLongitude();
				insertCurrentLocation(locationData.getCellInfo().lac, locationData.getNetworkOp(),
						locationData.getCellInfo().cellType, locationData.getCellInfo().cellId, data);
				return;
			}

			String prevData = querySingleString(getQuery(103, "5") + rowId);
			long matchCount = querySingleLong(getQuery(103, "4") + rowId);
			LogManager.log(matchCount + " : prev data " + prevData, 2, false);
			// A row whose data cannot be read is left unchanged; matchCount is only logged.
			if (prevData == null) {
				return;
			}

			String[] value = prevData.split(";");
			double newlat = (loc.getLatitude() + Double.parseDouble(value[0])) / 2;
			double newlong = (loc.getLongitude() + Double.parseDouble(value[1])) / 2;

			String newData = newlat + ";" + newlong;
			LogManager.log("new data " + newData, 2, false);

			String command = getQuery(204, newData) + rowId;
			execSecure(command);
		}

		/*
		 * Release SQLiteDatabase
		 */
		final void releaseDatabase() {
			synchronized (adapter.lock) {
				adapter.openCount--;
				if (adapter.openCount < 0) {
					LogManager.log("DB count error !! " + adapter.openCount, 2, false);
					return;
				} else if (adapter.openCount > 0) {
					LogManager.log("DB is still need to be opened !! " + adapter.openCount, 2, false);
					return;
				} else {
					if (database != null) {
						if (database.isOpen()) {
							database.close();
						}
					}
				}
			}
		}

		/*
		 * Acquire SQLiteDatabase
		 */
		final boolean acquireDatabase() {
			synchronized (adapter.lock) {
				boolean isAcquired = true;
				if (adapter.openCount > 0) {
					LogManager.log("DB open count " + adapter.openCount, 2, false);
					adapter.openCount++;
				} else {
					adapter.openCount++;
					if (database.isOpen()) {
						LogManager.log("DB open count error " + adapter.openCount, 2, false);
					} else {
						if (SecureDBAdapter.usePlainDb) {
							database = plainDbHelper.getWritableDatabase();
							isAcquired = database.isOpen();
						} else {
							database = dbHelper.getWritableDatabase(key.getBytes());
							isAcquired = database.isOpen();							
						}
					}
				}
				return isAcquired;
			}
		}

		/*
		 * Close SQLite Database
		 */
		public void close() {
			LogManager.log("close", 2, false);

			if (database != null)
				if (database.isOpen())
					database.close();
			if (dbHelper != null)
				dbHelper.close();
			if (plainDbHelper != null)
				plainDbHelper.close();
		}

		/*
		 * Open or Create
		 */
		public DBAdapter openEncrypted() {
			LogManager.log("open", 2, false);
			try {
				key = adapter.nativeManager.getValue();
			} catch (Exception e) {
				LogManager.log("Failed to get from libslocation", 5, false);
				return null;
			}
			if (key == null) {
				LogManager.log("null key", 4, false);
				return null;
			}

			try {
				dbHelper = new DatabaseHelper(this, context);
				database = dbHelper.getWritableDatabase(key.getBytes());
				backupAndDropOldTables();
			} catch (SQLiteException sqlE) {
				sqlE.printStackTrace();
				LogManager.log("remove previous db file " + sqlE, 2, true);
				File preDb = new File("/data/system", "slocation.db");
				if (preDb.delete() != true) {
					LogManager.log("fail to remove previous db file " + sqlE, 5, true);
				}
				dbHelper = new DatabaseHelper(this, context);
				database = dbHelper.getWritableDatabase(key.getBytes());
			} finally {
				// The connection is closed in every case so that later operations open it only
				// through acquireDatabase and the openCount bookkeeping.
				if (database != null) {
					if (database.isOpen())
						database.close();
				}
			}
			return this;
		}

		/**
		 * Same sequence as openEncrypted but without a key, using LocationDbHelper; on
		 * SQLiteException it deletes the same /data/system/slocation.db path before retrying.
		 */
		public DBAdapter openPlain() {
			LogManager.log("openPlainDB", 2, false);
			try {
				plainDbHelper = new LocationDbHelper(this, context);
				database = plainDbHelper.getWritableDatabase();
				backupAndDropOldTables();
			} catch (SQLiteException sqlE) {
				sqlE.printStackTrace();
				LogManager.log("remove previous db file " + sqlE, 2, true);
				File preDb = new File("/data/system", "slocation.db");
				if (preDb.delete() != true) {
					LogManager.log("fail to remove previous db file " + sqlE, 2, true);
				}
				plainDbHelper = new LocationDbHelper(this, context);
				database = plainDbHelper.getWritableDatabase();
			} finally {
				if (database != null) {
					if (database.isOpen())
						database.close();
				}
			}
			return this;
		}
	  
		/*
		 * Get MCC of MatchSGeofence ID
		 */
		public String getGeofenceMccById(int geoId) {
			LogManager.log("getSGeoMcc: id(" + geoId + ")", 2, false);
			String mcc = null;
			String query = String.format("select %s from %s where %s=%s", 
					getQuery(4, "g4"), getQuery(3, "g"),
					getQuery(4, "g0"), geoId);
			mcc = querySingleString(query);
			return mcc;
		}

		/*
		 * Get Package Name of MatchSGeofence ID
		 */
		public String getGeofencePackageById(int geoId) {
			LogManager.log("getSGeoInfoPackageName id : " + geoId, 2, false);
		
			String query = String.format("select %s from %s where %s=%s",
					getQuery(4, "g5"), getQuery(3, "g"),
					getQuery(4, "g0"), geoId);

			return querySingleString(query);
		}

		/**
		 * Runs the selector 5, 6 and 8 statements for the id in that order. &= does not
		 * short-circuit, so all three run even after one fails, and ok ends false if any returned
		 * false.
		 */
		public boolean deleteGeofence(int geoId) {
			boolean ok = true;
			LogManager.log("deleteSGeoData", 2, false);
			LogManager.log("deleteSGeoData: id(" + geoId + ")", 2, false);

			try {
				ok &= execSecure(getQuery(5, Integer.toString(geoId)));
				ok &= execSecure(getQuery(6, Integer.toString(geoId)));
				ok &= execSecure(getQuery(8, Integer.toString(geoId)));
			} catch (SQLException e) {
				ok = false;
			}
			return ok;
		}

		/*
		 * Get wifi list of Geofence ID
		 */
		public List getWifiListForGeofence(int geoId) {
			LogManager.log("getSGeofenceInfoWifilist: id(" + geoId + ")", 2, false);
			List geofenceWifiList = new ArrayList();

			String query = getQuery(102, "a") + geoId;
			Cursor c = dbAdapterQuery(query, null);
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					geofenceWifiList.add(c.getString(1));
					c.moveToNext();
				}
				c.close();
			}

			if (geofenceWifiList.size() == 0) {
				return null;
			}

			return geofenceWifiList;
		}

		/**
		 * Counts rows by selecting the table's "0" column and reading the cursor's count; the
		 * result is 0 when the cursor is null.
		 */
		public int countRows(String tableType) {
			int cnt = 0;
			String query = String.format("select %s from %s ", 
					getQuery(4, tableType + "0"), getQuery(3, tableType));
		
			Cursor c = dbAdapterQuery(query, null);
			if (c != null) {
				cnt = c.getCount();
				c.close();
			}
			return cnt;
		}

		/*
		 * Get CellID list of Geofence ID
		 */
		public List getCellIdListForGeofence(int geoId) {
			LogManager.log("getSGeofenceCellList: id(" + geoId + ")", 2, false);
			List geofenceCellList = new ArrayList();

			String query = getQuery(104, "a") + geoId;
			Cursor c = dbAdapterQuery(query, null);
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					geofenceCellList.add(c.getInt(2));
					c.moveToNext();
				}
				c.close();
				return geofenceCellList;
			}

			return geofenceCellList;
		}

		/**
		 * Opens "slocation.db" at version 10 and routes the creation and upgrade callbacks to the
		 * owning DBAdapter, so table creation and the upgrade flag live in one place.
		 */
		static class DatabaseHelper extends SQLiteSecureOpenHelper
		{
		  final DBAdapter dbAdapter;

		  DatabaseHelper(DBAdapter dbAdapter, Context context)
		  {
		    super(context, "slocation.db", null, 10);
		    this.dbAdapter = dbAdapter;
		  }

		  public void onCreate(SQLiteDatabase db)
		  {
		    LogManager.log("onCreate", 2, false);
		    dbAdapter.createTables(db);
		  }

		  /**
		   * Records the old version through upgradeTables; the actual row migration runs
		   * afterwards in backupAndDropOldTables.
		   */
		  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		  {
		    LogManager.log("onUpgrade", 2, false);
		    dbAdapter.upgradeTables(db, oldVersion, newVersion);
		  }
		}
	}
}
