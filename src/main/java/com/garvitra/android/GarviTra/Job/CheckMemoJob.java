/*
 * Schedules a job, either at once or after an exact delay, that sends an explicit broadcast to the
 * SVA notice-board receiver when the stored roster system is SVA.
 */
package com.garvitra.android.GarviTra.Job;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.garvitra.android.GarviTra.Custom.Airline.SVA.SVARosterCheckNoticeBoardReceiver;

/**
 * Job that hands a memo (notice-board) check to SVARosterCheckNoticeBoardReceiver when the roster
 * system is SVA; the others have no memo check.
 */
public class CheckMemoJob extends Job {

    public static final String TAG = "RMCheckMemoJob";

    public static void scheduleImmediate() {
        new JobRequest.Builder(TAG)
                .startNow()
                .build()
                .schedule();
    }

    /**
     * delayMs counts milliseconds from now, e.g. 3600000 runs it in one hour.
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
        // Case is ignored; for any other value or a missing pref nothing is sent, yet the run
        // still reports SUCCESS, so it is not retried.
        if ("SVA".equalsIgnoreCase(ars)) {
            context.sendBroadcast(new Intent(context, SVARosterCheckNoticeBoardReceiver.class));
        }
        return Result.SUCCESS;
    }
}
