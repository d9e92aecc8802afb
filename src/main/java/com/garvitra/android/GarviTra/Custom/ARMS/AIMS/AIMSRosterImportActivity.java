/*
 * Logs into a crew-schedule web portal inside an embedded WebView and imports the roster it shows
 * into the local roster database. onCreate reads the portal address and credentials from
 * preferences, loads the login page and queues a fixed series of pages and scripts that the Next
 * button replays in order; ProgressChromeClient fills the login form and enables the buttons as
 * pages finish. Import runs script in the page that hands the report HTML to
 * RMJavaScriptInterface.getRosterJSI on the WebView bridge thread. parseRoster then turns the HTML
 * into duties through insertDuty, which widens storedFm/storedTo. The bridge then schedules
 * alarms, calendar export and widget updates, or offers to email a dump when parsing fails.
 */
package com.garvitra.android.GarviTra.Custom.ARMS.AIMS;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.garvitra.android.GarviTra.Activity.RosterListActivity;
import com.garvitra.android.GarviTra.Job.ExportCalendarJob;
import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.RMApplication;
import com.garvitra.android.GarviTra.Service.RMSetupAlarmIntentService;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;
import com.garvitra.android.GarviTra.Utility.RosterHelper;
import com.garvitra.android.GarviTra.Widget.RMDutyInfoWidgetProvider;
import com.garvitra.android.GarviTra.Widget.RMDutyListWidgetProvider;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AIMSRosterImportActivity extends AppCompatActivity {
    /**
     * Both fields are this activity; the inner classes use them as a Context for dialogs and
     * toasts and as an Activity for view lookups.
     */
    final Context context = this;
    final Activity activity = this;
    
    private static final String MIME_TYPE_HTML = "text/html";
    private static final String ENCODING_UTF8 = "UTF-8";
    private static final String DATE_FORMAT_PATTERN = "dd/MM/yyyy HH:mm";
    private static final String LOG_TAG = "RMWebView";
    private static final int MENU_EXIT_ID = 1;

    /**
     * Created while the activity is constructed, so it belongs to the main thread; bridge methods
     * post to it to reach the UI thread.
     */
    private Handler handler = new Handler();
    private RosterDatabaseAdapter db;
    private WebView webView;
    private LinearLayout webViewLayout;
    private Button nextButton, importButton;
    /**
     * All four are read from preferences in onCreate; baseAirport is forced to "" rather than null
     * there because insertDuty and parseRoster use it without a null check.
     */
    private String username, password, portalUrl, baseAirport;
    /**
     * Steps the Next button loads in order, either portal URLs or javascript: snippets; pageIndex
     * is the index of the next one to load, and Import is enabled once it reaches the end.
     */
    private List<String> pageUrls = new ArrayList<String>();
    private int pageIndex;
    private boolean finished = false;
    /**
     * Set each time a page finishes loading; onSaveInstanceState keeps it so a recreated activity
     * reopens the same page, and the failure dump includes it.
     */
    private String currentUrl = "";
    /**
     * loginPageMarker stays "" until the first automatic login, and loginAttempts counts automatic
     * form submissions while the login page keeps coming back, up to three.
     */
    private String loginPageMarker = "";
    private int loginAttempts = 0;
    /**
     * Set only when the user sends a failure dump; onDestroy deletes that file.
     */
    private String dumpFilePath = "";
    /**
     * Sent with every loadUrl call; setupViews adds its only entry.
     */
    private Map<String, String> extraHeaders = new HashMap<String, String>();
    private ProgressDialog progressDialog;
    // start times of the first and last duty the imports stored, for the calendar export
    private long storedFm = Long.MAX_VALUE, storedTo = 0;

    /**
     * Page script picks the report HTML from the deepest frame it finds: the 'bottomFrame' inside
     * 'rep_iframe', else a top-level 'bottomFrame', else the whole document. It passes the HTML to
     * getRosterJSI through the bridge named RMJSInterface, so the result arrives later on the
     * bridge thread, not as a return value.
     */
    private void requestRosterHtml() {
        Toast.makeText(getApplicationContext(), "Please wait while importing your roster duties...", Toast.LENGTH_LONG).show();
        webView.loadUrl("javascript:window.RMJSInterface.getRosterJSI(document.getElementById('rep_iframe') != null && document.getElementById('rep_iframe').contentDocument.getElementById('bottomFrame') != null? document.getElementById('rep_iframe').contentDocument.getElementById('bottomFrame').contentWindow.document.getElementsByTagName('html')[0].outerHTML : (document.getElementById('bottomFrame') != null? document.getElementById('bottomFrame').contentWindow.document.getElementsByTagName('html')[0].outerHTML : document.getElementsByTagName('html')[0].outerHTML));");
    }

    /**
     * Changes the list in place and returns the same list. Only empties at the end are removed,
     * and only exact "" counts as empty: [a, "", b, "", ""] becomes [a, "", b], which keeps the
     * positions of the inner cells.
     */
    private List<String> trimTrailingEmpty(List<String> myList) {
        for (int i=myList.size()-1; i>=0 ; i--) {
            if (myList.get(i).equals("")) {
                myList.remove(i);
            } else {
                break;
            }
        }

        return myList;
    }

    /**
     * After each day gets one cell, the parser skips the rest of a table row up to this count so
     * that the next pass starts at the first cell of the next row.
     */
    final int rowWidth = 33; //Width of html table = number of columns

    /**
     * Turns one parsed duty into epoch times and a description, then stores it. Intervals come
     * from the layover row of the departure port, else from preferences. Times arrive as "HH:mm"
     * and are parsed with dutyDate in each port's time zone. Returns 0 without storing when either
     * port is empty or missing from the airport table; otherwise returns the id from insertRoster.
     * The caller counts a duty only when the id is positive.
     */
    private long insertDuty(String dutyDate, String dutyCode, String departurePort, String arrivalPort, String reportingTime, String departureTime, String arrivalTime, String notes, boolean isLongHaul) {
        Cursor layover = db.queryFirst("SELECT * FROM layover WHERE lo_port=?", new String[]{departurePort});
        int briefingTimeInterval = -1, pickupTimeInterval = -1;
        if (layover != null) {
            briefingTimeInterval = layover.getInt(layover.getColumnIndexOrThrow("lo_briefing_time_interval"));
            pickupTimeInterval = layover.getInt(layover.getColumnIndexOrThrow("lo_pickup_time_interval"));
            layover.close();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // -1 means the departure port has no layover row. The preference defaults apply, and the
        // _layover variants win when a base is set and the departure port is not the base.
        if (briefingTimeInterval == -1) {
            briefingTimeInterval = Integer.parseInt(prefs.getString("briefingTimeInterval", "60"));
            if (!baseAirport.equals("") && !departurePort.equalsIgnoreCase(baseAirport)) {
                briefingTimeInterval = Integer.parseInt(prefs.getString("briefingTimeInterval_layover", "60"));
            }
        }

        if (pickupTimeInterval == -1) {
            pickupTimeInterval = Integer.parseInt(prefs.getString("pickupTimeInterval", "60"));
            if (!baseAirport.equals("") && !departurePort.equalsIgnoreCase(baseAirport)) {
                pickupTimeInterval = Integer.parseInt(prefs.getString("pickupTimeInterval_layover", "60"));
            }
        }

        // Removing the colons makes "07:05" into "0705", which is both the parse format below and
        // the format the row is stored in.
        String reportingTimeStr = reportingTime.replace(":", "");
        String departureTimeStr = departureTime.replace(":", "");
        String arrivalTimeStr = arrivalTime.replace(":", "");
        String departureCity = "", arrivalCity = "";
        String departureTz_str = "";
        String arrivalTz_str = "";

        if (!departurePort.equals("")) {
            Cursor airport = db.queryFirst("SELECT * FROM airport WHERE iata_code=?", new String[]{departurePort});
            if (airport != null) {
                departureCity = airport.getString(airport.getColumnIndexOrThrow("city"));
                departureTz_str = RosterHelper.getTimezoneId(airport);
                airport.close();
            }
        }

        if (!arrivalPort.equals("")) {
            Cursor airport = db.queryFirst("SELECT * FROM airport WHERE iata_code=?", new String[]{arrivalPort});
            if (airport != null) {
                arrivalCity = airport.getString(airport.getColumnIndexOrThrow("city"));
                arrivalTz_str = RosterHelper.getTimezoneId(airport);
                airport.close();
            }
        } else {
            // Without an arrival port the arrival zone falls back to the departure zone, although
            // the city check below then returns 0.
            arrivalTz_str = departureTz_str;
        }

        TimeZone departureTz = null, arrivalTz = null;
        if (!departureTz_str.equals("")) {
            departureTz = TimeZone.getTimeZone(departureTz_str);
        }

        if (!arrivalTz_str.equals("")) {
            arrivalTz = TimeZone.getTimeZone(arrivalTz_str);
        }

        // A duty is only stored when both ports resolve to a city, which also rejects empty ports.
        if (departureCity.equals("") || arrivalCity.equals("")) {
            return 0;
        }

        // Uses the departure airport's zone, or the device zone if the airport has none. On a
        // ParseException below the calendar keeps its previous time, so that earlier value is
        // used.
        Calendar c = departureTz == null? new GregorianCalendar() : new GregorianCalendar(departureTz);
        SimpleDateFormat departureFormat = new SimpleDateFormat("yyyy-MM-dd HHmm", java.util.Locale.ENGLISH);
        if (departureTz != null) {
            departureFormat.setTimeZone(departureTz);
        }

        // Stays 0 when the duty has no departure time; the description then leaves out the
        // departure part.
        long departureDateTime = 0;
        if (!departureTimeStr.equals("")) {
            try {
                c.setTime(departureFormat.parse(dutyDate + " " + departureTimeStr));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            departureDateTime = c.getTimeInMillis();
        }

        long reportingDateTime = departureDateTime;
        if (!reportingTimeStr.equals("")) {
            try {
                c.setTime(departureFormat.parse(dutyDate + " " + reportingTimeStr));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            reportingDateTime = c.getTimeInMillis();

            // Reporting after departure on the same date means departure is on the next day. For
            // example, reporting 23:30 and departure 00:45 on one dutyDate moves departure forward
            // 24 hours, to 75 minutes after reporting.
            while (reportingDateTime > departureDateTime) { //handle error time with date +1 day
                departureDateTime += AlarmManager.INTERVAL_DAY;
            }
        }

        // With isLongHaul set and no reporting time, reporting is placed briefingTimeInterval
        // minutes before departure. For example, 60 minutes before a 00:30 departure gives 23:30
        // on the previous day.
        if (isLongHaul && reportingTimeStr.equals("")) {
            reportingDateTime = departureDateTime - briefingTimeInterval * 60L * 1000L;
        }

        long pickupDateTime = 0;
        String pickupTimeStr = "";
        // Pickup is computed only when isLongHaul is set: pickupTimeInterval minutes before
        // reporting, stored both as epoch and as HHmm in the departure zone.
        if (isLongHaul) {
            pickupDateTime = reportingDateTime - pickupTimeInterval * 60L * 1000L;
            c.setTimeInMillis(pickupDateTime);
            pickupTimeStr = String.format("%tR", c).replace(":", "");
        }

        c.setTimeInMillis(reportingDateTime);
        SimpleDateFormat reportingFormat = new SimpleDateFormat("yyyy-MM-dd HHmm", java.util.Locale.ENGLISH);
        if (departureTz != null) {
            reportingFormat.setTimeZone(departureTz);
        }
        // The stored duty date is the reporting day in the departure zone, not dutyDate. The two
        // differ when reporting falls before midnight, as in the 23:30 example above.
        String reportingDate = reportingFormat.format(c.getTime()).split(" ")[0];

        long arrivalDateTime = 0;
        // Arrival uses the arrival airport's zone, or the device zone when the airport has none.
        c = new GregorianCalendar();
        SimpleDateFormat arrivalFormat = new SimpleDateFormat("yyyy-MM-dd HHmm", java.util.Locale.ENGLISH);
        if (arrivalTz != null) {
            c = new GregorianCalendar(arrivalTz);
            arrivalFormat.setTimeZone(arrivalTz);
        }
        if (!arrivalTimeStr.equals("")) {
            try {
                c.setTime(arrivalFormat.parse(dutyDate + " " + arrivalTimeStr));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            arrivalDateTime = c.getTimeInMillis();
            // The two loops leave arrival at most one day after departure and not before it. For
            // example, departure 22:00 and arrival 02:00 on the same dutyDate moves arrival
            // forward one day, giving 4 hours.
            while (arrivalDateTime < departureDateTime) { //handle error time with date +1 day
                arrivalDateTime += AlarmManager.INTERVAL_DAY;
            }
            while (arrivalDateTime - departureDateTime > AlarmManager.INTERVAL_DAY) { //handle error time with date -1 day
                arrivalDateTime -= AlarmManager.INTERVAL_DAY;
            }
        }

        long durationMillis = arrivalDateTime - departureDateTime;
        // Splits the flight time into whole hours and leftover minutes, each zero-padded below 10.
        // For example, 16,500,000 ms gives 4 h and 35 min, written as "04:35".
        int hours = (int)(durationMillis  / 1000 / 3600);
        int minutes = (int)((durationMillis  - hours * 3600 * 1000)  / 1000 / 60);
        String duration = (hours < 10? "0" + hours : hours) + ":" + (minutes < 10? "0" + minutes : minutes);

        c = departureTz == null? new GregorianCalendar() : new GregorianCalendar(departureTz);
        c.setTimeInMillis(reportingDateTime);
        // Reporting time in the departure zone, printed as weekday abbreviation, day/month
        // abbreviation, HH:MM and the duty code in upper case (%S). The city and time of each leg
        // that has a time are appended after it.
        String dutyDescription = String.format("%ta %td/%tb %tR %S", c, c, c, c, dutyCode);

        if(departureDateTime != 0) {
            c.setTimeInMillis(departureDateTime);
            dutyDescription += String.format(" %s %tR", departureCity, c);
        }

        if(arrivalDateTime != 0) {
            Calendar arrivalCal = arrivalTz == null? new GregorianCalendar() : new GregorianCalendar(arrivalTz);
            arrivalCal.setTimeInMillis(arrivalDateTime);
            dutyDescription += String.format(" - %s %tR", arrivalCity, arrivalCal);
        }

        // The range widens before the insert and whatever its result. Until some duty reaches this
        // line the values stay Long.MAX_VALUE and 0.
        storedFm = Math.min(storedFm, reportingDateTime);
        storedTo = Math.max(storedTo, reportingDateTime);
        return db.insertRoster(reportingDate, reportingTimeStr, departurePort, arrivalPort, departureTimeStr, arrivalTimeStr, pickupTimeStr, dutyCode, notes, arrivalCity,
                reportingDateTime, departureDateTime, arrivalDateTime, pickupDateTime, dutyDescription, departureTz_str, arrivalTz_str, duration,
                "", "CURRENT", "SYSTEM", Calendar.getInstance().getTimeInMillis(), Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Exposed to page script as window.RMJSInterface. Its annotated methods are called on the
     * WebView's bridge thread, so UI work is posted to the main thread.
     */
    public class RMJavaScriptInterface {
        Context wcontext;

        RMJavaScriptInterface(Context c) {
            wcontext = c;
        }

        /**
         * Posts to the main-thread handler because WebView.loadUrl must run on the UI thread; the
         * page's wave() function is then called.
         */
        @JavascriptInterface
        public void clickOnAndroid() {
            handler.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:wave()");
                }
            });
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(wcontext, toast, Toast.LENGTH_LONG).show();
        }

        /**
         * Parses first, which deletes and inserts rows, then overwrites myrmroster.htm in the app
         * directory with the raw HTML; a write failure is only printed. Any result of 0 or more
         * counts as a recognised schedule, so the follow-up work runs even when no duty was
         * stored; -1 shows the help dialog instead.
         */
        @JavascriptInterface
        public void getRosterJSI(final String rosterHtml) {
            final int importedNum = parseRoster(rosterHtml);
            try {
                String rosterFilePath = RMApplication.appDir.getAbsolutePath() + File.separator + "myrmroster.htm";
                OutputStreamWriter rosterWriter = new OutputStreamWriter(new FileOutputStream(rosterFilePath, false));
                rosterWriter.write(rosterHtml);
                rosterWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (importedNum >= 0) {
                // The alarm setup is queued from a separate thread so that the bridge call is not
                // held up.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(wcontext, RMSetupAlarmIntentService.class);
                        RMSetupAlarmIntentService.enqueueWork(wcontext, intent);
                    }
                });
                t.start();
                // Passes the range of reporting times stored by this activity so far.
                ExportCalendarJob.scheduleAutoExport(wcontext, storedFm, storedTo);

                AlertDialog.Builder alert = new AlertDialog.Builder(wcontext);
                alert.setCancelable(false);
                alert.setTitle("Import Duties");
                // The plural is used only above one, so 0 and 1 both read "duty".
                alert.setMessage(importedNum + " " + (importedNum > 1? "duties" : "duty") + " imported!");
                // OK clears the activity stack back to the roster list and closes this screen.
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(wcontext, RosterListActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                   }
                });

                runOnUiThread(new Runnable() { public void run() { alert.show(); } }); // dialogs belong to the UI thread, not the JavaBridge one
                // Widget updates also run on their own thread, apart from the bridge and UI
                // threads.
                new Thread(new Runnable() {
                    public void run() {
                        RMDutyInfoWidgetProvider.startUpdateService(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()));
                        RMDutyListWidgetProvider.refreshWidgets(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()));
                    }
                }).start();
            } else {
                // Shown when parseRoster returned -1, meaning the page was not the schedule report
                // or the report was not in local times.
                AlertDialog.Builder alert = new AlertDialog.Builder(wcontext).setTitle("Import Duties").setMessage("Please go to the duty schedule report page in Local times then import your duties from there. If you still experience a problem, please contact support@crewapp.example.").setCancelable(false);

                // Send writes the portal URL, the current URL, a blank line and the captured HTML
                // to a file in a .RM folder on external storage. It then attaches the file to an
                // email whose subject holds the "ars" preference and the app's version code. Any
                // failure is printed, and the dialog is dismissed either way.
                alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            File externalALCRMDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), ".RM");
                            if (!externalALCRMDir.exists()) {
                                externalALCRMDir.mkdirs();
                            }

                            dumpFilePath = externalALCRMDir.getAbsolutePath() + File.separator + "rmp.txt";
                            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(dumpFilePath, false));
                            osw.write(portalUrl + "\n" + currentUrl + "\n\n" + rosterHtml);
                            osw.close();

                            Uri uri = Uri.fromFile(new File(dumpFilePath));
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                            String airline = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("ars", "Airline");
                            RosterHelper.sendEmail(RMJavaScriptInterface.this.wcontext, new String[]{"support@crewapp.example"}, "Roster Format Review (" + airline + pInfo.versionCode + ")", "Failed to import roster, please review my roster format.", uri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        dialog.dismiss();
                    }
                });

                // Close leaves this screen without going back to the roster list.
                alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                runOnUiThread(new Runnable() { public void run() { alert.create().show(); } });
            }
        }
    }

    /**
     * Returns -1 when the page lacks a div.S3 heading of the form "PERSONAL CREW SCHEDULE FROM
     * dd/MM/yyyy TO dd/MM/yyyy" or lacks "All times in Local". Otherwise it returns the number of
     * duties stored. An exception ends the parse early but keeps the rows already written and
     * their count.
     */
    public int parseRoster(String rosterHtml) {
        int totalImported = 0;
        String dutyCode = "", dutyDate = "", reportingTime = "";
        String departureTime = "", arrivalTime = "";
        String departurePort = "", arrivalPort = "";
        String dutyNotes = "";

        // timePattern finds HH:MM anywhere in a cell. codePattern finds a run of 2 to 4 digits,
        // which separates flight numbers from named codes and airport codes.
        Pattern timePattern = Pattern.compile("\\d{2}:\\d{2}");
        Pattern codePattern = Pattern.compile("\\d{2,4}");

        // Jsoup would turn &nbsp; into a non-breaking space, which String.trim does not remove;
        // plain spaces let the cell texts trim to "".
        rosterHtml = rosterHtml.replaceAll("&nbsp;", " ");
        Element doc = Jsoup.parse(rosterHtml);
        if (doc.select("div.S3").first() == null) {
            return -1; //roster html parsing failed.
        }

        String importDateStr = doc.select("div.S3").first().text().trim();
        Matcher matcher = Pattern.compile("PERSONAL CREW SCHEDULE FROM (\\d{2}/\\d{2}/\\d{4}) TO (\\d{2}/\\d{2}/\\d{4})").matcher(importDateStr);
        if (!matcher.find() || !rosterHtml.contains("All times in Local")) { //only support local time
            return -1; //not the schedule in Local times: nothing imported
        }

        String fromDateStr = matcher.group(1);
        String toDateStr = matcher.group(2);
        try {
            // Both ends are parsed as UTC midnight, so stepping a whole day at a time never meets
            // a daylight-saving shift. A range FROM day 1 TO day 3 gives three rows, each starting
            // with its yyyy-MM-dd date.
            GregorianCalendar c = new GregorianCalendar();
            DateFormat gmtShortDateDateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN, java.util.Locale.ENGLISH);
            gmtShortDateDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            c.setTime(gmtShortDateDateFormat.parse(fromDateStr + " 00:00"));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 1);
            long dayMillis = c.getTimeInMillis();
            c.setTime(gmtShortDateDateFormat.parse(toDateStr + " 00:00"));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 1);
            long toDateMillis = c.getTimeInMillis();

            SimpleDateFormat gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH);
            gmtDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            List<List<String>> rows = new ArrayList<List<String>>();
            while (dayMillis <= toDateMillis) {
                List<String> row = new ArrayList<String>();
                c.setTimeInMillis(dayMillis);
                String gmtDate = gmtDateFormat.format(c.getTime());
                row.add(gmtDate);
                rows.add(row);
                dayMillis += AlarmManager.INTERVAL_DAY;
            }

            // The report shows days as columns, so in document order each table row holds one cell
            // per day followed by padding. Cells are dealt round-robin: cell k of a row goes to
            // day k.
            Elements cells = doc.select("div.S7, div.S9");
            Iterator<Element> iterator = cells.iterator();
            while (iterator.hasNext()) { //insert each td (column) to each row (day) in rows list
                int columnNum;
                for (columnNum = 0; columnNum < rows.size(); columnNum++) {
                    if (iterator.hasNext()) {
                        String text = iterator.next().text().trim();
                        // Drops 1-character cells, 2-character cells without two digits (so "12"
                        // stays and "A1" goes), and any cell holding both parentheses. A dropped
                        // cell still uses up its day's slot in that row.
                        if (!(text.length() == 1 || text.length() == 2 && !codePattern.matcher(text).find()) && !(text.contains("(") && text.contains(")"))) {
                            rows.get(columnNum).add(text);
                        }
                    } else {
                        break;
                    }
                }

                // Consumes the rest of the row's cells up to rowWidth; when there are rowWidth or
                // more days, nothing is skipped.
                while (columnNum < rowWidth) {
                    if (iterator.hasNext()) {
                        iterator.next();
                    } else {
                        break;
                    }

                    columnNum++;
                }
            }

            // Starts true and goes back to true after each stored duty. Named duties and later
            // flights of a day set it false. It is passed to insertDuty as isLongHaul, which turns
            // on the briefing-based reporting time and the pickup time.
            boolean blockPickup = true;
            int size = rows.size();
            for (int i = 0; i < size; i++) { //i is current date index
                List<String> row = trimTrailingEmpty(rows.get(i));

                if (i == 0) {
                    // Before anything from the first day is inserted, all stored duties from that
                    // date on are deleted, so a re-import replaces the range. This happens even if
                    // no duty is found afterwards.
                    db.deleteRosterWhere("duty_start_date>=?", new String[]{row.get(0)});
                }

                int rowSize = row.size();
                // Days holding only their date, or whose first cell is CRDO or AVLB, produce no
                // duty.
                if (rowSize != 1 && !row.get(1).equalsIgnoreCase("CRDO") && !row.get(1).equalsIgnoreCase("AVLB")) {
                    // Each pass reads a group of up to three cells (code, then reporting or start
                    // time, then departure time or port) and may consume more according to the
                    // case below. The loop's own j++ then skips one further cell.
                    for (int j = 1; j < rowSize; j++) { //j is current triple group index in each row (day)
                        String dutyCodeStr = "";
                        int afterCode = j + 1;
                        if (j < rowSize) {
                            dutyCodeStr = row.get(j);
                            j = afterCode;
                        }

                        int afterReporting = j + 1;
                        String dutyReportingTimeStr = "";
                        if (j < rowSize) {
                            dutyReportingTimeStr = row.get(j);
                            j = afterReporting;
                        }

                        int afterDeparture = j + 1;
                        String dutyDepartureStr = "";
                        if (j < rowSize) {
                            dutyDepartureStr = row.get(j);
                            j = afterDeparture;
                        }

                        // A code without digits is an airport, a named duty or empty. The listed
                        // named codes skip the airport lookup, and '*' is stripped before looking
                        // a code up.
                        Matcher codeMatcher = codePattern.matcher(dutyCodeStr);
                        if (!codeMatcher.find()) {
                            if (!dutyCodeStr.equals("")) {
                                Cursor airport = null;
                                if (!dutyCodeStr.equalsIgnoreCase("SBY") && !dutyCodeStr.equalsIgnoreCase("OFF") && !dutyCodeStr.equalsIgnoreCase("OFG")
                                        && !dutyCodeStr.equalsIgnoreCase("OFR") && !dutyCodeStr.equalsIgnoreCase("MED") && !dutyCodeStr.equalsIgnoreCase("PBS")
                                        && !dutyCodeStr.equalsIgnoreCase("PPC")) {
                                    airport = db.queryFirst("SELECT * FROM airport WHERE iata_code=?", new String[]{dutyCodeStr.replace("*", "")});
                                }

                                // An airport in the code slot completes a duty still pending from
                                // earlier groups: it becomes the arrival port and the next cell
                                // its time. j steps back one so that the third cell is read again
                                // as the start of the next group. dutyDate is not changed here.
                                if (airport != null) {
                                    airport.close();
                                    j -= 1;
                                    arrivalPort = dutyCodeStr;
                                    arrivalTime = dutyReportingTimeStr;
                                } else {
                                    // A named duty such as SBY: a start that is missing or not a
                                    // time becomes 00:00, as does "24:00", and the end defaults to
                                    // 23:59. The duty starts and ends at the base unless ports
                                    // follow.
                                    dutyDate = row.get(0);
                                    if (!timePattern.matcher(dutyReportingTimeStr).find()) {
                                        dutyReportingTimeStr = "00:00";
                                    }
                                    if (dutyReportingTimeStr.equals("24:00")) {
                                        dutyReportingTimeStr = "00:00";
                                    }
                                    arrivalTime = timePattern.matcher(dutyDepartureStr).find()? dutyDepartureStr : "23:59";
                                    arrivalPort = baseAirport;

                                    if (!dutyCodeStr.equalsIgnoreCase("PBS") && !dutyCodeStr.equalsIgnoreCase("PPC")) {
                                        // When the third cell and the next one are both three
                                        // characters long, they are read as departure and arrival
                                        // ports, followed by an arrival time.
                                        if (j < rowSize && !row.get(j).equals("") && dutyDepartureStr.length() == 3 && row.get(j).length() == 3) {
                                            arrivalPort = row.get(j); j++;
                                            arrivalTime = j < rowSize? row.get(j) : ""; j++;
                                            departurePort = dutyDepartureStr;
                                            departureTime = dutyReportingTimeStr;
                                            blockPickup = false;
                                        } else {
                                            departureTime = dutyReportingTimeStr;
                                            departurePort = arrivalPort;
                                            blockPickup = false;
                                        }
                                        dutyCode = dutyCodeStr;
                                    } else {
                                        // For PBS and PPC the times go into the notes, and each
                                        // further time cell that follows extends the arrival time.
                                        dutyNotes += dutyReportingTimeStr + " " + arrivalTime;
                                        while (j < rowSize && row.get(j) != "" && timePattern.matcher(row.get(j)).find()) {
                                            dutyNotes += " " + row.get(j);
                                            arrivalTime = row.get(j);
                                            j++;
                                        }
                                        departureTime = dutyReportingTimeStr;
                                        departurePort = arrivalPort;
                                        blockPickup = false;
                                        dutyCode = dutyCodeStr;
                                    }
                                }
                            }
                        } else {
                            dutyDate = row.get(0);
                            // j is three past the code cell here, so the flag is cleared only when
                            // the code sits at index 3 or later, that is, after the day's first
                            // group.
                            if (j > 5) {
                                blockPickup = false;
                            }

                            // With a time in the third cell the layout is code, reporting,
                            // departure time, departure port, arrival port, arrival time.
                            // Otherwise it is code, departure time, departure port, arrival port,
                            // arrival time, and reportingTime keeps its current value.
                            if (timePattern.matcher(dutyDepartureStr).find()) {
                                departureTime = dutyDepartureStr;
                                departurePort = j < rowSize?row.get(j) : ""; j++;
                                arrivalPort = j < rowSize?row.get(j) : ""; j++;
                                arrivalTime = j < rowSize?row.get(j) : ""; j++;
                                reportingTime = dutyReportingTimeStr;
                            } else {
                                arrivalPort = j < rowSize?row.get(j) : ""; j++;
                                arrivalTime = j < rowSize?row.get(j) : ""; j++;
                                departurePort = dutyDepartureStr;
                                departureTime = dutyReportingTimeStr;
                            }
                            dutyCode = dutyCodeStr;
                        }

                        // Stores only when a date, arrival port and arrival time are all known. If
                        // insertDuty returns 0, every field carries over to later groups, so a
                        // later group can still complete the duty, for example on the next day's
                        // row.
                        if (!dutyDate.equals("") && (!arrivalPort.equals("") && !arrivalTime.equals(""))) {
                            // A '*' on either port marks positioning as a passenger: the note is
                            // added, the code gains '*', and the ports are passed without it.
                            if (departurePort.contains("*") || arrivalPort.contains("*")) {
                                dutyNotes += " Deadhead duty";
                                dutyCode += "*";
                            }

                            long duty_id = insertDuty(dutyDate, dutyCode, departurePort.replace("*", ""), arrivalPort.replace("*", ""), reportingTime, departureTime, arrivalTime, dutyNotes.trim(), blockPickup);
                            if (duty_id > 0) {
                                totalImported++;
                                dutyCode = "";
                                dutyNotes = "";
                                departureTime = reportingTime = "";
                                departurePort = arrivalPort = arrivalTime = "";
                                blockPickup = true;
                            }
                        }

                        // A time cell right after the group is consumed, and dutyDate is cleared.
                        // No duty can then be stored until a code branch sets the date again.
                        if ((j < rowSize) && timePattern.matcher(row.get(j)).find()) {
                            j++;
                            dutyDate = "";
                        }
                    }
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return totalImported;
    }

    /**
     * onJsAlert confirms every page alert at once and shows nothing, so page scripts never block
     * waiting on a dialog.
     */
    private final class ProgressChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            result.confirm();
            return true;
        }

        /**
         * Both buttons are disabled on every progress report and re-enabled only when progress
         * reaches 100, according to the page that loaded.
         */
        @Override
        public void onProgressChanged(WebView view, int progress) {
            try {
                importButton.setEnabled(false);
                nextButton.setEnabled(false);

                activity.findViewById(R.id.loadingIndicator).setVisibility(View.VISIBLE);
                if (progress == 100) {
                    activity.findViewById(R.id.loadingIndicator).setVisibility(View.GONE);
                    currentUrl = webView.getUrl();
                    if (currentUrl != null ) {
                        // While loginPageMarker is still "", every URL contains it, so no reset
                        // happens before the first automatic login. After that, any page other
                        // than the login page resets the count.
                        if (!currentUrl.contains(loginPageMarker)) {
                            loginAttempts = 0;
                        }

                        if (pageIndex == 0) {
                            // On the first step, the login page (but not its /verify variant) gets
                            // the stored credentials filled in and submitted, at most three times
                            // in a row, so failing credentials do not loop forever.
                            if (currentUrl.contains("/wtouch.exe/index") && !currentUrl.contains("/verify") && loginAttempts < 3) {
                                loginPageMarker = "/wtouch.exe/index";
                                loginAttempts++;
                                // credentials are quoted as JS string literals
                                webView.loadUrl("javascript:document.getElementById('Id').value=" + JSONObject.quote(username) + "; document.getElementById('Pass').value=" + JSONObject.quote(password) + "; document.getElementById('login_button').click();", extraHeaders);
                            } else if (currentUrl.contains("/wtouch/perinfo.exe/index")) {
                                nextButton.setEnabled(true);
                            }
                        } else {
                            nextButton.setEnabled(true);
                        }
                    } else {
                        nextButton.setEnabled(true);
                    }

                    // Once every queued step has been issued, both Import and Next stay enabled.
                    if (pageIndex >= pageUrls.size()) {
                        importButton.setEnabled(true);
                        nextButton.setEnabled(true);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private class RosterWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String sourceHtml = "<html><body>";
            switch (errorCode) {
                case ERROR_AUTHENTICATION:
                    sourceHtml += "User authentication failed on server";
                    break;
                case ERROR_BAD_URL:
                    sourceHtml += "    Malformed URL  ";
                    break;
                case ERROR_CONNECT:
                    sourceHtml += "Failed to connect to the server";
                    break;
                case ERROR_HOST_LOOKUP:
                    sourceHtml += "Server or proxy hostname lookup failed ";
                    break;
                case ERROR_PROXY_AUTHENTICATION:
                    sourceHtml += "User authentication failed on proxy ";
                    break;
                case ERROR_TIMEOUT:
                    sourceHtml += "Connection timed out";
                    break;
                default:
                    sourceHtml += "Unknown";
                    break;
            }

            sourceHtml += "</body></html>";
            view.loadDataWithBaseURL("", sourceHtml, MIME_TYPE_HTML, ENCODING_UTF8, "");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load, and the page stays unloaded.
            handler.cancel();
        }

        /**
         * Returning true in both branches means the WebView never follows a link by itself. Portal
         * pages are reloaded here with extraHeaders; anything else goes to an ACTION_VIEW intent.
         */
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url) {
            // pages of other sites would reach the bridge: they open in the browser
            if (!RosterHelper.isPortalPage(portalUrl, url)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            view.loadUrl(url, extraHeaders);
            return true;
        }
    }

    @Override
    public void finish() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The window feature must be requested before content is added, and the theme applied
            // before super.onCreate, hence this order.
            getWindow().requestFeature(Window.FEATURE_PROGRESS);
            RosterHelper.applyTheme(this);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.roster_import);
            setTitle(R.string.import_duties);

            // Opened here and closed in onDestroy; parseRoster and insertDuty rely on it being
            // open.
            db = new RosterDatabaseAdapter(this);
            db.open();

            if (!RosterHelper.isNetworkConnected(getApplicationContext())) {
                Toast.makeText(getApplicationContext(), "Internet is not available to retrieve Roster", Toast.LENGTH_LONG).show();
                finish();
            } else {
                setupViews();
                // A recreated activity reopens the page saved in onSaveInstanceState; a new one
                // gets "".
                String urlToLoad = savedInstanceState == null? "" : (String) savedInstanceState.getSerializable("currentUrl");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                baseAirport = prefs.getString("baseAirport", "");
                if (baseAirport == null) {
                    baseAirport = "";
                }

                portalUrl = prefs.getString("portalUrl", "").trim();
                if (!portalUrl.toLowerCase().contains("http")) {
                    portalUrl = "https://" + portalUrl;
                }

                if (urlToLoad.trim().equals("")) {
                    urlToLoad = (portalUrl + "/wtouch/wtouch.exe/index").replace("//wtouch", "/wtouch");
                }

                username = prefs.getString("username", "");
                password = prefs.getString("password", "");
                pageIndex = 0;

                AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle("Import Duties").setMessage("Please login to your account, and use the NEXT button to get to your schedule detail report in Local times, then press the Import Duties button to import your flight duties.").setCancelable(false);
                alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });
                alert.create().show();

                if (!urlToLoad.trim().equals("")) {
                    // Next replays these four steps in order: open the personal info page, run its
                    // DoSubmitScr('1B') if the page defines it, open the oper page, then set
                    // times_format to 1 and submit the form.
                    pageUrls.add((portalUrl + "/wtouch/perinfo.exe/index").replace("//wtouch", "/wtouch"));
                    pageUrls.add("javascript:if (typeof DoSubmitScr == 'function') DoSubmitScr('1B');");
                    pageUrls.add((portalUrl + "/wtouch/perinfo.exe/oper").replace("//wtouch", "/wtouch"));
                    pageUrls.add("javascript:document.getElementsByName('times_format')[0].value = '1'; SendCurrForm(0);");

                    webView.loadUrl(urlToLoad, extraHeaders);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The item id is matched in onOptionsItemSelected to close the screen.
        MenuItem menuItem = menu.add(0, MENU_EXIT_ID, 0, R.string.exit);
        menuItem.setIcon(R.drawable.content_remove);
        MenuItemCompat.setShowAsAction(menuItem,  MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public void onDestroy() {
        // Releases the database opened in onCreate.
        if (db != null) {
            db.closeAll();
        }

        // Removes the dump file written by Send, so it does not outlive the screen.
        if (dumpFilePath != null && !dumpFilePath.equals("")) {
            File f = new File(dumpFilePath);
            if (f.exists()) {
                f.delete();
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView's history first and leaves the screen only when there is
        // no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The up button clears the stack back to the roster list, the same way as OK after an
            // import.
            case android.R.id.home:
                Intent intent = new Intent(getApplicationContext(), RosterListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                finish();

                return true;
            case MENU_EXIT_ID:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this value back to reopen the last finished page.
        outState.putSerializable("currentUrl", currentUrl);
    }

    private void setupViews() {
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // setupViews runs before onCreate loads any URL, so the buttons and listeners exist by the
        // time the chrome client first reports progress.
        webViewLayout = findViewById(R.id.webviewLL);
        webViewLayout.setVisibility(View.VISIBLE); 
        
        importButton = findViewById(R.id.buttonImport);
        importButton.setEnabled(false);

        importButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestRosterHtml();
            }
        });

        nextButton = findViewById(R.id.buttonNext);
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pressing Next after the last step moves back to the second-to-last one. With
                // four steps, index 4 becomes 2, so the oper page and the times_format submit run
                // again.
                if (pageIndex >= pageUrls.size()) {
                    pageIndex = pageUrls.size() - 2;
                }
                if (pageIndex < pageUrls.size()) {
                    webView.loadUrl(pageUrls.get(pageIndex++), extraHeaders);
                }
            }
        });

        webView = findViewById(R.id.webview);
        extraHeaders.put("X-Requested-With" , "com.android.chrome");

        WebSettings s = webView.getSettings();
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        // JavaScript must be on for the login autofill, the scripted steps and the bridge call;
        // LOAD_NO_CACHE makes every load fetch the report fresh.
        s.setJavaScriptEnabled(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(false);
        s.setAllowFileAccess(true);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The name must match the window.RMJSInterface used by requestRosterHtml.
        webView.addJavascriptInterface(new RMJavaScriptInterface(this), "RMJSInterface");
        webView.setWebChromeClient(new AIMSRosterImportActivity.ProgressChromeClient());
        webView.setWebViewClient(new RosterWebViewClient());
    }
}
