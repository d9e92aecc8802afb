/*
 * Feeds a widget list with roster duties whose arrival timestamp is not yet past, at most ten,
 * earliest arrival first. The constructor reads display preferences and calls loadDuties, which
 * rebuilds the entries list from the database; onDataSetChanged repeats that load. getCount and
 * getViewAt read the same list, turning each entry into a one-layout row whose click carries the
 * duty's _id.
 */
package com.garvitra.android.GarviTra.Widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("NewApi") class RosterWidgetFactory implements RemoteViewsService.RemoteViewsFactory
{
    private Context            context;
    /**
     * Chooses the row format: "FLICA" shows the stored duty_wording, and any other value,
     * including the empty default, builds the text from timestamps.
     */
    private String             airline           = "";
    private ArrayList<RosterEntry> entries;
    private boolean            showWeather;
    private int                appWidgetId;
    private String             temperatureUnit   = "C";

    public RosterWidgetFactory( Context context, Intent intent)
    {
        this.context = context;
        // Falls back to INVALID_APPWIDGET_ID when the intent lacks the extra.
        this.appWidgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID );

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this.context );

        this.temperatureUnit = preferences.getString( "tempUnit", "C" );
        this.showWeather = preferences.getBoolean( "showWeatherInWidget", true );
        this.airline = preferences.getString( "ars", "" );
        // Loading here keeps entries non-null before the host's first getCount call.
        loadDuties();
    }

    @Override
    public int getCount()
    {
        return entries.size();
    }

    @Override
    public long getItemId( int position )
    {
        return position;
    }

    @Override
    public RemoteViews getLoadingView()
    {
        return null;
    }

    @Override
    public RemoteViews getViewAt( int position )
    {
        // Out-of-range positions return null instead of throwing from entries.get.
        if (position < 0 || position >= entries.size())
        {
            return null;
        }
        RemoteViews row = new RemoteViews( context.getPackageName(), R.layout.widget_list_item );
        final RosterEntry entry = entries.get( position );
        if (entry == null)
        {
            return null;
        }
        row.setTextViewText( R.id.widget_list_row_content, entry.text );
        // Extra for item click
        final Intent fillInIntent = new Intent();
        // The fill-in extras merge into the list's click template, telling the handler which
        // roster row was tapped.
        fillInIntent.putExtra( "_id", entry.id );
        row.setOnClickFillInIntent( R.id.ll_list_row, fillInIntent );
        return row;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids are positions, which a reload gives to other duties.
        return false;
    }

    @Override
    public void onCreate()
    {

    }

    @Override
    public void onDataSetChanged()
    {
        // Only duty rows are reloaded; the preference fields keep the values read in the
        // constructor.
        loadDuties();
    }

    @Override
    public void onDestroy()
    {

    }

    private void loadDuties()
    {
        //create the database instance
        RosterDatabaseAdapter db = new RosterDatabaseAdapter(this.context);
        //open the database connection
        db.open();
        // A fresh list on each load, so rows from an earlier load never linger.
        entries = new ArrayList<>();
        // next 10 duties that have not yet ended
        String dutyQuery = "SELECT * FROM roster WHERE arr_timestamp>=? ORDER BY arr_timestamp ASC LIMIT 10";
        // Current epoch milliseconds, bound as text; a duty whose arrival equals now still
        // qualifies.
        String[] dutyParams = new String[] {System.currentTimeMillis() + ""};
        Cursor dutyCursor = db.queryFirst( dutyQuery, dutyParams);
        if (dutyCursor != null)
        {
            // A do-while reads before moving, so the loop relies on a non-null cursor already
            // sitting on its first row.
            do
            {
                String tempDuty = "";
                RosterEntry entry = new RosterEntry();
                if (airline.equals("FLICA"))
                {
                    tempDuty = dutyCursor.getString(dutyCursor.getColumnIndexOrThrow("duty_wording")); //needed for FLICA format
                    if (tempDuty.contains("\r") || tempDuty.contains("\n"))
                    {
                        // Runs of CR and LF count as one break, so "ABC\r\n\r\nPU: 0700" splits
                        // into ["ABC", "PU: 0700"] and becomes "ABC PU: 0700"; lines after the
                        // second are dropped.
                        String[] split = tempDuty.split("[\r\n]+"); //split on carriage returns and/or line feeds
                        tempDuty = split[0].trim();
                        if (split.length > 1)
                        {
                            if (split[1] != null && (split[1].contains("PU:") || split[1].contains("FT:") || split[1].contains("GT:") || split[1].contains("LO:"))) //append a second line holding PU, FT, GT or LO details
                            {
                                tempDuty += " " + split[1].trim();
                            }
                        }
                    }
                }
                else
                {
                    //get the departure, arrival and duty start times
                    Calendar depDate = Calendar.getInstance();
                    depDate.setTimeInMillis(dutyCursor.getLong(dutyCursor.getColumnIndexOrThrow("dep_timestamp")));
                    Calendar arrDate = Calendar.getInstance();
                    arrDate.setTimeInMillis(dutyCursor.getLong(dutyCursor.getColumnIndexOrThrow("arr_timestamp")));
                    Calendar startDate = Calendar.getInstance();
                    startDate.setTimeInMillis(dutyCursor.getLong(dutyCursor.getColumnIndexOrThrow("duty_start_timestamp")));

                    // Default-locale short weekday cut to two characters, e.g. "Mon" becomes "Mo".
                    tempDuty = String.format("%ta", startDate).substring(0, 2);
                    // %S upper-cases its text and %tR is 24-hour HH:MM; start Mon 5th 06:30,
                    // activity "ba 12", sector_to "lhr", departure 07:15 and arrival 09:40 give
                    // "Mo05 06:30S BA12 LHR 07:15-09:40S".
                    tempDuty += String.format("%td %tR%S %S %S %tR-%tR%S", startDate, startDate, "S", dutyCursor.getString(dutyCursor.getColumnIndexOrThrow("activity")).replace(" ", ""), dutyCursor.getString(dutyCursor.getColumnIndexOrThrow("sector_to")), depDate, arrDate, "S");
                }
                entry.id = dutyCursor.getLong(dutyCursor.getColumnIndexOrThrow("_id")); //needed for row selection
                entry.text = tempDuty.trim(); //update data array
                entries.add(entry);
            } while (dutyCursor.moveToNext());
            // The cursor is closed only when one was returned; closeAll runs either way.
            dutyCursor.close();
        }
        db.closeAll();
    }
}
