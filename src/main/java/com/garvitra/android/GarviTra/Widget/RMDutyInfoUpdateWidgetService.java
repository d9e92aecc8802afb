/*
 * Renders each duty info widget from the roster database. For every widget id in the start intent
 * it looks up the earliest duty that has not yet arrived and fills in the date, activity, sectors
 * and times, plus an optional duty-wording and weather line; when there is no such duty it shows
 * an empty state. It then attaches tap actions and pushes the views to AppWidgetManager.
 * Preferences are read once per start, the database stays open across the whole loop, and the
 * service stops itself when done.
 */
package com.garvitra.android.GarviTra.Widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.garvitra.android.GarviTra.Activity.RosterViewActivity;
import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.RMMainActivity;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;

import java.util.Calendar;

/*
 * Updates the duty info widgets with the next duty and the weather forecast for its destination.
 */

public class RMDutyInfoUpdateWidgetService extends Service {
	/**
	 * The id of the duty the widgets show; cleared when no duty is found.
	 */
	private Long currentDutyId;
	/**
	 * Opened at the start of each onStartCommand and closed with closeAll at its end.
	 */
	private RosterDatabaseAdapter rosterDatabase;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Context context = getApplicationContext();
		
		// get preferred temperature unit, whether to show weather in widget and the ARS mode
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String tempUnit = prefs.getString("tempUnit", "C");
		boolean showWeatherInWidget = prefs.getBoolean("showWeatherInWidget", true);
		String arsMode = prefs.getString("ars", "");
		// open database
		rosterDatabase = new RosterDatabaseAdapter(context);
		rosterDatabase.open();

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// RMDutyInfoWidgetProvider.startUpdateService puts every id of its widget class here, and
		// each of them is rendered below.
		int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

		for (int widgetId : allWidgetIds) {
			// Takes the earliest duty whose arrival is at or after now in epoch milliseconds, so a
			// duty in progress stays shown until it lands. A null cursor means no such duty.
			// Columns are read without moving the cursor, so it must already stand on the row.
			Cursor cursor = rosterDatabase.queryFirst("SELECT * FROM roster WHERE arr_timestamp>=? ORDER BY arr_timestamp ASC LIMIT 1", new String[] { System.currentTimeMillis()+"" });

			// Get the layout for the App Widget
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_info_layout);
			if(cursor!=null) {
				currentDutyId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				// Spaces are stripped and %S upper-cases it, so activity "ab 12" appears as
				// "AB12", e.g. "Mon 05/Mar AB12" in an English locale.
				String activity = cursor.getString(cursor.getColumnIndexOrThrow("activity")).replace(" ", "");
				long puTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("pickup_timestamp"));
				long dutyStartTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("duty_start_timestamp"));
				long depTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("dep_timestamp"));
				long arrTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("arr_timestamp"));
				String sectorFm = cursor.getString(cursor.getColumnIndexOrThrow("sector_fm"));
				String sectorTo = cursor.getString(cursor.getColumnIndexOrThrow("sector_to"));
				
				Calendar calPU = Calendar.getInstance();
				calPU.setTimeInMillis(puTimestamp);
				Calendar calDs = Calendar.getInstance();
				calDs.setTimeInMillis(dutyStartTimestamp);
				Calendar calDep = Calendar.getInstance();
				calDep.setTimeInMillis(depTimestamp);
				Calendar calArr = Calendar.getInstance();
				calArr.setTimeInMillis(arrTimestamp);

				views.setTextViewText(R.id.textLine1, String.format("%ta %td/%tb %S", calDs, calDs, calDs, activity).trim());
				views.setViewVisibility(R.id.tvEmpty, View.GONE);
				views.setViewVisibility(R.id.llPuRt, View.VISIBLE);
				views.setViewVisibility(R.id.rlSectors, View.VISIBLE);
				views.setViewVisibility(R.id.ivFly, View.VISIBLE);
				views.setViewVisibility(R.id.textLine2, View.VISIBLE);
				// With no destination, or a destination equal to the origin ignoring case, the
				// pickup/report row is hidden and the plane icon is made INVISIBLE so its space is
				// kept. Otherwise pickup and report times (24-hour HH:MM with "S" appended, e.g.
				// "06:30S") appear only when duty starts before departure.
				if (sectorTo.equals("") || sectorTo.equalsIgnoreCase(sectorFm)) {
					views.setViewVisibility(R.id.llPuRt, View.GONE);
					views.setViewVisibility(R.id.ivFly, View.INVISIBLE);
				} else if (dutyStartTimestamp < depTimestamp) {
					views.setTextViewText(R.id.tvPickupTime, String.format("Pickup: %tR%S", calPU, "S"));
					views.setTextViewText(R.id.tvReportTime, String.format("Report: %tR%S", calDs, "S"));
				} else {
					views.setViewVisibility(R.id.llPuRt, View.GONE);
				}
				views.setTextViewText(R.id.tvDepTime, String.format("%tR%S", calDep, "S"));
				views.setTextViewText(R.id.tvSectorFm, sectorFm);
				views.setTextViewText(R.id.tvArrTime, String.format("%tR%S", calArr, "S"));
				views.setTextViewText(R.id.tvSectorTo, sectorTo);
				
				String strLine2 = "";
				if (arsMode.equals("FLICA")) {
					strLine2 = cursor.getString(cursor.getColumnIndexOrThrow("duty_wording")); // reset to duty wording first
					if(strLine2.contains("\r") || strLine2.contains("\n")) {
						String[] wordLines = strLine2.split("[\r\n]+");
						strLine2=wordLines[0].trim(); // reset to first line of duty wording
						if(wordLines.length>1 && wordLines[1]!=null && (wordLines[1].contains("PU:") || wordLines[1].contains("FT:") || wordLines[1].contains("GT:") || wordLines[1].contains("LO:"))) {
							strLine2+=" "+wordLines[1].trim(); // append ft/gt/lo/pu if existing in 2nd line of duty wording
						}
					}
					// Separates the wording from the weather; the trim before display removes it
					// when nothing follows.
					strLine2 += "\n";
				}
				if(showWeatherInWidget) {
					Cursor weatherCursor = rosterDatabase.getWeatherForPort(cursor.getString(cursor.getColumnIndexOrThrow("sector_to")));
					if (weatherCursor != null) {
						// sector_to drives the lookup while destination supplies the label. The
						// header is added whenever a weather cursor exists, even if every row is
						// then filtered out.
						strLine2 += cursor.getString(cursor.getColumnIndexOrThrow("destination")) + " " + getText(R.string.weather_forecasts) + ":";
						int counter = 0;
						// The do-while reads the current row before moving. Rows whose cond_icon
						// is METAR, TAF or NOTAM (any case) are skipped, and at most four forecast
						// lines are added, so rows TAF, sun, METAR, rain give two lines. Each line
						// looks like "* 05/Mar: 12 ~ 20 Sunny", with the _f or _c columns chosen
						// by tempUnit.
						do {
							if(!weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("cond_icon")).equalsIgnoreCase("METAR") && !weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("cond_icon")).equalsIgnoreCase("TAF") && !weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("cond_icon")).equalsIgnoreCase("NOTAM")) {
								Calendar calFD = Calendar.getInstance();
								calFD.setTimeInMillis(weatherCursor.getLong(weatherCursor.getColumnIndexOrThrow("forecast_date_timestamp")));
								strLine2 += "\n"+String.format("* %td/%tb", calFD, calFD)+": "+weatherCursor.getInt(weatherCursor.getColumnIndexOrThrow(tempUnit.equals("F") ? "lo_temp_f" : "lo_temp_c"))
								+ " ~ "+weatherCursor.getString(weatherCursor.getColumnIndexOrThrow(tempUnit.equals("F") ? "hi_temp_f" : "hi_temp_c")) + " "
								+ weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("condition"));
								counter++;
							}
						} while (weatherCursor.moveToNext()&&counter<4);
						weatherCursor.close();
					}
				}
				views.setTextViewText(R.id.textLine2, strLine2.trim());
				cursor.close();
			} else {
				// Cleared so the full-widget tap opens the main activity instead of a duty id left
				// over from an earlier widget or start.
				currentDutyId = null;
				views.setTextViewText(R.id.textLine1, getText(R.string.app_name));
				views.setViewVisibility(R.id.tvEmpty, View.VISIBLE);
				views.setViewVisibility(R.id.llPuRt, View.GONE);
				views.setViewVisibility(R.id.rlSectors, View.GONE);
				views.setViewVisibility(R.id.textLine2, View.GONE);
			}
			// Tapping the first line refreshes the widgets
			Intent intentUpdate = new Intent(context, RMDutyInfoWidgetProvider.class);
			// AppWidgetProvider routes this broadcast to onUpdate, which restarts this service for
			// every id, so a tap on any widget refreshes all of them.
			intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
			// Request code 0 with FLAG_UPDATE_CURRENT makes widgets share one PendingIntent per
			// target, because extras do not distinguish PendingIntents; the latest extras replace
			// earlier ones. FLAG_IMMUTABLE exists only from API 23, hence the version check.
			views.setOnClickPendingIntent(R.id.textLine1, PendingIntent.getBroadcast(context, 0, intentUpdate, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
			
			Intent intentMain = new Intent(context, RMMainActivity.class);
			views.setOnClickPendingIntent(R.id.iv_logo, PendingIntent.getActivity(context, 0, intentMain, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
			
			// Create an Intent to show roster
			Intent intentRoster = null;
			// Only a positive id opens the roster view for that duty. A null or non-positive id
			// opens the main activity.
			if(currentDutyId!=null && currentDutyId>0) {
				intentRoster = new Intent(context, RosterViewActivity.class);
				intentRoster.putExtra("_id", currentDutyId);
			} else {
				intentRoster = new Intent(context, RMMainActivity.class);
			}
			// set touch on full widget to open roster
			views.setOnClickPendingIntent(R.id.full_widget, PendingIntent.getActivity(context, 0, intentRoster, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
			
			// Tell the AppWidgetManager to perform an update on the current app
			// widget
			appWidgetManager.updateAppWidget(widgetId, views);
		}

		// stopSelf(startId) stops the service only if no newer start is pending. START_NOT_STICKY
		// keeps the system from restarting it after the process is killed.
		rosterDatabase.closeAll();
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
