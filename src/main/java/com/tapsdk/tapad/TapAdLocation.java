/*
 * Immutable fix holding latitude and longitude in degrees, plus accuracy, as LocationProvider
 * fills it.
 */
package com.tapsdk.tapad;

public class TapAdLocation {

    public final double latitude;
    public final double longitude;
    public final double accuracy;

    public TapAdLocation(double latitude, double longitude, double accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }
}
