/*
 * Process-wide singleton that reads a cached fix from Android's LocationManager without asking for
 * a new one, and pairs it with the fix's timestamp.
 */
package com.tapsdk.tapad.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Pair;

import com.tapsdk.tapad.TapAdContext;
import com.tapsdk.tapad.TapAdLocation;

public class LocationProvider {

    private static final LocationProvider INSTANCE = new LocationProvider();

    public static LocationProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the last known location, from GPS, then the network, with that fix's time; null when
     * there is none or it is refused.
     */
    public Pair<TapAdLocation, Long> getLocation() {
        try {
            LocationManager manager = (LocationManager) TapAdContext.appContext.getSystemService(Context.LOCATION_SERVICE);
            // GPS is tried first. The network provider is consulted only when GPS has no fix, even
            // if the network's fix is newer.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    // Location reports accuracy as a float in meters; it is widened to double
                    // here.
                    TapAdLocation tapAdLocation = new TapAdLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
                    // The Long is Location.getTime, in milliseconds since the epoch.
                    return new Pair<>(tapAdLocation, location.getTime());
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when neither provider has a fix, or after a SecurityException from a missing
        // location permission or any other failure.
        return null;
    }
}
