package com.garvitra.android.GarviTra;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.evernote.android.job.JobManager;
import com.garvitra.android.GarviTra.Utility.RosterJobCreator;

import java.io.File;

/**
 * The application: sets the folders the app writes to, registers the job creator and creates the
 * notification channel before any screen, service or database opens.
 */
public class RMApplication extends Application {
    public static final String NOTIFICATION_CHANNEL_ID = "HIGH_RM_NOTIFICATION";

    public static File externalFilesDir;
    public static File appDir;

    @Override
    public void onCreate() {
        super.onCreate();
        externalFilesDir = getExternalFilesDir(null);
        if (externalFilesDir == null) externalFilesDir = getFilesDir();
        externalFilesDir.mkdirs();
        appDir = getFilesDir();

        JobManager.create(this).addJobCreator(new RosterJobCreator());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
