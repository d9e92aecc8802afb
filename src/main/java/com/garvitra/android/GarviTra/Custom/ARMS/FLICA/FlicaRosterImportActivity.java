/*
 * Signs in to a crew web portal inside a WebView and reads the duty schedule page into the roster
 * database. Start-up checks settings and then calls startLogin, which fills the three-entry pages
 * array (login script, main menu, month schedule) and loads the portal. The user steps through
 * pages with Next. When the intent's "cron_action" extra is "CHECK_CHANGES" (check mode below),
 * ProgressWebChromeClient loads each page on a ten-second timer and then captures the HTML on its
 * own. The page's HTML reaches RMJavaScriptInterface.getRosterJSI, which walks the schedule tables
 * and passes each duty to processDuty. In normal mode processDuty stores the duty; in check mode
 * it compares the duty with stored rows and raises a change notification.
 */
package com.garvitra.android.GarviTra.Custom.ARMS.FLICA;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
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
import com.garvitra.android.GarviTra.RMMainActivity;
import com.garvitra.android.GarviTra.Service.RMSetupAlarmIntentService;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;
import com.garvitra.android.GarviTra.Utility.RosterHelper;
import com.garvitra.android.GarviTra.Widget.RMDutyInfoWidgetProvider;
import com.garvitra.android.GarviTra.Widget.RMDutyListWidgetProvider;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * State is kept in fields shared by the WebView callbacks, the timers and the JavaScript bridge.
 * navIndex, pages, extras and htmlCaptured decide what happens after each page load finishes.
 */
public class FlicaRosterImportActivity extends AppCompatActivity {

	private final static String LOG_TAG = "RMWebView";
	/**
	 * Sole custom options-menu id; onOptionsItemSelected matches on it to close the screen.
	 */
	private static final int MENU_EXIT_ID = Menu.FIRST;
	private final static String MIME_TYPE_HTML = "text/html";
	private final static String ENCODING_UTF8 = "UTF-8";
	/**
	 * Parse format for every date-time string built from the schedule, day, month letters,
	 * four-digit year and a four-digit time. processDuty also parses with it.
	 */
	private final static String DATE_PATTERN = "ddMMMyyyy HHmm";
	/**
	 * Delay between automated steps: 10,000 ms before each page load in check mode, before the
	 * automatic HTML capture, and before the automatic login when the check dialog gets no answer.
	 */
	private final static long CHECK_INTERVAL_MS = 10000;
			
	private RosterDatabaseAdapter database = null;
	private ProgressDialog progressDialog = null;

	private LinearLayout webViewContainer = null;
	private WebView webView = null;
	private Button importButton = null;
	private Button nextButton = null;
	
	/**
	 * Intent extras; a non-null value whose "cron_action" is "CHECK_CHANGES" selects check mode.
	 * triggerImport and the auto-update path set it to null, which switches later code to normal
	 * import.
	 */
	private Bundle extras = null;
	private Handler handler = new Handler();	
	
	private String portalUrl = null;
	private String username = null;
	private String password = null;	
	private String baseAirport = null;
	
	/**
	 * Lets the inner WebChromeClient set the title and find views without a qualified this.
	 */
	final Activity activity = this;
	/**
	 * Filled by startLogin: index 0 is the login script, 1 the main menu, 2 the current month's
	 * schedule.
	 */
	final String[] pages = new String[3];
	/**
	 * Index of the next entry of pages to load. It is set past the end (pages.length + 1) once an
	 * import has started, so the progress callback stops driving navigation.
	 */
	private int navIndex = 0;
	/**
	 * URL of the last fully loaded page; it goes into the support file written when parsing fails.
	 */
	private String currentUrl = "";
	/**
	 * Support file written by a Send button; onDestroy deletes it when non-empty.
	 */
	private String exportPath = "";
	// start times of the first and last duty the imports stored, for the calendar export
	private long storedFm = Long.MAX_VALUE, storedTo = 0;
	/**
	 * Set once the page HTML has been requested or a schedule day parsed in check mode, so the
	 * delayed capture timer does not fire a second capture.
	 */
	private boolean htmlCaptured = false;	
		
	/**
	 * Drives both manual and automatic navigation from page-load progress. Every progress step
	 * disables both buttons and shows the loading indicator, and only progress 100 decides the
	 * next step.
	 */
	private final class ProgressWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			importButton.setEnabled(false);
			nextButton.setEnabled(false);
			activity.setTitle("Loading...");
			activity.findViewById(R.id.loadingIndicator).setVisibility(View.VISIBLE);
			// At 100 the page is complete; all navigation decisions below run only then.
			if (progress == 100) {
				activity.setTitle(R.string.import_duties);
				activity.findViewById(R.id.loadingIndicator).setVisibility(View.GONE);
				currentUrl = webView.getUrl();
				// Checked only after the first load: if the portal lands straight on its main
				// menu, the session is already signed in. Index 2 then skips the login script and
				// the menu and goes to the schedule.
				if (navIndex == 0 && currentUrl != null && currentUrl.contains("mainmenu")) navIndex = 2;	
				// Index 1 means the login script has just run and the page it led to is showing.
				if (navIndex == 1) {
					final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					final String portalUrl = settings.getString("portalUrl", "").trim();
					final Pattern pattern = Pattern.compile("^http://([A-Za-z]+).flica.net"); 
					if (!pattern.matcher(portalUrl).find()) {
						final Matcher matcher = pattern.matcher(currentUrl);
						if (matcher.find()) {
							final String subdomain = matcher.group(1).trim();
							final SharedPreferences.Editor editor = settings.edit();
							final String newPortalUrl = portalUrl.replace("http://", "http://" + subdomain + ".");
							editor.putString("portalUrl", newPortalUrl);
							editor.commit();
							for (int i = 0; i < pages.length; i++) {
								pages[i] = pages[i].replace(portalUrl, newPortalUrl);
							}	
						}
					}
				}
				// Check mode: each finished page schedules the next one instead of waiting for the
				// Next button.
				if (extras != null && extras.getString("cron_action").equals("CHECK_CHANGES")) {
					if (navIndex < pages.length) {
						// The timer runs on its own thread, so the load is posted with
						// runOnUiThread because the WebView is used from the UI thread. navIndex
						// is checked again there because it may have moved during the ten-second
						// wait.
						new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								if (!isFinishing() && navIndex < pages.length) {
									runOnUiThread(new Runnable() {
									    @Override public void run() {
									    	if (navIndex < pages.length) {
									    		webView.loadUrl(pages[navIndex++]);	
									    	}
									    }
									});
								} else {
									cancel();
								}
							}
						}, CHECK_INTERVAL_MS);
					} else {
						// After the last page (schedule) has loaded, navIndex goes one past the
						// end, so later progress callbacks in check mode do nothing more.
						if (navIndex == pages.length) {
							navIndex++;
							importButton.setEnabled(true);
							// Ten seconds after the schedule loads, importPageHtml captures it,
							// unless a capture has already happened or the activity is finishing.
							if (!htmlCaptured) {
								new Timer().schedule(new TimerTask() {
									@Override
									public void run() {
										if (!isFinishing() && !htmlCaptured) {
											runOnUiThread(new Runnable() {
											    @Override public void run() {
											    	importPageHtml();
											    }
											});
										} else {
											cancel();
										}
									}
								}, CHECK_INTERVAL_MS);
							}
						}
					}
				} else {
					// Manual mode: Next is always offered, and Import only once the login page has
					// been passed.
					nextButton.setEnabled(true);
					if (navIndex > 0) {
						importButton.setEnabled(true);
					}
				}
			}
		}

		/**
		 * Page alerts are confirmed at once without showing a dialog, and returning true tells the
		 * WebView the alert was handled.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			result.confirm();
			return true;
		}
	}
	
	/**
	 * Keeps portal pages inside the WebView, sends other links to an external viewer, refuses
	 * pages with certificate errors and replaces failed pages with a short message.
	 */
	private class ImportWebViewClient extends WebViewClient {
		@Override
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
		 * Cancelling stops loading any page whose certificate fails validation.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			handler.cancel();
		}

		/**
		 * Maps the WebView error code to a message and shows it as the page content in place of
		 * the failed page.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			String message;
			switch (errorCode){
			case WebViewClient.ERROR_AUTHENTICATION:
				message = "User authentication failed on server";
				break;
			case WebViewClient.ERROR_CONNECT:
				message = "Failed to connect to the server";
				break;
			case WebViewClient.ERROR_PROXY_AUTHENTICATION:
				message = "User authentication failed on proxy ";		
				break;
			case WebViewClient.ERROR_TIMEOUT:
				message = "Connection timed out";
				break;
			case WebViewClient.ERROR_HOST_LOOKUP:
				message = "Server or proxy hostname lookup failed ";
				break;
			case WebViewClient.ERROR_BAD_URL:
				message = "    Malformed URL  ";
				break;
			default:
				message = "Unknown";
				break;
			}
			view.loadDataWithBaseURL("", "<html><body>" + message + "</body></html>", MIME_TYPE_HTML, ENCODING_UTF8, "");
		}
	}	
	
	/**
	 * Starts an import of whatever page is showing when the Import button is pressed.
	 */
	private void triggerImport() {
		if (progressDialog != null) progressDialog.dismiss();
		
		// Clearing extras makes getRosterJSI treat this as a normal import even if the screen was
		// opened in check mode.
		if (extras != null && extras.getString("cron_action").equals("CHECK_CHANGES")) {
			extras = null;
		}
		
		Toast.makeText(getApplicationContext(), "Please wait while importing your roster duties...", Toast.LENGTH_LONG).show();
		
		// Past the end of pages, so neither the progress callback nor the check timers load
		// another page.
		navIndex = pages.length + 1;
		// Sends the HTML to the bridge. If the page has an element with id "text", the body of its
		// embedded document is sent (innerHTML); otherwise the page's html element's inner HTML is
		// sent.
		webView.loadUrl("javascript:window.RMJSInterface.getRosterJSI(document.getElementById('text') != null? document.getElementById('text').contentWindow.document.body.innerHTML : document.getElementsByTagName('html')[0].innerHTML);");
	}
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	// Exceptions during start-up are printed and swallowed, leaving the activity open in
    	// whatever state it reached.
    	try {
	    	// The progress window feature is requested before super.onCreate and setContentView,
	    	// because window features must be requested before content is added.
	    	super.getWindow().requestFeature(Window.FEATURE_PROGRESS);
	    	
	    	RosterHelper.applyTheme(this);
	    	
			super.onCreate(savedInstanceState);
			setContentView(R.layout.roster_import);
			
	        setTitle(R.string.import_duties);
	        
	        database = new RosterDatabaseAdapter(this);
	       	database.open();
	       	
			extras = getIntent().getExtras();
	    	
	    	// Without network the screen closes; the toast is shown only for a user launch, since
	    	// a check-mode launch has extras.
	    	if (!RosterHelper.isNetworkConnected(getApplicationContext())) {
	    		if (extras == null) {
	    			Toast.makeText(getApplicationContext(), "Internet is not available to retrieve Roster", Toast.LENGTH_LONG).show();
	    		}
	    		finish();
				return;
			}
	    	
	    	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// A portal address, username and password are required; if any is empty, a toast asks
			// for it and the screen closes before any view is set up.
			portalUrl = settings.getString("portalUrl", "").trim();
			if (portalUrl.equals("")) {
				Toast.makeText(getApplicationContext(), "Please enter the crew portal address in settings", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			username = settings.getString("username", "");
			password = settings.getString("password", "");
			if (username.equals("") || password.equals("")) {
				Toast.makeText(getApplicationContext(), "Please set your crew portal Username and Password in settings", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// Base airport is used by processDuty to choose between home-base and layover briefing
			// and pickup intervals; an empty value means the home-base intervals are always used.
			this.baseAirport = settings.getString("baseAirport", "");
			if (this.baseAirport == null) this.baseAirport = "";
			
			// Check mode asks whether to check now. Delay re-arms the repeating check alarm to
			// start in ten minutes and closes the screen. With no answer, a timer starts the check
			// after ten seconds.
			if (extras != null && extras.getString("cron_action").equals("CHECK_CHANGES")) {
				AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("Check Duties")
				.setMessage("Checking roster changes will be started in next 10 seconds. Do you want to check now or delay for 10 minutes?")
				.setCancelable(false)
				.setPositiveButton("Check",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startLogin();
								dialog.dismiss();
							}
						})
				.setNegativeButton("Delay", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
					    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					    		// The alarm is re-armed only if automatic checking is enabled;
					    		// otherwise Delay just closes the screen.
					    		if (prefs.getBoolean("RC_autoCheckRosterChanges", false)) {
					    			SharedPreferences mysettings = getSharedPreferences("MyPreferences", MODE_PRIVATE);
					    	    	String workMode = mysettings.getString("WORK_MODE", "OnDaysoff");
					    	    	// The repeat interval is "hh:mm" chosen by the WORK_MODE
					    	    	// stored in "MyPreferences" (OnDuty, OnLayover or anything
					    	    	// else). A blank setting falls back to "12:00".
					    	    	String interval = "12:00";
					    	    	if (workMode.equalsIgnoreCase("OnDuty")) {
					            		interval = prefs.getString("RC_checkRosterChangesIntervalOnDuty", "00:30");
					            	} else if (workMode.equalsIgnoreCase("OnLayover")) {
					            		interval = prefs.getString("RC_checkRosterChangesIntervalOnLayover", "05:00");
					            	} else {
					            		interval = prefs.getString("RC_checkRosterChangesIntervalOnDaysoff", "12:00");
					            	}
					            	interval = interval.trim();
					            	if (interval.equals("")) interval = "12:00";
					            	// Example: "05:00" gives hour 5 and minute 0, so the repeat
					            	// interval below is (5*60+0)*60*1000 = 18,000,000 ms.
					            	int hour = Integer.parseInt(interval.split(":")[0]);
					            	int minute = Integer.parseInt(interval.split(":")[1]);
					        		
					            	// 10 * 60 * 1000 = 600,000 ms, so the first alarm fires ten
					            	// minutes from now.
					            	final long start = System.currentTimeMillis() + 10 * 60 * 1000;
					            	final Intent intent = new Intent(getApplicationContext(), FlicaRosterCheckChangesReceiver.class);
					            	// The same receiver intent and request code 0 identify the
					            	// same PendingIntent each time, so setRepeating replaces an
					            	// earlier alarm for it. FLAG_IMMUTABLE is added from API 23
					            	// on.
					            	final PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
					    			final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					    			am.setRepeating(AlarmManager.RTC_WAKEUP, start, (hour * 60 + minute) * 60L * 1000L, sender);	
					    		}
								finish();
							}
						})
				.create();
				
				dialog.show();
				
				// If webView is already set, Check was pressed and startLogin has run, so the
				// timer cancels itself. Otherwise it starts the login and dismisses the dialog on
				// the UI thread.
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						if (webView != null || isFinishing()) {
							cancel();
						} else {
							runOnUiThread(new Runnable() {
							    @Override public void run() {
							    	startLogin();
									dialog.dismiss();
							    }
							});
						}
					}
				}, CHECK_INTERVAL_MS);
			} else {		
				// Normal mode: the user confirms before the portal loads, and Cancel closes the
				// screen.
				new AlertDialog.Builder(this)
				.setTitle("Import Duties")
				.setMessage("You may use the Next button to do login and navigate to the current month schedule, press the Import Duties button to import the schedule displayed. You can select different month to import under the Schedules menu item.")
				.setCancelable(false)
				.setPositiveButton("Continue",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startLogin();
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).create().show();
			}
    	} catch(Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Called only from startLogin, so the WebView and buttons are set up only after a dialog is
     * answered or the check timer fires.
     */
    private void setupViews() {
    	getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
		webViewContainer = findViewById(R.id.webviewLL);
		webViewContainer.setVisibility(View.VISIBLE);
		

		importButton = findViewById(R.id.buttonImport);
		importButton.setEnabled(false);
		// Import and Next start disabled; the progress callback enables them once a page has fully
		// loaded.
		importButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				triggerImport();
			}
		});
		
		nextButton = findViewById(R.id.buttonNext);
		nextButton.setEnabled(false);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Loads the next page in order. After the schedule (index 2) has been loaded,
				// navIndex is reset to 1, so later presses cycle through menu and schedule and
				// never rerun the login script.
				if (navIndex < pages.length) {
					webView.loadUrl(pages[navIndex++]);
				}
				if (navIndex > 0) importButton.setEnabled(true);
				if (navIndex >= pages.length) navIndex = 1;
			}
		});
		
		webView = findViewById(R.id.webview);
		final WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		// The portal receives this desktop browser user agent instead of the WebView default.
		webSettings.setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
		// The WebView does not offer to store the form password.
		webSettings.setSavePassword(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setAllowFileAccess(true);
		// Pages are fetched from the network on every load, so a reload of the schedule reflects
		// current data.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Exposes the bridge to page scripts as window.RMJSInterface; the injected import scripts
		// call its getRosterJSI.
		webView.addJavascriptInterface(new RMJavaScriptInterface(this), "RMJSInterface");
		webView.setWebChromeClient(new ProgressWebChromeClient());
		webView.setWebViewClient(new ImportWebViewClient());
    }
    
    /**
     * Resets navigation, builds the three page URLs and loads the portal home. The progress
     * callback and Next button take over from there.
     */
    private void startLogin() {
    	setupViews();
    	
		navIndex = 0;
		// credentials are placed inside single-quoted JavaScript strings
		pages[0] = "javascript:if (document.forms['Logon'] != null) {var frm = document.forms['Logon'];frm.UserId.value='" + username.replace("\\", "\\\\").replace("'", "\\'") + "'; frm.Password.value='" + password.replace("\\", "\\\\").replace("'", "\\'") + "'; if (doLogon1()) frm.submit();}";
		final Calendar calendar = Calendar.getInstance();
		// Two-digit month followed by the two-digit year of the device's current date; this
		// BlockDate selects the current month's schedule.
		String monthyear = String.format(Locale.ENGLISH, "%tm%ty", calendar, calendar);
		pages[1] = portalUrl + "/online/mainmenu.cgi";
		pages[2] = portalUrl + "/full/scheduledetail.cgi?GO=1&BlockDate=" + monthyear;
		
		// In check mode a progress dialog covers the automatic run; importPageHtml or
		// triggerImport dismisses it.
		if (extras != null && extras.getString("cron_action").equals("CHECK_CHANGES")) {
			progressDialog = ProgressDialog.show(this, "Checking Roster Changes", "Please wait...");
			progressDialog.setCancelable(true);
		}
		
		webView.loadUrl(portalUrl);
    }
    
    /**
     * Captures the loaded page for parsing without user action (check mode). It sends outer HTML
     * of the embedded "text" document if present, else of the whole page.
     */
    public void importPageHtml() {
    	if (progressDialog != null) progressDialog.dismiss();
    	
		// Marked before the script runs, so the ten-second timer will not request a second
		// capture.
		htmlCaptured = true;
		webView.loadUrl("javascript:window.RMJSInterface.getRosterJSI(document.getElementById('text') != null? document.getElementById('text').contentWindow.document.getElementsByTagName('html')[0].outerHTML : document.getElementsByTagName('html')[0].outerHTML);");		
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem item = menu.add(0, MENU_EXIT_ID, 0, R.string.exit);
		item.setIcon(R.drawable.content_remove);
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }
	
	/**
	 * Closes the database, deletes any support file written by a Send button and dismisses a
	 * remaining progress dialog.
	 */
	@Override
	public void onDestroy() {
		if (database != null) database.closeAll();
		
		if (exportPath != null && !exportPath.equals("")) {
			File file = new File(exportPath);
			if (file.exists()) {
				file.delete();
			}
		}
		
		if (progressDialog != null) progressDialog.dismiss();
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and leaves the screen only when there is no
		// history.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case MENU_EXIT_ID:
    		if (progressDialog != null) progressDialog.dismiss();
    		finish();
    		return true;
    	// Up goes to the roster list; CLEAR_TOP reuses an existing list activity and removes
    	// screens above it.
    	case android.R.id.home:
            Intent intent = new Intent(getApplicationContext(), RosterListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            if (progressDialog != null) progressDialog.dismiss();
            finish();
            return true;
    	}
    	return super.onOptionsItemSelected(item);
    }
    
	public class RMJavaScriptInterface {

        Context context = null;
        
        /** Instantiate the interface and set the context */
        RMJavaScriptInterface(Context c) {
            context = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void clickOnAndroid() {
            // Posted through the activity's handler so the WebView call runs on the thread that
            // created the handler, not the bridge's calling thread.
            handler.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:wave()");
                }
            });
        }
        
        /**
         * Turns one duty's text fields into timestamps and display text. outTime, inTime and
         * rptTime are "ddMMMyyyy HHmm" strings, and flightTime is "hhmm". Normal mode: stores a
         * row and returns its id. Check mode: returns 0 for a matching or already-reported duty,
         * and -1 when no stored row matches.
         */
        private long processDuty(String dutyNo, String sector, String rptTime, String outTime, String inTime, String flightTime, String tblkTime, boolean dutyStart, String remark, String wordingNote) throws Exception {
        	String fm = "";
    		String to = "";
    		// A sector "AAA-BBB" gives departure and arrival ports; without a dash both stay
    		// empty, as for single duties.
    		if (sector.contains("-")) {
    			fm = sector.split("-")[0];
    			to = sector.split("-")[1];
    		}
    	    
    		long dutyStartMillis = 0;
    		long rptTimeMillis = 0;	
    		long inTimeMillis = 0;	
    		long puTimeMillis = 0;
    		
    		// -1 marks "not found". A layover row for the departure port supplies per-port
    		// briefing and pickup minutes; otherwise the settings below are used.
    		int rptTimeInterval = -1;
    		int pickupTimeInterval = -1;
    	    Cursor layovers = database.queryFirst("SELECT * FROM layover WHERE lo_port=?", new String[]{fm});
    	    if (layovers != null) {
    	    	rptTimeInterval = layovers.getInt(layovers.getColumnIndexOrThrow("lo_briefing_time_interval"));
    	    	pickupTimeInterval = layovers.getInt(layovers.getColumnIndexOrThrow("lo_pickup_time_interval"));
    	    	layovers.close();
    	    }
    		
    		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    		if (rptTimeInterval == -1) {
    			rptTimeInterval = Integer.parseInt(settings.getString("briefingTimeInterval", "60"));
    			// When a base airport is set and the duty departs elsewhere, the layover variants
    			// of the settings apply.
    			if (!baseAirport.equals("") && !fm.equalsIgnoreCase(baseAirport)) {
    				rptTimeInterval = Integer.parseInt(settings.getString("briefingTimeInterval_layover", "60"));
    			}
	    	}
	    	if (pickupTimeInterval == -1) {
	    		pickupTimeInterval = Integer.parseInt(settings.getString("pickupTimeInterval", "60"));
	    		if (!baseAirport.equals("") && !fm.equalsIgnoreCase(baseAirport)) {
	    			pickupTimeInterval = Integer.parseInt(settings.getString("pickupTimeInterval_layover", "60"));
	    		}
	    	}
	    	
			String city = "";
			String timezone = "";
			String arrivalTimezone = "";

			// Airport rows give the IANA zone used for departure times and, for the arrival port,
			// the city and arrival zone. Without an arrival port the arrival zone equals the
			// departure zone.
			if (!fm.equals("")) {
				final Cursor airports = database.queryFirst("SELECT * FROM airport WHERE iata_code=?", new String[]{fm});
				if (airports != null) {
					airports.getString(airports.getColumnIndexOrThrow("city"));
					timezone = RosterHelper.getTimezoneId(airports);								
					airports.close();
				}
			}
			
			if (!to.equals("")) {
				final Cursor airports = database.queryFirst("SELECT * FROM airport WHERE iata_code=?", new String[]{to});
				if (airports != null) {
					city = airports.getString(airports.getColumnIndexOrThrow("city"));
					arrivalTimezone = RosterHelper.getTimezoneId(airports);								
					airports.close();
				}
			} else {
				arrivalTimezone = timezone;
			}
			
			// An empty zone id gives null, and the calendars and formatters then stay in the
			// device's default zone.
			TimeZone tz = timezone.equals("")?null:TimeZone.getTimeZone(timezone);
		    TimeZone arrivalTz = arrivalTimezone.equals("")?null:TimeZone.getTimeZone(arrivalTimezone);

			Calendar cal = new GregorianCalendar();
	        DateFormat formatter = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);	        
    	    DateFormat timeFormat = new SimpleDateFormat("HHmm", Locale.ENGLISH);
						    
    	    if (tz != null) {
        	    cal = new GregorianCalendar(tz);
        	    timeFormat.setTimeZone(tz);
        	    formatter.setTimeZone(tz);
		    }        	    
    	    
    	    String dutyStartTime = "";
    	    
    	    // Departure time is parsed in the departure zone. dutyStartTime is reformatted as HHmm
    	    // in that zone.
    	    if (!outTime.equals("")) {
    	    	cal.setTime(formatter.parse(outTime));
    	    	dutyStartMillis = cal.getTimeInMillis();
    	    	cal.setTimeInMillis(dutyStartMillis);
    	    	dutyStartTime = timeFormat.format(cal.getTime());
    	    }
    	    
    	    // dutyStart is true only for the first leg of a duty day. Report time is then the
    	    // given report time, or departure minus the briefing interval: 60 minutes before
    	    // departure is 3,600,000 ms earlier. Other legs use the departure time.
    	    if (dutyStart) {
	    	    if (rptTime.equals("")) {
        	    	rptTimeMillis = cal.getTimeInMillis() - rptTimeInterval * 60L * 1000L;
        	    } else {    	    
	        	    // Report and departure are parsed on the same date, so a report after
	        	    // departure means departure is on the next day. Report 2330 with departure
	        	    // 0030 moves the departure forward 86,400,000 ms.
	        	    cal.setTime(formatter.parse(rptTime));
	        	    rptTimeMillis = cal.getTimeInMillis();
	        	    while (rptTimeMillis > dutyStartMillis) dutyStartMillis += AlarmManager.INTERVAL_DAY;
        	    }
    	    } else {
    	    	rptTimeMillis = dutyStartMillis;
    	    }

    	    // Pickup is the report time minus the pickup interval, e.g. 60 minutes gives 3,600,000
    	    // ms earlier.
    	    puTimeMillis = rptTimeMillis - pickupTimeInterval * 60L * 1000L;
    	    String puTimeStr = "";
    	    String rptTimeTxt = "";
    	    // Pickup text "PU:hhmm" is added only for a first leg whose ports differ; otherwise
    	    // the wording note alone is used.
    	    if (!to.equals("") && !to.equalsIgnoreCase(fm) && dutyStart) {
    	    	cal.setTimeInMillis(puTimeMillis);
        	    puTimeStr = String.format("%tR", cal).replace(":", "");
	    		rptTimeTxt = "PU:" + puTimeStr + " " + wordingNote;
	    	} else {
	    		rptTimeTxt = wordingNote;
	    	}
    	    
    	    cal.setTimeInMillis(rptTimeMillis);
    	    DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HHmm", Locale.ENGLISH);
    	    if (tz != null) {
    	    	dateTimeFormat.setTimeZone(tz);
    	    }
			// Roster date and time come from the report time in the departure zone. The time is
			// stored only for the first leg of a day.
			String dutyDate = dateTimeFormat.format(cal.getTime()).split(" ")[0];
			String dutyTime = "";
			
			if (dutyStart){
				dutyTime = dateTimeFormat.format(cal.getTime()).split(" ")[1];			
			}
			
			// New calendar and formatters so the arrival is read in the arrival zone, or the
			// default zone when unknown.
			cal = new GregorianCalendar();
	        formatter = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);	        
    	    timeFormat = new SimpleDateFormat("HHmm", Locale.ENGLISH);
    	    if (arrivalTz != null) {
    	    	cal = new GregorianCalendar(arrivalTz);
        	    timeFormat.setTimeZone(arrivalTz);
        	    formatter.setTimeZone(arrivalTz);
		    }        	 
    	 
    	    if (flightTime.length() == 4) {
    	    	// A four-digit flight time sets arrival from departure: "0230" adds
    	    	// (2*60+30)*60*1000 = 9,000,000 ms.
    	    	inTimeMillis = dutyStartMillis + (Integer.parseInt(flightTime.substring(0, 2)) * 60 + Integer.parseInt(flightTime.substring(2, 4))) * 60 * 1000;
        	} else if (!inTime.equals("")) {
        		// Otherwise the arrival string is parsed in the arrival zone and moved forward by
        		// whole days until it is not before departure.
        		cal.setTime(formatter.parse(inTime));
        		inTimeMillis = cal.getTimeInMillis();
        		while (inTimeMillis < dutyStartMillis) inTimeMillis += AlarmManager.INTERVAL_DAY;
        		// For a real sector with two different ports, the arrival is then pulled back
        		// until it is at most one day after departure.
        		if (!sector.equals("") && !to.equalsIgnoreCase(fm)) {
        			while (inTimeMillis - dutyStartMillis > AlarmManager.INTERVAL_DAY) inTimeMillis -= AlarmManager.INTERVAL_DAY;
	        	}
        	}
    	    
    	    String inTimeStr = "";
    	    // inTimeMillis stays 0 when neither flight time nor arrival time was given, and the
    	    // arrival time text then stays empty.
    	    if (inTimeMillis != 0) {
    	    	cal.setTimeInMillis(inTimeMillis);
    	    	inTimeStr = timeFormat.format(cal.getTime());
    	    }
    	    
    	    cal = new GregorianCalendar();
			String sectors = "";
			// Wording for a single duty (no sector): the upper-cased duty name with start and end
			// as day, month and time in the default zone, then the note. Legs use a two-letter
			// weekday, the day of month, the upper-cased number, the route, departure and arrival
			// times, and the note on a new tab-indented line.
			if (sector.equals("")) {
				cal.setTimeInMillis(dutyStartMillis);
				sectors = String.format("%S %td%tb %tR", dutyNo, cal, cal, cal);
				cal.setTimeInMillis(inTimeMillis);
				sectors += String.format(" %td%tb %tR", cal, cal, cal);
				sectors += " " + rptTimeTxt;
			} else {
				if (tz != null) {
					cal = new GregorianCalendar(tz);
				}
				cal.setTimeInMillis(dutyStartMillis);
				// "%ta" gives an abbreviated weekday such as "Mon", cut to "Mo".
				sectors = String.format("%ta", cal).substring(0, 2) + String.format(" %td %S %S-%S %S %S", cal, dutyNo, fm, to, dutyStartTime, inTimeStr);
				if (!rptTimeTxt.equals("")) sectors += "\n\t" + rptTimeTxt;
			}
					
		    sectors = sectors.trim();
		    dutyTime = dutyTime.replace(":", "");
		    puTimeStr = puTimeStr.replace(":", "");
		    dutyStartTime = dutyStartTime.replace(":", "");
		    inTimeStr = inTimeStr.replace(":", "");
		    long dutyId = 0;
		    // Check mode compares instead of storing. Duties whose report time has passed are
		    // ignored (0). The match needs activity, ports and departure timestamp, and, if
		    // enabled in settings, also report and arrival timestamps.
		    if (extras != null && extras.getString("cron_action").equals("CHECK_CHANGES")) {
		    	if (rptTimeMillis < System.currentTimeMillis()) return 0;
		    	final List<String> arguments = new ArrayList<String>();
		    	arguments.add(dutyNo);
		    	arguments.add(fm);
		    	arguments.add(to);
		    	arguments.add(String.valueOf(dutyStartMillis));
		    	
		    	final boolean checkRptTime = settings.getBoolean("RC_checkRptTime", false);
		    	
		    	String sql = "SELECT * FROM roster WHERE activity=? AND sector_fm=? AND sector_to=? AND dep_timestamp=?";
		    	if (checkRptTime) {
		    		sql += " AND duty_start_timestamp=?";
		    		arguments.add(String.valueOf(rptTimeMillis));
		    	}
		    	final boolean checkArrTime = settings.getBoolean("RC_checkArrTime", false);
		    	if (checkArrTime) {
		    		sql += " AND arr_timestamp=?";
		    		arguments.add(String.valueOf(inTimeMillis));
		    	}
		    	final Cursor duty = database.queryFirst(sql, arguments.toArray(new String[arguments.size()]));
		    	// Any difference in the compared fields leaves no row, and -1 tells the caller the
		    	// roster changed.
		    	if (duty == null) { // no matching duty stored
		    		return -1;
		    	}
		    	duty.close();
		    } else {
				// Earliest and latest report times stored in this import, passed to the calendar
				// export afterwards.
				storedFm = Math.min(storedFm, rptTimeMillis);
				storedTo = Math.max(storedTo, rptTimeMillis);
				// Rows are stored with status "CURRENT" and creator "SYSTEM". The deletion at the
				// start of the next import removes only rows with creator "SYSTEM".
				dutyId = database.insertRoster(dutyDate, dutyTime, fm, to, dutyStartTime, inTimeStr, puTimeStr, dutyNo, remark, city, rptTimeMillis, dutyStartMillis, inTimeMillis, puTimeMillis, sectors, timezone, arrivalTimezone, flightTime, tblkTime, "CURRENT", "SYSTEM", Calendar.getInstance().getTimeInMillis(), Calendar.getInstance().getTimeInMillis());
		    }
		    return dutyId;
        }
        
        /**
         * Opens a mail chooser with a subject holding the package name and version; failures are
         * printed and ignored.
         */
        private void send2Support(String message) {
        	try {
        		PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
        		String subject = "Error occurs while importing Flica roster from " + getPackageName() + " v" + pinfo.versionName;
        		Intent intent = new Intent(Intent.ACTION_SEND);
        		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@crewapp.example"});
        		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        		intent.putExtra(Intent.EXTRA_TEXT, message);
        		intent.setType("text/plain");
        		startActivity(Intent.createChooser(intent, "Send mail..."));
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        
		/**
		 * Receives page HTML from the injected scripts and parses it with Jsoup. Each schedule day
		 * goes to processDuty, and the import result or change notifications are shown at the end.
		 * Any exception shows a dialog offering to mail the HTML.
		 */
		@JavascriptInterface
		public void getRosterJSI(String html) {
			String optHtml = html;        		
			try {        			       			
    			// Non-breaking-space entities and strong tags are removed before parsing, so cell
    			// text compares directly, for example a status cell equal to "DD".
    			optHtml = optHtml.replaceAll("&nbsp;", "");
    			optHtml = optHtml.replaceAll("<strong>", "");
    			optHtml = optHtml.replaceAll("</strong>", "");
    			Element table = Jsoup.parse(optHtml).select("table[name=table4]").first();
    			// No schedule table: check mode posts a notification and closes, while normal mode
    			// offers to mail the page to support.
    			if (table == null) {
    				if (extras != null && extras.getString("cron_action").equals("CHECK_CHANGES")) {
    					RosterHelper.showNotification(getApplicationContext(), "Failed to fetch roster data", "Please try executing Import Duties.", new Intent(getApplicationContext(), RMMainActivity.class), false, false);
    					finish();
    				} else {
    					final String htmlString = optHtml;
    					new AlertDialog.Builder(context)
    					.setTitle("Import Duties")
    					.setMessage("Please go to the duty schedule report page then import your duties from there. If you still experience a problem, please contact support@crewapp.example.")
    					.setCancelable(false)
    					.setPositiveButton("Send", new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							try {
    								// Writes portal address, current URL and page HTML to a file
    								// in a ".RM" folder on external storage and attaches it to the
    								// mail. onDestroy deletes it.
    								final File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), ".RM");
    					            if (!root.exists()) {
    					                root.mkdirs();
    					            }

    					            exportPath = root.getAbsolutePath() + File.separator + "rmp.txt";
    					            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(exportPath, false));
    					            out.write(portalUrl + "\n" + currentUrl + "\n\n" + htmlString);
    					            out.close();
    					            Uri uri = Uri.fromFile(new File(exportPath));
    					            
    					            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
    					            String ars = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("ars", "Airline");
    					            RosterHelper.sendEmail(context, new String[]{"support@crewapp.example"}, "Roster Format Review (" + ars + pinfo.versionCode + ")", "Failed to import roster, please review my roster format.", uri);
    					        } catch (Exception e) {
    					        	e.printStackTrace();
    					        }
    					            
    							dialog.dismiss();
    						}
    					})
    					.setNegativeButton("Close",
    							new DialogInterface.OnClickListener() {
    								public void onClick(DialogInterface dialog, int which) {
    									finish();
    								}
    							})
    					.create()
    					.show();
        			}
    			} else {
    				final Pattern pattern = Pattern.compile("\\d{2}[A-Za-z]{3}\\d{4} \\d{4}");
    				final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    				// Auto-update re-imports on a detected change instead of notifying. The
    				// notification window limits the value passed to showNotification.
    				final boolean autoUpdate = settings.getBoolean("RC_autoUpdateRosterChanges", false);
    				final boolean notifyAllDay = settings.getBoolean("RC_notifAllDay", false);
    				String notifyStart = settings.getString("RC_notifStart", "08:00");
    				String notifyEnd = settings.getString("RC_notifEnd", "22:00");
    				if (notifyStart.equals("")) notifyStart = "08:00";
    				if (notifyEnd.equals("")) notifyEnd = "22:00";
    				
    				// whether the current time lies within the configured notification hours
    				boolean withinNotifyHours = true;
    				if (!notifyAllDay) {
    					Calendar notifyStartCal = new GregorianCalendar();
    					notifyStartCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(notifyStart.split(":")[0]));
    					notifyStartCal.set(Calendar.MINUTE, Integer.parseInt(notifyStart.split(":")[1]));
    					Calendar notifyEndCal = new GregorianCalendar();
    					notifyEndCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(notifyEnd.split(":")[0]));
    					notifyEndCal.set(Calendar.MINUTE, Integer.parseInt(notifyEnd.split(":")[1]));
    					// An end not after the start means the window crosses midnight. With
    					// 22:00–06:00: at 03:00 the start moves back a day, at 23:00 the end moves
    					// forward a day, and at 12:00 neither matches, so the time falls outside.
    					if (notifyEndCal.getTimeInMillis() <= notifyStartCal.getTimeInMillis()) {
    						if (System.currentTimeMillis() > notifyEndCal.getTimeInMillis()) {
    							notifyEndCal.setTimeInMillis(notifyEndCal.getTimeInMillis() + AlarmManager.INTERVAL_DAY);
    						} else if (System.currentTimeMillis() < notifyStartCal.getTimeInMillis()) {
    							notifyStartCal.setTimeInMillis(notifyStartCal.getTimeInMillis() - AlarmManager.INTERVAL_DAY);
    						}
    					}
    					withinNotifyHours = System.currentTimeMillis() >= notifyStartCal.getTimeInMillis() && System.currentTimeMillis() <= notifyEndCal.getTimeInMillis();
    				}
    				
    				// Inner tables of the schedule, excluding "headertable". Each day opens with a
    				// table whose first row holds the day header; a trip day is followed by a legs
    				// table and a notes table, which are taken from the same iterator.
    				final Iterator<Element> tables = table.select("tbody > tr > td > table:not([name=headertable])").iterator();
    				long resultCode = 0;
    				long lastDutyId = 0;
    				int dayCount = 0;
    				int total = 0;
    				// The label lets a detected change end the whole walk through the days at
    				// once.
    				lines:
    				while (tables.hasNext()) {
	    				Calendar calendar = new GregorianCalendar();
	    				int yStart = calendar.get(Calendar.YEAR);
	    				int mStart = calendar.get(Calendar.MONTH);
	    				
						// The first row is read as the day's header; its first cell ends in
						// "ddMMM".
						Iterator<Element> dayRows = tables.next().select("tr").iterator();
						Iterator<Element> headerCells = dayRows.next().select("td").iterator();
						String dayHeader = headerCells.hasNext()?headerCells.next().text().trim():"";
						
						String dateStr = "";
						// The last five characters of a header longer than six are the day and
						// month letters. The header is skipped unless those, with the current year
						// and " 0000", match the date pattern.
						if (dayHeader.length() > 6) {
							dateStr = dayHeader.substring(dayHeader.length() - 5, dayHeader.length());
						}
						Matcher matcher = pattern.matcher(dateStr + yStart + " 0000");
						if (dateStr.equals("") || !matcher.find()) continue;
						String month = dateStr.substring(2, 5);
						
						DateFormat formatter = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
						// Year inference: month indexes are zero-based. If today is month 11 and
						// the header is month 0, 11 − 0 = 11 > 6, so the next year is used. Month
						// 0 today with month 11 in the header uses the previous year.
						calendar.setTime(formatter.parse(dateStr + yStart + " 0000"));
						if (mStart - calendar.get(Calendar.MONTH) > 6) yStart++;
						else if (calendar.get(Calendar.MONTH) - mStart > 6) yStart--;
						calendar.set(Calendar.YEAR, yStart);
						long dateStartMillis = calendar.getTimeInMillis();

						// The first valid day starts the import. Normal mode deletes SYSTEM rows
						// dated on or after it, so re-imports replace them. Check mode marks the
						// HTML as captured.
						if (++dayCount == 1) {	    							
							if (extras != null && extras.getString("cron_action").equals("CHECK_CHANGES")) {
								htmlCaptured = true;
							} else {
								String dateStart = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(calendar.getTime());
								database.deleteRosterWhere("duty_start_date>=? AND created_by='SYSTEM'", new String[]{dateStart});
							}
						}

			        	// A header row with one cell marks a single duty; a second cell marks a
			        	// trip with legs.
			        	if (!headerCells.hasNext()) {
			        		// single duty: its details are in the third row
			        		dayRows.next().select("td").iterator();
			            	Iterator<Element> cells = dayRows.next().select("td").iterator();
			            	
			            	String route = cells.hasNext()?cells.next().text().trim():"";
			            	String depatureDate = cells.hasNext()?cells.next().text().trim():"";
							String depatureTime = cells.hasNext()?cells.next().text().trim().replace(":", ""):"";
							String arrivalDate = cells.hasNext()?cells.next().text().trim():"";
							String arrivalTime = cells.hasNext()?cells.next().text().trim().replace(":", ""):"";
							String remark = cells.hasNext()?cells.next().text().trim():"";
							
							// An arrival date earlier than the day's start belongs to the
							// following year, as for a duty crossing into January.
							String dutyDepStr = depatureDate + yStart + " " + depatureTime;
							String dutyArrStr = arrivalDate + yStart + " " + arrivalTime;
							calendar.setTime(formatter.parse(dutyArrStr));
							if (calendar.getTimeInMillis() < dateStartMillis) {
								yStart++;
								dutyArrStr = arrivalDate + yStart + " " + arrivalTime;
							}	
							
	    	    			// Single duties have no sector or report time and are not a duty
	    	    			// start, so processDuty uses the departure as the report time. The
	    	    			// remark is passed as the wording note.
	    	    			resultCode = processDuty(route, "", "", dutyDepStr, dutyArrStr, "", "", false, "", remark);
	    					// A change in check mode either re-runs this parse as a normal import
	    					// (extras cleared) or posts a notification. Either way the loop stops.
	    					// processDuty returns only 0 or -1 in check mode, so this call's total
	    					// stays 0 and only the nested run shows a result dialog.
	    					if (resultCode == -1) {
	    						if (autoUpdate) {
	    							extras = null;
	    							getRosterJSI(optHtml);
	    						} else {
	    							RosterHelper.showNotification(getApplicationContext(), "Changes in " + dayHeader, "Please re-import duties.", new Intent(getApplicationContext(), RMMainActivity.class), true, withinNotifyHours);
	    						}
	    						break lines;
	    					} else if (resultCode > 0) {
	    						total++;
	    						lastDutyId = resultCode;	  
	    					}
			            } else {
			            	// trip: the next two tables hold the legs and the trip notes
			            	headerCells.next();
			        		// The second header cell holds the trip status; "REPT: hhmm" in it
			        		// gives the report time for the first duty day.
			        		String dutyHeaderStatus = headerCells.hasNext()?headerCells.next().text().trim():"";
			        		Pattern reportPattern = Pattern.compile("REPT: (\\d{4})");
			        	   	Matcher reportMatcher = reportPattern.matcher(dutyHeaderStatus);
			        	   	String rptTime = reportMatcher.find() ? reportMatcher.group(1) : "";
			        	   	
			        	   	Element dutyTable = tables.hasNext() ? tables.next() : null;
			        	   	Element notesTable = tables.hasNext() ? tables.next() : null;
			            	
			            	// Notes are the texts of cells without colspan 7, joined with spaces,
			            	// and are appended to every leg's remark.
			            	Iterator<Element> noteCells = notesTable.select("td:not([colspan=7])").iterator();
			            	String notesText = "";
			            	while (noteCells.hasNext()) {
			            		notesText += noteCells.next().text().trim() + " ";
			            	}
			            	String notes = notesText.trim();
			            	
			            	// Each legs-table row is a leg, a "DD" row or a "D-END:" row. Rows
			            	// without a valid date, sector or arrival time are skipped.
			            	Iterator<Element> legRows = dutyTable.select("tr").iterator();
			            	String lastDutyDate = "";
			            	int rowCnt = 0;
							while (legRows.hasNext()) {
								rowCnt++;
								Iterator<Element> cells = legRows.next().select("td").iterator();
								String firstCell = cells.hasNext()?cells.next().text().trim():"";
								String dutyStatus = cells.hasNext()?cells.next().text().trim():"";
								if (dutyStatus.equalsIgnoreCase("DD")) continue;
				            	// A duty-end row carries the next report time for the following
				            	// duty day. In normal mode its text and up to two following cells
				            	// are appended to the wording and notes of the last stored duty.
				            	if (dutyStatus.contains("D-END:")) {
				            		Matcher dutyEndMatcher = reportPattern.matcher(dutyStatus);
				            		rptTime = dutyEndMatcher.find() ? dutyEndMatcher.group(1) : "";
				            		// append the duty end details to the last stored duty
				            		if (extras == null || !extras.getString("cron_action").equals("CHECK_CHANGES")) {
				            			if (lastDutyId > 0) {
				            				String remark = dutyStatus + (cells.hasNext()?"  " + cells.next().text().trim():"");
				            				remark += cells.hasNext()?"  " + cells.next().text().trim():"";
				            				Cursor duty = database.getRosterById(lastDutyId);
				            				ContentValues values = new ContentValues();
				            				values.put("duty_wording", duty.getString(duty.getColumnIndexOrThrow("duty_wording")) + "\n\t" + remark.trim());
				            				values.put("notes", remark.trim() + "\n" + duty.getString(duty.getColumnIndexOrThrow("notes")));
				            				duty.close();
				            				database.updateRosterWhere(values, "_id=" + lastDutyId, null);
				            			}
				            		}
				            		continue;
				            	}
								// Leg rows hold the day of month in the second cell; the header's
								// month letters and the inferred year complete the date.
								String dutyDate = dutyStatus + month + yStart;
								if (!pattern.matcher(dutyDate + " 0000").find()) continue;
								calendar.setTime(formatter.parse(dutyDate + " 0000"));
								// A leg date more than two days before the day's start belongs to
								// the next month; December rolls over to January of the next year.
								if (calendar.getTimeInMillis() < dateStartMillis - 2 * AlarmManager.INTERVAL_DAY) {
									if (calendar.get(Calendar.MONTH) == 11) {
										calendar.set(Calendar.MONTH, 0);//January
										calendar.set(Calendar.YEAR, yStart + 1);
									} else {
										calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
									}
									dutyDate = String.format(Locale.ENGLISH, "%td%tb%tY", calendar, calendar, calendar);
								}
	
								boolean isNewDate = false;
								// A repeated date is a later leg of the same duty day: report time
								// is cleared and isNewDate stays false, so only the first leg gets
								// report and pickup handling.
								if (dutyDate.equalsIgnoreCase(lastDutyDate)) {
									rptTime = "";
								} else {
									lastDutyDate = dutyDate;
									isNewDate = true;						
								}
									
								// Cells are read in the schedule's column order; the eleventh and
								// fifteenth columns are read and discarded.
								String deadhead = cells.hasNext()?cells.next().text().trim():"";
								String flightPrefix = cells.hasNext()?cells.next().text().trim():"";
								String dutyNo = cells.hasNext()?cells.next().text().trim():"";
								String sector = cells.hasNext()?cells.next().text().trim():"";
								String depTime = cells.hasNext()?cells.next().text().trim():"";
								String arrTime = cells.hasNext()?cells.next().text().trim():"";
								String flightTime = cells.hasNext()?cells.next().text().trim():"";
								String groundTime = cells.hasNext()?cells.next().text().trim():"";
								String otherAirline = cells.hasNext()?cells.next().text().trim():"";
								if (cells.hasNext()) cells.next().text().trim();
								String tblkTime = cells.hasNext()?cells.next().text().trim():"";
								String tdhdTime = cells.hasNext()?cells.next().text().trim():"";
								if (cells.hasNext()) cells.next().text().trim();
								String tcrdTime = cells.hasNext()?cells.next().text().trim():"";
								String tdutyTime = cells.hasNext()?cells.next().text().trim():"";
								String layover = cells.hasNext()?cells.next().text().trim():"";
								
								if (sector.equals("") || arrTime.equals("")) continue;
								// The duty number is built as "prefix deadhead number" from
								// whichever parts are non-empty.
								if (!deadhead.equals("")) dutyNo = deadhead + " " + dutyNo;
								if (!flightPrefix.equals("")) dutyNo = flightPrefix + " " + dutyNo;
								
								// Remark joins the non-empty totals with " | " and puts the notes
								// on a new line, e.g. "GRNT: 0100 | LAYOVER: 1530".
								String remark = groundTime.equals("") ? "" : "GRNT: " + groundTime;
								if (!otherAirline.equals("")) remark += (remark.equals("")?"":" | ") + "OA: " + otherAirline;
								if (!tblkTime.equals("")) remark += (remark.equals("")?"":" | ") + "TBLK: " + tblkTime;
								if (!tdhdTime.equals("")) remark += (remark.equals("")?"":" | ") + "TDHD: " + tdhdTime;
								if (!tcrdTime.equals("")) remark += (remark.equals("")?"":" | ") + "TCRD: " + tcrdTime;
								if (!tdutyTime.equals("")) remark += (remark.equals("")?"":" | ") + "TDUTY: " + tdutyTime;
								if (!layover.equals("")) remark += (remark.equals("")?"":" | ") + "LAYOVER: " + layover;
								if (!notes.equals("")) remark += (remark.equals("")?"":"\n") + notes;
								
				            	// Short note such as "FT:0230 GT:0100" becomes the wording note
				            	// shown after the leg.
				            	String ftTimeRmk = flightTime.equals("") ? "" : "FT:" + flightTime;
				            	if (!groundTime.equals("")) ftTimeRmk += (ftTimeRmk.equals("")?"":" ") + "GT:" + groundTime;
				            	if (!layover.equals("")) ftTimeRmk += (ftTimeRmk.equals("")?"":" ") + "LO:" + layover;	  				            	
				            	// For the second row of the legs table the header's own date
				            	// replaces the row date.
				            	if (rowCnt == 2 && !dateStr.equals("")) { dutyDate = dateStr + yStart; }
				            	
				            	String rptDateTime = (rptTime.equals("") ? "" : dutyDate + " " + rptTime);
				            	String depDateTime = dutyDate + " " + depTime;
				            	String arrDateTime = dutyDate + " " + arrTime;
				            	
				            	// Deadhead legs get no flight time, so processDuty derives arrival
				            	// from the arrival time column.
				            	if (!deadhead.equals("")) flightTime = "";
				            	
								resultCode = processDuty(dutyNo, sector, rptDateTime, depDateTime, arrDateTime, flightTime, tblkTime, isNewDate, remark, ftTimeRmk);
								if (resultCode == -1) {
									if (autoUpdate) {
										extras = null;
										getRosterJSI(optHtml);
									} else {
										RosterHelper.showNotification(getApplicationContext(), "Changes in FLT " + dutyNo + " " + firstCell + dutyStatus, "Please re-import duties.", new Intent(getApplicationContext(), RMMainActivity.class), true, withinNotifyHours);
									}
									break lines;
								} else if (resultCode > 0) {
									total++;
									lastDutyId = resultCode;	
								}
							}
			            }
		    		}

					// The unmodified HTML is saved over "myrmroster.htm" in the app's external
					// files folder after every successful parse.
					String filePath = RMApplication.externalFilesDir.getAbsolutePath() + File.separator + "myrmroster.htm";
					OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(filePath, false));
					out.write(html);
					out.close();

    				// In check mode the screen closes when the last result was 0 (no change
    				// found). Otherwise it stays for the notification or nested import.
    				if (extras != null && extras.getString("cron_action").equals("CHECK_CHANGES")) {
    					if (resultCode == 0) {
    						finish();
    					}
    				} else if (!tables.hasNext() && total > 0) {
    					new Thread(new Runnable() {   
    						public void run() {   
    							Intent i = new Intent(getApplicationContext(), RMSetupAlarmIntentService.class);
    							RMSetupAlarmIntentService.enqueueWork(getApplicationContext(), i);
    						}   
    					}).start(); 	    							
    					ExportCalendarJob.scheduleAutoExport(getApplicationContext(), storedFm, storedTo);
    				
        				AlertDialog.Builder builder = new AlertDialog.Builder(context);
   	    				builder.setCancelable(false);
   	    				builder.setTitle("Import Duties");
   	    				builder.setMessage(total + " " + (total>1?"duties":"duty") + " imported!");
   	    				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {						
   	    					public void onClick(DialogInterface dialog, int id) {
   	    						Intent intent = new Intent(context, RosterListActivity.class);
   	    						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   	    						startActivity(intent);
   	    						finish();
   	    					}
   	    				});
   	    				builder.show();
   	    				
   	    				new Thread(new Runnable() {   
   	    					public void run() {   
   	    						RMDutyInfoWidgetProvider.startUpdateService(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()));
   	    						RMDutyListWidgetProvider.refreshWidgets(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()));
   	    					}
   	    				}).start();   		
    				}	        			
    			}
			} catch (Exception e) {
    			e.printStackTrace();
    			final String msg = e.toString();
    			final String htmlString = optHtml;
    			// Any parse or database exception lands here. Send writes the portal address,
    			// current URL, exception text and page HTML to the support file and mails it;
    			// Close ends the screen.
    			new AlertDialog.Builder(context)
				.setTitle("Import Duties")
				.setMessage("Roster data format cannot be recognised. Please go to the duty schedule report page then import your duties from there. If you still experience a problem, please contact support@crewapp.example.")
				.setCancelable(false)
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							final File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), ".RM");
				            if (!root.exists()) {
				                root.mkdirs();
				            }

				            exportPath = root.getAbsolutePath() + File.separator + "rmp.txt";
				            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(exportPath, false));
				            out.write(portalUrl + "\n" + currentUrl + "\n\n" + msg + "\n\n" + htmlString);
				            out.close();
				            Uri uri = Uri.fromFile(new File(exportPath));
				            
				            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
				            String ars = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("ars", "Airline");
				            RosterHelper.sendEmail(context, new String[]{"support@crewapp.example"}, "Roster Format Review (" + ars + pinfo.versionCode + ")", "Failed to import roster, please review my roster format.", uri);
				        } catch (Exception e) {
				        	e.printStackTrace();
				        }
				            
						dialog.dismiss();
					}
				})
				.setNegativeButton("Close",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
				.create()
				.show();
    		}
		}        
	}
}
