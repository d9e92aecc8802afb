package com.garvitra.android.GarviTra.Widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/*
 * Provider of the duty info widgets - starts the update service for all of them.
 */
public class RMDutyInfoWidgetProvider extends AppWidgetProvider {
	private static final String WIDGET_TAG = "GarviTra.widget";

	/**
	 * Sends every id of this provider, not just the ids in an update broadcast, so each run
	 * redraws all info widgets.
	 */
	public static void startUpdateService(Context context, AppWidgetManager appWidgetManager) {

		ComponentName thisWidget = new ComponentName(context, RMDutyInfoWidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        Intent intent = new Intent(context, RMDutyInfoUpdateWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
        context.startService(intent);
}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Starting a service can throw, e.g. on newer Android while the app is in the background;
		// the widget then keeps its previous content.
		try {
        // Call the method that creates the intent to start the
        // service and pass it the array of app widget ids
		startUpdateService(context, appWidgetManager);
		} catch(Exception ex) {
			// failures to start the update are ignored
		}
	}

}
