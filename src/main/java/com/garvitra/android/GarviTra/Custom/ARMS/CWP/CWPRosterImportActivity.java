/*
 * Drives a WebView through a crew web portal's login and roster page, scrapes the roster table
 * from the page HTML, and then does one of two things with each duty. In a normal import it stores
 * each duty in the local roster database; when launched with the CHECK_CHANGES cron action it
 * compares each duty with the stored rows instead. startLogin builds navigationUrls and loads the
 * first page, and RosterChromeClient watches each finished load to advance pageIndex, retrying the
 * login and default pages up to three times. importCurrentPage reads the body HTML and hands it to
 * getRosterJSI, which parses the rows and calls processDuty for each duty. The fields pageIndex,
 * extras, currentUrl and rosterFound tie these steps together, and onCreate must set dateFormat
 * and timeZoneMode before any parsing.
 */
package com.garvitra.android.GarviTra.Custom.ARMS.CWP;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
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
import android.os.Build;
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
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.garvitra.android.GarviTra.Activity.RMPreferenceActivity;
import com.garvitra.android.GarviTra.Activity.RosterListActivity;
import com.garvitra.android.GarviTra.Job.ExportCalendarJob;
import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.RMApplication;
import com.garvitra.android.GarviTra.RMMainActivity;
import com.garvitra.android.GarviTra.Service.RMSetupAlarmIntentService;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;
import com.garvitra.android.GarviTra.Utility.RosterHelper;
import com.garvitra.android.GarviTra.Widget.RMDutyInfoWidgetProvider;
import com.garvitra.android.GarviTra.Widget.RMDutyListWidgetProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class CWPRosterImportActivity extends AppCompatActivity {

    private static final String MIME_TYPE_HTML = "text/html";

    private static final String ENCODING_UTF8 = "UTF-8";

    private static final String WEB_VIEW_TAG = "RMWebView";

    private static final int MENU_EXIT = 1;

    /**
     * Five seconds between the roster page finishing its load in check mode and checkRosterPage
     * running, so a page postback can settle first.
     */
    private static final long REVISION_CHECK_DELAY = 5000L;

    private WebView webView;

    private Button importButton;

    private Button nextButton;

    private RosterDatabaseAdapter databaseAdapter;

    /**
     * Roster system code read from the ars preference in onCreate; it selects dateFormat and
     * timeZoneMode, and an empty value stops setup before anything loads.
     */
    private String ars;

    /**
     * One of BASE, UTC or LOCAL, chosen per roster system in onCreate. processDuty uses it to pick
     * the zone for reading start, pickup and landing texts, and the first-duty deletion uses it to
     * choose between UTC and the device zone.
     */
    private String timeZoneMode;

    /**
     * Index of the next navigationUrls entry to load: 0 and 1 mean navigation is under way and 2
     * means the roster URL was requested. 3 marks either that the one-time post-navigation step
     * has run or that a manual import started.
     */
    private int pageIndex;

    /**
     * Launch intent extras. When they are non-null with cron_action CHECK_CHANGES, the run
     * compares duties instead of storing them; setting the field to null turns the run into a
     * normal import.
     */
    private Bundle extras;

    private String portalUrl;

    private String username;

    private String password;

    private String baseAirport;

    /**
     * Shown by startLogin only in check mode. It is dismissed on a revision page and in
     * checkRosterPage, startImport, finish and onDestroy.
     */
    private ProgressDialog progressDialog;

    /**
     * SimpleDateFormat pattern for the roster's date and time texts, replaced per roster system in
     * onCreate. Any pattern without a year sends every parse through the nearest-year correction.
     */
    private String dateFormat = "ddMMyy HH:mm";

    final Context context = this;

    final Activity activity = this;

    /**
     * Created together with the activity on the main thread, so runnables posted from the
     * JavaScript bridge run on the UI thread, where WebView calls are allowed.
     */
    private Handler handler = new Handler();

    /**
     * Entry 0 is a javascript: URL that fills the login form and clicks its button; entry 1 is the
     * roster page URL. startLogin builds both.
     */
    final String[] navigationUrls = new String[2];

    /**
     * URL of the last load that reached 100 percent. It is checked for a revision page and written
     * into the diagnostic file.
     */
    private String currentUrl = "";

    /**
     * Path of the diagnostic file written by a Send button. onDestroy deletes the file when this
     * path is set.
     */
    private String rmpFilePath = "";

    /**
     * Set once the roster table is reached in check mode; the delayed check tests it so it does
     * not run again.
     */
    private boolean rosterFound = false;

    /**
     * Marker of the page being retried; retryCount counts tries for it. The count resets when a
     * loaded URL no longer contains the marker, so the same page is reloaded at most three times.
     */
    private String retryPath = "";

    private int retryCount = 0;

    // start times of the first and last duty the imports stored, for the calendar export
    private long storedFm = Long.MAX_VALUE, storedTo = 0;

    /**
     * Keeps portal navigation inside the WebView, replaces a failed load with a one-line error
     * page, and cancels loads that report a certificate error.
     */
    private class RosterWebViewClient extends WebViewClient {

        /**
         * Both branches return true, so the WebView never follows a link on its own. Portal links
         * are reloaded explicitly with loadUrl, and the chrome client then tracks them like any
         * other load.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // pages of other sites would reach the bridge: they open in the browser
            if (!RosterHelper.isPortalPage(portalUrl, url)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            view.loadUrl(url);
            return true;
        }

        /**
         * Maps the error code to a short message and loads it as the page body. Codes not listed
         * keep the text Unknown.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String summary = "Unknown";
            if (errorCode == WebViewClient.ERROR_AUTHENTICATION) summary = "User authentication failed on server";
            else if (errorCode == WebViewClient.ERROR_BAD_URL) summary = "    Malformed URL  ";
            else if (errorCode == WebViewClient.ERROR_CONNECT) summary = "Failed to connect to the server";
            else if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) summary = "Server or proxy hostname lookup failed ";
            else if (errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) summary = "User authentication failed on proxy ";
            else if (errorCode == WebViewClient.ERROR_TIMEOUT) summary = "Connection timed out";
            summary = "<html><body>" + summary + "</body></html>";
            view.loadDataWithBaseURL("", summary, MIME_TYPE_HTML, ENCODING_UTF8, "");
        }

        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel(); // Android's default implementation cancels the request
        }
    }

    /**
     * Runs the navigation sequence. On every progress step it disables both buttons; when a load
     * reaches 100, pageIndex and the URL decide which button to enable and which entry to load
     * next.
     */
    private final class RosterChromeClient extends WebChromeClient {

        /**
         * A normal run: startLogin loads the login page with pageIndex 0. At 100 the URL contains
         * /CWPLogin., so entry 0 runs the login script and pageIndex becomes 1. The post-login
         * default page then loads entry 1 and leaves pageIndex at 2. When the roster page
         * completes, pageIndex equals 2, is bumped to 3, and Import is enabled.
         */
        public void onProgressChanged(WebView view, int newProgress) {
            // disable import and next buttons
            importButton.setEnabled(false);
            nextButton.setEnabled(false);

            // activate and update progress indicators
            activity.setProgress(newProgress * 100);
            activity.findViewById(R.id.loadingIndicator).setVisibility(View.VISIBLE);

            if (newProgress == 100) {
                // deactivate progress indicators
                activity.findViewById(R.id.loadingIndicator).setVisibility(View.GONE);
                currentUrl = webView.getUrl();

                // With no URL available, the else branch below skips retries and revision
                // detection and simply enables both buttons.
                if (currentUrl != null) {
                    // reset retry count if next page is different from current page
                    if (!currentUrl.contains(retryPath)) {
                        retryCount = 0;
                    }

                    // if all navigation completed import button is enabled
                    if (pageIndex >= navigationUrls.length) {
                        importButton.setEnabled(true);

                        // run the change check only once after the last navigation step
                        if (pageIndex == navigationUrls.length) {
                            pageIndex++;

                            // run auto import if ready
                            if (extras != null && extras.getString("cron_action").equals("CHECK_CHANGES") && !rosterFound) {
                                // give extra delay before checking if roster is found (to give time on page postback)
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Re-checked when the timer fires, because the activity
                                        // may have closed or the roster may have been found during
                                        // the delay. TimerTask runs on the timer's own thread, so
                                        // the page work is posted back with runOnUiThread.
                                        if (!isFinishing() && !rosterFound) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    checkRosterPage();
                                                }
                                            });
                                        } else {
                                            cancel();
                                        }
                                    }
                                }, REVISION_CHECK_DELAY);
                            }
                        }
                        // Returning here leaves Next disabled, since every navigation entry has
                        // been used.
                        return;
                    }
                    // Reached only while entries remain, so the user can step with Next when none
                    // of the automatic steps below apply.
                    nextButton.setEnabled(true);

                    // retry navigation when page does not match next command
                    if (currentUrl.contains("/CWPLogin.") && retryCount < 3) {
                        retryPath = "/CWPLogin.";
                        retryCount++;
                        pageIndex = 0;

                        webView.loadUrl(navigationUrls[pageIndex++]);
                        return;
                    } else if (currentUrl.contains("CWP_Revision")) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        RosterHelper.showNotification(getApplicationContext(),
                                "Roster Revision",
                                "Please confirm your roster revision.",
                                new Intent(getApplicationContext(), RMMainActivity.class),
                                true, true);
                        return;
                    } else if (currentUrl.contains("/CWP_Default.") && retryCount < 3) {
                        retryPath = "/CWP_Default.";
                        retryCount++;
                        pageIndex = 1;

                        webView.loadUrl(navigationUrls[pageIndex++]);
                        return;
                    }

                    // import is only enabled on the roster page
                    if (!currentUrl.contains("/CWP_RosterTW.")) {
                        return;
                    }
                } else {
                    // No URL is known, so both Next and Import are enabled and the user is not
                    // locked out.
                    nextButton.setEnabled(true);
                }
                importButton.setEnabled(true);
            }
        }

        /**
         * The alert is confirmed at once and true is returned, so no dialog appears and page
         * scripts that alert continue without waiting for a tap.
         */
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            result.confirm();
            return true;
        }
    }

    public class RMJavaScriptInterface {

        Context context;

        RMJavaScriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
        }

        /**
         * Bridge calls arrive off the UI thread, so the call into the WebView is posted through
         * the activity's main-thread handler before it runs the page's wave function.
         */
        @JavascriptInterface
        public void clickOnAndroid() {
            handler.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:wave()");
                }
            });
        }

        private void send2Support(String pageContent) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                String companyName = getPackageName();
                String version = pInfo.versionName;

                String subject = "Error occurs while importing roster from " + companyName + " v" + version;
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, pageContent);

                emailIntent.setType("text/plain");
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Parses roster HTML and processes each duty row. A normal import deletes stored duties
         * from the first duty's date onward and inserts each row through processDuty. It then
         * schedules alarms, the calendar export and a widget refresh, and shows a count. Check
         * mode only compares rows and stops at the first mismatch. Any exception lands in the
         * final catch block, which offers to send the page for review.
         */
        public void getRosterJSI(String value) {
            String rosterData = value;

            try {
                // replace non-breaking spaces with normal spaces
                // replace <br> with a pipe character (|)
                rosterData = rosterData.replaceAll("&nbsp;", " ").replaceAll("<br>", " | ");

                // collapse double spaces
                while (rosterData.contains("  ")) {
                    // Each pass halves runs of spaces, so four spaces take two passes: 4 to 2,
                    // then 2 to 1.
                    rosterData = rosterData.replaceAll("  ", " ");
                }

                // The earlier replacement has already turned line breaks into ' | ' inside cell
                // text, so multi-line cells keep a visible separator once text() flattens them.
                Element htmlDoc = Jsoup.parse(rosterData);
                // Either table id is accepted, and only the first match is used. A page with
                // neither table means the user is not on the roster page.
                Element rosterRows = htmlDoc.select("table#_tabRoster, table#_tabPerm").first();

                if (rosterRows == null) {
                    // display error only in normal import
                    if (extras == null || !extras.getString("cron_action").equals("CHECK_CHANGES")) {
                        // In a normal import the user gets a dialog. Send writes the portal URL,
                        // the current URL and the cleaned page to a text file on external storage
                        // and mails it; Close ends the activity.
                        final String pageData = rosterData;
                        AlertDialog dialog = new AlertDialog.Builder(context)
                                .setTitle("Import Duties")
                                .setMessage("Please go to the duty schedule report page then import your duties from there. If you still experience a problem, please contact support@helpdesk.example.")
                                .setCancelable(false)
                                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            // If the folder or file cannot be created, the writer
                                            // throws, the catch below skips the mail, and the
                                            // dialog still closes.
                                            File dirFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), ".RM");

                                            if (!dirFile.exists()) {
                                                dirFile.mkdirs();
                                            }

                                            // Kept in the field so onDestroy can delete the file
                                            // when the activity ends.
                                            rmpFilePath = dirFile.getAbsolutePath() + File.separator + "rmp.txt";
                                            // Opened with append set to false, so each Send
                                            // overwrites the previous file.
                                            OutputStreamWriter rmpWriter =
                                                    new OutputStreamWriter(new FileOutputStream(rmpFilePath, false));
                                            rmpWriter.write(portalUrl + "\n" + currentUrl + "\n\n" + pageData);
                                            rmpWriter.close();

                                            // send roster format to support for review
                                            Uri rmpFileUri = Uri.fromFile(new File(rmpFilePath));

                                            // set email subject
                                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                                            SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                            // The ars setting and the app's version code are
                                            // joined with no separator between them inside the
                                            // parentheses.
                                            String subject = "Roster Format Review ("
                                                    + globalSettings.getString("ars", "Airline")
                                                    + pInfo.versionCode + ")";
                                            String text = "Failed to import roster, please review my roster format.";
                                            RosterHelper.sendEmail(context, new String[]{"support@helpdesk.example"}, subject, text, rmpFileUri);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                })
                                .create();
                        dialog.show();
                    } else {
                        // notify fetch failure
                        RosterHelper.showNotification(getApplicationContext(),
                                "Failed to fetch roster data",
                                "Please try executing Import Duties.",
                                new Intent(getApplicationContext(), RMMainActivity.class),
                                false, false);
                        finish();
                    }
                    return;
                }

                // yearNow feeds the year correction for patterns without a year, both here and in
                // processDuty.
                Calendar calendarNow = Calendar.getInstance();
                int yearNow = calendarNow.get(Calendar.YEAR);

                SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                // When set, a detected change triggers a full re-import instead of a notification.
                boolean autoUpdate = globalSettings.getBoolean("RC_autoUpdateRosterChanges", false);

                boolean notifAllDay = globalSettings.getBoolean("RC_notifAllDay", false);
                String notifStart = globalSettings.getString("RC_notifStart", "08:00").trim();
                String notifEnd = globalSettings.getString("RC_notifEnd", "22:00").trim();
                // Blank settings fall back to the defaults, so the split and parse below always
                // get an HH:mm text.
                if (notifStart.equals("")) notifStart = "08:00";
                if (notifEnd.equals("")) notifEnd = "22:00";

                boolean inNotifRange = false;

                // in range if time of day is between start and end time
                if (notifAllDay) {
                    inNotifRange = true;
                } else {
                    // Both bounds are built on today's date; only the hour and minute are set, and
                    // the seconds keep the current time's value.
                    int startHour = Integer.parseInt(notifStart.split(":")[0]);
                    int startMin = Integer.parseInt(notifStart.split(":")[1]);
                    Calendar minRange = new GregorianCalendar();
                    minRange.set(Calendar.HOUR_OF_DAY, startHour);
                    minRange.set(Calendar.MINUTE, startMin);

                    int endHour = Integer.parseInt(notifEnd.split(":")[0]);
                    int endMin = Integer.parseInt(notifEnd.split(":")[1]);
                    Calendar maxRange = new GregorianCalendar();
                    maxRange.set(Calendar.HOUR_OF_DAY, endHour);
                    maxRange.set(Calendar.MINUTE, endMin);

                    // possible if range for example from 22:00 to 5:00
                    if (maxRange.getTimeInMillis() <= minRange.getTimeInMillis()) {
                        // Worked cases for 22:00 to 05:00. At 23:00 the end moves to 05:00
                        // tomorrow, and 23:00 falls inside. At 03:00 the start moves to 22:00
                        // yesterday, and 03:00 falls inside. At 12:00 the end moves to tomorrow,
                        // but 12:00 is before 22:00, so it is outside.
                        if (System.currentTimeMillis() > maxRange.getTimeInMillis()) {
                            maxRange.setTimeInMillis(maxRange.getTimeInMillis() + AlarmManager.INTERVAL_DAY);
                        } else if (System.currentTimeMillis() < minRange.getTimeInMillis()) {
                            minRange.setTimeInMillis(minRange.getTimeInMillis() - AlarmManager.INTERVAL_DAY);
                        }
                    }

                    // Both ends of the range are inclusive. The result is passed only as the last
                    // argument of the change notification.
                    if (System.currentTimeMillis() >= minRange.getTimeInMillis()
                            && System.currentTimeMillis() <= maxRange.getTimeInMillis()) {
                        inNotifRange = true;
                    }
                }

                // A td cell in the header row tells the loop that each duty row starts with a link
                // column. The th cells give the column names that choose a layout.
                Element rosterHeader = rosterRows.select("tr.RosterHeader").first().select("td").first();
                Iterator<Element> dateColHeaders = rosterRows.select("tr.RosterHeader").first().select("th").iterator();

                // Only the first two header names matter. A first header of Date selects the dated
                // layout; Checkin as the second header there, or as the first header otherwise,
                // swaps the description and start columns.
                String dateColText = dateColHeaders.hasNext() ? dateColHeaders.next().text().trim() : "";
                String fltColText = dateColHeaders.hasNext() ? dateColHeaders.next().text().trim() : "";

                // lastDateText carries the date forward, so rows with a blank date cell belong to
                // the date above. resultCode keeps the last processDuty result, which the
                // check-mode exit reads after the loop.
                String lastDateText = "";
                long resultCode = 0L;
                int dutyCount = 0, successCount = 0;
                // Even and odd row classes together give the data rows in page order; any remarks
                // rows among them are skipped inside the loop.
                Elements dutyRows = rosterRows.select("tr.RosterEvenRow, tr.RosterOddRow");
                // A ListIterator is used so nextIndex can peek at the following row for remarks
                // without consuming it.
                ListIterator<Element> dutyRowIt = dutyRows.listIterator();

                while (dutyRowIt.hasNext()) {
                    Element dutyHtml = dutyRowIt.next();
                    // Remarks rows are skipped here; the linked duty above them reads them.
                    if (dutyHtml.select("table.TWBorderBottom").first() != null) {
                        // remarks table has TWBorderBottom table class element
                        continue;
                    } else if (!dutyHtml.select("td").iterator().hasNext()) {
                        // skip row if has no column
                        continue;
                    }

                    // a link in the first column marks a duty that is followed by a remarks row
                    Element flightUrl = null;
                    // Cells are consumed in order from one iterator, so each column read below
                    // shifts the meaning of every column after it.
                    Iterator<Element> dutyColIt = dutyHtml.select("td").iterator();

                    // The link column is consumed only when the header row has a td cell. Without
                    // one, the first cell is already the date or the description.
                    if (rosterHeader != null && dutyColIt.hasNext()) {
                        flightUrl = dutyColIt.next();
                    }

                    if (flightUrl != null) {
                        // Only a cell holding an anchor counts. flightUrl then points at the
                        // anchor, which later signals that a remarks row may follow.
                        if (flightUrl.select("a").first() != null) {
                            flightUrl = flightUrl.select("a").first();
                        } else {
                            flightUrl = null;
                        }
                    }

                    String dateDay = lastDateText;
                    // In the dated layout the date cell comes next. An empty date cell reuses the
                    // previous row's date; if no date has been seen yet either, the row is
                    // skipped.
                    if (dateColText.equalsIgnoreCase("Date")) {
                        dateDay = dutyColIt.hasNext() ? dutyColIt.next().text().trim() : "";
                        if (dateDay.equals("")) {
                            dateDay = lastDateText;
                        }

                        // Reached only while no date has been seen at all, so leading rows before
                        // the first dated row are dropped.
                        if (dateDay.equals("")) {
                            lastDateText = dateDay;
                            continue;
                        }
                    }

                    String dutyStartText = "";
                    String pickupTimeText = "";
                    String fromAirport = "";

                    String toAirport = "";
                    String landingText = "";
                    String endTimeText = "";
                    String dutyDesc = "";


                    // Dated layout: after the date come description and start, then pickup, from,
                    // to, landing and end. Each time text is prefixed with the date text and a
                    // space so that it matches dateFormat.
                    if (dateColText.equalsIgnoreCase("Date")) {
                        dutyDesc = dutyColIt.hasNext() ? dutyColIt.next().text().trim() : "";
                        String dutyStart = dutyColIt.hasNext() ? dutyColIt.next().text().trim() : "";

                        // with a Checkin header the first column holds the check-in time
                        if (fltColText.equalsIgnoreCase("Checkin")) {
                            // An empty start cell leaves dutyStartText empty, and processDuty then
                            // uses the pickup time as the start.
                            dutyStartText = !dutyDesc.equals("") ? dateDay + " " + dutyDesc : "";
                            dutyDesc = dutyStart;
                        } else {
                            dutyStartText = !dutyStart.equals("") ? dateDay + " " + dutyStart : "";
                        }

                        // The pickup text is always prefixed with the date, so in this layout it
                        // is non-empty even when its cell is blank.
                        pickupTimeText = dateDay + " " + (dutyColIt.hasNext() ? dutyColIt.next().text().trim() : "");
                        fromAirport = dutyColIt.hasNext() ? dutyColIt.next().text().trim() : "";
                        toAirport = dutyColIt.hasNext() ? dutyColIt.next().text().trim() : "";
                        // '(+1)' next-day markers are stripped here; processDuty rolls the arrival
                        // past the pickup instead. A landing of 01:30 after a 22:00 pickup on the
                        // same date text becomes 01:30 on the next day.
                        landingText = dateDay + " " + (dutyColIt.hasNext() ? dutyColIt.next().text().replace("(+1)", "").trim() : "");
                        endTimeText = dutyColIt.hasNext() ? dutyColIt.next().text().replace("(+1)", "").trim() : "";
                        // The end time only reaches the notes as Checkout text, so an empty cell
                        // leaves out the Checkout entry.
                        endTimeText = !endTimeText.equals("") ? dateDay + " " + endTimeText : "";

                        // Saved so the next row with a blank date cell inherits this date.
                        lastDateText = dateDay;
                    } else {
                        // Undated layout: the cells already hold full date-time texts. Description
                        // comes first and start second, unless the first header is Checkin, in
                        // which case they are swapped below.
                        dutyDesc = dutyColIt.hasNext() ? dutyColIt.next().text().trim() : "";
                        dutyStartText = dutyColIt.hasNext() ? dutyColIt.next().text().trim() : "";

                        // swap fltDesc and dutyStart if column header is checkin
                        if (dateColText.equalsIgnoreCase("Checkin")) {
                            String temp = dutyDesc;
                            dutyDesc = dutyStartText;
                            dutyStartText = temp;
                        }

                        pickupTimeText = dutyColIt.hasNext() ? dutyColIt.next().text().trim() : "";
                        fromAirport = dutyColIt.hasNext() ? dutyColIt.next().text().trim() : "";
                        toAirport = dutyColIt.hasNext() ? dutyColIt.next().text().trim() : "";
                        landingText = dutyColIt.hasNext() ? dutyColIt.next().text().trim() : "";
                        endTimeText = dutyColIt.hasNext() ? dutyColIt.next().text().trim() : "";
                    }

                    // These five trailing columns are read the same way in both layouts and only
                    // feed the notes text.
                    String acTypeText = dutyColIt.hasNext() ? dutyColIt.next().text().trim() : "";
                    String acVerText = dutyColIt.hasNext() ? dutyColIt.next().text().trim() : "";
                    String dutyDesigText = dutyColIt.hasNext() ? dutyColIt.next().text().trim() : "";
                    String asgnCatText = dutyColIt.hasNext() ? dutyColIt.next().text().trim() : "";
                    String leText = dutyColIt.hasNext() ? dutyColIt.next().text().trim() : "";

                    // if duty pickup time is found count as valid duty
                    if (!pickupTimeText.equals("")) {
                        dutyCount++;
                    }

                    // delete booked duties from the first duty on, but not in check change feature
                    if (dutyCount == 1 && !pickupTimeText.equals("")) {
                        // make sure cron check change feature does not delete booked duties
                        if (extras != null && extras.getString("cron_action").equals("CHECK_CHANGES")) {
                            rosterFound = true; // roster found
                        } else {
                            // remove booked duties
                            SimpleDateFormat sdf;
                            Calendar calendar;

                            // UTC rosters compute the deletion date in UTC; BASE and LOCAL rosters
                            // use the device zone. The deleted range therefore starts at the first
                            // duty's calendar date in that zone.
                            if (timeZoneMode.equalsIgnoreCase("UTC")) {
                                calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                                sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            } else {
                                calendar = new GregorianCalendar();
                                sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                            }

                            // The pickup is parsed here, not the start, so the deletion boundary
                            // follows the first duty's pickup date.
                            calendar.setTime(sdf.parse(pickupTimeText));

                            // Year correction for patterns without a year. The parsed year becomes
                            // the current year. If that lands more than 180 days ahead, it moves
                            // back a year; if more than 180 days behind, it moves forward. A duty
                            // late in the year, read early in the next year, is about 350 days
                            // ahead and moves back a year.
                            if (!dateFormat.contains("yy")) {
                                calendar.set(Calendar.YEAR, yearNow);

                                long calMillis = calendar.getTimeInMillis();
                                long currentMillis = System.currentTimeMillis();
                                // Hours are divided by 24 into whole days, truncating toward zero,
                                // so 4330 hours counts as 180 days and is not moved.
                                long timeDiff = (calMillis - currentMillis) / 1000L / 60L / 60L;

                                if (((int) (timeDiff / 24L)) > 180) {
                                    calendar.set(Calendar.YEAR, yearNow - 1);
                                } else if (((int) (timeDiff / 24L)) * -1 > 180) {
                                    calendar.set(Calendar.YEAR, yearNow + 1);
                                }
                            }

                            String pickupDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(calendar.getTime());
                            // Removes every stored duty dated on or after the first duty's date.
                            // yyyy-MM-dd text orders correctly when compared with >=. The rows
                            // inserted next replace the deleted ones, and earlier duties are kept.
                            databaseAdapter.deleteRosterWhere("duty_start_date>=?", new String[]{pickupDate});
                        }
                    }

                    // get additional remarks from the following row
                    String dutyRemarks = "";
                    Element remarksTable;
                    // A row with a link in its first cell takes the next row as its remarks table
                    // when that row holds one. The loop then skips it as a remarks row.
                    if (flightUrl != null && dutyRowIt.hasNext()
                            && (remarksTable = dutyRows.get(dutyRowIt.nextIndex()).select("table.TWBorderBottom").first()) != null) {
                        // the first cell of the title row is skipped, the second holds the remarks title
                        Iterator<Element> rRowColsIt = remarksTable.select("tr.bgDark").first().select("td").iterator();
                        if (rRowColsIt.hasNext()) {
                            rRowColsIt.next().text().trim();
                        }

                        if (rRowColsIt.hasNext()) {
                            dutyRemarks += rRowColsIt.next().text().trim() + "\n";
                        }

                        // add additional text to remarks string
                        for (Element remarkRow : remarksTable.select("tr.selectrow1, tr.selectrow0")) {
                            // Non-empty cells are joined with one trailing space each, and empty
                            // cells add nothing, so missing values leave no gaps.
                            for (Element remarkCol : remarkRow.select("td")) {
                                String cellText = remarkCol.text().trim();
                                dutyRemarks += (cellText.equals("") ? "" : cellText + " ");
                            }

                            // remove extra spaces and comma
                            dutyRemarks = dutyRemarks.replaceAll("  ", " ");
                            // For example, cells 'Hotel', ',' and 'Room 5' join to 'Hotel , Room 5
                            // ' and end as 'Hotel, Room 5' before the newline is added.
                            dutyRemarks = dutyRemarks.replaceAll(" , ", ", ").trim();
                            dutyRemarks += "\n";
                        }
                    }

                    // append Checkout information to notes if not empty
                    String dutyNotes = "";
                    // Notes are built as labelled parts separated by ' | ', such as 'Checkout:
                    // <end> | AcType: <type>', with any remarks on the lines after.
                    if (!endTimeText.equals("")) {
                        dutyNotes = "Checkout: " + endTimeText;
                    }

                    // append AcType information to notes if not empty
                    if (!acTypeText.equals("")) {
                        dutyNotes += (dutyNotes.equals("") ? "" : " | ") + "AcType: " + acTypeText;
                    }

                    // append AcVersion information to notes if not empty
                    if (!acVerText.equals("")) {
                        dutyNotes += (dutyNotes.equals("") ? "" : " | ") + "AcVersion: " + acVerText;
                    }

                    // append DutyDesig information to notes if not empty
                    if (!dutyDesigText.equals("")) {
                        dutyNotes += (dutyNotes.equals("") ? "" : " | ") + "DutyDesig: " + dutyDesigText;
                    }

                    // append AsgnCat information to notes if not empty
                    if (!asgnCatText.equals("")) {
                        dutyNotes += (dutyNotes.equals("") ? "" : " | ") + "AsgCat: " + asgnCatText;
                    }

                    // append LE information to notes if not empty
                    if (!leText.equals("")) {
                        dutyNotes += (dutyNotes.equals("") ? "" : " | ") + "LE: " + leText;
                    }

                    // add remarks text
                    if (!dutyRemarks.equals("")) {
                        dutyNotes = dutyNotes + "\n" + dutyRemarks;
                    }

                    // Trimming drops the leading newline when remarks are the only content.
                    dutyNotes = dutyNotes.trim();

                    // A positive result is counted as an imported duty. 0 means nothing was
                    // stored, or in check mode an unchanged duty. -1 means check mode found a
                    // change.
                    resultCode = processDuty(dutyStartText, dutyDesc, fromAirport, toAirport,
                            pickupTimeText, landingText, dutyNotes, yearNow);
                    // -1 means a change was detected while checking roster changes
                    if (resultCode != -1) {
                        // add imported duties in result
                        if (resultCode > 0) {
                            successCount++;
                        }
                    } else {
                        // The recursive call re-runs the whole page as a normal import because
                        // extras is now null. It deletes and re-inserts duties and shows its own
                        // result dialog. This outer call then breaks, counts no successes, and
                        // returns after saving the page.
                        if (autoUpdate) {
                            // import again for changes in background
                            extras = null;
                            getRosterJSI(rosterData);
                        } else {
                            // notify roster changes
                            RosterHelper.showNotification(getApplicationContext(),
                                    "Changes in " + dutyDesc + " " + pickupTimeText,
                                    "Please re-import duties.",
                                    new Intent(getApplicationContext(), RMMainActivity.class),
                                    true, inNotifRange);
                        }
                        // stop at the first detected change
                        break;
                    }
                }

                // save duties string data in app directory
                String stringPath = RMApplication.externalFilesDir.getAbsolutePath() + File.separator + "myrmroster.htm";
                // The raw page value, before the space and line-break cleanup, overwrites
                // myrmroster.htm on every run, check runs included.
                OutputStreamWriter stringWriter = new OutputStreamWriter(new FileOutputStream(stringPath, false));
                stringWriter.write(value);
                stringWriter.close();

                // Check mode ends here. It finishes only when the last result is 0, so a run that
                // found a change stays open behind its notification.
                if (extras != null && extras.getString("cron_action").equals("CHECK_CHANGES")) {
                    // if no change finish activity
                    if (resultCode == 0) {
                        finish();
                    }
                    return;
                } else if (successCount <= 0) {
                    return; // skip this if no duty data
                }

                // setup alarm on background
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // stop previous alarms and setup new one
                        Intent intent = new Intent(context, RMSetupAlarmIntentService.class);
                        RMSetupAlarmIntentService.enqueueWork(context, intent);
                    }
                }).start();
                // Reached only after at least one insert, so storedFm and storedTo hold the
                // earliest and latest duty start stored by this activity.
                ExportCalendarJob.scheduleAutoExport(context, storedFm, storedTo);

                // show import information in dialog box
                String message = successCount + " " + (successCount > 1 ? "duties" : "duty") + " imported!";
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
                builderSingle.setCancelable(false);
                builderSingle.setTitle("Import Duties");
                builderSingle.setMessage(message);
                // OK opens the roster list with CLEAR_TOP, which removes the activities above it,
                // then closes this screen.
                builderSingle.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // go to duties list
                        Intent intent = new Intent(context, RosterListActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
                builderSingle.show();

                // refresh widgets in background
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RMDutyInfoWidgetProvider.startUpdateService(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()));
                        RMDutyListWidgetProvider.refreshWidgets(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()));
                    }
                }).start();
            } catch (Exception ex) {
                // Any failure while parsing or storing lands here, such as a missing header row,
                // an unparsable first pickup or a failed file write. Rows deleted or inserted
                // before the failure stay that way.
                ex.printStackTrace();
                final String errMsg = ex.toString();
                final String pageData = rosterData; // copy for use in the listener

                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("Import Duties")
                        .setMessage("Roster data format cannot be recognised. Please go to the duty schedule report page then import your duties from there. If you still experience a problem, please contact support@helpdesk.example.")
                        .setCancelable(false)
                        .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    File dirFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), ".RM");

                                    if (!dirFile.exists()) {
                                        dirFile.mkdirs();
                                    }

                                    rmpFilePath = dirFile.getAbsolutePath() + File.separator + "rmp.txt";
                                    OutputStreamWriter rmpWriter =
                                            new OutputStreamWriter(new FileOutputStream(rmpFilePath, false));
                                    // Unlike the earlier dialog's file, this one also holds the
                                    // exception text between the URLs and the page.
                                    rmpWriter.write(portalUrl + "\n" + currentUrl + "\n\n" + errMsg + "\n\n" + pageData);
                                    rmpWriter.close();

                                    // send roster format to support for review
                                    Uri rmpFileUri = Uri.fromFile(new File(rmpFilePath));

                                    // set email subject
                                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                                    SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    String subject = "Roster Format Review ("
                                            + globalSettings.getString("ars", "Airline")
                                            + pInfo.versionCode + ")";
                                    String text = "Failed to import roster, please review my roster format.";
                                    RosterHelper.sendEmail(context, new String[]{"support@helpdesk.example"}, subject, text, rmpFileUri);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                        .create();
                dialog.show();
            }
        }


        /**
         * Turns one row's texts into timestamps and display fields. It reads pickup, start and
         * landing in the zone chosen by timeZoneMode and aligns start and arrival with the pickup.
         * It then derives briefing time, flying time and a summary line. Finally it looks for an
         * identical stored row in check mode, or inserts a new row and widens storedFm and
         * storedTo.
         */
        private long processDuty(String dutyStartText, String dutyDesc, String fromAirport, String toAirport,
                                 String pickupTimeText, String landingText, String remarks, int yearNow) {
            // check if has special interval for briefing/pickup time
            Cursor layoverCursor = databaseAdapter.queryFirst("SELECT * FROM layover WHERE lo_port=?", new String[]{fromAirport});
            int briefingTimeInterval = -1;
            int pickupTimeInterval = -1;

            // A null cursor leaves both intervals at -1. Otherwise the values are read from the
            // returned row and the cursor is closed.
            if (layoverCursor != null) {
                briefingTimeInterval = layoverCursor.getInt(layoverCursor.getColumnIndexOrThrow("lo_briefing_time_interval"));
                pickupTimeInterval = layoverCursor.getInt(layoverCursor.getColumnIndexOrThrow("lo_pickup_time_interval"));
                layoverCursor.close();
            }

            // get global briefing and pickup interval duration minute
            SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // the briefing interval settings are parsed but not used
            if (briefingTimeInterval == -1) {
                Integer.parseInt(globalSettings.getString("briefingTimeInterval", "60"));
                if (!baseAirport.equals("") && !fromAirport.equalsIgnoreCase(baseAirport)) {
                    Integer.parseInt(globalSettings.getString("briefingTimeInterval_layover", "60"));
                }
            }

            // Without a layover override, the layover setting replaces the base setting when a
            // base airport is set and the duty departs elsewhere. Both settings default to 60
            // minutes.
            if (pickupTimeInterval == -1) {
                pickupTimeInterval = Integer.parseInt(globalSettings.getString("pickupTimeInterval", "60"));
                if (!baseAirport.equals("") && !fromAirport.equalsIgnoreCase(baseAirport)) {
                    pickupTimeInterval = Integer.parseInt(globalSettings.getString("pickupTimeInterval_layover", "60"));
                }
            }

            String fromAirportName = "";
            String fromAirportTimezoneId = "";

            String toAirportName = "";
            String toAirportTimezoneId = "";

            // get airport name and timezone
            if (!fromAirport.equals("")) {
                // The city name and zone id come from the airport table by code. An unknown code
                // leaves both empty, which in LOCAL mode falls back to the device zone.
                Cursor fromAirportCursor = databaseAdapter.queryFirst("SELECT * FROM airport WHERE iata_code=?", new String[]{fromAirport});
                if (fromAirportCursor != null) {
                    // get airport name and timezone id
                    fromAirportName = fromAirportCursor.getString(fromAirportCursor.getColumnIndexOrThrow("city"));
                    fromAirportTimezoneId = RosterHelper.getTimezoneId(fromAirportCursor);
                    fromAirportCursor.close();
                }
            }

            if (!toAirport.equals("")) {
                Cursor toAirportCursor = databaseAdapter.queryFirst("SELECT * FROM airport WHERE iata_code=?", new String[]{toAirport});
                if (toAirportCursor != null) {
                    // get airport name and timezone id
                    toAirportName = toAirportCursor.getString(toAirportCursor.getColumnIndexOrThrow("city"));
                    toAirportTimezoneId = RosterHelper.getTimezoneId(toAirportCursor);
                    toAirportCursor.close();
                }
            } else {
                // With no destination, the arrival zone copies the departure zone.
                toAirportTimezoneId = fromAirportTimezoneId;
            }

            TimeZone dutyStartTimezone = null;
            TimeZone arrivalTimezone = null;

            // get duty start and arrival timezone
            if (timeZoneMode.equalsIgnoreCase("BASE")) {
                // BASE uses the saved base zone for both ends, or the device zone when none is
                // saved. UTC uses UTC for both ends, and LOCAL uses each airport's own zone. Any
                // other mode leaves both null, meaning the device zone.
                String baseAirportTimezoneId = globalSettings.getString("baseAirportTimezoneId", "");
                dutyStartTimezone = !baseAirportTimezoneId.equals("") ? TimeZone.getTimeZone(baseAirportTimezoneId) : null;
                arrivalTimezone = dutyStartTimezone;
            } else if (timeZoneMode.equalsIgnoreCase("UTC")) {
                dutyStartTimezone = TimeZone.getTimeZone("UTC");
                arrivalTimezone = TimeZone.getTimeZone("UTC");
            } else if (timeZoneMode.equalsIgnoreCase("LOCAL")) {
                dutyStartTimezone = fromAirportTimezoneId.equals("") ? null : TimeZone.getTimeZone(fromAirportTimezoneId);
                arrivalTimezone = toAirportTimezoneId.equals("") ? null : TimeZone.getTimeZone(toAirportTimezoneId);
            }

            // initialize date time format
            SimpleDateFormat sdfDateTime = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
            SimpleDateFormat sdfDateTimeHM = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

            // One calendar and both formatters share the start zone, so pickup and start texts are
            // read as wall-clock times there. For example, 10:00 in a zone two hours ahead of UTC
            // is 08:00 UTC.
            Calendar calendarDutyStart = (dutyStartTimezone == null) ? new GregorianCalendar() : new GregorianCalendar(dutyStartTimezone);
            sdfDateTime.setTimeZone(calendarDutyStart.getTimeZone());
            sdfDateTimeHM.setTimeZone(calendarDutyStart.getTimeZone());

            // get pickup time
            String pickupHHmm = "";
            long pickupTimeMillis = 0L;

            if (!pickupTimeText.equals("")) {
                try {
                    calendarDutyStart.setTime(sdfDateTime.parse(pickupTimeText));

                    // The same nearest-year correction as in getRosterJSI; the start and landing
                    // blocks below repeat it.
                    if (!dateFormat.contains("yy")) {
                        calendarDutyStart.set(Calendar.YEAR, yearNow);

                        long calMillis = calendarDutyStart.getTimeInMillis();
                        long currentMillis = System.currentTimeMillis();
                        long timeDiff = (calMillis - currentMillis) / 1000L / 60L / 60L;

                        if (((int) (timeDiff / 24L)) > 180) {
                            calendarDutyStart.set(Calendar.YEAR, yearNow - 1);
                        } else if (((int) (timeDiff / 24L)) * -1 > 180) {
                            calendarDutyStart.set(Calendar.YEAR, yearNow + 1);
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    return 0; // no duty without its departure time
                }
                pickupTimeMillis = calendarDutyStart.getTimeInMillis();
            }

            // pickupHHmm stays empty when there is no pickup text, so the stored pickup time text
            // is empty too.
            if (pickupTimeMillis != 0L) {
                calendarDutyStart.setTimeInMillis(pickupTimeMillis);
                pickupHHmm = sdfDateTimeHM.format(calendarDutyStart.getTime());
            }

            // get duty start time
            // without a duty start text the pickup time is used instead
            long dutyStartMillis = pickupTimeMillis;
            // A start that parses later than the pickup pushes the pickup forward whole days until
            // it is no earlier. Start 23:30 and pickup 00:15 on the same date move the pickup to
            // 00:15 on the next day.
            if (!dutyStartText.equals("")) {
                try {
                    calendarDutyStart.setTime(sdfDateTime.parse(dutyStartText));

                    if (!dateFormat.contains("yy")) {
                        calendarDutyStart.set(Calendar.YEAR, yearNow);

                        long calMillis = calendarDutyStart.getTimeInMillis();
                        long currentMillis = System.currentTimeMillis();
                        long timeDiff = (calMillis - currentMillis) / 1000L / 60L / 60L;

                        if (((int) (timeDiff / 24L)) > 180) {
                            calendarDutyStart.set(Calendar.YEAR, yearNow - 1);
                        } else if (((int) (timeDiff / 24L)) * -1 > 180) {
                            calendarDutyStart.set(Calendar.YEAR, yearNow + 1);
                        }
                    }
                } catch (ParseException e) {
                    // When a pickup was parsed and the start fails to parse, the calendar still
                    // holds the pickup, so dutyStartMillis equals the pickup.
                    e.printStackTrace();
                }
                dutyStartMillis = calendarDutyStart.getTimeInMillis();

                while (dutyStartMillis > pickupTimeMillis) {
                    pickupTimeMillis += AlarmManager.INTERVAL_DAY;
                }
            }

            // duty start minus the pickup interval
            long briefingTimeMillis = dutyStartMillis - (pickupTimeInterval * 60L * 1000L);

            // The briefing text is filled only for a sector between two different airports whose
            // start differs from the pickup. A 10:00 start with a 60-minute interval gives '0900'.
            // briefingTimeMillis is stored either way.
            String briefingTimeText = "";
            if (!toAirport.equals("") && !toAirport.equalsIgnoreCase(fromAirport) && dutyStartMillis != pickupTimeMillis) {
                calendarDutyStart.setTimeInMillis(briefingTimeMillis);
                briefingTimeText = String.format("%tR", calendarDutyStart).replace(":", "");
            }
            // The calendar is moved back to the start after the briefing step, before the start
            // date and time are formatted.
            calendarDutyStart.setTimeInMillis(dutyStartMillis);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
            // With no start zone the formatter keeps the device zone, which is also the zone the
            // calendar uses in that case.
            if (dutyStartTimezone != null) {
                sdf.setTimeZone(calendarDutyStart.getTimeZone());
            }

            // get duty start time
            String dutyStartDateTime = sdf.format(calendarDutyStart.getTime());
            // The date part is always stored; the time part is left empty when the row had no
            // start text of its own.
            String dutyDateText = dutyStartDateTime.split(" ")[0];
            String dutyTimeText = dutyStartText.equals("") ? "" : dutyStartDateTime.split(" ")[1];

            // get arrival time
            Calendar calendarArrival = (arrivalTimezone != null) ? new GregorianCalendar(arrivalTimezone) : calendarDutyStart;
            sdfDateTime.setTimeZone(calendarArrival.getTimeZone());
            sdfDateTimeHM.setTimeZone(calendarArrival.getTimeZone());

            // get arrival time millis
            long arrivalTimeMillis = 0L;
            if (!landingText.equals("")) {
                try {
                    calendarArrival.setTime(sdfDateTime.parse(landingText));

                    if (!dateFormat.contains("yy")) {
                        calendarArrival.set(Calendar.YEAR, yearNow);

                        long calMillis = calendarArrival.getTimeInMillis();
                        long currentMillis = System.currentTimeMillis();
                        long timeDiff = (calMillis - currentMillis) / 1000L / 60L / 60L;

                        if (((int) (timeDiff / 24L)) > 180) {
                            calendarArrival.set(Calendar.YEAR, yearNow - 1);
                        } else if (((int) (timeDiff / 24L)) * -1 > 180) {
                            calendarArrival.set(Calendar.YEAR, yearNow + 1);
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                arrivalTimeMillis = calendarArrival.getTimeInMillis();

                // The arrival is first pulled after the pickup, then held to at most one day after
                // it. Pickup 22:00 and landing 01:30 on the same date give 01:30 on the next day,
                // three and a half hours later.
                while (arrivalTimeMillis < pickupTimeMillis) {
                    arrivalTimeMillis += AlarmManager.INTERVAL_DAY;
                }

                // keep arrival within one day after the pickup time
                while (arrivalTimeMillis - pickupTimeMillis > AlarmManager.INTERVAL_DAY) {
                    arrivalTimeMillis -= AlarmManager.INTERVAL_DAY;
                }
            }

            String arrivalHHmm = "";
            // arrivalHHmm is formatted in the arrival zone, so in LOCAL mode a flight crossing
            // zones stores each end in its own local time.
            if (arrivalTimeMillis != 0L) {
                calendarArrival.setTimeInMillis(arrivalTimeMillis);
                arrivalHHmm = sdfDateTimeHM.format(calendarArrival.getTime());
            }

            // get flying time
            String flyingTimeText = "";
            // Flying time runs from pickup to arrival in whole hours and minutes, zero-padded:
            // 10:00 to 13:45 is 3 hours 45 minutes, giving '03:45'. Only sectors between two
            // different airports with an arrival after the pickup get one.
            if (!toAirport.equals("") && !toAirport.equalsIgnoreCase(fromAirport)
                    && arrivalTimeMillis > 0L && arrivalTimeMillis > pickupTimeMillis) {
                int hours = (int) ((arrivalTimeMillis - pickupTimeMillis) / 1000L / 60L / 60L);
                int minutes = (int) (((arrivalTimeMillis - pickupTimeMillis) - (hours * 60L * 60L * 1000L)) / 1000L / 60L);
                flyingTimeText = (hours < 10 ? "0" + hours : hours) + ":" + (minutes < 10 ? "0" + minutes : minutes);
            }

            // get information for summary field
            Calendar calCustom = (dutyStartTimezone == null) ? new GregorianCalendar() : new GregorianCalendar(dutyStartTimezone);
            // The summary starts with weekday, day/month, start time and the description, which %S
            // upper-cases. It reads like '<weekday> <dd>/<month> 07:30 AB123', with names in the
            // default locale.
            calCustom.setTimeInMillis(dutyStartMillis);
            String summary = String.format("%ta %td/%tb %tR %S", calCustom, calCustom, calCustom, calCustom, dutyDesc);

            // The departure city with the pickup time is appended when known, then the destination
            // city with the arrival time in the arrival zone, like ' <city> 08:00 - <city> 11:15'.
            if (pickupTimeMillis != 0L) {
                calCustom.setTimeInMillis(pickupTimeMillis);
                summary += String.format(" %s %tR", fromAirportName, calCustom);
            }

            if (arrivalTimeMillis != 0L) {
                Calendar calArrCustom = (arrivalTimezone == null) ? new GregorianCalendar() : new GregorianCalendar(arrivalTimezone);
                calArrCustom.setTimeInMillis(arrivalTimeMillis);
                summary += String.format(" - %s %tR", toAirportName, calArrCustom);
            }

            // mark summary times as UTC
            if (timeZoneMode.equalsIgnoreCase("UTC")) {
                summary += " (UTC time)";
            }

            // strip colons from the time texts
            String dutyStartTimeText = dutyTimeText.replace(":", "");
            String pickupTimeText2 = pickupHHmm.replace(":", "");
            String landingTimeText2 = arrivalHHmm.replace(":", "");

            // get duty check changes, not import new duty
            if (extras != null && extras.getString("cron_action").equals("CHECK_CHANGES")) {
                // add exact duty arguments in array
                List<String> arguments = new ArrayList<String>();
                // Check mode matches on description, both airports and the pickup timestamp, plus
                // the start and arrival timestamps when those settings are on. Any stored row
                // matching all of them counts as unchanged.
                arguments.add(dutyDesc);
                arguments.add(fromAirport);
                arguments.add(toAirport);
                arguments.add(pickupTimeMillis + "");

                // add duty start (report datetime) condition if exist
                boolean checkRpt = globalSettings.getBoolean("RC_checkRptTime", true);
                String dutyQuery = "SELECT * FROM roster WHERE activity=? AND sector_fm=? AND sector_to=? AND dep_timestamp=?";
                if (checkRpt) {
                    dutyQuery += " AND duty_start_timestamp=?";
                    arguments.add(dutyStartMillis + "");
                }

                // add arrival time condition if exist
                boolean checkArr = globalSettings.getBoolean("RC_checkArrTime", true);
                if (checkArr) {
                    dutyQuery += " AND arr_timestamp=?";
                    arguments.add(arrivalTimeMillis + "");
                }

                Cursor rosterRecord = databaseAdapter.queryFirst(dutyQuery, arguments.toArray(new String[arguments.size()]));

                // return -1 if duty not found to get new roster changes notification
                if (rosterRecord == null) {
                    return -1;
                } else {
                    rosterRecord.close();
                    return 0; // duty unchanged
                }
            }

            // Only inserts widen the range used by the calendar export; check runs have already
            // returned above.
            storedFm = Math.min(storedFm, dutyStartMillis);
            storedTo = Math.max(storedTo, dutyStartMillis);
            // Times are stored without colons, such as '1000'. Both trailing timestamps are the
            // current time.
            return databaseAdapter.insertRoster(dutyDateText, dutyStartTimeText, fromAirport, toAirport,
                    pickupTimeText2, landingTimeText2, briefingTimeText, dutyDesc, remarks, toAirportName,
                    dutyStartMillis, pickupTimeMillis, arrivalTimeMillis, briefingTimeMillis, summary,
                    fromAirportTimezoneId, toAirportTimezoneId, flyingTimeText, "", "CURRENT", "SYSTEM",
                    Calendar.getInstance().getTimeInMillis(),
                    Calendar.getInstance().getTimeInMillis());
        }
    }

    /**
     * Manual import, run from the Import button. Clearing CHECK_CHANGES extras makes getRosterJSI
     * store duties. pageIndex moves past the navigation entries, so later loads enable Import
     * without scheduling the one-time check.
     */
    private void startImport() {
        // dismiss progress dialog if shown
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // a manual import is not treated as a change check
        if (extras != null && extras.getString("cron_action").equals("CHECK_CHANGES")) {
            extras = null;
        }

        // import current page and reset index
        Toast.makeText(getApplicationContext(), "Please wait while importing your roster duties...", Toast.LENGTH_LONG).show();
        // navigationUrls.length + 1 is 3, which skips the equality test in onProgressChanged.
        pageIndex = navigationUrls.length + 1;
        importCurrentPage();
    }

    /**
     * Reads the body's inner HTML and passes it to getRosterJSI inside the evaluateJavascript
     * callback, which the WebView delivers on the UI thread.
     */
    private void importCurrentPage() {
        webView.evaluateJavascript("document.getElementsByTagName('body')[0].innerHTML", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (value == null) {
                    return;
                }
                try {
                    // evaluateJavascript returns its result as JSON, so a string arrives quoted
                    // and escaped; wrapping it in brackets and reading element 0 decodes it. A
                    // result of null is caught by isNull, and the import is skipped.
                    JSONArray result = new JSONArray("[" + value + "]");
                    if (!result.isNull(0)) {
                        // A fresh bridge instance is enough here, since getRosterJSI works on the
                        // activity's fields and not on the instance's own state.
                        new RMJavaScriptInterface(context).getRosterJSI(result.getString(0));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Binds both buttons and configures the WebView. startLogin calls it, so webView stays null
     * until the user or the timer starts the login. JavaScript must be on because navigation entry
     * 0 and the page read both run scripts.
     */
    private void initViews() {
        // Turns on the progress bar feature requested in onCreate.
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initialize import button
        importButton = findViewById(R.id.buttonImport);
        importButton.setEnabled(false);
        importButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startImport();
            }
        });


        // initialize next button
        nextButton = findViewById(R.id.buttonNext);
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Next loads the next entry and advances. Once pageIndex reaches 1, the length
                // minus one, Import is enabled too, though the next progress callback disables it
                // again until that load completes.
                if (pageIndex < navigationUrls.length) {
                    webView.loadUrl(navigationUrls[pageIndex++]);

                    // enable import button if roster page loaded
                    if (pageIndex >= (navigationUrls.length - 1)) {
                        importButton.setEnabled(true);
                    }
                }
            }
        });

        // get roster web view and initialize client
        webView = findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        // A fixed desktop user agent is sent instead of the WebView default.
        webSettings.setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setAllowFileAccess(true);
        // No caching, so every load fetches the live roster from the portal.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The bridge is registered under RMJSInterface before any page loads, so page scripts can
        // reach its annotated methods.
        webView.addJavascriptInterface(new RMJavaScriptInterface(this), "RMJSInterface");
        webView.setWebChromeClient(new RosterChromeClient());
        webView.setWebViewClient(new RosterWebViewClient());
    }

    // escape a value placed inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Sets up the views, chooses the first page and builds both navigation entries before loading.
     * Portal URLs containing /rmp- open directly with pageIndex 2, so their first completed load
     * is treated as the roster page.
     */
    private void startLogin() {
        // initialize view component
        initViews();
        pageIndex = 0;

        // skip the login steps when the portal URL points to an rmp- page
        if (portalUrl.contains("/rmp-")) {
            pageIndex = 2;
        }

        // show progress dialog while checking roster changes
        if (extras != null && extras.getString("cron_action").equals("CHECK_CHANGES")) {
            progressDialog = ProgressDialog.show(this, "Checking Roster Changes", "Please wait...");
            progressDialog.setCancelable(true);
        }

        // Entry 0 works on whatever page is current: it types both credentials into the form
        // fields and clicks the login button. onProgressChanged runs it when the login page
        // finishes.
        navigationUrls[0] = "javascript:document.getElementById('ctrlUserName').value='" + escapeJs(username) + "'; " +
                "document.getElementById('ctrlPassword').value='" + escapeJs(password) + "'; " +
                "document.getElementById('btnLogin').click();";

        // The roster page is addressed relative to the portal base and loaded as the second step,
        // from the default page.
        navigationUrls[1] = portalUrl + "/CWP_RosterTW.aspx";

        // open login page
        if (portalUrl.contains("/rmp-")) {
            webView.loadUrl(portalUrl);
        } else {
            webView.loadUrl(portalUrl + "/CWPLogin.aspx");
        }
    }

    /**
     * Runs five seconds after the roster page loads in check mode. Unless the page is a revision
     * page, it marks the roster found and reads the page; with extras still set, that compares
     * duties rather than storing them.
     */
    public void checkRosterPage() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (currentUrl == null || !currentUrl.contains("CWP_Revision")) {
            rosterFound = true;
            importCurrentPage();
        } else {
            // notify roster revision
            RosterHelper.showNotification(getApplicationContext(),
                    "Roster Revision",
                    "Please confirm your roster revision.",
                    new Intent(getApplicationContext(), RMMainActivity.class),
                    true, true);
        }
    }

    /**
     * Dismisses the progress dialog before the activity finishes, so it does not outlive the
     * window.
     */
    public void finish() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Window features must be requested before the content view is set, so the progress
            // feature comes first.
            getWindow().requestFeature(Window.FEATURE_PROGRESS);
            RosterHelper.applyTheme(this);

            super.onCreate(savedInstanceState);
            setContentView(R.layout.roster_import);
            setTitle(R.string.import_duties);

            // get ARS and setup date/time format
            SharedPreferences globalSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // An empty ars stops setup: the dialog leads to settings or closes the screen, and no
            // database adapter is opened.
            ars = globalSettings.getString("ars", "");

            // check if airline roster system had been selected
            if (ars.equals("")) {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("Airline Roster System")
                        .setMessage("Please specify your airline roster system in settings")
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // display preference activity
                                Intent i = new Intent(getApplicationContext(), RMPreferenceActivity.class);
                                startActivity(i);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel setup event and close this activity
                                finish();
                            }
                        })
                        .create();
                dialog.show();
                return;
            } else {
                // Systems not listed keep the field default ddMMyy HH:mm with BASE time. The EEE
                // ddMMM HH:mm pattern carries no year and relies on the year correction.
                timeZoneMode = "BASE"; // default value
                if (ars.equalsIgnoreCase("ALK")) {
                    dateFormat = "ddMMMyy HH:mm";
                    timeZoneMode = "LOCAL";
                } else if (ars.equalsIgnoreCase("AMC")) {
                    dateFormat = "EEE ddMMMyy HH:mm";
                } else if (ars.equalsIgnoreCase("ARG")) {
                    dateFormat = "EEE ddMMM HH:mm";
                    timeZoneMode = "LOCAL";
                } else if (ars.equalsIgnoreCase("ART")) {
                    dateFormat = "ddMMMyy HH:mm";
                    timeZoneMode = "UTC";
                } else if (ars.equalsIgnoreCase("AZU")) {
                    dateFormat = "ddMMMyy HH:mm";
                } else if (ars.equalsIgnoreCase("BKP")) {
                    dateFormat = "ddMMMyy HH:mm";
                    timeZoneMode = "LOCAL";
                } else if (ars.equalsIgnoreCase("CAW")) {
                    dateFormat = "ddMMMyy HH:mm";
                } else if (ars.equalsIgnoreCase("HFY")) {
                    dateFormat = "ddMMMyy HH:mm";
                    timeZoneMode = "UTC";
                } else if (ars.equalsIgnoreCase("JSA")) {
                    dateFormat = "ddMMMyy HH:mm";
                } else if (ars.equalsIgnoreCase("JST")) {
                    dateFormat = "ddMMMyy HH:mm";
                    timeZoneMode = "LOCAL";
                } else if (ars.equalsIgnoreCase("KAC")) {
                    dateFormat = "EEE ddMMMyy HH:mm";
                    timeZoneMode = "UTC";
                } else if (ars.equalsIgnoreCase("KQA")) {
                    dateFormat = "ddMMyy HH:mm";
                    timeZoneMode = "UTC";
                } else if (ars.equalsIgnoreCase("MAU")) {
                    dateFormat = "ddMMMyy HH:mm";
                    timeZoneMode = "LOCAL";
                } else if (ars.equalsIgnoreCase("MPH")) {
                    dateFormat = "ddMMMyy HH:mm";
                    timeZoneMode = "LOCAL";
                } else if (ars.equalsIgnoreCase("MON")) {
                    dateFormat = "ddMMMyy HH:mm";
                    timeZoneMode = "UTC";
                } else if (ars.equalsIgnoreCase("NAX")) {
                    dateFormat = "ddMMyy HH:mm";
                    timeZoneMode = "LOCAL";
                } else if (ars.equalsIgnoreCase("PRI")) {
                    dateFormat = "ddMMMyy HH:mm";
                    timeZoneMode = "UTC";
                } else if (ars.equalsIgnoreCase("RAM")) {
                    dateFormat = "ddMMyy HH:mm";
                    timeZoneMode = "UTC";
                } else if (ars.equalsIgnoreCase("REU")) {
                    dateFormat = "ddMMMyy HH:mm";
                    timeZoneMode = "LOCAL";
                } else if (ars.equalsIgnoreCase("TCX")) {
                    dateFormat = "EEE ddMMM HH:mm";
                    timeZoneMode = "UTC";
                } else if (ars.equalsIgnoreCase("TRA")) {
                    dateFormat = "ddMMMyy HH:mm";
                    timeZoneMode = "UTC";
                } else if (ars.equalsIgnoreCase("XLF")) {
                    // This pattern has a four-digit year, which still contains yy, so it skips the
                    // year correction.
                    dateFormat = "EEE, dd/MM/yyyy HH:mm";
                    timeZoneMode = "UTC";
                }
            }

            // open database adapter
            databaseAdapter = new RosterDatabaseAdapter(this);
            // Opened here and closed in onDestroy; the deletion, lookups and inserts in this class
            // all go through it.
            databaseAdapter.open();

            // check if extra bundle data sent to activity
            extras = getIntent().getExtras();

            // finish if there is no internet connection
            if (!RosterHelper.isNetworkConnected(getApplicationContext())) {
                // When the activity is started with extras and there is no network, it closes
                // without a toast; a start without extras shows one first.
                if (extras == null) {
                    // show no internet connection and finish activity
                    Toast.makeText(getApplicationContext(), "Internet is not available to retrieve Roster", Toast.LENGTH_LONG).show();
                }
                finish();
                return;
            }

            // get airline portal URL, username and password for login page
            portalUrl = globalSettings.getString("portalUrl", "").trim();
            username = globalSettings.getString("username", "");
            password = globalSettings.getString("password", "");

            // check if has username and password preference
            if (username.equals("") || password.equals("")) {
                Toast.makeText(getApplicationContext(), "Please set your Username and Password in settings", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // get default base airport as current airport
            baseAirport = globalSettings.getString("baseAirport", "");
            if (baseAirport == null) {
                baseAirport = "";
            }

            // Check mode asks first. Check starts now and Delay reschedules; with no answer, a
            // timer starts the login after ten seconds.
            if (extras != null && extras.getString("cron_action").equals("CHECK_CHANGES")) {
                final AlertDialog checkDialog = new AlertDialog.Builder(this)
                        .setTitle("Check Duties")
                        .setMessage("Checking roster changes will be started in next 10 seconds. Do you want to check now or delay for 10 minutes?")
                        .setCancelable(false)
                        .setPositiveButton("Check", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // start auto import of roster data
                                startLogin();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Delay", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                boolean autoCheckRosterChanges = settings.getBoolean("RC_autoCheckRosterChanges", false);
                                // Delay re-arms the repeating check only when automatic checks are
                                // enabled; either way the activity then closes.
                                if (autoCheckRosterChanges) {
                                    // get work mode
                                    SharedPreferences preferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                                    String workMode = preferences.getString("WORK_MODE", "OnDaysoff");
                                    // The interval depends on the saved work mode. '05:00' gives 5
                                    // * 60 + 0 = 300 minutes, or 18,000,000 ms, and '00:30' gives
                                    // 1,800,000 ms. A blank setting falls back to 12 hours.
                                    String checkInterval = "12:00";

                                    // check roster changes every x hours or minutes
                                    if (workMode.equalsIgnoreCase("OnDuty")) {
                                        checkInterval = settings.getString("RC_checkRosterChangesIntervalOnDuty", "00:30").trim();
                                    } else if (workMode.equalsIgnoreCase("OnLayover")) {
                                        checkInterval = settings.getString("RC_checkRosterChangesIntervalOnLayover", "05:00").trim();
                                    } else {
                                        checkInterval = settings.getString("RC_checkRosterChangesIntervalOnDaysoff", "12:00").trim();
                                    }
                                    if (checkInterval.equals("")) {
                                        checkInterval = "12:00";
                                    }

                                    int hoursInterval = Integer.parseInt(checkInterval.split(":")[0]);
                                    int minutesInterval = Integer.parseInt(checkInterval.split(":")[1]);

                                    // next check starts in 10 minutes
                                    long triggerAtMillis = System.currentTimeMillis() + (10 * 60 * 1000L);
                                    long intervalMillis = 0L;

                                    intervalMillis = hoursInterval * 60L;
                                    intervalMillis += minutesInterval;
                                    intervalMillis *= 60L * 1000L;

                                    // setup alarm manager
                                    Intent intent = new Intent(getApplicationContext(), CWPRosterCheckChangesReceiver.class);
                                    // Request code 0 and the same receiver intent match any
                                    // earlier PendingIntent made this way, so setRepeating
                                    // replaces that schedule rather than adding another.
                                    // FLAG_IMMUTABLE is added on Android M and later.
                                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent,
                                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                                                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                                                    PendingIntent.FLAG_UPDATE_CURRENT);
                                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, intervalMillis, pendingIntent);
                                }

                                // close this activity
                                finish();
                            }
                        })
                        .create();
                checkDialog.show();
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Only startLogin sets webView, so a non-null value means the user already
                        // pressed Check; the timer then stops, as it does when the activity is
                        // closing. Otherwise it runs the login on the UI thread and closes the
                        // dialog.
                        if (webView != null || isFinishing()) {
                            cancel();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // start auto import of roster data
                                    startLogin();
                                    checkDialog.dismiss();
                                }
                            });
                        }
                    }
                }, 10000L);
            } else {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("Import Duties")
                        .setMessage("You may use the Next button to do login and navigate to the current month schedule, press the Import Duties button to import the schedule displayed. ")
                        .setCancelable(false)
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // start auto login
                                startLogin();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel setup event and close this activity
                                finish();
                            }
                        })
                        .create();
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds a single Exit action, shown in the action bar when there is room.
        MenuItem exitMI = menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, R.string.exit);
        exitMI.setIcon(R.drawable.content_remove);
        MenuItemCompat.setShowAsAction(exitMI, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    /**
     * Closes the database, deletes the diagnostic file left by a Send and dismisses any dialog
     * before the normal teardown.
     */
    public void onDestroy() {
        if (databaseAdapter != null) {
            databaseAdapter.closeAll();
        }

        // delete temporary rmp file
        if (rmpFilePath != null && !rmpFilePath.equals("")) {
            File rmpFile = new File(rmpFilePath);
            if (rmpFile.exists()) {
                rmpFile.delete();
            }
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first; only when there is no history does the
        // key reach the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Up opens the roster list with CLEAR_TOP and closes this screen.
            case android.R.id.home:
                Intent rdAct = new Intent(getApplicationContext(), RosterListActivity.class);
                rdAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(rdAct);
                finish();
                return true;
            case MENU_EXIT:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the last loaded URL in the saved state under the key currentUrl.
        outState.putSerializable("currentUrl", currentUrl); // keep current URL value
    }
}
