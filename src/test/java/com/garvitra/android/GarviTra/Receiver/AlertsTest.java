/*
 * Checks the duty-alert chain under Robolectric. Duties are written straight into the roster table
 * with timestamps relative to the current time. SetupAlarmJob, RMSetupAlarmIntentService or
 * GarviTraAlarmIntentService is then run, and the scheduled alarms are read back as sorted
 * "Receiver:type@minutes:id" strings. Other tests call the receivers directly or fire their
 * alarms. They check the notification and its tap intent, the dialog and music volume, the ringer
 * mode, the settings screens opened, and the commands sent to a su script. Before each test the
 * rootshell.su property points at /nonexistent/su and TestSupport.reset() runs.
 */
package com.garvitra.android.GarviTra.Receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.garvitra.android.GarviTra.Activity.RosterViewActivity;
import com.garvitra.android.GarviTra.Job.SetupAlarmJob;
import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.RMApplication;
import com.garvitra.android.GarviTra.Service.GarviTraAlarmIntentService;
import com.garvitra.android.GarviTra.Service.RMSetupAlarmIntentService;
import com.garvitra.android.GarviTra.TestSupport;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Duty alerts: arming, firing, re-arming after boot and daily, silent and flight mode. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * One minute in milliseconds. Every offset below is written in it.
     */
    private static final long MIN = 60_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);

    /**
     * Inserts a USER row whose duty start, departure and pickup timestamps are given, with arrival
     * fixed 7 h after departure and both zones set to UTC. The city field is filled only when the
     * destination is non-empty. An empty dutyStart makes a flight-only duty. The returned row id
     * is what alarms report as roster_id.
     */
    private long duty(String dutyStart, String fm, String to, long ds, long dep, long pickup) {
        RosterDatabaseAdapter db = new RosterDatabaseAdapter(app).open();
        long id = db.insertRoster("01/01/2030", dutyStart, fm, to, "10:00", "12:00", "", "EK1", "", to.isEmpty() ? "" : "London",
                ds, dep, dep + 7 * 60 * MIN, pickup, "", "UTC", "UTC", "", "", "CURRENT", "USER", 0L, 0L);
        db.closeAll();
        return id;
    }

    /** Alarms set, as "Receiver:alert_type@minutes-from-base:roster_id", sorted. */
    private List<String> alarms(long base) {
        List<String> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            // The PendingIntent's saved intent shows the target receiver and its extras.
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Alarms aimed at other packages are skipped.
            if (!i.getComponent().getPackageName().equals(app.getPackageName())) continue;
            // Removing ".Receiver." leaves the class name. A missing alert_type prints as null and
            // a missing roster_id as 0. The trigger is given in whole minutes from base, so a
            // trigger 5 minutes after base prints as @5.
            out.add(i.getComponent().getShortClassName().replace(".Receiver.", "") + ":" + i.getStringExtra("alert_type")
                    + "@" + Math.round((a.triggerAtTime - base) / (double) MIN) + ":" + i.getLongExtra("roster_id", 0));
        }
        // Sorting makes the comparison independent of the order in which alarms were set.
        Collections.sort(out);
        return out;
    }

    @Before
    public void noHostRootNoLeftoverJobs() throws Exception {
        // The RootShell stand-in never runs the host's su in these tests.
        System.setProperty("rootshell.su", "/nonexistent/su");
        TestSupport.reset();
    }

    @Test
    public void armsTheEarliestFutureAlertOfEachComingDuty() {
        // alert5InAdvance puts the departure alert 15 minutes before departure.
        TestSupport.prefs().edit().putString("nextDayNotifTime", "00:00").putBoolean("alert3Enabled", true)
                .putString("alert5InAdvance", "15").commit();
        // Read once so that every duty and every expected offset share the same zero.
        long now = System.currentTimeMillis();
        // Briefing duty: pickup passed, duty start in 20 min, departure in 80 min.
        long a = duty("09:00", "DXB", "LHR", now + 20 * MIN, now + 80 * MIN, now - 60 * MIN);
        // Flight only, departing in 20 min.
        long b = duty("", "DXB", "DOH", now + 20 * MIN, now + 20 * MIN, 0);
        // No destination: no alerts.
        duty("09:00", "DXB", "", now + 20 * MIN, now + 80 * MIN, now - 60 * MIN);
        // Duty a gets only its duty-start alert at 10 and the silent toggle at its duty start at
        // 20. Duty b's departure at 20 gives its departure alert and flight-mode toggle at 20 − 15
        // = 5. The duty with no destination gets no alarms.
        List<String> armedA = List.of("RMAlarmReceiver:dutystart_notif@10:" + a, "RMSilentModeToggleReceiver:null@20:" + a);
        List<String> armedAll = List.of("RMAlarmReceiver:depart_notif@5:" + b, "RMAlarmReceiver:dutystart_notif@10:" + a,
                "RMFlightModeToggleReceiver:null@5:" + b, "RMSilentModeToggleReceiver:null@20:" + a);

        // After a duty is saved: that duty only.
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putLong("roster_id", a);
        // A roster_id in the extras limits the setup to that duty, while scheduleImmediate(null)
        // covers every coming duty.
        SetupAlarmJob.schedule(extras);
        TestSupport.runJobs(SetupAlarmJob.TAG);
        assertEquals(armedA, alarms(now));
        SetupAlarmJob.scheduleImmediate(null);
        TestSupport.runJobs(SetupAlarmJob.TAG);
        assertEquals(armedAll, alarms(now));

        // After an import: the service, enqueued as a job, does the same.
        for (ShadowAlarmManager.ScheduledAlarm x : shadowOf(am).getScheduledAlarms()) am.cancel(x.operation);
        Intent work = new Intent(app, RMSetupAlarmIntentService.class);
        RMSetupAlarmIntentService.enqueueWork(app, work);
        // enqueueWork leaves a pending JobScheduler job, under JOB_ID, for the service class. The
        // work itself is then run directly through onHandleWork.
        assertEquals(RMSetupAlarmIntentService.class.getName(), app.getSystemService(JobScheduler.class)
                .getPendingJob(RMSetupAlarmIntentService.JOB_ID).getService().getClassName());
        Robolectric.buildService(RMSetupAlarmIntentService.class, work).create().get().onHandleWork(work);
        assertEquals(armedAll, alarms(now));
    }

    @Test
    public void anAlertTypeSwitchedOffGivesWayToTheNextOneThatIsOn() {
        TestSupport.prefs().edit().putString("nextDayNotifTime", "00:00").putBoolean("alert1Enabled", false).commit();
        long now = System.currentTimeMillis();
        // Get ready (off) in 60 min, pickup (off) 165, duty start (off) 190, boarding (off) 230, departure 250.
        long a = duty("09:00", "DXB", "LHR", now + 200 * MIN, now + 260 * MIN, now + 180 * MIN);
        SetupAlarmJob.scheduleImmediate(null);
        TestSupport.runJobs(SetupAlarmJob.TAG);
        // Although duty a starts at 200, only the departure alert at 250 is armed, with the
        // flight-mode toggle at the same minute and the silent toggle still at the duty start.
        assertEquals(List.of("RMAlarmReceiver:depart_notif@250:" + a, "RMFlightModeToggleReceiver:null@250:" + a,
                "RMSilentModeToggleReceiver:null@200:" + a), alarms(now));
    }

    @Test
    public void eachAlertSetupArmsTodaysDutiesPastTheNextDayReminderWithTheirOwnLeadTimes() {
        long now = System.currentTimeMillis();
        // now % (24 × 60 × MIN) is the time since UTC midnight, so an offset of noon minus that
        // sets the local clock to exactly 12:00. For example, 05:00 UTC gives an offset of +7 h.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 60 * MIN - now % (24 * 60 * MIN)), "noon")); // it is 12:00 here
        // The duties start at about 15:50 and 16:20 local time, both later than the 13:00 next-day
        // reminder.
        TestSupport.prefs().edit().putString("nextDayNotifTime", "13:00").putString("baseAirport", "DXB")
                .putString("alert1InAdvance_layover", "60").commit();
        // Both duties start today; get ready 60 min before a layover pickup, 120 before one at base.
        long l = duty("09:00", "LHR", "DXB", now + 230 * MIN, now + 290 * MIN, now + 200 * MIN);
        // Pickup at 200 minus 60 for the layover from LHR gives 140. Pickup at 230 minus 120 at
        // the DXB base gives 110.
        long b = duty("09:00", "DXB", "LHR", now + 260 * MIN, now + 320 * MIN, now + 230 * MIN);
        List<String> armed = List.of("RMAlarmReceiver:getready_notif@110:" + b, "RMAlarmReceiver:getready_notif@140:" + l);
        SetupAlarmJob.scheduleImmediate(null);
        TestSupport.runJobs(SetupAlarmJob.TAG);
        assertEquals(armed, alarms(now));
        // The same expectation is checked through each setup path, with the alarms cleared before
        // each one.
        for (ShadowAlarmManager.ScheduledAlarm x : shadowOf(am).getScheduledAlarms()) am.cancel(x.operation);
        Intent work = new Intent(app, RMSetupAlarmIntentService.class);
        Robolectric.buildService(RMSetupAlarmIntentService.class, work).create().get().onHandleWork(work);
        assertEquals(armed, alarms(now));
        for (ShadowAlarmManager.ScheduledAlarm x : shadowOf(am).getScheduledAlarms()) am.cancel(x.operation);
        work = new Intent(app, GarviTraAlarmIntentService.class);
        Robolectric.buildService(GarviTraAlarmIntentService.class, work).create().get().onHandleIntent(work);
        assertEquals(armed, alarms(now));
        // Restores the JVM default zone so that later tests see real local time.
        TimeZone.setDefault(null);
    }

    @Test
    public void alertShowsNotificationThatOpensTheDutyRingingUntilOkThenArmsTheNextAlert() {
        TestSupport.prefs().edit().putString("ars", "UAE").commit();
        // Gives every media source a 60 s length, so the shadow media player can play the alert
        // sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        long now = System.currentTimeMillis();
        long b = duty("", "DXB", "DOH", now + 25 * MIN, now + 25 * MIN, 0);
        // The tap intent carries this alarm's roster_id and msg.
        Intent alarm = new Intent(app, RMAlarmReceiver.class).putExtra("roster_id", b).putExtra("alert_type", "boarding_notif")
                .putExtra("title", "10:00 EK1 DOHA").putExtra("note", "Boarding").putExtra("msg", "Go to the gate");
        new RMAlarmReceiver().onReceive(app, alarm);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(RMApplication.NOTIFICATION_CHANNEL_ID, n.getChannelId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RosterViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(b, tap.getLongExtra("roster_id", 0));
        assertEquals("Go to the gate", tap.getStringExtra("msg"));

        AudioManager audio = app.getSystemService(AudioManager.class);
        // The volume is set to 3 first, so it can be seen being raised to the maximum while the
        // alert rings and put back to 3 after OK.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Robolectric.buildActivity(RosterViewActivity.class, tap).setup();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Go to the gate", shadowOf(dialog).getMessage().toString());
        // OK stops the ringing, restores the volume and clears the notification.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // The job left pending after OK arms duty b's departure alert and flight-mode toggle at
        // 15, ten minutes before its departure at 25.
        TestSupport.runJobs(SetupAlarmJob.TAG);
        assertEquals(List.of("RMAlarmReceiver:depart_notif@15:" + b, "RMFlightModeToggleReceiver:null@15:" + b), alarms(now));
    }

    @Test
    public void arrivalAlertFollowsTheDutysBreathalyzerChoice() {
        long now = System.currentTimeMillis();
        long yes = duty("", "DXB", "BOM", now - 60 * MIN, now - 60 * MIN, 0);
        long no = duty("", "DXB", "DEL", now - 60 * MIN, now - 60 * MIN, 0);
        for (long id : new long[]{yes, no}) {
            PersistableBundleCompat extras = new PersistableBundleCompat();
            extras.putLong("roster_id", id);
            // 1 asks for the breathalyzer message on arrival and -1 declines it.
            extras.putInt("arr_notif_enabled", id == yes ? 1 : -1);
            SetupAlarmJob.schedule(extras);
        }
        TestSupport.runJobs(SetupAlarmJob.TAG);
        // Arrival 6 h from now, plus the 30 min duty end interval.
        assertEquals(List.of("RMAlarmReceiver:arr_notif@390:" + yes, "RMAlarmReceiver:arr_notif@390:" + no), alarms(now));
        // Both arrival alarms fire, yet only one notification appears, and its tap intent carries
        // the breathalyzer message.
        for (ShadowAlarmManager.ScheduledAlarm x : shadowOf(am).getScheduledAlarms()) shadowOf(am).fireAlarm(x);
        ShadowLooper.idleMainLooper();
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(app.getString(R.string.breathalyzer_test_msg), shadowOf(shown.get(0).contentIntent).getSavedIntent().getStringExtra("msg"));
    }

    private ShadowAlarmManager.ScheduledAlarm alarmTo(Class<?> receiver) {
        // Returns the first scheduled alarm aimed at the given receiver. get() throws if there is
        // none.
        return shadowOf(am).getScheduledAlarms().stream().filter(x -> receiver.getName()
                .equals(shadowOf(x.operation).getSavedIntent().getComponent().getClassName())).findFirst().get();
    }

    @Test
    public void afterBootAlertsAndTheTwoHourlyReArmingOfTheDailyAlarmsAreSet() {
        long now = System.currentTimeMillis();
        long b = duty("", "DXB", "DOH", now + 25 * MIN, now + 25 * MIN, 0);
        new RMBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.runJobs(SetupAlarmJob.TAG);
        // Boot arms the alert for duty b and also RMAlarmManagerReceiver at the current time, with
        // no type and no roster_id.
        assertEquals(List.of("RMAlarmManagerReceiver:null@0:0", "RMAlarmReceiver:depart_notif@15:" + b,
                "RMFlightModeToggleReceiver:null@15:" + b), alarms(now));
        ShadowAlarmManager.ScheduledAlarm twoHourly = alarmTo(RMAlarmManagerReceiver.class);
        assertEquals(2 * 60 * MIN, twoHourly.interval);
        // Firing the two-hourly alarm arms the two daily alarms checked next.
        shadowOf(am).fireAlarm(twoHourly);
        ShadowLooper.idleMainLooper();
        assertEquals(24 * 60 * MIN, alarmTo(RosterAlarmSetupReceiver.class).interval);
        assertEquals(24 * 60 * MIN, alarmTo(RMCustomAirlineTasksReceiver.class).interval);
    }

    @Test
    public void dailyMidnightAlarmRunsTheAlertSetupAMinuteLaterAndAirlineTasksAt0010() {
        // Local midnight today, the base for the daily alarms.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        new RMScheduleTasksReceiver().onReceive(app, new Intent());
        // The alert setup is armed at midnight and the airline tasks 10 minutes later.
        assertEquals(List.of("RMCustomAirlineTasksReceiver:null@10:0", "RosterAlarmSetupReceiver:null@0:0"),
                alarms(midnight.getTimeInMillis()));

        long now = System.currentTimeMillis();
        long b = duty("", "DXB", "DOH", now + 25 * MIN, now + 25 * MIN, 0);
        shadowOf(am).fireAlarm(alarmTo(RosterAlarmSetupReceiver.class));
        ShadowLooper.idleMainLooper();
        // Firing the daily setup alarm leaves a SetupAlarmJob that starts one minute later.
        // Running it arms the departure alert 15 minutes out.
        JobRequest setup = JobManager.instance().getAllJobRequestsForTag(SetupAlarmJob.TAG).iterator().next();
        assertEquals(MIN, setup.getStartMs());
        TestSupport.runJobs(SetupAlarmJob.TAG);
        assertTrue(alarms(now).contains("RMAlarmReceiver:depart_notif@15:" + b));
    }

    @Test
    public void dutyStartPutsTheRingerOnVibrateOrAsksForNotificationPolicyAccess() {
        TestSupport.prefs().edit().putBoolean("silenModeEnabled", true).commit();
        long now = System.currentTimeMillis();
        // The duty starts at the current time, so the silent-mode toggle is due.
        long a = duty("09:00", "DXB", "LHR", now, now + 60 * MIN, now - 30 * MIN);
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Intent alarm = new Intent(app, RMSilentModeToggleReceiver.class).putExtra("roster_id", a);

        // Without notification-policy access the receiver opens the access settings and leaves the
        // ringer on normal.
        new RMSilentModeToggleReceiver().onReceive(app, alarm);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        new RMSilentModeToggleReceiver().onReceive(app, alarm);
        // Once access is granted, the same alarm puts the ringer on vibrate.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void departureTurnsAirplaneModeOnThroughRootOrOpensItsSettings() throws Exception {
        long now = System.currentTimeMillis();
        long b = duty("", "DXB", "DOH", now + 10 * MIN, now + 10 * MIN, 0);
        Intent alarm = new Intent(app, RMFlightModeToggleReceiver.class).putExtra("roster_id", b);

        // With su pointing at a missing file, the receiver opens the airplane-mode settings.
        new RMFlightModeToggleReceiver().onReceive(app, alarm);
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // A fake su that grants root and records the commands it is given.
        Path dir = Files.createTempDirectory("su");
        Path su = dir.resolve("su");
        // Called with -c, the script reports uid 0 and exits. Any other call writes its standard
        // input to the file got, which records the commands sent.
        Files.writeString(su, "#!/bin/sh\nif [ \"$1\" = -c ]; then echo 'uid=0(root)'; exit 0; fi\ncat > " + dir.resolve("got") + "\n");
        su.toFile().setExecutable(true);
        System.setProperty("rootshell.su", su.toString());
        new RMFlightModeToggleReceiver().onReceive(app, alarm);
        // The first command written is the one that turns airplane mode on.
        assertTrue(Files.readString(dir.resolve("got")).startsWith("settings put global airplane_mode_on 1\n"));
        // With root available, no settings screen is opened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
