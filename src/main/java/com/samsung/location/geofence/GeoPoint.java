/*
 * Holds mutable latitude, longitude and integer accuracy fields, which are package-visible and set
 * by the constructor.
 */
package com.samsung.location.geofence;

/**
 * A point with its accuracy in metres, held by a LocationData of type 1.
 */
class GeoPoint {
    double latitude;
    double longitude;
    int accuracy;

    GeoPoint(double latitude, double longitude, int accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }
}
