/*
 * On each broadcast it queues an immediate CheckRosterChangesJob when the device is online, the
 * callAPItime heartbeat is at least ten minutes old and automatic roster-change checks are still
 * enabled.
 */
package com.garvitra.android.GarviTra.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garvitra.android.GarviTra.Job.CheckRosterChangesJob;
import com.garvitra.android.GarviTra.Utility.RosterHelper;

public class RosterCheckChangesReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        SharedPreferences mPref = appContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        long callAPIheartbeat = mPref.getLong("callAPItime", 0);

        // callAPItime defaults to 0, which always passes; a value stored within the last 600,000
        // ms blocks the job.
        if (RosterHelper.isNetworkConnected(appContext) && callAPIheartbeat <= System.currentTimeMillis() - 10 * 60 * 1000) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            boolean autoCheckRosterChanges = prefs.getBoolean("RC_autoCheckRosterChanges", false);
            if (autoCheckRosterChanges) {
                CheckRosterChangesJob.scheduleImmediate();
            }
        }
    }
}
