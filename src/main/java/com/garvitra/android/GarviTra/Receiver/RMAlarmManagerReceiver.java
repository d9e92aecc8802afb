package com.garvitra.android.GarviTra.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the two-hour repeating alarm that RMBootReceiver sets: it re-arms the daily
 * scheduling by handing over to RMScheduleTasksReceiver, which sets the daily alarms again.
 */
public class RMAlarmManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        appContext.sendBroadcast(new Intent(appContext, RMScheduleTasksReceiver.class));
    }
}
