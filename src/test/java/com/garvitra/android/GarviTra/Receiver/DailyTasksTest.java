/*
 * Fires the app's daily and trigger receivers directly under Robolectric, checks which android-job
 * requests they leave pending, then runs those jobs and checks the activity or service work that
 * follows. dailyRunAt moves Robolectric's clock to a minute past today's midnight, calls the daily
 * receiver and waits until its crew-portal refresh writes airline_iata. pending() and started()
 * turn job requests and started intents into short strings that can be compared with expected
 * lists. The switches the receivers read are written straight into two preference files
 * beforehand, and the @Before method clears jobs and kept work so no test sees another's.
 */
package com.garvitra.android.GarviTra.Receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.garvitra.android.GarviTra.Activity.RosterListActivity;
import com.garvitra.android.GarviTra.RMApplication;
import com.garvitra.android.GarviTra.Service.RMLogbookIntentService;
import com.garvitra.android.GarviTra.TestSupport;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The daily airline tasks, the throttled triggers and the jobs they schedule, run through android-job. */
@RunWith(RobolectricTestRunner.class)
// the daily receiver reads System.currentTimeMillis(): instrumented, it reads Robolectric's clock, which the tests set
@Config(instrumentedPackages = "com.garvitra.android.GarviTra.Receiver.RMCustomAirlineTasksReceiver",
        shadows = TestSupport.WorkKeepingJobScheduler.class)
public class DailyTasksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = TestSupport.prefs();
    /**
     * A second preferences file, separate from the default one in prefs; it holds rosterEndDate
     * and callAPItime.
     */
    private final SharedPreferences my = app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    /**
     * One minute in milliseconds, used to turn job start times and alarm intervals into whole
     * minutes.
     */
    private static final long MIN = 60_000L;

    /**
     * Starts the server once and points the API at it, then drops pending jobs, androidx's cached
     * enqueuers and kept work left by an earlier test.
     */
    @Before
    public void noJobsYet() throws Exception {
        TestSupport.server();
        TestSupport.reset();
    }

    /** Pending job requests as TAG, exact ones as TAG@minutes. */
    private static List<String> pending() {
        List<String> out = new ArrayList<>();
        // A start of at least one minute marks an exact job and gets "@" plus whole minutes, e.g.
        // 35,700,000 ms / 60,000 = 595 gives "RMCheckMemoJob@595"; smaller starts print as the
        // bare tag.
        for (JobRequest r : JobManager.instance().getAllJobRequests()) out.add(r.getTag() + (r.getStartMs() >= MIN ? "@" + r.getStartMs() / MIN : ""));
        // Sorting makes the result independent of scheduling order, so duplicate tags such as the
        // two RMLogbookJob entries sit next to each other.
        Collections.sort(out);
        return out;
    }

    /** The activity started last, as Class:menu_action or Class:cron_action; "" when none. */
    private String started() {
        // getNextStartedActivity consumes the intent, so each call reports a different start and a
        // second call with nothing new returns "".
        Intent i = shadowOf(app).getNextStartedActivity();
        if (i == null) return "";
        // menu_action wins when both extras are present; with neither the result ends in "null".
        String action = i.hasExtra("menu_action") ? i.getStringExtra("menu_action") : i.getStringExtra("cron_action");
        // Strips everything up to the last dot, leaving the simple class name.
        return i.getComponent().getShortClassName().replaceAll(".*\\.", "") + ":" + action;
    }

    private void receive(BroadcastReceiver r) {
        // Calls onReceive directly with an explicit intent for the receiver's own class, skipping
        // broadcast dispatch.
        r.onReceive(app, new Intent(app, r.getClass()));
    }

    /** The daily receiver run at today's midnight + minutes; returns the jobs it scheduled once its crew-portal refresh is in. */
    private List<String> dailyRunAt(int minutes) throws Exception {
        // Clears the previous run's jobs so the returned list holds only what this run scheduled.
        JobManager.instance().cancelAll();
        // Removing airline_iata lets the wait loop below notice when the refresh writes it again.
        prefs.edit().remove("airline_iata").commit();
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // For example minutes = 5 sets the clock to 00:05 today; the instrumented receiver reads
        // this through System.currentTimeMillis().
        SystemClock.setCurrentTimeMillis(midnight.getTimeInMillis() + minutes * MIN);
        receive(new RMCustomAirlineTasksReceiver());
        // Polls at most 250 times with 20 ms sleeps, about 5 seconds, idling the main looper each
        // time so posted callbacks run; after the timeout it returns whatever is pending.
        for (int i = 0; i < 250 && !prefs.contains("airline_iata"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return pending();
    }

    /** The repeating alarm to RosterCheckChangesReceiver: its interval in minutes, or null. */
    private Long changeCheckInterval() {
        // Only alarms carrying a PendingIntent are checked; the one aimed at
        // RosterCheckChangesReceiver gives its repeat interval, e.g. 43,200,000 ms / MIN = 720.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (a.operation != null && shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(RosterCheckChangesReceiver.class.getName())) {
                return a.interval / MIN;
            }
        }
        return null;
    }

    /**
     * Sets both auto-check switches and can_parse_roster together (1 or 0), keeps can_auto_login
     * at 1, and stores rosterEndDate as today plus the given days in yyyy-MM-dd.
     */
    private void flags(boolean on, int rosterEndInDays) {
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, rosterEndInDays);
        prefs.edit().putBoolean("RC_autoCheckRosterChanges", on).putBoolean("autoCheckMemo", on)
                .putInt("can_auto_login", 1).putInt("can_parse_roster", on ? 1 : 0).commit();
        my.edit().putString("rosterEndDate", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(end.getTime())).commit();
    }

    /**
     * Four runs of one day against the same server answer. At 00:05 with checks on and the roster
     * ending in 3 days it expects backup, memo at minute 595, download at 598 and two logbook
     * jobs, plus a 720-minute change-check alarm.
     */
    @Test
    public void dailyRunSchedulesEachTaskInItsWindow() throws Exception {
        String base = TestSupport.server();
        // ars and crewType select the airline answer; base is later expected inside portalUrl.
        prefs.edit().putString("ars", "UAE").putString("crewType", "CABIN").commit();

        flags(true, 3);
        assertEquals(Arrays.asList("RMBackupDBJob", "RMCheckMemoJob@595", "RMDownloadRosterJob@598", "RMLogbookJob", "RMLogbookJob"), dailyRunAt(5));
        assertEquals(Long.valueOf(12 * 60), changeCheckInterval());
        // the crew-portal details the API gave for UAE CABIN
        assertEquals("EK United Arab Emirates BASE " + base + "/cwp/UAE 1 0 1 yyyy-MM-dd HH:mm", prefs.getString("airline_iata", "") + " " + prefs.getString("airline_country", "")
                + " " + prefs.getString("rosterTimeType", "") + " " + prefs.getString("portalUrl", "") + " " + prefs.getInt("can_auto_login", -1)
                + " " + prefs.getInt("can_parse_memo", -1) + " " + prefs.getInt("can_parse_roster", -1) + " " + prefs.getString("roster_datetime_format", ""));

        // Expects backup and the two logbook jobs still scheduled at 00:10, with no memo, download
        // or change-check alarm.
        flags(false, 3); // memo and change checks off, roster not parsed
        assertEquals(Arrays.asList("RMBackupDBJob", "RMLogbookJob", "RMLogbookJob"), dailyRunAt(10));
        assertNull(changeCheckInterval());

        // At 00:30 backup is gone and, with the roster ending in 10 days, so is the download; the
        // memo start is now expected at minute 570 rather than 595.
        flags(true, 10); // after the backup window, roster end far
        assertEquals(Arrays.asList("RMCheckMemoJob@570", "RMLogbookJob", "RMLogbookJob"), dailyRunAt(30));

        flags(true, 3); // after the memo, download and logbook windows
        assertEquals(Collections.emptyList(), dailyRunAt(10 * 60 + 30));
    }

    /**
     * For each roster system the change receiver queues one job; running it opens the CWP importer
     * for UAE, the Flica importer for FLICA and nothing for AIMS, with the system name as the
     * assertion message.
     */
    @Test
    public void rosterChangeCheckOpensTheSystemsImporter() {
        prefs.edit().putBoolean("RC_autoCheckRosterChanges", true).commit();
        for (String[] c : new String[][]{{"UAE", "CWPRosterImportActivity:CHECK_CHANGES"}, {"FLICA", "FlicaRosterImportActivity:CHECK_CHANGES"}, {"AIMS", ""}}) {
            prefs.edit().putString("ars", c[0]).commit();
            receive(new RosterCheckChangesReceiver());
            // The single-entry check in every round needs the previous round's job to be gone
            // after runJobs.
            assertEquals(Collections.singletonList("RMCheckRosterChangesJob"), pending());
            TestSupport.runJobs("RMCheckRosterChangesJob");
            assertEquals(c[0], c[1], started());
        }
    }

    /**
     * A request made 5 minutes ago is throttled and one 11 minutes ago is blocked offline, so a
     * job only appears when both conditions pass.
     */
    @Test
    public void downloadTriggerOpensTheImporterOnlyWhenOnlineAndNotThrottled() {
        prefs.edit().putString("ars", "AIMS").commit();
        my.edit().putLong("callAPItime", System.currentTimeMillis() - 5 * MIN).commit();
        receive(new RosterDownloadReceiver());
        assertEquals(Collections.emptyList(), pending());
        my.edit().putLong("callAPItime", System.currentTimeMillis() - 11 * MIN).commit();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        receive(new RosterDownloadReceiver());
        assertEquals(Collections.emptyList(), pending());
        // Restores the saved network info so the loop below runs online.
        shadowOf(cm).setActiveNetworkInfo(online);

        // AIMS routes through the duty list with IMPORT_DUTIES to AIMSRosterImportActivity; SVA
        // uses AUTO_IMPORT_DUTIES and reaches CWPRosterImportActivity.
        for (String[] c : new String[][]{{"AIMS", "IMPORT_DUTIES", "AIMSRosterImportActivity"}, {"SVA", "AUTO_IMPORT_DUTIES", "CWPRosterImportActivity"}}) {
            prefs.edit().putString("ars", c[0]).commit();
            receive(new RosterDownloadReceiver());
            assertEquals(Collections.singletonList("RMDownloadRosterJob"), pending());
            TestSupport.runJobs("RMDownloadRosterJob");
            // Peeks before started() consumes the intent, so the same intent can then launch the
            // duty list screen.
            Intent list = shadowOf(app).peekNextStartedActivity();
            assertEquals("RosterListActivity:" + c[1], started());
            RosterListActivity shown = Robolectric.buildActivity(RosterListActivity.class, list).setup().get();
            assertEquals(c[2], shadowOf(shown).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));
        }
    }

    /**
     * With ars SVA and memo checks on, the job opens the duty list with CHECK_UPDATES; in airplane
     * mode the job runs but starts no activity.
     */
    @Test
    public void memoTriggerOpensTheNoticeBoardOutsideAirplaneMode() {
        prefs.edit().putString("ars", "SVA").putBoolean("autoCheckMemo", true).commit();
        receive(new RosterCheckMemoReceiver());
        assertEquals(Collections.singletonList("RMCheckMemoJob"), pending());
        TestSupport.runJobs("RMCheckMemoJob");
        assertEquals("RosterListActivity:CHECK_UPDATES", started());

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        receive(new RosterCheckMemoReceiver());
        TestSupport.runJobs("RMCheckMemoJob");
        assertEquals("", started());
    }

    /**
     * Stores one duty on the 15th of last month and of this month; the 15th exists in every month,
     * so moving back one month keeps that day.
     */
    @Test
    public void logbookJobsWriteLastAndThisMonthsFiles() throws Exception {
        Calendar last = Calendar.getInstance();
        last.set(Calendar.DAY_OF_MONTH, 15);
        Calendar now = (Calendar) last.clone();
        last.add(Calendar.MONTH, -1);
        RosterDatabaseAdapter db = new RosterDatabaseAdapter(app).open();
        for (Calendar c : new Calendar[]{last, now}) {
            // The activity code is EK plus Calendar.MONTH, which counts from zero, so a March duty
            // reads EK2; %tF writes the date as yyyy-MM-dd.
            db.insertRoster(String.format(Locale.ENGLISH, "%tF", c), "0900", "DXB", "LHR", "1000", "1400", "", "EK" + c.get(Calendar.MONTH), "", "London",
                    c.getTimeInMillis(), c.getTimeInMillis(), c.getTimeInMillis() + 240 * MIN, 0L, "", "Asia/Dubai", "Europe/London", "04:00", "05:00", "CURRENT", "USER", 0L, 0L);
        }
        db.closeAll();
        // The logbook files are expected in this folder under the app's external files directory.
        File dir = new File(RMApplication.externalFilesDir, "CrewGarviTra");

        // Runs first with ars empty at 00:05, then with UAE at 00:08 (5 + 3); each run must
        // enqueue two logbook work items, handled here directly.
        for (String ars : new String[]{"", "UAE"}) {
            prefs.edit().putString("ars", ars).commit();
            dailyRunAt(5 + ars.length());
            TestSupport.runJobs("RMLogbookJob");
            List<Intent> logbook = new ArrayList<>();
            for (Intent w : TestSupport.WorkKeepingJobScheduler.work) if (w.getComponent().getClassName().equals(RMLogbookIntentService.class.getName())) logbook.add(w);
            assertEquals(2, logbook.size());
            for (Intent work : logbook) {
                Robolectric.buildService(RMLogbookIntentService.class, work).create().get().onHandleWork(work);
            }
            // Clearing the kept work keeps the second pass from counting the first pass's items.
            TestSupport.WorkKeepingJobScheduler.work.clear();
            assertEquals(!ars.isEmpty(), dir.exists()); // ars unset: nothing written
        }
        // Expects one file per month named UAE_DutyLogs_ plus four-digit year and two-digit month,
        // each holding the header and that month's duty row.
        for (Calendar c : new Calendar[]{last, now}) {
            List<String> lines = Files.readAllLines(new File(dir, String.format(Locale.ENGLISH, "UAE_DutyLogs_%tY%tm.csv", c, c)).toPath());
            assertEquals(Arrays.asList("Date,Activity,From,To,StartTime,DepTime,ArrTime,FlightTime,BlockTime",
                    String.format(Locale.ENGLISH, "%tF,EK%d,DXB,LHR,0900,1000,1400,04:00,05:00", c, c.get(Calendar.MONTH))), lines);
        }
    }
}
