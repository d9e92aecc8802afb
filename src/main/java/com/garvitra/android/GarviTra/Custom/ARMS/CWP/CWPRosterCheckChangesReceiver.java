/*
 * Alarm-fired receiver that opens the roster import activity in check-changes mode, but only while
 * a network connection exists and automatic change checking is still enabled.
 */
package com.garvitra.android.GarviTra.Custom.ARMS.CWP;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.garvitra.android.GarviTra.Utility.RosterHelper;

public class CWPRosterCheckChangesReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(RosterHelper.isNetworkConnected(context) && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("RC_autoCheckRosterChanges", false)){
			Intent i = new Intent(context, CWPRosterImportActivity.class);
			// A receiver's context is not an activity, so starting one from here needs a new task.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("cron_action", "CHECK_CHANGES");
			context.startActivity(i);
		}
	}
}
