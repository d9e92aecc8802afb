/*
 * Exercises the settings screen, `RMPreferenceActivity`, reached through the duty list's Settings
 * menu item. `open` launches the list, selects the item whose title matches the settings string
 * and builds the screen from the started intent. `click` taps a preference by its position in the
 * list and returns the newest alert dialog, and `ok` confirms it. The tests check summaries,
 * stored values, alarms armed on leaving, restarts after theme or portal changes, and lookups
 * against the server from `TestSupport.server()`. Several helpers poll with sleeps and looper
 * idles, because the screen's suggestions and portal lookups finish later than the tap that starts
 * them.
 */
package com.garvitra.android.GarviTra.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;

import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.Receiver.RMScheduleTasksReceiver;
import com.garvitra.android.GarviTra.StartAppTest;
import com.garvitra.android.GarviTra.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from the duty list's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static RMPreferenceActivity open() {
        // Drains pending main-thread work, and clears activities a previous screen started, so
        // getNextStartedActivity below returns the settings intent.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // restarts left by a screen before
        RosterListActivity list = StartAppTest.launch();
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        MenuItem settings = null;
        // The item is matched by its title, so the menu's order does not matter; if no title
        // matches, `settings` stays null.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(list.getString(R.string.settings))) settings = menu.getItem(i);
        list.onOptionsItemSelected(settings);
        Intent next = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(RMPreferenceActivity.class, next).setup().get();
    }

    /** Taps a preference in the screen's list; returns the dialog it opened, if any. */
    static AlertDialog click(RMPreferenceActivity a, String key) {
        // The preference is found by identity among the adapter's items, and its position is used
        // for the click.
        ListView list = a.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == a.findPreference(key)) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                // If the tap opened no dialog, this is whatever dialog was shown last, possibly an
                // older one.
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        fail("no preference " + key);
        return null;
    }

    /**
     * Confirms a dialog and idles so the preference change and its listeners run before the test
     * reads preferences.
     */
    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsShowSummariesStoreEmptyNumbersAsZeroAndRearmOnLeave() {
        RMPreferenceActivity a = open();
        assertEquals("Report 60 minutes before departure", a.findPreference("briefingTimeInterval").getSummary().toString());
        assertEquals("Get-ready alert 2 hours before pickup", a.findPreference("alert1InAdvance").getSummary().toString());
        assertEquals("20 per hour", a.findPreference("hourlyRate").getSummary().toString());

        AlertDialog dialog = click(a, "hourlyRate");
        ((EditTextPreference) a.findPreference("hourlyRate")).getEditText().setText("");
        ok(dialog);
        assertEquals("0", TestSupport.prefs().getString("hourlyRate", null));
        assertEquals("0 per hour", a.findPreference("hourlyRate").getSummary().toString());

        // Leaving by back re-arms the alarm that fires `RMScheduleTasksReceiver`.
        a.onBackPressed();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(AlarmManager.class));
        assertEquals(RMScheduleTasksReceiver.class.getName(),
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        RMPreferenceActivity b = open();
        ((ListPreference) b.findPreference("RMTheme")).setValue("1");
        assertTrue(b.isFinishing());
        Intent again = shadowOf(b).getNextStartedActivity();
        assertEquals("com.garvitra.android.GarviTra.RMMainActivity", shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        // The restarted screen, built from the first started intent, takes the dark theme for
        // value "1".
        RMPreferenceActivity dark = Robolectric.buildActivity(RMPreferenceActivity.class, again).setup().get();
        assertEquals(R.style.RMTheme_Dark, (int) shadowOf(dark).callGetThemeResId());
    }

    /** Types into a picker's field, waits for the suggestions from the seed, and picks the first. */
    static int typeAndPickFirst(RMPreferenceActivity a, String key, String typed) throws Exception {
        AlertDialog dialog = click(a, key);
        AutoCompleteTextView field = (AutoCompleteTextView) ((EditTextPreference) a.findPreference(key)).getEditText();
        field.setText(typed);
        // Polls up to 100 times at 50 ms, about 5 s, until suggestions appear; the count found is
        // returned after the first one is picked.
        for (int i = 0; i < 100 && field.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int found = field.getAdapter().getCount();
        field.showDropDown();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(0);
        ok(dialog);
        return found;
    }

    /**
     * Depth-first search that returns `v` itself or its first descendant of the given type, or
     * null if none.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    @Test
    public void pickAirlineBaseAirportAndTime() throws Exception {
        String base = TestSupport.server();
        RMPreferenceActivity a = open();
        // Exactly one seeded airline matches "FLICA"; choosing it stores "FLICA" under "ars" and
        // triggers a portal lookup that restarts the screen.
        assertEquals(1, typeAndPickFirst(a, "airline", "FLICA"));
        assertEquals("FLICA", TestSupport.prefs().getString("ars", null));
        waitForRestart(a);
        assertEquals(base + "/flica", TestSupport.prefs().getString("portalUrl", null));
        // The toast count is 1, only the loading message, so the lookup raised no error toast.
        assertEquals(1, ShadowToast.shownToastCount()); // one lookup, no server error
        assertEquals("Please wait while loading crew portal details...", ShadowToast.getTextOfLatestToast());

        assertEquals(1, typeAndPickFirst(a, "baseAirport", "Dubai"));
        assertEquals("DXB", TestSupport.prefs().getString("baseAirport", null));
        // Choosing an airport also stores its time zone.
        assertEquals("Asia/Dubai", TestSupport.prefs().getString("baseAirportTimezoneId", null));
        AlertDialog typo = click(a, "baseAirport"); // an airport the seed doesn't know leaves the base as it was
        ((EditTextPreference) a.findPreference("baseAirport")).getEditText().setText("Dubay (DXX)");
        ok(typo);
        assertEquals("airport not found", ShadowToast.getTextOfLatestToast());
        assertEquals("DXB", TestSupport.prefs().getString("baseAirport", null));

        AlertDialog dialog = click(a, "nextDayNotifTime");
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        // Each digit goes to whichever picker field has focus, giving hour 07 and minute 05.
        for (char digit : "0705".toCharArray()) { // typed on the picker's focused hour, then minute, field
            int key = android.view.KeyEvent.KEYCODE_0 + digit - '0';
            picker.findFocus().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key));
            picker.findFocus().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, key));
        }
        ok(dialog);
        // The time is stored without zero padding, "7:5", while the summary shows "07:05".
        assertEquals("7:5", TestSupport.prefs().getString("nextDayNotifTime", null));
        View row = a.findPreference("nextDayNotifTime").getView(null, a.getListView());
        assertEquals("07:05", ((android.widget.TextView) row.findViewById(android.R.id.summary)).getText().toString());
        // Reopening and confirming without changes keeps the stored value.
        ok(click(a, "nextDayNotifTime")); // the same setting opens again
        assertEquals("7:5", TestSupport.prefs().getString("nextDayNotifTime", null));
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, for the screen to finish after a background
     * lookup, then fails if it has not.
     */
    static void waitForRestart(RMPreferenceActivity a) throws Exception {
        for (int i = 0; i < 200 && !a.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.isFinishing());
    }

    @Test
    public void crewTypePostsToTheApiAndStoresThePortalOrShowsItsError() throws Exception {
        String base = TestSupport.server();
        TestSupport.prefs().edit().putString("ars", "UAE").commit();
        RMPreferenceActivity a = open();
        // Item 1 with airline UAE posts to the API; the answer sets the portal URL, IATA code,
        // roster time type, date format and the parse flag.
        shadowOf(click(a, "crewType")).clickOnItem(1);
        waitForRestart(a);
        assertEquals(base + "/cwp/UAE", TestSupport.prefs().getString("portalUrl", null));
        assertEquals("EK", TestSupport.prefs().getString("airline_iata", null));
        assertEquals("BASE", TestSupport.prefs().getString("rosterTimeType", null));
        assertEquals("yyyy-MM-dd HH:mm", TestSupport.prefs().getString("roster_datetime_format", null));
        assertEquals(1, TestSupport.prefs().getInt("can_parse_roster", 0));

        // Screen `a` has finished but is still registered as a listener, so it is removed before
        // "ars" changes for the second screen.
        TestSupport.prefs().unregisterOnSharedPreferenceChangeListener(a); // the closed screen hears no more
        TestSupport.prefs().edit().putString("ars", "ZZZ").commit();
        RMPreferenceActivity b = open();
        // Item 0 with an airline the server does not know ends in an error toast naming it.
        shadowOf(click(b, "crewType")).clickOnItem(0);
        waitForRestart(b);
        assertEquals("No crew portal is known for airline ZZZ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toolbarArrowLeavesAsBackDoesAndRearms() {
        RMPreferenceActivity a = open();
        ((ListPreference) a.findPreference("alert1InAdvance")).setValue("60");
        // The first image button inside the toolbar is its navigation arrow.
        find(find(a.getWindow().getDecorView(), Toolbar.class), ImageButton.class).performClick();
        assertTrue(a.isFinishing());
        // Leaving by the arrow arms the same receiver alarm as back does.
        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) a.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertNotNull(next);
        assertEquals(RMScheduleTasksReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aClosedScreenHearsNoMoreChanges() {
        ActivityController<RMPreferenceActivity> closed = Robolectric.buildActivity(RMPreferenceActivity.class).setup();
        // After destroy, a theme change must start no activity from this screen.
        closed.pause().stop().destroy();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        TestSupport.prefs().edit().putString("RMTheme", "1").commit();
        assertNull(shadowOf(closed.get()).getNextStartedActivity());
    }

    @Test
    public void aFailedPortalLookupIsShown() throws Exception {
        TestSupport.server();
        // Port 1 on the local host has no listener, so the lookup fails and the failure toast is
        // shown.
        System.setProperty("crewapp.api.base", "http://127.0.0.1:1"); // nothing answers
        try {
            TestSupport.prefs().edit().putString("ars", "UAE").commit();
            RMPreferenceActivity a = open();
            shadowOf(click(a, "crewType")).clickOnItem(1);
            waitForRestart(a);
            assertEquals("Failed to load crew portal details", ShadowToast.getTextOfLatestToast());
        } finally {
            // Runs `TestSupport.server()` again whatever the test's outcome, as at the start.
            TestSupport.server();
        }
    }
}
