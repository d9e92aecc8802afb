/*
 * Runs the app's settings screen. It builds the preference tree from XML, then hides or shows
 * airline-specific sub-screens using capability flags stored in the default SharedPreferences, and
 * writes a summary for every visible leaf. The activity listens to its own preference changes.
 * Notification-related edits set rescheduleOnBack, so leaving the screen reschedules alarms and
 * refreshes the widgets. Changing airline or crew type runs CrewPortalTask, which stores fresh
 * flags from the server and then restarts the screen so onCreate rebuilds it from them. Backup and
 * restore run as jobs, and a fixed 5-second timer refreshes summaries or restarts the app after
 * them.
 */
package com.garvitra.android.GarviTra.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.garvitra.android.GarviTra.Job.BackupDbJob;
import com.garvitra.android.GarviTra.Job.RestoreDataJob;
import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.RMApplication;
import com.garvitra.android.GarviTra.RMMainActivity;
import com.garvitra.android.GarviTra.Receiver.RMScheduleTasksReceiver;
import com.garvitra.android.GarviTra.Utility.AirlineAutoCompletePreference;
import com.garvitra.android.GarviTra.Utility.HttpRequest;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;
import com.garvitra.android.GarviTra.Utility.RosterHelper;
import com.garvitra.android.GarviTra.Widget.RMDutyInfoWidgetProvider;
import com.garvitra.android.GarviTra.Widget.RMDutyListWidgetProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RMPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Request code passed to ActivityCompat.requestPermissions; onRequestPermissionsResult handles
	 * only this code and hands any other code to the framework.
	 */
	private static final int REQUEST_PERMISSIONS = 128;
	/**
	 * Request code for the do-not-disturb access settings screen; onActivityResult only forwards
	 * to super, so the outcome of that screen is not checked here.
	 */
	private static final int REQUEST_NOTIFICATION_POLICY = 606;
	
	private static RosterDatabaseAdapter dutyBackupHelper;
	
	private Context appContext;
	private Activity activity;

    final String packageSuffix = ".RM";
    /**
     * Backup file names inside RMApplication.externalFilesDir; updateSummary reads their
     * modification time, and restoreSettings checks that the settings file exists before
     * scheduling a restore.
     */
    final String backupDutyFileName = "rmp";
    final String backupSettingsFileName = "rmprefs";

    /**
     * Set by onSharedPreferenceChanged and read by onBackPressed; rescheduleNotifications and
     * restartActivity both clear it.
     */
    private boolean rescheduleOnBack = false;
    /**
     * True while a settings restore job may still be rewriting preferences, so
     * onSharedPreferenceChanged ignores that burst of writes instead of reacting to each key.
     */
    private boolean restoringSettings = false;
    /**
     * Filled in by CrewPortalTask from the server response; the defaults "HTML" and "UTC" match
     * the fallbacks used when the response lacks those fields.
     */
    private String landingPageUrl = null;
    private String rosterFileType = "HTML";
    private String rosterTimeType = "UTC";
    AirlineAutoCompletePreference airlinePreference;

    /**
     * Keys are the names shown to the user in the rationale dialog and denial toasts; values are
     * the platform permission strings. This instance map is changed by requestRequiredPermissions,
     * which adds STORAGE below Android Q, so onRequestPermissionsResult can also name a denied
     * storage permission.
     */
    Map<String, String> requiredPermissions = new HashMap<String, String>()
	{{
		put("CALENDAR", Manifest.permission.READ_CALENDAR);
		put("ACCOUNT", Manifest.permission.GET_ACCOUNTS);
		put("PHONE", Manifest.permission.CALL_PHONE);
	}};

	/**
	 * Asks for every listed permission not yet granted, then on Android M and above asks
	 * separately for do-not-disturb policy access and battery-optimisation exemption; each prompt
	 * is raised only when that access is missing, so several dialogs can appear at once on a first
	 * run.
	 */
	private void requestRequiredPermissions(Map<String, String> requiredPermissions)
	{
		List<String> permissionsRequired = new ArrayList<String>();
		final List<String> permissionsAskableHumanReadable = new ArrayList<String>();
		final String[] permissionsAskable;

		// get all permissions which are required but not given yet
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			requiredPermissions.put("STORAGE", Manifest.permission.WRITE_EXTERNAL_STORAGE);

		for(Map.Entry<String, String> permission : requiredPermissions.entrySet())
		{
			String permissionHumanReadable = permission.getKey();
			String permissionSystemRef = permission.getValue();

			// A permission joins the explained list only when the platform reports a rationale
			// should be shown, which happens after the user has already declined it once.
			if(ContextCompat.checkSelfPermission(activity, permissionSystemRef) != PackageManager.PERMISSION_GRANTED)
			{
				permissionsRequired.add(permissionSystemRef);

				// collect permissions which will need some explanation
				if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionSystemRef))
					permissionsAskableHumanReadable.add(permissionHumanReadable);
			}
		}

		// prompt user for required permissions
		if(permissionsRequired.size() > 0)
		{
			// Built once and final so the dialog's click listener below can use the same array.
			permissionsAskable = permissionsRequired.toArray(new String[permissionsRequired.size()]);
			// If any permission needs explaining, the dialog lists those names, e.g. "You need to
			// grant access to CALENDAR, PHONE in order to gain full features". OK then requests
			// every missing permission, not only the explained ones, and Cancel requests none.
			// Names follow HashMap iteration order, which is not fixed.
			if(permissionsAskableHumanReadable.size() > 0)
			{
				String permissionExplanation = "You need to grant access to " + permissionsAskableHumanReadable.get(0);

				for(int i = 1; i < permissionsAskableHumanReadable.size(); i++) permissionExplanation += ", " + permissionsAskableHumanReadable.get(i);

				AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(permissionExplanation + " in order to gain full features").setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						ActivityCompat.requestPermissions(activity, permissionsAskable, REQUEST_PERMISSIONS);
					}
				}).setNegativeButton("Cancel", null).create();
				dialog.show();
			}
			else
				ActivityCompat.requestPermissions(activity, permissionsAskable, REQUEST_PERMISSIONS);
		}

		// request notification policy access and battery optimization whitelisting
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The dialog only opens the system access screen; the result comes back under
			// REQUEST_NOTIFICATION_POLICY and is not acted on.
			if(!notificationManager.isNotificationPolicyAccessGranted())
			{
				AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(getString(R.string.grant_notif_policy_access)).setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
						startActivityForResult(intent, REQUEST_NOTIFICATION_POLICY);
					}
				}).setNegativeButton("Cancel", null).create();
				dialog.show();
			}

			final String packageName = getPackageName();
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if(!powerManager.isIgnoringBatteryOptimizations(packageName))
			{
				AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(getString(R.string.ignore_battery_optimization)).setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
						// The "package:" data URI targets the exemption request at this app's own
						// package.
						intent.setData(Uri.parse("package:" + packageName));
						startActivity(intent);
					}
				}).setNegativeButton("Cancel", null).create();
				dialog.show();
			}
		}
	}

	/**
	 * Schedules RMScheduleTasksReceiver to run one second from now so it rebuilds the
	 * notifications for current duties with the new settings, and refreshes both widget types on a
	 * separate thread.
	 */
	private void rescheduleNotifications()
	{
		Toast.makeText(appContext, "Applying new preference settings and rescheduling notifications for current duties...", Toast.LENGTH_LONG).show();

		// reschedule notifications
		final Intent intent = new Intent(appContext, RMScheduleTasksReceiver.class);
		// FLAG_IMMUTABLE is added only from API M, where the constant exists.
		int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
				: PendingIntent.FLAG_UPDATE_CURRENT;
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
		// a repeated reschedule replaces the pending alarm instead of adding another.
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, flag);

		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires even if the device is asleep, 1000 ms after the call.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000L, pendingIntent);

		// reload widgets
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				RMDutyInfoWidgetProvider.startUpdateService(appContext, AppWidgetManager.getInstance(appContext));
				RMDutyListWidgetProvider.refreshWidgets(appContext, AppWidgetManager.getInstance(appContext));
			}
		}).start();

		// Cleared so a later back press with no new changes doesn't reschedule again.
		rescheduleOnBack = false;
	}

	@SuppressWarnings("deprecation")
	private void applyToPreferenceTree(Preference preference)
	{
		if (preference instanceof PreferenceCategory)
		{
			PreferenceCategory preferenceCategory = (PreferenceCategory) preference;
			if (preferenceCategory.getPreferenceCount() > 0)
				for (int i = 0; i < preferenceCategory.getPreferenceCount(); i++)
					applyToPreferenceTree(preferenceCategory.getPreference(i));
		}
		else
			if (preference instanceof PreferenceScreen)
			{
				PreferenceScreen preferenceScreen = (PreferenceScreen) preference;
				if (preferenceScreen.getPreferenceCount() > 0)
					for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++)
						applyToPreferenceTree(preferenceScreen.getPreference(i));
			}
			else
				updateSummary(preference);
	}

	/**
	 * Finishes this screen and starts the main activity with CLEAR_TOP, then starts this screen's
	 * own intent again on top of it, so the user lands in a freshly built settings screen with the
	 * main activity beneath. It also drops any pending reschedule, because rescheduleOnBack is
	 * cleared first.
	 */
	private void restartActivity()
	{
		rescheduleOnBack = false;
		Intent mainIntent = new Intent(appContext, RMMainActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Zero transitions on both sides of finish() keep the close and reopen from animating.
		overridePendingTransition(0, 0);
		finish();
		overridePendingTransition(0, 0);

		// The main activity must start first so the relaunched settings screen sits above it in
		// the stack.
		startActivity(mainIntent);
		startActivity(intent);
	}

	@SuppressWarnings("deprecation")
	private void updateSummary(Preference preference)
	{
		if (preference == null)
			return;

		if (preference instanceof ListPreference)
		{
			ListPreference listPreference = (ListPreference) preference;

			// The list entry label, not its stored value, is substituted; e.g. an entry "15
			// minutes" turns "@value" in the template into "15 minutes". The \b keeps a longer
			// token such as "@values" from matching.
			if (preference.getKey().equalsIgnoreCase("notifTime"))
				preference.setSummary(getString(R.string.summary_notifTime).replaceAll("@value\\b", listPreference.getEntry().toString()));
			else
				if (preference.getKey().equalsIgnoreCase("alert1InAdvance") || preference.getKey().equalsIgnoreCase("alert1InAdvance_layover"))
					preference.setSummary(getString(R.string.summary_notif1).replaceAll("@value\\b", listPreference.getEntry().toString()));
				else
					if (preference.getKey().equalsIgnoreCase("alert2InAdvance") || preference.getKey().equalsIgnoreCase("alert2InAdvance_layover"))
						preference.setSummary(getString(R.string.summary_notif2).replaceAll("@value\\b", listPreference.getEntry().toString()));
					else
						if (preference.getKey().equalsIgnoreCase("alert3InAdvance"))
							preference.setSummary(getString(R.string.summary_notif3).replaceAll("@value\\b", listPreference.getEntry().toString()));
						else
							if (preference.getKey().equalsIgnoreCase("alert4InAdvance"))
								preference.setSummary(getString(R.string.summary_notif4).replaceAll("@value\\b", listPreference.getEntry().toString()));
							else
								if (preference.getKey().equalsIgnoreCase("alert5InAdvance"))
									preference.setSummary(getString(R.string.summary_notif5).replaceAll("@value\\b", listPreference.getEntry().toString()));
								else
									preference.setSummary(listPreference.getEntry());
		}
		else
			if (preference instanceof EditTextPreference)
			{
				EditTextPreference editTextPreference = (EditTextPreference) preference;
				
				String value = editTextPreference.getText();
				// Null text is treated as empty so the trim and comparisons below can't fail.
				if (value == null)
					value = "";
				else
					value = value.trim();


				// process depending on edittext preference type
				if (preference.getKey().equalsIgnoreCase("retrieveDay"))
					preference.setSummary(getString(R.string.summary_retrieveInterval).replaceAll("@value\\b", value.equals("") ? "0": value));
				else
					if (preference.getKey().equalsIgnoreCase("briefingTimeInterval") || preference.getKey().equalsIgnoreCase("briefingTimeInterval_layover"))
						preference.setSummary(getString(R.string.summary_briefingTimeInterval).replaceAll("@value\\b", value.equals("") ? "0": value));
					else
						if (preference.getKey().equalsIgnoreCase("dutyEndTimeInterval"))
							preference.setSummary(getString(R.string.summary_dutyEndTimeInterval).replaceAll("@value\\b", value.equals("") ? "0": value));
						else
							if (preference.getKey().equalsIgnoreCase("pickupTimeInterval") || preference.getKey().equalsIgnoreCase("pickupTimeInterval_layover"))
								preference.setSummary(getString(R.string.summary_pickupTimeInterval).replaceAll("@value\\b", value.equals("") ? "0": value));
							else
								if (preference.getKey().equalsIgnoreCase("hourlyRate"))
									preference.setSummary(getString(R.string.summary_hourlyRate).replaceAll("@value\\b", value.equals("") ? "0": value));
								else
									if (preference.getKey().equalsIgnoreCase("barSalesCmsnRate"))
									{
										if (!value.equals(""))
										{
											preference.setSummary(getString(R.string.summary_barSalesCmsnRate).replaceAll("@value\\b", value));
										}
										else
											preference.setSummary(getString(R.string.summary_barSalesCmsnRate).replaceAll("@value\\b", "0"));
									}
									else
										if (preference.getKey().equalsIgnoreCase("dfSalesCmsnRate"))
										{
											if (!value.equals(""))
											{
												preference.setSummary(getString(R.string.summary_dfSalesCmsnRate).replaceAll("@value\\b", value));
											}
											else
												preference.setSummary(getString(R.string.summary_dfSalesCmsnRate).replaceAll("@value\\b", "0"));
										}
										else
											if (!value.equals(""))
											{
												String summary = value;
												if (preference.getKey().equalsIgnoreCase("password"))
													summary = "********";
												preference.setSummary(summary);
											}
			}
			else
				if (preference instanceof RingtonePreference)
				{
					final RingtonePreference ringtonePreference = (RingtonePreference) preference;
					// The listener is attached again on every call. It shows the chosen sound's
					// title, and returning true lets the new value be saved.
					ringtonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
					{
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue)
						{
							Uri sound = Uri.parse((String) newValue);
							Ringtone soundRingtone = RingtoneManager.getRingtone(appContext, sound);
							ringtonePreference.setSummary(soundRingtone.getTitle(appContext));

							return true;
						}
					});

					// When nothing is stored, "DEFAULT_SOUND" is parsed as the sound URI; a sound the
					// device doesn't have leaves the summary unset.
					Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(preference.getSharedPreferences().getString(preference.getKey(),
								"DEFAULT_SOUND")));
					if (ringtone != null) ringtonePreference.setSummary(ringtone.getTitle(this));
				}

		// backup duty file present ? update summary
		if(preference.getKey().equalsIgnoreCase("backupDuty"))
		{
			// The summary shows the backup file's last-modified time as day/abbreviated-month/year
			// with 24-hour time and English month names; with no file the token is replaced by an
			// empty string.
			File backupDutyFile = new File(RMApplication.externalFilesDir.getAbsolutePath() + File.separator + backupDutyFileName);
			if(backupDutyFile.exists())
			{
				Calendar cal = new GregorianCalendar();
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy, HH:mm:ss", Locale.ENGLISH);

				cal.setTimeInMillis(backupDutyFile.lastModified());

				preference.setSummary(getString(R.string.summary_backupDuty).replaceAll("@value\\b", "Recent Backup: " + dateFormat.format(cal.getTime())));
			}
			else
				preference.setSummary(getString(R.string.summary_backupDuty).replaceAll("@value\\b", ""));
		}
		else
			if(preference.getKey().equalsIgnoreCase("backupSettings"))
			{
				File backupSettingsFile = new File(RMApplication.externalFilesDir.getAbsolutePath() + File.separator + backupSettingsFileName);
				if(backupSettingsFile.exists())
				{
					Calendar cal = new GregorianCalendar();
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy, HH:mm:ss", Locale.ENGLISH);

					cal.setTimeInMillis(backupSettingsFile.lastModified());

					preference.setSummary(getString(R.string.summary_backupSettings).replaceAll("@value\\b", "Recent Backup: " + dateFormat.format(cal.getTime())));
				}
				else
					preference.setSummary(getString(R.string.summary_backupSettings).replaceAll("@value\\b", ""));
			}
			else
				if (preference.getKey().equalsIgnoreCase("about"))
				{
					try
					{
						// Shows the installed versionName; if the package lookup fails, the
						// summary is left as it was.
						PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
						preference.setSummary("Version " + packageInfo.versionName);
					}
					catch (PackageManager.NameNotFoundException e)
					{
						e.printStackTrace();
					}
				}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Rescheduling happens only here (back press or toolbar/home navigation), so many edits cost
	 * one reschedule. RESULT_OK is returned whether or not anything changed.
	 */
	@Override
	public void onBackPressed()
	{
		// reschedule notifications here only if notification prefs is changed
		if(rescheduleOnBack) rescheduleNotifications();

		setResult(RESULT_OK);
		
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			// Applied before super.onCreate so the window is created with the selected theme; a
			// theme change is made visible by restartActivity.
			RosterHelper.applyTheme(this);
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			// With readAgain false, XML defaults are written only if defaults were never applied
			// before, so existing user values are kept.
			PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

			appContext = getApplicationContext();
			activity = this;

			// request for required permissions
			requestRequiredPermissions(requiredPermissions);

			// sys notif setting
			final Preference sysNotifPref = findPreference("sysNotifSetting");
			sysNotifPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// Opens the system settings page for this app's own notification channel,
					// RMApplication.NOTIFICATION_CHANNEL_ID.
					Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, RMPreferenceActivity.this.getPackageName());
					intent.putExtra(Settings.EXTRA_CHANNEL_ID, RMApplication.NOTIFICATION_CHANNEL_ID);

					startActivity(intent);

					return true;
				}
			});

			// perform duty backup
			Preference backupDutyPref = findPreference("backupDuty");
			backupDutyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// Null extras select a duty backup; the settings backup below passes
					// backup_type SETTINGS to the same job.
					BackupDbJob.scheduleImmediate(null);

					// wait until job finishes, then update summary
					new Timer().schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							if(isFinishing())
								cancel();
							else
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										updateSummary(findPreference("backupDuty"));
									}
								});
						}
					}, 5000);

					return true;
				}
			});

			// perform duty restore
			Preference restoreDutyPref = findPreference("restoreDuty");
			restoreDutyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// Runs the restore on the main thread while the click is handled, closing the
					// adapter afterwards.
					RosterDatabaseAdapter dbAdapter = new RosterDatabaseAdapter(appContext);
					dbAdapter.open();
					dbAdapter.restoreBackup();
					dbAdapter.closeAll();

					return true;
				}
			});

			// backup settings
			Preference backupSettingsPref = findPreference("backupSettings");
			backupSettingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// Same flow as the duty backup, but the job's extras mark this run as a
					// settings backup, and the backupSettings summary is the one refreshed.
					Toast.makeText(appContext, "Backing up app preferences...", Toast.LENGTH_LONG).show();

					PersistableBundleCompat persistableBundleCompat = new PersistableBundleCompat();
					persistableBundleCompat.putString("backup_type", "SETTINGS");
					BackupDbJob.scheduleImmediate(persistableBundleCompat);

					// wait until job finishes, then update summary
					new Timer().schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							if(isFinishing())
								cancel();
							else
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										updateSummary(findPreference("backupSettings"));
									}
								});
						}
					}, 5000);

					return true;
				}
			});

			// restore settings
			Preference restoreSettings = findPreference("restoreSettings");
			restoreSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// The restore is offered only when the settings backup file exists; otherwise
					// a toast reports that none was found.
					String settingsFilePath = RMApplication.externalFilesDir.getAbsolutePath() + File.separator + backupSettingsFileName;
					File settingsFile = new File(settingsFilePath);

					if(settingsFile.exists())
					{
						// Set before the job starts so the preference writes it makes are ignored
						// by onSharedPreferenceChanged.
						restoringSettings = true;

						Toast.makeText(appContext, "Restoring settings...", Toast.LENGTH_LONG).show();

						// schedule settings restore job
						PersistableBundleCompat persistableBundleCompat = new PersistableBundleCompat();
						persistableBundleCompat.putString("restore_type", "SETTINGS");
						RestoreDataJob.scheduleNow(persistableBundleCompat);

						// wait until job finishes, then restart app
						new Timer().schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								if(isFinishing())
									cancel();
								else
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											restoringSettings = false;

											finish();

											Intent restartIntent = new Intent(appContext, RMMainActivity.class);
											restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(restartIntent);
										}
									});
							}
						}, 5000);
					}
					else
						Toast.makeText(appContext, "No settings backup found", Toast.LENGTH_LONG).show();

					return true;
				}
			});

			// clear cached times
			Preference clearCachedTimes = findPreference("clearCachedTimes");
			clearCachedTimes.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					RosterDatabaseAdapter dbAdapter = new RosterDatabaseAdapter(appContext);
					dbAdapter.open();

					// Passing null selection and arguments targets every row of the layover table,
					// not a single port.
					dbAdapter.deleteFromTable("layover", null, null);
					dbAdapter.closeAll();

					// delete layover file if exists
					File layoverFile = new File(RMApplication.externalFilesDir.getAbsolutePath() + File.separator + "layover");
					if(layoverFile.exists()) layoverFile.delete();

					Toast.makeText(appContext, "Port associated report/pickup times cleared", Toast.LENGTH_LONG).show();

					return true;
				}
			});

			// share
			Preference sharePref = findPreference("share");
			sharePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// Plain-text share through a chooser, with subject, body and title taken from
					// string resources.
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");

					shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getText(R.string.share_subject));
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getText(R.string.share_body));
					startActivity(Intent.createChooser(shareIntent, getText(R.string.share_chooser_title)));

					return true;
				}
			});

			// talk to support
			Preference talkToUsPref = findPreference("talk_to_us");
			talkToUsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					try
					{
						final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
						// The subject joins the stored "ars" value (default "Airline") directly to
						// the versionCode with no separator, e.g. "MAS" and 42 give "MAS42".
						String selectedAirlineICAO = sharedPreferences.getString("ars", "Airline");

						// Start Email Intent

						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("message/rfc822");
						intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@crewapp.example"});
						intent.putExtra(Intent.EXTRA_SUBJECT, "Talk to Crew App Support (" + selectedAirlineICAO + packageInfo.versionCode + ")");
						intent.putExtra(Intent.EXTRA_TEXT,   "");
						startActivity(Intent.createChooser(intent, "Select email application"));
					}
					catch (PackageManager.NameNotFoundException e)
					{
						e.printStackTrace();
					}

					return true;
				}
			});

			@SuppressWarnings("deprecation")
			PreferenceCategory rosterRetrievingCat = (PreferenceCategory)findPreference("roster_retrieving");

			// hide user category settings by default
			@SuppressWarnings("deprecation")
			PreferenceScreen rcSettings = (PreferenceScreen)findPreference("RC_PreferenceScreen");
			rosterRetrievingCat.removePreference(rcSettings);

			@SuppressWarnings("deprecation")
			PreferenceScreen mcSettings = (PreferenceScreen)findPreference("MC_PreferenceScreen");
			rosterRetrievingCat.removePreference(mcSettings);

			@SuppressWarnings("deprecation")
			PreferenceScreen mas_extendedSettings = (PreferenceScreen)findPreference("MAS_ExtendedSettings");
			rosterRetrievingCat.removePreference(mas_extendedSettings);

			@SuppressWarnings("deprecation")
			PreferenceScreen ryr_extendedSettings = (PreferenceScreen)findPreference("RYR_ExtendedSettings");
			rosterRetrievingCat.removePreference(ryr_extendedSettings);

			@SuppressWarnings("deprecation")
			PreferenceScreen uae_extendedSettings = (PreferenceScreen)findPreference("UAE_ExtendedSettings");
			rosterRetrievingCat.removePreference(uae_extendedSettings);


			// load parameters
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);

			// enable cat if airline can auto login
			if(sharedPreferences.getInt("can_auto_login", 0) == 1)
			{
				// enable if airline can parse roster
				if(sharedPreferences.getInt("can_parse_roster", 0) == 1) rosterRetrievingCat.addPreference(rcSettings);

				// enable if airline can parse memo
				if(sharedPreferences.getInt("can_parse_memo", 0) == 1) rosterRetrievingCat.addPreference(mcSettings);
			}

			// When the roster can be parsed, the time type comes from the server (CrewPortalTask
			// stores rosterTimeType), so the user can't edit it here.
			if(sharedPreferences.getInt("can_parse_roster", 0) == 1)
			{
				// disable roster timetype settings if can parse roster
				@SuppressWarnings("deprecation")
				ListPreference rosterTimeTypePref = (ListPreference) findPreference("rosterTimeType");
				rosterTimeTypePref.setEnabled(false);
			}

			// extended settings
			String selectedAirline = sharedPreferences.getString("ars", "Airline");
			// At most one extended screen is added, matched case-insensitively against the stored
			// airline code; other codes get none.
			if(selectedAirline.equalsIgnoreCase("MAS"))
				rosterRetrievingCat.addPreference(mas_extendedSettings);
			else
				if(selectedAirline.equalsIgnoreCase("RYR"))
					rosterRetrievingCat.addPreference(ryr_extendedSettings);
				else
					if(selectedAirline.equalsIgnoreCase("UAE"))
						rosterRetrievingCat.addPreference(uae_extendedSettings);


			// remove indian specific post brief settings if not indian
			if(!sharedPreferences.getString("airline_country", "").equalsIgnoreCase("India"))
			{
				PreferenceScreen postPreInfoPref = (PreferenceScreen)findPreference("India_PostBAtestSettings");
				PreferenceCategory dutyNotifCat = (PreferenceCategory)findPreference("flightDuty_notifications");

				dutyNotifCat.removePreference(postPreInfoPref);
			}

			// apply to ui (update summaries)
			for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++)
				applyToPreferenceTree(getPreferenceScreen().getPreference(i));

			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Unregisters from the default SharedPreferences, the same store registered in onCreate,
		// so the finished activity stops receiving change callbacks.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The action-bar home button leaves the screen the same way as back, so pending
		// reschedules still run.
		if(item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		// Inserts a toolbar above the preference list. It relies on the list's third ancestor
		// being a LinearLayout; another layout there would make the cast throw.
		super.onPostCreate(savedInstanceState);

		View list = findViewById(android.R.id.list);
		ViewGroup root = (LinearLayout)list.getParent().getParent().getParent();
		Toolbar toolbar = (Toolbar)LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
		
		// Index 0 places the toolbar before the list inside that root.
		root.addView(toolbar, 0);

		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The toolbar's navigation leaves as back does, taking its reschedule path.
				onBackPressed();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_PERMISSIONS:
			// Each denied permission is matched back to its display name through
			// requiredPermissions, giving one toast per denied permission; the break stops after
			// the first matching entry.
			for (int i = 0; i < permissions.length; i++)
			{
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
				{
					for(Map.Entry<String, String> permission : requiredPermissions.entrySet())
					{
						String permissionHumanReadable = permission.getKey();
						String permissionSystemRef = permission.getValue();

						if(permissionSystemRef.equalsIgnoreCase(permissions[i]))
						{
							Toast.makeText(this, "Access to " + permissionHumanReadable + " feature is denied, app may not work as normal", Toast.LENGTH_LONG).show();
							break;
						}
					}
				}
			}
			break;

		default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// While a settings restore is in progress, every change is ignored, including its summary
		// update.
		if(this.restoringSettings) return;

		// May be null for keys written in code that have no preference on screen, such as the
		// capability flags; updateSummary returns early for null.
		Preference preference = findPreference(key);

		// validate input
		if(key.equalsIgnoreCase("briefingTimeInterval") || key.equalsIgnoreCase("briefingTimeInterval_layover") ||
				key.equalsIgnoreCase("dutyEndTimeInterval") || key.equalsIgnoreCase("pickupTimeInterval") ||
				key.equalsIgnoreCase("pickupTimeInterval_layover") || key.equalsIgnoreCase("hourlyRate") ||
				key.equalsIgnoreCase("barSalesCmsnRate") || key.equalsIgnoreCase("dfSalesCmsnRate"))
		{
			// Blank input is stored as "0", e.g. "   " trims to "" and becomes "0". Non-blank
			// input is not rewritten, even when it had surrounding spaces.
			if (preference instanceof EditTextPreference)
			{
				EditTextPreference editTextPreference = (EditTextPreference) preference;
				
				String value = editTextPreference.getText();
				if (value == null)
					value = "0";
				else
					value = value.trim();

				if (value.equals("")) value = "0";

				// empty value ? store 0
				if (value.equals("0")) editTextPreference.setText(value);
			}

			// if triggered preference is one of list below, let user knows re-import is required
			if(key.equalsIgnoreCase("briefingTimeInterval") || key.equalsIgnoreCase("briefingTimeInterval_layover") ||
					key.equalsIgnoreCase("dutyEndTimeInterval") || key.equalsIgnoreCase("pickupTimeInterval") ||
					key.equalsIgnoreCase("pickupTimeInterval_layover"))
			{
				// display msg to user notifying him to re-import duties
				if(RosterHelper.isAlwaysEnabled(this))
					Toast.makeText(appContext, "Please re-import your duties to reflect the new Default Time settings", Toast.LENGTH_LONG).show();
			}
		}
		else if(key.equalsIgnoreCase("ars") || key.equalsIgnoreCase("crewType"))
		{
			EditTextPreference portalURLPref = (EditTextPreference)findPreference("portalUrl");

			// A missing crew type defaults to "CABIN" in the request.
			String selectedAirlineICAO = sharedPreferences.getString("ars", "");
			String crewPortalType = sharedPreferences.getString("crewType", "CABIN");

			// call api
			HttpRequest crewPortalRequest = new HttpRequest("https://api.crewapp.example/v1/crewportal/detail");
			crewPortalRequest.addParameter("airline_icao", selectedAirlineICAO);
			crewPortalRequest.addParameter("crew_type", crewPortalType);

			// The task stores the server's answer and then restarts this screen, so sub-screen
			// visibility is rebuilt from the new flags.
			new CrewPortalTask(this, crewPortalRequest).execute();
		}
		else if(key.equalsIgnoreCase("rosterTimeType"))
		{
			// summary is updated below
		}
		else if(key.equalsIgnoreCase("RMTheme"))
			restartActivity();

		// Overwritten on every change, so the flag reflects only the most recent key; airline,
		// crew-type and portal-URL changes don't ask for a reschedule.
		this.rescheduleOnBack = !(key.equalsIgnoreCase("airline") || key.equalsIgnoreCase("ars") || key.equalsIgnoreCase("crewType") ||
				key.equalsIgnoreCase("portalUrl"));

		updateSummary(preference);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Posts the airline and crew type to the server on a background thread. It copies the returned
	 * portal details and capability flags into the default SharedPreferences and this activity's
	 * fields, then restarts the screen on the main thread.
	 */
	private class CrewPortalTask extends AsyncTask<Void, Integer, String>
	{
		private Context context;
		private HttpRequest portalRequest;

		private ProgressDialog progressDialog;

		private String pendingMessage = "";
		/**
		 * Stays -1 when the request fails or the response has no CODE.
		 */
		private int statusCode = -1;

		private String errorMessage = "";

		private JSONObject response;

		public CrewPortalTask(Context context, HttpRequest portalRequest)
		{
			this.context = context;
			this.portalRequest = portalRequest;
		}

		@Override
		protected String doInBackground(Void... voids)
		{
			try
			{
				portalRequest.setMethod(HttpRequest.HttpMethod.POST);
				// Any failure here, whether network, non-JSON body or a JSON error, skips every
				// write below and sets a generic error message instead.
				response = new JSONObject(portalRequest.execute());

				System.out.println(response);

				// Every field uses opt* with a default, so a response missing keys still writes a
				// full set of values, e.g. no can_auto_login stores 0.
				statusCode = response.optInt("CODE", -1);
				errorMessage = response.optString("ERROR", "").trim();

				String landingPageUrl = response.optString("landing_page_url", "").trim();
				String rosterFileType = response.optString("roster_filetype", "HTML").trim();
				String airlineIATA = response.optString("airline_iata", "").trim();
				String airlineCountry = response.optString("airline_country", "").trim();
				int canAutoLogin = response.optInt("can_auto_login", 0);
				int canParseMemo = response.optInt("can_parse_memo", 0);
				int canParseRoster = response.optInt("can_parse_roster", 0);
				// If the response has no next_roster_day_ahead, the stored value falls back to 7,
				// and a missing date-time format to the airline tasks' default.
				int nextRosterDayAhead = response.optInt("next_roster_day_ahead", 7);
				String nextRosterDateTimeFormat = response.optString("roster_datetime_format_java", "yyyy-MM-dd HHmm").trim();

				// These activity fields are written from the worker thread.
				RMPreferenceActivity.this.landingPageUrl = landingPageUrl;
				RMPreferenceActivity.this.rosterFileType = rosterFileType;
				RMPreferenceActivity.this.rosterTimeType = response.optString("roster_timetype", "UTC").trim();

				SharedPreferences globalSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor preferencesEditor = globalSharedPreferences.edit();
				preferencesEditor.putString("airline_iata", airlineIATA);
				preferencesEditor.putString("airline_country", airlineCountry);
				preferencesEditor.putString("portalUrl", landingPageUrl);
				preferencesEditor.putString("rosterFileType", RMPreferenceActivity.this.rosterFileType);
				preferencesEditor.putString("rosterTimeType", RMPreferenceActivity.this.rosterTimeType);
				preferencesEditor.putInt("can_auto_login", canAutoLogin);
				preferencesEditor.putInt("can_parse_memo", canParseMemo);
				preferencesEditor.putInt("can_parse_roster", canParseRoster);
				preferencesEditor.putInt("next_roster_day_ahead", nextRosterDayAhead);
				preferencesEditor.putString("roster_datetime_format", nextRosterDateTimeFormat);
				// commit writes synchronously; running on the worker thread keeps that off the UI,
				// and the values are on disk before onPostExecute restarts the screen.
				preferencesEditor.commit();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				errorMessage = "Failed to load crew portal details";
			}

			return "RetrieveCPTask Completed";
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			// The server's error (e.g. an airline it doesn't know), or the failed lookup, is shown
			// before the restart.
			if (!errorMessage.equals("")) Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();

			// Restarts whether or not the lookup succeeded, so a failed lookup still rebuilds the
			// screen from whatever flags are stored.
			restartActivity();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Shown on the main thread before the request starts; the screen stays usable until
			// the restart.
			Toast.makeText(this.context, "Please wait while loading crew portal details...", Toast.LENGTH_SHORT).show();
		}
	}
}
