/*
 * Each broadcast it receives queues an immediate SetupAlarmJob run with a null argument, then
 * registers a repeating wake-up alarm that sends a broadcast to RMAlarmManagerReceiver every two
 * hours (7,200,000 ms).
 */
package com.garvitra.android.GarviTra.Receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garvitra.android.GarviTra.Job.SetupAlarmJob;

public class RMBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        final Context appContext = context.getApplicationContext();

        /**
         * setup roster alarms
         */

        SetupAlarmJob.scheduleImmediate(null);

        /**
         * setup repeating alarm every 2 hours
         */

        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

        Intent intentRMAlarmManagerReceiver = new Intent(appContext, RMAlarmManagerReceiver.class);
        PendingIntent pendingIntentRMAlarmManagerReceiver = null;
        // Request code 0, the same explicit intent and FLAG_UPDATE_CURRENT yield the same
        // PendingIntent on each run, so a repeat broadcast replaces the two-hour alarm instead of
        // adding a second one. FLAG_IMMUTABLE is added only from API 23, where it exists.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            pendingIntentRMAlarmManagerReceiver = PendingIntent.getBroadcast(appContext, 0, intentRMAlarmManagerReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntentRMAlarmManagerReceiver = PendingIntent.getBroadcast(appContext, 0, intentRMAlarmManagerReceiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // The first run is due now, then every two hours. The alarm is inexact, so the system may
        // shift it.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 2 * AlarmManager.INTERVAL_HOUR, pendingIntentRMAlarmManagerReceiver);

    }
}
