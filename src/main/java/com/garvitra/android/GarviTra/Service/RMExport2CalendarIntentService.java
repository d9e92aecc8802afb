/*
 * Copies roster duties in a time window into the device calendar through CalendarContract.
 * onCreate loads the target calendar id and preferences, and onHandleWork reads the window from
 * the intent extras and calls exportDuties. exportDuties first clears this app's earlier events in
 * that window, then inserts one event per roster row and toasts how many inserts succeeded. The
 * "[GarviTra]" description prefix written on insert is what lets the delete step find those events
 * again.
 */
package com.garvitra.android.GarviTra.Service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import androidx.core.app.JobIntentService;

import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;
import com.garvitra.android.GarviTra.Utility.RosterHelper;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class RMExport2CalendarIntentService extends JobIntentService {
    public static final int JOB_ID = 9007;

    /**
     * Taken from the "CalendarId" preference, with "0" for a missing or empty value; it is
     * concatenated into the delete filter and stored as CALENDAR_ID on every insert.
     */
    private String calendarId;
    private Context context;
    private SharedPreferences preferences;

    private final int reminderMinutes = 14;

    /**
     * Stores start and end as epoch milliseconds with the device's default time zone and returns
     * the new event's row id, taken from the last path segment of the returned URI.
     */
    private String insertEvent(String title, String description, long startTS, long endTS) {

        ContentValues values = new ContentValues();
        final Uri uri = CalendarContract.Events.CONTENT_URI;

        values.put(CalendarContract.Events.DTSTART, startTS);
        values.put(CalendarContract.Events.DTEND, endTS);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);

        Uri l_uri = getContentResolver().insert(uri, values);
        // An insert the provider refuses (null) gives "", which exportDuties does not count.
        return l_uri != null ? l_uri.getLastPathSegment() : "";
    }

    /**
     * Appends the event id to the Events URI and returns how many rows the provider reports as
     * deleted.
     */
    private int deleteEvent(Uri uri, long id) {
        Uri eventUri = ContentUris.withAppendedId(uri, id);
        int rows = getContentResolver().delete(eventUri, null, null);
        return rows;
    }

    private void deleteRosterEvents(long fmTime, long toTime) {
        final GregorianCalendar calendar = new GregorianCalendar();
        final SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

        try {
            final Uri baseUri = CalendarContract.Events.CONTENT_URI;
            final String[] proj = new String[] {
                    CalendarContract.Events._ID,
                    CalendarContract.Events.TITLE,
                    CalendarContract.Events.DESCRIPTION,
                    CalendarContract.Events.DTSTART,
                    CalendarContract.Events.DTEND
            };
            // Both bounds are inclusive; with calendarId 3, fmTime 1000 and toTime 2000 the filter
            // reads calendar_id=3 AND (dtstart>=1000 AND dtstart <=2000).
            final String where = CalendarContract.Events.CALENDAR_ID + "=" + calendarId +
                    " AND (" + CalendarContract.Events.DTSTART + ">=" + fmTime + " AND " +
                    CalendarContract.Events.DTSTART + " <=" + toTime + ")";
            final Cursor cur = getContentResolver().query(baseUri, proj, where, null,
                    CalendarContract.Events.DTSTART + " ASC");

            if (cur != null) {
                if (cur.moveToFirst()) {
                    String desc = cur.getString(cur.getColumnIndex(proj[2]));
                    // The "[GarviTra]" tag that exportDuties puts at the start of every
                    // description is what marks an event as this app's; events without it are
                    // kept.
                    if (desc != null && desc.contains("[GarviTra]")) {
                        deleteEvent(baseUri, cur.getLong(cur.getColumnIndex(proj[0])));
                    }

                    // Walks every returned event, starting from the first row, and deletes only
                    // those whose description carries the app tag.
                    do {
                        desc = cur.getString(cur.getColumnIndex(proj[2]));
                        if (desc != null && desc.contains("[GarviTra]")) {
                            deleteEvent(baseUri, cur.getLong(cur.getColumnIndex(proj[0])));
                        }
                    } while (cur.moveToNext());
                }
                cur.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void exportDuties(long fmTime, long toTime) {
        // Unless the saved radio id is radioBT, events start at the departure time; radioBT makes
        // them start at duty start, and the default radioDT selects departure.
        final String expStart = preferences.getInt("CalendarEventStartId", R.id.radioDT) != R.id.radioBT ?
                "dep_timestamp" : "duty_start_timestamp";

        // First, delete previously exported calendar events
        deleteRosterEvents(fmTime, toTime);

        final RosterDatabaseAdapter database = new RosterDatabaseAdapter(context);
        database.open();

        int ec = 0; // roster event count
        // BETWEEN includes both ends, matching the inclusive window that deleteRosterEvents uses.
        final String sql = "SELECT * FROM roster WHERE (duty_start_timestamp BETWEEN ? AND ?) ORDER BY " +
                "duty_start_timestamp ASC";
        final String[] whereArgs = new String[]{"" + fmTime, "" + toTime};
        final Cursor c = database.queryFirst(sql, whereArgs);
        if (c != null) {
            ec = 0;
            do {
                // The title combines activity and sectors, e.g. activity "FLT" with sectors DEL
                // and BOM gives "FLT DEL - BOM".
                String activity = c.getString(c.getColumnIndexOrThrow("activity"));
                activity += " " + c.getString(c.getColumnIndexOrThrow("sector_fm")) + " - " +
                        c.getString(c.getColumnIndexOrThrow("sector_to"));
                String notes = c.getString(c.getColumnIndexOrThrow("notes"));
                String desc = "[GarviTra] " + (notes != null ? notes : "");
                long eventStart = c.getLong(c.getColumnIndexOrThrow(expStart));
                // The event always ends at arr_timestamp, whichever start column was chosen.
                long eventEnd = c.getLong(c.getColumnIndexOrThrow("arr_timestamp"));
                String nId = insertEvent(activity, desc, eventStart, eventEnd);
                if (!nId.equals("")) {
                    ec++;
                }

            } while (c.moveToNext());
            c.close();
        }
        database.closeAll();

        // ec counts only inserts that returned a row id, so refused inserts are left out of the
        // message.
        final String msg_p = ec > 0 ? ec + " duties exported to calendar" :
                "No duty exported to calendar";
        RosterHelper.showToast(this, msg_p);
    }

    public static void enqueue(Context context, Intent work) {
        enqueueWork(context, RMExport2CalendarIntentService.class, JOB_ID, work);
    }

    @Override
    public void onHandleWork(Intent intent) {
        final Bundle bundle = intent.getExtras();
        // Without extras nothing is exported; getLong returns 0 for a missing key, which would
        // make the window start or end at the epoch.
        if (bundle != null) {
            try {
                long fmTime = bundle.getLong("fmTimeInMillis");
                long toTime = bundle.getLong("toTimeInMillis");
                exportDuties(fmTime, toTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // "0" is the fallback id whenever no calendar has been chosen.
        calendarId = preferences.getString("CalendarId", "0");
        if (calendarId == null) {
            calendarId = "0";
        }
        if (calendarId.equals("")) {
            calendarId = "0";
        }
    }
}
