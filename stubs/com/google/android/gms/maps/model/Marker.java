/*
 * Stand-in for Google Maps' Marker (see com.google.android.gms.maps.MapView): it keeps its
 * position.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
