package com.garvitra.android.GarviTra.Job;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;

/**
 * The purchase-receipt sync job that RosterJobCreator names. Nothing schedules it and the app has
 * no billing code, so it has no receipt to send: it grants and stores nothing.
 */
public class IabReceiptSyncJob extends Job {

    public static final String TAG = "RMStoreIAB2CloudJob";

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        return Result.SUCCESS;
    }
}
