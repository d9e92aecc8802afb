/*
 * Each broadcast schedules an exact SetupAlarmJob run one minute (60,000 ms) later, passing null
 * as its second argument.
 */
package com.garvitra.android.GarviTra.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvitra.android.GarviTra.Job.SetupAlarmJob;

import java.util.concurrent.TimeUnit;

public class RosterAlarmSetupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
         	SetupAlarmJob.scheduleExact(TimeUnit.MINUTES.toMillis(1), null);

    }
}
