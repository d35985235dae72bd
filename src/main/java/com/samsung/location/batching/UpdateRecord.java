/*
 * Holds one receiver record and adds itself to the registry's update list when built; remove()
 * takes it out of that list again.
 */
package com.samsung.location.batching;

class UpdateRecord {
	final ReceiverRegistry manager;
	private ReceiverRecord receiver;

	UpdateRecord(ReceiverRegistry _manager, ReceiverRecord _receiverRecord) {
		manager = _manager;
		receiver = _receiverRecord;

		// Keeps at most one list entry per record, since remove() drops only the first match.
		if (!manager.updateRecords.contains(this)) {
			manager.updateRecords.add(this);
		}
	}
	
	void remove() {
		manager.updateRecords.remove(this);
	}

	public ReceiverRecord getReceiver() {
		return receiver;
	}

	@Override
	public String toString() {
		
		return "UpdateRecord{"
				+ Integer.toHexString(System.identityHashCode(this)) + "}";
	}
}
