/*
 * Robolectric tests that reach the duty screens through the duty list or through direct intents.
 * Duties are seeded straight into the database with UTC times and the ports' zones, and results
 * are read back from views, toasts, started intents and database rows. Small helpers act as the
 * user: pick opens a date or time field's picker and confirms it, type fills a text field, tab
 * switches the view screen's action-bar tab, and open launches the list and taps a row. Setting
 * the ars pref first keeps the edit screen from sending the user to settings.
 */
package com.garvitra.android.GarviTra.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.StartAppTest;
import com.garvitra.android.GarviTra.TestSupport;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;

import org.junit.Test;

import java.time.Instant;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The duty screens from the duty list: add, view (tabs, paging, delete), edit, and dialling from the notes. */
@RunWith(RobolectricTestRunner.class)
public class DutyScreensTest {

    /** Taps a date/time field and sets its picker as the user would. */
    static void pick(android.app.Activity a, int field, int... v) {
        // v holds the year, zero-based month and day for a date field, or the hour and minute for
        // a time field.
        a.findViewById(field).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof DatePickerDialog) ((DatePickerDialog) d).updateDate(v[0], v[1], v[2]);
        else ((TimePickerDialog) d).updateTime(v[0], v[1]);
        ok(d);
    }

    /** Taps the dialog's positive button; its handler runs on the main looper. */
    static void ok(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void type(android.app.Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Each call opens a new adapter on the app's database.
     */
    static RosterDatabaseAdapter db() {
        return new RosterDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
    }

    /** A duty leaving at depUtc, reported 90 min before, landing 7:15 later. */
    static long duty(RosterDatabaseAdapter db, String fm, String to, String flight, String notes, String depUtc,
                     String tzFm, String tzTo) {
        // Instant.parse needs the full ISO form ending in Z, and the string's first ten characters
        // become the date column.
        long dep = Instant.parse(depUtc).toEpochMilli();
        // 5,400,000 ms is 90 min and 26,100,000 ms is 7 h 15 min. The fourth time, dep less
        // 9,000,000 ms, sits 2.5 h before departure.
        return db.insertRoster(depUtc.substring(0, 10), "0700", fm, to, "0830", "1245", "", flight, notes, "",
                dep - 5400000L, dep, dep + 26100000L, dep - 9000000L, "", tzFm, tzTo, "07:15", "", "CURRENT", "USER", 0L, 0L);
    }

    /** Taps the row at pos in the launched duty list and opens the duty screen it starts. */
    static RosterViewActivity open(int pos) {
        TestSupport.prefs().edit().putString("ars", "UAE").commit();
        ListView list = StartAppTest.launch().findViewById(android.R.id.list);
        list.performItemClick(null, pos, list.getAdapter().getItemId(pos));
        // The list starts the view screen with an intent, which is taken here from the app's
        // started-activity queue and used to build the screen.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(RosterViewActivity.class, view).setup().get();
    }

    static void tab(RosterViewActivity view, int tab) {
        view.getSupportActionBar().setSelectedNavigationItem(tab);
        // Idling lets the work posted by the tab change run before the test reads that tab's
        // views.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addDutyFromTheListMenu() {
        RosterListActivity list = StartAppTest.launch();
        // Menu item 1 of the list opens the add screen, and its intent is reused for both builds
        // below.
        shadowOf(list).clickMenuItem(1);
        Intent add = shadowOf(list).getNextStartedActivity();
        // no airline roster system yet: the screen sends the user to settings
        Robolectric.buildActivity(RosterEditActivity.class, add).setup();
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(RMPreferenceActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        TestSupport.prefs().edit().putString("ars", "UAE").commit();
        RosterEditActivity edit = Robolectric.buildActivity(RosterEditActivity.class, add).setup().get();
        pick(edit, R.id.etDutyStartDate, 2027, 5, 15);
        pick(edit, R.id.timePickerReportTime, 8, 45);
        pick(edit, R.id.timePickerDepTime, 8, 30);
        pick(edit, R.id.timePickerArrTime, 12, 45);
        // Lower-case dxb and ek1 are accepted, and the list line later shows them in upper case.
        type(edit, R.id.editTextSectorFm, "dxb");
        // XYZ draws the incorrect-code toast, and the save goes no further.
        type(edit, R.id.editTextSectorTo, "XYZ");
        type(edit, R.id.editTextFlightNum, "ek1");
        type(edit, R.id.editTextNotes, "Hotel Hilton");
        shadowOf(edit).clickMenuItem(1);
        assertEquals("Sector Airport Code is incorrect, please enter the correct one.", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.editTextSectorTo, "LHR");
        shadowOf(edit).clickMenuItem(1); // a report after departure reads as a day early: refused
        assertEquals("Report time should not later than departure time.", ShadowToast.getTextOfLatestToast());
        // Picking the earlier report time saves nothing by itself: the screen stays open and the
        // table is still empty.
        pick(edit, R.id.timePickerReportTime, 7, 0);
        assertFalse(edit.isFinishing());
        assertNull(db().queryFirst("SELECT * FROM roster", null));

        shadowOf(edit).clickMenuItem(1);
        assertTrue(edit.isFinishing());
        Cursor row = db().queryFirst("SELECT * FROM roster", null);
        // 08:30 Dubai (04:30Z) to 12:45 London summer time (11:45Z)
        assertEquals("07:15", row.getString(row.getColumnIndexOrThrow("flight_time")));
        // The destination name comes from the port code, here LHR giving London.
        assertEquals("London", row.getString(row.getColumnIndexOrThrow("destination")));
        assertEquals("Hotel Hilton", row.getString(row.getColumnIndexOrThrow("notes")));

        ListView shown = StartAppTest.launch().findViewById(android.R.id.list);
        assertEquals(1, shown.getAdapter().getCount());
        TextView line = shown.getAdapter().getView(0, null, shown).findViewById(android.R.id.text1);
        // The list line joins the date, flight number and sectors.
        assertEquals("2027-06-15  EK1  DXB-LHR", line.getText().toString());
    }

    @Test
    public void viewADutyItsTabsPagingAndDelete() {
        RosterDatabaseAdapter db = db();
        long a = duty(db, "DXB", "LHR", "EK1", "", "2027-06-15T04:30:00Z", "Asia/Dubai", "Europe/London");
        duty(db, "LHR", "DXB", "EK2", "", "2027-06-17T10:00:00Z", "Europe/London", "Asia/Dubai");
        // Gives the first duty an arrival alert row, so the delete check below has one to see
        // removed.
        db.insertNotif(a, "arr_notif", 0L, 1, "", "", "");
        // The weather row's third and fourth values show later as "9 ~ 15C", followed by the
        // description.
        db.insertWeather("LHR", 0L, "9", "15C", "48", "59F", "Light rain", "rain");
        RosterViewActivity view = open(0);
        assertEquals("DXB - LHR", text(view, R.id.tvSectors));
        shadowOf(view).clickMenuItem(13); // times in UTC
        assertEquals("Tue 15/Jun 04:30", text(view, R.id.tvDepTime));
        shadowOf(view).clickMenuItem(14); // local: departure in Dubai, arrival in London
        assertEquals("Tue 15/Jun 08:30", text(view, R.id.tvDepTime));
        assertEquals("Tue 15/Jun 12:45", text(view, R.id.tvArrTime));
        TestSupport.prefs().edit().putString("baseAirport", "LHR").commit();
        shadowOf(view).clickMenuItem(15); // base time: London's zone from the seed
        // With base LHR, 04:30Z shows as 05:30 in London summer time, one hour ahead of UTC.
        assertEquals("Tue 15/Jun 05:30", text(view, R.id.tvDepTime));
        // Next and previous step through the duties in list order.
        shadowOf(view).clickMenuItem(2); // next
        assertEquals("LHR - DXB", text(view, R.id.tvSectors));
        shadowOf(view).clickMenuItem(1); // previous
        assertEquals("DXB - LHR", text(view, R.id.tvSectors));

        tab(view, 1);
        type(view, R.id.etBarSales, "120");
        shadowOf(view).clickMenuItem(21);
        Cursor sales = db.queryFirst("SELECT bs_amount, bs_flight_number FROM barsales", null);
        // The sale is stored with the flight number of the duty on screen.
        assertEquals("120 EK1", sales.getString(0) + " " + sales.getString(1));

        tab(view, 2);
        assertTrue(text(view, R.id.tvWeathers), text(view, R.id.tvWeathers).contains(": 9 ~ 15C Light rain"));

        shadowOf(view).clickMenuItem(4); // delete, confirmed
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(view.isFinishing());
        // Deleting removes the duty together with its alert rows.
        assertNull(db.getRosterById(a));
        assertNull(db.getNotifsForRoster(a));
    }

    @Test
    public void editADutyFromTheTimesTab() {
        duty(db(), "DXB", "LHR", "EK1", "", "2027-06-15T04:30:00Z", "Asia/Dubai", "Europe/London");
        RosterViewActivity view = open(0);
        shadowOf(view).clickMenuItem(11);
        Intent editIntent = shadowOf(view).getNextStartedActivity();
        RosterEditActivity edit = Robolectric.buildActivity(RosterEditActivity.class, editIntent).setup().get();
        // The edit screen shows the departure in Dubai local time, which is 04:30Z plus four
        // hours.
        assertEquals("08:30", text(edit, R.id.timePickerDepTime));
        type(edit, R.id.editTextFlightNum, "EK3");
        pick(edit, R.id.timePickerArrTime, 2, 0); // before departure: lands the next day
        shadowOf(edit).clickMenuItem(1);
        assertTrue(edit.isFinishing());

        // Feeding RESULT_OK back makes the view screen show the edited duty's values.
        shadowOf(view).receiveResult(editIntent, android.app.Activity.RESULT_OK, null);
        assertEquals("EK3", text(view, R.id.tvDuty));
        // 08:30 in Dubai is 04:30Z, and 02:00 the next day in London summer time is 01:00Z, so the
        // gap is 20 h 30 min.
        assertEquals("20:30", text(view, R.id.tvFlightTime));
    }

    @Test
    public void dialThePhoneNumberInTheNotes() {
        duty(db(), "DXB", "LHR", "EK1", "Crew hotel 20-794-60000", "2027-06-15T04:30:00Z", "Asia/Dubai", "Europe/London");
        RosterViewActivity view = open(0);
        tab(view, 1);
        View call = view.findViewById(R.id.callButton);
        assertEquals(View.VISIBLE, call.getVisibility());
        call.performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The arrival port's country dialling code, +44 for LHR, is put in front of the number
        // from the notes.
        assertEquals("tel:+4420-794-60000", dial.getDataString());

        // a home standby with no arrival port: no country code, the number as written
        duty(db(), "DXB", "", "SBY", "crew control 6-555-1234", "2027-06-16T04:30:00Z", "Asia/Dubai", "");
        // Its later date makes the standby row 1 of the list.
        view = open(1);
        tab(view, 1);
        view.findViewById(R.id.callButton).performClick();
        assertEquals("tel:6-555-1234", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void editAFlicaDutyWhoseWordingEndsWithANewLine() {
        RosterDatabaseAdapter db = db();
        long id = duty(db, "DXB", "LHR", "EK1", "", "2027-06-15T04:30:00Z", "Asia/Dubai", "Europe/London");
        ContentValues wording = new ContentValues();
        // The wording is stored with a trailing newline, so the edit has to append after it.
        wording.put("duty_wording", "Tu 15 EK1 DXB-LHR 0830 1245\n");
        db.updateRosterWhere(wording, "_id=?", new String[] {"" + id});
        RosterViewActivity view = open(0);
        TestSupport.prefs().edit().putString("ars", "FLICA").commit();
        shadowOf(view).clickMenuItem(11);
        RosterEditActivity edit = Robolectric.buildActivity(RosterEditActivity.class, shadowOf(view).getNextStartedActivity()).setup().get();
        type(edit, R.id.editTextFlightNum, "EK3");
        shadowOf(edit).clickMenuItem(1);
        assertTrue(edit.isFinishing());
        Cursor row = db.getRosterById(id);
        // The flight number is stored in the activity column.
        assertEquals("EK3", row.getString(row.getColumnIndexOrThrow("activity")));
        // After the edit, the wording ends with a new tab-led line that holds the flight time as
        // FT:0715.
        assertTrue(row.getString(row.getColumnIndexOrThrow("duty_wording")).endsWith("\n\tFT:0715"));
    }

    static Intent show(long id) {
        // Opens the view screen on a row id directly, without going through the list.
        return new Intent(RuntimeEnvironment.getApplication(), RosterViewActivity.class).putExtra("_id", id);
    }

    @Test
    public void aDutyScreenClosedOverAnotherOrOpenedForAMissingDuty() {
        TestSupport.prefs().edit().putString("ars", "UAE").commit();
        long a = duty(db(), "DXB", "LHR", "EK1", "", "2027-06-15T04:30:00Z", "Asia/Dubai", "Europe/London");
        duty(db(), "LHR", "DXB", "EK2", "", "2027-06-17T10:00:00Z", "Europe/London", "Asia/Dubai");
        ActivityController<RosterViewActivity> first = Robolectric.buildActivity(RosterViewActivity.class, show(a)).setup().pause();
        // A second screen for the same duty is created and destroyed while the first is paused,
        // and the first must still page afterwards.
        Robolectric.buildActivity(RosterViewActivity.class, show(a)).setup().pause().stop().destroy();
        first.resume();
        shadowOf(first.get()).clickMenuItem(2); // next
        assertEquals("LHR - DXB", text(first.get(), R.id.tvSectors));

        // a duty deleted since the widget or notification showed it: the screen closes
        assertTrue(Robolectric.buildActivity(RosterViewActivity.class, show(99)).setup().get().isFinishing());
    }

    @Test
    public void closingTheAlertScreenStopsItsAlarm() {
        TestSupport.prefs().edit().putString("ars", "UAE").commit();
        // The media is reported as 60 s long with no preparation delay, so the alert sound can be
        // prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        long id = duty(db(), "DXB", "LHR", "EK1", "", "2027-06-15T04:30:00Z", "Asia/Dubai", "Europe/London");
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Music volume starts at 3, so both the raise to maximum and the restore can be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ActivityController<RosterViewActivity> alert = Robolectric.buildActivity(RosterViewActivity.class, show(0)
                .putExtra("roster_id", id).putExtra("alert_type", "boarding_notif").putExtra("title", "EK1")
                .putExtra("msg", "Go to the gate").putExtra("notification_id", (int) id)).setup();
        // Opening the screen in alert mode raises the music volume to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        alert.pause().stop().destroy();
        // Destroying the screen puts the volume back to the 3 it had before.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
