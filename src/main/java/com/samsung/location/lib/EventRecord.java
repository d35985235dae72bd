/*
 * Holds one event's type, status, timestamp and data value, together with the hardware manager it
 * belongs to, and renders them as a single log line.
 */
package com.samsung.location.lib;

class EventRecord {
	private int type;
	private int status;
	private long timestamp;
	private int data;
	final SHardwareManager hardwareManager;

	EventRecord(SHardwareManager manager, int type,
			int status, long timestamp, int data) {
		this.hardwareManager = manager;
		this.type = type;
		this.status = status;
		this.timestamp = timestamp;
		this.data = data;
	}

	@Override
	public String toString() {
		String str = "";
		str = str + LogManager.formatTimestamp(this.timestamp);
		str = str + "type : " + this.type + " status : " + this.status;
		str = str + " data : " + this.data;
		return str;
	}
}
