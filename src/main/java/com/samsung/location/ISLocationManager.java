/*
 * Declares the service's binder contract in three groups. Clients add, start, stop, sync and
 * remove geofences by integer id, and ask for current, single, tracked, point-of-interest and
 * batched locations. The system hands in hardware handles through the set methods and calls
 * systemReady. The report methods are the way back for hardware events, from GPS geofence add,
 * pause, resume and remove results to transitions, cell geofence detections and failures, and
 * batches of fused-hardware fixes. Requests tied to a PendingIntent are removed with that same
 * intent, and listener-based ones with that listener.
 */
package com.samsung.location;

import android.app.PendingIntent;
import android.hardware.location.IFusedLocationHardware;
import android.location.IGpsGeofenceHardware;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The service's binder interface: geofences, current and single locations, batching, and the
 * reports of the hardware that the system hands in.
 */
public interface ISLocationManager extends IInterface {
	int addGeofence(SLocationParameter lParam) throws RemoteException;
	boolean checkPassiveLocation() throws RemoteException;
	int removeCurrentLocation(int requestId) throws RemoteException;
	int removeGeofence(int geofenceId) throws RemoteException;
	int removeLocation(ISLocationListener listener) throws RemoteException;
	int removeSingleLocation(PendingIntent intent) throws RemoteException;
	/**
	 * The cell interface set through setGeofenceCellInterface sends its results back through these
	 * two reports, keyed by geofence id.
	 */
	void reportCellGeofenceDetected(int geofenceId, int status) throws RemoteException;
	void reportCellGeofenceRequestFail(int geofenceId) throws RemoteException;
	void reportFlpHardwareLocation(Location[] locations) throws RemoteException;
	void reportGpsGeofenceAddStatus(int geofenceId, int status) throws RemoteException;
	void reportGpsGeofencePauseStatus(int geofenceId, int status) throws RemoteException;
	void reportGpsGeofenceRemoveStatus(int geofenceId, int status) throws RemoteException;
	void reportGpsGeofenceResumeStatus(int geofenceId, int status) throws RemoteException;
	/**
	 * The position arrives as separate primitive fields rather than as a Location object.
	 */
	void reportGpsGeofenceStatus(int status, int flags, double latitude, double longitude, double altitude,
		float speed, float bearing, float accuracy, long timestamp) throws RemoteException;
	/**
	 * Carries the position as loose primitives like the status report, plus the transition value
	 * and its own timestamp.
	 */
	void reportGpsGeofenceTransition(int geofenceId, int flags, double latitude, double longitude, double altitude,
		float speed, float bearing, float accuracy, long timestamp, int transition, long timestampOfTransition)
		throws RemoteException;
	int requestBatchOfLocations() throws RemoteException;
	int requestCurrentLocation(ISCurrentLocListener listener) throws RemoteException;
	int requestLocation(boolean isGPSProvider, boolean isHighAccuracy, ISLocationListener listener)
		throws RemoteException;
	/**
	 * Latitudes and longitudes come as two separate arrays, not as point objects.
	 */
	int requestLocationToPoi(double[] latitude, double[] longitude, PendingIntent intent) throws RemoteException;
	int requestSingleLocation(int strategy, int angleRange, int provider, boolean powerSave, PendingIntent intent)
		throws RemoteException;
	void setFusedLocationHardware(IFusedLocationHardware fusedLocationHardware) throws RemoteException;
	void setGeofenceCellInterface(ISLocationCellInterface cellInterface) throws RemoteException;
	void setGpsGeofenceHardware(IGpsGeofenceHardware gpsGeofenceHardware) throws RemoteException;
	/**
	 * startGeofence and stopGeofence both take the intent, so the stop call can name the
	 * registration that the start call made.
	 */
	int startGeofence(int geofenceId, PendingIntent intent) throws RemoteException;
	int startLocationBatching(int packageId, ISLocationListener listener) throws RemoteException;
	int stopGeofence(int geofenceId, PendingIntent intent) throws RemoteException;
	int stopLocationBatching(int packageId) throws RemoteException;
	int syncGeofence(int[] geofenceIds) throws RemoteException;
	/**
	 * Takes no arguments and returns nothing; it only signals readiness.
	 */
	void systemReady() throws RemoteException;
	int updateBatchingOptions(int updateMask, int options) throws RemoteException;

	/** The service side, in the caller's process. */
	abstract class Stub extends Binder implements ISLocationManager {
		private static final String DESCRIPTOR = "com.samsung.location.ISLocationManager";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISLocationManager asInterface(IBinder binder) {
			return binder == null ? null : (ISLocationManager) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
