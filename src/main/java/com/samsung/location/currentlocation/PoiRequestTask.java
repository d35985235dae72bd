/*
 * Runs one venue search off the main thread and reports the venue names it gets back.
 * doInBackground passes the request array to fetchPois, which checks the first request, builds the
 * URL and fetches the JSON, returning null on any failure. onPostExecute passes that result to
 * parseVenues. parseVenues reads the names only when the reply's meta code is 200 and reports them
 * with the stored location and request type.
 */
package com.samsung.location.currentlocation;

import android.location.Location;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import com.samsung.location.lib.LogManager;

class PoiRequestTask extends AsyncTask {
	final PoiManager poiManager;
    private int requestType;
	private Location location;

    public PoiRequestTask(PoiManager poiManager, int requestType) {
		this.poiManager = poiManager;
        this.requestType = requestType;
    }

    /**
     * The OAuth token is not checked here, so a request with no token still passes.
     */
    private boolean isValid (FoursquareRequest request) {
        return !"".equals(request.coordinates) &&
                request.coordinates != null &&
                !"".equals(request.clientId) &&
                request.clientId != null &&
                !"".equals(request.clientSecret) &&
                request.clientSecret != null &&
                !"".equals(request.limit) &&
                request.limit != null;
    }

    protected JSONObject fetchPois (FoursquareRequest ... params) {
        try {
            // Only the first request in the array is used.
            if(isValid(params[0])) {
                String url = FoursquareClient.buildSearchUrl(
                                params[0].coordinates,
                        params[0].clientId,
                        params[0].clientSecret,
                        params[0].oauthToken,
                        params[0].limit
                );
                return FoursquareClient.fetchJson(url);
            } else {
                LogManager.log("abnormal POI API request", 5, true);
            }
        } catch (Exception e) {
            LogManager.log("FoursquareAsyncRequest got exception " + e, 5, true);
        }

        // A null result means the request failed validation or threw; parseVenues logs it and
        // reports nothing.
        return null;
    }

    public void setLocation(final Location location) {
        this.location = location;
    }
    
    protected void parseVenues (JSONObject jsonObject) {
        try {
            if(jsonObject == null) {
                LogManager.log("FoursquareAsyncRequest result is null", 2, true);
            } else {
                JSONObject metaJsonObject = jsonObject.getJSONObject("meta");
                // The meta code is read as a string and then parsed. A non-numeric code throws,
                // and the catch below logs it.
                int metaCode = Integer.parseInt(metaJsonObject.getString("code"));
                if (metaCode == 200) {
                    JSONObject responseJsonObject = jsonObject.getJSONObject("response");
                    JSONArray venuesJsonObject = responseJsonObject.getJSONArray("venues");
                    // The names keep the venues' order. For example, three venues give a
                    // three-element array with names at indices 0 to 2.
                    String[] pois = new String[venuesJsonObject.length()];
                    for (int i = 0; i < pois.length; ++i) {
                        final JSONObject item = (JSONObject) venuesJsonObject.get(i);
                        pois[i] = item.getString("name");
                    }
                    // Nothing is reported for a null result or a meta code other than 200.
                    LocationReceiverManager.getInstance(null).reportPoi(new PoiResult(location, requestType, pois));
                }
            }
            LogManager.logWithTag("SCurrentLocationPoiManager", "SCurrentLocationFoursquareAsyncRequest send pois info.", 2, false);            
        } catch (Exception e) {
            LogManager.logWithTag("SCurrentLocationPoiManager", "SCurrentLocationFoursquareAsyncRequest got exception" + e, 2, true);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchPois ((FoursquareRequest []) params);
    }

    @Override
    protected void onPostExecute(Object jsonObject) {
        // Runs on the main thread after doInBackground returns.
        parseVenues ((JSONObject) jsonObject);
    }
}
