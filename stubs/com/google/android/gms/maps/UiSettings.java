/*
 * Stand-in for Google Maps' UiSettings (see MapView).
 */
package com.google.android.gms.maps;

public class UiSettings {
    private boolean compassEnabled = true, allGesturesEnabled = true;

    /**
     * Only stores the flag, unlike Google Maps, which shows or hides the compass.
     */
    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
