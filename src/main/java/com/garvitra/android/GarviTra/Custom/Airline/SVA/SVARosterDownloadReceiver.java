/*
 * When the device is online, this receiver launches the roster list activity as a new task with an
 * AUTO_IMPORT_DUTIES menu action.
 */
package com.garvitra.android.GarviTra.Custom.Airline.SVA;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvitra.android.GarviTra.Activity.RosterListActivity;
import com.garvitra.android.GarviTra.Utility.RosterHelper;

public class SVARosterDownloadReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(RosterHelper.isNetworkConnected(context)){
			Intent i = new Intent(context, RosterListActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("menu_action", "AUTO_IMPORT_DUTIES");
			context.startActivity(i);
		}
	}
}
