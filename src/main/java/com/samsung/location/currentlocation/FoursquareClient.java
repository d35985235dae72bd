/*
 * Builds a venue-search URL and fetches its JSON reply over HTTP GET. buildSearchUrl joins the
 * base URL, path and query parameters into one string, and fetchJson sends that string and parses
 * the reply body as a JSON object. The class has a private constructor and only static members, so
 * it is never instantiated.
 */
package com.samsung.location.currentlocation;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

class FoursquareClient {

    private FoursquareClient() {};

    private static final String BASE_URL = "https://api.foursquare.com/v2/";
    /**
     * The system property that points the client at another server; BASE_URL when unset.
     */
    static final String BASE_URL_PROPERTY = "com.samsung.location.foursquare_url";
    private static final String SEARCH_PATH = "search/";
    private static final String VENUES_PATH = "venues/";

    private static final String API_VERSION = "20140226";

    public static String buildSearchUrl (String coordinates, String clientId, String clientSecret, String acessToken, String limit) {
        // Example: with the property unset, token T, coordinates "37.5,127.0" and limit "50", the
        // result is the base URL followed by venues/search/?oauth_token=T&ll=37.5,127.0&limit=50,
        // then the client id, client secret and API version parameters.
        String requestUrl = System.getProperty(BASE_URL_PROPERTY, BASE_URL) + VENUES_PATH + SEARCH_PATH + "?";

        // With a null token no oauth_token parameter is added, so the query starts directly with
        // "&ll=".
        requestUrl += (acessToken == null) ? "" : "oauth_token=" + acessToken;
        requestUrl += "&ll=" + coordinates;
        requestUrl += "&limit=" + limit;
        requestUrl += "&client_id=" + clientId;
        requestUrl += "&client_secret=" + clientSecret;
        requestUrl += "&v=" + API_VERSION;

        return requestUrl;
    }

    public static JSONObject fetchJson (String url) throws Exception {
        HttpGet httpget = new HttpGet(url);
        HttpClient client = new DefaultHttpClient();
        HttpResponse rsp;

        try {
            rsp = client.execute(httpget);
            // Any failure to connect, read or parse propagates to the caller as an exception.
            BufferedReader br = new BufferedReader(new InputStreamReader(rsp.getEntity().getContent()));

            String line;
            StringBuilder sb = new StringBuilder();
            // readLine drops line breaks, so the lines are joined with nothing between them before
            // parsing.
            while((line = br.readLine()) != null) {
                sb.append(line);
            }

            JSONObject result = new JSONObject(sb.toString());
            return result;
        } finally {
            // Closes the connection and its stream, whether the request succeeded or threw.
            client.getConnectionManager().shutdown();
        }
    }
}
