/*
 * Keeps the app-wide POI requester and sends each request either straight to a background search
 * task or into a queue. getOrCreate makes the single instance, or returns null when the service
 * feature level is below 3. requestPoi first checks for auth info through bindService. If it is
 * missing, binding starts and the request is queued. If it is present, the client id, secret and
 * token go into a FoursquareRequest that a new PoiRequestTask runs. flushPendingRequests drains
 * the queue back through requestPoi.
 */
package com.samsung.location.currentlocation;

import android.content.Context;
import android.location.Location;

import com.samsung.location.SLocationService;
import com.samsung.location.currentlocation.foursquare.FoursquareAuthConnection;
import com.samsung.location.lib.LogManager;
import com.samsung.location.lib.LocationMessageHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PoiManager {
	private static final String TAG = "SCurrentLocationPoiManager";
	public static PoiManager instance;
	private FoursquareAuthConnection service;
	private LocationMessageHandler handler;
	/**
	 * Raw list holding PendingRequest objects, appended in call order.
	 */
	private List pendingRequests = new ArrayList(); 
	
	private Context context;
	
	private PoiManager (Context context) {
		this.context = context;
		this.handler = LocationMessageHandler.getInstance();
	}
	
	public static PoiManager getInstance() {
		return instance;
	}
	
	/**
	 * Only the first call's context is kept; later calls return the same instance and ignore their
	 * context.
	 */
	public static PoiManager getOrCreate(Context context) {
		if(SLocationService.feature_level < 3) {
			LogManager.logWithTag(TAG, "slocation feature_level < 3", 2, true);
			return null;
		}
		
		if (instance == null) {
			instance = new PoiManager(context);
		}
		
		return PoiManager.getInstance();
	}

	/**
	 * Returns true only if the connection already holds auth info. Otherwise it starts binding and
	 * returns false, so the caller queues the request instead of sending it.
	 */
	private boolean bindService() {
		boolean success = false;
		if ( this.service == null ) {
			this.service = new FoursquareAuthConnection(this.context);
		}
		
		if ( this.service.hasAuthInfo()) {
			LogManager.logWithTag(TAG, "already bind service", 2, false);
			success = true;
		} else {
			LogManager.logWithTag(TAG, "try to bind service", 2, false);
			this.service.bindAuthService();
		}
		
		return success;
	}
	
	public void requestPoi (Location location, int minimumPoiCount, int locationRequestType) {
		try {
			// Every call checks auth info again, so a request made before binding finishes is
			// queued, not lost.
			if (bindService() == false) {
				final PendingRequest pendingRequest = new PendingRequest(location, minimumPoiCount, locationRequestType);
				pendingRequests.add(pendingRequest);
				LogManager.logWithTag(TAG, "ue does not have foursquare authentication. request authentication now.", 2, false);
			} else {
				final FoursquareRequest foursquareRequest = new FoursquareRequest();
				foursquareRequest.clientId = this.service.getClientId();
				foursquareRequest.clientSecret = this.service.getClientSecret();
				foursquareRequest.oauthToken = this.service.getAccessToken();
				
				// The minimum count is sent as the search limit, for example 20 becomes "20".
				foursquareRequest.limit = String.valueOf(minimumPoiCount);
				
				// Example: latitude 37.5 and longitude 127.0 give "37.5,127.0".
				foursquareRequest.coordinates = String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
				
				PoiRequestTask request = new PoiRequestTask(this, locationRequestType);
				// The location must be set before execute, because the task attaches it to the
				// PoiResult it reports.
				request.setLocation(location);
				request.execute(new FoursquareRequest[] { foursquareRequest });
			}
		} catch (Exception e) {
			// Any exception thrown here is logged and dropped, so the caller gets no error.
			LogManager.logWithTag(TAG, "getPoiByFourSquare got exception" + e , 2, true);
		}
	}
	
	/**
	 * Empties the queue, then replays each request it held in order; one that still lacks auth
	 * info is queued again.
	 */
	public void flushPendingRequests() {
		// A copy is iterated because requestPoi may add to pendingRequests while the loop runs.
		// Clearing first keeps re-queued requests from being wiped.
		final Iterator it = new ArrayList(pendingRequests).iterator(); 
		pendingRequests.clear();
		while (it.hasNext()) {
			final PendingRequest pendingRequest = (PendingRequest) it.next();
			requestPoi(pendingRequest.location, pendingRequest.limit, pendingRequest.requestType);
		}
	}
	
}
