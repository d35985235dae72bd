/*
 * Declares the two client callbacks for location delivery. One carries a fix together with its
 * Address and an array of place names, and the other carries a whole array of fixes at once. The
 * Stub registers under its descriptor so asInterface can find it in the process.
 */
package com.samsung.location;

import android.location.Address;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * A client's listener for locations: tracked fixes with their address, and batches.
 */
public interface ISLocationListener extends IInterface {
	void onLocationAvailable(Location[] locations) throws RemoteException;
	void onLocationChanged(Location location, Address address, String[] poiNames) throws RemoteException;

	/** The implementing side, in the caller's process. */
	abstract class Stub extends Binder implements ISLocationListener {
		private static final String DESCRIPTOR = "com.samsung.location.ISLocationListener";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISLocationListener asInterface(IBinder binder) {
			return binder == null ? null : (ISLocationListener) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
