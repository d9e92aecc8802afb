/*
 * Alarm-fired receiver that opens the roster list activity with a CHECK_UPDATES menu action. It
 * does so only when airplane mode is off and the autoCheckMemo preference, which defaults to true,
 * is set.
 */
package com.garvitra.android.GarviTra.Custom.Airline.SVA;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.garvitra.android.GarviTra.Activity.RosterListActivity;

public class SVARosterCheckNoticeBoardReceiver extends BroadcastReceiver {
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isAirplaneMode;

		// The airplane-mode setting is read from Settings.Global on API 17 and later, and from
		// Settings.System before that. A missing value counts as off.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
        	isAirplaneMode = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }else{
        	isAirplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean autoCheckMemo = preferences.getBoolean("autoCheckMemo", true);
		
		if(isAirplaneMode == false && autoCheckMemo){
			Intent i = new Intent(context, RosterListActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("menu_action", "CHECK_UPDATES");
			context.startActivity(i);
		}
	}
}
