/*
 * Alarm-fired receiver that opens the roster import activity in check-changes mode, only when
 * online and automatic change checking is still switched on.
 */
package com.garvitra.android.GarviTra.Custom.ARMS.FLICA;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.garvitra.android.GarviTra.Utility.RosterHelper;

public class FlicaRosterCheckChangesReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(RosterHelper.isNetworkConnected(context) && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("RC_autoCheckRosterChanges", false)){
			Intent i = new Intent(context, FlicaRosterImportActivity.class);
			// Starting an activity from a receiver context requires a new task.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("cron_action", "CHECK_CHANGES");
			context.startActivity(i);
		}
	}
}
