/*
 * Acts as the launcher host for the duty info and duty list widgets: creates widgets through
 * ShadowAppWidgetManager, sends onUpdate, reads the RemoteViews last applied, and pulls click
 * PendingIntents and the list adapter intent out of the RemoteViews' private action list by
 * reflection. duty() stores a roster row plus five days of weather for its destination, which both
 * widgets render. The info widget refreshes through a started service, which runInfoService waits
 * for and runs in one kept instance. Deleting a duty through its screen is checked to refresh both
 * widgets.
 */
package com.garvitra.android.GarviTra.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.garvitra.android.GarviTra.Activity.RosterViewActivity;
import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.RMMainActivity;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The launcher's part: it sends onUpdate with widget ids, shows the RemoteViews, fires their taps, binds the list service. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * One hour in milliseconds; duty starts and weather days are offsets of it from now.
     */
    static final long H = 3600_000L;
    /**
     * Captured once per test instance, so all duties in a test are placed relative to the same
     * instant.
     */
    final long now = System.currentTimeMillis();
    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager awm = AppWidgetManager.getInstance(app);
    final ShadowAppWidgetManager widgets = shadowOf(awm);

    /**
     * Stores a duty from DXB with three timestamps at start, start + 1 h and start + 8 h and one
     * at start - 1 h, and returns its row id for checking the _id extra later.
     */
    long duty(String code, String to, String dest, long start) {
        RosterDatabaseAdapter db = new RosterDatabaseAdapter(app).open();
        long id = db.insertRoster("", "", "DXB", to, "", "", "", code, "", dest, start, start + H, start + 8 * H,
                start - H, "", "", "", "", "", "CURRENT", "USER", 0L, 0L);
        for (int d = 0; d < 5; d++) {
            // Day d of the forecast falls at start + d days with values "1d", "2d", "5d", "7d";
            // day 0 is a METAR entry and the rest "Sunny", so day 4 yields the "14 ~ 24 Sunny"
            // line checked below.
            db.insertWeather(to, start + d * 24 * H, "1" + d, "2" + d, "5" + d, "7" + d, d == 0 ? "METAR ..." : "Sunny", d == 0 ? "METAR" : "01d");
        }
        db.closeAll();
        return id;
    }

    /**
     * Kept across runs within a test so later updates reach the same service instance.
     */
    ServiceController<RMDutyInfoUpdateWidgetService> infoService;

    /** Runs the started update, in one service instance while it lives, as the system does. */
    void runInfoService() throws InterruptedException {
        // Waits at most 100 × 50 ms because the service is started off the main thread.
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedService() == null; i++) Thread.sleep(50); // started off the main thread
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RMDutyInfoUpdateWidgetService.class.getName(), started.getComponent().getClassName());
        if (infoService == null) infoService = Robolectric.buildService(RMDutyInfoUpdateWidgetService.class, started).create();
        // Each update intent is delivered to the kept instance through startCommand.
        infoService.withIntent(started).startCommand(0, 1);
    }

    String text(int widget, int viewId) {
        View v = widgets.getViewFor(widget).findViewById(viewId);
        // Views that are not visible read as "(hidden)", so a hidden text view can be asserted
        // like text.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "(hidden)";
    }

    Object action(RemoteViews rv, String kind, int viewId) {
        // Walks the RemoteViews' private mActions list and returns the first action whose class
        // simple name and mViewId match; a missing one fails the test.
        for (Object a : (Iterable<?>) ReflectionHelpers.getField(rv, "mActions")) {
            if (a.getClass().getSimpleName().equals(kind) && (int) ReflectionHelpers.getField(a, "mViewId") == viewId) return a;
        }
        throw new AssertionError(kind + " not set on " + viewId);
    }

    RemoteViews views(int widget) {
        // The shadow keeps the last RemoteViews per widget id in its private widgetInfos map.
        return ReflectionHelpers.getField(((Map<?, ?>) ReflectionHelpers.getField(widgets, "widgetInfos")).get(widget), "lastRemoteViews");
    }

    Intent tap(int widget, int viewId) {
        // Digs the PendingIntent out of the click response and returns its saved intent without
        // sending it.
        PendingIntent pi = ReflectionHelpers.getField(ReflectionHelpers.getField(action(views(widget), "SetOnClickResponse", viewId), "mResponse"), "mPendingIntent");
        return shadowOf(pi).getSavedIntent();
    }

    /** The host binds the list's remote-views service with the intent the provider set and asks its factory for rows. */
    RosterWidgetFactory listFactory(int widget) {
        // Uses the exact intent the provider set on lv_widget_list to bind the service, so its
        // extras reach the factory.
        Intent svc = ReflectionHelpers.getField(action(views(widget), "SetRemoteViewsAdapterIntent", R.id.lv_widget_list), "mIntent");
        RosterWidgetFactory f = (RosterWidgetFactory) Robolectric.buildService(RMDutyListWidgetRemoteViewsService.class, svc).create().get().onGetViewFactory(svc);
        // onCreate is called before any count or row query, as the host would.
        f.onCreate();
        return f;
    }

    String row(RosterWidgetFactory f, int i) {
        // Applies the row's RemoteViews into a real view to read the rendered text.
        return ((TextView) f.getViewAt(i).apply(app, null).findViewById(R.id.widget_list_row_content)).getText().toString();
    }

    /**
     * The empty widget shows no_roster; after EK9 at +48 h and EK1 at +24 h are stored, EK1 is
     * chosen as the next duty with London's forecast as a heading plus four day lines, and taps
     * open that duty or the main activity.
     */
    @Test
    public void nextDutyWidgetShowsNoRosterThenTheNextDutyWithForecastsAndOpensIt() throws Exception {
        int id = widgets.createWidget(RMDutyInfoWidgetProvider.class, R.layout.widget_info_layout);
        runInfoService();
        assertEquals(app.getString(R.string.no_roster), text(id, R.id.tvEmpty));

        duty("EK9", "CDG", "Paris", now + 48 * H);
        long next = duty("EK1", "LHR", "London", now + 24 * H);
        widgets.getAppWidgetProviderFor(id).onUpdate(app, awm, new int[] {id});
        runInfoService();
        assertEquals("(hidden)", text(id, R.id.tvEmpty));
        assertTrue(text(id, R.id.textLine1), text(id, R.id.textLine1).endsWith(" EK1"));
        assertEquals("DXB LHR", text(id, R.id.tvSectorFm) + " " + text(id, R.id.tvSectorTo));
        assertTrue(text(id, R.id.tvReportTime), text(id, R.id.tvReportTime).startsWith("Report: "));
        String weather = text(id, R.id.textLine2);
        assertTrue(weather, weather.startsWith("London Weather forecasts:\n* "));
        assertEquals(weather, 5, weather.split("\n").length);
        assertTrue(weather, weather.endsWith("14 ~ 24 Sunny"));

        Intent open = tap(id, R.id.full_widget);
        assertEquals(RosterViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(next, open.getLongExtra("_id", 0));
        assertEquals(RMMainActivity.class.getName(), tap(id, R.id.iv_logo).getComponent().getClassName());
    }

    /**
     * With eleven daily duties EK1 to EK11 the list shows ten: EK1 at row 0, EK10 at row 9, and
     * EK11 left out.
     */
    @Test
    public void dutyListWidgetShowsTenComingDutiesAndOpensTheTappedOne() throws Exception {
        int id = widgets.createWidget(RMDutyListWidgetProvider.class, R.layout.widget_list_layout);
        assertEquals(0, listFactory(id).getCount());
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.tv_widget_list_empty_text).getVisibility());

        long first = duty("EK1", "LHR", "London", now + 24 * H);
        for (int i = 2; i <= 11; i++) duty("EK" + i, "CDG", "Paris", now + 24 * H * i);
        widgets.getAppWidgetProviderFor(id).onUpdate(app, awm, new int[] {id});
        assertEquals(" GarviTra", text(id, R.id.textLine1));
        assertEquals(4, text(id, R.id.textLine2).split("\n").length);
        RosterWidgetFactory list = listFactory(id);
        assertEquals(10, list.getCount());
        assertTrue(row(list, 0), row(list, 0).contains(" EK1 LHR "));
        assertTrue(row(list, 9), row(list, 9).contains(" EK10 CDG "));

        // A row carries only a fill-in intent; sending the list's template with it, as a launcher
        // does, merges in the row's extras such as _id.
        Object fill = ReflectionHelpers.getField(action(list.getViewAt(0), "SetOnClickResponse", R.id.ll_list_row), "mResponse");
        PendingIntent template = ReflectionHelpers.getField(action(views(id), "SetPendingIntentTemplate", R.id.lv_widget_list), "mPendingIntentTemplate");
        template.send(app, 0, ReflectionHelpers.getField(fill, "mFillIntent")); // the launcher fills in the row's extras
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(RosterViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(first, open.getLongExtra("_id", 0));
    }

    /** Opens the duty screen and deletes its duty, confirmed. */
    void delete(Intent open) {
        RosterViewActivity screen = Robolectric.buildActivity(RosterViewActivity.class, open).setup().get();
        // Menu.FIRST + 3 is the duty screen's Delete item; the confirm dialog's positive button
        // performs the delete.
        shadowOf(screen).clickMenuItem(android.view.Menu.FIRST + 3); // Delete
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the delete posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Deleting EK1 must move both widgets to EK2: the list is polled for up to 5 seconds until its
     * heading names Paris, then the info widget is rerun to show DXB CDG.
     */
    @Test
    public void deletingTheShownDutyRefreshesBothWidgets() throws Exception {
        long first = duty("EK1", "LHR", "London", now + 24 * H);
        duty("EK2", "CDG", "Paris", now + 48 * H);
        int info = widgets.createWidget(RMDutyInfoWidgetProvider.class, R.layout.widget_info_layout);
        runInfoService();
        int list = widgets.createWidget(RMDutyListWidgetProvider.class, R.layout.widget_list_layout);

        com.garvitra.android.GarviTra.TestSupport.prefs().edit().putString("ars", "UAE").commit();
        Intent open = tap(info, R.id.full_widget);
        assertEquals(first, open.getLongExtra("_id", 0));
        delete(open);
        for (int i = 0; i < 100 && !text(list, R.id.textLine2).startsWith("Paris"); i++) Thread.sleep(50);

        assertTrue(text(list, R.id.textLine2), text(list, R.id.textLine2).startsWith("Paris Weather forecasts:"));
        assertEquals(1, listFactory(list).getCount());
        runInfoService();
        assertEquals("DXB CDG", text(info, R.id.tvSectorFm) + " " + text(info, R.id.tvSectorTo));

        // the last duty deleted: the empty widget opens the app, not the deleted duty
        delete(tap(info, R.id.full_widget));
        runInfoService();
        assertEquals(app.getString(R.string.no_roster), text(info, R.id.tvEmpty));
        assertEquals(RMMainActivity.class.getName(), tap(info, R.id.full_widget).getComponent().getClassName());
    }
}
