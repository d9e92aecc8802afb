package com.garvitra.android.GarviTra.Widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.garvitra.android.GarviTra.Activity.RosterViewActivity;
import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.RMMainActivity;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;

import java.util.Calendar;

/*
 * Provider of the duty list widgets - fills the header, weather and duty list of each widget.
 */
public class RMDutyListWidgetProvider extends AppWidgetProvider {
	private static final String WIDGET_TAG = "GarviTra.widget";

	@SuppressLint("NewApi")
	public static void refreshWidgets(Context context, AppWidgetManager appWidgetManager) {
		ComponentName thisWidget = new ComponentName(context, RMDutyListWidgetProvider.class);
		// All ids of this provider are refreshed, whichever ids triggered the update.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		
		// get preferred temperature unit, whether to show weather in widget and the ARS mode
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String tempUnit = prefs.getString("tempUnit", "C");
		boolean showWeatherInWidget = prefs.getBoolean("showWeatherInWidget", true);
		String arsMode = prefs.getString("ars", "");
		// open database
		RosterDatabaseAdapter rosterDatabase = new RosterDatabaseAdapter(context);
		rosterDatabase.open();
		for (int widgetId : allWidgetIds) {
			// Get the layout for the App Widget
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_list_layout);
			Cursor cursor = rosterDatabase.queryFirst("SELECT * FROM roster WHERE arr_timestamp>=? ORDER BY arr_timestamp ASC LIMIT 1", new String[] { System.currentTimeMillis()+"" });
			if(cursor!=null) {
				// In FLICA mode a single-line wording leaves shortDuty unassigned and javac
				// rejects the later read. Neither form is read after this block, so only the
				// duty-specific weather below uses this row.
				String duty, shortDuty;
				if(arsMode.equals("FLICA")) { 
					duty = cursor.getString(cursor.getColumnIndexOrThrow("duty_wording")); // reset to duty wording first
					if(duty.contains("\r") || duty.contains("\n")) {
						// use first line and ft/gt/lo/pu from 2nd line if exists
						String[] wordLines = duty.split("[\r\n]+");
						shortDuty=wordLines[0].trim(); // reset to first line of duty wording
						if(wordLines.length>1 && wordLines[1]!=null && (wordLines[1].contains("PU:") || wordLines[1].contains("FT:") || wordLines[1].contains("GT:") || wordLines[1].contains("LO:"))) {
							shortDuty+=" "+wordLines[1].trim(); // append ft/gt/lo/pu if existing in 2nd line of duty wording
						}
					}
				} else {
					Calendar calDep = Calendar.getInstance();
					calDep.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("dep_timestamp")));
					Calendar calArr = Calendar.getInstance();
					calArr.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("arr_timestamp")));
					Calendar calDS = Calendar.getInstance();
					calDS.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("duty_start_timestamp")));
					String ddd = String.format("%ta", calDS).substring(0, 2);
					shortDuty = ddd + String.format("%td %tR%S %S %S %tR-%tR%S",
							calDS, calDS, "S",
							cursor.getString(cursor.getColumnIndexOrThrow("activity")).replace(" ", ""), 
							cursor.getString(cursor.getColumnIndexOrThrow("sector_to")), calDep, calArr, "S");
				}
				// The header shows the ARS mode before the app name; with no mode set it begins
				// with a space.
				views.setTextViewText(R.id.textLine1, arsMode+" "+context.getString(R.string.app_name));
				// Weather is hidden by default and shown only when at least one forecast line is
				// built below.
				views.setViewVisibility(R.id.textLine2, View.GONE);
				if(showWeatherInWidget) {
					// get weather for first line
					Cursor weatherCursor = rosterDatabase.getWeatherForPort(cursor.getString(cursor.getColumnIndexOrThrow("sector_to")));
					if (weatherCursor != null) {
						String strLine2 = "";
						int counter2 = 0;
						do {
							if(!weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("cond_icon")).equalsIgnoreCase("METAR") && !weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("cond_icon")).equalsIgnoreCase("TAF") && !weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("cond_icon")).equalsIgnoreCase("NOTAM")) {
								Calendar calFD = Calendar.getInstance();
								calFD.setTimeInMillis(weatherCursor.getLong(weatherCursor.getColumnIndexOrThrow("forecast_date_timestamp")));
								strLine2 += "\n"+String.format("* %td/%tb", calFD, calFD)+": "+weatherCursor.getInt(weatherCursor.getColumnIndexOrThrow(tempUnit.equals("F") ? "lo_temp_f" : "lo_temp_c"))
								+ " ~ "+weatherCursor.getString(weatherCursor.getColumnIndexOrThrow(tempUnit.equals("F") ? "hi_temp_f" : "hi_temp_c")) + " "
								+ weatherCursor.getString(weatherCursor.getColumnIndexOrThrow("condition"));
								counter2++;
							}
						} while (weatherCursor.moveToNext()&&counter2<3);
						weatherCursor.close();
						if(!strLine2.trim().equals("")) {
							strLine2=cursor.getString(cursor.getColumnIndexOrThrow("destination")) + " " + context.getText(R.string.weather_forecasts) + ":"+strLine2;
							views.setViewVisibility(R.id.textLine2, View.VISIBLE);
							views.setTextViewText(R.id.textLine2, strLine2.trim());
						}
					}
				}
				cursor.close();
			}
			// Set up the intent that starts RMDutyListWidgetRemoteViewsService, which will provide the views for this collection.
			Intent intent = new Intent(context, RMDutyListWidgetRemoteViewsService.class);
			// Add the app widget ID to the intent extras.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// Putting the extras into the data URI makes each widget's intent distinct; otherwise
			// intents differing only in extras are treated as equal and widgets would share one
			// adapter.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
			views.setRemoteAdapter(R.id.lv_widget_list, intent);
			views.setEmptyView(R.id.lv_widget_list, R.id.tv_widget_list_empty_text);
			
			Intent clickIntent = new Intent(context, RosterViewActivity.class);
			clickIntent.putExtra("appWidgetId", widgetId);
			// The same URI trick keeps a separate click template per widget; list items fill in
			// their own extras, so the template stays mutable.
			clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
			PendingIntent clickPendingIntentTemplate = PendingIntent.getActivity(context, 0, clickIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
			views.setPendingIntentTemplate(R.id.lv_widget_list, clickPendingIntentTemplate);
			
			// Tapping the logo refreshes the widgets
			Intent intentUpdate = new Intent(context, RMDutyListWidgetProvider.class);
			intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
			views.setOnClickPendingIntent(R.id.iv_logo, PendingIntent.getBroadcast(context, 0, intentUpdate, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
			
			Intent intentMain = new Intent(context, RMMainActivity.class);
			views.setOnClickPendingIntent(R.id.textLine1, PendingIntent.getActivity(context, 0, intentMain, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
			// Tell the AppWidgetManager to perform an update on the current widget
			appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.lv_widget_list);
			appWidgetManager.updateAppWidget(widgetId, views);
		}
		rosterDatabase.closeAll();
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		try {
        // Call the method that refresh the widgets
		refreshWidgets(context, appWidgetManager);
        // Called after the refresh; any exception from either is caught below.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
		} catch(Exception ex) {
			// failures to refresh the widgets are ignored
		}
	}

}
