/*
 * Restores saved settings by reading one serialized map from a fixed file and writing its entries
 * into the default SharedPreferences. onRunJob resolves the file and checks that it exists, and
 * importSettings then copies the entries in one editor batch. Keys missing from the file keep
 * their current values, since nothing is cleared first.
 */
package com.garvitra.android.GarviTra.Job;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.garvitra.android.GarviTra.RMApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Map;
import java.util.Set;

/**
 * Job that reads the settings backup "rmprefs" (the default SharedPreferences map, written with
 * Java serialization by RMBackupDBIntentService) back into the default SharedPreferences.
 */
public class RestoreDataJob extends Job {

    public static final String TAG = "RMRestoreDataJob";

    /**
     * File name inside RMApplication.externalFilesDir, which RMApplication.onCreate must have set
     * before the job runs.
     */
    final String settingsFileName = "rmprefs";

    public static void scheduleNow(PersistableBundleCompat extras) {
        new JobRequest.Builder(TAG)
                .setExtras(extras)
                .startNow()
                .build()
                .schedule();
    }

    @SuppressWarnings("unchecked")
    private boolean importSettings(File settingsFile) {
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new FileInputStream(settingsFile));
            // If the file holds anything other than a map, the cast throws and the catch below
            // returns false before anything is committed.
            Map<String, ?> entries = (Map<String, ?>) input.readObject();
            SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // The database version belongs to the database on this device, not to the settings.
                if (key.equals("RM_DATABASE_VERSION")) continue;
                // Only the value types SharedPreferences can store are copied; an entry of any
                // other type is skipped silently.
                if (value instanceof Boolean) prefsEditor.putBoolean(key, (Boolean) value);
                else if (value instanceof Float) prefsEditor.putFloat(key, (Float) value);
                else if (value instanceof Integer) prefsEditor.putInt(key, (Integer) value);
                else if (value instanceof Long) prefsEditor.putLong(key, (Long) value);
                else if (value instanceof String) prefsEditor.putString(key, (String) value);
                else if (value instanceof Set) prefsEditor.putStringSet(key, (Set<String>) value);
            }
            // commit writes synchronously and returns false if the write fails, and that result
            // becomes the job's result.
            return prefsEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the object stream also closes the underlying file stream.
                if (input != null) input.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        File settingsFile = new File(RMApplication.externalFilesDir.getAbsolutePath() + File.separator + settingsFileName);
        // With no backup file the job fails at once without touching the preferences.
        if (!settingsFile.exists()) return Result.FAILURE;
        return importSettings(settingsFile) ? Result.SUCCESS : Result.FAILURE;
    }
}
