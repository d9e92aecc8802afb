/*
 * Queues DownloadRosterJob to run now on each broadcast, if the device is online and the
 * callAPItime heartbeat in MyPreferences is at least ten minutes old.
 */
package com.garvitra.android.GarviTra.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garvitra.android.GarviTra.Job.DownloadRosterJob;
import com.garvitra.android.GarviTra.Utility.RosterHelper;

public class RosterDownloadReceiver extends BroadcastReceiver {

	
	@Override
	public void onReceive(Context context, Intent intent) {
		Context appContext = context.getApplicationContext();
		SharedPreferences mPref = appContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        long callAPIheartbeat = mPref.getLong("callAPItime", 0);

		// No preference switch is checked here, unlike the memo and roster-change receivers; only
		// network state and the 600,000 ms heartbeat gap decide.
		if (RosterHelper.isNetworkConnected(appContext) && callAPIheartbeat <= System.currentTimeMillis() - 10 * 60 * 1000) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			String ars = prefs.getString("ars", "");
			
			DownloadRosterJob.scheduleNow();

        }
	}
	

	
}
