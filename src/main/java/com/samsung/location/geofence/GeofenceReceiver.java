package com.samsung.location.geofence;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.samsung.location.lib.CellState;
import com.samsung.location.lib.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class GeofenceReceiver.
 */
class GeofenceReceiver implements PendingIntent.OnFinished, IBinder.DeathRecipient {

	/** The id. */
	int id;


	/** The type. */
	int type;

	/** The state. */
	GeofenceState state;

	/** The manager. */
	final GeofenceReceiverManager manager;

	/** The status. */
	private int status;
	String keyName;

	/** The holder. */
	private ReceiverHolder holder;

	/** The pending intent. */
	private PendingIntent pendingIntent;
	
	/** The pid. */
	private int pid;
	
	/** The uid. */
	private int uid;
	
	/** The package name. */
	private String packageName;

	/**
	 * Instantiates a new geofence receiver.
	 *
	 * @param manager the manager
	 * @param type the type
	 * @param id the id
	 * @param data the data
	 */
	GeofenceReceiver(GeofenceReceiverManager manager, int type,  int id, LocationData data){
		// Defaults are set first, then the state is built, then id and type come from the
		// arguments.
		this.id=-1;
		this.status = 0;
		this.keyName = null;
		this.pendingIntent=null;
		this.pid=-1;
		this.uid=-1;
		this.packageName=null;
		state = new GeofenceState(manager, data);
		this.id= id;
		this.type= type;
		this.manager = manager;
	}

	/**
	 * Sets the client info.
	 *
	 * @param pid the pid
	 * @param uid the uid
	 * @param packageName the package name
	 */
	public void setClientInfo(int pid, int uid, String packageName) {
		this.pid=pid;
		this.uid=uid;
		this.packageName=packageName;
	}

	/**
	 * Set PendingIntent 
	 * @param pendingIntent
	 */
	public void setPendingIntent(PendingIntent pendingIntent){
		this.pendingIntent=pendingIntent;
	}

	/**
	 * Sets the location data.
	 *
	 * @param data the new location data
	 */
	public void setLocationData(LocationData data){
		// A new state drops direction, Wi-Fi, cell and distance tracking.
		this.state= new GeofenceState(manager ,data);
	}

	/**
	 * Sets the holder.
	 *
	 * @param holder the new holder
	 */
	public void setHolder(ReceiverHolder holder) {
		this.holder=holder;
	}

	/**
	 * Handle wifi scan results.
	 *
	 * @param list_for_checking the list for checking
	 */
	public void handleWifiScanResults(List list_for_checking) {
		state.handleWifiScanResult(list_for_checking, this);
	}
	
	/**
	 * Resume.
	 *
	 * @return true, if successful
	 */
	public boolean resume() {
		// Status 3 clears the direction and sends transition 0. The status becomes 4 only if that
		// is delivered; a failure returns before the Wi-Fi revert below.
		if (status == 3) {
			state.setDirection(0);
			if (!callGeofenceDetected(0, null)) {
				return false;
			}
			status = 4;
		}
		// A pending Wi-Fi change is undone.
		if(state.wifiChanged){
			LogManager.log("id: "+id+ "prevWifiDirection : " + state.prevWifiState, 4, false);
			state.wifiState = state.prevWifiState;
			state.wifiChanged = false;
		}
		return true;
	}

	/**
	 * Handle cell notification.
	 *
	 * @param status the status
	 * @return true, if successful
	 */
	public boolean handleCellNotification(int status) {
		return state.handleCellNotification(status, this);
	}

	/**
	 * Handle gps notification.
	 *
	 * @param id the id
	 * @param status the status
	 * @return true, if successful
	 */
	public boolean handleGpsNotification(int id, int status) {
		return state.handleGpsNotification(id, status, this);
	}

	/**
	 * Call geofence detected.
	 *
	 * @param transition the transition
	 * @param status the status
	 * @return true, if successful
	 */
	public boolean callGeofenceDetected(int transition, Object status) {
		int accuracy=-1;
		Location objectStatus=null;
		LogManager.log("callGeofenceDetected "+id, 2, false);
		if(status!=null)
		{
		    if(status instanceof Location){
		        objectStatus = (Location) status;
                // The provider string must parse as an integer, or Integer.valueOf throws
                // NumberFormatException. It is reused as the accuracy code, and code 2 becomes 5
                // while a Wi-Fi change is pending.
                accuracy = Integer.valueOf(objectStatus.getProvider());
		        if(accuracy == 2 && state.wifiChanged)
		            accuracy = 5;
            }else if(status instanceof Integer){
		        accuracy = (Integer) (status);
            }
		}
		// Type 1 learns the SSID on the first enter. If none is connected, keyName stays null and
		// the next enter tries again.
		if (type == 1 && transition == 1 && keyName == null) {
			keyName = manager.locationTracker.getCurrentMcc();
			if (keyName != null) {
				GeofenceReceiverManager.secureDbManager.updateCurrentMcc(id, keyName);
			}
		}
		if(pendingIntent!=null){
			LogManager.log("geofence id ("+id+") detected : "+transition, 2, true);

			Intent eventIntent = new Intent();
			eventIntent.putExtra("transition",
					transition);

			// This is null when status was an Integer or null.
			eventIntent.putExtra("location",
					objectStatus);
			try{
				pendingIntent.send(manager.context,0, eventIntent, this, null);
				// Transition 10 is sent but not recorded.
				if(transition != 10)
					manager.addReceiverRecord(transition, accuracy, this);
			}catch(PendingIntent.CanceledException ex) {
				LogManager.log("onGeofenceDetected got exception"+ex, 2, true);
				return false;
			}

		}else{
			// Without a pending intent, a receiver above status 2 is removed and reported removed.
			// True is returned either way.
			if(this.status > 2){
				LogManager.log("pending intent is null!!", 5, true);
				List<GeofenceReceiver> receiverList = new ArrayList<GeofenceReceiver>();
				receiverList.add(this);
				manager.removeReceivers(receiverList);
				manager.notifyRemoved(id);
			}
		}
		return true;
	}

	/**
	 * Handle location.
	 *
	 * @param location the location
	 * @return true, if successful
	 */
	public boolean handleLocation(Location location){
		return state.handleLocation(location, this);
	}

	/**
	 * Handle cell location.
	 *
	 * @param cell the cell
	 * @return true, if successful
	 */
	public boolean handleCellLocation(CellState cell){
		return state.handleCellLocation(cell, this);
	}

	/**
	 * Handle wifi connection.
	 *
	 * @param ssid the ssid
	 * @return true, if successful
	 */
	public boolean handleWifiConnection(String ssid) {
		return state.handleWifiConnection(ssid, this);

		}

    public boolean handleBtList(List list) {
        return state.handleBtList(list, this);
    }

    public void handleWifiGeofenceScan(List apList){
        // Scan results are used only at status 3 or above.
        if(status >= 3){
            state.handleWifiScanResultForWifiGeofence(apList, this);
        }
    }

    public boolean handleStart() {
		return state.handleStart(this);
	}
	
	/**
	 * Handle cell failure.
	 *
	 * @param id the id
	 * @return true, if successful
	 */
	public boolean handleCellFailure(int id) {
		return state.handleCellFailure(id, this);
	}

	/**
	 * Handle start location.
	 *
	 * @param location the location
	 * @return true, if successful
	 */
	public boolean handleStartLocation(Location location) {
		return state.handleStartLocation(location, this);
	}
	
	/* (non-Javadoc)
	 * @see android.os.IBinder.DeathRecipient#binderDied()
	 */
	@Override
	public void binderDied() {

		LogManager.log("SGeofence listener died : " + id, 5,
				false);
		// setHolder must have been called before the binder dies.
		this.holder.remove();
		manager.notifyRemoved(id);
	}
	
	/**
	 * Gets the pending intent.
	 *
	 * @return the pending intent
	 */
	public PendingIntent getPendingIntent() {
		return pendingIntent;
	}

	/* (non-Javadoc)
	 * @see android.app.PendingIntent.OnFinished#onSendFinished(android.app.PendingIntent, android.content.Intent, int, java.lang.String, android.os.Bundle)
	 */
	@Override
	public void onSendFinished(PendingIntent pendingIntent, Intent intent,
			int resultCode, String resultData, Bundle resultExtras) {
        LogManager.log("PendingIntent onSendFinished id:"+id, 2, true);
	}

	/**
	 * Handle gps status.
	 *
	 * @param cmd the cmd
	 * @return true, if successful
	 */
	public boolean handleGpsStatus(int cmd){
		return state.handleGpsStatus(cmd, this);
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public int getId(){
		return id;
	}

	/**
	 * Sets the status.
	 *
	 * @param status the new status
	 */
	public void setStatus(int status){
		// activeMccCount counts receivers at status 3 or above. It goes up only when crossing from
		// below 3 to 3, and down only when falling below 3 from 3 or above, which also resets the
		// state.
		if(status == 3){
			state.name = LogManager.getCurrentTimestamp();
			if(this.status < 3){
				manager.activeMccCount++;
				LogManager.log("increment geopoint client count "+manager.activeMccCount, 2, false);
			}
		}
		if(status < 3 && this.status >= 3){
			manager.activeMccCount--;
			LogManager.log("decrement geopoint client count "+manager.activeMccCount, 2, false);
			state.reset();
		}
		this.status = status;
	}

	/**
	 * Gets the state.
	 *
	 * @return the state
	 */
	public GeofenceState getState(){
		return state;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o){
		if ((o != null) && (o instanceof GeofenceReceiver)) {
			GeofenceReceiver receiver = (GeofenceReceiver) o;
			// Equality is by id alone, so list lookups match any receiver with the same id.
			if(this.id==receiver.getId()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the data.
	 *
	 * @return the data
	 */
	public LocationData getData(){
		return state.data;
	}

	/**
	 * Gets the holder.
	 *
	 * @return the holder
	 */
	public ReceiverHolder getHolder() {
		return holder;
	}

	/**
	 * Gets the status.
	 *
	 * @return the status
	 */
	public int getStatus(){
		return status;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public int getType(){
		return type;
	}

	/**
	 * Gets the uid.
	 *
	 * @return the uid
	 */
	public int getUid(){
		return uid;
	}

	/**
	 * Check cell available.
	 *
	 * @return true, if successful
	 */
	public boolean checkCellAvailable(){
		// This is true only when the receiver is not excluded, has exited, has stored cells and is
		// outside the cell area.
		if(manager.excludedIds.contains(id)){
            LogManager.log("checkCellAvailable "+id+" blacklist", 2, false);
            return false;
        }else if(state.getDirection() != 2){
            LogManager.log(id+" : this client not exited yet", 2, false);
			return false;
		}else if(GeofenceReceiverManager.secureDbManager.getCellDbExist(id) == 0){
            LogManager.log(id+" : this client does not have any cell data", 2, false);
            return false;
        }else if(state.getLastStatus()!= 2){
            LogManager.log(id+" : this client is in cell area", 2, false);
            return false;
        }
        return true;
	}

	/**
	 * Check wifi session.
	 *
	 * @return true, if successful
	 */
	public boolean checkWifiSession(){
		if(manager.excludedIds.contains(id)){
            LogManager.log("checkWifiSession "+id+" blacklist", 2, false);
            return false;
        }
        List apList = GeofenceReceiverManager.secureDbManager.getWifiList(id);
        // A non-null list counts even when it is empty.
        if(apList != null)
            return true;

		return false;
	}
	
	/**
	 * Update status.
	 *
	 * @return true, if successful
	 */
	public boolean updateStatus(){
		int clientStatus = manager.locationTracker.checkLocationPermission(pid, uid);
		boolean result = true;
		// Any client status other than 2 suspends the receiver; status 2 resumes it.
		if(clientStatus != 2) {
			if(status == 1){
                LogManager.log(
                        "this client already suspended.", 2,
                        false);
            }else if(status == 2){
                LogManager.log(
                        "id "+id+" get status none.", 2,
                        false);
                setStatus(0);
            }else if(status >= 3) {
                LogManager.log(
                        "id "+id+" get suspended.", 2,
                        false);
                // Order matters here. setStatus(1) resets the state, which clears the direction,
                // so handleStart always reports an exit, with accuracy code 200.
                setStatus(1);
                result = handleStart();
                manager.notifyStatus(id, false);
            }
		}else {
			// A receiver at status 0 is left unchanged.
			if(status >= 3){
                LogManager.log(
                        "this client already running.", 2,
                        false);
            }else if(status == 1) {
                LogManager.log("release id "+id+" !!", 2,
                        false);
                setStatus(3);
                manager.notifyStatus(id, true);
            }
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String printable = "";
		printable += "mUpdateRecord: "+holder;
		return printable;
	}
}
