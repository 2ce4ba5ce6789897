/*
 * Schedules the reminder alarms again after the device restarts, because alarms set with
 * AlarmManager do not survive a reboot.
 */
package com.melrilin.miclubonline.gpatime;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrilin.miclubonline.AppDelegate;

/**
 * Enabled only while reminders are set: after a reboot it sets again every saved alarm
 * ("alarm0".."alarm4", 0 for none) that is still to come, as ActivityMenuTime.SetAlarm did.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;

        AppDelegate appDelegate = AppDelegate.getInstance(context.getApplicationContext());
        // sharedPref must be set up before the saved alarm times are read.
        appDelegate.InitializeSharedPref();
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < 5; i++) {
            long alarmTime = appDelegate.sharedPref.getLong("alarm" + i, 0);
            // A missing slot reads 0 and a past time is too late, so both are skipped; an alarm
            // saved for an hour ago, for example, is not set again.
            if (alarmTime <= System.currentTimeMillis()) continue;

            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            alarmIntent.putExtra("alarm", alarmTime);
            alarmIntent.putExtra("appName", appDelegate.GetCurrentAppName());
            // Request code i gives each slot its own PendingIntent, and FLAG_UPDATE_CURRENT
            // replaces the extras of one that already exists.
            PendingIntent pending_intent = PendingIntent.getBroadcast(context, i, alarmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The alarm may go off anywhere in the 5000 ms after alarmTime, and it wakes the
            // device if it is asleep.
            alarmMgr.setWindow(AlarmManager.RTC_WAKEUP, alarmTime, 5 * 1000, pending_intent);
        }
    }
}
