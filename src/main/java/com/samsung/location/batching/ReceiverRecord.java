package com.samsung.location.batching;

import android.location.Location;
import android.os.IBinder;

import com.samsung.location.ISLocationListener;
import com.samsung.location.lib.LocationConstants;
import com.samsung.location.lib.LogManager;

/**
 * One record per registered id. It also serves as the death recipient for its listener's binder,
 * so the registry can drop it when the client process dies.
 */
class ReceiverRecord implements IBinder.DeathRecipient {

	private UpdateRecord updateRecord;
	private ISLocationListener listener;
	final ReceiverRegistry manager;
	private int id = -1;
	private int period =-1;
	
	ReceiverRecord(ReceiverRegistry _manager, int _id) {
		listener = null;
		manager = _manager;
		id =_id;
	}
	
	/**
	 * @return the updateRecord
	 */
	public UpdateRecord getUpdateRecord() {
		return updateRecord;
	}
	
	public void setPeriod(int _period){
		period = _period;
	}
	
	public void setListener(ISLocationListener _listener){
		listener = _listener;
	}
	
	public void setUpdateRecord(UpdateRecord _updateRecord){
		updateRecord = _updateRecord;
	}
	
	/**
	 * Any exception, including one from a null listener, counts as failure. The registry disposes
	 * receivers that return false.
	 */
	public boolean deliverLocations(Location[] locations) {
		
		boolean result = false;
		try {
			listener.onLocationAvailable(locations);
			result = true;
		}catch (Exception e) {
			// delivery failed; the receiver is treated as dead
		}
		return result;
	}

	public ISLocationListener getListener() {
		return listener;
	}
	
	/**
	 * Releases its id through the registry's callback, which stops its batch while the record is
	 * still listed, then removes the record from the update list. Runs under the registry's lock,
	 * since it comes on a binder thread while deliveries may be walking the list.
	 */
	@Override
	public void binderDied() {
		synchronized (manager) {
			LogManager.log("SFusedLocation client died : " + id, LogManager.LEVEL_ERROR, true);
			
			getListener().asBinder().unlinkToDeath(this, 0);
			
			manager.releaseId(id);
			updateRecord.remove();
		}
	}
	
	public int getId() {
		return id;
	}
	
	public int getPeriod() {
		return period;
	}
}
