/*
 * Stand-in for Google Maps' MapView: the served play-services-maps needs the Google Play services
 * app on the device, which no machine here has. This view draws no map; it hands a GoogleMap that
 * keeps what it is given to the callback.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /**
     * Does nothing here; Google Maps' MapView needs these calls forwarded to draw.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }
}
