/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging: no messaging server can be reached
 * here, so the registration token is made on this device once for this install and kept.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized Task<String> getToken() {
        SharedPreferences prefs = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return Tasks.forResult(token);
    }
}
