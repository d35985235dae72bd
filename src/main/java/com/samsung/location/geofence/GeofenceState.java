/*
 * Tracks where one client stands relative to a single geofence and turns GPS fixes, cell changes,
 * Wi-Fi and Bluetooth matches and hardware geofence notifications into enter (1) and exit (2)
 * transitions. Each handler receives the owning GeofenceReceiver, updates the shared fields
 * direction, lastStatus and wifiState, then reports through receiver.callGeofenceDetected and
 * records through manager.sendEvent. handleWifiScanResult sets wifiChanged and prevWifiState, and
 * handleLocation or handleStartLocation later consume or revert them. The state is rebuilt
 * whenever the receiver's location data changes, and reset when the receiver drops below status 3.
 */
package com.samsung.location.geofence;

import static com.samsung.location.lib.LocationMessageHandler.MSG_GPS_GEOFENCE_STATUS;

import android.location.Location;

import com.samsung.location.lib.CellState;
import com.samsung.location.lib.LocationMessageHandler;
import com.samsung.location.lib.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class GeofenceState.
 */
class GeofenceState {
	
	/** The data. */
	LocationData data;
	
	/** The last distance. */
	float lastDistance;
	
	/** The distance to edge. */
	float distanceToEdge;
	
	/** The wifi changed. */
	boolean wifiChanged;

	/** The max distance. */
	int maxDistance;
	
	/** The min distance. */
	int minDistance;
	
	/** The name. */
	String name;
	
	/**
	 * wifiState holds the direction last inferred from Wi-Fi scans (0 while unknown);
	 * prevWifiState keeps the value before the latest scan so handleLocation and the receiver's
	 * resume can roll a scan-driven change back.
	 */
	int wifiState;
	int prevWifiState;

	/** The wifi list. */
	private List wifiList;
	
	/** The cell ids. */
	List cellIds;

	/** The manager. */
	final GeofenceReceiverManager manager;
	
	/** The last status. */
	private int lastStatus;
	
	/** The direction. */
	private int direction;

	/**
	 * Instantiates a new geofence state.
	 *
	 * @param manager the manager
	 * @param position the position
	 */
	GeofenceState(GeofenceReceiverManager manager, LocationData position){
        // Distances start at Float.MAX_VALUE so that, before any fix, the geofence counts as far
        // from both the point and its edge.
        this.name="";
		this.wifiList = null;
		this.cellIds = new ArrayList();
		this.direction = 0;
		this.lastStatus = 0;
		this.wifiState = 0;
		this.prevWifiState = 0;
		this.distanceToEdge = Float.MAX_VALUE;
		this.lastDistance = Float.MAX_VALUE;
		this.wifiChanged = false;
		this.minDistance = -1;
		this.maxDistance = -1;
		this.manager = manager;
		this.data = position;
		
		// Type 1 geofences get a hysteresis band around the stored accuracy radius. With accuracy
		// 300, min = max(250,100) = 250 and max = max(300,200)+50 = 350. With accuracy 80, min =
		// 100 and max = 250. Other types keep -1 for both, so handleLocation treats any positive
		// distance as outside.
		if(this.data != null && this.data.getType() == 1){
		    this.minDistance = Math.max(this.data.getAccuracy() - 50, 100);
		    this.maxDistance = Math.max(this.data.getAccuracy(), 200) + 50;
        }

	}

	/**
	 * Distance to.
	 *
	 * @param location the location
	 * @return the float
	 */
	float distanceTo(Location location) {
		// distanceBetween writes the great-circle distance in meters into result[0]; data must be
		// non-null here.
		float[] arrayOfFloat = new float[1];
		Location.distanceBetween(location.getLatitude(),
				location.getLongitude(), this.data.getLatitude(),
				this.data.getLongitude(), arrayOfFloat);
		return arrayOfFloat[0];
	}

	/**
	 * Reset.
	 */
	void reset() {
		// Same values as the constructor; wifiChanged, cellIds and name are left untouched.
		this.lastDistance = 3.4028235E+38F;
		this.distanceToEdge = 3.4028235E+38F;
		this.direction = 0;
		this.lastStatus = 0;
		this.wifiState = 0;
		this.prevWifiState = 0;
	}

	/**
	 * Sets the distance.
	 *
	 * @param distance the new distance
	 */
	void setDistance(float distance) {
		// distanceToEdge is the margin before a transition could fire: while inside it is
		// maxDistance minus distance, while outside distance minus minDistance. With max 350 and a
		// fix at 300 m it becomes 50. At direction 0 it keeps its old value.
		this.lastDistance = distance;
		if (this.direction == 1)
			this.distanceToEdge = (this.maxDistance - distance);
		else if (this.direction == 2)
			this.distanceToEdge = (distance - this.minDistance);
		
		LogManager.log("setDistance :" +this.distanceToEdge, 2, false);
	}

	/**
	 * Sets the direction.
	 *
	 * @param direction the new direction
	 */
	void setDirection(int direction) {
		// Only an enter forces lastStatus to 1; an exit leaves it, so the cell-derived status
		// survives until handleCellNotification or handleCellLocation changes it.
		if (direction == 1)
			lastStatus = 1;
		this.direction = direction;
	}

	/**
	 * Adds the cell id.
	 *
	 * @param id the id
	 * @param cellState the cell state
	 */
	void addCellId(int id, CellState cellState) {
		// Cell ids are kept once each; a repeat is neither stored again nor written to the
		// database.
		if (!cellIds.contains(cellState.getCellId())) {

		    LogManager.log(String.format("collect new cellid : [%d]",cellState.getCellId()), 2, false);
            cellIds.add(cellState.getCellId());
            GeofenceReceiverManager.secureDbManager.putGeofenceCellInfo(id, cellState.getAreaCode(), cellState.getCellId());

        } else
            LogManager.log("addCellId : already contain cellId", 2, false);

		// The check is for exactly 3, so the database flag is written when the third distinct id
		// arrives and also on any later repeat while the list still holds 3.
		if(cellIds.size() == 3) {
		    GeofenceReceiverManager.secureDbManager.putGeofenceCellDbInfo(id, 1);
            LogManager
                    .log("confirm ap cell db exist", 2, false);
        }

	}

	/**
	 * Handle gps notification.
	 *
	 * @param id the id
	 * @param status the status
	 * @param receiver the receiver
	 * @return true, if successful
	 */
	boolean handleGpsNotification(int id, int status, GeofenceReceiver receiver){
		LogManager.log("handleGpsNotification ID = " + id + " / status = "
				+ status, 4, false);
		boolean result = true;
		int event = 0;
		if (status == 1) {
			event = 6;
            if (GeofenceReceiverManager.verbose)
				result = receiver.callGeofenceDetected(event, null);

		} else if (status == 2) {
			event = 7;
            if (GeofenceReceiverManager.verbose)
                result = receiver.callGeofenceDetected(event, null);

		}
		// Compares the hardware status with the tracked direction only once a direction is known;
		// on disagreement it posts a geofence-status message with arg1 1.
		if((direction != 0)&&(status != direction)){
			LogManager.log("hw geofence transition mismatch!!", 4, true);
			LocationMessageHandler messageHandler = LocationMessageHandler.getInstance();
			messageHandler.sendMessage(messageHandler.obtainMessage(MSG_GPS_GEOFENCE_STATUS, 1, 0, null));
		}

		// result can only be false when verbose forwarding was attempted and failed.
		if (!result) {
			LogManager.log(
					"RemoteException calling onGeoFenceDetected on " + receiver,
					4, false);
			return false;
		}
		return true;
	}

	/**
	 * Handle cell notification.
	 *
	 * @param status the status
	 * @param receiver the receiver
	 * @return true, if successful
	 */
	boolean handleCellNotification(int status, GeofenceReceiver receiver){
		LogManager.log("handleCellNotification ID = " + receiver.getId()
				+ " / status = " + status, 4, false);
		boolean result = true;
		int event = 0;

		if (status == 1) {
			event = 3;
		} else if (status == 2) {
			event = 4;
		}
        if (GeofenceReceiverManager.verbose) {
			result = receiver.callGeofenceDetected(event, null);
		}
		// A repeated status or a receiver without cell data is only logged; lastStatus and
		// sendEvent change only for a new status with cell data present. A status other than 1 or
		// 2 leaves event at 0.
		if (this.lastStatus == status){
			LogManager.log("handleCellNotification ERROR : duplicated event!!", 2, false);
		}else if (CellGeofenceManager.getInstance().hasCellData(receiver.id) == false){
			LogManager.log("handleCellNotification ERROR : impossible event!!", 2, false);
		}else{
		this.lastStatus = status;

		manager.sendEvent(receiver.getId(), event);
		if (!result) {
			LogManager.log(
					"RemoteException calling onGeoFenceDetected on " + receiver,
					4, true);
			return false;
		}

		}
		return true;
	}

	/**
	 * Handle location.
	 *
	 * @param location the location
	 * @param receiver the receiver
	 * @return true, if successful
	 */
	boolean handleLocation(Location location, GeofenceReceiver receiver) {
		if (location != null){
			int event = 0;
			float distance = distanceTo(location);
            boolean isInOut = false;
            float tempDistance = 0;

			LogManager.log("handleLocation : id " + receiver.getId() + " with "
					+ distance, 4, true);

			// A fix less precise than the geofence accuracy takes one of three paths: undo a
			// pending Wi-Fi change, drop a provider "1" fix, or judge by the fix's worst-case
			// distance.
			if (location.getAccuracy() > this.data.getAccuracy()){
                if(this.wifiChanged) {
					// When the session manager reports status 1, the pending Wi-Fi change is
					// discarded without reclassifying.
					if(this.manager.sessionManager.getSessionStatus() == 1) {
						this.wifiChanged = false;
						LogManager.log("gps is available, skip revert wifi direction", 2, true);
						return true;
					}
                    LogManager.log("revert wifi direction", 2, false);
                    wifiState = prevWifiState;
                    // The Wi-Fi-derived state is restored and the fix is reclassified by the plain
                    // accuracy-radius test in handleStartLocation.
                    return handleStartLocation(location, receiver);
                }else if(location.getProvider().equals(String.valueOf(1))){
					// Do not handle inaccurate GPS update
					LogManager.log("inaccurate GPS location", 2, false);
					this.manager.clearCallbacks();
					return true;
				}else{
					// Subtracting the fix accuracy gives the nearest the device could be: at 500 m
					// with accuracy 120 this is 380, which exceeds a maxDistance of 350 and yields
					// an exit.
					tempDistance = distance - location.getAccuracy();
					isInOut = true;
				}

			}
			// Fixes between minDistance and maxDistance yield no event, so small movement near the
			// edge cannot toggle the state.
			if(isInOut == false){
				if (distance < this.minDistance) { // inside GeoFence
					event = 1;
				}else if (distance > this.maxDistance) { //outside Geofence
					event = 2;
				}
			}else if(tempDistance > maxDistance){
				// an inaccurate fix can only prove an exit
				event = 2;
			}
			// Returning here leaves wifiChanged set for a later fix to consume.
			if(event == 0){
				LogManager.log("direction cannot be arranged.", 2, false);
				return true;
			}

			// add test code for testing algorithm
			if((cellIds.size() > 0)&& (!manager.excludedIds.contains(receiver.id)) && (distance < 3000) &&(event != 1)){
				LogManager.log("test !! under 3km >> collect additional cell", 2, false);
				addCellId(receiver.id, manager.locationTracker.getCellState());
			}
			boolean execute = false;
			if (event == 1) {
				LogManager.log("handleLocation enter : currentDirection "
						+ direction, 4, false);
				// A repeated enter is suppressed; otherwise direction is updated even when
				// priority 2 later suppresses the report.
				if (this.direction == 1)
					event = 0;
				else {
					setDirection(1);
                    if(wifiState == 0) {
                        LogManager.log("set wifi direction to " + direction, 2, false);
                        wifiState = direction;
                    }
                    if (data.getPriority() == 2) {
                        event = 0;
                    }

                    // At receiver status 2 the client callback is skipped but sendEvent still
                    // records the transition.
                    if (receiver.getStatus() == 2) {
                        execute = true;
                    }
                }

			}else if (event == 2) {
				LogManager.log("handleLocation exit : currentDirection "
						+ direction, 4, false);
				if (this.direction == 2) {

					event = 0;
				} else {
					setDirection(2);
                    if(wifiState == 0) {
                        LogManager.log("set wifi direction to " + direction, 2, false);
                        wifiState = direction;
                    }
                    // Priority 1 suppresses exit reports, mirroring priority 2 for enters;
                    // direction still changes.
                    if (data.getPriority() == 1) {
                        event = 0;
                    }

                    if (receiver.getStatus() == 2)

                        execute = true;
                }
			}
            if(event == 0){
                // For a running receiver already inside, a stale Wi-Fi exit is realigned to enter.
                if((receiver.getStatus() == 4) && (direction == 1) && (wifiState == 2)){
                    wifiState = 1;
                }
            }
			// Called after the direction update so the edge margin is measured against the new
			// direction.
			setDistance(distance);
			if (event != 0) {
				if (!execute && !receiver.callGeofenceDetected(event, location)) {
					LogManager.log(
							"!!!RemoteException calling onGeoFenceDetected on "
									+ receiver, 4, true);
					return false;
				}
				manager.sendEvent(receiver.getId(), event);
			}
			// Any classified fix consumes the pending Wi-Fi change.
			this.wifiChanged = false;
		}
		return true;
	}

	/**
	 * Handle start.
	 *
	 * @param receiver the receiver
	 * @return true, if successful
	 */
	boolean handleStart(GeofenceReceiver receiver){

		// Forces an exit report unless the state is already exited. The Integer argument (200 for
		// receiver status 1, otherwise 100) becomes the accuracy in the manager's record. The
		// Wi-Fi and cell fields are cleared only after the report succeeds.
		if (this.direction != 2) {
			boolean result;
			result = receiver.callGeofenceDetected(2, (receiver.getStatus() == 1 ? 200 : 100));
			if (!result) {
				LogManager.log("!!!RemoteException calling onGeoFenceDetected on " + receiver,
						4, true);
				return false;
			}
			direction = 2;
            wifiState = 0;
            prevWifiState = 0;
			lastStatus = 0;
		}
		return true;
	}
	/**
	 * Handle cell location.
	 *
	 * @param cell the cell
	 * @param receiver the receiver
	 * @return true, if successful
	 */
	boolean handleCellLocation(CellState cell, GeofenceReceiver receiver) {
		LogManager.log("handleCellLocation with id " + receiver.getId(), 2, false);
		boolean result = true;
		// While inside, the current cell is learned and lastStatus is forced to 1, so the first
		// cell change after leaving is seen as an exit.
		if (this.direction == 1) {
            addCellId(receiver.id,cell);
            int forceStatus = 1;
            if(this.lastStatus != forceStatus) {
                LogManager.log("force set cell_enter id " + receiver.getId(), 2, false);
                this.lastStatus = forceStatus;
            }

        } else{
			int status = 0;

			// Outside, a cell in the learned list counts as 1, any other as 2; with no learned
			// cells the database flag is cleared, the session is updated and status stays 0, so
			// nothing is notified.
			if(cellIds.size() != 0) {
			if (cellIds.contains(cell.getCellId())) {
				status = 1;
			} else
				status = 2;
                LogManager.log("check cell direction : " + status + " list : " + cellIds, 2, false);
            } else {
                GeofenceReceiverManager.secureDbManager.putGeofenceCellDbInfo(receiver.id, 0);
                // The session manager is fetched lazily because it may not be set yet.
                if(manager.sessionManager == null){
                    manager.sessionManager  = GeofenceSessionManager.getInstance();
                }
                manager.sessionManager.updateSession(true);
            }

			if ((this.lastStatus != status)&&(status != 0)) {
				result = handleCellNotification(status, receiver);
			}

		}
		return result;
	}

	/**
	 * Handle wifi connection.
	 *
	 * @param ssid the ssid
	 * @param receiver the receiver
	 * @return true, if successful
	 */
	boolean handleWifiConnection(String ssid, GeofenceReceiver receiver) {
		LogManager.log("handle Wifi Connection ID = " + receiver.id , 4, true);

		// The stored Wi-Fi list is loaded only when absent or empty; a match on either the
		// geofence text or that list counts as inside.
		if((wifiList == null) || wifiList.isEmpty()){
			this.wifiList = GeofenceReceiverManager.secureDbManager.getWifiList(receiver.id);
		}
		boolean result = true;
		if ((this.data.getText().equals(ssid))
				|| ((this.wifiList != null) && (this.wifiList.contains(ssid)))) {

			LogManager.log("handleWifi ENTER : currentDirection " + direction, 4, true);
			// Receiver status 3 forces a report even when direction is unchanged, then promotes
			// the receiver to 4. direction is assigned directly, so lastStatus stays as it was.
			if ((this.direction != 1) || (receiver.getStatus() == 3)) {
				this.direction = 1;
                if(this.data.getPriority() != 2) {
                    result = receiver.callGeofenceDetected(1, null);
                }
				if (receiver.getStatus() == 3){
					receiver.setStatus(4);
				}
			}
		} else {
			LogManager.log("handleWifi EXIT : currentDirection " + direction, 4, true);
			if((this.direction != 2) || (receiver.getStatus() == 3)){
				this.direction = 2;
				if(this.data.getPriority() != 1) {
					result = receiver.callGeofenceDetected(2, null);
				}
				if (receiver.getStatus() == 3){
					receiver.setStatus(4);
				}
			}
		}
		return result;
	}

    boolean handleBtList(List list, GeofenceReceiver receiver) {
        LogManager.log(
                "handle BT List Connection ID = " + receiver.id, 4, false);
        LogManager.log(
                "list : " + list, 2, false);
        boolean result = true;

        // Same rules as handleWifiConnection, but only the geofence text is matched; a null list
        // counts as exit.
        if(list != null && list.contains(data.getText())) {

            LogManager.log("handleWifi/BT ENTER : currentDirection "
                    + direction, 4, false);
            if ((this.direction != 1) || (receiver.getStatus() == 3)) {
                this.direction = 1;
                if(this.data.getPriority() != 2) {
                    result = receiver.callGeofenceDetected(1, null);
                }
                if (receiver.getStatus() == 3){
                    receiver.setStatus(4);
                }
            }
        }else{
            LogManager.log("handleBT EXIT : currentDirection "
                    + direction, 4, false);
            if((this.direction != 2) || (receiver.getStatus() == 3)){
                this.direction = 2;
                if(this.data.getPriority() != 1) {
                    result = receiver.callGeofenceDetected(2, null);
                }
                if (receiver.getStatus() == 3) {
                    receiver.setStatus(4);
                }
            }
        }
        return result;
    }
	
	/**
	 * Gets the direction.
	 *
	 * @return the direction
	 */
	int getDirection(){
		return direction;
	}

	/**
	 * Handle wifi scan result.
	 *
	 * @param list_for_checking the list for checking
	 * @param receiver the receiver
	 */
	void handleWifiScanResult(List list_for_checking, GeofenceReceiver receiver) {
		LogManager.log("handleWifiScanResult ", 4, true);
		wifiList = GeofenceReceiverManager.secureDbManager.getWifiList(receiver.getId());
		// Without a stored AP list for this id, scans change nothing.
		if((wifiList != null) && (wifiList.size() != 0)){ // DB exist
			// Saved before comparison so a later revert restores the pre-scan value.
			prevWifiState = wifiState;
			int tmpState = manager.checkPlaceChanged(list_for_checking, wifiList);
	        // wifiChanged is set only on an actual change and is not cleared on entry, so an
	        // earlier unconsumed change persists.
	        if(wifiState != 1 && tmpState == 1)  {
	        	wifiState = 1;
	        	LogManager.log("setCurrentState : " +prevWifiState  + "-> ENTER", 4, false);
	        	wifiChanged=true;
	        } else if (wifiState != 2 && tmpState == 2) {
	        	wifiState = 2;
	        	wifiChanged=true;
	        	LogManager.log("setCurrentState : " +prevWifiState  + "-> EXIT", 4, false);
	        }
			if(wifiChanged){
			    // A scan that agrees with the tracked direction needs no location check, so the
			    // flag is dropped; callbacks are cleared in both cases.
			    if(direction == wifiState) {
				    LogManager.log("wifiDirection = currentDirection, do not trigger NLP", 2, false);
				    wifiChanged = false;
                }
                manager.clearCallbacks();
			}
		}
	}
	
	/**
	 * Handle cell failure.
	 *
	 * @param id the id
	 * @param receiver the receiver
	 * @return true, if successful
	 */
	boolean handleCellFailure(int id, GeofenceReceiver receiver){
		LogManager.log("handleCellFailNotification ID = " + id, 4, false);
		boolean result = true;
		int event = 5;
        boolean sentResult = false;
        // result is false only when verbose is on and the send failed.
        if (GeofenceReceiverManager.verbose)
            sentResult = receiver.callGeofenceDetected(event, null);
		if (GeofenceReceiverManager.verbose) {
			if(!sentResult){
				LogManager.log(
						"RemoteException calling onGeoFenceDetected on " + receiver,
						4, true);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Handle start location.
	 *
	 * @param location the location
	 * @param receiver the receiver
	 * @return true, if successful
	 */
	boolean handleStartLocation(Location location, GeofenceReceiver receiver) {
		boolean result = true;
		if(location != null){
			float distance = distanceTo(location);
			int event = 2;
			LogManager.log(
					"handleStartLocation : id " + receiver.getId() + " with " + distance,
					4, true);
			// After a Wi-Fi change, only a fix beyond the accuracy radius is trusted, and it
			// becomes an exit without the priority check; a closer fix returns true with no
			// change.
			if(this.wifiChanged) {
				this.wifiChanged = false;
				LogManager.log(
						"inaccurate location!! unknown direction id " + receiver.getId(), 4, false);
				if(!(distance > this.data.getAccuracy())){
					return result;
				}
				setDirection(2);
			}else if(!this.wifiChanged){
				// Unlike handleLocation, this uses the plain accuracy radius: with accuracy 150, a
				// fix at exactly 150 m is an enter.
				if (distance <= this.data.getAccuracy()) {
					setDirection(1);
                    event = (this.data.getPriority() != 2) ? 1 : 0;
				} else{
					setDirection(2);
                    if(this.data.getPriority() == 1){
                        event = 0;
                    }
				}
			}
			setDistance(distance);
			// a suppressed event is treated as a failed report
			result = (event != 0) ? receiver.callGeofenceDetected(event, location) : false;

			// A suppressed or failed report leaves the receiver status and recorded events
			// untouched.
			if (!result) {
				LogManager.log("!!!RemoteException calling onGeoFenceDetected on "	+ receiver,
								4, true);
				result = false;
			} else {
				if(this.wifiChanged == false)
					manager.sendEvent(receiver.getId(), event);
				receiver.setStatus(4);
			}
		}
		return result;
	}

	/**
	 * Gets the last status.
	 *
	 * @return the last status
	 */
	int getLastStatus(){
		return lastStatus;
	}
	/**
	 * Handle wifi scan result for wifi geofence.
	 *
	 * @param apList the ap list
	 * @param receiver the receiver
	 */
	void handleWifiScanResultForWifiGeofence(List apList, GeofenceReceiver receiver){
		
		// AP lists are stored only while inside and only when the geofence has a name.
		if((data.getName() == null)){
			LogManager.log(receiver.id +" : ssid is null", 2, false);
		}else if(direction == 1){
			LogManager.log("handleWifiScanResultForWifiGeofence", 2, false);
            GeofenceReceiverManager.secureDbManager.putWifiListForWifiGeofence(receiver.id, apList);
		}
		
	}

	/**
	 * Handle gps status.
	 *
	 * @param cmd the cmd
	 * @param receiver the receiver
	 * @return true, if successful
	 */
	boolean handleGpsStatus(int cmd, GeofenceReceiver receiver){
		LogManager.log("handleGpsStatusNotification status : " +cmd, 4, false);
		boolean result = true, sentResult = true;
		int event = 0;
		if(cmd == 1){
			event = 8;
			if(GeofenceReceiverManager.verbose)
				sentResult = receiver.callGeofenceDetected(event, null);
		}
		
		if(cmd == 2){
			event = 9;
			if(GeofenceReceiverManager.verbose)
				sentResult = receiver.callGeofenceDetected(event, null);
		}
		
		 // Without verbose forwarding nothing is sent, so the result is always true.
		 result = (GeofenceReceiverManager.verbose ? sentResult : true);

		if (!result) {
			LogManager.log(
					"RemoteException calling onGeoFenceDetected on " + receiver,
					4, false);
			return false;
		}
		return true;
	}

	/**
	 * Gets the wifi state.
	 *
	 * @return the wifi state
	 */
	int getWifiState(){
		return wifiState;
	}

	/**
	 * Gets the accuracy.
	 *
	 * @return the accuracy
	 */
	int getAccuracy(){
		return data.getAccuracy();
	}

	/**
	 * Gets the distance to edge.
	 *
	 * @return the distance to edge
	 */
	float getDistanceToEdge(){
		return distanceToEdge;
	}
}
