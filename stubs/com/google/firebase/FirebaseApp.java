/*
 * Stand-in for Firebase's FirebaseApp: the firebase-messaging package isn't served whole here and
 * its servers can't be reached. It only keeps the application context for FirebaseMessaging.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Creates the default app once; later calls return it.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // Needs no project options; Firebase returns null without them.
        if (instance == null) {
            instance = new FirebaseApp(context);
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
