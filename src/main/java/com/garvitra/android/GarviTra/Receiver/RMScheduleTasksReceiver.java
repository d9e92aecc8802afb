/*
 * Registers two daily repeating wake-up alarms anchored to today's local midnight. One broadcasts
 * to RosterAlarmSetupReceiver at midnight, and the other broadcasts to
 * RMCustomAirlineTasksReceiver ten minutes later.
 */
package com.garvitra.android.GarviTra.Receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class RMScheduleTasksReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        final Context appContext = context.getApplicationContext();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

        /**
         * setup daily alarm
         */

        /** every day at midnight */
        Intent alarmIntent = new Intent(appContext, RosterAlarmSetupReceiver.class);
        // Request code 0 and FLAG_UPDATE_CURRENT make a repeat run replace each alarm rather than
        // add another.
        PendingIntent pendingIntent = null;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getBroadcast(appContext, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getBroadcast(appContext, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // When this runs after midnight the trigger time has already passed, so AlarmManager
        // delivers the first broadcast promptly and then roughly every 24 hours. Because the alarm
        // is inexact, the system may shift each delivery.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        /**
         * setup custom airline alarm
         */

        Intent intentRMCustomAirlineTasksReceiver = new Intent(appContext, RMCustomAirlineTasksReceiver.class);
        PendingIntent pendingIntentRMCustomAirlineTasksReceiver = null;
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            pendingIntentRMCustomAirlineTasksReceiver = PendingIntent.getBroadcast(appContext, 0, intentRMCustomAirlineTasksReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntentRMCustomAirlineTasksReceiver = PendingIntent.getBroadcast(appContext, 0, intentRMCustomAirlineTasksReceiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // 600,000 ms puts this alarm near 00:10, inside the 20-minute backup window and the
        // first-hour logbook window that RMCustomAirlineTasksReceiver checks. If it is delivered
        // after 00:20, that run skips the backup.
        long tenMinutes = 10 * 60 * 1000;
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + tenMinutes, AlarmManager.INTERVAL_DAY, pendingIntentRMCustomAirlineTasksReceiver);

    }
}
