package com.samsung.location.geofence;

/**
 * The Class ReceiverEvent.
 */
class ReceiverEvent {
	
	/** The time. */
	private String time;
	/** The measure method. */
	private int measureMethod;
	
	/** The direction. */
	private int direction;
	
	/** The type. */
	private int type;
	
	/** The id. */
	private int id;
	
	/** The state status. */
	private int stateStatus;
	
	/** The state wifi. */
	private int stateWifi;
	
	/** The state direction. */
	private int stateDirection;


	/**
	 * Instantiates a new receiver event.
	 *
	 * @param time the time
	 * @param direction the direction
	 * @param measureMethod the measure method
	 * @param receiver the receiver
	 */
	ReceiverEvent(String time, int direction, int measureMethod, GeofenceReceiver receiver) {
		this.time=time;
		this.id=receiver.getId();
		this.type=receiver.getType();
		this.direction=direction;
		// The state is copied at construction, so the record keeps the values of event time.
		this.stateDirection=receiver.getState().getDirection();
		this.stateWifi=receiver.getState().getWifiState();
		this.stateStatus=receiver.getState().getLastStatus();
		this.measureMethod=measureMethod;
	}

	/**
	 * Describe.
	 *
	 * @return the string
	 */
	String describe(){
		// The three state values are joined without separators. Example: direction 2, state
		// direction 1, wifi 0 and status 2 give "direction=2102".
		return "time="+this.time+" id="+this.id+" type= "+this.type+" direction="+direction+(stateDirection)+(stateWifi)+(stateStatus)+" measureMethod="+this.measureMethod;
	}

}
