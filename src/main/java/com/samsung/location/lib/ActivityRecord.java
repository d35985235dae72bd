/*
 * Holds one activity reading as a time, a status code, an accuracy and a duration, all set once in
 * the constructor and only read afterwards through getters, while toString renders the reading for
 * logs with the status code turned into a name.
 */
package com.samsung.location.lib;

public class ActivityRecord {
	private long time = 0;
	private int status = 0;
	private int accuracy = 0;
	private long duration = 0;
	
	public ActivityRecord(long time, int status, int accuracy, long duration) {
			this.time = time;
			this.status = status;
			this.accuracy = accuracy;
			this.duration = duration;
	}
	
	public long getTime() {
		return time;
	}
	
	public int getStatus() {
		return status;
	}
	
	public int getAccuracy() {
		return accuracy;
	}
	
	public long getDuration() {
		return duration;
	}
	
	@Override
	public String toString() {
		String statusText = "unknown";
		// Codes 1 to 5 map to names, so status 3 prints ACTIVITY_STATUS_RUN, and any other code,
		// including the default 0, keeps "unknown".
		switch (status) {
			case 1:
				statusText = "ACTIVITY_STATUS_STATIONARY";
				break;
			case 2:
				statusText = "ACTIVITY_STATUS_WALK";
				break;
			case 3:
				statusText = "ACTIVITY_STATUS_RUN";
				break;
			case 4:
				statusText = "ACTIVITY_STATUS_VEHICLE";
				break;
			case 5:
				statusText = "ACTIVITY_STATUS_CYCLE";
				break;
		}
		
		String result = "";
		// Duration is not part of the text.
		result += "time : " + time + " status : " + statusText + " accuracy : " + accuracy;
		return result;
	}
}
