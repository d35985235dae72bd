package com.samsung.location.currentlocation;

import android.location.Location;

/**
 * Read-only result of one venue search: the request's location and type, and the venue names
 * found.
 */
public class PoiResult {
	private Location location;
    private int type;
    private String[] names;

	public PoiResult(final Location location, final int type, final String[] names) {
		this.location = location;
		this.type = type;
		this.names = names;
	}
	
	public Location getLocation() {
		return this.location;
	}
	
	public int getType() {
        return this.type;
	}
	
	public String[] getNames() {
		// Returns the stored array itself, not a copy.
		return this.names;
	}
}
