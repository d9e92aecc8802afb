/*
 * Schedules a job, either at once or after an exact delay, that reads the stored roster system and
 * sends one explicit broadcast to that system's download receiver. Only AIMS and SVA have a
 * receiver here; every other value, including an empty one, sends nothing.
 */
package com.garvitra.android.GarviTra.Job;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.garvitra.android.GarviTra.Custom.ARMS.AIMS.AIMSRosterDownloadReceiver;
import com.garvitra.android.GarviTra.Custom.Airline.SVA.SVARosterDownloadReceiver;

/**
 * Job that hands a new-roster download to the selected roster system's receiver: AIMS to
 * AIMSRosterDownloadReceiver, SVA to SVARosterDownloadReceiver; the others have no download.
 */
public class DownloadRosterJob extends Job {

    public static final String TAG = "RMDownloadRosterJob";

    public static void scheduleNow() {
        new JobRequest.Builder(TAG)
                .startNow()
                .build()
                .schedule();
    }

    /**
     * delayMs is milliseconds from scheduling; e.g. 900000 runs the job in 15 minutes.
     */
    public static void scheduleExact(long delayMs) {
        new JobRequest.Builder(TAG)
                .setExact(delayMs)
                .build()
                .schedule();
    }

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        Context context = getContext();
        String ars = PreferenceManager.getDefaultSharedPreferences(context).getString("ars", "");
        // Comparison ignores case, so "aims" and "AIMS" both reach the AIMS receiver.
        if ("AIMS".equalsIgnoreCase(ars)) {
            context.sendBroadcast(new Intent(context, AIMSRosterDownloadReceiver.class));
        } else if ("SVA".equalsIgnoreCase(ars)) {
            context.sendBroadcast(new Intent(context, SVARosterDownloadReceiver.class));
        }
        // Success is reported even when nothing was sent, so the job is never retried.
        return Result.SUCCESS;
    }
}
