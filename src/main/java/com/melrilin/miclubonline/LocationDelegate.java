/*
 * Turns the owning activity's lifecycle calls into location-update registration on LocationManager
 * and passes each fix straight to that activity. StartLocationUpdates runs its checks in a fixed
 * order: permission first, then the device location switch, then each enabled provider. When a
 * check fails it leaves through the permission dialog or the settings screen, and
 * onRequestPermissionsResult or onActivityResult calls it again when that screen returns.
 * bUpdating keeps a repeated start from registering twice, and StopLocationUpdates clears it so
 * the next start registers anew.
 */
package com.melrilin.miclubonline;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.location.LocationManagerCompat;

/**
 * Location updates for one activity, which forwards its lifecycle here and gets every fix through
 * GPALocationListener. Updates run between onStart/onResume and onPause/onStop.
 */
public class LocationDelegate implements LocationListener {
    /**
     * Request codes the owning activity must pass back through onRequestPermissionsResult and
     * onActivityResult so that the checks run again.
     */
    static final int REQUEST_PERMISSIONS_LOCATION = 34;
    static final int REQUEST_LOCATION_SETTINGS = 35;

    /**
     * Desired and fastest update intervals, in milliseconds.
     */
    public long lInterval = 10 * 1000;
    public long lFastestInterval = 5 * 1000;

    private Activity activity;
    private GPALocationListener listener;
    private LocationManager locationManager;
    private boolean bUpdating = false;
    private boolean bSettingsShown = false;

    public LocationDelegate(AppDelegate appDelegate, Activity activity) {
        this.activity = activity;
        // Throws ClassCastException when the activity does not implement GPALocationListener.
        this.listener = (GPALocationListener) activity;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isLocationEnabled() {
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    /**
     * Asks for the permission when it is missing, and sends the user to the location settings
     * once when location is off.
     */
    void StartLocationUpdates() {
        // Both onStart and onResume call this, so without the guard the second call would register
        // the listener again.
        if (bUpdating) return;
        // Either permission is enough; the request goes out only when both are missing, and the
        // method returns so that the result callback can start updates later.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSIONS_LOCATION);
            return;
        }
        if (!isLocationEnabled()) {
            // bSettingsShown is never cleared, so the settings screen opens at most once per
            // delegate; later calls with location still off just return.
            if (!bSettingsShown) {
                bSettingsShown = true;
                activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION_SETTINGS);
            }
            return;
        }
        // Registers with each provider that is on, GPS first; bUpdating turns true after the first
        // registration, so if neither provider is on it stays false and the next lifecycle call
        // tries again.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!locationManager.isProviderEnabled(provider)) continue;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 lInterval is the desired interval and updates may come as often as
                // lFastestInterval; the older call takes only a minimum time, so lFastestInterval
                // is used there, with no minimum distance.
                LocationRequest request = new LocationRequest.Builder(lInterval)
                        .setMinUpdateIntervalMillis(lFastestInterval).build();
                locationManager.requestLocationUpdates(provider, request, activity.getMainExecutor(), this);
            } else {
                locationManager.requestLocationUpdates(provider, lFastestInterval, 0, this, Looper.getMainLooper());
            }
            bUpdating = true;
        }
    }

    void StopLocationUpdates() {
        // removeUpdates unregisters this listener from every provider at once.
        locationManager.removeUpdates(this);
        bUpdating = false;
    }

    public void onStart() {
        StartLocationUpdates();
    }

    public void onResume() {
        StartLocationUpdates();
    }

    public void onPause() {
        StopLocationUpdates();
    }

    public void onStop() {
        StopLocationUpdates();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result decides whether updates start, and in this class's request that is
        // fine location.
        if (requestCode == REQUEST_PERMISSIONS_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            StartLocationUpdates();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is ignored, because the checks themselves find out
        // whether location was turned on.
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            StartLocationUpdates();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
