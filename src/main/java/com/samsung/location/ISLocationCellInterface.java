/*
 * Declares the calls the location service makes into a cell-based geofence implementation. These
 * cover choosing an init mode, adding, removing and enabling fences by integer id, starting and
 * stopping cell collection per fence, and syncing whole id sets at once. Its Stub attaches itself
 * under the interface descriptor so asInterface can resolve it within the process.
 */
package com.samsung.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The modem's cell geofence interface, handed in by the system.
 */
public interface ISLocationCellInterface extends IInterface {
	void initCellGeofence(int mode) throws RemoteException;
	void addCellGeofence(int geofenceId) throws RemoteException;
	void removeCellGeofence(int geofenceId) throws RemoteException;
	/**
	 * enable is passed as an int, not a boolean.
	 */
	void enableCellGeofence(int geofenceId, int enable) throws RemoteException;
	void startCollectCell(int geofenceId) throws RemoteException;
	void stopCollectCell(int geofenceId) throws RemoteException;
	/**
	 * The pending and enabled ids arrive as two separate arrays, each paired with its own count
	 * argument.
	 */
	void syncCellGeofence(int[] pending, int pendingCount, int[] enabled, int enabledCount) throws RemoteException;

	/** The implementing side, in the caller's process. */
	abstract class Stub extends Binder implements ISLocationCellInterface {
		private static final String DESCRIPTOR = "com.samsung.location.ISLocationCellInterface";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISLocationCellInterface asInterface(IBinder binder) {
			return binder == null ? null : (ISLocationCellInterface) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
