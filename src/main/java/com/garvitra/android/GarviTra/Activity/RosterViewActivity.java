/*
 * Shows one stored roster duty in three swipeable tabs (times, notes, weather) and steps to the
 * previous or next duty by start timestamp. onCreate takes the duty id from saved state or the
 * launching intent, reads its start timestamp and builds the pager. The static rowId is read by
 * the pager adapter when it creates each fragment, and by the navigation, edit and delete actions.
 * When launched from a notification, the screen can also play an alarm, show the notification's
 * message and watch the accelerometer. stopAlarm ends all of these and is reached from the dialog,
 * a timer, a flip or shake, or onDestroy.
 */
package com.garvitra.android.GarviTra.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.Activity.Fragment.DutyDetailNotesFragment;
import com.garvitra.android.GarviTra.Activity.Fragment.DutyDetailTimesFragment;
import com.garvitra.android.GarviTra.Activity.Fragment.WeatherForecastFragment;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;
import com.garvitra.android.GarviTra.Utility.RosterHelper;
import com.garvitra.android.GarviTra.Widget.RMDutyInfoWidgetProvider;
import com.garvitra.android.GarviTra.Widget.RMDutyListWidgetProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RosterViewActivity extends AppCompatActivity
		implements
			ActionBar.TabListener {
	private static Activity activity;
	private static Context appContext;
	private RosterDatabaseAdapter databaseHelper;
	/**
	 * Read from the "ars" preference; an empty value stops onCreate at the settings prompt.
	 */
	private static String airlineSystem;
	/**
	 * Start time of the shown duty; the previous and next queries compare against it, so it must
	 * change together with rowId.
	 */
	private Long dutyStartTimestamp;
	/**
	 * Zero means the screen was not opened with a notification id; a nonzero value enables the
	 * sensor and is the notification cancelled in stopAlarm.
	 */
	private int notificationId = 0;
	private String alertType;
	private Ringtone ringtone;
	/**
	 * Music stream volume before the alarm raised it to maximum; stopAlarm puts it back.
	 */
	private int previousVolume;
	private MediaPlayer mediaPlayer = null;
	private AudioManager audioManager;
	/**
	 * Static so the static DutyPagerAdapter can read it; null or 0 means no duty is loaded.
	 */
	private static Long rowId;
	private static final int REQUEST_EDIT = 1;
	private static final int MENU_PREV = Menu.FIRST;
	private static final int MENU_NEXT = Menu.FIRST + 1;
	private static final int MENU_DELETE = Menu.FIRST + 3;
	/**
	 * Number of consecutive z-axis readings with the opposite sign needed before a flip counts.
	 */
	private static final int FACING_CHANGE_THRESHOLD = 10;
	/**
	 * A reading counts as a shake when its computed speed exceeds this; readings are sampled at
	 * most every SHAKE_MIN_INTERVAL_MS, the count resets after SHAKE_WINDOW_MS without a counted
	 * reading, and SHAKE_COUNT_REQUIRED counts stop the alarm.
	 */
	private static final int SHAKE_THRESHOLD = 1200;
	private static final int SHAKE_MIN_INTERVAL_MS = 100;
	private static final int SHAKE_WINDOW_MS = 500;
	private static final int ONE_SECOND_MS = 1000;
	private static final int SHAKE_COUNT_REQUIRED = 2;

	private Bundle extras;

	/**
	 * Must match the three tabs added in setupTabs and the three positions handled in getItem.
	 */
	private static int tabCount = 3;
	DutyPagerAdapter pagerAdapter;
	ViewPager viewPager;

	SensorManager sensorManager;
	Sensor accelerometer;
	private long lastNotifyTime;
	private long lastShakeTime;
	boolean hasAccelerometer = false;
	private float lastFacingValue = 0;
	private int facingChangeCount = 0;
	private float lastShakeX = -1;
	private float lastShakeY = -1;
	private float lastShakeZ = -1;
	/**
	 * Because this starts at 0, the first elapsed time equals the whole clock value, so the first
	 * speed is near zero and that reading only seeds the reference values.
	 */
	private long lastShakeCheckTime = 0;
	private int shakeCount = 0;

	/**
	 * Opens the edit screen for the current duty; an OK result comes back through
	 * onActivityResult, which reloads the tabs.
	 */
	private void startEditActivity() {
		Intent i = new Intent(this, RosterEditActivity.class);
		i.putExtra("_id", rowId);
		startActivityForResult(i, REQUEST_EDIT);
	}

	/**
	 * Creates the tab fragments on demand and records each one in fragments, so refreshFragments
	 * can push new duty data into them.
	 */
	public static class DutyPagerAdapter extends FragmentPagerAdapter {
		public List<Fragment> fragments = new ArrayList<Fragment>();

		public DutyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			Bundle args;
			// Position 1 is notes and 2 is weather; 0 and any other position fall through to the
			// times fragment.
			switch (position) {
				case 1 :
					fragment = new DutyDetailNotesFragment();
					args = new Bundle();
					break;
				case 2 :
					fragment = new WeatherForecastFragment();
					args = new Bundle();
					break;
				case 0 :
				default : {
					fragment = new DutyDetailTimesFragment();
					args = new Bundle();
				}
			}
			// A null rowId is passed to the fragment as 0.
			args.putLong("mRowId", rowId != null ? rowId : 0);
			fragment.setArguments(args);

			// Each call appends, so the list holds every fragment this adapter has created.
			fragments.add(fragment);

			return fragment;
		}

		@Override
		public int getCount() {
			return tabCount;
		}

		public List<Fragment> getFragments() {
			return fragments;
		}
	}

	/**
	 * Finds the duty with the smallest start timestamp after the current one, skipping the current
	 * id, then moves rowId and dutyStartTimestamp to it and reloads the tabs; a null cursor from
	 * queryFirst is reported as the end of the list.
	 */
	private void showNextDuty() {
		// get the next timestamp
		// execute the query
		Cursor nextRost = databaseHelper
				.queryFirst(
						"SELECT * FROM roster WHERE duty_start_timestamp > ? "
								+ "\tAND _id != ?  ORDER BY duty_start_timestamp ASC LIMIT 1",
						new String[]{"" + dutyStartTimestamp,
								"" + rowId });
		if (nextRost != null) {
			// Ties the cursor to the activity lifecycle so the activity takes care of it.
			startManagingCursor(nextRost);
			rowId = nextRost.getLong(nextRost
					.getColumnIndexOrThrow("_id"));
			dutyStartTimestamp = nextRost.getLong(nextRost
					.getColumnIndexOrThrow("duty_start_timestamp"));
			refreshFragments();
		} else {
			Toast.makeText(this, "You have reached the last item of trip list",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Mirror of showNextDuty: it picks the largest start timestamp before the current one by
	 * ordering descending, and a null cursor means the first duty is already shown.
	 */
	private void showPreviousDuty() {
		// get the previous timestamp
		// execute the query
		Cursor prevRost = databaseHelper
				.queryFirst(
						"SELECT * FROM roster WHERE duty_start_timestamp < ? "
								+ "\tAND _id != ?  ORDER BY duty_start_timestamp DESC LIMIT 1",
						new String[]{"" + dutyStartTimestamp,
								"" + rowId});
		if (prevRost != null) {
			startManagingCursor(prevRost);
			rowId = prevRost.getLong(prevRost
					.getColumnIndexOrThrow("_id"));
			dutyStartTimestamp = prevRost.getLong(prevRost
					.getColumnIndexOrThrow("duty_start_timestamp"));
			refreshFragments();
		} else {
			Toast.makeText(this,
					"You have reached the first item of trip list",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Loads the current duty's row once and passes the same cursor to each created fragment,
	 * choosing the call by fragment type; does nothing when no duty id is set. The database
	 * adapter is reopened here if it is missing.
	 */
	private void refreshFragments() {
		if (rowId != null && rowId != 0) {
			if (databaseHelper == null) {
				databaseHelper = new RosterDatabaseAdapter(
						this);
				databaseHelper.open();
			}
			Cursor rsData = databaseHelper.getRosterById(rowId);
			for (Fragment f : pagerAdapter.getFragments()) {
				if (f instanceof DutyDetailTimesFragment) {
					((DutyDetailTimesFragment) f).bindRoster(rsData);
				} else if (f instanceof DutyDetailNotesFragment) {
					((DutyDetailNotesFragment) f).showDuty(rsData);
				} else if (f instanceof WeatherForecastFragment) {
					((WeatherForecastFragment) f).showWeather(rsData);
				}
			}
		}
	}

	/**
	 * Must run after setContentView because the pager is looked up from the layout; the three tabs
	 * are added in the same order as pager positions 0 to 2.
	 */
	private void setupTabs() {
		pagerAdapter = new DutyPagerAdapter(getSupportFragmentManager());

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// The pager's page-change callback selects the matching action bar tab, and tab selection
		// in onTabSelected sets the pager page, so the two stay in step.
		viewPager = findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		// The pager's page-change callback selects the matching tab, so swiping also updates the
		// action bar.
		viewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						actionBar.setSelectedNavigationItem(position);
					}

				});

		actionBar.addTab(actionBar
				.newTab()
				.setText("Time")
				.setIcon(R.drawable.ic_time_active)
				.setTabListener(this));
		actionBar.addTab(actionBar
				.newTab()
				.setText("Note")
				.setIcon(R.drawable.ic_tag_active)
				.setTabListener(this));
		actionBar.addTab(actionBar
				.newTab()
				.setText("Weather")
				.setIcon(R.drawable.ic_weather_active)
				.setTabListener(this));
	}

	@Override
	public void onTabReselected(
			ActionBar.Tab tab,
			FragmentTransaction ft) {
	}

	@Override
	public void onBackPressed() {
		// If this screen is the root of its task or the parent must be recreated, back rebuilds
		// the parent stack so the user lands on the parent screen; otherwise back behaves
		// normally.
		Intent NavIntent = NavUtils.getParentActivityIntent(this);
		if (NavUtils.shouldUpRecreateTask(this, NavIntent) || isTaskRoot()) {
			TaskStackBuilder.create(this)
					.addNextIntentWithParentStack(NavIntent).startActivities();
		} else
			super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// The theme is applied before super.onCreate so that it is in place before any view is
			// inflated.
			RosterHelper.applyTheme(this);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.duty_detail_tabs);
			setTitle(R.string.duty_detail);

			appContext = getApplicationContext();
			activity = this;
			SharedPreferences RMPreferences = PreferenceManager
					.getDefaultSharedPreferences(appContext);
			airlineSystem = RMPreferences.getString("ars", "");
			// Without a roster system set, only this prompt is shown: no database, tabs or alarm
			// are set up, and either button closes the screen.
			if (airlineSystem.equals("")) {
				AlertDialog.Builder alertDialogBuiler = new AlertDialog.Builder(
						this);
				alertDialogBuiler
						.setTitle("Airline Roster System")
						.setMessage(
								"Please specify your airline roster system in settings")
						.setCancelable(false)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int id) {
										Intent RMPIntent = new Intent(
												appContext,
												RMPreferenceActivity.class);
										startActivity(RMPIntent);
										finish();
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int id) {
										finish();
									}
								});
				AlertDialog alertDialog = alertDialogBuiler.create();
				alertDialog.show();

			} else {
				databaseHelper = new RosterDatabaseAdapter(appContext);
				databaseHelper.open();

				extras = getIntent().getExtras();

				// Id precedence is saved state first, then the intent's "_id", and a nonzero
				// "roster_id" below overrides both; getLong returns 0 for a missing key, so an
				// intent without "_id" gives 0, which later code treats as no duty.
				rowId = (savedInstanceState == null)
						? null
						: (Long) savedInstanceState
						.getSerializable("_id");
				if (rowId == null) {
					rowId = (extras != null)
							? extras.getLong("_id")
							: null;
				}

				if (extras != null) {
					String title = extras.getString("title");
					String msg = extras.getString("msg");

					long passedRowId = extras.getLong("roster_id");
					notificationId = extras.getInt("notification_id");
					alertType = extras.getString("alert_type");

					if (passedRowId != 0) {
						rowId = passedRowId;
					}

					// The accelerometer is used only for notification launches, and only when
					// motionEnabled is on, which is its default.
					if(notificationId != 0 && RMPreferences.getBoolean("motionEnabled", true)) {
						sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
						List<Sensor> sensors = sensorManager
								.getSensorList(Sensor.TYPE_ACCELEROMETER);
						if (sensors.size() > 0) {
							hasAccelerometer = true;
							accelerometer = sensors.get(0);
						} else {
							hasAccelerometer = false;
						}
						if (hasAccelerometer) {
							sensorManager.registerListener(sensorListener, accelerometer,
									SensorManager.SENSOR_DELAY_NORMAL);
							System.out
									.println("****** onResume: register accelerometerListener ******");
						}
					}

					if(alertType != null) {
						try {
							String notificationSound = RMPreferences
									.getString(
											"notifSound",
											Settings.System.DEFAULT_RINGTONE_URI
													.toString());

							Uri alert = Uri
									.parse(notificationSound);
							ringtone = RingtoneManager.getRingtone(this,
									alert);

							// Boarding alerts always take the loud path; get-ready and pickup
							// alerts take it only when their force preference is on. The loud path
							// loops the sound on the music stream at maximum volume; other alerts
							// play the chosen sound through Ringtone.
							if(alertType.equals("boarding_notif")
									|| (alertType.equals("getready_notif") && RMPreferences.getBoolean("forceAlert1Audible", false))
									|| (alertType.equals("pickup_notif") && RMPreferences.getBoolean("forceAlert2Audible", false))) {
								// If the chosen sound cannot be resolved, the default alarm sound
								// is tried, then the notification sound, then the ringtone.
								if (ringtone == null) {
									alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
									if (alert == null) {
										alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
										if (alert == null) {
											alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
										}
									}
								}

								audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
								// Saved before the volume is raised so that stopAlarm can restore
								// it.
								previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

								mediaPlayer = new MediaPlayer();
								if (!mediaPlayer.isPlaying()) {
									mediaPlayer.setDataSource(this, alert);
									mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
									mediaPlayer.setLooping(true);
									mediaPlayer.prepare();
									mediaPlayer.start();
									audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
											audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
											AudioManager.FLAG_PLAY_SOUND);
								}
							} else {
								if (ringtone != null) {
									ringtone.play();
								}
							}
						} catch(Exception p) {
							p.printStackTrace();
							Toast.makeText(this, "Your alarm sound was unavailable.", Toast.LENGTH_LONG).show();
						}
					}

					// With both a title and a message, the alarm keeps going until OK is pressed
					// or the timer fires; otherwise the else branch ends it at once.
					if  (title != null && !title.equals("")
							&& msg != null && !msg.equals("")) {
						AlertDialog.Builder alertDialogBuiler = new AlertDialog.Builder(
								this);
						alertDialogBuiler
								.setTitle(title)
								.setMessage(
										msg)
								.setCancelable(false)
								.setPositiveButton(
										"OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.dismiss();

												stopAlarm();

												// For these two alert types, acknowledging the alert
												// also refreshes both widget types on a separate
												// thread.
												if (alertType != null && (alertType.equals("nextday_notif") || alertType.equals("getready_notif"))) {
													final RosterViewActivity savedThis = RosterViewActivity.this;
													new Thread(
															new Runnable() {
																@Override
																public void run() {
																	RMDutyInfoWidgetProvider
																			.startUpdateService(savedThis.getApplicationContext(),
																					AppWidgetManager
																							.getInstance(savedThis.getApplicationContext()));
																	RMDutyListWidgetProvider
																			.refreshWidgets(savedThis.getApplicationContext(),
																					AppWidgetManager
																							.getInstance(savedThis.getApplicationContext()));
																}
															}).start();
												}
											}
										});
						AlertDialog alertDialog = alertDialogBuiler.create();
						alertDialog.show();
						// notifTime is in minutes: the default "10" gives 10 * 60 * 1000 = 600000
						// ms. A non-numeric value throws NumberFormatException; the outer catch
						// handles it, and because no tabs have been built yet, the screen closes.
						long loopInterval = Long.parseLong(RMPreferences.getString("notifTime", "10")) * 60 * ONE_SECOND_MS;
						Timer alertTimer = new Timer();
						// The task runs on the Timer's own thread, not the UI thread.
						alertTimer.schedule(new TimerTask() {
							public void run() {
								stopAlarm();
							}
						}, loopInterval);
					} else {
						// With no message to show, the notification is cancelled and any player
						// started above is stopped right away, restoring the earlier volume.
						if (notificationId != 0) {
							NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.cancel(notificationId);
						}

						if (mediaPlayer != null && mediaPlayer.isPlaying()) {
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, AudioManager.FLAG_PLAY_SOUND);
							mediaPlayer.stop();
							mediaPlayer.release();
							mediaPlayer = null;
						}
					}
				}

				// The start timestamp must be read here, before any previous or next navigation
				// uses it.
				if (rowId != null && rowId != 0) {
					Cursor rsData = databaseHelper
							.getRosterById(rowId);
					startManagingCursor(rsData);

					dutyStartTimestamp = rsData
							.getLong(rsData
									.getColumnIndexOrThrow("duty_start_timestamp"));
				}

				// Runs after rowId is settled so each fragment created by getItem receives the
				// right id.
				setupTabs();

				// remove harware menu button
				ViewConfiguration config = ViewConfiguration.get(this);
				// Clearing this flag makes the action bar show an overflow menu even on devices
				// with a hardware menu key. getDeclaredField throws rather than returning null
				// when the field is absent; that lands in the outer catch after the tabs exist, so
				// the screen stays open.
				Field menuKeyField = ViewConfiguration.class
						.getDeclaredField("sHasPermanentMenuKey");
				if (menuKeyField != null) {
					menuKeyField.setAccessible(true);
					menuKeyField.setBoolean(config, false);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			// A screen left without its tabs, such as for a duty no longer stored, is closed.
			if (pagerAdapter == null) finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Previous and next always appear in the action bar; delete appears only when there is
		// room.
		MenuItem prevItem = menu.add(0, MENU_PREV, 0, R.string.prev);
		prevItem.setIcon(R.drawable.navigation_previous_item);
		prevItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItem nextItem = menu.add(0, MENU_NEXT, 0, R.string.next);
		nextItem.setIcon(R.drawable.navigation_next_item);
		nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItem deleteItem = menu.add(0, MENU_DELETE, 0, R.string.delete);
		deleteItem.setIcon(R.drawable.content_discard);
		deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public void onDestroy() {
		// Ends sound, sensor listening and the notification when the screen is destroyed.
		stopAlarm();
		if (databaseHelper != null) {
			databaseHelper.closeAll();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case MENU_PREV :
				showPreviousDuty();
				return true;
			case MENU_NEXT :
				showNextDuty();
				return true;
			case MENU_DELETE :
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setTitle("Confirm Deletion");
				alertbox.setMessage(getText(R.string.duty_delete_confirm));
				alertbox.setCancelable(false);
				alertbox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// deleteDuty always returns -1, so this always sets RESULT_OK and closes
						// after deleting.
						if (deleteDuty() != 0) {
							setResult(RESULT_OK);
							finish();
						}
					}

				});
				alertbox.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}

				});
				AlertDialog alertDialogB = alertbox.create();
				alertDialogB.show();
				return true;
			// The action bar's home arrow behaves like back, including rebuilding the parent
			// stack.
			case android.R.id.home :
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(
			int requestCode,
			int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any OK result reloads the tabs, whatever the request code; other results leave them
		// unchanged.
		if (resultCode == RESULT_OK) {
			refreshFragments();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Opens the database if no adapter exists yet, as when onCreate stopped at the settings
		// prompt.
		if (databaseHelper == null) {
			databaseHelper = new RosterDatabaseAdapter(this);
			databaseHelper.open();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the duty currently shown, including one reached through previous or next, so that
		// recreation reopens it.
		outState.putSerializable("_id", rowId);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Deletes the current duty, refreshes both widget types on a background thread, and returns -1
	 * whatever the delete did.
	 */
	public int deleteDuty() {
		databaseHelper.deleteRosterById(rowId);
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						RMDutyInfoWidgetProvider
								.startUpdateService(getApplicationContext(),
										AppWidgetManager
												.getInstance(getApplicationContext()));
						RMDutyListWidgetProvider
								.refreshWidgets(getApplicationContext(),
										AppWidgetManager
												.getInstance(getApplicationContext()));
					}
				}).start();
		return -1;
	}

	@Override
	public void onTabUnselected(
			ActionBar.Tab tab,
			FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(
			ActionBar.Tab tab,
			FragmentTransaction ft) {
		// Keeps the pager in step with tab taps.
		viewPager.setCurrentItem(tab.getPosition());
	}

	/**
	 * Safe to call repeatedly from the dialog, the timer, the sensor and onDestroy: each step checks
	 * its own state first, and one call runs at a time.
	 */
	private synchronized void stopAlarm() {
		if (notificationId != 0) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationId);
		}

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			// The volume is restored before the player stops so the music stream returns to its
			// level from before the alarm.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, AudioManager.FLAG_PLAY_SOUND);
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (ringtone != null && ringtone.isPlaying()) {
			ringtone.stop();
		}

		// hasAccelerometer becomes true only where onCreate registered the listener.
		if (hasAccelerometer) {
			sensorManager.unregisterListener(sensorListener);
			System.out
					.println("****** Unregister accelerometerListener ******");
		}
	}

	// Stops the alarm when the device is flipped over or shaken
	private SensorEventListener sensorListener = new SensorEventListener() {

		public void onAccuracyChanged(
				Sensor sensor,
				int accuracy) {
		}

		// A flip counts only after FACING_CHANGE_THRESHOLD consecutive z readings whose sign is
		// opposite to the stored value; one same-sign reading in between resets the count.
		// Example: with 9.8 stored, ten readings near -9.8 in a row stop the alarm and store the
		// new sign.
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				float facingValue = event.values[2];
				// A stored zero means no reference yet, so this reading becomes the reference.
				if (lastFacingValue == 0) {
					lastFacingValue = facingValue;
				} else if (lastFacingValue * facingValue < 0) {
					facingChangeCount++;
					if (facingChangeCount == FACING_CHANGE_THRESHOLD) {
						lastFacingValue = facingValue;
						facingChangeCount = 0;
						if (facingValue > 0) {
							System.out
									.println("****** Screen is facing up. ******");
							stopAlarm();
						} else if (facingValue < 0) {
							System.out
									.println("******Screen is facing down. ******");
							stopAlarm();
						}
					}
				} else {
					if (facingChangeCount > 0) {
						lastFacingValue = facingValue;
						facingChangeCount = 0;
					}
				}

				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];

				long currentTime = System.currentTimeMillis();
				long elapsedTimeMs = currentTime - lastShakeTime;
				// The shake count resets when no counted reading came within SHAKE_WINDOW_MS.
				if(elapsedTimeMs > SHAKE_WINDOW_MS) {
					shakeCount = 0;
				}

				elapsedTimeMs = currentTime
						- lastShakeCheckTime;
				// Speed is the change in x+y+z divided by the elapsed milliseconds, times 10000. A
				// change of 15 over 120 ms gives 15 / 120 * 10000 = 1250, which is above 1200 and
				// counts; two counted readings within 500 ms of each other stop the alarm.
				if (elapsedTimeMs > SHAKE_MIN_INTERVAL_MS) {
					float speed = Math
							.abs(x + y + z - lastShakeX - lastShakeY
									- lastShakeZ)
							/ elapsedTimeMs * 10000;

					if (speed > SHAKE_THRESHOLD) {
						shakeCount++;
						if (shakeCount >= SHAKE_COUNT_REQUIRED) {
							shakeCount = 0;
							System.out.println("****** Shaking device ******");
							stopAlarm();
						}

						lastShakeTime = currentTime;
					}

					// The reference values update on every sampled reading, counted or not.
					lastShakeCheckTime = currentTime;
					lastShakeX = x;
					lastShakeY = y;
					lastShakeZ = z;
				}
			}
		}
	};

}
