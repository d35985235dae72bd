package com.samsung.location.lib;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

public class NativeManager {
	
	private static final NativeManager instance = new NativeManager();
	private static Context appContext = null;
	private boolean initialized = false;
	private final static String LIB_PATH_64 = "/system/lib64/slocation";
	private final static String LIB_PATH_32 = "/system/lib/slocation";
	
	private NativeManager() {}
	
	public static NativeManager getInstance() {
		return instance;
	}
	
	/**
	 * Only the first call that sees no stored context loads the library. Later calls return the
	 * instance and ignore their context; after a failed load, the next call tries again.
	 */
	public static NativeManager getInstance(Context context) {
		if (appContext != null) {
			return instance;
		} else {
			appContext = context;
			try {
				int sdkInt = Build.VERSION.SDK_INT;
				// Build.SUPPORTED_64_BIT_ABIS exists from API 21, so older releases go straight to
				// the 32-bit path.
				if (sdkInt < 21)
					System.load(LIB_PATH_32+"/libsgeo.so");
				else {
					if (Build.SUPPORTED_64_BIT_ABIS.length > 0)
						System.load(LIB_PATH_64+"/libsgeo.so");
					else
						System.load(LIB_PATH_32+"/libsgeo.so");
				}
			} catch (Exception | UnsatisfiedLinkError e) {
				LogManager.log(e.toString(), LogManager.LEVEL_ERROR, true);
				appContext = null;
			}
				
			return instance;
		}
	}
	
	private native String native_get();
	private native String native_getw(int index, String key);
	private native void native_init(int[] bssidIndex, int[] bssidValue);
	private native String native_getc();
	
	
	public String getValueFor(int index, String key){
		return native_getw(index, key);
	}
	
	public String getConfig() {
		return native_getc();
	}
	
	/**
	 * Runs at most once. The flag is set before the native call and cleared only if native_init
	 * fails, also when the library is not loaded, which allows another attempt.
	 */
	public void init(Context context) {
		if (context == null) {
			LogManager.log("Context is NULL", LogManager.LEVEL_ERROR, true);
			
		} else if (initialized == false) {
			initialized = true;
			int[] bssidIndex = new int[6];
			int[] bssidValue = new int[6];
			WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (mWifiManager == null) {
				LogManager.log("fail to get WifiManager", LogManager.LEVEL_ERROR, true);
				
			} else if (mWifiManager.getConnectionInfo() == null) {
				LogManager.log("fail to get WifiManager getConnectionInfo", LogManager.LEVEL_ERROR, true);
			} else {
				String bssid = mWifiManager.getConnectionInfo().getMacAddress();
				
				if (bssid == null) {
					// With no address available, the values are simply 0 to 5.
					for (int i = 0; i < 6; i++) {
						bssidIndex[i] = i;
						bssidValue[i] = i;
					}
				} else {
					// Expects six colon-separated hex octets, e.g. "0a" parses to 10 and "1b" to
					// 27.
					String[] bssidBytes = bssid.split(":");
					for (int i = 0; i < 6; i++) {
						bssidIndex[i] = i;
						bssidValue[i] = Integer.parseInt(bssidBytes[i], 16);
					}

				} try {
					native_init(bssidIndex, bssidValue);
				} catch (Exception | UnsatisfiedLinkError e) {
					initialized = false;
					LogManager.log("Failed to init libslocation", LogManager.LEVEL_ERROR, true);
				}
			}
		}
	}
	
	public String getValue() {
		return native_get();
	}
}
