/*
 * Renders each duty list widget from the roster database. For every widget id in the start intent
 * it reads up to ten upcoming duties, puts the first on the header line with an optional weather
 * forecast for its destination, and lists the rest below. Each duty is built from its wording in
 * FLICA mode, and from timestamps, activity and destination otherwise. Preferences are read once,
 * the database stays open for the whole loop, and the service stops itself after pushing the
 * views.
 */
package com.garvitra.android.GarviTra.Widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.RMMainActivity;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;

import java.util.Calendar;

public class RMDutyListUpdateWidgetService extends Service {
	private RosterDatabaseAdapter rosterDatabase;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// get preferred temperature unit, whether to show weather in widget and the ARS mode
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String tempUnit = prefs.getString("tempUnit", "C");
		boolean showWeatherInWidget = prefs.getBoolean("showWeatherInWidget", true);
		String arsMode = prefs.getString("ars", "");
		// open database
		rosterDatabase = new RosterDatabaseAdapter(getApplicationContext());
		rosterDatabase.open();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

		for (int widgetId : allWidgetIds) {
			// Get the layout for the App Widget
			RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_list_layout);
			// Fetches up to ten duties whose arrival is at or after now, earliest first; a null
			// cursor shows the no-roster text. The do-while reads before moving, so the cursor
			// must already stand on the first row.
			Cursor cursor = rosterDatabase.queryFirst("SELECT * FROM roster WHERE arr_timestamp>=? ORDER BY arr_timestamp ASC LIMIT 10", new String[] { System.currentTimeMillis()+"" });
			String strLine2 = "", strLine3 = "";
			if(cursor!=null) {
				int counter = 0;
				do {
					counter++;
					String duty;
					// Takes the first wording line, plus the second when it holds PU:, FT:, GT: or
					// LO:. Single-line wording is kept whole.
					if(arsMode.equals("FLICA")) { 
						duty = cursor.getString(cursor.getColumnIndexOrThrow("duty_wording")); // reset to duty wording first
						if(duty.contains("\r") || duty.contains("\n")) {
							// use first line and ft/gt/lo/pu from 2nd line if exists
							String[] wordLines = duty.split("[\r\n]+");
							duty=wordLines[0].trim(); // reset to first line of duty wording
							if(wordLines.length>1 && wordLines[1]!=null && (wordLines[1].contains("PU:") || wordLines[1].contains("FT:") || wordLines[1].contains("GT:") || wordLines[1].contains("LO:"))) {
								duty+=" "+wordLines[1].trim(); // append ft/gt/lo/pu if existing in 2nd line of duty wording
							}
						}
					} else {
						Calendar calDep = Calendar.getInstance();
						calDep.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("dep_timestamp")));
						Calendar calArr = Calendar.getInstance();
						calArr.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("arr_timestamp")));
						Calendar calDS = Calendar.getInstance();
						calDS.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("duty_start_timestamp")));
						// Builds a two-letter weekday from %ta, then the day, report time,
						// activity without spaces, destination and departure-arrival, upper-cased
						// by %S. A Monday duty gives "Mo05 06:30S AB12 XYZ 07:15-09:40S" in an
						// English locale.
						String ddd = String.format("%ta", calDS).substring(0, 2);
						duty = ddd + String.format("%td %tR%S %S %S %tR-%tR%S",
								calDS, calDS, "S",
								cursor.getString(cursor.getColumnIndexOrThrow("activity")).replace(" ", ""), 
								cursor.getString(cursor.getColumnIndexOrThrow("sector_to")), calDep, calArr, "S");
					}
					// Only the first duty goes on the header line and gets weather. Later duties
					// become "~duty" lines in strLine3.
					if(counter==1) {
						views.setTextViewText(R.id.textLine1, duty.trim());
						if(showWeatherInWidget) {
							// get weather for first line
							Cursor weatherCursor = rosterDatabase.getWeatherForPort(cursor.getString(cursor.getColumnIndexOrThrow("sector_to")));
							if (weatherCursor != null) {
								int counter2 = 0;
								// Skips rows whose cond_icon is METAR, TAF or NOTAM (any case) and
								// keeps at most four forecast lines, each led by a newline.
								do {
									if(!weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("cond_icon")).equalsIgnoreCase("METAR") && !weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("cond_icon")).equalsIgnoreCase("TAF") && !weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("cond_icon")).equalsIgnoreCase("NOTAM")) {
										Calendar calFD = Calendar.getInstance();
										calFD.setTimeInMillis(weatherCursor.getLong(weatherCursor.getColumnIndexOrThrow("forecast_date_timestamp")));
										strLine2 += "\n"+String.format("* %td/%tb", calFD, calFD)+": "+weatherCursor.getInt(weatherCursor.getColumnIndexOrThrow(tempUnit.equals("F") ? "lo_temp_f" : "lo_temp_c"))
										+ " ~ "+weatherCursor.getString(weatherCursor.getColumnIndexOrThrow(tempUnit.equals("F") ? "hi_temp_f" : "hi_temp_c")) + " "
										+ weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("condition"));
										counter2++;
									}
								} while (weatherCursor.moveToNext()&&counter2<4);
								weatherCursor.close();
								// The destination header is prepended only when a forecast line
								// was produced, so an all-filtered cursor leaves the weather part
								// empty.
								if(!strLine2.trim().equals(""))
									strLine2=cursor.getString(cursor.getColumnIndexOrThrow("destination")) + " " + getText(R.string.weather_forecasts) + ":"+strLine2;
							}
						}
					} else {
						strLine3 += "~" + duty.trim() + "\n";
					}
				}  while (cursor.moveToNext());
				cursor.close();
			} else {
				views.setTextViewText(R.id.textLine1, getText(R.string.no_roster));
			}
			
			// Puts the weather first and the remaining duties after it; trim drops the edge
			// newlines. If both are empty, e.g. a single duty without weather, the text falls back
			// to a tab and the app name.
			String widgetText = (strLine2+"\n"+strLine3).trim();
			if(widgetText.equals(""))
				widgetText = "\t" + getText(R.string.app_name);

			views.setTextViewText(R.id.textLine2, widgetText);
			
			// Tapping the first line refreshes the widgets
			Intent intentUpdate = new Intent(getApplicationContext(), RMDutyListWidgetProvider.class);
			// The update broadcast to the list provider carries every id, so tapping the header
			// refreshes all list widgets; tapping the body opens the main activity.
			intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
			views.setOnClickPendingIntent(R.id.textLine1, PendingIntent.getBroadcast(getApplicationContext(), 0, intentUpdate, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
			Intent intentMain = new Intent(getApplicationContext(), RMMainActivity.class);
			views.setOnClickPendingIntent(R.id.textLine2, PendingIntent.getActivity(getApplicationContext(), 0, intentMain, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
			
			// Tell the AppWidgetManager to perform an update on the current app
			// widget
			appWidgetManager.updateAppWidget(widgetId, views);
		}

		// stopSelf(startId) stops the service only if no newer start is pending. START_NOT_STICKY
		// means it is not restarted after the process is killed.
		rosterDatabase.closeAll();
		stopSelf(startId);

		return START_NOT_STICKY;
	}
}
