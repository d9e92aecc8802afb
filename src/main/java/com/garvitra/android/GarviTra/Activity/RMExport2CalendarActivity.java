/*
 * Exports roster duties from the app's database into a device calendar through the
 * CalendarContract provider. onCreate opens the database and shared preferences and then calls
 * checkPermissions. The screen's views and listeners are wired by initViews only after every
 * calendar permission is granted, either at once or later in onRequestPermissionsResult. The add
 * button runs exportDuties, which first deletes events tagged "[GarviTra]" in the chosen date
 * range and then inserts one tagged event per roster row in that range. The chosen calendar id,
 * event-start option and auto-export flag are kept in default shared preferences and restored on
 * the next visit.
 */
package com.garvitra.android.GarviTra.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;
import com.garvitra.android.GarviTra.Utility.RosterHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds the screen state that its methods share: calendarId links the spinner to the insert and
 * delete calls, and preferencesEditor commits every saved choice.
 */
public class RMExport2CalendarActivity extends AppCompatActivity {
	private RosterDatabaseAdapter database;
	/**
	 * Set in onCreate to this instance; checkPermissions passes it to the permission calls.
	 */
	private Activity hostActivity;
	private static Context appContext;
	private final int maxEvents = 14;
	/**
	 * Read from the launching intent's "_id" extra; it is null only when the intent carries no
	 * extras at all, because a present bundle without that key yields 0.
	 */
	private Long rosterId;
	/**
	 * Text id of the target calendar, defaulting to "0". setupCalendarSpinner loads it from
	 * preferences and the spinner listener replaces it. insertEvent stores it as CALENDAR_ID, and
	 * deleteEventsInRange puts it into its selection text.
	 */
	private String calendarId = "0";
	
	/**
	 * Dialog ids passed to showDialog by the date fields and matched in onCreateDialog.
	 */
	static final int FROM_DATE_DIALOG = 10;
	static final int TO_DATE_DIALOG = 11;
	/**
	 * Date that seeds the pickers, with a zero-based month as in Calendar.MONTH. showDialog caches
	 * each dialog after onCreateDialog first builds it, so these values set a picker's starting
	 * date only the first time that picker opens.
	 */
	private int selectedYear;
	private int selectedMonth;
	private int selectedDay;
	
	private Button addButton;
	private TextView fromDateView;
	private TextView toDateView;
	private Button launchCalendarButton;
	private Spinner calendarSpinner;
	/**
	 * Backs the spinner, so an item's index equals its spinner position. loadCalendars fills it,
	 * and it is empty when the provider returns no calendars.
	 */
	private CalendarItem[] calendarItems;
	private int eventStartId;
	private RadioGroup eventStartGroup;
	private Switch autoExportSwitch;
	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;
	/**
	 * Year, abbreviated month name and day, then 24-hour time with seconds, in the default locale
	 * and time zone.
	 */
	private final static String DATE_TIME_PATTERN = "yyyy MMM dd, HH:mm:ss";
	
	/**
	 * Each key is the display name used in the denial toast, and each value is the permission
	 * string passed to the permission APIs.
	 */
	Map<String, String> permissionNames = new HashMap<String, String>() {{
		put("READ_CALENDAR", "android.permission.READ_CALENDAR");
		put("WRITE_CALENDAR", "android.permission.WRITE_CALENDAR");
	}};
	private static final int PERMISSION_REQUEST_CODE = 128;

	/**
	 * Returns the current time shifted by offset minutes. Date.setMinutes rolls overflow into the
	 * hours and days, so at 10:50 an offset of 20 gives 11:10, and a negative offset moves back.
	 */
	public static String formatTimeOffset(int offset) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_PATTERN);
		if (offset == 0) {
			return sdf.format(cal.getTime());
		}
		Date date = cal.getTime();
		date.setMinutes(date.getMinutes() + offset);
		return sdf.format(date);
	}
	
	/**
	 * The argument must be decimal epoch milliseconds. Long.parseLong throws NumberFormatException
	 * for null or non-numeric text.
	 */
	public static String formatMillis(String millis) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_PATTERN);
		return sdf.format(new Date(Long.parseLong(millis)));
	}

	/**
	 * Writes the event straight into the calendar with id calendarId, in the device's default time
	 * zone, and returns the new event's _ID as text, or "" when the provider stores nothing.
	 */
	private String insertEvent(String title, String description, long start, long end) {
		ContentValues values = new ContentValues();
		Uri eventsUri = CalendarContract.Events.CONTENT_URI;

		values.put(CalendarContract.Events.DTSTART, start);
		values.put(CalendarContract.Events.DTEND, end);
		values.put(CalendarContract.Events.TITLE, title);
		values.put(CalendarContract.Events.DESCRIPTION, description);
		// The provider requires a time zone on timed events. DTSTART and DTEND are epoch millis,
		// so the zone does not move the stored instants.
		values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		try {
			Uri result = getContentResolver().insert(eventsUri, values);
			// The returned URI ends in the new row id. Any exception, such as a missing calendar
			// permission, also yields "", which exportDuties counts as not exported.
			return result != null ? result.getLastPathSegment() : "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Instead of writing the event, hands it to a calendar app's editor as a private, timed event.
	 * Nothing is stored unless the user saves it there, and when no app handles the intent, a
	 * toast is shown.
	 */
	private void openEventEditor(String title, String description, long start, long end) {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
		intent.putExtra(CalendarContract.Events.TITLE, title);
		intent.putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE);
		intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
		intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
		intent.putExtra(CalendarContract.Events.EVENT_LOCATION, "");
		try {
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Sorry, no compatible calendar is found!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the event's item URI from the events URI and its id, and returns the provider's
	 * deleted-row count. Exceptions are left to the caller.
	 */
	private int deleteEvent(Uri eventsUri, long id) {
		Uri uri = ContentUris.withAppendedId(eventsUri, id);
		int rowsDeleted = getContentResolver().delete(uri, null, null);
		return rowsDeleted;
	}

	/**
	 * Delete all GarviTra events within the specified time frame
	 * @param startRange time in mills after which events are to be deleted
	 * @param endRange time in mills before which events are to be deleted
	 */
	@SuppressLint("NewApi")
	private void deleteEventsInRange(long startRange, long endRange) {
		// Only events whose description contains the "[GarviTra]" tag are removed, so the
		// user's own events in the same calendar and range stay. The range bounds are inclusive
		// and test DTSTART only, so an event that starts before startRange but runs into the range
		// is kept. calendarId is spliced into the selection text, so it must stay a numeric id
		// string.
		Cursor cursor = null;
		try {
			Uri eventsUri = CalendarContract.Events.CONTENT_URI;
			String[] projection = new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION,
											   CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND};
			String selection = CalendarContract.Events.CALENDAR_ID + "=" + calendarId + " AND ("
					+ CalendarContract.Events.DTSTART + ">=" + startRange + " AND " + CalendarContract.Events.DTSTART + " <=" + endRange + ")";
		
			// Submit the query and get a Cursor object back. 
			cursor = getContentResolver().query(eventsUri, projection, selection, null, CalendarContract.Events.DTSTART + " ASC");

			// Use the cursor to move through the returned records
			if (cursor != null && cursor.moveToFirst()) {
				String description = cursor.getString(cursor.getColumnIndexOrThrow(projection[2]));
				// A plain substring test, so the tag matches anywhere in the description, as in
				// the "[GarviTra] ..." text that exportDuties writes.
				if (description != null && description.contains("[GarviTra]")) {
				 long eventId = cursor.getLong(cursor.getColumnIndexOrThrow(projection[0]));
				 //remove it
				 deleteEvent(eventsUri, eventId);
				}
				do {
				 description = cursor.getString(cursor.getColumnIndexOrThrow(projection[2]));
				 if (description != null && description.contains("[GarviTra]")) {
					//get event identifier
					long eventId = cursor.getLong(cursor.getColumnIndexOrThrow(projection[0]));
					 //remove it
					 deleteEvent(eventsUri, eventId);
				}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Failures are only printed. exportDuties goes on to insert, so events tagged earlier
			// may stay alongside the new ones.
			e.printStackTrace();
		} finally {
			//close cursor
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Replaces the tagged events in the chosen range with fresh ones built from roster rows. The
	 * radio choice is saved before the dates are checked, so it is remembered even when the range
	 * is empty. radioBT takes event starts from duty_start_timestamp, and any other id, including
	 * -1 for no selection, uses dep_timestamp.
	 */
	private void exportDuties() {
		int checked = eventStartGroup.getCheckedRadioButtonId();
		preferencesEditor.putInt("CalendarEventStartId", checked);
		preferencesEditor.commit();
		String eventTimeColumn;
		if (checked != R.id.radioBT)
			eventTimeColumn = "dep_timestamp";
		else
			eventTimeColumn = "duty_start_timestamp";
		String fmDate = fromDateView.getText().toString().trim();
		String toDate = toDateView.getText().toString().trim();
		if (!fmDate.equals("") && !toDate.equals("")) {
			Calendar dutyStartTime = Calendar.getInstance();
			//get year set
			dutyStartTime.set(Calendar.YEAR, Integer.valueOf(fmDate.split("/")[2]));
			dutyStartTime.set(Calendar.MONTH, Integer.valueOf(fmDate.split("/")[1])-1);
			dutyStartTime.set(Calendar.DAY_OF_MONTH, Integer.valueOf(fmDate.split("/")[0]));
			// Midnight at the start of the from-day, together with 23:59:59.999 on the to-day
			// below, brings both end days wholly into the inclusive ranges. If the from-day is
			// after the to-day, no row or event can match.
			dutyStartTime.set(Calendar.HOUR_OF_DAY, 0);
			dutyStartTime.set(Calendar.MINUTE, 0);
			dutyStartTime.set(Calendar.SECOND, 0);
			dutyStartTime.set(Calendar.MILLISECOND, 0);
			Calendar dutyEndTime = Calendar.getInstance();
			dutyEndTime.set(Calendar.YEAR, Integer.valueOf(toDate.split("/")[2]));
			dutyEndTime.set(Calendar.MONTH, Integer.valueOf(toDate.split("/")[1])-1);
			dutyEndTime.set(Calendar.DAY_OF_MONTH, Integer.valueOf(toDate.split("/")[0]));
			dutyEndTime.set(Calendar.HOUR_OF_DAY, 23);
			dutyEndTime.set(Calendar.MINUTE, 59);
			dutyEndTime.set(Calendar.SECOND, 59);
			dutyEndTime.set(Calendar.MILLISECOND, 999);
			int exportCount = 0;
			//clear old duties in that period first
			deleteEventsInRange(dutyStartTime.getTimeInMillis(), dutyEndTime.getTimeInMillis());
			//delete then insert
			Cursor cursor = database.queryFirst("SELECT * FROM roster WHERE (duty_start_timestamp BETWEEN ? AND ?) ORDER BY duty_start_timestamp ASC",
					new String[] {dutyStartTime.getTimeInMillis() + "", dutyEndTime.getTimeInMillis() + ""});
			if (cursor != null) {
				do {							
					String activity = cursor.getString(cursor.getColumnIndexOrThrow("activity"));
					// The title is the activity plus the route. For example, activity "FLT" with
					// sectors "AAA" and "BBB" gives "FLT AAA - BBB". Null notes become the text
					// "null" after the tag, and the event is still tagged.
					String route = cursor.getString(cursor.getColumnIndexOrThrow("sector_fm")) + " - " + cursor.getString(cursor.getColumnIndexOrThrow("sector_to"));
					// The "[GarviTra] " prefix is what deleteEventsInRange matches on; without
					// it, re-exporting the same range would leave the old events in place and add
					// duplicates.
					String id = insertEvent(activity + " " + route, "[GarviTra] " + cursor.getString(cursor.getColumnIndexOrThrow("notes")),
							cursor.getLong(cursor.getColumnIndexOrThrow(eventTimeColumn)), cursor.getLong(cursor.getColumnIndexOrThrow("arr_timestamp")));
					// Only events the provider stored with an id are counted.
					if (!id.equals(""))
						exportCount++;
				} while (cursor.moveToNext());
				cursor.close();
			}
			Toast.makeText(getApplicationContext(), exportCount > 0 ? exportCount + " duties exported" : "No duty exported", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getApplicationContext(), "Please specify duty date range.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Lists every calendar the provider returns, with no filter on access level, in provider
	 * order. managedQuery hands the cursor to the activity to manage, which is why it is not
	 * closed here.
	 */
	private void loadCalendars() {
		// Fetch a list of all calendars sync'd with the device and their display names 
		Uri calendarsUri = CalendarContract.Calendars.CONTENT_URI; 
		String[] calendarsProjection = new String[] {
				CalendarContract.Calendars._ID,                    // 0
				CalendarContract.Calendars.CALENDAR_DISPLAY_NAME   // 1
		};

		Cursor cursor = managedQuery(calendarsUri, calendarsProjection,  
				null, 
				null, 
				null); 

		// Use the cursor to step through the returned records 
		if (cursor != null && cursor.moveToFirst()) { 
			// The array is sized from the row count, so row indexes line up with spinner
			// positions.
			calendarItems = new CalendarItem[cursor.getCount()];
			int row = 0;

			// Get the field values 
			int colIndexCalendarDisplayName = cursor.getColumnIndex(calendarsProjection[1]); 
			int colIndexCalendarId = cursor.getColumnIndex(calendarsProjection[0]); 
			do {
				String displayName = cursor.getString(colIndexCalendarDisplayName); 
				String calendarId = cursor.getString(colIndexCalendarId);
				calendarItems[row] = new CalendarItem(displayName, calendarId);
				row++;
			} while (cursor.moveToNext());
		} else {
			// no calendars available on the device
			calendarItems = new CalendarItem[0];
		}
	}

	/**
	 * Restores the saved calendar and selects its position. If the saved id matches no item, as
	 * the "0" default may not, position 0 is chosen. The listener then replaces calendarId with
	 * that item's id whenever the spinner reports a selection.
	 */
	private void setupCalendarSpinner() {
		int position = 0, i = 0;
		calendarId = preferences.getString("CalendarId", "0");
		//set to default calendar
		if (calendarId == null || calendarId.equals(""))
			calendarId = "0";
		for (CalendarItem item : calendarItems) {
			if (calendarId.equalsIgnoreCase(item.id)) {
				position = i;
				break;
			}
			i++;
		}
		calendarSpinner = findViewById(R.id.spinner_calendar);
		ArrayAdapter<CalendarItem> dataAdapter = new ArrayAdapter<CalendarItem>(this, android.R.layout.simple_spinner_item, calendarItems);
		dataAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		calendarSpinner.setAdapter(dataAdapter);
		calendarSpinner.setSelection(position);
		calendarSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long rowId) {
				// ArrayAdapter uses the position as the item id, so rowId indexes calendarItems
				// directly.
				calendarId = calendarItems[(int) rowId].id;				
				preferencesEditor.putString("CalendarId", calendarId);
				preferencesEditor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	/**
	 * Checks each entry in the map and asks for all missing permissions in one request. When none
	 * are missing it builds the views at once. Otherwise initViews waits for
	 * onRequestPermissionsResult, so the views are built by only one path.
	 */
	private void checkPermissions(Map<String, String> permissionNames) {
		List<String> permissions = new ArrayList<String>();
		List<String> displayNames = new ArrayList<String>();
		for(Map.Entry<String, String> entry: permissionNames.entrySet()) {
			String displayName = entry.getKey();
			String permissionId = entry.getValue();
			boolean permitted = ContextCompat.checkSelfPermission(hostActivity, permissionId) == PackageManager.PERMISSION_GRANTED;
			if (!permitted) {
				permissions.add(permissionId);
			    if (ActivityCompat.shouldShowRequestPermissionRationale(hostActivity, permissionId)) {
			    	displayNames.add(displayName);
			    }
			}
		}
		if (permissions.size() > 0) {
			String[] permissionsToRequest = permissions.toArray(new String[permissions.size()]);
			//request permissions
			ActivityCompat.requestPermissions(hostActivity, permissionsToRequest, PERMISSION_REQUEST_CODE);
		} else {			
			initViews();
		}
	}
	
	/**
	 * Needs preferences and preferencesEditor from onCreate and the calendar permissions, because
	 * loadCalendars queries the provider.
	 */
	private void initViews() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		fromDateView = findViewById(R.id.editTextFmDate);
		toDateView = findViewById(R.id.editTextToDate);
		//default values
		Calendar cal = Calendar.getInstance();
		// Sets the default range from the first to the last day of the current month.
		// getActualMaximum gives the real month length, for example 30 for April. The %td/%tm/%tY
		// format pads to the dd/mm/yyyy form that exportDuties splits.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		fromDateView.setText(String.format("%td/%tm/%tY", cal, cal, cal));
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		toDateView.setText(String.format("%td/%tm/%tY", cal, cal, cal));
		//attach date picker
		fromDateView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(FROM_DATE_DIALOG);		
			}
		});
		toDateView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(TO_DATE_DIALOG);		
			}
		});								
		// The calendars must be loaded first, because the spinner's adapter and the saved-id
		// lookup both read calendarItems.
		loadCalendars();
		//set spinner and event calendar options
		setupCalendarSpinner();
		eventStartGroup = findViewById(R.id.radioGroupEventStart);
		// radioDT is selected when no choice has been saved yet. exportDuties saves the choice on
		// each export.
		eventStartId = preferences.getInt("CalendarEventStartId", R.id.radioDT);
		eventStartGroup.check(eventStartId);
		//get calendar launch button
		launchCalendarButton = findViewById(R.id.btn_launchCal);
		//event handling for the button to launch calendar app
		launchCalendarButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent calendarIntent = new Intent(Intent.ACTION_VIEW);
				calendarIntent.setData(Uri.parse("content://com.android.calendar/time"));
				startActivity(calendarIntent);
			}
		});
		//get add button
		addButton = findViewById(R.id.button_add);
		//event handling for the button
		addButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				exportDuties();
			}
		});	
		// With no calendars there is nothing to open, so the launch button is hidden.
		if (calendarItems.length == 0)
			launchCalendarButton.setVisibility(View.GONE);
		autoExportSwitch = findViewById(R.id.switchAutoExpCal);
		// The switch is set before its listener is attached, so restoring the saved state does not
		// write it back.
		if (preferences.getBoolean("AutoExportToCalendar", false)) {
			autoExportSwitch.setChecked(true);
		} else {
			autoExportSwitch.setChecked(false);
		}
		autoExportSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean autoExport) {
				if (autoExport) {
					preferencesEditor.putBoolean("AutoExportToCalendar", true);
				} else {
					preferencesEditor.putBoolean("AutoExportToCalendar", false);
				}
				preferencesEditor.commit();
			}
		});						
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// Called before super.onCreate and setContentView, so any theme it sets applies to the
			// inflated layout.
			RosterHelper.applyTheme(this);	
			super.onCreate(savedInstanceState);
			setContentView(R.layout.roster_calendar);
			setTitle(R.string.export_to_calendar);
			appContext = getApplicationContext();
			hostActivity = this;
			preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			preferencesEditor = preferences.edit();
			database = new RosterDatabaseAdapter(getApplicationContext());
			database.open();
			Bundle extras = getIntent().getExtras();
			// getLong returns a primitive, so the ternary is typed long and a null result would
			// throw when unboxed. A bundle without "_id" gives 0.
			rosterId = (extras != null ? extras.getLong("_id") : null);
			//get current date
			Calendar c = Calendar.getInstance();
			selectedYear = c.get(Calendar.YEAR);
			selectedMonth = c.get(Calendar.MONTH);
			selectedDay = c.get(Calendar.DAY_OF_MONTH);
			// The last step of setup, because it may call initViews, which needs the preferences
			// and the layout set above.
			checkPermissions(permissionNames);
		} catch (Exception e) {
    		// A setup failure is printed and not rethrown, so the activity stays open with
    		// whatever had been set up before the failure.
    		e.printStackTrace();
    	}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any other id yields null, so no dialog is shown.
		switch (id) {
	    case FROM_DATE_DIALOG: 
	    	return new DatePickerDialog(this, fromDateListener, selectedYear, selectedMonth, selectedDay);
	    case TO_DATE_DIALOG: 
	    	return new DatePickerDialog(this, toDateListener, selectedYear, selectedMonth, selectedDay);
	    }
	    return null;
	}
	
	//from date picker dialog
	private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			selectedYear = year;
			selectedMonth = monthOfYear;
			selectedDay = dayOfMonth;
			// Pads the day and the one-based month to two digits. For example, day 7 with month
			// index 2 gives "07/03/" and then the year, matching what exportDuties parses.
			fromDateView.setText(new StringBuilder()
	        .append((selectedDay < 10) ? "0" + selectedDay : selectedDay).append("/")
	    	.append(selectedMonth+1 < 10 ? "0" + (selectedMonth+1) : selectedMonth+1).append("/")
	        .append(selectedYear));	
		}
	};
	
	//to date picker dialog
	private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			selectedYear = year;
			selectedMonth = monthOfYear;
			selectedDay = dayOfMonth;
			// Same format as the from-date field, so both fields parse alike.
			toDateView.setText(new StringBuilder()
	        .append((selectedDay < 10) ? "0" + selectedDay : selectedDay).append("/")
	    	.append(selectedMonth+1 < 10 ? "0" + (selectedMonth+1) : selectedMonth+1).append("/")
	        .append(selectedYear));	
		}
	};
	
	@Override
	public void onDestroy() {
		// Closes the database opened in onCreate. The null check covers an onCreate that failed
		// before the adapter was created.
		if (database != null)
			database.closeAll();
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // The action bar's up arrow acts as Back.
	    case android.R.id.home:
	        onBackPressed();
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
		
	@Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        final int numPublicPermissions = permissions.length;
        switch (permsRequestCode) {
            case PERMISSION_REQUEST_CODE:
				// The views are built once, when every requested permission is granted.
				boolean permitted = numPublicPermissions > 0;
				for (int i = 0; i < numPublicPermissions; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						permitted = false;	        
						for(Map.Entry<String, String> entry: permissionNames.entrySet()) {
							String displayName = entry.getKey();
							String permissionId = entry.getValue();
							// Finds the denied permission's display name by its permission string,
							// so each denial gets its own toast.
							if (permissionId.equalsIgnoreCase(permissions[i])){
								Toast.makeText(this, "Access to " + displayName + " feature is denied, app may not work as normal", Toast.LENGTH_LONG).show();
								break;
							}
						}
					}
				}
				if (permitted) {  
					initViews();
				}
				break;
			default:
			// Results for other request codes go to the superclass.
			super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        }
    }	

}
