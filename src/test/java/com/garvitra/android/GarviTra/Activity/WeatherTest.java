/*
 * Drives the duty view's weather tab and the forecast job under Robolectric, and checks what ends
 * up in the weather table and in the tab's text. rows turns one port's stored rows into a single
 * string, so a test can compare that port's whole set in one assert. refresh clicks menu item 31
 * and polls for the completion toast. Tests that must control when the background work runs
 * replace the AsyncTask executor with a list and run the queued task by hand, so they can change
 * the network or the screen first.
 */
package com.garvitra.android.GarviTra.Activity;

import static com.garvitra.android.GarviTra.Activity.DutyScreensTest.db;
import static com.garvitra.android.GarviTra.Activity.DutyScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.garvitra.android.GarviTra.Job.WeatherForecastJob;
import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.StartAppTest;
import com.garvitra.android.GarviTra.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/** The weather of a duty from the API stand-in: the weather tab's refresh, and WeatherForecastJob after a save. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * Ordering by _id keeps rows in the order they were written, so the expected strings list the
     * forecasts first and then METAR, TAF and NOTAM; a port with no rows gives "[]".
     */
    static String rows(String port) {
        return db().queryAllRows("SELECT cond_icon, condition FROM weather WHERE port_iata=? ORDER BY _id", new String[]{port}).toString();
    }

    /** Taps Refresh and waits for its task to finish (it toasts when done). */
    static void refresh(RosterViewActivity view) throws Exception {
        // Clearing the toasts first makes the loop below wait for this refresh's toast and not
        // stop at one left over from an earlier call.
        ShadowToast.reset();
        shadowOf(view).clickMenuItem(31);
        // Polls at most 200 times with 50 ms sleeps, about ten seconds, and idles the main looper
        // each time so the task's result can post its toast; if no toast comes, the assert fails
        // instead of the test hanging.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Weather forecastings updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshTheWeatherTab() throws Exception {
        // Each test that expects fresh weather calls this first; the failed-refresh test below
        // leaves it out.
        TestSupport.server();
        DutyScreensTest.duty(db(), "AUH", "LHR", "EY1", "", "2027-06-15T04:30:00Z", "Asia/Dubai", "Europe/London");
        // A stale LHR row is stored first, so the assert after the refresh shows that the port's
        // rows are replaced, not added to.
        db().insertWeather("LHR", 0L, "1", "2C", "34", "36F", "Stale", "old");
        RosterViewActivity view = DutyScreensTest.open(0);
        DutyScreensTest.tab(view, 2);
        refresh(view);
        // Three forecast rows, then METAR, TAF and an empty NOTAM, and the Stale row is gone.
        assertEquals("[[rain, Light rain], [cloud, Overcast], [partly, Partly cloudy], [METAR, EGLL 051150Z 24014KT 9999 -RA FEW012 BKN025 12/09 Q1011], "
                + "[TAF, TAF EGLL 051058Z 0512/0618 23012KT 9999 BKN020 TEMPO 0512/0518 7000 -RA], [NOTAM, ]]", rows("LHR"));
        String shown = text(view, R.id.tvWeathers);
        // The forecast line shows the low and high in Celsius, 9 ~ 15C, and the METAR text sits
        // under its own heading.
        assertTrue(shown, shown.startsWith("LHR Weather forecasts:\n") && shown.contains(": 9 ~ 15C Light rain\n")
                && shown.contains("[METAR]:\nEGLL 051150Z"));

        // commit writes the preference synchronously, so the redraw that item 32 triggers already
        // reads F.
        TestSupport.prefs().edit().putString("tempUnit", "F").commit();
        shadowOf(view).clickMenuItem(32); // arrival port again, in Fahrenheit
        // No refresh in between: the arrival port is redrawn from the stored rows, now in
        // Fahrenheit.
        assertTrue(text(view, R.id.tvWeathers).contains(": 47 ~ 59F Light rain\n"));

        // the departure port, which the weather service doesn't know: no forecast, the app runs on
        shadowOf(view).clickMenuItem(33);
        // refresh still asserts the "updated" toast, so an empty answer for a port ends its task
        // normally.
        refresh(view);
        // No forecast heading is drawn for a port without rows, and the activity is not finishing.
        assertFalse(text(view, R.id.tvWeathers).contains("forecasts"));
        assertFalse(view.isFinishing());
    }

    @Test
    public void weatherForecastJobAfterSavingADuty() throws Exception {
        TestSupport.server();
        TestSupport.reset();
        // ars picks the roster system; awEnabled off limits the job to forecast rows, as the last
        // assert checks.
        TestSupport.prefs().edit().putString("ars", "UAE").putBoolean("awEnabled", false).commit();
        RosterListActivity list = StartAppTest.launch();
        // Menu item 1 on the duty list starts the duty editor, and its intent is used to build
        // that editor.
        shadowOf(list).clickMenuItem(1);
        Intent add = shadowOf(list).getNextStartedActivity();
        RosterEditActivity edit = Robolectric.buildActivity(RosterEditActivity.class, add).setup().get();
        // Tomorrow in Dubai time, so the saved duty lies ahead of now whatever the host's time
        // zone is.
        Calendar tomorrow = Calendar.getInstance(TimeZone.getTimeZone("Asia/Dubai"));
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DutyScreensTest.pick(edit, R.id.etDutyStartDate, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        DutyScreensTest.pick(edit, R.id.timePickerReportTime, 9, 0);
        DutyScreensTest.pick(edit, R.id.timePickerDepTime, 10, 0);
        DutyScreensTest.pick(edit, R.id.timePickerArrTime, 14, 0);
        DutyScreensTest.type(edit, R.id.editTextSectorFm, "DXB");
        DutyScreensTest.type(edit, R.id.editTextSectorTo, "DOH");
        // Menu item 1 on the editor saves the duty, which must queue exactly one
        // WeatherForecastJob.
        shadowOf(edit).clickMenuItem(1);

        Set<JobRequest> pending = JobManager.instance().getAllJobRequestsForTag(WeatherForecastJob.TAG);
        assertEquals(1, pending.size());
        TestSupport.runJobs(WeatherForecastJob.TAG);
        assertEquals("[[sunny, Sunny], [sunny, Sunny]]", rows("DOH")); // no METAR/TAF/NOTAM with awEnabled off
    }

    /** Refresh with the API out of reach: the stored weather stays, and the toast says it wasn't updated. */
    @Test
    public void aFailedRefreshKeepsTheStoredWeather() throws Exception {
        // No server is started here; the one stored LHR row is what must survive.
        DutyScreensTest.duty(db(), "DXB", "LHR", "EK1", "", "2027-06-15T04:30:00Z", "Asia/Dubai", "Europe/London");
        db().insertWeather("LHR", 0L, "9", "15C", "48", "59F", "Light rain", "rain");
        RosterViewActivity view = DutyScreensTest.open(0);
        DutyScreensTest.tab(view, 2);
        // Port 1 on the loopback address refuses the connection, so the fetch fails.
        System.setProperty("crewapp.api.base", "http://127.0.0.1:1"); // offline
        List<Runnable> tasks = new ArrayList<>();
        // Queues AsyncTask work in tasks instead of running it, so the test runs the refresh
        // itself and knows it is done before idling the looper.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        shadowOf(view).clickMenuItem(31);
        // Runs the refresh's background part on this thread; idling the looper then delivers its
        // result and toast.
        tasks.remove(0).run();
        ShadowLooper.idleMainLooper();
        // Still exactly the one stored row, so the failed fetch deleted nothing.
        assertEquals("[[rain, Light rain]]", rows("LHR"));
        assertTrue(text(view, R.id.tvWeathers).contains(": 9 ~ 15C Light rain"));
        assertEquals("Weather forecastings not updated", ShadowToast.getTextOfLatestToast());
    }

    /** Refresh the arrival port, switch to the departure port and leave before it ends: the arrival port gets its weather. */
    @Test
    public void aRefreshKeepsItsPortAndOutlivesTheScreen() throws Exception {
        TestSupport.server();
        DutyScreensTest.duty(db(), "DXB", "LHR", "EK1", "", "2027-06-15T04:30:00Z", "Asia/Dubai", "Europe/London");
        // Built through its own controller, from an opened screen's intent, so the test can take
        // it through pause, stop and destroy.
        ActivityController<RosterViewActivity> screen = Robolectric.buildActivity(RosterViewActivity.class, DutyScreensTest.open(0).getIntent()).setup();
        DutyScreensTest.tab(screen.get(), 2);
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Refresh is tapped for the arrival port, then item 33 switches to the departure port
        // before the queued task has run.
        shadowOf(screen.get()).clickMenuItem(31);
        shadowOf(screen.get()).clickMenuItem(33);
        screen.pause().stop().destroy();
        // The task runs only after the screen is destroyed, so it must store its result without a
        // live screen.
        tasks.remove(0).run();
        ShadowLooper.idleMainLooper();
        // Rows land under LHR, the port shown when Refresh was tapped, and DXB gets none: the task
        // kept the port from the tap.
        assertTrue(rows("LHR"), rows("LHR").startsWith("[[rain, Light rain], [cloud, Overcast]"));
        assertEquals("[]", rows("DXB"));
    }
}
