/*
 * Reacts to a broadcast by opening the roster list with an IMPORT_DUTIES action. It does this only
 * when a network is connected and the AIMS_autoImportNewRoster preference, true by default, is on.
 */
package com.garvitra.android.GarviTra.Custom.ARMS.AIMS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.garvitra.android.GarviTra.Activity.RosterListActivity;
import com.garvitra.android.GarviTra.Utility.RosterHelper;

public class AIMSRosterDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent i) {
        if (RosterHelper.isNetworkConnected(context)) {
            boolean autoImportRoster = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("AIMS_autoImportNewRoster", true);
            if(autoImportRoster) {

                Intent intent = new Intent(context, RosterListActivity.class);
                // A receiver's context is not an activity, so the new-task flag is needed to start
                // one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("menu_action", "IMPORT_DUTIES");
                context.startActivity(intent);
            }
        }
    }
}
