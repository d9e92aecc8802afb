/*
 * A background job that refreshes the duty widgets, purges stale weather, roster and bar-sales
 * rows, then loads roster entries and registers the next pending alert for each with AlarmManager.
 * onRunJob sets the instance fields (context, database, calendar at today's midnight,
 * alarmManager, prefs), and the private helpers read them, so those helpers work only inside a run
 * after that setup. For each entry, scheduleAlerts computes candidate alert times, lets any time
 * already stored in the notification table replace the computed one, sorts them, and passes the
 * first usable one to scheduleAlert. The static methods queue runs of the same tagged job in
 * exact, periodic, immediate or constrained modes.
 */
package com.garvitra.android.GarviTra.Job;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.Receiver.RMAlarmReceiver;
import com.garvitra.android.GarviTra.Receiver.RMFlightModeToggleReceiver;
import com.garvitra.android.GarviTra.Receiver.RMSilentModeToggleReceiver;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;
import com.garvitra.android.GarviTra.Widget.RMDutyInfoWidgetProvider;
import com.garvitra.android.GarviTra.Widget.RMDutyListWidgetProvider;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Runs as an android-job Job; every request built here shares TAG, so tag lookups and cancels
 * cover all of them.
 */
public class SetupAlarmJob extends Job {

    private Context context;
    private RosterDatabaseAdapter database;

    /**
     * Midnight of the day the run started; the cleanup cutoffs, the next-day alert time and the
     * query range are all measured from it.
     */
    private Calendar calendar;
    private AlarmManager alarmManager;
    /**
     * The "MyPreferences" store, whose "_RM_alarm" key holds "rosterId:millis" for the first
     * non-departure, non-arrival alert scheduled in a run.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    public static final String TAG = "RMSetupAlarmJob";

    public static void scheduleExact(long delayMs, PersistableBundleCompat extras) {
        new JobRequest.Builder(TAG)
                .setExtras(extras)
                .setExact(delayMs)
                .build()
                .schedule();
    }

    /**
     * Repeats every intervalMs with a 5-minute flex window; setUpdateCurrent replaces a pending
     * request with the same tag instead of adding another.
     */
    public static void schedulePeriodic(long intervalMs, PersistableBundleCompat extras) {
        new JobRequest.Builder(TAG)
                .setExtras(extras)
                .setPeriodic(intervalMs, TimeUnit.MINUTES.toMillis(5))
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    /**
     * Drops forecasts older than yesterday's midnight (today's midnight minus one INTERVAL_DAY);
     * the cutoff is passed as a decimal string.
     */
    private void cleanupStaleData() {
        database.deleteWeatherWhere("forecast_date_timestamp<?", new String[]{(calendar.getTimeInMillis() - AlarmManager.INTERVAL_DAY) + ""});
        // Last year's roster and bar sales are
        // purged only on April 1st, and only while the run falls within 300,000 ms (5 minutes) of
        // midnight.
        if(calendar.get(Calendar.MONTH) == Calendar.APRIL && calendar.get(Calendar.DAY_OF_MONTH) == 1 && System.currentTimeMillis() <= calendar.getTimeInMillis() + 300000) {
            Calendar yearAgo = Calendar.getInstance();
            // The current moment moved back one year; formatted as zero-padded yyyy-MM-dd, so the
            // string "<" in the queries orders dates correctly.
            yearAgo.set(Calendar.YEAR, yearAgo.get(Calendar.YEAR)-1);
            String stale_yr = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(yearAgo.getTime());
            database.deleteRosterWhere("duty_start_date<?", new String[]{stale_yr});    // Remove roster for the last year
            database.deleteFromTable("barsales", "bs_duty_date<?", new String[]{stale_yr});
        }
    }

    /**
     * The do-while reads the current row before advancing, so the cursor must already sit on a
     * valid row. For each entry only the earliest future time whose alert type is switched on is
     * scheduled; earlier future times whose type is off are passed to scheduleAlert as inactive
     * before the loop moves on.
     */
    private void scheduleAlerts(Cursor c, int arr_notif_enabled) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean bypassSilentMode = defaultPrefs.getBoolean("notifByAlarmClock", true);
        boolean alertsEnabled = defaultPrefs.getBoolean("alertsEnabled", true);
        boolean nextDayNotif = defaultPrefs.getBoolean("alert0Enabled", true);
        boolean alert1 = defaultPrefs.getBoolean("alert1Enabled", true);
        boolean alert2 = defaultPrefs.getBoolean("alert2Enabled", false);
        boolean alert2_layover = defaultPrefs.getBoolean("alert2Enabled_layover", false);
        boolean alert3 = defaultPrefs.getBoolean("alert3Enabled", false);
        boolean alert4 = defaultPrefs.getBoolean("alert4Enabled", false);
        boolean alert5 = defaultPrefs.getBoolean("alert5Enabled", true);
        boolean alertNA = defaultPrefs.getBoolean("alertNAEnabled", false);
        boolean alertBAT = defaultPrefs.getBoolean("alertBATEnabled", false);
        // The master switch clears the per-type flags that the branches below consult.
        if(!alertsEnabled) {
            nextDayNotif = false; alert1 = false; alert2 = false; alert3 = false; alert4 = false; alert5 = false;
            alertNA = false; alertBAT = false;
        }

        // Get timing in minutes
        int alert1TimeInAdvance = Integer.parseInt(defaultPrefs.getString("alert1InAdvance", "120"));
        // Integer.parseInt throws on a non-numeric preference, which ends the run.
        int alert1TimeInAdvance_layover = Integer.parseInt(defaultPrefs.getString("alert1InAdvance_layover", "120"));
        int alert2TimeInAdvance = Integer.parseInt(defaultPrefs.getString("alert2InAdvance", "15"));
        int alert2TimeInAdvance_layover = Integer.parseInt(defaultPrefs.getString("alert2InAdvance_layover", "15"));
        int alert3TimeInAdvance = Integer.parseInt(defaultPrefs.getString("alert3InAdvance", "10"));
        int alert4TimeInAdvance = Integer.parseInt(defaultPrefs.getString("alert4InAdvance", "30"));
        int alert5TimeInAdvance = Integer.parseInt(defaultPrefs.getString("alert5InAdvance", "10"));
        int dutyEndTimeInterval = Integer.parseInt(defaultPrefs.getString("dutyEndTimeInterval", "30"));
        String nextDayNotifTime = defaultPrefs.getString("nextDayNotifTime", "11:00");
        // "HH:mm" becomes minutes since midnight and then milliseconds; "11:00" gives 660 min =
        // 39,600,000 ms, i.e. today at 11:00. A value without ':' throws.
        int hh = Integer.parseInt(nextDayNotifTime.split(":")[0]);
        int mm = Integer.parseInt(nextDayNotifTime.split(":")[1]);
        long timeInAdvance = (hh * 60) + mm;
        long milliSecOffset = timeInAdvance * 60 * 1000;
        long alert0TimeInMS = calendar.getTimeInMillis() + milliSecOffset;
        String noAlcoholNotifTime = defaultPrefs.getString("alertNAInAdvance", "18:00");
        hh = Integer.parseInt(noAlcoholNotifTime.split(":")[0]);
        mm = Integer.parseInt(noAlcoholNotifTime.split(":")[1]);
        timeInAdvance = (hh * 60) + mm;
        milliSecOffset = timeInAdvance * 60 * 1000;
        // Kept as a duration, not a clock time: it is later subtracted from departure, so "18:00"
        // means 64,800,000 ms (18 h) before departure.
        long alertNATimeInMS = milliSecOffset;

        Cursor notif = null;
        do {
            Long rosterID= c.getLong(c.getColumnIndex("_id"));
            Calendar pu_cal = Calendar.getInstance();
            pu_cal.setTimeInMillis(c.getLong(c.getColumnIndexOrThrow("pickup_timestamp")));
            Calendar ds_cal = Calendar.getInstance();
            ds_cal.setTimeInMillis(c.getLong(c.getColumnIndexOrThrow("duty_start_timestamp")));
            Calendar dep_cal = Calendar.getInstance();
            dep_cal.setTimeInMillis(c.getLong(c.getColumnIndexOrThrow("dep_timestamp")));
            Calendar arr_cal = Calendar.getInstance();
            arr_cal.setTimeInMillis(c.getLong(c.getColumnIndexOrThrow("arr_timestamp")));
            String sector = c.getString(c.getColumnIndex("activity"));
            String destination = c.getString(c.getColumnIndex("destination"));
            // True only when a duty start time text exists and its timestamp differs from
            // departure; this picks the full eight-alert set over the boarding, departure and
            // arrival set.
            boolean ds_diff_from_dep = !c.getString(c.getColumnIndex("duty_start_time")).equals("") && c.getLong(c.getColumnIndexOrThrow("duty_start_timestamp")) != c.getLong(c.getColumnIndexOrThrow("dep_timestamp"));
            long dnn_time = alert0TimeInMS;
            long nabt = alertNATimeInMS;
            // Arrival plus the duty-end interval; the default 30 adds 1,800,000 ms.
            long arn = arr_cal.getTimeInMillis() + (dutyEndTimeInterval * 60 * 1000);

            // Shown as the alert title, e.g. the departure time, activity and destination
            // upper-cased.
            String info_title = (c.getString(c.getColumnIndex("dep_time")) + " " + sector + " " + destination).toUpperCase();
            // Check for notification for this roster entry, that has already been schedule in past
            long boarding_time = dep_cal.getTimeInMillis();
            // A null cursor means no stored notification, so the time is computed as departure
            // minus the boarding lead (30 minutes by default); otherwise the stored time wins. The
            // 1000L keeps the product in long arithmetic.
            Cursor n_boarding = database.getNotifForRoster(rosterID, "boarding_notif");
            if(n_boarding == null) boarding_time -= (alert4TimeInAdvance * 60 * 1000L);
            else boarding_time = n_boarding.getLong(n_boarding.getColumnIndexOrThrow("notif_timestamp"));
            if(n_boarding != null) n_boarding.close();
            long depart_time = dep_cal.getTimeInMillis();
            Cursor n_depart = database.getNotifForRoster(rosterID, "depart_notif");
            if(n_depart == null) depart_time -= (alert5TimeInAdvance * 60 * 1000L);
            else depart_time = n_depart.getLong(n_depart.getColumnIndexOrThrow("notif_timestamp"));
            if(n_depart != null) n_depart.close();
            // The arrival row is inserted only when none exists and the caller's arr_notif_enabled
            // is nonzero; later runs read the stored arn back instead of recomputing.
            notif = database.getNotifForRoster(rosterID, "arr_notif");
            if(notif == null) {
                if(arr_notif_enabled != 0) database.insertNotif(rosterID, "arr_notif", arn, arr_notif_enabled, context.getString(R.string.breathalyzer_test_note), info_title, context.getString(R.string.breathalyzer_test_msg));
            } else arn = notif.getLong(notif.getColumnIndexOrThrow("notif_timestamp"));
            if(notif != null) notif.close();
            if(ds_diff_from_dep) {
                String baseAirport = defaultPrefs.getString("baseAirport", "");
                if(baseAirport == null) baseAirport = "";
                String sector_fm = c.getString(c.getColumnIndexOrThrow("sector_fm"));
                // Layover timings apply only to this entry
                int getReadyAdvance = alert1TimeInAdvance;
                int pickupAdvance = alert2TimeInAdvance;
                // Layover leads replace home leads only when a base is set and the origin differs
                // from it, case-insensitively; with no base set the home leads always apply.
                if(!baseAirport.equals("") && !sector_fm.equalsIgnoreCase(baseAirport)) {
                    getReadyAdvance = alert1TimeInAdvance_layover;
                    pickupAdvance = alert2TimeInAdvance_layover;
                }
                // Turns the stored duration into an absolute time before departure, unless a
                // stored notification time replaces it.
                nabt = dep_cal.getTimeInMillis() - nabt;
                Cursor n_nabt = database.getNotifForRoster(rosterID, "noalcohol_notif");
                if(n_nabt != null) nabt = n_nabt.getLong(n_nabt.getColumnIndexOrThrow("notif_timestamp"));
                if(n_nabt != null) n_nabt.close();
                // Get-ready and pickup alerts are measured back from pickup, not from departure.
                long get_ready_time = pu_cal.getTimeInMillis() - (getReadyAdvance * 60 * 1000L);
                Cursor n_get_ready = database.getNotifForRoster(rosterID, "getready_notif");
                if(n_get_ready != null) get_ready_time = n_get_ready.getLong(n_get_ready.getColumnIndexOrThrow("notif_timestamp"));
                if(n_get_ready != null) n_get_ready.close();
                long pickup_time = pu_cal.getTimeInMillis() - (pickupAdvance * 60 * 1000L);
                Cursor n_pickup = database.getNotifForRoster(rosterID, "pickup_notif");
                if(n_pickup != null) pickup_time = n_pickup.getLong(n_pickup.getColumnIndexOrThrow("notif_timestamp"));
                if(n_pickup != null) n_pickup.close();
                // Duty-start alert is measured back from duty start by the alert3 lead (10 minutes
                // by default).
                long duty_start_time = ds_cal.getTimeInMillis() - (alert3TimeInAdvance * 60 * 1000L);
                notif = database.getNotifForRoster(rosterID, "dutystart_notif");
                if(notif != null) duty_start_time = notif.getLong(notif.getColumnIndexOrThrow("notif_timestamp"));
                if(notif != null) notif.close();
                // Sorting discards which variable each time came from, so the branches below
                // recover the type by comparing values.
                long[] time_n = new long[] {dnn_time, nabt, get_ready_time, pickup_time, duty_start_time, boarding_time, depart_time, arn};
                Arrays.sort(time_n);
                // Times are sorted, so only the earliest one still in the future whose alert type is
                // on is scheduled for this entry, and then the loop breaks. Later alerts are left
                // for a later run.
                // When two times are equal, the first matching branch below decides the type.
                for(long t : time_n) {
                    // Past times are skipped, so an entry whose every time has passed schedules
                    // nothing.
                    if(System.currentTimeMillis() >= t) continue;
                    // Placeholder values; every branch overwrites them and the final else skips
                    // unmatched times.
                    String ALERT_TYPE = "getready_notif";
                    String ALERT_NOTE = context.getString(R.string.alert1_note);
                    String ALERT_MSG = context.getString(R.string.alert1_msg);
                    boolean active = alert1;
                    // The next-day alert applies only when duty starts tomorrow, between 24 and 48
                    // hours after today's midnight. Otherwise the same time falls through to the
                    // other comparisons. If none of them match, the next time is tried.
                    if(t == dnn_time && ds_cal.getTimeInMillis() >= calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY && ds_cal.getTimeInMillis() < calendar.getTimeInMillis() + 2 * AlarmManager.INTERVAL_DAY) {
                        ALERT_TYPE = "nextday_notif";
                        ALERT_NOTE = context.getString(R.string.nextDayNotif_note);
                        ALERT_MSG = context.getString(R.string.nextDayNotif_msg);
                        active = nextDayNotif;
                        t = dnn_time;
                    } else if(t == nabt) {
                        ALERT_TYPE = "noalcohol_notif";
                        ALERT_NOTE = context.getString(R.string.naNotif_note);
                        ALERT_MSG = context.getString(R.string.naNotif_msg);
                        active = alertNA;
                    } else if(t == get_ready_time) {
                        ALERT_TYPE = "getready_notif";
                        ALERT_NOTE = context.getString(R.string.alert1_note);
                        ALERT_MSG = context.getString(R.string.alert1_msg);
                        t = get_ready_time;
                        active = alert1;
                    } else if(t == pickup_time) {
                        ALERT_TYPE = "pickup_notif";
                        ALERT_NOTE = context.getString(R.string.alert2_note);
                        ALERT_MSG = context.getString(R.string.alert2_msg);
                        t = pickup_time;
                        active = alert2;
                    } else if(t == duty_start_time) {
                        ALERT_TYPE = "dutystart_notif";
                        ALERT_MSG = context.getString(R.string.alert3_msg);
                        // For an "India" airline country the breathalyzer text is appended to the
                        // duty-start message.
                        String airlineCountry = defaultPrefs.getString("airline_country", "");
                        if(airlineCountry.equalsIgnoreCase("India")) {
                            ALERT_MSG += " " + context.getString(R.string.breathalyzer_test_msg);
                        }
                        ALERT_NOTE = context.getString(R.string.alert3_note);
                        active = alert3;
                    } else if(t == boarding_time) {
                        ALERT_TYPE = "boarding_notif";
                        ALERT_NOTE = context.getString(R.string.alert4_note);
                        ALERT_MSG = context.getString(R.string.alert4_msg);
                        active = alert4;

                    } else if(t == depart_time) {
                        ALERT_TYPE = "depart_notif";
                        ALERT_NOTE = context.getString(R.string.alert5_note);
                        ALERT_MSG = context.getString(R.string.alert5_msg);
                        t = depart_time;
                        active = alert5;
                    } else if(t == arn) {
                        /* Breathalyzer test alert only if duty starts before departure and the flight returns to base */
                        ALERT_TYPE = "arr_notif";
                        // For an "India" airline country, when duty starts before departure and
                        // the flight goes from an outstation back to base, the arrival alert
                        // carries the breathalyzer note and follows alertBAT; otherwise it is
                        // scheduled with null note and message and is always active.
                        String airlineCountry = defaultPrefs.getString("airline_country", "");
                        if(airlineCountry.equalsIgnoreCase("India") && c.getLong(c.getColumnIndexOrThrow("duty_start_timestamp")) < c.getLong(c.getColumnIndexOrThrow("dep_timestamp"))
                                && !sector_fm.equalsIgnoreCase(baseAirport) && c.getString(c.getColumnIndex("sector_to")).equalsIgnoreCase(baseAirport)) {
                            ALERT_NOTE = context.getString(R.string.breathalyzer_test_note);
                            ALERT_MSG = context.getString(R.string.breathalyzer_test_msg);
                            active = alertBAT;
                        } else {
                            ALERT_NOTE = null;
                            ALERT_MSG = null;
                            active = true;
                        }
                        t = arn;
                    } else continue;
                    // An inactive type still reaches scheduleAlert, which cancels the entry's
                    // pending alarm; only an active one ends the search.
                    scheduleAlert(rosterID,ALERT_TYPE, info_title, ALERT_NOTE, ALERT_MSG, t, active, bypassSilentMode);
                    if(active) break;
                }
            } else {
                // Duty start matches departure, so only boarding, departure and arrival are
                // candidates; t always equals one of them.
                long[] time_n = new long[] {boarding_time, depart_time, arn};
                Arrays.sort(time_n);
                for(long t : time_n) {
                    if(System.currentTimeMillis() >= t) continue;
                    String ALERT_TYPE = "boarding_notif";
                    String ALERT_NOTE = context.getString(R.string.alert4_note);
                    String ALERT_MSG = context.getString(R.string.alert4_msg);
                    boolean active = alert4;
                    if(t == boarding_time) {
                        ALERT_TYPE = "boarding_notif";
                        ALERT_NOTE = context.getString(R.string.alert4_note);
                        ALERT_MSG = context.getString(R.string.alert4_msg);
                        t = boarding_time;
                        active = alert4;
                    } else if(t == depart_time) {
                        ALERT_TYPE = "depart_notif";
                        ALERT_NOTE = context.getString(R.string.alert5_note);
                        ALERT_MSG = context.getString(R.string.alert5_msg);
                        t = depart_time;
                        active = alert5;
                    } else if(t == arn) {
                        ALERT_TYPE = "arr_notif";
                        ALERT_NOTE = null;
                        ALERT_MSG = null;
                        t = arn;
                        active = true;
                    }
                    scheduleAlert(rosterID,ALERT_TYPE, info_title, ALERT_NOTE, ALERT_MSG, t, active, bypassSilentMode);
                    // Same rule as the full set: stop at the first active future alert.
                    if(active) break;
                }
            }
        } while (c.moveToNext());
        // Closes the last arrival or duty-start cursor if the loop left it open.
        if(notif != null && !notif.isClosed()) notif.close();
    }

    /**
     * Registers or cancels one alarm for a roster entry and, for duty-start and departure types,
     * also sets the silent-mode or flight-mode toggle alarm.
     */
    private void scheduleAlert(Long roster_id, String alert_type, String title, String note, String msg, long millis, boolean active, boolean bypassSilentMode) {
        // Schedule alert
        Intent notificationIntent = new Intent(context, RMAlarmReceiver.class);
        notificationIntent.putExtra("roster_id", roster_id);
        notificationIntent.putExtra("alert_type", alert_type);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("note", note);
        notificationIntent.putExtra("msg", msg);
        // The request code is the roster id narrowed to int. PendingIntent matching ignores
        // extras, so all alert types of one entry share one PendingIntent; FLAG_UPDATE_CURRENT
        // swaps in the new extras and a new alarm replaces the old.
        int REQUEST_CODE = roster_id.intValue();
        // FLAG_IMMUTABLE is added from API 23, where it exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, notificationIntent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        if (active) {
            if(Build.VERSION.SDK_INT >= 26) {
                // On API 26+ bypassSilentMode uses setAlarmClock, which fires as a user-visible
                // alarm clock; otherwise an exact wake-up alarm that may fire in idle mode.
                if(bypassSilentMode) {
                    AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(millis, null);
                    alarmManager.setAlarmClock(clockInfo, pendingIntent);
                } else alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
            } else {
                if(Build.VERSION.SDK_INT >= 23) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
                else if(Build.VERSION.SDK_INT >= 19) alarmManager.setExact(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
                else alarmManager.set(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
            }
            // Departure and arrival alerts never fill "_RM_alarm". Since onRunJob empties it
            // first, it keeps the first qualifying alert scheduled in this run, in cursor order
            // rather than by time.
            if(!alert_type.equalsIgnoreCase("depart_notif") && !alert_type.equalsIgnoreCase("arr_notif")) {
                // Save next scheduled alarm
                String nextAlarm = prefs.getString("_RM_alarm", "");
                if (nextAlarm == null || nextAlarm.equals("") || nextAlarm.equals(":")) {
                    prefsEditor.putString("_RM_alarm", roster_id.toString() + ":" + millis);
                    prefsEditor.commit();
                }
            }
        } else {
            // Cancelling uses the same PendingIntent as every other alert type of this entry, so
            // it removes whichever alert was last set for it.
            alarmManager.cancel(pendingIntent);
        }
        // Schedule silent mode
        if(alert_type.equalsIgnoreCase("dutystart_notif")) {
            // Setup alarm to switch to silent mode
            Intent notificationIntent2 = new Intent(context, RMSilentModeToggleReceiver.class);
            // Scheduled whether or not the alert is active. The toggle fires 600,000 ms (10
            // minutes) after the alert on the alarm-clock path and on API 19–22, and at the alert
            // time on the other paths.
            notificationIntent2.putExtra("roster_id", roster_id);
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, REQUEST_CODE, notificationIntent2, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            if(Build.VERSION.SDK_INT >= 26) {
                if(bypassSilentMode) {
                    AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(millis + 600000, null);
                    alarmManager.setAlarmClock(clockInfo, pendingIntent2);
                } else alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pendingIntent2);
            } else {
                if(Build.VERSION.SDK_INT >= 23) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pendingIntent2);
                else if(Build.VERSION.SDK_INT >= 19) alarmManager.setExact(AlarmManager.RTC_WAKEUP, millis + 600000, pendingIntent2);
                else alarmManager.set(AlarmManager.RTC_WAKEUP, millis + 600000, pendingIntent2);
            }
        } else if(alert_type.equalsIgnoreCase("depart_notif")) {
            // Setup alarm to switch to flight mode
            Intent notificationIntent2 = new Intent(context, RMFlightModeToggleReceiver.class);
            // The flight-mode toggle fires at the departure alert time, whether or not that alert
            // is active.
            notificationIntent2.putExtra("roster_id", roster_id);
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, REQUEST_CODE, notificationIntent2, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            if(Build.VERSION.SDK_INT >= 26) {
                if(bypassSilentMode) {
                    AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(millis, null);
                    alarmManager.setAlarmClock(clockInfo, pendingIntent2);
                } else alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pendingIntent2);
            } else {
                if(Build.VERSION.SDK_INT >= 23) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pendingIntent2);
                else if(Build.VERSION.SDK_INT >= 19) alarmManager.setExact(AlarmManager.RTC_WAKEUP, millis, pendingIntent2);
                else alarmManager.set(AlarmManager.RTC_WAKEUP, millis + 60000, pendingIntent2);  // schedule 1 minute later
            }
        }
    }

    /**
     * Any exception from the job manager is swallowed and reported as not scheduled.
     */
    public static boolean isScheduled() {
        boolean scheduled = false;
        try {
            scheduled = JobManager.instance().getAllJobRequestsForTag(TAG).size() != 0;
        } catch (Exception e) {
        }
        return scheduled;
    }

    /**
     * Unlike cancelAll, exceptions here reach the caller.
     */
    public static void cancelJob(int jobId) {
        JobManager.instance().cancel(jobId);
    }

    /**
     * Removes every request with this job's tag; any failure is ignored.
     */
    public static void cancelAll() {
        try {
            JobManager.instance().cancelAllForTag(TAG);
        } catch (Exception e) {
        }
    }

    public static void schedule(PersistableBundleCompat extras) {
        scheduleImmediate(extras);
    }

    public static void scheduleImmediate(PersistableBundleCompat extras) {
        new JobRequest.Builder(TAG)
                .setExtras(extras)
                .startNow()
                .build()
                .schedule();
    }

    /**
     * Runs 30–40 s out, only while charging and on a connected network, with exponential backoff
     * from 5 s; setUpdateCurrent replaces a pending request with this tag.
     */
    public static void scheduleWithBackoff(PersistableBundleCompat extras) {
        new JobRequest.Builder(TAG)
                .setExecutionWindow(30_000L, 40_000L)
                .setBackoffCriteria(5_000L, JobRequest.BackoffPolicy.EXPONENTIAL)
                .setRequiresCharging(true)
                .setRequiresDeviceIdle(false)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setExtras(extras)
                .setRequirementsEnforced(true)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        // Widgets are refreshed before any alarm work, on every run.
        context = getContext().getApplicationContext();
        RMDutyInfoWidgetProvider.startUpdateService(context, AppWidgetManager.getInstance(context));
        RMDutyListWidgetProvider.refreshWidgets(context, AppWidgetManager.getInstance(context));

        prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Emptied so scheduleAlert can record this run's first alert in it.
        prefsEditor.putString("_RM_alarm", "");
        prefsEditor.commit();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Zeroing the time fields gives local midnight of today, the base for the helpers.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        PersistableBundleCompat bundle = params.getExtras();
        Long roster_id = null;
        // A roster id is used only when the extras carry the key; arr_notif_enabled defaults to 0,
        // which stops new arrival rows from being inserted.
        if(bundle != null && bundle.containsKey("roster_id")) roster_id = bundle.getLong("roster_id", 0);
        int arr_notif_enabled = 0;
        if(bundle != null && bundle.containsKey("arr_notif_enabled")) arr_notif_enabled = bundle.getInt("arr_notif_enabled", 0);

        database = new RosterDatabaseAdapter(context);
        database.open();

        // Cleanup stale data
        cleanupStaleData();

        // Get the requested roster entry, or the entries for today and tomorrow
        Cursor c;
        // A requested entry is loaded alone. Without one, entries whose duty starts today or
        // tomorrow are loaded: up to two days after midnight. Both queries skip rows with no
        // destination or with the same origin and destination.
        if(bundle != null && roster_id != null) {
            // A requested entry is loaded even when its arr_timestamp is 0, unlike the date query.
            String sql = "SELECT * FROM roster WHERE _id=? "
                    + " AND sector_to!='' AND sector_to!=sector_fm";
            c = database.queryFirst(sql, new String[]{roster_id + ""});
        } else {
            String sql = "SELECT * FROM roster WHERE (duty_start_timestamp>=? AND duty_start_timestamp<?) "
                    + " AND sector_to!='' AND sector_to!=sector_fm AND arr_timestamp>0 "      // Only duty days with actual destination
                    + " ORDER BY duty_start_timestamp";
            // The range is [midnight, midnight + 2 days), ordered by duty start.
            c = database.queryFirst(sql, new String[]{calendar.getTimeInMillis() + "", (calendar.getTimeInMillis() + 2 * AlarmManager.INTERVAL_DAY) + ""});
        }
        // A null cursor skips scheduling; the database is still closed below.
        if(c != null) {
            scheduleAlerts(c, arr_notif_enabled);
            if (!c.isClosed()) {
                c.close();
            }
        }

        database.closeAll();

        // Reported as a success regardless of how many alerts were scheduled.
        return Result.SUCCESS;
    }

}
