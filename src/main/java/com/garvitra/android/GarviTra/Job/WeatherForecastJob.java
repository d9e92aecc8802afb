/*
 * Runs once for each schedule call, straight away, and reads roster_id from its extras. It looks
 * up that duty's arrival port and arrival time and passes both, with the database still open, to
 * the weather screen's static fetch. It then asks both home-screen widget providers to redraw, so
 * they show the new rows.
 */
package com.garvitra.android.GarviTra.Job;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.garvitra.android.GarviTra.Activity.Fragment.WeatherForecastFragment;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;
import com.garvitra.android.GarviTra.Widget.RMDutyInfoWidgetProvider;
import com.garvitra.android.GarviTra.Widget.RMDutyListWidgetProvider;

/**
 * Job that fetches the weather for one roster entry's destination port (extra roster_id) and
 * replaces that port's stored weather rows, as the weather tab's refresh does.
 */
public class WeatherForecastJob extends Job {

    public static final String TAG = "RMWeatherForecastJob";

    /**
     * The caller's extras must hold roster_id, and startNow asks android-job to run the job
     * without delay.
     */
    public static void schedule(PersistableBundleCompat extras) {
        new JobRequest.Builder(TAG)
                .setExtras(extras)
                .startNow()
                .build()
                .schedule();
    }

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        Context context = getContext().getApplicationContext();
        long rosterId = params.getExtras().getLong("roster_id", 0);

        RosterDatabaseAdapter database = new RosterDatabaseAdapter(context);
        database.open();
        Cursor c = database.getRosterById(rosterId);
        // When there is no such duty, the database is closed before FAILURE is returned, just as
        // it is on the success path.
        if (c == null) {
            database.closeAll();
            return Result.FAILURE;
        }
        String airportCode = c.getString(c.getColumnIndexOrThrow("sector_to"));
        long sectorTimestamp = c.getLong(c.getColumnIndexOrThrow("arr_timestamp"));
        // The cursor is closed as soon as its two values are copied, before the network fetch
        // starts.
        c.close();

        WeatherForecastFragment.fetchWeather(context, database, airportCode, sectorTimestamp);
        database.closeAll();

        // The widgets are refreshed only after closeAll, once the new weather rows are stored.
        RMDutyInfoWidgetProvider.startUpdateService(context, AppWidgetManager.getInstance(context));
        RMDutyListWidgetProvider.refreshWidgets(context, AppWidgetManager.getInstance(context));

        return Result.SUCCESS;
    }
}
