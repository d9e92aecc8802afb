package com.garvitra.android.GarviTra.Job;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.garvitra.android.GarviTra.Custom.ARMS.CWP.CWPRosterCheckChangesReceiver;
import com.garvitra.android.GarviTra.Custom.ARMS.FLICA.FlicaRosterCheckChangesReceiver;

/**
 * Job that hands a roster-change check to the selected roster system's receiver: FLICA to
 * FlicaRosterCheckChangesReceiver, AIMS to none, any other (a CWP airline) to
 * CWPRosterCheckChangesReceiver.
 */
public class CheckRosterChangesJob extends Job {

    public static final String TAG = "RMCheckRosterChangesJob";

    public static void scheduleImmediate() {
        new JobRequest.Builder(TAG)
                .startNow()
                .build()
                .schedule();
    }

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        Context context = getContext();
        String ars = PreferenceManager.getDefaultSharedPreferences(context).getString("ars", "");
        if ("AIMS".equalsIgnoreCase(ars)) {
            // AIMS has no change check
            return Result.SUCCESS;
        }
        Class<?> receiver = "FLICA".equalsIgnoreCase(ars) ? FlicaRosterCheckChangesReceiver.class : CWPRosterCheckChangesReceiver.class;
        context.sendBroadcast(new Intent(context, receiver));
        return Result.SUCCESS;
    }
}
