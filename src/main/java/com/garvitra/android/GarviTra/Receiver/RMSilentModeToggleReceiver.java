/*
 * When the silenModeEnabled preference is on, it looks up the roster row named by the roster_id
 * extra and switches the ringer to vibrate if that row has a nonzero duty start earlier than its
 * departure. On API 23 and later it first needs notification policy access; without it, it opens
 * that settings screen and stops. The database adapter is opened and closed within the call, and
 * each early return closes the cursor and adapter itself because the closing lines at the end are
 * skipped.
 */
package com.garvitra.android.GarviTra.Receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;

public class RMSilentModeToggleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Context appContext = context.getApplicationContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        boolean silentModeEnabled = prefs.getBoolean("silenModeEnabled", false);


        if (silentModeEnabled) {
            //check if duty starts before activity start time
            RosterDatabaseAdapter dbh = null;
            dbh = new RosterDatabaseAdapter(appContext);
            dbh.open();

            // Get data from the intent and query the correct roster
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Cursor rosterCursor = dbh.getRosterById(bundle.getLong("roster_id"));
                // A duty_start_timestamp of 0 counts as no duty start and skips the switch;
                // otherwise duty must begin strictly before dep_timestamp.
                if (rosterCursor != null && rosterCursor.getLong(rosterCursor.getColumnIndexOrThrow("duty_start_timestamp")) != 0 && rosterCursor.getLong(rosterCursor.getColumnIndexOrThrow("duty_start_timestamp")) < rosterCursor.getLong(rosterCursor.getColumnIndexOrThrow("dep_timestamp"))) {

                    // Enable vibrate mode

                    try {
                        // Below API 23 the ringer mode is set directly, with no access check.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                            AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                            am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        } else {
                            // Check if the notification policy access has been granted for the app.
                            NotificationManager mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            // From API 23, changing the ringer mode needs Do Not Disturb access.
                            // Without it, the settings screen is started from the application
                            // context, which needs FLAG_ACTIVITY_NEW_TASK, and nothing is switched
                            // on this run.
                            if (!mNotificationManager.isNotificationPolicyAccessGranted()) {

                                Intent settingsIntent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                appContext.startActivity(settingsIntent);
                                rosterCursor.close();
                                dbh.closeAll();
                                return;

                            }

                            AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                            am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        }

                    } catch (SecurityException se) {
                        // A SecurityException from setRingerMode shows a short failure toast and
                        // returns after the same cleanup.
                        String msg = "Failed to switch to Vibrate mode for duty briefing";
                        Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
                        rosterCursor.close();
                        dbh.closeAll();
                        return;

                    }

                    String msg = "Switched to Vibrate mode for duty briefing";
                    Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
                }
                if (rosterCursor != null) rosterCursor.close();
            }
            dbh.closeAll();

        }
    }
}
