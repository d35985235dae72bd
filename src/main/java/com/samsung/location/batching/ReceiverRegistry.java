package com.samsung.location.batching;

import android.location.Location;
import android.os.RemoteException;

import com.samsung.location.ISLocationListener;
import com.samsung.location.lib.LocationConstants;
import com.samsung.location.lib.LogManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Single registry of location receivers keyed by integer id. updateRecords is the list walked for
 * delivery, period lookup and removal, and receiverRecords is kept alongside it. Both change and
 * are walked under the registry's lock, since deliveries and client deaths come on binder threads.
 */
public class ReceiverRegistry {
	private static ReceiverRegistry instance = null;
	
	private final ArrayList receiverRecords = new ArrayList();
	final ArrayList updateRecords = new ArrayList();
	private FusedCallback callback = null;
	
	private ReceiverRegistry() {
	
	}
	
	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static ReceiverRegistry getInstance() {
		if (instance != null) {
			return instance;
		} else {
			instance = new ReceiverRegistry();
			return instance;
		}
	}
	
	/**
	 * A null listener detaches the current one, so a listener must already be set. A non-null
	 * listener is attached only when none is set. Returns false if another listener is present or
	 * linkToDeath throws.
	 */
	private boolean attachListener(ReceiverRecord receiver,
			ISLocationListener listener) {
		
		boolean result = true;
		if (listener == null) {
			// Unlink before clearing, because once the field is null the binder can no longer be
			// reached.
			receiver.getListener().asBinder().unlinkToDeath(receiver, 0);
			
			receiver.setListener(null);
			LogManager.log("LocationListener set to null", LogManager.LEVEL_ERROR, true);
			
		} else if (receiver.getListener() == null) {
			try {
				receiver.setListener(listener);
				
				// Register for notifications if listener dies.
				receiver.getListener().asBinder()
						.linkToDeath(receiver, 0);
				LogManager.log("setLocationListener OK", LogManager.LEVEL_DEBUG, true);
				
			} catch (RemoteException e) {
				LogManager.log("linkToDeath failed:" + e.toString(), LogManager.LEVEL_ERROR, true);
				result = false;
			}
		} else {
			LogManager.log("setLocationListener Fail : Already other listener is registered", LogManager.LEVEL_DEBUG, true);
			result = false;
		}
		
		return result;
	}
	
	/**
	 * setCallback must have been called before any receiver dies or fails delivery, since callback
	 * is used without a null check.
	 */
	void releaseId(int id) {
		callback.onResult(Integer.valueOf(id));
	}
	
	/**
	 * Each dead receiver is unlinked and its id handed back through the callback, which stops its
	 * batch while the receiver is still listed; then it is dropped from both lists.
	 */
	private void disposeReceivers(List deadReceivers) {
		if (!deadReceivers.isEmpty()) {
			int i = deadReceivers.size() - 1;
			for (; i >= 0; i--) {
				ReceiverRecord deadReceiver = (ReceiverRecord) deadReceivers.get(i);
				receiverRecords.remove(deadReceiver);
				deadReceiver.getListener().asBinder().unlinkToDeath(deadReceiver, 0);
				releaseId(deadReceiver.getId());
				deadReceiver.getUpdateRecord().remove();
			}
		}
	}
	
	/**
	 * Returns the smallest positive id not in idArray. Checking up to size + 1 always finds a gap,
	 * e.g. [1, 2, 4] gives 3 and [1, 2, 3] gives 4. contains(i) boxes i to Integer, so the list
	 * must hold Integer values to match.
	 */
	public int generateId(List idArray) {
		int i = 1;
		if (idArray != null) {
			for (; i <= idArray.size() + 1; ++i) {
				if (!idArray.contains(i)) {
					LogManager.log("generateNewID : return id is " + i, LogManager.LEVEL_ERROR, false);
					return i;
				}
			}
			return -1;
		}
		else {
			LogManager.log("generateNewID : idArray is empty so return id is " + i, LogManager.LEVEL_ERROR, false);
			return i;
		}
	}
	
	/**
	 * Updates every receiver with this id, and does nothing if the id is not registered.
	 */
	public synchronized void setPeriod(int id, int period)
	{
		Iterator it2 = updateRecords.iterator();
		while (it2.hasNext()) {
			UpdateRecord r = (UpdateRecord) it2.next();
			ReceiverRecord receivingRecord = r.getReceiver();
			if(receivingRecord.getId() == id)
			{
				receivingRecord.setPeriod(period);
				LogManager.log("setPeriod ID = " + id + " / period = " + period, LogManager.LEVEL_DEBUG, true);
			}
		}
	}
	
	/**
	 * Failed receivers are collected first and disposed after the loop. Removing from
	 * updateRecords while iterating it would throw ConcurrentModificationException.
	 */
	public synchronized void dispatchLocations(Location[] locations) {
		
		ArrayList deadReceivers = new ArrayList();
		
		// Deliver to every receiver and collect those whose delivery failed
		Iterator it = updateRecords.iterator();
		while (it.hasNext()) {
			UpdateRecord r = (UpdateRecord) it.next();
			ReceiverRecord receivingRecord = r.getReceiver();
			
			boolean result = receivingRecord.deliverLocations(locations);
			
			if (!result) {
				deadReceivers.add(receivingRecord);
			}
	    }
		disposeReceivers(deadReceivers);
	}
	
	/**
	 * Returns false when the id is not registered. Unlike disposal after a failure, this path does
	 * not report the id to the callback.
	 */
	public synchronized boolean removeReceiver(int id) {
		
		LogManager.log("removeReceiver ID = " + id, LogManager.LEVEL_DEBUG, true);
		
		ReceiverRecord r = null;
		
		Iterator it2 = updateRecords.iterator();
		while (it2.hasNext()) {
			UpdateRecord receiver = (UpdateRecord) it2.next();
			ReceiverRecord receivingRecord = receiver.getReceiver();
			if(receivingRecord != null && receivingRecord.getId() == id) {
				r = receivingRecord;
				break;
			}
		}
		
		if (r != null) {
			attachListener(r, null);
			receiverRecords.remove(r);
			r.getUpdateRecord().remove();
			
			LogManager.log("removeReceiver : disposeLocked", LogManager.LEVEL_DEBUG, true);
			return true;
		}
		else {
			LogManager.log("removeReceiver : receiver is null", LogManager.LEVEL_DEBUG, true);
			return false;
		}
	}
	
	/**
	 * Rejects an id that is already registered, and a listener that is null or cannot be linked,
	 * whose record is dropped again.
	 */
	public synchronized boolean addLocationReceiver(int id, ISLocationListener listener, int period) {
		
		LogManager.log("addLocationReceiver", LogManager.LEVEL_DEBUG, true);
		
		Iterator it2 = updateRecords.iterator();
		while (it2.hasNext()) {
			UpdateRecord r = (UpdateRecord) it2.next();
			if(r.getReceiver().getId() == id) {
				LogManager.log("already exsit record!", LogManager.LEVEL_DEBUG, true);
				return false;
			}
		}
		
		boolean result = true;
		
		ReceiverRecord oldReceiver = new ReceiverRecord(this, id);

		receiverRecords.add(oldReceiver);
		
		if(oldReceiver.getUpdateRecord() != null) {
			(oldReceiver.getUpdateRecord()).remove();
		}
		
		// The UpdateRecord constructor adds itself to updateRecords, so the receiver is listed
		// from this point on.
		UpdateRecord newUpdateRecord = new UpdateRecord(this, oldReceiver);
		oldReceiver.setUpdateRecord(newUpdateRecord);
		result = listener != null && attachListener (oldReceiver, listener);
		// The period is stored only when the listener attached. Otherwise the record is dropped.
		if (result) {
			result = true;
			oldReceiver.setPeriod(period);
		} else {
			result = false;
			receiverRecords.remove(oldReceiver);
			newUpdateRecord.remove();
		}
		
		return result;
	}
	
	/**
	 * Only the first callback is accepted. Later calls return false and keep the existing one.
	 */
	public boolean setCallback(FusedCallback newcallback) {
		boolean result = true;
		if(callback != null) {
			result = false;
		} else {
			callback = newcallback;
		}
		
		return result;
	}
	
	/**
	 * Returns -1 when no receivers exist. Otherwise it returns the smallest period, e.g. periods
	 * 5000 and 1000 give 1000.
	 */
	public synchronized int getMinPeriod() {
		int min = -1;
		if(updateRecords.size() != 0) {
			Iterator it = updateRecords.iterator();
			while (it.hasNext()) {
				UpdateRecord r = (UpdateRecord) it.next();
				ReceiverRecord receivingRecord = r.getReceiver();
				if(min == -1) {
					min = receivingRecord.getPeriod();
				}
				else {
					min = Math.min(min, receivingRecord.getPeriod());
				}
			}
		}
		
		return min;
	}
}
