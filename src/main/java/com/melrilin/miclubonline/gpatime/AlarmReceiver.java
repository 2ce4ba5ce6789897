package com.melrilin.miclubonline.gpatime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrilin.miclubonline.MainActivity;
import com.melrilin.miclubonline.MyFirebaseMessagingService;
import com.melrilin.miclubonline.R;

/**
 * Fires at an alarm that ActivityMenuTime.SetAlarm scheduled and reminds the employee to clock in
 * or out; the notification opens the app.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The title is the app name stored in the alarm's intent. Tapping opens MainActivity with
        // no "url" extra.
        MyFirebaseMessagingService.ShowNotification(context, intent.getStringExtra("appName"),
                context.getString(R.string.alarmreminder), new Intent(context, MainActivity.class));
    }
}
