package com.garvitra.android.GarviTra.Job;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.garvitra.android.GarviTra.Service.RMExport2CalendarIntentService;

/**
 * Job that hands the range fmTimeInMillis..toTimeInMillis (epoch ms) to
 * RMExport2CalendarIntentService, which exports the duties in it to the chosen calendar. Where
 * duties are saved or imported, scheduleAutoExport runs it for them.
 */
public class ExportCalendarJob extends Job {

    public static final String TAG = "RMExport2CalendarJob";

    /**
     * Exports the duties starting in fmTimeInMillis..toTimeInMillis now, when the export screen's
     * auto export switch (pref AutoExportToCalendar) is on.
     */
    public static void scheduleAutoExport(Context context, long fmTimeInMillis, long toTimeInMillis) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("AutoExportToCalendar", false)) return;
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putLong("fmTimeInMillis", fmTimeInMillis);
        extras.putLong("toTimeInMillis", toTimeInMillis);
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
        if (extras == null || !extras.containsKey("fmTimeInMillis") || !extras.containsKey("toTimeInMillis"))
            return Result.FAILURE;
        Intent work = new Intent();
        work.putExtra("fmTimeInMillis", extras.getLong("fmTimeInMillis", 0));
        work.putExtra("toTimeInMillis", extras.getLong("toTimeInMillis", 0));
        RMExport2CalendarIntentService.enqueue(getContext(), work);
        return Result.SUCCESS;
    }
}
