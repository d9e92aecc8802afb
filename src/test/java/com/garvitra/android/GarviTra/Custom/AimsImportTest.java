/*
 * Runs the AIMS roster importer from the duty list's menu against a local portal, and plays the
 * WebView's part: it fetches each page with TestSupport.http and reports 100% progress.
 * openImporter resets the app, stores the account preferences and two existing duties, and builds
 * the importer. It sets the base, controller, importer and web fields that every helper and test
 * uses, so it must run first. Each Next click makes the importer load its next portal page, which
 * the test then fetches in its place. Import asks the page's script to hand the HTML to the Java
 * interface, and the test calls that interface directly with the fetched schedule.
 */
package com.garvitra.android.GarviTra.Custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.garvitra.android.GarviTra.Activity.RosterListActivity;
import com.garvitra.android.GarviTra.Custom.ARMS.AIMS.AIMSRosterImportActivity;
import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.Service.RMSetupAlarmIntentService;
import com.garvitra.android.GarviTra.StartAppTest;
import com.garvitra.android.GarviTra.TestSupport;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** The AIMS import from the duty list's menu, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AimsImportTest {
    /**
     * Portal root: the server's URL plus /aims; every expected address is built from it.
     */
    private String base;
    private ActivityController<AIMSRosterImportActivity> controller;
    private AIMSRosterImportActivity importer;
    private WebView web;

    private void openImporter(boolean scheme) throws Exception {
        TestSupport.reset();
        base = TestSupport.server() + "/aims";
        // ars AIMS makes the menu's Import Duties open AIMSRosterImportActivity; the user and
        // password stored here are the ones the login form and verify POST use below.
        TestSupport.prefs().edit().putString("ars", "AIMS").putString("portalUrl", scheme ? base : base.replace("http://", "")).putString("username", "10042")
                .putString("password", "aims-pass").putString("baseAirport", "DEL").commit();
        RosterDatabaseAdapter db = new RosterDatabaseAdapter(org.robolectric.RuntimeEnvironment.getApplication()).open();
        // one duty before the imported period (kept), one inside it (replaced)
        db.insertRoster(LocalDate.now().minusDays(5).toString(), "0700", "DEL", "BOM", "0800", "1000", "", "OLD1", "", "Mumbai",
                1L, 1L, 2L, 0L, "", "Asia/Kolkata", "Asia/Kolkata", "02:00", "", "CURRENT", "USER", 0L, 0L);
        db.insertRoster(LocalDate.now().toString(), "0700", "DEL", "BOM", "0800", "1000", "", "OLD2", "", "Mumbai",
                1L, 1L, 2L, 0L, "", "Asia/Kolkata", "Asia/Kolkata", "02:00", "", "CURRENT", "USER", 0L, 0L);
        db.closeAll();
        RosterListActivity list = StartAppTest.launch();
        shadowOf(list).clickMenuItem(2); // Import Duties
        // Builds the activity the menu started, from that intent, as if the list had launched it.
        controller = Robolectric.buildActivity(AIMSRosterImportActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        importer = controller.get();
        web = importer.findViewById(R.id.webview);
    }

    /** The WebView's part: the page at url came in and finished loading. */
    private String loaded(String url, String form) throws Exception {
        // Fetches the page, POSTing form when it isn't null, then tells the importer's chrome
        // client the load reached 100%.
        String html = TestSupport.http(url, form);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        return html;
    }

    private List<String> rows() {
        RosterDatabaseAdapter db = new RosterDatabaseAdapter(importer).open();
        List<String> out = new ArrayList<>();
        // Sorted by dep_timestamp, so kept and imported duties interleave by time; joining with
        // spaces and trimming leaves a double space for an empty middle column and drops empty
        // trailing notes.
        for (List<String> r : db.queryAllRows("SELECT duty_start_date, activity, sector_fm, sector_to, duty_start_time, dep_time, arr_time, notes FROM roster ORDER BY dep_timestamp", null)) {
            out.add(String.join(" ", r).trim());
        }
        db.closeAll();
        return out;
    }

    private String dialogText() {
        // Reads the newest dialog's message view, so it sees whatever dialog the import showed
        // last.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void importsTheCrewScheduleFromTheDutyListMenu() throws Exception {
        openImporter(true);
        // Calendar export is turned on so assertExportsTheImportedDuties has exports to find.
        TestSupport.prefs().edit().putBoolean("AutoExportToCalendar", true).commit();
        ShadowWebView sw = shadowOf(web);
        // The importer starts at the portal's wtouch.exe index page.
        assertEquals(base + "/wtouch/wtouch.exe/index", sw.getLastLoadedUrl());
        loaded(sw.getLastLoadedUrl(), null);
        // the importer filled and clicked the login form; the portal answers with a redirect to the menu
        assertTrue(sw.getLastLoadedUrl().contains("getElementById('Id').value=\"10042\""));
        // The portal's redirect to the menu goes through shouldOverrideUrlLoading; the verify POST
        // below is the login the filled form sends.
        sw.getWebViewClient().shouldOverrideUrlLoading(web, base + "/wtouch/perinfo.exe/index");
        loaded(base + "/wtouch/wtouch.exe/verify", "Id=10042&Pass=aims-pass&login_button=Login");
        // Each Next click makes the importer load its next page; the following loaded call fetches
        // that page as the WebView would.
        importer.findViewById(R.id.buttonNext).performClick();
        loaded(sw.getLastLoadedUrl(), null);                                        // perinfo.exe/index
        importer.findViewById(R.id.buttonNext).performClick();                      // DoSubmitScr('1B')
        loaded(base + "/wtouch/perinfo.exe/oper?scr=1B", null);
        importer.findViewById(R.id.buttonNext).performClick();
        loaded(sw.getLastLoadedUrl(), null);                                        // perinfo.exe/oper
        importer.findViewById(R.id.buttonNext).performClick();                      // times_format 1, SendCurrForm(0)
        // times_format=1 asks for local times, the only form the importer accepts, as the next
        // test shows with 0.
        String schedule = loaded(base + "/wtouch/perinfo.exe/oper", "times_format=1");
        importer.findViewById(R.id.buttonImport).performClick();
        // Import loads a script that calls RMJSInterface.getRosterJSI; the test calls the
        // interface itself with the fetched schedule.
        assertTrue(sw.getLastLoadedUrl().contains("RMJSInterface.getRosterJSI"));
        ((AIMSRosterImportActivity.RMJavaScriptInterface) sw.getJavascriptInterface("RMJSInterface")).getRosterJSI(schedule);

        // Seven imported duties; OLD2 on today's date is gone while OLD1 five days back stays, so
        // only duties from the imported period on are replaced.
        assertEquals("7 duties imported!", dialogText());
        LocalDate d = LocalDate.now();
        // For example, 2902 has no duty start time and so shows two spaces; the deadhead leg
        // carries a star on its number and its note.
        assertEquals(List.of(
                d.minusDays(5) + " OLD1 DEL BOM 0700 0800 1000",
                d + " 2901 DEL BOM 0510 0610 0820",
                d + " 2902 BOM DEL  0930 1140",
                d.plusDays(2) + " SBY DEL DEL  0600 1400",
                d.plusDays(3) + " OFF DEL DEL  0000 2359",
                d.plusDays(5) + " 2931 DEL DXB 2145 2245 0050",
                d.plusDays(6) + " 2932* DXB DEL 0150 0250 0755 Deadhead duty",
                d.plusDays(8) + " SIM DEL BOM  0600 0820"), rows());
        JobScheduler jobs = importer.getSystemService(JobScheduler.class);
        // Polls up to 100 times at 20 ms for the alert job, which the import schedules without the
        // test waiting on it.
        for (int i = 0; i < 100 && jobs.getPendingJob(RMSetupAlarmIntentService.JOB_ID) == null; i++) Thread.sleep(20);
        assertNotNull("alerts re-armed", jobs.getPendingJob(RMSetupAlarmIntentService.JOB_ID));
        TestSupport.assertExportsTheImportedDuties();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(importer).getNextStartedActivity();
        assertEquals(RosterListActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(importer.isFinishing());
    }

    @Test
    public void aPageWithoutTheScheduleHeaderEndsInTheErrorDialog() throws Exception {
        openImporter(true);
        // before holds the two seeded duties, so each rejected page can be shown to change
        // nothing.
        List<String> before = rows();
        // The oper page fetched without a form is not the schedule report, so the importer must
        // reject it.
        String form = TestSupport.http(base + "/wtouch/perinfo.exe/oper", null);
        ((AIMSRosterImportActivity.RMJavaScriptInterface) shadowOf(web).getJavascriptInterface("RMJSInterface")).getRosterJSI(form);
        assertTrue(dialogText().startsWith("Please go to the duty schedule report page in Local times"));
        assertEquals(before, rows());

        // Logs in directly again, then fetches the schedule with times_format=0, which must be
        // refused with the same message.
        TestSupport.http(base + "/wtouch/wtouch.exe/verify", "Id=10042&Pass=aims-pass&login_button=Login");
        String utc = TestSupport.http(base + "/wtouch/perinfo.exe/oper", "times_format=0"); // the schedule in UTC
        ((AIMSRosterImportActivity.RMJavaScriptInterface) shadowOf(web).getJavascriptInterface("RMJSInterface")).getRosterJSI(utc);
        assertTrue(dialogText().startsWith("Please go to the duty schedule report page in Local times"));
        assertEquals(before, rows());
    }

    @Test
    public void otherSitesOpenInTheBrowserAndTheWayOnSurvivesARotation() throws Exception {
        openImporter(true);
        ShadowWebView sw = shadowOf(web);
        // After this load the importer has filled the login form; that URL is what the outside
        // link must leave in place.
        loaded(sw.getLastLoadedUrl(), null);
        String login = sw.getLastLoadedUrl();
        // A host outside the portal is taken over (true), leaves the WebView where it was and goes
        // out as an ACTION_VIEW intent.
        assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/news"));
        assertEquals(login, sw.getLastLoadedUrl());
        Intent browser = shadowOf(importer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.example.com/news", browser.getAction() + " " + browser.getDataString());
        // Then the test logs in so the importer is at the menu step before the rotation.
        sw.getWebViewClient().shouldOverrideUrlLoading(web, base + "/wtouch/perinfo.exe/index");
        loaded(base + "/wtouch/wtouch.exe/verify", "Id=10042&Pass=aims-pass&login_button=Login");

        // recreate runs the activity through a configuration change; the new instance's Next must
        // still open the menu page.
        importer = controller.recreate().get();
        web = importer.findViewById(R.id.webview);
        loaded(shadowOf(web).getLastLoadedUrl(), null);
        importer.findViewById(R.id.buttonNext).performClick();
        assertEquals(base + "/wtouch/perinfo.exe/index", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aPortalAddressWithoutSchemeIsOpenedOverHttps() throws Exception {
        openImporter(false);
        assertEquals(base.replace("http://", "https://") + "/wtouch/wtouch.exe/index", shadowOf(web).getLastLoadedUrl());
    }
}
