/*
 * Runs a set of daily tasks when its broadcast arrives, deciding each from the current time
 * relative to today's local midnight and from stored preferences. It may queue a database backup,
 * start an asynchronous POST that refreshes crew and airline fields in the default preferences,
 * set or cancel a repeating roster-change alarm, schedule exact memo and roster download jobs for
 * later today, and queue two logbook jobs. The shared calendar is truncated to midnight first and
 * moved to other dates only at the end, after every time-of-day value has been taken from it.
 */
package com.garvitra.android.GarviTra.Receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.garvitra.android.GarviTra.Job.BackupDbJob;
import com.garvitra.android.GarviTra.Job.CheckMemoJob;
import com.garvitra.android.GarviTra.Job.DownloadRosterJob;
import com.garvitra.android.GarviTra.Job.LogbookJob;
import com.garvitra.android.GarviTra.Utility.HttpRequest;
import com.garvitra.android.GarviTra.Utility.RosterHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONObject;

public class RMCustomAirlineTasksReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences mPref = appContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // calendar becomes today's local midnight; later steps add offsets to it.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        /**
         * backup db during 12am to 12:20am
         */
        if (System.currentTimeMillis() <= calendar.getTimeInMillis() + (20 * 60 * 1000)) {

            // Only a run between midnight and 00:20 (midnight plus 1,200,000 ms) queues the
            // backup; a later run skips it.
            BackupDbJob.scheduleImmediate(null);

        }

        /**
         * get crew details from remote info and populate specific fields in prefs
         */
        String ars = prefs.getString("ars", "");
        String crewType = prefs.getString("crewType", "CABIN");
        // The fetch result is applied on the main thread only after this onReceive returns, so the
        // can_auto_login, can_parse_roster and roster_datetime_format values read below come from
        // an earlier completed fetch, or from defaults.
        if (RosterHelper.isNetworkConnected(appContext)) {
            try {
                HttpRequest req = new HttpRequest("https://api.crewapp.example/v1/crewportal/detail");
                req.addParameter("airline_icao", ars);
                req.addParameter("crew_type", crewType);
                FetchCrewDetailsTask fetchCPDetailsTask = new FetchCrewDetailsTask(appContext, req);
                fetchCPDetailsTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * schedule roster change alarm
         */

        Intent intentRosterCheckChangesReceiver = new Intent(appContext, RosterCheckChangesReceiver.class);
        // Request code 0 and FLAG_UPDATE_CURRENT match the PendingIntent from earlier runs, so
        // setInexactRepeating and cancel both act on that single alarm.
        PendingIntent pendingIntentRosterCheckChangesReceiver = null;
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            pendingIntentRosterCheckChangesReceiver = PendingIntent.getBroadcast(appContext, 0, intentRosterCheckChangesReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntentRosterCheckChangesReceiver = PendingIntent.getBroadcast(appContext, 0, intentRosterCheckChangesReceiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        boolean autoCheckRosterChanges = prefs.getBoolean("RC_autoCheckRosterChanges", false);
        if (autoCheckRosterChanges) {
            String interval = "12:00";
            // Any stored mode other than OnDuty or OnLayover, compared case-insensitively, uses
            // the days-off interval.
            String mode = mPref.getString("WORK_MODE", "OnDaysoff");
            if (mode.equalsIgnoreCase("OnDuty")) {
                interval = prefs.getString("RC_checkRosterChangesIntervalOnDuty", "00:30");
            } else if (mode.equalsIgnoreCase("OnLayover")) {
                interval = prefs.getString("RC_checkRosterChangesIntervalOnLayover", "05:00");
            } else {
                interval = prefs.getString("RC_checkRosterChangesIntervalOnDaysoff", "12:00");
            }
            System.out.println("checkRosterChangesInterval=" + interval);
            // The interval must be H:mm. For example, "05:00" gives h=5 and m=0, which is 300
            // minutes, so the first alarm is 18,000,000 ms from now and then repeats at that
            // period. A value without a colon or with non-numeric parts throws here, and nothing
            // after it runs.
            int h = Integer.parseInt(interval.split(":")[0]);
            int m = Integer.parseInt(interval.split(":")[1]);
            interval = h * 60 + m + "";

            long firsttime = System.currentTimeMillis() + Integer.parseInt(interval) * 60L * 1000L;

            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firsttime, Integer.parseInt(interval) * 60L * 1000L, pendingIntentRosterCheckChangesReceiver);
        } else {
            /**
             * cancel alarm
             */
            alarmManager.cancel(pendingIntentRosterCheckChangesReceiver);
        }

        /**
         * schedule check memo alarm
         */
        long firsttime = calendar.getTimeInMillis();
        // firsttime is still today's midnight, so the default "10:00" adds 36,000,000 ms, which is
        // 10:00 today.
        String checkMemoTime = prefs.getString("checkMemoTime", "10:00"); // HH:mm
        int h = Integer.parseInt(checkMemoTime.split(":")[0]);
        int m = Integer.parseInt(checkMemoTime.split(":")[1]);
        firsttime = firsttime + h * 60 * 60 * 1000L + m * 60 * 1000L;

        // The memo job is scheduled only while that time is still ahead today; a run after it
        // leaves it for the next day.
        if (prefs.getBoolean("autoCheckMemo", false) && System.currentTimeMillis() <= firsttime) {

            long alarmDelay = firsttime - System.currentTimeMillis();
            CheckMemoJob.scheduleExact(alarmDelay);

        }

        /**
         * schedule roster download alarm, 3 minutes after check memo alarm
         */
        boolean checkRoster = false;
        // Both capability flags must equal 1; the crew-details fetch stores them from its
        // response.
        if (((prefs.getInt("can_auto_login", 0) == 1) && (prefs.getInt("can_parse_roster", 0) == 1))) {
            checkRoster = true;
        }

        // don't trigger alarm if rosterEndDate is more than next_roster_day_ahead days away
        String TIME_FORMAT = prefs.getString("roster_datetime_format", "yyyy-MM-dd HHmm");
        // Colons are stripped, so "yyyy-MM-dd HH:mm" becomes "yyyy-MM-dd HHmm" to match the "
        // 0001" time appended below.
        TIME_FORMAT = TIME_FORMAT.replace(":", "");
        if (checkRoster) {
            String rosterEndDate = mPref.getString("rosterEndDate", "");
            if (!rosterEndDate.equals("")) {
                Calendar rosterEndCalendar;
                rosterEndCalendar = new GregorianCalendar();
                DateFormat df = new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH);
                try {
                    // The end date gets a 00:01 time so that it parses. If parsing fails, the
                    // calendar keeps the current time, so the check below is false and the
                    // download stays enabled.
                    rosterEndCalendar.setTime(df.parse(rosterEndDate + " 0001"));
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
                int dayAhead = prefs.getInt("next_roster_day_ahead", 7);
                // The download is skipped while the roster end is more than dayAhead days away.
                // With the default of 7, a roster ending in 10 days disables it, and one ending in
                // 5 days keeps it.
                if (System.currentTimeMillis() < rosterEndCalendar.getTimeInMillis() - (dayAhead * AlarmManager.INTERVAL_DAY)) {
                    checkRoster = false;
                }
            }
        }

        if (checkRoster) {
            // schedule download roster alarm, 3 minutes after check memo alarm
            long rosterAlarmTime = firsttime + 3 * 60 * 1000;
            if (System.currentTimeMillis() <= rosterAlarmTime) {
                long alarmDelay = rosterAlarmTime - System.currentTimeMillis();
                DownloadRosterJob.scheduleExact(alarmDelay);
            }
        }

        /**
         * run network logbook update during the first hour after midnight
         */

        if (System.currentTimeMillis() < calendar.getTimeInMillis() + AlarmManager.INTERVAL_HOUR) {
            /**
             * download and parse leg logbook from 1st day of previous month to 1st day of current month
             * */
            PersistableBundleCompat bundle = new PersistableBundleCompat();
            // The calendar leaves today's midnight only here, after every time-of-day value above
            // has been computed. Day 1 of this month ends the first range, and stepping back one
            // month gives its start.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            bundle.putLong("ToTimeInMillis", calendar.getTimeInMillis());
            calendar.add(Calendar.MONTH, -1);
            bundle.putLong("FmTimeInMillis", calendar.getTimeInMillis());
            Boolean isUpdating = false; // do not update existing leg
            bundle.putBoolean("isUpdating", isUpdating);

            // This first job covers the previous month and keeps existing leg records.
            LogbookJob.scheduleNow(bundle);

            /**
             * download and parse leg logbook from 1st day of current month to 1st day of following month
             * */
            bundle = new PersistableBundleCompat();
            // One month forward returns to day 1 of this month as the start, and another gives day
            // 1 of next month as the end. This job updates legs that are already stored.
            calendar.add(Calendar.MONTH, 1); // reset calendar back to current month
            bundle.putLong("FmTimeInMillis", calendar.getTimeInMillis());
            calendar.add(Calendar.MONTH, 1);
            bundle.putLong("ToTimeInMillis", calendar.getTimeInMillis());
            isUpdating = true; // update if existing leg record found
            bundle.putBoolean("isUpdating", isUpdating);

            LogbookJob.scheduleNow(bundle);
        }

    }

    /**
     * POSTs the request on a background thread, keeps the parsed JSON in details, and writes
     * selected fields to the default preferences on the main thread. onPreExecute runs before
     * doInBackground and creates editor, which onPostExecute uses.
     */
    private class FetchCrewDetailsTask extends AsyncTask<Void, Integer, String> {
        private SharedPreferences prefs = null;
        private SharedPreferences.Editor editor = null;
        private String statusMessage = "";

        private HttpRequest request = null;
        private Context context = null;

        private JSONObject details = null;

        public FetchCrewDetailsTask(Context mContext, HttpRequest mRequest) {
            this.context = mContext;
            this.request = mRequest;
        }

        @Override
        protected String doInBackground(Void... params) {

            try {
                request.setMethod(HttpRequest.HttpMethod.POST);
                String resp = this.request.execute();
                // A network error or a non-JSON body throws before details is set, so it stays
                // null and nothing is written.
                details = new JSONObject(resp);
                System.out.println(details);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "PullCPDetailsTask Completed";

        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // request failed, keep the stored details
            if (details == null) {
                return;
            }
            // A reply that lacks a field overwrites the stored value with the default given here;
            // for example, a missing roster_filetype sets rosterFileType to HTML.
            editor.putString("airline_iata", details.optString("airline_iata", ""));
            editor.putString("airline_country", details.optString("airline_country", ""));
            editor.putString("portalUrl", details.optString("landing_page_url", ""));
            editor.putString("rosterFileType", details.optString("roster_filetype", "HTML"));
            editor.putString("rosterTimeType", details.optString("roster_timetype", "UTC"));

            editor.putInt("can_auto_login", details.optInt("can_auto_login", 0));
            editor.putInt("can_parse_memo", details.optInt("can_parse_memo", 0));
            editor.putInt("can_parse_roster", details.optInt("can_parse_roster", 0));
            // This overrides the "yyyy-MM-dd HHmm" default read in onReceive, and keeps that
            // default when the response lacks the field.
            editor.putString("roster_datetime_format", details.optString("roster_datetime_format_java", "yyyy-MM-dd HHmm"));
            editor.commit();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            editor = prefs.edit();
        }

    }
}
