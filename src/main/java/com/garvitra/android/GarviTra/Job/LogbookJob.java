package com.garvitra.android.GarviTra.Job;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.garvitra.android.GarviTra.Service.RMLogbookIntentService;

/**
 * Job that hands a month's logbook (FmTimeInMillis..ToTimeInMillis, isUpdating) to
 * RMLogbookIntentService. Two are scheduled at once (last month and this month), so a new request
 * does not replace a pending one.
 */
public class LogbookJob extends Job {

    public static final String TAG = "RMLogbookJob";

    public static void scheduleNow(PersistableBundleCompat extras) {
        new JobRequest.Builder(TAG)
                .setExtras(extras)
                .startNow()
                .build()
                .schedule();
    }

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        PersistableBundleCompat extras = params.getExtras();
        Intent work = new Intent();
        if (extras.containsKey("FmTimeInMillis")) work.putExtra("FmTimeInMillis", extras.getLong("FmTimeInMillis", 0));
        if (extras.containsKey("ToTimeInMillis")) work.putExtra("ToTimeInMillis", extras.getLong("ToTimeInMillis", 0));
        work.putExtra("isUpdating", extras.getBoolean("isUpdating", false));
        RMLogbookIntentService.enqueue(getContext(), work);
        return Result.SUCCESS;
    }
}
