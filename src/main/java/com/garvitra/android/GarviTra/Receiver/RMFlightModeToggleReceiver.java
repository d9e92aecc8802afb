package com.garvitra.android.GarviTra.Receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;

import com.garvitra.android.GarviTra.Utility.FmasHelper;

/**
 * Puts the phone into airplane mode when the roster entry named in the intent is a flight between
 * two different sectors, airplane mode is off, and "fmasEnabled" (default true) is set.
 */
@SuppressLint("NewApi")
public class RMFlightModeToggleReceiver extends BroadcastReceiver {

    /**
     * Waits for a {@link Command} to finish tracking progress.
     *
     * @param cmd The {@link Command} to track.
     */
    private void waitForRootCommand(Command cmd) throws Exception {

        //Track our progress of the command
        int sleep_amount = 50;
        //Wait until the command is finished and the callback has been completed
        while (!cmd.isFinished() && sleep_amount <= 3200) {
            // The waits double: 50, 100, 200, 400, 800, 1600 and 3200 ms. After about 6.35 s in
            // total the loop gives up whatever the state.
            synchronized (cmd) {
                try {
                    if (!cmd.isFinished()) {
                        cmd.wait(sleep_amount);
                        sleep_amount *= 2;
                    }

                } catch (InterruptedException e) {
                    // An interrupt is swallowed and the loop carries on.
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressLint("LongLogTag")
    private void setAirplaneModeWithRoot(Context appContext, boolean enable) {
        // If root exists but access is not granted, nothing happens. Only the no-root case opens
        // the settings screen.
        if (FmasHelper.isRootAvailable()) {
            if (FmasHelper.isAccessGiven()) {
                // Convert the boolean to an array of shell commands
                final String[] cmds = enable ? (new String[]{"settings put global airplane_mode_on 1",
                        "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true"}) :
                        (new String[]{"settings put global airplane_mode_on 0",
                                "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false"});

                // get the command ready to execute
                final Command shellCommand = new Command(0, false, cmds);

                try {
                    // Any shell failure is swallowed, and airplane mode stays as it was.
                    Shell shell = FmasHelper.openShell(true, Shell.ShellContext.SYSTEM_APP);
                    shell.add(shellCommand);
                    waitForRootCommand(shellCommand);
                } catch (Exception e) {
                    // ignored
                }
            }
        } else {
            // No root: let the user toggle airplane mode in the system settings
            Intent settingsIntent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            // NEW_TASK is required to start an activity from a receiver context.
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(settingsIntent);
        }
    }

    /**
     * Used below API 17, where the airplane mode value is written directly and a broadcast
     * announces the change.
     */
    private void setAirplaneModeLegacy(Context appContext, boolean enable) {
        // Toggle airplane mode.
        Settings.System.putInt(
                appContext.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, enable ? 1 : 0);

        // Post an intent to reload.
        Intent modeChangedIntent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        modeChangedIntent.putExtra("state", enable);
        appContext.sendBroadcast(modeChangedIntent);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Context appContext = context.getApplicationContext();

        boolean isAirplaneModeOn;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isAirplaneModeOn = Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            isAirplaneModeOn = Settings.System.getInt(appContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        boolean fmasEnabled = prefs.getBoolean("fmasEnabled", true);


        // This only ever turns airplane mode on; it never turns it off.
        if (!isAirplaneModeOn && fmasEnabled) {
            //check if the activity is a flight between two different sectors, if so, put phone into fly mode
            RosterDatabaseAdapter dbh = null;
            dbh = new RosterDatabaseAdapter(appContext);
            dbh.open();

            // Get data from the intent and query the correct roster
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Cursor rosterCursor = dbh.getRosterById(bundle.getLong("roster_id"));
                // An empty sector_to skips the entry. Matching sector_to and sector_fm (ignoring
                // case) is not treated as a flight.
                if (rosterCursor != null && !rosterCursor.getString(rosterCursor.getColumnIndexOrThrow("sector_to")).equals("")) {
                    if (!rosterCursor.getString(rosterCursor.getColumnIndexOrThrow("sector_to")).equalsIgnoreCase(rosterCursor.getString(rosterCursor.getColumnIndexOrThrow("sector_fm")))) {

                        // Enable airplane mode in flight
                        boolean enable = !isAirplaneModeOn;

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            setAirplaneModeWithRoot(appContext, enable);

                        } else {
                            setAirplaneModeLegacy(appContext, enable);
                        }
                    }
                }
                if (rosterCursor != null) rosterCursor.close();
            }
            dbh.closeAll();

        }
    }


}
