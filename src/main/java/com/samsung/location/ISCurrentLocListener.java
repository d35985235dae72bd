/*
 * Declares a one-method callback through which a client receives a single Location. Its
 * Binder-based Stub registers itself under its descriptor string so that asInterface can find the
 * same object again inside the process.
 */
package com.samsung.location;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * A client's listener for the current location.
 */
public interface ISCurrentLocListener extends IInterface {
	void onCurrentLocation(Location location) throws RemoteException;

	/** The implementing side, in the caller's process. */
	abstract class Stub extends Binder implements ISCurrentLocListener {
		private static final String DESCRIPTOR = "com.samsung.location.ISCurrentLocListener";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISCurrentLocListener asInterface(IBinder binder) {
			// A null binder gives null before any lookup; otherwise queryLocalInterface returns
			// whatever attachInterface stored for this descriptor.
			return binder == null ? null : (ISCurrentLocListener) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
