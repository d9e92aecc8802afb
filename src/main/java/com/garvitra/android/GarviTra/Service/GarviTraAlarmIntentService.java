/*
 * Schedules roster-duty reminders through AlarmManager, running as an IntentService whose one
 * handler reopens the roster database on every start. Each run first prunes old weather rows. Only
 * in the first five minutes of 1 April, it also prunes roster and bar-sales rows dated more than a
 * year back. It then loads either the single roster row named by a roster_id extra, or every
 * qualifying roster row whose duty starts today or tomorrow. For each row it builds candidate
 * alert times from preference offsets, lets a stored per-roster notification time override each
 * default, sorts them and schedules only the earliest one still in the future, adding silent-mode
 * or flight-mode broadcasts beside the duty-start and depart alerts. The database is closed at the
 * end of the run, and the optional FmasHelper start comes last.
 */
package com.garvitra.android.GarviTra.Service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.Receiver.RMAlarmReceiver;
import com.garvitra.android.GarviTra.Receiver.RMFlightModeToggleReceiver;
import com.garvitra.android.GarviTra.Receiver.RMSilentModeToggleReceiver;
import com.garvitra.android.GarviTra.Utility.RosterHelper;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;

import com.garvitra.android.GarviTra.Utility.FmasHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * IntentService passes each start intent to onHandleIntent on a single worker thread, one intent
 * at a time, so the fields assigned there are never touched by two runs at once.
 */
public class GarviTraAlarmIntentService extends IntentService {
    /**
     * Fetched again at the start of every onHandleIntent run rather than in onCreate.
     */
    private AlarmManager alarmManager;
    /**
     * A new adapter is created and opened at the start of each run and released by closeAll at the
     * end of that same run.
     */
    private RosterDatabaseAdapter rosterDatabase;

    /**
     * Application context captured in onCreate; it is passed to RosterHelper, to the preference
     * lookups and to every PendingIntent built in this class.
     */
    private Context context;

    /**
     * Starts as the roster_id extra, or null when that extra is absent, and is then overwritten
     * with each row's _id inside the loop, so after the loop it holds the last row read.
     */
    private Long rosterId;
    /**
     * Holds the AlarmAction extra of the current intent, or null when the intent carries none.
     */
    private String alarmAction;
    /**
     * Bound to the main looper in onCreate, so anything posted to it runs on the UI thread rather
     * than on the worker thread that runs onHandleIntent.
     */
    private Handler handler;

    /**
     * The name handed to the superclass becomes the name of the IntentService worker thread.
     */
    public GarviTraAlarmIntentService() {
        super("GarviTraAlarmIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so context is already set when
        // onHandleIntent first reads it.
        context = getApplicationContext();
        handler = new Handler(getMainLooper());
    }

    @Override
    public void onHandleIntent(Intent intent) {
        RosterHelper.showToast(context, "Schedule notifications for your roster duties");

        // Each run gets a fresh adapter; it stays open through every query and insert below until
        // closeAll near the end of this method.
        rosterDatabase = new RosterDatabaseAdapter(context);
        rosterDatabase.open();
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Truncated to today's local midnight; the weather cut-off, the April check, the query
        // window and the next-day reminder time are all measured from this one value. A run at
        // 14:37 leaves the calendar at 00:00:00.000 of the same day.
        Calendar currCalendar = Calendar.getInstance();
        currCalendar.setTimeInMillis(System.currentTimeMillis());
        currCalendar.set(Calendar.HOUR_OF_DAY, 0);
        currCalendar.set(Calendar.MINUTE, 0);
        currCalendar.set(Calendar.SECOND, 0);
        // The weather delete that follows removes rows dated strictly before yesterday's midnight.
        // With a midnight of 1,700,000,000,000 the cut-off is 1,700,000,000,000 - 86,400,000 =
        // 1,699,913,600,000, so yesterday's and today's forecasts survive.
        currCalendar.set(Calendar.MILLISECOND, 0);

        //remove weather older than yesterday
        rosterDatabase.deleteWeatherWhere("forecast_date_timestamp<?", new String[]{(currCalendar.getTimeInMillis() - AlarmManager.INTERVAL_DAY) + ""});

        // on the first of April, remove roster and bar sales entries older than a year
        if ((currCalendar.get(Calendar.MONTH) == Calendar.APRIL)
                && (currCalendar.get(Calendar.DAY_OF_MONTH) == 1)
                && (System.currentTimeMillis() <= (currCalendar.getTimeInMillis() + (5 * 60 * 1000)))
                ) {
            // Reached only when the run starts on 1 April at or before 00:05 local time, because
            // now must not exceed midnight plus 300,000 ms; a run later that day skips the yearly
            // purge. Setting YEAR keeps month and day, so the cut-off is this same moment one year
            // earlier.
            Calendar tempCalendar = Calendar.getInstance();
            tempCalendar.set(Calendar.YEAR, tempCalendar.get(Calendar.YEAR) - 1);
            // Locale.ENGLISH keeps the digits ASCII whatever the device language. yyyy-MM-dd text
            // sorts in date order, so the text comparisons below behave as date comparisons as
            // long as the stored columns hold the same format.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String oneYearAgo = dateFormat.format(tempCalendar.getTime());

            // The comparison is strict, so roster and bar-sales rows dated exactly one year ago
            // are kept.
            rosterDatabase.deleteRosterWhere("duty_start_date<?", new String[]{oneYearAgo});
            rosterDatabase.deleteFromTable("barsales", "bs_duty_date<?", new String[]{oneYearAgo});
        }

        // A missing key gives null for roster_id and AlarmAction and 0 for arr_notif_enabled;
        // getLong alone would return 0 for a missing key, so containsKey is what lets rosterId be
        // null.
        Bundle extras = intent.getExtras();
        rosterId = (extras != null && extras.containsKey("roster_id")) ? extras.getLong("roster_id") : null;
        alarmAction = (extras != null && extras.containsKey("AlarmAction")) ? extras.getString("AlarmAction") : null;
        // A non-zero value makes the loop insert an arr_notif row for any processed row that has
        // none yet, and this value is stored with that row.
        int arrNotifEnabled = (extras != null && extras.containsKey("arr_notif_enabled")) ? extras.getInt("arr_notif_enabled") : 0;
        System.out.println("arr_notif_enabled=" + arrNotifEnabled);

        // The do/while below reads columns before its first moveToNext, so each query result is
        // used as either null or a cursor already placed on its first row.
        Cursor cursor = null;
        // rosterId can only be non-null when extras is non-null. The single-row path has no date
        // window and no arr_timestamp>0 test, so a roster_id extra reschedules that row whatever
        // day its duty falls on.
        if (extras != null && rosterId != null) {
            String sqlSelect = "SELECT * FROM roster WHERE _id=? AND sector_to!='' AND sector_to!=sector_fm";

            cursor = rosterDatabase.queryFirst(sqlSelect, new String[]{rosterId + ""});
        } else {
            // duties starting today or tomorrow
            String sqlSelect = "SELECT * FROM roster" +
                    " WHERE (duty_start_timestamp>=? AND duty_start_timestamp<?) " +
                    "AND sector_to!='' AND arr_timestamp>0 AND sector_to!=sector_fm" +
                    " ORDER BY duty_start_timestamp";

            // The window runs from today's local midnight up to, but not including, midnight two
            // days later. For example, a midnight of 1,700,000,000,000 gives an upper bound of
            // 1,700,172,800,000.
            cursor = rosterDatabase.queryFirst(sqlSelect, new String[]{currCalendar.getTimeInMillis() + "", (currCalendar.getTimeInMillis() + (AlarmManager.INTERVAL_DAY * 2)) + ""});
        }

        // With a null cursor nothing is scheduled, but the close steps and the FmasHelper check
        // below still run.
        if (cursor != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // Advances are whole minutes stored as strings; Integer.parseInt throws
            // NumberFormatException on anything that is not a whole number.
            int alert1Advance = Integer.parseInt(pref.getString("alert1InAdvance", "120"));
            int alert1Advance_layover = Integer.parseInt(pref.getString("alert1InAdvance_layover", "120"));
            int alert2Advance = Integer.parseInt(pref.getString("alert2InAdvance", "15"));
            int alert2Advance_layover = Integer.parseInt(pref.getString("alert2InAdvance_layover", "15"));

            int alert3Advance = Integer.parseInt(pref.getString("alert3InAdvance", "10"));
            int alert4Advance = Integer.parseInt(pref.getString("alert4InAdvance", "30"));
            int alert5Advance = Integer.parseInt(pref.getString("alert5InAdvance", "10"));
            int dutyEndTime = Integer.parseInt(pref.getString("dutyEndTimeInterval", "30"));

            // Clock time as H:mm text split on the colon: the default "11:00" gives 660 minutes,
            // so nextDayNotifTime is today's midnight plus 39,600,000 ms. Text with no colon
            // throws ArrayIndexOutOfBoundsException on the [1] index.
            String nextDayTime = pref.getString("nextDayNotifTime", "11:00");
            int hour = Integer.parseInt(nextDayTime.split(":")[0]);
            int minutes = Integer.parseInt(nextDayTime.split(":")[1]);
            long nextDayNotifTime = currCalendar.getTimeInMillis() + ((60 * hour) + minutes) * 60L * 1000L;

            // Unlike nextDayNotifTime, this value is a duration rather than a clock time. The
            // default "18:00" gives 64,800,000 ms, which is later subtracted from the departure
            // time, so a 06:00 departure yields a no-alcohol alert at 12:00 the previous day.
            String naTime = pref.getString("alertNAInAdvance", "18:00");
            hour = Integer.parseInt(naTime.split(":")[0]);
            minutes = Integer.parseInt(naTime.split(":")[1]);
            long alertNAInAdvance = ((hour * 60) + minutes) * 60L * 1000L;

            // One variable is reused for every notification lookup of every row; each lookup that
            // finds a cursor closes it right after reading notif_timestamp.
            Cursor notif;

            // One pass per roster row. Each pass schedules at most one RMAlarmReceiver alert, so a
            // row's later alerts are only reached when this service runs again after the earlier
            // time has passed.
            do {
                rosterId = cursor.getLong(cursor.getColumnIndex("_id"));
                Calendar pickup_time = Calendar.getInstance();
                // All four timestamps are epoch milliseconds; they are wrapped in Calendars but
                // only read back through getTimeInMillis.
                pickup_time.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("pickup_timestamp")));
                Calendar duty_start_time = Calendar.getInstance();
                duty_start_time.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("duty_start_timestamp")));
                Calendar dep_time = Calendar.getInstance();
                dep_time.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("dep_timestamp")));
                Calendar arr_time = Calendar.getInstance();
                arr_time.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("arr_timestamp")));

                String idActivity = cursor.getString(cursor.getColumnIndex("activity"));
                String destination = cursor.getString(cursor.getColumnIndex("destination"));
                // 1 when the duty_start_time text is non-empty and the duty start timestamp
                // differs from the departure timestamp. This flag picks between the
                // eight-candidate schedule and the three-candidate schedule below.
                int hasSeparateDutyStart = (!cursor.getString(cursor.getColumnIndex("duty_start_time")).equals("")
                        && (cursor.getLong(cursor.getColumnIndexOrThrow("duty_start_timestamp")) !=
                        cursor.getLong(cursor.getColumnIndexOrThrow("dep_timestamp")))) ? 1 : 0;

                // Departure time text, activity and destination joined by spaces, then upper-cased
                // in the default locale: "06:15", "xy123" and "abc" give "06:15 XY123 ABC".
                String title = cursor.getString(cursor.getColumnIndex("dep_time")) + " " + idActivity + " " + destination;
                title = title.toUpperCase();

                Intent intentAlarm;
                PendingIntent pIntentAlarm;

                // Every alert follows the same pattern: a default computed from a preference
                // offset, replaced by the notif_timestamp of a stored notification of that type
                // for this roster when one exists. Boarding defaults to departure minus alert4
                // minutes, so a 10:00 departure with the default 30 gives 09:30.
                long boardingTimeInAdvance = dep_time.getTimeInMillis() - (alert4Advance * 60L * 1000L);
                notif = rosterDatabase.getNotifForRoster(rosterId, "boarding_notif");
                if (notif != null) {
                    boardingTimeInAdvance = notif.getLong(notif.getColumnIndexOrThrow("notif_timestamp"));
                    notif.close();
                }

                // Depart defaults to departure minus alert5 minutes, so a 10:00 departure with the
                // default 10 gives 09:50.
                long departTimeInAdvance = dep_time.getTimeInMillis() - (alert5Advance * 60L * 1000L);
                notif = rosterDatabase.getNotifForRoster(rosterId, "depart_notif");
                if (notif != null) {
                    departTimeInAdvance = notif.getLong(notif.getColumnIndexOrThrow("notif_timestamp"));
                    notif.close();
                }

                // This alert counts forward from arrival rather than back: with the default 30, a
                // 14:00 arrival gives 14:30.
                long alertRestartTimeInAdvance = arr_time.getTimeInMillis() + (dutyEndTime * 60 * 1000);
                notif = rosterDatabase.getNotifForRoster(rosterId, "arr_notif");
                // Only this alert type writes back. With no stored row and a non-zero
                // arr_notif_enabled, the default time is inserted, so later runs read it as a
                // stored time instead of recomputing it from dutyEndTimeInterval.
                if (notif == null) {
                    if (arrNotifEnabled != 0) {
                        rosterDatabase.insertNotif(rosterId, "arr_notif", alertRestartTimeInAdvance, arrNotifEnabled, getString(R.string.breathalyzer_test_note), title, getString(R.string.breathalyzer_test_msg));
                    }
                } else {
                    alertRestartTimeInAdvance = notif.getLong(notif.getColumnIndexOrThrow("notif_timestamp"));
                    notif.close();
                }

                // The full schedule applies only when the duty has its own start time; other rows
                // fall to the else branch, which knows only the boarding, depart and arrival
                // alerts.
                if (hasSeparateDutyStart != 0) {
                    // getString returns the empty default when the key is absent; the null check
                    // covers a stored null so the equals test below cannot throw.
                    String base = pref.getString("baseAirport", "");
                    if (base == null) base = "";
                    String fromairport = cursor.getString(cursor.getColumnIndexOrThrow("sector_fm"));
                    // Layover advances apply only when a base airport is set and the departure
                    // airport differs from it, ignoring case. With no base set, the normal
                    // advances are kept. They apply to this row only.
                    int getReadyAdvance = alert1Advance, pickupAdvance = alert2Advance;
                    // With base "abc", a sector_fm of "ABC" keeps the normal advances, while "xyz"
                    // switches both get-ready and pickup to their layover values.
                    if (!base.equals("") && (!fromairport.equalsIgnoreCase(base))) {
                        getReadyAdvance = alert1Advance_layover;
                        pickupAdvance = alert2Advance_layover;
                    }

                    long naTimeInAdvance = dep_time.getTimeInMillis() - alertNAInAdvance;
                    notif = rosterDatabase.getNotifForRoster(rosterId, "noalcohol_notif");
                    if (notif != null) {
                        naTimeInAdvance = notif.getLong(notif.getColumnIndexOrThrow("notif_timestamp"));
                        notif.close();
                    }

                    // Get-ready and pickup both count back from the pickup time using the advances
                    // chosen above. A 05:00 pickup with the defaults 120 and 15 gives 03:00 and
                    // 04:45.
                    long alert1TimeInAdvance = pickup_time.getTimeInMillis() - (getReadyAdvance * 60L * 1000L);
                    notif = rosterDatabase.getNotifForRoster(rosterId, "getready_notif");
                    if (notif != null) {
                        alert1TimeInAdvance = notif.getLong(notif.getColumnIndexOrThrow("notif_timestamp"));
                        notif.close();
                    }

                    long alert2TimeInAdvance = pickup_time.getTimeInMillis() - (pickupAdvance * 60L * 1000L);
                    notif = rosterDatabase.getNotifForRoster(rosterId, "pickup_notif");
                    if (notif != null) {
                        alert2TimeInAdvance = notif.getLong(notif.getColumnIndexOrThrow("notif_timestamp"));
                        notif.close();
                    }

                    // The duty-start alert counts back from the duty start, by 10 minutes with the
                    // default preference.
                    long alert3TimeInAdvance = duty_start_time.getTimeInMillis() - (alert3Advance * 60L * 1000L);
                    notif = rosterDatabase.getNotifForRoster(rosterId, "dutystart_notif");
                    if (notif != null) {
                        alert3TimeInAdvance = notif.getLong(notif.getColumnIndexOrThrow("notif_timestamp"));
                        notif.close();
                    }

                    // Sorting discards which alert each time came from, so the chain below matches
                    // the chosen time by value. When two alerts share a time, the branch earlier
                    // in the chain wins: equal get-ready and pickup times schedule get-ready.
                    long alarms[] = {nextDayNotifTime, naTimeInAdvance, alert1TimeInAdvance, alert2TimeInAdvance, alert3TimeInAdvance, boardingTimeInAdvance, departTimeInAdvance, alertRestartTimeInAdvance};
                    Arrays.sort(alarms);

                    // schedule only the next upcoming alarm
                    for (long alarmTime : alarms) {
                        // Strictly later than now, so a time at or before the current instant is
                        // skipped. If every candidate is already past, nothing is scheduled for
                        // this row.
                        if (System.currentTimeMillis() < alarmTime) {
                            // The next-day reminder is sent only for a duty starting between
                            // tomorrow's midnight (inclusive) and the following midnight
                            // (exclusive). A time that matches no alert gives way to the next.
                            if (
                                    alarmTime == nextDayNotifTime
                                            && duty_start_time.getTimeInMillis() >= (currCalendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY)
                                            && duty_start_time.getTimeInMillis() < (currCalendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY * 2)
                                    ) {
                                // Every RMAlarmReceiver alarm for a row uses the same target class
                                // and the request code rosterId.intValue(), and PendingIntent
                                // matching ignores extras. Each call therefore reuses one
                                // PendingIntent whose extras FLAG_UPDATE_CURRENT overwrites, and
                                // setting an alarm with it replaces any earlier alarm for that
                                // row.
                                intentAlarm = new Intent(context, RMAlarmReceiver.class);
                                intentAlarm.putExtra("roster_id", rosterId);
                                intentAlarm.putExtra("alert_type", "nextday_notif");
                                intentAlarm.putExtra("title", title);
                                intentAlarm.putExtra("note", getText(R.string.nextDayNotif_note));
                                intentAlarm.putExtra("msg", getText(R.string.nextDayNotif_msg));

                                // FLAG_IMMUTABLE exists only from API 23, hence the version test;
                                // it stops whoever fires the PendingIntent from changing its
                                // Intent.
                                pIntentAlarm = PendingIntent.getBroadcast(context, rosterId.intValue(), intentAlarm,
                                        Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                                // From API 23 setAlarmClock fires at the exact time even while the
                                // device idles. From API 19 plain set may be delayed, so setExact
                                // holds the time; before API 19 set is already exact. Every alarm
                                // below repeats this same three-way choice.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // The null show-intent means no activity is attached for the
                                    // system's display of the alarm clock.
                                    AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(alarmTime, null);
                                    alarmManager.setAlarmClock(alarmClockInfo, pIntentAlarm);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                } else {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                }
                            } else if (alarmTime == naTimeInAdvance) {
                                // The no-alcohol alert uses its own note and message strings but
                                // otherwise follows the same PendingIntent and alarm path as the
                                // next-day reminder.
                                intentAlarm = new Intent(context, RMAlarmReceiver.class);
                                intentAlarm.putExtra("roster_id", rosterId);
                                intentAlarm.putExtra("alert_type", "noalcohol_notif");
                                intentAlarm.putExtra("title", title);
                                intentAlarm.putExtra("note", getText(R.string.naNotif_note));
                                intentAlarm.putExtra("msg", getText(R.string.naNotif_msg));

                                pIntentAlarm = PendingIntent.getBroadcast(context, rosterId.intValue(), intentAlarm,
                                        Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(alarmTime, null);
                                    alarmManager.setAlarmClock(alarmClockInfo, pIntentAlarm);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                } else {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                }
                            } else if (alarmTime == alert1TimeInAdvance) {
                                intentAlarm = new Intent(context, RMAlarmReceiver.class);
                                intentAlarm.putExtra("roster_id", rosterId);
                                intentAlarm.putExtra("alert_type", "getready_notif");
                                intentAlarm.putExtra("title", title);
                                intentAlarm.putExtra("note", getText(R.string.alert1_note));
                                intentAlarm.putExtra("msg", getText(R.string.alert1_msg));

                                pIntentAlarm = PendingIntent.getBroadcast(context, rosterId.intValue(), intentAlarm,
                                        Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(alarmTime, null);
                                    alarmManager.setAlarmClock(alarmClockInfo, pIntentAlarm);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                } else {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                }
                            } else if (alarmTime == alert2TimeInAdvance) {
                                intentAlarm = new Intent(context, RMAlarmReceiver.class);
                                intentAlarm.putExtra("roster_id", rosterId);
                                intentAlarm.putExtra("alert_type", "pickup_notif");
                                intentAlarm.putExtra("title", title);
                                intentAlarm.putExtra("note", getText(R.string.alert2_note));
                                intentAlarm.putExtra("msg", getText(R.string.alert2_msg));

                                pIntentAlarm = PendingIntent.getBroadcast(context, rosterId.intValue(), intentAlarm,
                                        Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(alarmTime, null);
                                    alarmManager.setAlarmClock(alarmClockInfo, pIntentAlarm);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                } else {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                }
                            } else if (alarmTime == alert3TimeInAdvance) {
                                intentAlarm = new Intent(context, RMAlarmReceiver.class);
                                intentAlarm.putExtra("roster_id", rosterId);
                                intentAlarm.putExtra("alert_type", "dutystart_notif");
                                intentAlarm.putExtra("title", title);
                                intentAlarm.putExtra("note", getText(R.string.alert3_note));

                                // The breathalyzer text is appended only when airline_country
                                // equals "India", ignoring case; the empty default never matches.
                                if (pref.getString("airline_country", "").equalsIgnoreCase("India")) {
                                    intentAlarm.putExtra("msg", getText(R.string.alert3_msg) + " " + getText(R.string.breathalyzer_test_msg));
                                } else {
                                    intentAlarm.putExtra("msg", getText(R.string.alert3_msg));
                                }

                                pIntentAlarm = PendingIntent.getBroadcast(context, rosterId.intValue(), intentAlarm,
                                        Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(alarmTime, null);
                                    alarmManager.setAlarmClock(alarmClockInfo, pIntentAlarm);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                } else {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                }

                                // toggle silent mode at duty start
                                Intent silentIntent = new Intent(context, RMSilentModeToggleReceiver.class);
                                // A different receiver class makes this a distinct PendingIntent,
                                // so it does not replace the duty-start alert even though both use
                                // the same request code.
                                silentIntent.putExtra("roster_id", rosterId);
                                PendingIntent silentPendingIntent = PendingIntent.getBroadcast(context, rosterId.intValue(), silentIntent,
                                        Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                                // The version-specific calls just below pass this same
                                // PendingIntent, so whichever one runs replaces this alarm; the
                                // trigger stays at the duty start itself, not at the alert time.
                                alarmManager.set(AlarmManager.RTC_WAKEUP, duty_start_time.getTimeInMillis(), silentPendingIntent);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(duty_start_time.getTimeInMillis(), null);
                                    alarmManager.setAlarmClock(alarmClockInfo, silentPendingIntent);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, duty_start_time.getTimeInMillis(), silentPendingIntent);
                                } else {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, duty_start_time.getTimeInMillis(), silentPendingIntent);
                                }
                            } else if (alarmTime == boardingTimeInAdvance) {
                                intentAlarm = new Intent(context, RMAlarmReceiver.class);
                                intentAlarm.putExtra("roster_id", rosterId);
                                intentAlarm.putExtra("alert_type", "boarding_notif");
                                intentAlarm.putExtra("title", title);
                                intentAlarm.putExtra("note", getText(R.string.alert4_note));
                                intentAlarm.putExtra("msg", getText(R.string.alert4_msg));

                                pIntentAlarm = PendingIntent.getBroadcast(context, rosterId.intValue(), intentAlarm,
                                        Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(alarmTime, null);
                                    alarmManager.setAlarmClock(alarmClockInfo, pIntentAlarm);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                } else {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                }
                            } else if (alarmTime == departTimeInAdvance) {
                                intentAlarm = new Intent(context, RMAlarmReceiver.class);
                                intentAlarm.putExtra("roster_id", rosterId);
                                intentAlarm.putExtra("alert_type", "depart_notif");
                                intentAlarm.putExtra("title", title);
                                intentAlarm.putExtra("note", getText(R.string.alert5_note));
                                intentAlarm.putExtra("msg", getText(R.string.alert5_msg));

                                pIntentAlarm = PendingIntent.getBroadcast(context, rosterId.intValue(), intentAlarm,
                                        Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(alarmTime, null);
                                    alarmManager.setAlarmClock(alarmClockInfo, pIntentAlarm);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                } else {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                }

                                // toggle flight mode at departure alert
                                intentAlarm = new Intent(context, RMFlightModeToggleReceiver.class);
                                // The flight-mode toggle fires at the depart alert time, not at
                                // the departure; its own receiver class keeps it separate from the
                                // depart alert it accompanies.
                                intentAlarm.putExtra("roster_id", rosterId);
                                pIntentAlarm = PendingIntent.getBroadcast(context, rosterId.intValue(), intentAlarm,
                                        Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(alarmTime, null);
                                    alarmManager.setAlarmClock(alarmClockInfo, pIntentAlarm);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                } else {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                }

                            } else if (alarmTime == alertRestartTimeInAdvance) {
                                intentAlarm = new Intent(context, RMAlarmReceiver.class);
                                intentAlarm.putExtra("roster_id", rosterId);
                                intentAlarm.putExtra("alert_type", "arr_notif");

                                // All three must hold for the breathalyzer text: India as airline
                                // country, a duty start earlier than departure, and a sector
                                // leaving a non-base airport and ending at the base. With no base
                                // set, sector_to never equals the empty string, so the test fails.
                                // Otherwise the intent carries only roster_id and alert_type.
                                if (pref.getString("airline_country", "").equalsIgnoreCase("India")
                                        && (cursor.getLong(cursor.getColumnIndexOrThrow("duty_start_timestamp")) <
                                        cursor.getLong(cursor.getColumnIndexOrThrow("dep_timestamp")))
                                        &&  (!cursor.getString(cursor.getColumnIndexOrThrow("sector_fm")).equalsIgnoreCase(pref.getString("baseAirport", ""))
                                            && cursor.getString(cursor.getColumnIndex("sector_to")).equalsIgnoreCase(pref.getString("baseAirport", "")))
                                    ) {
                                    intentAlarm.putExtra("title", title);
                                    intentAlarm.putExtra("note", getText(R.string.breathalyzer_test_note));
                                    intentAlarm.putExtra("msg", getText(R.string.breathalyzer_test_msg));
                                }

                                pIntentAlarm = PendingIntent.getBroadcast(context, rosterId.intValue(), intentAlarm,
                                        Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(alarmTime, null);
                                    alarmManager.setAlarmClock(alarmClockInfo, pIntentAlarm);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                } else {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                }
                            } else continue;
                            // Reached only after a branch has scheduled an alarm; a time that
                            // matched nothing was already sent on by the else-continue.
                            break;
                        }
                    }

                } else {
                    // Only three candidates here, so the next-day, no-alcohol, get-ready, pickup
                    // and duty-start alerts are never scheduled for rows without a separate duty
                    // start.
                    long alarms[] = {boardingTimeInAdvance, departTimeInAdvance, alertRestartTimeInAdvance};
                    Arrays.sort(alarms);

                    // schedule only the next upcoming alarm
                    for (long alarmTime : alarms) {
                        if (System.currentTimeMillis() < alarmTime) {
                            // Each array entry equals one of the three values, so some branch
                            // always matches and the break below always follows a scheduled alarm.
                            if (alarmTime == boardingTimeInAdvance) {
                                intentAlarm = new Intent(context, RMAlarmReceiver.class);
                                intentAlarm.putExtra("roster_id", rosterId);
                                intentAlarm.putExtra("alert_type", "boarding_notif");
                                intentAlarm.putExtra("title", title);
                                intentAlarm.putExtra("note", getText(R.string.alert4_note));
                                intentAlarm.putExtra("msg", getText(R.string.alert4_msg));

                                pIntentAlarm = PendingIntent.getBroadcast(context, rosterId.intValue(), intentAlarm,
                                        Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(alarmTime, null);
                                    alarmManager.setAlarmClock(alarmClockInfo, pIntentAlarm);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                } else {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                }
                            } else if (alarmTime == departTimeInAdvance) {
                                intentAlarm = new Intent(context, RMAlarmReceiver.class);
                                intentAlarm.putExtra("roster_id", rosterId);
                                intentAlarm.putExtra("alert_type", "depart_notif");
                                intentAlarm.putExtra("title", title);
                                intentAlarm.putExtra("note", getText(R.string.alert5_note));
                                intentAlarm.putExtra("msg", getText(R.string.alert5_msg));

                                pIntentAlarm = PendingIntent.getBroadcast(context, rosterId.intValue(), intentAlarm,
                                        Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(alarmTime, null);
                                    alarmManager.setAlarmClock(alarmClockInfo, pIntentAlarm);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                } else {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                }

                                // toggle flight mode at departure alert
                                intentAlarm = new Intent(context, RMFlightModeToggleReceiver.class);
                                // As in the other schedule, the flight-mode toggle rides on the
                                // depart alert time and is a separate PendingIntent from the
                                // depart alert.
                                intentAlarm.putExtra("roster_id", rosterId);
                                pIntentAlarm = PendingIntent.getBroadcast(context, rosterId.intValue(), intentAlarm,
                                        Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(alarmTime, null);
                                    alarmManager.setAlarmClock(alarmClockInfo, pIntentAlarm);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                } else {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                }

                            } else if (alarmTime == alertRestartTimeInAdvance) {
                                // In this schedule the arrival alert never carries title, note or
                                // msg extras, only roster_id and alert_type.
                                intentAlarm = new Intent(context, RMAlarmReceiver.class);
                                intentAlarm.putExtra("roster_id", rosterId);
                                intentAlarm.putExtra("alert_type", "arr_notif");

                                pIntentAlarm = PendingIntent.getBroadcast(context, rosterId.intValue(), intentAlarm,
                                        Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(alarmTime, null);
                                    alarmManager.setAlarmClock(alarmClockInfo, pIntentAlarm);
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                } else {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pIntentAlarm);
                                }
                            }
                            break;
                        }
                    }
                }
            } while (cursor.moveToNext()); // outer most while loop

            // Lookups close each cursor they find, so this only acts on one left open; when the
            // last lookup returned null, the check skips it.
            if (notif != null && !notif.isClosed()) {
                notif.close();
            }
        }

        // cursor is null here only when the query returned null; otherwise it is closed whether or
        // not any alarm was set.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        //Closing Database
        rosterDatabase.closeAll();

        // Runs after the database is closed and only from API 17 on. fmasEnabled defaults to true,
        // so FmasHelper.start is skipped only by an explicit false or a false result from
        // isRootAvailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fmasEnabled", true) && FmasHelper.isRootAvailable()) FmasHelper.start();
    }

}
