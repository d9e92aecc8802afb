/*
 * Runs the FLICA roster import end to end under Robolectric. Portal pages are fetched from
 * TestSupport's local server, and each page load is reported to the importer's WebView. The HTML
 * is then handed straight to the importer's JavaScript interface, and the test checks the roster
 * rows, the dialogs and the activities and services that follow. One test drives the import by
 * hand from the duty list menu. A second repeats that import and then lets the receiver-started
 * importer step through the portal on its own. A third arms and cancels the change-check alarm
 * through the schedule service. Every test shares one HandlerThread, started before each test and
 * quit after it, on which interface calls and dialog clicks are run, and the main looper is idled
 * after each such call.
 */
package com.garvitra.android.GarviTra.Custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import android.webkit.WebView;


import com.garvitra.android.GarviTra.Activity.RosterListActivity;
import com.garvitra.android.GarviTra.Custom.ARMS.FLICA.FlicaRosterCheckChangesReceiver;
import com.garvitra.android.GarviTra.Custom.ARMS.FLICA.FlicaRosterCheckChangesScheduleIntentService;
import com.garvitra.android.GarviTra.Custom.ARMS.FLICA.FlicaRosterImportActivity;
import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.RMApplication;
import com.garvitra.android.GarviTra.StartAppTest;
import com.garvitra.android.GarviTra.TestSupport;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;
import com.garvitra.android.GarviTra.Widget.RMDutyInfoUpdateWidgetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** FLICA: manual import from the duty list's menu, and the roster-change check from its receiver. */
@RunWith(RobolectricTestRunner.class)
public class FlicaImportTest {
    /**
     * Only SYSTEM rows are read, in departure order. The column order here must match the order in
     * which leg() joins its fields, because rows() and leg() are compared as whole strings.
     */
    private static final String ROWS = "SELECT activity, sector_fm, sector_to, dep_time, arr_time, dep_timestamp, arr_timestamp, flight_time,"
            + " duty_start_time, notes FROM roster WHERE created_by='SYSTEM' ORDER BY dep_timestamp";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read once per test instance. Every expected date, the BlockDate in the schedule URL and the
     * month checks come from this one value.
     */
    private final LocalDate today = LocalDate.now();
    private String portal;

    /**
     * Interface calls and the result dialog's OK click are posted to this thread by onBridge, so
     * they run off the main thread.
     */
    private final HandlerThread bridge = new HandlerThread("JavaBridge");

    @Before
    public void logOnDetails() throws Exception {
        // Must run before any onBridge call, because getLooper() is only usable once the thread
        // has started.
        bridge.start();
        TestSupport.reset();
        portal = TestSupport.server() + "/flica";
        // The test later expects these credentials inside the injected log-on script, and logOn
        // posts the same pair to the portal.
        TestSupport.prefs().edit().putString("ars", "FLICA").putString("portalUrl", portal)
                .putString("username", "FL1001").putString("password", "flica-pass").commit();
    }

    @After
    public void closeBridge() {
        // quitSafely lets work already posted to the bridge finish before its looper stops.
        bridge.quitSafely();
    }

    @Test
    public void importFromTheMenuReplacesSystemRowsFromTheFirstDay() throws Exception {
        String day0 = today.toString();
        TestSupport.prefs().edit().putBoolean("AutoExportToCalendar", true).commit();
        RosterDatabaseAdapter db = new RosterDatabaseAdapter(app).open();
        // This SYSTEM row on the first imported day must be replaced by the import.
        db.insertRoster(day0, "", "ORD", "LAX", "0900", "1100", "", "OLD", "", "", 1, 1, 1, 0, "", "", "", "", "", "CURRENT", "SYSTEM", 0, 0);
        // This USER row must survive, because only SYSTEM rows are replaced.
        db.insertRoster(day0, "", "", "", "0900", "1000", "", "MINE", "", "", 2, 2, 2, 0, "", "", "", "", "", "CURRENT", "USER", 0, 0);
        // This SYSTEM row from the day before must survive, because replacement starts from the
        // first imported day.
        db.insertRoster(today.minusDays(1).toString(), "", "", "", "0900", "1000", "", "PAST", "", "", 0, 0, 0, 0, "", "", "", "", "", "CURRENT", "SYSTEM", 0, 0);

        RosterListActivity list = StartAppTest.launch();
        // The menu click only records the importer intent, so the activity is built from that
        // intent on the next line.
        shadowOf(list).clickMenuItem(2);
        FlicaRosterImportActivity importer = Robolectric.buildActivity(FlicaRosterImportActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // Taps OK on the dialog the importer shows on start.
        answer();
        WebView web = importer.findViewById(R.id.webview);
        assertEquals(portal, shadowOf(web).getLastLoadedUrl());
        loaded(web, TestSupport.http(portal, null));
        // The client returns true for a link to a foreign site. The next two asserts check that
        // the link went to an ACTION_VIEW intent and that the WebView stayed on the portal.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/")); // other sites: the browser
        assertEquals(Intent.ACTION_VIEW, shadowOf(importer).getNextStartedActivity().getAction());
        assertEquals(portal, shadowOf(web).getLastLoadedUrl());

        // Next on the log-on page loads a javascript: URL that fills the form from the stored
        // prefs.
        importer.findViewById(R.id.buttonNext).performClick();
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("frm.UserId.value='FL1001'; frm.Password.value='flica-pass'"));
        String menu = logOn(web);
        // Import pressed on the main menu: no table4, so the error dialog and no row changes
        importer.findViewById(R.id.buttonImport).performClick();
        // The main menu HTML has no table4, so the importer answers with the error dialog checked
        // next.
        script(web, menu);
        assertTrue(message().startsWith("Please go to the duty schedule report page"));
        // All three seeded rows are still there.
        assertEquals(3, db.queryAllRows("SELECT * FROM roster", null).size());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        importer.findViewById(R.id.buttonNext).performClick(); // after an import, Next first winds back to the main menu
        importer.findViewById(R.id.buttonNext).performClick();
        // The second Next goes from the portal's main menu address.
        assertEquals(portal + "/online/mainmenu.cgi", shadowOf(web).getLastLoadedUrl());
        loaded(web, TestSupport.http(portal + "/online/mainmenu.cgi", null));
        importer.findViewById(R.id.buttonNext).performClick();
        // The schedule page is requested for today's month, with BlockDate as the two-digit month
        // followed by the two-digit year.
        String schedule = portal + "/full/scheduledetail.cgi?GO=1&BlockDate=" + today.format(DateTimeFormatter.ofPattern("MMyy"));
        assertEquals(schedule, shadowOf(web).getLastLoadedUrl());
        String page = TestSupport.http(schedule, null);
        loaded(web, page);
        importer.findViewById(R.id.buttonImport).performClick();
        script(web, page);

        // Every leg of the first trip carries this crew list in its notes, while the later duties
        // carry none.
        String crew = "\nCREW: CA J SMITH, FO K LEE, FA M DIAZ";
        List<String> expected = new ArrayList<>(List.of(
                leg("1234", "ORD", "LAX", today, "0700", "0925", "0425", "0425", "0600", "America/Chicago", "GRNT: 0105" + crew),
                leg("567", "LAX", "DFW", today, "1030", "1530", "0300", "0300", "", "America/Los_Angeles",
                        "D-END: 1600 REPT: 0715  DFW AIRPORT HOTEL\nTBLK: 0725 | TCRD: 0725 | LAYOVER: DFW 1515" + crew),
                leg("890", "DFW", "ATL", today.plusDays(1), "0815", "1115", "0200", "0200", "0715", "America/Chicago", "GRNT: 0145" + crew),
                leg("DH 2210", "ATL", "ORD", today.plusDays(1), "1300", "1410", "0210", "", "", "America/New_York",
                        "D-END: 1425\nOA: AA | TBLK: 0200 | TDHD: 0210 | TCRD: 0410" + crew)));
        if (today.plusDays(3).getMonth() == today.getMonth()) { // the single duty starts in this month: device zone, no sectors
            expected.add(leg("RSV", "", "", today.plusDays(3), "0500", "1700", "1200", "", "", ZoneId.systemDefault().getId(), ""));
        }
        // The two-leg trip five days ahead is expected only while it falls in the month whose
        // schedule was fetched.
        if (today.plusDays(5).getMonth() == today.getMonth()) {
            expected.add(leg("455", "ORD", "MIA", today.plusDays(5), "1400", "1815", "0315", "0315", "1300", "America/Chicago", "GRNT: 0100"));
            expected.add(leg("456", "MIA", "ORD", today.plusDays(5), "1915", "2130", "0315", "0315", "", "America/New_York", "D-END: 2145\nTBLK: 0630 | TCRD: 0630"));
        }
        // Comparing one joined string shows every differing row when the assert fails.
        assertEquals(String.join("\n", expected), rows(db));
        // The success dialog's count equals the number of expected rows, so the months in which
        // the later duties drop out change it too.
        assertEquals(expected.size() + " duties imported!", message());
        // OLD is gone, while MINE and PAST remain.
        assertEquals(List.of("MINE", "PAST"), column(db, "SELECT activity FROM roster WHERE activity IN ('OLD','MINE','PAST') ORDER BY activity"));
        // The importer keeps a copy of the parsed schedule page, which contains table4, under
        // myrmroster.htm in the external files directory.
        assertTrue(new String(Files.readAllBytes(new File(RMApplication.externalFilesDir, "myrmroster.htm").toPath())).contains("table4"));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The follow-up work is not synchronous, so the pending job is polled for.
        waitFor(() -> jobs.getPendingJob(9001) != null); // RMSetupAlarmIntentService re-arms the alerts
        TestSupport.assertExportsTheImportedDuties();
        List<String> services = new ArrayList<>();
        // Drains started services one at a time until the widget update service appears. Services
        // started before it are collected but not checked.
        waitFor(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) services.add(started.getComponent().getClassName());
            return services.contains(RMDutyInfoUpdateWidgetService.class.getName());
        });
        Button ok = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
        onBridge(ok::performClick); // the dialog was built on the bridge thread, so its clicks run there
        // An empty task runs only after the bridge has finished whatever the click posted there,
        // and onBridge then idles the main looper.
        onBridge(() -> { });
        // After OK the importer opens the duty list and finishes.
        assertEquals(RosterListActivity.class.getName(), shadowOf(importer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(importer.isFinishing());
        db.closeAll();
    }

    @Test
    public void changeCheckPostsOnlyWhenAFutureDutyDiffers() throws Exception {
        // Repeats the whole import, so the stored duties match what the portal serves.
        importFromTheMenuReplacesSystemRowsFromTheFirstDay();
        TestSupport.prefs().edit().putBoolean("RC_autoCheckRosterChanges", true).commit();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The first check finds the stored duties unchanged, so it posts nothing and the importer
        // finishes.
        FlicaRosterImportActivity same = check();
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(same.isFinishing());

        RosterDatabaseAdapter db = new RosterDatabaseAdapter(app).open();
        android.content.ContentValues later = new android.content.ContentValues();
        // Moves flight 890, which departs tomorrow and so is still in the future, one hour later
        // (3,600,000 ms), so the stored copy no longer matches the portal.
        later.put("dep_timestamp", Long.parseLong(column(db, "SELECT dep_timestamp FROM roster WHERE activity='890'").get(0)) + 3600000L);
        db.updateRosterWhere(later, "activity=?", new String[]{"890"});
        db.closeAll();
        check();
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        LocalDate day1 = today.plusDays(1);
        // The title holds the first two letters of the weekday in upper case plus the two-digit
        // day of the month, for example TU07 for a Tuesday the 7th.
        assertEquals("Changes in FLT 890 " + day1.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).substring(0, 2).toUpperCase()
                + day1.format(DateTimeFormatter.ofPattern("dd")), posted.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void scheduleServiceArmsTheCheckAtTheWorkModeIntervalAndCancelsItWhenOff() throws Exception {
        // The layover interval, 03:15, is the one expected once the work mode is OnLayover.
        TestSupport.prefs().edit().putBoolean("RC_autoCheckRosterChanges", true).putString("RC_checkRosterChangesIntervalOnLayover", "03:15").commit();
        FlicaRosterCheckChangesScheduleIntentService service = Robolectric.buildService(FlicaRosterCheckChangesScheduleIntentService.class).create().get();
        service.onHandleIntent(new Intent().putExtra("WORK_MODE", "OnLayover"));
        service.onHandleIntent(new Intent()); // the stored mode stays
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The second call re-arms the same alarm, so only one is scheduled.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 03:15 gives (3 × 60 + 15) × 60,000 = 11,700,000 ms.
        assertEquals((3 * 60 + 15) * 60000L, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // Firing the alarm leads to an activity start that carries the CHECK_CHANGES action.
        assertEquals("CHECK_CHANGES", shadowOf(app).getNextStartedActivity().getStringExtra("cron_action"));

        TestSupport.prefs().edit().putBoolean("RC_autoCheckRosterChanges", false).commit();
        // With the check switched off, handling an intent cancels the alarm.
        service.onHandleIntent(new Intent());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /** The alarm's receiver opens the importer, which steps through the pages by itself and reads the schedule. */
    private FlicaRosterImportActivity check() throws Exception {
        // The receiver is called directly, and the intents it starts are read back from the
        // application.
        new FlicaRosterCheckChangesReceiver().onReceive(app, new Intent(app, FlicaRosterCheckChangesReceiver.class));
        Intent started = shadowOf(app).getNextStartedActivity();
        // Skips any other activity the receiver started until the importer intent is found, and
        // ends on null if there is none.
        while (started != null && !FlicaRosterImportActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("CHECK_CHANGES", started.getStringExtra("cron_action"));
        FlicaRosterImportActivity importer = Robolectric.buildActivity(FlicaRosterImportActivity.class, started).setup().get();
        // Taps OK on the importer's start dialog.
        answer();
        WebView web = importer.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        loaded(web, TestSupport.http(portal, null));
        // Each waitFor waits for the importer to move on by itself: first to its log-on script,
        // then to the main menu, the schedule page and the javascript: call to getRosterJSI.
        waitFor(() -> shadow.getLastLoadedUrl().startsWith("javascript:if (document.forms['Logon']"));
        logOn(web);
        waitFor(() -> shadow.getLastLoadedUrl().endsWith("/online/mainmenu.cgi"));
        loaded(web, TestSupport.http(shadow.getLastLoadedUrl(), null));
        waitFor(() -> shadow.getLastLoadedUrl().contains("/full/scheduledetail.cgi"));
        String page = TestSupport.http(shadow.getLastLoadedUrl(), null);
        loaded(web, page);
        waitFor(() -> shadow.getLastLoadedUrl().contains("getRosterJSI"));
        // The importer loaded a URL that calls getRosterJSI, so the schedule HTML is passed to the
        // interface here.
        script(web, page);
        return importer;
    }

    /** The page's script submits form Logon; the portal answers with the main menu. */
    private String logOn(WebView web) throws Exception {
        // The log-on form is posted over HTTP with the same credentials. The page that comes back
        // must be the main menu.
        String menu = TestSupport.http(portal + "/public/flicaLogon.cgi", "UserId=FL1001&Password=flica-pass");
        assertTrue(menu.contains("FLICA Main Menu"));
        loaded(web, menu);
        return menu;
    }

    private static void loaded(WebView web, String html) {
        // A failed fetch fails here. Beyond that the HTML is not used, and full progress on the
        // chrome client is the only page-load signal the importer receives.
        assertNotNull(html);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
    }

    /** The page's script hands its HTML to the interface, which runs on the WebView's JavaBridge thread. */
    private void script(WebView web, String html) throws Exception {
        FlicaRosterImportActivity.RMJavaScriptInterface js = (FlicaRosterImportActivity.RMJavaScriptInterface) shadowOf(web).getJavascriptInterface("RMJSInterface");
        onBridge(() -> js.getRosterJSI(html));
    }

    /**
     * Runs the work on the bridge thread and waits up to 20 s for it, failing the test if it times
     * out. A Throwable from the work is kept in a one-slot array, because the lambda cannot assign
     * a local variable. It is rethrown as an AssertionError on the test thread, and the main
     * looper is then idled so that anything posted back to it runs.
     */
    private void onBridge(Runnable work) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        new Handler(bridge.getLooper()).post(() -> {
            try {
                work.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        if (failure[0] != null) throw new AssertionError(failure[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the positive button of the dialog on screen. */
    private static void answer() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 150 times, 100 ms apart, so for about 15 s. The main looper is idled between
     * polls so that main-thread steps can move on. The final assert fails the test if the
     * condition never became true.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String message() {
        // Reads the message of the most recently shown dialog, which is why the earlier error
        // dialog is dismissed before the import runs.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** A stored row: departure in the departure airport's zone, arrival {@code hours} (HHmm) later. */
    private static String leg(String duty, String fm, String to, LocalDate day, String dep, String arr, String hours, String flightTime, String report, String zone, String notes) {
        // Departure "0700" on a day in America/Chicago becomes that local instant in epoch
        // milliseconds.
        long depMillis = day.atTime(LocalTime.parse(dep, DateTimeFormatter.ofPattern("HHmm"))).atZone(ZoneId.of(zone)).toInstant().toEpochMilli();
        // A block length of "0425" gives 4 × 60 + 25 = 265 minutes, so the arrival is 15,900,000
        // ms after departure. The arr text is not checked against this length.
        long arrMillis = depMillis + (Integer.parseInt(hours.substring(0, 2)) * 60 + Integer.parseInt(hours.substring(2))) * 60000L;
        return String.join("|", duty, fm, to, dep, arr, String.valueOf(depMillis), String.valueOf(arrMillis), flightTime, report, notes);
    }

    private static String rows(RosterDatabaseAdapter db) {
        List<String> out = new ArrayList<>();
        for (List<String> row : db.queryAllRows(ROWS, null)) {
            // The seeded PAST row is a SYSTEM row that the import keeps, so it is left out of the
            // import comparison.
            if (!"PAST".equals(row.get(0))) out.add(String.join("|", row));
        }
        return String.join("\n", out);
    }

    private static List<String> column(RosterDatabaseAdapter db, String sql) {
        List<String> out = new ArrayList<>();
        // Keeps only the first column of each row.
        for (List<String> row : db.queryAllRows(sql, null)) out.add(row.get(0));
        return out;
    }
}
