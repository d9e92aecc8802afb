/*
 * Shows one roster entry's pickup, report, departure and arrival times, plus the alert times
 * derived from them, in a timezone mode kept in shared preferences. loadRoster picks a cursor,
 * either by rowId or the next upcoming entry, and hands it to bindRoster. bindRoster resolves the
 * base-airport zone and the mode, formats every time and shows or hides the alert rows. Menu
 * choices go through setTimeZoneMode, which stores the mode under the key the last bind chose and
 * then reloads. onCreate opens the database before onCreateView triggers the first load, and
 * onDestroy closes it.
 */
package com.garvitra.android.GarviTra.Activity.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.Activity.RMPreferenceActivity;
import com.garvitra.android.GarviTra.Activity.RosterEditActivity;
import com.garvitra.android.GarviTra.Service.RMExport2CalendarIntentService;
import com.garvitra.android.GarviTra.Utility.RosterHelper;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DutyDetailTimesFragment extends Fragment {

	private static final int REQUEST_EDIT_ROSTER = 1;
	private static final int REQUEST_PREFERENCES = 2;
	private static final int MENU_EDIT = 11;
	private static final int MENU_EXPORT_CALENDAR = 12;
	private static final int MENU_SHOW_UTC = 13;
	private static final int MENU_SHOW_LOCAL = 14;
	private static final int MENU_SHOW_BASE = 15;
	private static final int MENU_SHOW_SYSTEM = 16;
	
	/**
	 * Id of the entry shown; 0 makes loadRoster pick the next upcoming entry, and bindRoster
	 * overwrites it with the id of whatever it binds.
	 */
	private long rowId;
	private RosterDatabaseAdapter database;
	/**
	 * Duty start of the bound entry; the next/previous queries and the calendar export both read
	 * it, so it must be set by a bind first.
	 */
	private Long dutyStartTimestamp;
	/**
	 * Arrival time of the bound entry, used as the end of the calendar export range.
	 */
	private long dutyEndTimestamp;
	private String activityName;
	/**
	 * Compared case-insensitively against BASE, UTC and LOCAL; SYSTEM or any other value falls
	 * through to the device default zone.
	 */
	private String timeZoneMode;
	/**
	 * Preference key chosen per bind (archived or current entry), so a mode picked from the menu
	 * is stored only for the kind of entry on screen.
	 */
	private String timeTypeKey;
	//UI Elements
	private TextView timeNoteText;
	private TextView dateText;
	private TextView sectorsText;
	private TextView pickupTimeText;
	private TextView reportTimeText;
	private TextView departureTimeText;
	private TextView dutyText;
	private TextView destinationText;
	private TextView arrivalTimeText;
	private TextView flightTimeText;
	private TextView systemNoteText;
	private TextView notifNoteText;
	private TableRow getReadyRow;
	private TableRow pickupRow;
	private TableRow reportRow;
	private TableRow boardingRow;
	private TableRow departRow;
	private TextView getReadyNotifText;
	private TextView pickupNotifText;
	private TextView reportNotifText;
	private TextView boardingNotifText;
	private TextView departNotifText;
	private LinearLayout systemNoteLayout;
	private LinearLayout notifLayout;

	private Context context;

	private void openEditActivity() {
		Intent intent = new Intent(context, RosterEditActivity.class);
		intent.putExtra(BaseColumns._ID, rowId);
		startActivityForResult(intent, REQUEST_EDIT_ROSTER);
	}

	/**
	 * Moves to the entry with the nearest later duty start; because the comparison is strict,
	 * entries sharing the current duty start are reached by neither direction.
	 */
	private void showNextRoster() {
		Cursor roster = database
				.queryFirst("SELECT * FROM roster WHERE duty_start_timestamp>? AND _id!=? ORDER BY duty_start_timestamp ASC LIMIT 1",
						new String[] { dutyStartTimestamp + "", rowId + "" });
		if (roster != null) {
			bindRoster(roster);
		} else {
			Toast.makeText(context, "You have reached the last item of trip list", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Mirror of showNextRoster, taking the nearest earlier duty start in descending order.
	 */
	private void showPreviousRoster() {
		Cursor roster = database
				.queryFirst("SELECT * FROM roster WHERE duty_start_timestamp<? AND _id!=? ORDER BY duty_start_timestamp DESC LIMIT 1",
						new String[] { dutyStartTimestamp + "", rowId + "" });
		if (roster != null) {
			bindRoster(roster);
		} else {
			Toast.makeText(context, "You have reached the first item of trip list", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * "mRowId" is the key that onCreate reads back.
	 */
	public static DutyDetailTimesFragment newInstance(Long id) {
		// The id is unboxed by putLong, so a null id throws here.
		DutyDetailTimesFragment f = new DutyDetailTimesFragment();
		Bundle args = new Bundle();
		args.putLong("mRowId", id);
		f.setArguments(args);
		return f;
	}

	/**
	 * Persists the mode before reloading, because bindRoster reads the mode back from preferences
	 * rather than from this field.
	 */
	private void setTimeZoneMode(String timeMode) {
		timeZoneMode = timeMode;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(timeTypeKey, timeZoneMode);
		editor.commit();
		
		loadRoster();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// The application context is kept for preferences, intents and the database so they
			// outlive the hosting activity.
			context = getActivity().getApplicationContext();
			RosterHelper.applyTheme(context);
			
			// The theme is applied before super.onCreate so it takes effect for views created
			// afterwards.
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
			rowId =getArguments().getLong("mRowId");
			database = new RosterDatabaseAdapter(context);
			database.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The settings screen is reloaded after whatever result it returns, because alert and zone
		// preferences may have changed; an edit reloads only on RESULT_OK.
		if (resultCode == Activity.RESULT_OK || requestCode == REQUEST_PREFERENCES) {
			loadRoster();
		}
	}
	
	/**
	 * Expects a cursor already positioned on a roster row, and writes into the views found in
	 * onCreateView, so it must run after those lookups.
	 */
	public void bindRoster(Cursor roster) {
		try {
			SharedPreferences preferences = PreferenceManager
			.getDefaultSharedPreferences(context);
			
			String baseAirport = preferences.getString("baseAirport", "");
			if (baseAirport == null) 
				baseAirport = "";
			String baseAirportTimezoneId = preferences.getString(
					"baseAirportTimezoneId", "");
			// The zone id is looked up from the airport table only when nothing is cached; once
			// stored, it is reused on later binds without another lookup.
			if (baseAirportTimezoneId == null
					|| baseAirportTimezoneId.equals("")) {
				Cursor airport = database.queryFirst(
						"SELECT * FROM airport WHERE iata_code=?",
						new String[] { baseAirport });
				if (airport != null) {
					baseAirportTimezoneId = RosterHelper.getTimezoneId(airport);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("baseAirportTimezoneId",
							baseAirportTimezoneId);
					editor.commit();
				}
			}
			
			// Hands the cursor to the activity so its lifecycle manages it.
			getActivity().startManagingCursor(roster);
			
			long pickupTimestamp = roster.getLong(roster.getColumnIndexOrThrow("pickup_timestamp"));
			long dutyStartTimestamp = roster.getLong(roster.getColumnIndexOrThrow("duty_start_timestamp"));
			long depTimestamp = roster.getLong(roster.getColumnIndexOrThrow("dep_timestamp"));
			long arrTimestamp = roster.getLong(roster.getColumnIndexOrThrow("arr_timestamp"));
			
			String listTimeTypeKey;
			
			// if trip duration is past, show time style based on archived setting, else current one
			if (arrTimestamp < System.currentTimeMillis()) {
				timeTypeKey = "archivedDutyTimeType";
				listTimeTypeKey = "archivedListTimeType";
			}
			else {
				timeTypeKey = "currentDutyTimeType";
				listTimeTypeKey = "currentListTimeType";
			}
			
			timeZoneMode = preferences.getString(timeTypeKey, "");
			
			// Fallback chain: per-screen key, then list key, then rosterTimeType, then SYSTEM; the
			// result is written back only when the list key was empty too, so a non-empty list
			// setting is reused without copying it.
			if (timeZoneMode == null || timeZoneMode.equals("")) {
				timeZoneMode = preferences.getString(listTimeTypeKey, "");
				if (timeZoneMode == null || timeZoneMode.equals("")) {
					timeZoneMode = preferences.getString("rosterTimeType", "");
					if (timeZoneMode == null || timeZoneMode.equals(""))
						timeZoneMode = "SYSTEM";
					SharedPreferences.Editor editor2 = preferences.edit();
					editor2.putString(timeTypeKey, timeZoneMode);
					editor2.commit();
				}
			}

			// Replaces the whole-word @value token in the note string with the active mode name.
			timeNoteText.setText((getString(R.string.txt_timezone_note_view)).replaceAll("@value\\b", timeZoneMode));

			// The ids and times are copied into fields so navigation, editing and export act on
			// the entry now shown.
			rowId = roster.getLong(roster.getColumnIndexOrThrow(BaseColumns._ID));
			this.dutyStartTimestamp = roster.getLong(roster.getColumnIndexOrThrow("duty_start_timestamp"));
			this.dutyEndTimestamp = arrTimestamp;
			
			activityName = roster.getString(roster.getColumnIndexOrThrow("activity"));
			if (!activityName.equals("")) {
				getActivity().setTitle(activityName);
			}
			
			String sectorFrom = roster.getString(roster.getColumnIndexOrThrow("sector_fm"));
			String sectorTo = roster.getString(roster.getColumnIndexOrThrow("sector_to"));
			
			// A plain GregorianCalendar uses the device zone, which is what BASE without a cached
			// id and LOCAL without a departure zone fall back to.
			Calendar calendar = new GregorianCalendar();
			if (timeZoneMode.equalsIgnoreCase("BASE")){
				if (baseAirportTimezoneId != null && !baseAirportTimezoneId.equals(""))
					calendar = new GregorianCalendar(TimeZone.getTimeZone(baseAirportTimezoneId));
			}
			else if (timeZoneMode.equalsIgnoreCase("UTC")) {
				// Need to change the timezone to UTC
				calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			}
			else if (timeZoneMode.equalsIgnoreCase("LOCAL")) {
				if (!roster.getString(roster.getColumnIndexOrThrow("timezone_id_fm")).equals("")) {
					TimeZone tz = TimeZone.getTimeZone(roster.getString(roster.getColumnIndexOrThrow("timezone_id_fm")));
					calendar = new GregorianCalendar(tz);
				}
			}
			
			// Equal duty start and departure means there is no separate pickup or report stage, so
			// both fields are blanked.
			if(dutyStartTimestamp==depTimestamp)
				pickupTimeText.setText("");
			else {
				calendar.setTimeInMillis(pickupTimestamp);
				pickupTimeText.setText(String.format("%ta %td/%tb %tR", calendar, calendar, calendar, calendar));
			}
			
			// The same instant feeds both the date line and the report time, so the report text
			// reuses this calendar value.
			calendar.setTimeInMillis(dutyStartTimestamp);
			dateText.setText(String.format("%ta %td/%tb/%tY", calendar, calendar, calendar, calendar));
			
			if(dutyStartTimestamp==depTimestamp)
				reportTimeText.setText("");
			else {
				reportTimeText.setText(String.format("%ta %td/%tb %tR", calendar, calendar, calendar, calendar));
			}
			
			calendar.setTimeInMillis(depTimestamp);
			departureTimeText.setText(String.format("%ta %td/%tb %tR", calendar, calendar, calendar, calendar));

			// The uppercase %S conversion shows airport codes in capitals whatever their case in
			// the database.
			sectorsText.setText(String.format("%S - %S", sectorFrom, sectorTo));

			dutyText.setText(activityName);
			
			destinationText.setText(roster
					.getString(roster
							.getColumnIndexOrThrow("destination")));
			
			// In LOCAL mode the arrival is shown in the destination zone; the other modes keep the
			// zone used for departure.
			if (timeZoneMode.equalsIgnoreCase("LOCAL")) {
				if (!roster.getString(roster.getColumnIndexOrThrow("timezone_id_to")).equals("")) {
					TimeZone tz = TimeZone.getTimeZone(roster.getString(roster.getColumnIndexOrThrow("timezone_id_to")));
					calendar = new GregorianCalendar(tz);
				}
			}
			
			calendar.setTimeInMillis(arrTimestamp);
			arrivalTimeText.setText(String.format("%ta %td/%tb %tR", calendar, calendar, calendar, calendar));
			
			flightTimeText.setText(roster.getString(roster
							.getColumnIndexOrThrow("flight_time")));
			
			// Add system time note if needed
			long now = System.currentTimeMillis();
			String systemTimeNote = "";
			
			// Offsets are taken at the current instant rather than at the duty's time, so the note
			// reflects today's daylight-saving state.
			TimeZone modeTz = TimeZone.getDefault();
			int systemTimezoneOffset = modeTz.getOffset(now);
			int timeZoneOffset = systemTimezoneOffset;
			
			if (timeZoneMode.equalsIgnoreCase("BASE")) {
				if (baseAirportTimezoneId != null && !baseAirportTimezoneId.equals("")) {
					modeTz = TimeZone.getTimeZone(baseAirportTimezoneId);
					timeZoneOffset = modeTz.getOffset(now);
				}
			}
			else if (timeZoneMode.equalsIgnoreCase("UTC")) {
				modeTz = TimeZone.getTimeZone("UTC");
				timeZoneOffset = modeTz.getOffset(now);
			}
			else if (timeZoneMode.equalsIgnoreCase("LOCAL")) {
				if (!roster.getString(roster.getColumnIndexOrThrow("timezone_id_fm")).equals("")) {
					modeTz = TimeZone.getTimeZone(roster.getString(roster.getColumnIndexOrThrow("timezone_id_fm")));
					timeZoneOffset = modeTz.getOffset(now);
				}
			}
			
			// Example: UTC mode on a device at +05:30 gives 0 − 19,800,000 ms, so the sign is "-",
			// hours are 19,800,000/3,600,000 = 5, the remainder of 1,800,000 ms gives 30 minutes,
			// and the result is "-5:30".
			int timeDiff = timeZoneOffset - systemTimezoneOffset;
			if (timeDiff != 0) {
				String sign = "";
				if (timeDiff < 0) {
					sign = "-";
					// we want to show the '-' sign first, then reset timeDiff to a positive number
					timeDiff = timeDiff * -1;
				}
				int hours = timeDiff / 1000 / 3600;
				timeDiff -= (hours * 3600 * 1000);
				int minutes = timeDiff / 1000 / 60;
				String hoursFormat = "";
				// Only minutes are zero-padded; hours print without padding, giving forms such as
				// "1:05".
				if (minutes < 10)
					hoursFormat = sign + hours + ":0" + minutes;
				else
					hoursFormat = sign + hours + ":" + minutes;
				systemTimeNote = "Above times have " + hoursFormat + " time-difference to the current SYSTEM timezone";
			}
			
			systemTimeNote = systemTimeNote.trim();
			
			if (systemTimeNote.equals("")){
				systemNoteLayout.setVisibility(View.GONE);
			}
			else {
				systemNoteLayout.setVisibility(View.VISIBLE);
				systemNoteText.setText(systemTimeNote);
			}
		
			// Every alert row is hidden first because the same views are rebound on navigation and
			// mode changes, and rows from a previous entry must not linger.
			getReadyRow.setVisibility(View.GONE);
			pickupRow.setVisibility(View.GONE);
			reportRow.setVisibility(View.GONE);
			boardingRow.setVisibility(View.GONE);
			departRow.setVisibility(View.GONE);
			notifNoteText.setVisibility(View.GONE);
	
			// Only non-layover flight has alert
			if (!sectorTo.equals("") && !sectorTo.equalsIgnoreCase(sectorFrom)) {
	
				/********* Alert Time setting **************/
	
				int minsBeforePickupBasePickup = Integer.parseInt(preferences
						.getString("alert1InAdvance", "120"));
				// These values are parsed from string preferences; a non-numeric value throws, the
				// outer catch swallows it and the alert section stays hidden.
				int minsBeforePickupLayover = Integer.parseInt(preferences
						.getString("alert1InAdvance_layover", "120"));
				int minsBeforeCheckinBasePickup = Integer.parseInt(preferences
						.getString("alert2InAdvance", "15"));
				int minsBeforeCheckinLayover = Integer.parseInt(preferences
						.getString("alert2InAdvance_layover", "15"));
				int minsBeforeReport = Integer.parseInt(preferences.getString(
						"alert3InAdvance", "10"));
				int minsBeforeBoarding = Integer.parseInt(preferences
						.getString("alert4InAdvance", "30"));
				int minsBeforeDepart = Integer.parseInt(preferences.getString(
						"alert5InAdvance", "10"));
	
				// Defaults when unset: all alerts on, pickup-stage and departure alerts on,
				// check-in, report and boarding alerts off.
				boolean alertAll = preferences.getBoolean("alertsEnabled", true);
				boolean alert1 = preferences
						.getBoolean("alert1Enabled", true);
				boolean alert2 = preferences.getBoolean("alert2Enabled", false);
				boolean alert2layover = preferences.getBoolean(
						"alert2Enabled_layover", false);
				boolean alert3 = preferences.getBoolean("alert3Enabled", false);
				boolean alert4 = preferences.getBoolean("alert4Enabled", false);
				boolean alert5 = preferences.getBoolean("alert5Enabled", true);
	
				// With no base set, or when departing from base, the base lead times replace the
				// layover ones; otherwise the layover toggle governs the check-in alert, and the
				// layover lead times stay in use.
				if (baseAirport.equals("") || sectorFrom.equalsIgnoreCase(baseAirport)) { // flight from home base
					minsBeforePickupLayover = minsBeforePickupBasePickup;
					minsBeforeCheckinLayover = minsBeforeCheckinBasePickup;
				} else {// layover pickup
					alert2 = alert2layover;
				}
	
				// The master switch overrides each individual toggle.
				if (!alertAll) {
					alert1 = false;
					alert2 = false;
					alert3 = false;
					alert4 = false;
					alert5 = false;
				}
				
				// Without a pickup or report stage, the three alerts tied to those stages have
				// nothing to anchor to.
				if (dutyStartTimestamp==depTimestamp){
					alert1 = false;
					alert2 = false;
					alert3 = false;
				}
				
				if (alert1 || alert2 || alert3 || alert4 || alert5) {
	
					// Uses the same zone rules as the display calendar, so in LOCAL mode every
					// alert is shown in the departure zone.
					Calendar calendarNotif = new GregorianCalendar();
					if (timeZoneMode.equalsIgnoreCase("BASE")){
						if (baseAirportTimezoneId != null && !baseAirportTimezoneId.equals(""))
							calendarNotif = new GregorianCalendar(TimeZone.getTimeZone(baseAirportTimezoneId));
					}
					else if (timeZoneMode.equalsIgnoreCase("UTC")) {
						// Need to change the timezone to UTC
						calendarNotif = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
					}
					else if (timeZoneMode.equalsIgnoreCase("LOCAL")) {
						if (!roster.getString(roster.getColumnIndexOrThrow("timezone_id_fm")).equals("")) {
							TimeZone tz = TimeZone.getTimeZone(roster.getString(roster.getColumnIndexOrThrow("timezone_id_fm")));
							calendarNotif = new GregorianCalendar(tz);
						}
					}
					
					if (alert1) {
						// Example: pickup at 08:00 with a 120-minute lead gives 08:00 − 7,200,000
						// ms, which is shown as 06:00.
						calendarNotif.setTimeInMillis(pickupTimestamp - (minsBeforePickupLayover * 60 * 1000));
						getReadyRow.setVisibility(View.VISIBLE);
						getReadyNotifText.setText(String.format("%tR", calendarNotif));
						notifNoteText.setVisibility(View.VISIBLE);
					}
	
					if (alert2) {
						// Also counted back from pickup, using the shorter check-in lead, e.g. 15
						// minutes before an 08:00 pickup gives 07:45.
						calendarNotif.setTimeInMillis(pickupTimestamp - (minsBeforeCheckinLayover * 60 * 1000));
						pickupRow.setVisibility(View.VISIBLE);
						pickupNotifText.setText(String.format("%tR", calendarNotif));
						notifNoteText.setVisibility(View.VISIBLE);
					}
	
					if (alert3) {
						// Counted back from duty start (report), not from pickup.
						calendarNotif.setTimeInMillis(dutyStartTimestamp - (minsBeforeReport * 60 * 1000));
						reportRow.setVisibility(View.VISIBLE);
						reportNotifText.setText(String.format("%tR", calendarNotif));
						notifNoteText.setVisibility(View.VISIBLE);
					}
	
					if (alert4) {
						// Boarding and departure alerts are both counted back from the departure
						// time, with their own leads.
						calendarNotif.setTimeInMillis(depTimestamp - (minsBeforeBoarding * 60 * 1000));
						boardingRow.setVisibility(View.VISIBLE);
						boardingNotifText.setText(String.format("%tR", calendarNotif));
						notifNoteText.setVisibility(View.VISIBLE);
					}
	
					if (alert5) {
						calendarNotif.setTimeInMillis(depTimestamp - (minsBeforeDepart * 60 * 1000));
						departRow.setVisibility(View.VISIBLE);
						departNotifText.setText(String.format("%tR", calendarNotif));
						notifNoteText.setVisibility(View.VISIBLE);
					}
				}
			}

		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	/**
	 * With rowId 0 it loads the first entry starting no earlier than one hour ago, e.g. at 14:00
	 * an entry reporting at 13:30 still qualifies; when no row is found the screen is left as it
	 * was.
	 */
	public void loadRoster() {
			Cursor roster;
			if (rowId != 0)
				roster = database.getRosterById(rowId);
			else {
				// if rowId = 0, meaning we need to load the next upcoming roster
				roster = database.queryFirst("SELECT * FROM roster WHERE duty_start_timestamp>=? ORDER BY duty_start_timestamp ASC LIMIT 1",
						new String[] { (System.currentTimeMillis() - (60*60*1000)) + "" });
			}
			if (roster != null) {
				bindRoster(roster);
			}
	}

	/**
	 * Adds an edit action that is always shown, a calendar export shown if there is room, and four
	 * overflow entries, one per display mode.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem edit = menu.add(0, MENU_EDIT, 0, R.string.edit);
		edit.setIcon(R.drawable.content_edit);
		edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		MenuItem exportCalendar = menu.add(0, MENU_EXPORT_CALENDAR, 0,
				R.string.export_to_calendar);
		exportCalendar.setIcon(R.drawable.collections_go_to_today);
		exportCalendar.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		MenuItem showLocalTime = menu.add(0, MENU_SHOW_LOCAL, 0,
				R.string.shown_in_local_time);
		showLocalTime.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		MenuItem showBaseTime = menu.add(0, MENU_SHOW_BASE, 0,
				R.string.shown_in_base_time);
		showBaseTime.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		MenuItem showUTCTime = menu.add(0, MENU_SHOW_UTC, 0,
				R.string.shown_in_utc_time);
		showUTCTime.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		MenuItem showSystemTime = menu.add(0, MENU_SHOW_SYSTEM, 0,
				R.string.shown_in_system_time);
		showSystemTime.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Every view is looked up before loadRoster runs, because bindRoster writes to all of
		// them.
		View view = inflater.inflate(R.layout.duty_detail_times_fragment,
				container, false);

		timeNoteText = view.findViewById(R.id.textViewTimeNote);

		dateText = view.findViewById(R.id.tvDate);
		sectorsText = view.findViewById(R.id.tvSectors);

		pickupTimeText = view.findViewById(R.id.tvPickupTime);
		reportTimeText = view.findViewById(R.id.tvReportTime);
		departureTimeText = view.findViewById(R.id.tvDepTime);

		dutyText = view.findViewById(R.id.tvDuty);
		destinationText = view.findViewById(R.id.tvDestination);
		arrivalTimeText = view.findViewById(R.id.tvArrTime);
		flightTimeText = view.findViewById(R.id.tvFlightTime);
		
		systemNoteLayout = view.findViewById(R.id.ll_sysNote);
		systemNoteText = view.findViewById(R.id.tvSysNote);

		notifLayout = view.findViewById(R.id.ll_notif);
		getReadyRow = view.findViewById(R.id.getReadyTR);
		getReadyNotifText = view.findViewById(R.id.tvGetReadyNotif);
		pickupRow = view.findViewById(R.id.pickupTR);
		pickupNotifText = view.findViewById(R.id.tvPickupNotif);
		reportRow = view.findViewById(R.id.reportTR);
		reportNotifText = view.findViewById(R.id.tvReportNotif);
		boardingRow = view.findViewById(R.id.boardingTR);
		boardingNotifText = view.findViewById(R.id.tvBoardingNotif);
		departRow = view.findViewById(R.id.departTR);
		departNotifText = view.findViewById(R.id.tvDepartNotif);
		notifNoteText = view.findViewById(R.id.tvNotifNote);
		
		// Tapping the alert area opens settings; on return, onActivityResult reloads whatever the
		// result code.
		notifLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				Intent i = new Intent(context, RMPreferenceActivity.class);
				startActivityForResult(i, REQUEST_PREFERENCES);
			}
			
		});
		loadRoster();
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EDIT:
			openEditActivity();
			return true;
		case MENU_EXPORT_CALENDAR:
			// Exports the span from the bound entry's duty start to its arrival.
			Intent i = new Intent(context, RMExport2CalendarIntentService.class);
			i.putExtra("fmTimeInMillis", (long) dutyStartTimestamp);
			i.putExtra("toTimeInMillis", dutyEndTimestamp);
			RMExport2CalendarIntentService.enqueue(context, i);
			return true;
		case MENU_SHOW_UTC:
			setTimeZoneMode("UTC");
			return true;
		case MENU_SHOW_LOCAL:
			setTimeZoneMode("LOCAL");
			return true;
		case MENU_SHOW_BASE:
			setTimeZoneMode("BASE");
			return true;
		case MENU_SHOW_SYSTEM:
			setTimeZoneMode("SYSTEM");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the current id under the _ID key.
		outState.putSerializable(BaseColumns._ID, rowId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onCreate.
		database.closeAll();
	}

}
