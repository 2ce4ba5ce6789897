package com.melrilin.miclubonline;

import android.location.Location;

/**
 * Receives location updates forwarded to the app.
 */
public interface GPALocationListener {
    // Define the interface methods
    void onLocationChanged(Location location);
}
