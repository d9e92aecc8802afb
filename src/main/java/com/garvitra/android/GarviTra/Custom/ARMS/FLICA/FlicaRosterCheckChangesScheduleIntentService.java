/*
 * Keeps one repeating wake-up alarm for the check-changes receiver in line with the user's
 * settings. Any WORK_MODE extra is first persisted in "MyPreferences". If the auto-check toggle in
 * the default preferences is on, the saved mode chooses an interval preference and its default.
 * The "H:MM" text becomes a millisecond period that sets both the first delay and the repeat.
 * Otherwise the alarm is cancelled.
 */
package com.garvitra.android.GarviTra.Custom.ARMS.FLICA;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class FlicaRosterCheckChangesScheduleIntentService extends IntentService {
	public FlicaRosterCheckChangesScheduleIntentService() {
		super("FlicaRosterCheckChangesIntentService");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		PendingIntent pi;
		AlarmManager am;
		
		// get the work mode
		Bundle bundle = intent.getExtras();
		String mWorkMode = null;
		// A missing extra leaves the previously saved mode unchanged.
		if (bundle != null) mWorkMode = bundle.getString("WORK_MODE");

		SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

		// store the work mode
		if (mWorkMode != null) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
	        edit.putString("WORK_MODE", mWorkMode);
            // Written synchronously before the mode is read back further down.
            edit.commit();
		}
		
		// create alarm
		Intent i = new Intent(getApplicationContext(), FlicaRosterCheckChangesReceiver.class);
		// An identical intent and request code 0 resolve to the same PendingIntent each time.
		// Rescheduling therefore overwrites the prior alarm and cancel can find it. FLAG_IMMUTABLE
		// is added only on API 23 and later.
		pi = PendingIntent.getBroadcast(
				getApplicationContext(),
				0, i,
				(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
			);

		// get a reference to the AlarmManager
		am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());		
		if(preferences.getBoolean("RC_autoCheckRosterChanges", false)){
			
			// Unset or unrecognised modes fall through to the days-off interval.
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
			
	        // get FLICA check changes interval
	        String checkInterval = preferences.getString(intervalKey, defaultValue);
	        
	        // A string without a colon or with non-numeric parts makes this throw. "05:00" splits
	        // into 5 and 0.
	        int checkIntervalHours = Integer.parseInt(checkInterval.split(":")[0]);
	        int checkIntervalMins = Integer.parseInt(checkInterval.split(":")[1]);
	
		    // compute trigger time
			long triggerTime = System.currentTimeMillis();
	        // "05:00" gives 60 × (5 × 60 + 0) × 1000 = 18,000,000 ms, used as both first delay and
	        // repeat period.
	        long offset = (60L * (checkIntervalHours * 60L + checkIntervalMins)) * 1000L;
	        
	        // start the alarm
	        am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime + offset, offset, pi);
		}else{
			// Disabling the toggle and rescheduling removes the existing alarm.
			am.cancel(pi);
		}
	}
}
