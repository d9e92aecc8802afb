/*
 * Drives the settings screen's backup, restore, clear, share and contact items under Robolectric.
 * Results are checked in the database, the prefs and the files under
 * RMApplication.externalFilesDir. Backups run as android-job jobs, so each test runs the jobs of a
 * tag by hand and then hands the service work kept by the scheduler shadow to the backup service.
 * Restoring settings also restarts the app through RMMainActivity.
 */
package com.garvitra.android.GarviTra.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;

import com.garvitra.android.GarviTra.RMApplication;
import com.garvitra.android.GarviTra.Service.RMBackupDBIntentService;
import com.garvitra.android.GarviTra.TestSupport;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** Backup and restore from the settings screen, through android-job and the backup service's work. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.WorkKeepingJobScheduler.class)
public class BackupRestoreTest {

    @Before
    public void noLeftoverJobs() throws Exception {
        TestSupport.reset();
    }

    /** Runs the pending jobs of a tag as android-job's platform service does, then the backup service's work. */
    static void runJobs(String tag) {
        TestSupport.runJobs(tag);
        // One created service instance handles all the kept work intents, in order.
        RMBackupDBIntentService service = Robolectric.buildService(RMBackupDBIntentService.class).create().get();
        for (Intent intent : TestSupport.WorkKeepingJobScheduler.work) {
            // Only work that names the backup service is handled here, and other kept intents are
            // dropped by the clear below. Clearing keeps a later runJobs call from handling the
            // same work again.
            if (intent.getComponent().getClassName().equals(RMBackupDBIntentService.class.getName())) service.onHandleWork(intent);
        }
        TestSupport.WorkKeepingJobScheduler.work.clear();
    }

    static long count(String table) {
        RosterDatabaseAdapter db = new RosterDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
        long n = db.queryAllRows("SELECT * FROM " + table, null).size();
        db.closeAll();
        return n;
    }

    @Test
    public void backupDutiesThenRestoreThemIntoTheEmptiedTable() {
        RMPreferenceActivity a = SettingsTest.open();
        RosterDatabaseAdapter db = new RosterDatabaseAdapter(a).open();
        // One duty row, plus the layover row below, gives the backup a table of each kind to
        // write.
        db.insertRoster("01/01/2027", "07:00", "LHR", "DXB", "09:00", "19:00", "", "EK2", "", "Dubai",
                1000L, 1000L, 1500L, 0L, "", "Europe/London", "Asia/Dubai", "07:00", "", "CURRENT", "USER", 0L, 0L);
        ContentValues layover = new ContentValues();
        layover.put("lo_port", "DXB");
        db.insertValues("layover", layover);
        db.closeAll();

        SettingsTest.click(a, "backupDuty");
        runJobs("RMBackupDBJob");
        // Backing up duties writes the rmp file and, separately, a layover file for the cached
        // layover rows.
        assertTrue(new File(RMApplication.externalFilesDir, "rmp").exists());
        assertTrue(new File(RMApplication.externalFilesDir, "layover").exists());

        db = new RosterDatabaseAdapter(a).open();
        db.deleteFromTable("roster", null, null);
        db.closeAll();
        assertEquals(0, count("roster"));
        // The duty restore is checked straight after the click, with no job run, and it brings
        // back the one deleted row.
        SettingsTest.click(a, "restoreDuty");
        assertEquals(1, count("roster"));
    }

    @Test
    public void backupSettingsThenRestoreThemAndRestartTheApp() throws Exception {
        // A string pref and an int pref are backed up, so the restore must keep both value types.
        TestSupport.prefs().edit().putString("hourlyRate", "33").putInt("can_parse_roster", 1).commit();
        RMPreferenceActivity a = SettingsTest.open();
        SettingsTest.click(a, "backupSettings");
        runJobs("RMBackupDBJob");
        assertTrue(new File(RMApplication.externalFilesDir, "rmprefs").exists());

        // Both prefs are changed or removed before restoring, so matching values can only come
        // from the backup.
        TestSupport.prefs().edit().putString("hourlyRate", "1").remove("can_parse_roster").commit();
        SettingsTest.click(a, "restoreSettings");
        runJobs("RMRestoreDataJob");
        assertEquals("33", TestSupport.prefs().getString("hourlyRate", null));
        assertEquals(1, TestSupport.prefs().getInt("can_parse_roster", 0));
        // Polls up to 120 times at 50 ms, about 6 s in all, idling the main looper until the
        // settings screen finishes for the restart.
        for (int i = 0; i < 120 && !a.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // The restart goes through RMMainActivity, which itself opens the duty list.
        assertEquals("com.garvitra.android.GarviTra.RMMainActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clearCachedTimesShareAndWriteToSupport() {
        RMPreferenceActivity a = SettingsTest.open();
        RosterDatabaseAdapter db = new RosterDatabaseAdapter(a).open();
        ContentValues layover = new ContentValues();
        layover.put("lo_port", "DXB");
        db.insertValues("layover", layover);
        db.closeAll();
        SettingsTest.click(a, "backupDuty");
        runJobs("RMBackupDBJob");
        assertTrue(new File(RMApplication.externalFilesDir, "layover").exists());

        SettingsTest.click(a, "clearCachedTimes");
        assertEquals(0, count("layover"));
        // Clearing cached times empties the layover table and also deletes the layover backup
        // file.
        assertFalse(new File(RMApplication.externalFilesDir, "layover").exists());

        SettingsTest.click(a, "share");
        // The share item starts a chooser, and the send intent it wraps carries the share_body
        // text.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(a.getString(com.garvitra.android.GarviTra.R.string.share_body), share.getStringExtra(Intent.EXTRA_TEXT));
        SettingsTest.click(a, "talk_to_us");
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The contact item also goes through a chooser, and the wrapped mail intent's first
        // recipient is the support address.
        assertEquals("support@crewapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
