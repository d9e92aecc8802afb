package com.garvitra.android.GarviTra.Job;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.garvitra.android.GarviTra.Service.RMBackupDBIntentService;

/**
 * Job that hands a backup to RMBackupDBIntentService: the settings when the extras carry
 * backup_type SETTINGS, otherwise the duties.
 */
public class BackupDbJob extends Job {

    public static final String TAG = "RMBackupDBJob";

    public static void scheduleImmediate(PersistableBundleCompat extras) {
        new JobRequest.Builder(TAG)
                .setExtras(extras)
                .startNow()
                .build()
                .schedule();
    }

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        Intent work = new Intent();
        PersistableBundleCompat extras = params.getExtras();
        // backup_type is copied only when present; without it the service backs up the duties.
        if (extras != null && extras.containsKey("backup_type"))
            work.putExtra("backup_type", extras.getString("backup_type", ""));
        RMBackupDBIntentService.enqueue(getContext(), work);
        return Result.SUCCESS;
    }
}
