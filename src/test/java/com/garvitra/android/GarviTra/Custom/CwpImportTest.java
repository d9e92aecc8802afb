/*
 * Exercises the CWP roster importer from both of its starts: the duty list's Import Duties menu
 * and the change check launched by CWPRosterCheckChangesReceiver. account writes the portal and
 * login preferences, and fromMenu opens the importer and answers its first dialog. browse plays
 * the WebView: it fetches the login page, posts the credentials the screen's script filled in and
 * loads the roster page. handOver then feeds that page's body to the screen's evaluateJavascript
 * callback. Results are read back with SQL through rows and compared with at, which turns a day
 * offset, a local time and a zone into epoch milliseconds.
 */
package com.garvitra.android.GarviTra.Custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;


import com.garvitra.android.GarviTra.Activity.RMPreferenceActivity;
import com.garvitra.android.GarviTra.Activity.RosterListActivity;
import com.garvitra.android.GarviTra.Custom.ARMS.CWP.CWPRosterCheckChangesReceiver;
import com.garvitra.android.GarviTra.Custom.ARMS.CWP.CWPRosterImportActivity;
import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.RMApplication;
import com.garvitra.android.GarviTra.Service.RMSetupAlarmIntentService;
import com.garvitra.android.GarviTra.StartAppTest;
import com.garvitra.android.GarviTra.TestSupport;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** CWP imports (issue 7): from the duty list's menu, and the change check from its receiver, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CwpImportTest {
    /**
     * Server root; each account's portal is at base/cwp/<ars>.
     */
    private String base;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        base = TestSupport.server();
        TestSupport.reset();
    }

    private void account(String ars, String user, String password) {
        // ars is both the roster system and the last path segment of the portal URL, so each
        // airline code gets its own pages.
        TestSupport.prefs().edit().putString("ars", ars).putString("portalUrl", base + "/cwp/" + ars)
                .putString("username", user).putString("password", password)
                .putString("baseAirportTimezoneId", "Asia/Dubai").commit();
    }

    /** The duty list's menu "Import Duties" opens the importer; its first dialog is answered Continue. */
    private CWPRosterImportActivity fromMenu() {
        RosterListActivity list = StartAppTest.launch();
        shadowOf(list).clickMenuItem(2);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(CWPRosterImportActivity.class.getName(), started.getComponent().getClassName());
        CWPRosterImportActivity importer = Robolectric.buildActivity(CWPRosterImportActivity.class, started).setup().get();
        // An importer already finishing after setup, as with an empty username below, has no
        // dialog to answer.
        if (!importer.isFinishing()) answer(DialogInterface.BUTTON_POSITIVE);
        return importer;
    }

    private static AlertDialog answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper runs what the click posted, such as starting the next activity.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The WebView's part: fetch what the screen asked to load (or the form its script submits), show it, report 100%. */
    private String load(WebView web, String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // With a form the connection sends it as the UTF-8 request body; setDoOutput makes
        // HttpURLConnection send a POST.
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        ShadowWebView shadow = shadowOf(web);
        // c.getURL() is the address after any redirects the connection followed, and that goes
        // into the WebView's history.
        shadow.pushEntryToHistory(c.getURL().toString());
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        return body.toString("UTF-8");
    }

    /** Logs in as the screen's script does and opens the roster page; returns that page's body. */
    private String browse(CWPRosterImportActivity importer) throws Exception {
        WebView web = importer.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        String loginUrl = shadow.getLastLoadedUrl();
        String loginPage = load(web, loginUrl, null);
        // The login script the screen loaded carries the filled fields as value='...'; the first
        // match is taken as the username, the second as the password.
        Matcher values = Pattern.compile("value='([^']*)'").matcher(shadow.getLastLoadedUrl());
        assertTrue(values.find());
        String user = values.group(1);
        assertTrue(values.find());
        String form = "ctrlUserName=" + URLEncoder.encode(user, "UTF-8") + "&ctrlPassword="
                + URLEncoder.encode(values.group(1), "UTF-8") + "&btnLogin=Login";
        // Posts to the login form's action; jsoup's abs: prefix resolves it against the login page
        // URL.
        load(web, Jsoup.parse(loginPage, loginUrl).select("form").attr("abs:action"), form);
        String roster = load(web, shadow.getLastLoadedUrl(), null);
        // After login the screen must have moved on to the roster page.
        assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().endsWith("/CWP_RosterTW.aspx"));
        // Only the body's inner HTML is returned, matching what the page's script hands over.
        return Jsoup.parse(roster).body().html();
    }

    /** The page's script hands body.innerHTML to the screen's evaluateJavascript callback. */
    private static void handOver(CWPRosterImportActivity importer, String bodyHtml) {
        WebView web = importer.findViewById(R.id.webview);
        // JSONObject.quote wraps the HTML as a JSON string literal, the form in which
        // evaluateJavascript passes results to its callback.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(bodyHtml));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CWPRosterImportActivity importFromMenu() throws Exception {
        CWPRosterImportActivity importer = fromMenu();
        String body = browse(importer);
        // Import makes the screen evaluate its script, and the callback it registered then
        // receives the body.
        importer.findViewById(R.id.buttonImport).performClick();
        handOver(importer, body);
        return importer;
    }

    private static List<List<String>> rows(Context c, String sql, String... args) {
        RosterDatabaseAdapter db = new RosterDatabaseAdapter(c).open();
        try {
            return (List) db.queryAllRows(sql, args);
        } finally {
            // Closed in finally, so a failing query still leaves no database open.
            db.closeAll();
        }
    }

    private static long at(int day, String time, String zone) {
        // LocalDate.now() takes the date in the host's default zone, and the time is read in zone;
        // for example, at(1, "09:00", "Australia/Sydney") is 09:00 tomorrow in Sydney.
        return LocalDate.now().plusDays(day).atTime(LocalTime.parse(time)).atZone(ZoneId.of(zone)).toInstant().toEpochMilli();
    }

    @Test
    public void importFromTheMenuReplacesDutiesFromTheFirstDateAndShowsThem() throws Exception {
        account("UAE", "EK100", "ek-pass1");
        TestSupport.prefs().edit().putBoolean("AutoExportToCalendar", true).commit();
        RosterDatabaseAdapter db = new RosterDatabaseAdapter(app).open();
        // KEEP1, yesterday, lies before the first imported date and survives; GONE1, in two days,
        // falls inside the imported period and is replaced.
        db.insertRoster(LocalDate.now().minusDays(1).toString(), "0700", "DXB", "DOH", "0800", "0900", "", "KEEP1", "", "Doha",
                1L, 1L, 2L, 0L, "", "Asia/Dubai", "Asia/Qatar", "01:00", "", "CURRENT", "USER", 0L, 0L);
        db.insertRoster(LocalDate.now().plusDays(2).toString(), "0700", "DXB", "DOH", "0800", "0900", "", "GONE1", "", "Doha",
                1L, 1L, 2L, 0L, "", "Asia/Dubai", "Asia/Qatar", "01:00", "", "CURRENT", "USER", 0L, 0L);
        db.closeAll();

        CWPRosterImportActivity importer = importFromMenu();

        // Seven rows in duty start order: KEEP1 plus six imported ones, which matches the "6
        // duties imported!" message below.
        assertEquals("[[KEEP1], [EK0001], [EK0002], [SBY], [EK0500], [EK0501], [EK0203]]",
                rows(app, "SELECT activity FROM roster ORDER BY duty_start_timestamp").toString());
        List<List<String>> ek1 = rows(app, "SELECT sector_fm, sector_to, dep_timestamp, arr_timestamp, duty_start_timestamp, destination, notes, created_by FROM roster WHERE activity='EK0001'");
        assertEquals("DXB", ek1.get(0).get(0));
        assertEquals("London", ek1.get(0).get(5));
        // Departure 07:45, arrival 15:25 and duty start 06:15, each read as Dubai time today and
        // stored as epoch milliseconds.
        assertEquals(at(0, "07:45", "Asia/Dubai") + "", ek1.get(0).get(2));
        assertEquals(at(0, "15:25", "Asia/Dubai") + "", ek1.get(0).get(3));
        assertEquals(at(0, "06:15", "Asia/Dubai") + "", ek1.get(0).get(4));
        assertTrue(ek1.get(0).get(6), ek1.get(0).get(6).endsWith("AsgCat: FLT\nCrew information\nCrew bus 05:15 from Al Qusais\nHotel: Heathrow Crew Hotel"));
        // Imported rows are marked SYSTEM, while the seeded ones were inserted as USER.
        assertEquals("SYSTEM", ek1.get(0).get(7));

        // The fetched roster page is also saved as myrmroster.htm in the external files dir.
        String saved = new String(Files.readAllBytes(new File(RMApplication.externalFilesDir, "myrmroster.htm").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("_tabRoster"));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Polls up to 200 times at 50 ms for the re-armed alert job.
        for (int i = 0; i < 200 && jobs.getPendingJob(RMSetupAlarmIntentService.JOB_ID) == null; i++) Thread.sleep(50);
        assertNotNull("alerts re-armed", jobs.getPendingJob(RMSetupAlarmIntentService.JOB_ID));
        TestSupport.assertExportsTheImportedDuties();

        AlertDialog done = answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("6 duties imported!", shadowOf(done).getMessage().toString());
        Intent back = shadowOf(importer).getNextStartedActivity();
        assertEquals(RosterListActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(importer.isFinishing());
        RosterListActivity list = Robolectric.buildActivity(RosterListActivity.class, back).setup().get();
        // The list shows all seven rows, kept and imported.
        assertEquals(7, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void localAndUtcAirlinesWithOtherDateFormatsImportRight() throws Exception {
        account("JST", "JQ400", "jq-pass"); // ddMMMyy, LOCAL: departure in Sydney time, arrival in Tokyo time
        importFromMenu();
        // Departure is in Sydney time and arrival in Tokyo time, each timestamp built in its own
        // zone.
        assertEquals("[[SYD, NRT, " + at(1, "09:00", "Australia/Sydney") + ", " + at(1, "17:30", "Asia/Tokyo") + "]]",
                rows(app, "SELECT sector_fm, sector_to, dep_timestamp, arr_timestamp FROM roster").toString());

        account("XLF", "SE500", "se-pass"); // EEE, dd/MM/yyyy, UTC
        importFromMenu();
        // This airline's times are read in UTC, not in the account's Asia/Dubai base zone.
        assertEquals("[[CDG, JFK, " + at(1, "12:00", "UTC") + ", " + at(1, "20:30", "UTC") + "]]",
                rows(app, "SELECT sector_fm, sector_to, dep_timestamp, arr_timestamp FROM roster").toString());
    }

    @Test
    public void pageWithoutRosterTableOrEmptyCredentialsChangeNothing() throws Exception {
        account("UAE", "EK102", "ek-pass3"); // the portal shows no roster table
        CWPRosterImportActivity importer = importFromMenu();
        AlertDialog failed = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(failed).getMessage().toString().startsWith("Please go to the duty schedule report page"));
        // No duties were seeded here and the failed import added none.
        assertEquals("[[0]]", rows(app, "SELECT count(*) FROM roster").toString());
        // Negative on the error dialog finishes the importer.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(importer.isFinishing());

        // With an empty username the importer is already finishing after setup.
        account("UAE", "", "ek-pass1");
        assertTrue(fromMenu().isFinishing());

        account("", "EK100", "ek-pass1"); // no roster system: the one dialog's Ok opens the settings
        importer = fromMenu();
        assertEquals(RMPreferenceActivity.class.getName(), shadowOf(importer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(importer.isFinishing());
    }

    @Test
    public void aLinkedDutyWithoutRemarksAndRowsWithoutTimesKeepTheOtherDuties() throws Exception {
        account("UAE", "EK103", "ek-pass4"); // a linked duty and the duty after it; a day off without times
        importFromMenu();
        assertEquals("2 duties imported!", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // The linked duty EK0011 and the duty after it are both stored, and the day off without
        // times is not counted.
        assertEquals("[[EK0011, " + at(1, "07:30", "Asia/Dubai") + "], [EK0012, " + at(1, "10:00", "Asia/Dubai") + "]]",
                rows(app, "SELECT activity, dep_timestamp FROM roster ORDER BY dep_timestamp").toString());

        account("UAE", "EK104", "ek-pass5"); // no Date column; the second duty has no departure time
        importFromMenu();
        assertEquals("3 duties imported!", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // Ordered by activity because the second duty has no departure time to sort on.
        assertEquals("[[EK0021], [EK0022], [EK0023]]", rows(app, "SELECT activity FROM roster ORDER BY activity").toString());
    }

    /** The receiver starts the importer in check mode; it logs in, re-reads the roster after its delay and compares. */
    private void check() throws Exception {
        // The auto-check preference is set on each call, before the receiver runs.
        TestSupport.prefs().edit().putBoolean("RC_autoCheckRosterChanges", true).commit();
        new CWPRosterCheckChangesReceiver().onReceive(app, new Intent(app, CWPRosterCheckChangesReceiver.class));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The receiver starts the importer with cron_action CHECK_CHANGES.
        assertEquals("CHECK_CHANGES", started.getStringExtra("cron_action"));
        CWPRosterImportActivity importer = Robolectric.buildActivity(CWPRosterImportActivity.class, started).setup().get();
        answer(DialogInterface.BUTTON_POSITIVE); // "Check" now rather than in 10 s
        String body = browse(importer);
        WebView web = importer.findViewById(R.id.webview);
        // Waits up to 100 rounds of 100 ms, idling the looper, until the screen has registered its
        // evaluateJavascript callback after its delay.
        for (int i = 0; i < 100 && shadowOf(web).getLastEvaluatedJavascriptCallback() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        handOver(importer, body);
    }

    private List<String> notices() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new java.util.ArrayList<>();
        // Collects each posted notification's title; a check that finds nothing leaves the list
        // empty.
        for (Notification n : shadowOf(nm).getAllNotifications()) titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        return titles;
    }

    @Test
    public void changeCheckNotifiesOnlyWhenADutyDiffersOrReimports() throws Exception {
        account("UAE", "EK100", "ek-pass1");
        importFromMenu();
        check();
        // Right after the import the stored roster matches the page, so no notice is posted.
        assertEquals("[]", notices().toString());

        // Moves EK0001's stored departure to 08:45 so it differs from the page's 07:45.
        ContentValues moved = new ContentValues();
        moved.put("dep_timestamp", at(0, "08:45", "Asia/Dubai"));
        RosterDatabaseAdapter db = new RosterDatabaseAdapter(app).open();
        db.updateRosterWhere(moved, "activity=?", new String[]{"EK0001"});
        db.closeAll();
        check();
        String date = LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("ddMMyy"));
        // The notice names the duty with today's date as ddMMyy and the page's departure, 07:45.
        assertEquals("[Changes in EK0001 " + date + " 07:45]", notices().toString());

        // With auto update on, the next check adds no second notice, and EK0001's departure is
        // back at the page's 07:45.
        TestSupport.prefs().edit().putBoolean("RC_autoUpdateRosterChanges", true).commit();
        check();
        assertEquals(1, notices().size());
        assertEquals("[[" + at(0, "07:45", "Asia/Dubai") + "]]", rows(app, "SELECT dep_timestamp FROM roster WHERE activity='EK0001'").toString());
    }
}
