/*
 * Arguments of a requestPoi call, held until flushPendingRequests replays them.
 */
package com.samsung.location.currentlocation;

import android.location.Location;

class PendingRequest {
	public Location location;
	public int limit;
	public int requestType;
	
	public PendingRequest(Location location, int limit, int requestType) {
		this.location = location;
		this.limit = limit;
		this.requestType = requestType;
	}
	
}
