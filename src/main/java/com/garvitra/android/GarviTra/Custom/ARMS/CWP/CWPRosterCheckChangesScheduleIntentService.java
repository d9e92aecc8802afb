/*
 * Schedules or cancels the repeating alarm that fires the check-changes receiver. A work mode
 * arriving in the intent extras is saved to the private "MyPreferences" file. The auto-check
 * toggle and the interval strings are read from the default preferences. The stored work mode
 * picks which interval key and default apply. The interval is then turned into milliseconds, used
 * both for the first trigger delay and for the repeat period.
 */
package com.garvitra.android.GarviTra.Custom.ARMS.CWP;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class CWPRosterCheckChangesScheduleIntentService extends IntentService {
	public CWPRosterCheckChangesScheduleIntentService() {
		super("CWPRosterCheckChangesIntentService");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		PendingIntent pi;
		AlarmManager am;
		
		// get the work mode
		Bundle bundle = intent.getExtras();
		String mWorkMode = null;
		// With no extras or no WORK_MODE extra, the mode stored earlier stays in effect.
		if (bundle != null) mWorkMode = bundle.getString("WORK_MODE");

		SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

		// store the work mode
		if (mWorkMode != null) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
	        edit.putString("WORK_MODE", mWorkMode);
            // commit writes synchronously, so the mode read back below is the one just given.
            edit.commit();
		}
		
		// create alarm
		Intent i = new Intent(getApplicationContext(), CWPRosterCheckChangesReceiver.class);
		// Request code 0 and the same target intent give the same PendingIntent on every run. So
		// setRepeating replaces any earlier alarm rather than adding one, and cancel below matches
		// it. FLAG_IMMUTABLE is only used from API 23, where it exists.
		pi = PendingIntent.getBroadcast(
				getApplicationContext(),
				0, i,
				(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
			);

		// get a reference to the AlarmManager
		am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());		
		if(preferences.getBoolean("RC_autoCheckRosterChanges", false)){
			
			// A mode never stored counts as days off, as does any text other than OnDuty or
			// OnLayover, compared ignoring case.
			String workMode = sharedPrefs.getString("WORK_MODE", "OnDaysoff");
			String intervalKey = "";
			String defaultValue = "";
	        
			if(workMode.equalsIgnoreCase("OnDuty")){
	        	intervalKey = "RC_checkRosterChangesIntervalOnDuty";
	        	defaultValue = "00:30";
	        }else if(workMode.equalsIgnoreCase("OnLayover")){
	        	intervalKey = "RC_checkRosterChangesIntervalOnLayover";
	        	defaultValue = "05:00";
	        }else{
	        	intervalKey = "RC_checkRosterChangesIntervalOnDaysoff";
	        	defaultValue = "12:00";
	        }
			
	        // get CWP check changes interval
	        String checkInterval = preferences.getString(intervalKey, defaultValue);
	        
	        // The value must be hours and minutes around a colon, or parseInt or the index throws.
	        // For example, "05:00" gives 5 hours and 0 minutes.
	        int checkIntervalHours = Integer.parseInt(checkInterval.split(":")[0]);
	        int checkIntervalMins = Integer.parseInt(checkInterval.split(":")[1]);
	
		    // compute trigger time
			long triggerTime = System.currentTimeMillis();
	        // "00:30" gives 60 × (0 × 60 + 30) × 1000 = 1,800,000 ms. "12:00" gives 43,200,000 ms.
	        long offset = (60L * (checkIntervalHours * 60L + checkIntervalMins)) * 1000L;
	        
	        // start the alarm
	        am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime + offset, offset, pi);
		}else{
			// With the toggle off, any pending alarm for this receiver is removed.
			am.cancel(pi);
		}
	}
}
