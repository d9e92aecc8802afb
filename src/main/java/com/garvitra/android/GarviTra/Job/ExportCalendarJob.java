package com.garvitra.android.GarviTra.Job;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.garvitra.android.GarviTra.Service.RMExport2CalendarIntentService;

/**
 * Job that hands the range fmTimeInMillis..toTimeInMillis (epoch ms) to
 * RMExport2CalendarIntentService, which exports the duties in it to the chosen calendar. Nothing
 * schedules it yet; a JobRequest built with TAG and those two extras runs it.
 */
public class ExportCalendarJob extends Job {

    public static final String TAG = "RMExport2CalendarJob";

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        PersistableBundleCompat extras = params.getExtras();
        if (extras == null || !extras.containsKey("fmTimeInMillis") || !extras.containsKey("toTimeInMillis"))
            return Result.FAILURE;
        Intent work = new Intent();
        work.putExtra("fmTimeInMillis", extras.getLong("fmTimeInMillis", 0));
        work.putExtra("toTimeInMillis", extras.getLong("toTimeInMillis", 0));
        RMExport2CalendarIntentService.enqueue(getContext(), work);
        return Result.SUCCESS;
    }
}
