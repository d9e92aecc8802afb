/*
 * Writes roster rows from a time window into a CSV logbook, but only when an airline has been
 * chosen in the "ars" preference. The file name joins the airline with the year and month of the
 * start time shifted ahead by 48 hours. An existing file for that month is kept unless the intent
 * sets isUpdating, so the first export of a month wins until an update is requested.
 */
package com.garvitra.android.GarviTra.Service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import com.garvitra.android.GarviTra.RMApplication;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Writes one month's roster rows as a CSV logbook file under CrewGarviTra, named after the
 * selected airline.
 */
public class RMLogbookIntentService extends JobIntentService {

    /**
     * Job id for this service, distinct from 9002 and 9007 used by the backup and calendar
     * services.
     */
    public static final int JOB_ID = 9006;

    private Context context;
    private RosterDatabaseAdapter database;

    public static void enqueue(Context context, Intent work) {
        enqueueWork(context, RMLogbookIntentService.class, JOB_ID, work);
    }

    @Override
    public void onHandleWork(Intent intent) {
        // Uses the context set in onCreate, which JobIntentService runs before any work is
        // handled.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final String airline = pref.getString("ars", "");
        // Both an empty value and the literal "Airline" count as no selection, and nothing is
        // written in either case.
        if (airline.equals("") || airline.equalsIgnoreCase("Airline")) {
            // No airline selected
            return;
        }

        try {
            final Bundle extras = intent.getExtras();
            // With extras present but a key missing, getLong yields 0; with no extras the value
            // stays null, and unboxing it for the format below throws, which the catch block
            // prints.
            Long fmTimeInMillis = null;
            if (extras != null) {
                fmTimeInMillis = extras.getLong("FmTimeInMillis");
            }
            Long toTimeInMillis = null;
            if (extras != null) {
                toTimeInMillis = extras.getLong("ToTimeInMillis");
            }
            boolean isUpdating = false;
            if (extras != null) {
                // Defaults to false, which keeps an already existing month file.
                isUpdating = extras.getBoolean("isUpdating");
            }

            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM", Locale.ENGLISH);
            // The 48-hour offset is 172,800,000 ms, which fits in an int; a start time within the
            // last two days of a month is therefore filed under the following month.
            String date = sdf.format(fmTimeInMillis + (1000 * 60 * 60 * 48)); // month of the start time shifted by 48 hours
            // With airline "ABC" the base name becomes "ABC_DutyLogs_" followed by the six-digit
            // year and month.
            date = airline + "_DutyLogs_" + date;

            final File crewRMStorage = new File(RMApplication.externalFilesDir, "CrewGarviTra");
            if (!crewRMStorage.exists()) {
                crewRMStorage.mkdirs();
            }
            final String f = crewRMStorage.getAbsolutePath() + File.separator + date + ".csv";
            final File csvFile = new File(f);

            // The condition reduces to isUpdating or no existing file.
            if (isUpdating == true || (!isUpdating && !csvFile.exists())) {
                database = new RosterDatabaseAdapter(context);
                database.open();
                // The window is half-open: rows starting exactly at toTimeInMillis are excluded.
                final Cursor c = database.queryFirst("SELECT * FROM roster WHERE duty_start_timestamp" +
                        ">=? AND duty_start_timestamp<?", new String[]{"" + fmTimeInMillis, "" + toTimeInMillis});

                if (c != null) {
                    // append=false replaces any earlier contents of the month file.
                    OutputStreamWriter csvWriter = new OutputStreamWriter(new FileOutputStream(f, false));

                    String values = "Date,Activity,From,To,StartTime,DepTime,ArrTime,FlightTime,BlockTime\n";
                    csvWriter.write(values);
                    do {
                        // Fields are written unquoted, and a null column appears as the text
                        // "null" because of string concatenation.
                        values = c.getString(c.getColumnIndexOrThrow("duty_start_date")) + ",";
                        values += c.getString(c.getColumnIndexOrThrow("activity")) + ",";
                        values += c.getString(c.getColumnIndexOrThrow("sector_fm")) + ",";
                        values += c.getString(c.getColumnIndexOrThrow("sector_to")) + ",";
                        values += c.getString(c.getColumnIndexOrThrow("duty_start_time")) + ",";
                        values += c.getString(c.getColumnIndexOrThrow("dep_time")) + ",";
                        values += c.getString(c.getColumnIndexOrThrow("arr_time")) + ",";
                        values += c.getString(c.getColumnIndexOrThrow("flight_time")) + ",";
                        // The BlockTime column is filled from duty_time.
                        values += c.getString(c.getColumnIndexOrThrow("duty_time"));
                        csvWriter.write(values + "\n");
                    } while (c.moveToNext());

                    csvWriter.close();
                }
                // Closes the adapter opened above, after the CSV writer has been closed.
                database.closeAll();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Application context for the preference lookup and the database adapter in onHandleWork.
        context = getApplicationContext();
    }
}
