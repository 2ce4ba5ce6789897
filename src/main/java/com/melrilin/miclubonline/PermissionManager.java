package com.melrilin.miclubonline;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks at start for the runtime permissions that the app's screens use: the camera for the QR
 * scanner, location for doors and markings, and notifications for push messages and reminders.
 */
public class PermissionManager {
    /**
     * This is the request code the activity receives in onRequestPermissionsResult.
     */
    static final int PERMISSIONS_REQUEST_CODE = 100;
    private Activity activity;

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    public void CheckPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // POST_NOTIFICATIONS is a runtime permission only from Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Only missing permissions are requested. Nothing is requested when all are granted.
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
        }
    }
}
