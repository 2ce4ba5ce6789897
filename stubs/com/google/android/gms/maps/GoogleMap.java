/*
 * Stand-in for Google Maps' GoogleMap (see MapView): it keeps the camera target, the minimum zoom
 * and the markers that it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private float minZoomPreference;
    private LatLng cameraTarget;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMinZoomPreference(float minZoomPreference) {
        this.minZoomPreference = minZoomPreference;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        return marker;
    }
}
