/*
 * Drives the calendar export and the reports screen end to end and checks what lands in the
 * calendar provider or on screen. Each test starts from `deviceWithCalendars`, which grants
 * calendar permissions, registers `CalendarProviderStandIn` under the calendar authority with
 * calendars "Personal" and "Work", and seeds the UAE/DXB/EK preferences and a 30-per-hour rate.
 * Duties are written straight to the roster database with `duty`, or entered through the edit
 * screen with `saveDuty`. Exported events are read back with `events`, which turns each start time
 * into minutes after 10 March 2027 00:00 local time. Export work kept by
 * `TestSupport.WorkKeepingJobScheduler` is found with `exportWork` and handed to the service by
 * calling `onHandleWork` directly.
 */
package com.garvitra.android.GarviTra.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.Spinner;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.garvitra.android.GarviTra.Job.ExportCalendarJob;
import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.Service.RMExport2CalendarIntentService;
import com.garvitra.android.GarviTra.StartAppTest;
import com.garvitra.android.GarviTra.TestSupport;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import calendar.CalendarProviderStandIn;

/** Export to the device calendar (the stand-in provider) from the export screen, the times tab and the job; the reports screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.WorkKeepingJobScheduler.class)
public class ExportReportTest {
    /**
     * One hour in milliseconds, used to place report, departure and arrival times around a
     * departure.
     */
    static final long H = 3600_000L;
    final Application app = RuntimeEnvironment.getApplication();
    long work;

    @Before
    public void deviceWithCalendars() throws Exception {
        TestSupport.reset();
        // The export code reads and writes the calendar provider, so both permissions are granted
        // before any screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        // The tests treat "Personal" as calendar id 1 and "Work" as id 2, so they are inserted in
        // this order.
        for (String name : new String[] {"Personal", "Work"}) {
            ContentValues cal = new ContentValues();
            cal.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
            app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, cal);
        }
        // The rate of 30 is the "(30.0/hour)" in every report total below, and commit() makes the
        // values visible before any screen reads them.
        TestSupport.prefs().edit().putString("ars", "UAE").putString("baseAirport", "DXB").putString("airline_iata", "EK")
                .putString("hourlyRate", "30").commit();
    }

    /**
     * Local-time millis for the given day and 1-based month of 2027; clear() zeroes seconds and
     * milliseconds so results compare exactly. For example at(10, 3, 0) is 10 March 00:00, the
     * origin `events` measures from.
     */
    static long at(int day, int month, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2027, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }

    /**
     * Inserts one duty in March 2027 and returns its row id; the four times passed are one hour
     * before departure, departure, departure plus `hours`, and two hours before departure.
     * `dutyTime` is passed as text and becomes the duty time the reports sum.
     */
    long duty(String code, String fm, String to, int day, int depHour, int hours, String dutyTime) {
        RosterDatabaseAdapter db = new RosterDatabaseAdapter(app).open();
        long dep = at(day, 3, depHour);
        long id = db.insertRoster("", "", fm, to, "", "", "", code, "note " + code, "", dep - H, dep, dep + hours * H,
                dep - 2 * H, "", "", "", "", dutyTime, "CURRENT", "USER", 0L, 0L);
        db.closeAll();
        return id;
    }

    /**
     * Lists a calendar's events in start order as "title | description | minutes after 10 March
     * 00:00". For example, 08:00 on 11 March gives 1440 + 480 = 1920.
     */
    List<String> events(String calendarId) {
        List<String> out = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
                "calendar_id=" + calendarId, null, "dtstart")) {
            while (c.moveToNext()) {
                out.add(c.getString(c.getColumnIndexOrThrow("title")) + " | " + c.getString(c.getColumnIndexOrThrow("description"))
                        + " | " + (c.getLong(c.getColumnIndexOrThrow("dtstart")) - at(10, 3, 0)) / 60000);
            }
        }
        return out;
    }

    /**
     * Rows get ids 1 to 4 in this order, so `timesTabExportsItsDutyFromDeparture` opens EK2 with
     * _id 3.
     */
    void marchDuties() {
        duty("EK1", "DXB", "LHR", 10, 9, 8, "09:30");
        duty("SBY", "DXB", "DXB", 11, 10, 4, "04:00");
        duty("EK2", "LHR", "DXB", 12, 9, 7, "08:30");
        duty("EK5", "DXB", "CDG", 2, 9, 7, "08:30"); // 2 March: outside 10..12
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exportScreenPutsOneEventPerDutyInTheChosenCalendar() {
        // An event the user already has in "Work" (id 2): it must survive the export and sort
        // between the exported duties.
        ContentValues own = new ContentValues();
        own.put("calendar_id", 2);
        own.put("title", "Dentist");
        own.put("description", "mine");
        own.put("dtstart", at(11, 3, 15));
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, own);
        marchDuties();
        var list = StartAppTest.launch();
        shadowOf(list).clickMenuItem(5); // Export to calendar
        RMExport2CalendarActivity screen = Robolectric.buildActivity(RMExport2CalendarActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        Spinner calendars = screen.findViewById(R.id.spinner_calendar);
        assertEquals("Personal, Work", calendars.getItemAtPosition(0) + ", " + calendars.getItemAtPosition(1));
        // Index 1 is "Work"; idling lets the spinner's selection listener run before the export.
        calendars.setSelection(1);
        idle();
        ((TextView) screen.findViewById(R.id.editTextFmDate)).setText("10/03/2027");
        ((TextView) screen.findViewById(R.id.editTextToDate)).setText("12/03/2027");
        // With this option each event starts one hour before departure: EK1 departs 09:00 on the
        // 10th and shows 480 (08:00), SBY 1440 + 540 = 1980, EK2 2880 + 480 = 3360.
        screen.findViewById(R.id.radioBT).performClick();
        // Pressed twice, yet the expected list has one event per duty, so a second export must not
        // duplicate events.
        screen.findViewById(R.id.button_add).performClick();
        screen.findViewById(R.id.button_add).performClick();

        // EK5 on 2 March lies outside 10 to 12 March and is absent; the Dentist event at 1440 +
        // 900 = 2340 stays in place.
        assertEquals(List.of("EK1 DXB - LHR | [GarviTra] note EK1 | 480", "SBY DXB - DXB | [GarviTra] note SBY | 1980",
                "Dentist | mine | 2340", "EK2 LHR - DXB | [GarviTra] note EK2 | 3360"), events("2"));
        assertEquals(List.of(), events("1"));
        screen.findViewById(R.id.switchAutoExpCal).performClick();
        assertEquals(true, TestSupport.prefs().getBoolean("AutoExportToCalendar", false));
    }

    /** The work enqueued for the export service (android-job enqueues its own work too). */
    static Intent exportWork() {
        // Returns the first kept work intent that carries the export range; other work, such as
        // android-job's own, is skipped.
        for (Intent w : TestSupport.WorkKeepingJobScheduler.work) if (w.hasExtra("fmTimeInMillis")) return w;
        throw new AssertionError("no export work in " + TestSupport.WorkKeepingJobScheduler.work);
    }

    @Test
    public void timesTabExportsItsDutyFromDeparture() {
        TestSupport.prefs().edit().putString("CalendarId", "1").commit();
        marchDuties();
        RosterViewActivity view = Robolectric.buildActivity(RosterViewActivity.class,
                new Intent(app, RosterViewActivity.class).putExtra("_id", 3L)).setup().get();
        shadowOf(view).clickMenuItem(12); // Export to calendar
        Intent work = exportWork();
        Robolectric.buildService(RMExport2CalendarIntentService.class, work).create().get().onHandleWork(work);
        // This event starts at EK2's departure itself, 2880 + 540 = 3420, not an hour earlier as
        // on the export screen.
        assertEquals(List.of("EK2 LHR - DXB | [GarviTra] note EK2 | 3420"), events("1"));
    }

    /** Adds a duty on 10 March from the edit screen: 07:00 report and 09:00 departure in Dubai, 17:00 arrival in London. */
    static void saveDuty(String flight) {
        RosterEditActivity edit = Robolectric.buildActivity(RosterEditActivity.class).setup().get();
        // The picker counts months from zero, so 2 is March.
        DutyScreensTest.pick(edit, R.id.etDutyStartDate, 2027, 2, 10);
        DutyScreensTest.pick(edit, R.id.timePickerReportTime, 7, 0);
        DutyScreensTest.pick(edit, R.id.timePickerDepTime, 9, 0);
        DutyScreensTest.pick(edit, R.id.timePickerArrTime, 17, 0);
        DutyScreensTest.type(edit, R.id.editTextSectorFm, "DXB");
        DutyScreensTest.type(edit, R.id.editTextSectorTo, "LHR");
        DutyScreensTest.type(edit, R.id.editTextFlightNum, flight);
        DutyScreensTest.type(edit, R.id.editTextNotes, "note " + flight);
        // Menu item 1 saves the duty.
        shadowOf(edit).clickMenuItem(1); // Save
    }

    @Test
    public void autoExportSendsASavedDutyToTheCalendarThroughTheJob() {
        TestSupport.prefs().edit().putString("CalendarId", "2").commit();
        RMExport2CalendarActivity screen = Robolectric.buildActivity(RMExport2CalendarActivity.class).setup().get();
        screen.findViewById(R.id.switchAutoExpCal).performClick(); // on
        saveDuty("EK1");
        // Runs the job the save scheduled; the job leaves export work that `exportWork` then
        // finds.
        TestSupport.runJobs(ExportCalendarJob.TAG);
        Intent work = exportWork();
        Robolectric.buildService(RMExport2CalendarIntentService.class, work).create().get().onHandleWork(work);
        // The duty was typed in Dubai time (UTC+4), so a 09:00 departure is 05:00 UTC; `at` uses
        // the JVM's zone, so the expected minute offset is computed rather than fixed.
        long dep = (Instant.parse("2027-03-10T05:00:00Z").toEpochMilli() - at(10, 3, 0)) / 60000;
        assertEquals(List.of("EK1 DXB - LHR | [GarviTra] note EK1 | " + dep), events("2"));

        screen.findViewById(R.id.switchAutoExpCal).performClick(); // off
        saveDuty("EK2");
        // With auto export off, saving a duty schedules no export job.
        assertEquals(0, JobManager.instance().getAllJobRequestsForTag(ExportCalendarJob.TAG).size());
    }

    /**
     * Selects a report type, idles so the selection listener runs, presses Get and returns the
     * shown text.
     */
    String report(RMReportActivity screen, int type) {
        Spinner types = screen.findViewById(R.id.spinnerReportType);
        types.setSelection(type);
        idle();
        screen.findViewById(R.id.buttonGet).performClick();
        return ((TextView) screen.findViewById(R.id.tvReportContent)).getText().toString();
    }

    @Test
    public void reportsTotalTheRangeForEachType() {
        // Commission rates in percent: 10 for bar sales and 5 for duty free.
        TestSupport.prefs().edit().putString("barSalesCmsnRate", "10").putString("dfSalesCmsnRate", "5").commit();
        marchDuties();
        RosterDatabaseAdapter db = new RosterDatabaseAdapter(app).open();
        for (String[] s : new String[][] {{"2027-03-10", "EK1", "200", "100", "50"}, {"2027-04-02", "EK3", "100", "0", "20"}}) {
            ContentValues sale = new ContentValues();
            sale.put("bs_duty_date", s[0]);
            sale.put("bs_flight_number", s[1]);
            sale.put("bs_amount", s[2]);
            sale.put("df_amount", s[3]);
            // Four crew share each sale's commission: (300 × 10% + 100 × 5%) / 4 = (30 + 5) / 4 =
            // 8.75, the total commission asserted below.
            sale.put("bs_crew_cnt", 4);
            sale.put("bs_passenger_cnt", s[4]);
            db.insertValues("barsales", sale);
        }
        db.closeAll();
        var list = StartAppTest.launch();
        shadowOf(list).clickMenuItem(4); // Reports
        RMReportActivity screen = Robolectric.buildActivity(RMReportActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ((TextView) screen.findViewById(R.id.editTextFmDate)).setText("01/01/2027");
        ((TextView) screen.findViewById(R.id.editTextToDate)).setText("31/01/2027");
        // A January range holds no duties, so the report shows only this message.
        assertEquals("No duties found during the selected dates.", report(screen, 0));
        ((TextView) screen.findViewById(R.id.editTextFmDate)).setText("10/03/2027");
        ((TextView) screen.findViewById(R.id.editTextToDate)).setText("30/04/2027");
        // Flight time covers EK1 and EK2 but not SBY: 8 + 7 = 15 hours × 30 = 450.00.
        assertEquals("10/Mar: EK1 DXB-LHR 8h\n12/Mar: EK2 LHR-DXB 7h\nTotal Days: 2\nTotal Destinations: 1\nTotal Time: 15 hours\n"
                + "Flight time earnings based on your rate (30.0/hour): 450.00", report(screen, 0));
        // Duty time includes the standby: 09:30 + 04:00 + 08:30 = 22 hours × 30 = 660.00.
        assertEquals("10/Mar: EK1 DXB-LHR 09:30\n11/Mar: SBY DXB-DXB 04:00\n12/Mar: EK2 LHR-DXB 08:30\nTotal Days: 3\n"
                + "Total Destinations: 1\nTotal Time: 22 hours\nDuty time earnings based on your rate (30.0/hour): 660.00", report(screen, 1));
        // EK1 shows bar plus duty free, 200 + 100 = 300.00; total sales 300 + 100 = 400.00;
        // average spending 400 / (50 + 20) = 5.71.
        assertEquals("10/Mar/2027 EK1: 300.00 / 50\n02/Apr/2027 EK3: 100.00 / 20\nTotal Day: 2\nTotal Sales: 400.00\n"
                + "Total Commission: 8.75\nAverage Spending: 5.71", report(screen, 2));
        // Spending per passenger for each month: March 300 / 50 = 6.00, April 100 / 20 = 5.00.
        assertEquals("Mar 2027: 6.00\nApr 2027: 5.00", report(screen, 3));
        // Type 4 lists only the standby: 4 hours × 30 = 120.00.
        assertEquals("11/Mar: SBY 04:00\nTotal Days: 1\nTotal Time: 4 hours\nDuty time earnings based on your rate (30.0/hour): 120.00",
                report(screen, 4));
    }

    @Test
    public void reportsOnADeviceWhoseLocaleHasNoCountry() {
        Locale was = Locale.getDefault();
        // A locale with a language and no country; the standby report must still come out as it
        // does above.
        Locale.setDefault(new Locale("en"));
        try {
            marchDuties();
            var list = StartAppTest.launch();
            shadowOf(list).clickMenuItem(4); // Reports
            RMReportActivity screen = Robolectric.buildActivity(RMReportActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
            ((TextView) screen.findViewById(R.id.editTextFmDate)).setText("11/03/2027");
            ((TextView) screen.findViewById(R.id.editTextToDate)).setText("11/03/2027");
            assertEquals("11/Mar: SBY 04:00\nTotal Days: 1\nTotal Time: 4 hours\nDuty time earnings based on your rate (30.0/hour): 120.00",
                    report(screen, 4));
        } finally {
            // Restores the default locale even when an assertion fails, so later tests run under
            // the usual locale.
            Locale.setDefault(was);
        }
    }
}
