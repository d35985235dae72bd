/*
 * Mutable holder for one venue-search query; limit defaults to "50".
 */
package com.samsung.location.currentlocation;

class FoursquareRequest {
    String coordinates;
    String clientId;
    String clientSecret;
    String oauthToken;
    String limit = "50";
}
