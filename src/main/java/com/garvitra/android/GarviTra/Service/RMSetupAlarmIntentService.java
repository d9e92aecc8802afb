/*
 * Schedules the next reminder for upcoming roster duties on the system alarm service, as a
 * background job. Each run first purges old weather rows and, in a short window on the first of
 * April, roster and bar-sales rows older than a year. It then reads either one duty (when a
 * roster_id extra is given) or every flight duty starting in the next two days. For each duty it
 * works out candidate reminder times from preferences or stored overrides, and schedules only the
 * earliest one still in the future. Each duty keeps at most one pending RMAlarmReceiver alarm at a
 * time. Last, it may start the FmasHelper service.
 */
package com.garvitra.android.GarviTra.Service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.Receiver.RMAlarmReceiver;
import com.garvitra.android.GarviTra.Receiver.RMFlightModeToggleReceiver;
import com.garvitra.android.GarviTra.Receiver.RMSilentModeToggleReceiver;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;
import com.garvitra.android.GarviTra.Utility.RosterHelper;

import com.garvitra.android.GarviTra.Utility.FmasHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * JobIntentService subclass, so work arrives on a background thread through enqueueWork and is
 * handled one Intent at a time in onHandleWork.
 */
public class RMSetupAlarmIntentService extends JobIntentService {
	/**
	 * JobIntentService expects every enqueue for this class to use the same job ID, so callers
	 * should go through enqueueWork rather than pass their own ID.
	 */
	public static final int JOB_ID = 9001;
	/**
	 * Opened at the start of each onHandleWork and closed with closeAll at its end, so it is only
	 * valid inside one run.
	 */
	private RosterDatabaseAdapter db;
	/**
	 * Holds the extra's roster id at first, then is overwritten with the _id of each row in the
	 * loop, so after the loop it holds the last row read.
	 */
	private Long rosterId;
	private String alarmAction;
	private AlarmManager am;
	/**
	 * Application context captured in onCreate; onHandleWork relies on it being set before any
	 * work is delivered.
	 */
	private Context context;
	private Handler h;

	/**
	 * Entry point for callers: a roster_id extra limits the run to that duty, and an
	 * arr_notif_enabled extra allows a missing arrival notification row to be created.
	 */
	public static void enqueueWork(Context context, Intent work) {
		JobIntentService.enqueueWork(context, RMSetupAlarmIntentService.class,
				JOB_ID, work);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context, not the service, is passed to the database, toasts and
		// PendingIntents, so they do not hold on to the short-lived service.
		context = this.getApplicationContext();
		h = new Handler(this.getMainLooper());
	}

	@Override
	public void onHandleWork(Intent work) {
		// The toast is shown on every run, before any database work, whether or not anything ends
		// up scheduled.
		RosterHelper.showToast(context, "[RM] Schedule notifications for your roster duties...");
		db = new RosterDatabaseAdapter(context);
		db.open();
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// The purge and the scheduling window below are all measured from today's local midnight.
		Calendar todayMidnight = Calendar.getInstance();
		// Starts from the current wall-clock time in the default time zone. The next four lines
		// clear the time of day, so the value is local midnight. Across a daylight-saving change,
		// midnight plus INTERVAL_DAY is off by an hour from the real next midnight.
		todayMidnight.setTimeInMillis(System.currentTimeMillis());
		todayMidnight.set(Calendar.HOUR_OF_DAY, 0);
		todayMidnight.set(Calendar.MINUTE, 0);
		todayMidnight.set(Calendar.SECOND, 0);
		todayMidnight.set(Calendar.MILLISECOND, 0);

		//Remove weather data older than 24 hours
		db.deleteWeatherWhere("forecast_date_timestamp<?",
				new String[]{""+(todayMidnight.getTimeInMillis()-AlarmManager.INTERVAL_DAY)});

		//Remove roster data older than a year on the first of April
		if(Calendar.APRIL == todayMidnight.get(Calendar.MONTH) &&
				1 == todayMidnight.get(Calendar.DATE) && System.currentTimeMillis() <= todayMidnight.getTimeInMillis()+(5*60*1000)){
			// A fresh calendar at the current time, moved back one year. For example, a run on 2
			// March gives a cutoff string for 2 March of the previous year.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, c.get(Calendar.YEAR)-1);
			// The yyyy-MM-dd format sorts the same way as the calendar order, so the string
			// comparison "duty_start_date<?" in SQL acts as a date comparison. The fixed locale
			// keeps the digits ASCII.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			String oneYearAgo = sdf.format(c.getTime());
			db.deleteRosterWhere("duty_start_date<?", new String[]{oneYearAgo});
			db.deleteFromTable("barsales", "bs_duty_date<?", new String[]{oneYearAgo});
		}

		// Extras are read only after the purges, so the purges run the same way for a single-duty
		// request and for a full rescan.
		Bundle extras = work.getExtras();
		rosterId = (extras != null && extras.containsKey("roster_id")) ? extras.getLong("roster_id") : null;
		alarmAction = (extras != null && extras.containsKey("AlarmAction")) ? extras.getString("AlarmAction") : null;
		// Zero is the default, and with zero no new arr_notif row is ever inserted below; a stored
		// one is still used.
		int arrNotifEnabled = (extras != null && extras.containsKey("arr_notif_enabled")) ? extras.getInt("arr_notif_enabled") : 0;
		System.out.println("arr_notif_enabled="+arrNotifEnabled);
		Cursor c = null;
		//Scheduling future notifications for any roster changes
		if (extras != null && rosterId != null) {

			// Single-duty mode skips the time window and the arr_timestamp check. It still rejects
			// rows with an empty or equal sector_to, so ground duties give no cursor and nothing
			// is scheduled.
			c = db.queryFirst("SELECT * FROM roster WHERE _id=? AND sector_to!='' AND sector_to!=sector_fm", new String[]{""+rosterId});
		} else {
			// Rescan mode covers duties starting from today's midnight up to, but not including,
			// midnight two days on. For example, a run on Monday at 15:00 covers Monday 00:00 to
			// Wednesday 00:00, so earlier duties from Monday are included too. The rows are
			// ordered by start time.
			c = db.queryFirst("SELECT * FROM roster WHERE " +
					"(duty_start_timestamp>=? AND duty_start_timestamp<?) AND sector_to!='' AND arr_timestamp>0 AND sector_to!=sector_fm"+" ORDER BY duty_start_timestamp", new String[]{""+todayMidnight.getTimeInMillis(),""+(todayMidnight.getTimeInMillis() + (2 * AlarmManager.INTERVAL_DAY))});
		}
		// The loop below reads the row the cursor is on before it calls moveToNext, so a non-null
		// cursor is treated as already placed on its first row.
		if (c != null) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Lead times are stored as strings in preferences and parsed here. A value that is not
			// a number throws NumberFormatException and ends the run before any alarm is set.
			int alert1InAdvance = Integer.parseInt(sharedPrefs.getString("alert1InAdvance", "120"));//Minutes
			int alert1InAdvance_layover = Integer.parseInt(sharedPrefs.getString("alert1InAdvance_layover", "120"));//Minutes
			int alert2InAdvance = Integer.parseInt(sharedPrefs.getString("alert2InAdvance", "15"));//Minutes
			int alert2InAdvance_layover = Integer.parseInt(sharedPrefs.getString("alert2InAdvance_layover", "15"));//Minutes
			int alert3InAdvance = Integer.parseInt(sharedPrefs.getString("alert3InAdvance", "10"));//Minutes
			int alert4InAdvance = Integer.parseInt(sharedPrefs.getString("alert4InAdvance", "30"));//Minutes
			int alert5InAdvance = Integer.parseInt(sharedPrefs.getString("alert5InAdvance", "10"));//Minutes
			int dutyEndTimeInterval = Integer.parseInt(sharedPrefs.getString("dutyEndTimeInterval", "30"));//Minutes
			// Expected as "H:MM" or "HH:MM". A value without a colon makes the [1] index throw.
			String nextDayNotifTime = sharedPrefs.getString("nextDayNotifTime", "11:00");
			int hour = Integer.parseInt(nextDayNotifTime.split(":")[0]);
			int min = Integer.parseInt(nextDayNotifTime.split(":")[1]);
			// Minutes after midnight, for example "11:00" gives 11*60+0 = 660.
			long nextDayLapse = (hour*60) + min;
            Cursor nextNotif = null;
			// The next-day reminder is always today's date at that clock time. For example, 660
			// minutes gives midnight + 39,600,000 ms, so by late afternoon it is already past and
			// drops out of the future check.
			long nextDayNotifTime_millis = todayMidnight.getTimeInMillis() + (60 * nextDayLapse * 1000);

			String alertNAInAdvance = sharedPrefs.getString("alertNAInAdvance", "18:00");
			int na_hour = Integer.parseInt(alertNAInAdvance.split(":")[0]);
			int na_min = Integer.parseInt(alertNAInAdvance.split(":")[1]);
			// Unlike the other leads, this one counts back from departure by a whole clock-style
			// span. For example, "18:00" gives 1080 min = 64,800,000 ms, so the no-alcohol
			// reminder falls 18 hours before departure.
			long na_lapse = (na_hour*60 + (na_min)) * 60L * 1000L;

			// One pass per duty row. Each pass schedules at most one RMAlarmReceiver alarm for
			// that duty, chosen as the earliest future candidate.
			do {
				rosterId = c.getLong(c.getColumnIndex("_id"));

				Calendar pickupTime = Calendar.getInstance();
				pickupTime.setTimeInMillis(
						c.getLong(c.getColumnIndexOrThrow("pickup_timestamp")));

				Calendar dutyStartTime = Calendar.getInstance();
				dutyStartTime.setTimeInMillis(c.getLong(c.getColumnIndexOrThrow("duty_start_timestamp")));

				Calendar depTime = Calendar.getInstance();
				depTime.setTimeInMillis(c.getLong(c.getColumnIndexOrThrow("dep_timestamp")));

				Calendar arrTime = Calendar.getInstance();
				arrTime.setTimeInMillis(c.getLong(c.getColumnIndexOrThrow("arr_timestamp")));

				String activity = c.getString(c.getColumnIndex("activity"));
				String destination = c.getString(c.getColumnIndex("destination"));
				// Used as the PendingIntent request code, so the roster id is cut to an int. Ids
				// beyond the int range would wrap.
				int _id = rosterId.intValue();
				// A duty counts as having a report phase when it has a duty start time and that
				// start differs from departure. Only such duties get the get-ready, pickup,
				// duty-start, no-alcohol and next-day candidates.
				boolean layoverAlert = (!c.getString(c.getColumnIndex("duty_start_time")).equals("") &&
						c.getLong(c.getColumnIndexOrThrow("duty_start_timestamp")) !=
								c.getLong(c.getColumnIndexOrThrow("dep_timestamp")));
				// Shown as the notification title, for example dep_time "0640", activity and
				// destination joined with spaces and upper-cased.
				String dutyTitle = (c.getString(c.getColumnIndex("dep_time")) + " " + activity + " " + destination).toUpperCase();

				//notifs
				long boardingNotif_millis = depTime.getTimeInMillis();
				// Each getNotifForRoster lookup below works the same way: a non-null cursor is
				// read for notif_timestamp at once, so a stored time overrides the default
				// computed from the lead time. The cursor is then closed.
				Cursor boardingNotif = db.getNotifForRoster(rosterId, "boarding_notif");
				if(boardingNotif == null){
					// The default boarding time is departure minus alert4InAdvance minutes. For
					// example, with a 30-minute lead, a 10:00 departure gives 09:30.
					boardingNotif_millis = depTime.getTimeInMillis() - (alert4InAdvance*60L*1000L);
				}else{
					boardingNotif_millis = boardingNotif.getLong(boardingNotif.getColumnIndexOrThrow("notif_timestamp"));
					boardingNotif.close();
				}

				// The default depart time is departure minus alert5InAdvance minutes, 10 by
				// default, so 09:50 for a 10:00 departure.
				long departNotif_millis = depTime.getTimeInMillis() - (alert5InAdvance*60L*1000L);
				Cursor departNotif = db.getNotifForRoster(rosterId, "depart_notif");
				if(departNotif != null){
					departNotif_millis = departNotif.getLong(departNotif.getColumnIndexOrThrow("notif_timestamp"));
					departNotif.close();
				}

				// Arrival reminder comes after landing, not before. For example, arrival 14:00
				// with a 30-minute interval gives 14:30. This product uses int math, which is fine
				// for minute counts of normal size.
				long arrNotif_millis = arrTime.getTimeInMillis() + (dutyEndTimeInterval*60*1000);
				nextNotif = db.getNotifForRoster(rosterId, "arr_notif");
				// A missing arr_notif row is created here with the computed time, but only when
				// the caller enabled it. Either way, arrNotif_millis stays a candidate below.
				if(nextNotif == null){
					if(arrNotifEnabled != 0) {
						db.insertNotif(rosterId, "arr_notif", arrNotif_millis, arrNotifEnabled,
								getString(R.string.breathalyzer_test_note), dutyTitle,
								getString(R.string.breathalyzer_test_msg));
					}
				}else{
					arrNotif_millis = nextNotif.getLong(nextNotif.getColumnIndexOrThrow("notif_timestamp"));
					nextNotif.close();
				}

				// Layover branch: up to eight candidates are compared. The other branch compares
				// only boarding, depart and arrival.
				if (layoverAlert) {
					String baseAirport = sharedPrefs.getString("baseAirport", "");
					if (baseAirport == null) {
						baseAirport = "";
					}
					String sector_fm = c.getString(c.getColumnIndexOrThrow("sector_fm"));
					int getReadyInAdvance = alert1InAdvance;
					int pickupInAdvance = alert2InAdvance;
					// Layover lead times apply only when a base airport is set and the duty
					// departs from elsewhere. With no base set, the home-base leads are always
					// used.
					if (!baseAirport.equals("") && !sector_fm.equalsIgnoreCase(baseAirport)) {
						getReadyInAdvance = alert1InAdvance_layover;
						pickupInAdvance = alert2InAdvance_layover;
					}

					// The default is departure minus the na_lapse span worked out above, unless a
					// stored noalcohol_notif row overrides it.
					long noAlcoholNotif_millis = depTime.getTimeInMillis() - na_lapse;

					Cursor na_row = db.getNotifForRoster(rosterId, "noalcohol_notif");
					if(na_row != null) {
						noAlcoholNotif_millis = na_row.getLong(na_row.getColumnIndexOrThrow("notif_timestamp"));
						na_row.close();
					}
					// Get-ready and pickup count back from the pickup time, not from duty start or
					// departure. For example, pickup 08:00 with a 120-minute lead gives 06:00.
					long getReadyNotif_millis = pickupTime.getTimeInMillis() - (getReadyInAdvance * 60L * 1000L);

					Cursor getReadyNotif = db.getNotifForRoster(rosterId, "getready_notif");
					if(getReadyNotif != null) {
						getReadyNotif_millis = getReadyNotif.getLong(getReadyNotif.getColumnIndexOrThrow("notif_timestamp"));
						getReadyNotif.close();
					}

					long pickupNotif_millis = pickupTime.getTimeInMillis() - (pickupInAdvance * 60L * 1000L);

					Cursor pickupNotif = db.getNotifForRoster(rosterId, "pickup_notif");
					if (pickupNotif != null) {
						pickupNotif_millis = pickupNotif.getLong(pickupNotif.getColumnIndexOrThrow("notif_timestamp"));
						pickupNotif.close();
					}

					// The duty-start reminder counts back alert3InAdvance minutes, 10 by default,
					// from the duty start timestamp.
					long dutyStartNotif_millis = dutyStartTime.getTimeInMillis() - (alert3InAdvance * 60L * 1000L);

					nextNotif = db.getNotifForRoster(rosterId, "dutystart_notif");
					if (nextNotif != null) {
						dutyStartNotif_millis = nextNotif.getLong(nextNotif.getColumnIndexOrThrow("notif_timestamp"));
						nextNotif.close();
					}

					// The array holds times only. After sorting, the type of each value is found
					// again by comparing it with each named variable, in the if-chain order below.
					long[] notifsTimeMillis_arr = new long[]{
							nextDayNotifTime_millis,
							noAlcoholNotif_millis,
							getReadyNotif_millis, pickupNotif_millis,
							dutyStartNotif_millis, boardingNotif_millis,
							departNotif_millis, arrNotif_millis};

					// Ascending sort, so the first value greater than the current time is the
					// earliest future reminder.
					Arrays.sort(notifsTimeMillis_arr);

					// Schedule only the earliest notification that is still in the future
					for (int i = 0; i < notifsTimeMillis_arr.length; i++) {
						long t = notifsTimeMillis_arr[i];
						// Values at or before the current time are skipped. If none is in the
						// future, nothing is scheduled for this duty. When two candidates share
						// the same time, the branch tested first in the chain wins.
						if (System.currentTimeMillis() < t) {
							// The next-day alert applies only when the duty starts tomorrow, from
							// midnight plus 24h up to midnight plus 48h. If the earliest future
							// time is the next-day time, the duty is not tomorrow, and no other
							// candidate has the same value, the next time is tried.
							if(t == nextDayNotifTime_millis &&
									dutyStartTime.getTimeInMillis() >= (todayMidnight.getTimeInMillis() + AlarmManager.INTERVAL_DAY) &&
									dutyStartTime.getTimeInMillis() < (todayMidnight.getTimeInMillis() + (2*AlarmManager.INTERVAL_DAY))) {
								// Every RMAlarmReceiver alarm for a duty uses the same request
								// code and component. Android treats these PendingIntents as
								// equal, so FLAG_UPDATE_CURRENT swaps in the new extras and the
								// alarm manager replaces any earlier alarm for that duty.
								Intent intent = new Intent(context, RMAlarmReceiver.class);
								intent.putExtra("roster_id", rosterId);
								intent.putExtra("alert_type", "nextday_notif");
								intent.putExtra("title", dutyTitle);
								intent.putExtra("note", getText(R.string.nextDayNotif_note));
								intent.putExtra("msg", getText(R.string.nextDayNotif_msg));
								// FLAG_IMMUTABLE is added only from API 23, where the flag exists.
								PendingIntent pi = PendingIntent.getBroadcast(context, _id, intent,
										(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
												PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
												PendingIntent.FLAG_UPDATE_CURRENT));
								// From API 23 the alarm is set as an alarm clock, so it fires
								// exactly even in idle modes. API 19 to 22 uses setExact, because
								// plain set may be batched there. Older versions use set, which is
								// exact on them. The other branches repeat this pattern.
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
									am.setAlarmClock(new AlarmManager.AlarmClockInfo(nextDayNotifTime_millis, null), pi);
								}else {
									if (Build.VERSION.SDK_INT >= 19) {
										am.setExact(AlarmManager.RTC_WAKEUP, nextDayNotifTime_millis, pi);
									} else {
										am.set(AlarmManager.RTC_WAKEUP, nextDayNotifTime_millis, pi);
									}
								}
							} else if(t == noAlcoholNotif_millis){

								Intent intent = new Intent(context, RMAlarmReceiver.class);
								intent.putExtra("roster_id", rosterId);
								intent.putExtra("alert_type", "noalcohol_notif");
								intent.putExtra("title", dutyTitle);
								intent.putExtra("note", getText(R.string.naNotif_note));
								intent.putExtra("msg", getText(R.string.naNotif_msg));
								PendingIntent pi = PendingIntent.getBroadcast(context, _id, intent,
										(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
												PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
												PendingIntent.FLAG_UPDATE_CURRENT));
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
									am.setAlarmClock(new AlarmManager.AlarmClockInfo(noAlcoholNotif_millis, null), pi);
								}else {
									if (Build.VERSION.SDK_INT >= 19) {
										am.setExact(AlarmManager.RTC_WAKEUP, noAlcoholNotif_millis, pi);
									} else {
										am.set(AlarmManager.RTC_WAKEUP, noAlcoholNotif_millis, pi);
									}
								}

							} else if (t == getReadyNotif_millis) {
								Intent intent = new Intent(context, RMAlarmReceiver.class);
								intent.putExtra("roster_id", rosterId);
								intent.putExtra("alert_type", "getready_notif");
								intent.putExtra("title", dutyTitle);
								intent.putExtra("note", getText(R.string.alert1_note));
								intent.putExtra("msg", getText(R.string.alert1_msg));
								PendingIntent pi = PendingIntent.getBroadcast(context, _id, intent,
										(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
												PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
												PendingIntent.FLAG_UPDATE_CURRENT));
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
									am.setAlarmClock(new AlarmManager.AlarmClockInfo(getReadyNotif_millis, null), pi);
								}else {
									if (Build.VERSION.SDK_INT >= 19) {
										am.setExact(AlarmManager.RTC_WAKEUP, getReadyNotif_millis, pi);
									} else {
										am.set(AlarmManager.RTC_WAKEUP, getReadyNotif_millis, pi);
									}
								}
							} else if (t == pickupNotif_millis) {
								Intent intent = new Intent(context, RMAlarmReceiver.class);
								intent.putExtra("roster_id", rosterId);
								intent.putExtra("alert_type", "pickup_notif");
								intent.putExtra("title", dutyTitle);
								intent.putExtra("note", getText(R.string.alert2_note));
								intent.putExtra("msg", getText(R.string.alert2_msg));
								PendingIntent pi = PendingIntent.getBroadcast(context, _id, intent,
										(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
												PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
												PendingIntent.FLAG_UPDATE_CURRENT));
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
									am.setAlarmClock(new AlarmManager.AlarmClockInfo(pickupNotif_millis, null), pi);
								}else {
									if (Build.VERSION.SDK_INT >= 19) {
										am.setExact(AlarmManager.RTC_WAKEUP, pickupNotif_millis, pi);
									} else {
										am.set(AlarmManager.RTC_WAKEUP, pickupNotif_millis, pi);
									}
								}
							} else if (t == dutyStartNotif_millis) {
								Intent intent = new Intent(context, RMAlarmReceiver.class);
								intent.putExtra("roster_id", rosterId);
								intent.putExtra("alert_type", "dutystart_notif");
								intent.putExtra("title", dutyTitle);
								intent.putExtra("note", getText(R.string.alert3_note));
								// For the country value "India", matched ignoring case, the
								// duty-start message gets the breathalyzer text appended. Any
								// other value, including an unset one, gets the plain message.
								String country = sharedPrefs.getString("airline_country","");
								if(country.equalsIgnoreCase("India")) {
									intent.putExtra("msg", getText(R.string.alert3_msg)+" "+getText(R.string.breathalyzer_test_msg));
								} else {
									intent.putExtra("msg", getText(R.string.alert3_msg));
								}

								PendingIntent pi = PendingIntent.getBroadcast(context, _id, intent,
										(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
												PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
												PendingIntent.FLAG_UPDATE_CURRENT));
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
									am.setAlarmClock(new AlarmManager.AlarmClockInfo(dutyStartNotif_millis, null), pi);
								}else {
									if (Build.VERSION.SDK_INT >= 19) {
										am.setExact(AlarmManager.RTC_WAKEUP, dutyStartNotif_millis, pi);
									} else {
										am.set(AlarmManager.RTC_WAKEUP, dutyStartNotif_millis, pi);
									}
								}
								//Auto Silent Mode
								Intent silentIntent = new Intent(context, RMSilentModeToggleReceiver.class);
								// The silent-mode receiver is a different component, so its
								// PendingIntent is separate from the reminder one even with the
								// same request code. It fires at the actual duty start, not at the
								// reminder time.
								silentIntent.putExtra("roster_id", rosterId);
								PendingIntent ssPi = PendingIntent.getBroadcast(context, _id, silentIntent,
										(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
												PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
												PendingIntent.FLAG_UPDATE_CURRENT));
								am.set(AlarmManager.RTC_WAKEUP, dutyStartTime.getTimeInMillis(), ssPi);
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
									am.setAlarmClock(new AlarmManager.AlarmClockInfo(dutyStartTime.getTimeInMillis(), null), ssPi);
								}else {
									if (Build.VERSION.SDK_INT >= 19) {
										am.setExact(AlarmManager.RTC_WAKEUP, dutyStartTime.getTimeInMillis(), ssPi);
									} else {
										am.set(AlarmManager.RTC_WAKEUP, dutyStartTime.getTimeInMillis(), ssPi);
									}
								}
							} else if (t == boardingNotif_millis) {
								Intent intent = new Intent(context, RMAlarmReceiver.class);
								intent.putExtra("roster_id", rosterId);
								intent.putExtra("alert_type", "boarding_notif");
								intent.putExtra("title", dutyTitle);
								intent.putExtra("note", getText(R.string.alert4_note));
								intent.putExtra("msg", getText(R.string.alert4_msg));
								PendingIntent pi = PendingIntent.getBroadcast(context, _id, intent,
										(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
												PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
												PendingIntent.FLAG_UPDATE_CURRENT));
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
									am.setAlarmClock(new AlarmManager.AlarmClockInfo(boardingNotif_millis, null), pi);
								}else {
									if (Build.VERSION.SDK_INT >= 19) {
										am.setExact(AlarmManager.RTC_WAKEUP, boardingNotif_millis, pi);
									} else {
										am.set(AlarmManager.RTC_WAKEUP, boardingNotif_millis, pi);
									}
								}
							} else if (t == departNotif_millis) {
								Intent intent = new Intent(context, RMAlarmReceiver.class);
								intent.putExtra("roster_id", rosterId);
								intent.putExtra("alert_type", "depart_notif");
								intent.putExtra("title", dutyTitle);
								intent.putExtra("note", getText(R.string.alert5_note));
								intent.putExtra("msg", getText(R.string.alert5_msg));
								PendingIntent pi = PendingIntent.getBroadcast(context, _id, intent,
										(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
												PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
												PendingIntent.FLAG_UPDATE_CURRENT));
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
									am.setAlarmClock(new AlarmManager.AlarmClockInfo(departNotif_millis, null), pi);
								}else {
									if (Build.VERSION.SDK_INT >= 19) {
										am.setExact(AlarmManager.RTC_WAKEUP, departNotif_millis, pi);
									} else {
										am.set(AlarmManager.RTC_WAKEUP, departNotif_millis, pi);
									}
								}

								//Automatic Flight-mode
								Intent flightModeIntent = new Intent(context,RMFlightModeToggleReceiver.class);
								// Flight-mode toggling is tied to the depart reminder time. It is
								// set only when the depart reminder is the one chosen, in both
								// branches.
								flightModeIntent.putExtra("roster_id",rosterId);
								PendingIntent pi2 = PendingIntent.getBroadcast(context, _id, flightModeIntent,
										(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
												PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
												PendingIntent.FLAG_UPDATE_CURRENT));
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									am.setAlarmClock(new AlarmManager.AlarmClockInfo(departNotif_millis, null), pi2);
								}else {
									if (Build.VERSION.SDK_INT >= 19) {
										am.setExact(AlarmManager.RTC_WAKEUP, departNotif_millis, pi2);
									} else {
										am.set(AlarmManager.RTC_WAKEUP, departNotif_millis, pi2);
									}
								}
							} else if (t == arrNotif_millis) {
								Intent intent = new Intent(context, RMAlarmReceiver.class);
								intent.putExtra("roster_id", rosterId);
								intent.putExtra("alert_type", "arr_notif");

								String country = sharedPrefs.getString("airline_country","");
								if(country.equalsIgnoreCase("India")) {
									// For Layovers only
									long duty_start_timestamp = c.getLong(c.getColumnIndexOrThrow("duty_start_timestamp"));
									long dep_timestamp = c.getLong(c.getColumnIndexOrThrow("dep_timestamp"));
									if (duty_start_timestamp < dep_timestamp) { // Layover
										if (!sector_fm.equalsIgnoreCase(baseAirport) &&
												c.getString(c.getColumnIndex("sector_to"))
														.equalsIgnoreCase(baseAirport)) {
											// Back to Base from Layover
											intent.putExtra("title", dutyTitle);
											intent.putExtra("note", getText(R.string.breathalyzer_test_note));
											intent.putExtra("msg", getText(R.string.breathalyzer_test_msg));
										}
									}
								}
								// Same request code and component as the other reminders, so this
								// also replaces any earlier RMAlarmReceiver alarm for the duty.
								PendingIntent pi = PendingIntent.getBroadcast(context, _id, intent,
										(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
												PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
												PendingIntent.FLAG_UPDATE_CURRENT));
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
									am.setAlarmClock(new AlarmManager.AlarmClockInfo(arrNotif_millis, null), pi);
								}else {
									if (Build.VERSION.SDK_INT >= 19) {
										am.setExact(AlarmManager.RTC_WAKEUP, arrNotif_millis, pi);
									} else {
										am.set(AlarmManager.RTC_WAKEUP, arrNotif_millis, pi);
									}
								}
							} else continue;
							// Reached after any branch that set an alarm, so only one reminder per
							// duty is scheduled each run.
							break;
						}
					}
				} else {
					// No Layover Case
					long[] notifsTimeMillis_arr = new long[] {boardingNotif_millis, departNotif_millis, arrNotif_millis};
					// The three values here are always the three branches below, so the first
					// future value always matches one of them and the loop ends at the break.
					Arrays.sort(notifsTimeMillis_arr);
					for (int i = 0; i < notifsTimeMillis_arr.length; i++) {
						long t = notifsTimeMillis_arr[i];
						if (System.currentTimeMillis() < t) {
							// Same scheduling as the layover branch, but with no report-phase
							// reminders, no silent-mode alarm and no next-day alarm.
							if(t == boardingNotif_millis) {
								Intent intent = new Intent(context, RMAlarmReceiver.class);
								intent.putExtra("roster_id", rosterId);
								intent.putExtra("alert_type", "boarding_notif");
								intent.putExtra("title", dutyTitle);
								intent.putExtra("note", getText(R.string.alert4_note));
								intent.putExtra("msg", getText(R.string.alert4_msg));
								PendingIntent pi = PendingIntent.getBroadcast(context, _id, intent,
										(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
												PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
												PendingIntent.FLAG_UPDATE_CURRENT));
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
									am.setAlarmClock(new AlarmManager.AlarmClockInfo(boardingNotif_millis, null), pi);
								}else {
									if (Build.VERSION.SDK_INT >= 19) {
										am.setExact(AlarmManager.RTC_WAKEUP, boardingNotif_millis, pi);
									} else {
										am.set(AlarmManager.RTC_WAKEUP, boardingNotif_millis, pi);
									}
								}
							} else if (t == departNotif_millis) {
								Intent intent = new Intent(context, RMAlarmReceiver.class);
								intent.putExtra("roster_id", rosterId);
								intent.putExtra("alert_type", "depart_notif");
								intent.putExtra("title", dutyTitle);
								intent.putExtra("note", getText(R.string.alert5_note));
								intent.putExtra("msg", getText(R.string.alert5_msg));
								PendingIntent pi = PendingIntent.getBroadcast(context, _id, intent,
										(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
												PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
												PendingIntent.FLAG_UPDATE_CURRENT));
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
									am.setAlarmClock(new AlarmManager.AlarmClockInfo(departNotif_millis, null), pi);
								}else {
									if (Build.VERSION.SDK_INT >= 19) {
										am.setExact(AlarmManager.RTC_WAKEUP, departNotif_millis, pi);
									} else {
										am.set(AlarmManager.RTC_WAKEUP, departNotif_millis, pi);
									}
								}

								//Automatic Flight-mode
								Intent flightModeIntent = new Intent(context,RMFlightModeToggleReceiver.class);
								flightModeIntent.putExtra("roster_id",rosterId);
								PendingIntent pi2 = PendingIntent.getBroadcast(context, _id, flightModeIntent,
										(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
												PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
												PendingIntent.FLAG_UPDATE_CURRENT));
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									am.setAlarmClock(new AlarmManager.AlarmClockInfo(departNotif_millis, null), pi2);
								}else {
									if (Build.VERSION.SDK_INT >= 19) {
										am.setExact(AlarmManager.RTC_WAKEUP, departNotif_millis, pi2);
									} else {
										am.set(AlarmManager.RTC_WAKEUP, departNotif_millis, pi2);
									}
								}
							}  else if (t == arrNotif_millis) {
								// No title, note or message is attached in the non-layover arrival
								// case.
								Intent intent = new Intent(context, RMAlarmReceiver.class);
								intent.putExtra("roster_id", rosterId);
								intent.putExtra("alert_type", "arr_notif");
								PendingIntent pi = PendingIntent.getBroadcast(context, _id, intent,
										(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
												PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
												PendingIntent.FLAG_UPDATE_CURRENT));
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
									am.setAlarmClock(new AlarmManager.AlarmClockInfo(arrNotif_millis, null), pi);
								}else {
									if (Build.VERSION.SDK_INT >= 19) {
										am.setExact(AlarmManager.RTC_WAKEUP, arrNotif_millis, pi);
									} else {
										am.set(AlarmManager.RTC_WAKEUP, arrNotif_millis, pi);
									}
								}
							}

							// Stops after the first future candidate, so a later reminder is only
							// set on a later run of this job.
							break;
						}
					}

				}
			} while (c.moveToNext());
			// nextNotif is reused for both the arr_notif and dutystart_notif lookups. Both paths
			// close it when non-null, so this mainly guards a cursor left open.
			if(nextNotif != null && !nextNotif.isClosed()) nextNotif.close();
		}

		// The roster cursor is closed before the database, and closeAll ends the adapter's use for
		// this run.
		if(c != null && !c.isClosed()) c.close();
		db.closeAll();

		// Runs after the database is closed, and whether or not any duty was found. The preference
		// defaults to true, so starting also depends on FmasHelper.isAccessGiven.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			boolean fmasEnabled = sharedPreferences.getBoolean("fmasEnabled", true);
			if(fmasEnabled && FmasHelper.isAccessGiven()){
				FmasHelper.start();
			}
		}
	}

}
