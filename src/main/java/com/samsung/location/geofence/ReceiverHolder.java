package com.samsung.location.geofence;

/**
 * The Class ReceiverHolder.
 */
class ReceiverHolder {
	/** The receiver. */
	private GeofenceReceiver receiver;
	
	/** The manager. */
	final GeofenceReceiverManager manager;

	/**
	 * Instantiates a new receiver holder.
	 *
	 * @param manager the manager
	 * @param receiver the receiver
	 */
	ReceiverHolder(GeofenceReceiverManager manager, GeofenceReceiver receiver) {
		this.manager = manager;
		this.receiver=receiver;
		// The holder registers itself on construction, and remove() undoes this. equals is not
		// overridden, so contains compares identity.
		if (!manager.receiverHolders.contains(this)) {
			manager.receiverHolders.add(this);
		}
	}

	/**
	 * Removes this holder from the manager.
	 */
	void remove() {
		manager.receiverHolders.remove(this);
	}

	/**
	 * Gets the receiver.
	 *
	 * @return the receiver
	 */
	public GeofenceReceiver getReceiver() {
		return receiver;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "UpdateRecord{"
		+Integer.toHexString(System.identityHashCode(this))
		+"}";
	}
}
