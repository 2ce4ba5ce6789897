package com.melrilin.miclubonline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Push messages: each one is shown as a notification whose tap opens MainActivity with the
 * message's "url".
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    static final String CHANNEL_ID = "miclubonline";

    /**
     * Blocks until the messaging token is known, so it must not run on the main thread. Returns ""
     * when no token can be had.
     */
    public static String getMessagingToken(Context context) {
        // Tasks.await throws on the main thread. That error, a failed task and an interruption all
        // end here as "".
        try {
            return Tasks.await(FirebaseMessaging.getInstance().getToken());
        } catch (Exception e) {
            Log.d("getMessagingToken", "" + e);
            return "";
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Intent intent = new Intent(this, MainActivity.class);
        // A missing key gives a null extra. Title and body can likewise be null.
        intent.putExtra("url", data.get("url"));
        ShowNotification(this, data.get("title"), data.get("body"), intent);
    }

    /**
     * Shows a notification that opens the given activity intent when tapped.
     */
    public static void ShowNotification(Context context, String title, String text, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second channel, so this
            // can run for every notification.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // NEW_TASK is needed because context may be a service or a receiver. CLEAR_TOP removes any
        // activities above an existing MainActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The time cut to int is used both as the PendingIntent request code and as the
        // notification id. Each notification therefore keeps its own extras and does not replace
        // an earlier one. Two notifications in the same millisecond share an id.
        int id = (int) System.currentTimeMillis();
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo_miclub)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify(id, builder.build());
    }
}
