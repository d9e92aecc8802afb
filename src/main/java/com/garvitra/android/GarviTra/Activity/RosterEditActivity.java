/*
 * Creates or edits one roster duty (report, pick-up, departure and arrival times, sectors, flight
 * number, notes) and stores it through RosterDatabaseAdapter. onCreate resolves the entry id and
 * the time mode. initViews wires the read-only date and time views to picker dialogs, and
 * loadRoster fills the views and the hour/minute fields from the stored row, again on every
 * onResume. The pickers write "dd/mm/yyyy" and "HH:mm" text, and saveRoster parses exactly that
 * text back, so loading, picking and saving all depend on those shapes. Saving checks airport
 * codes and time gaps, turns the times into timestamps in the chosen zone, updates layover
 * intervals, builds the duty wording, inserts or updates the row, schedules background jobs and
 * refreshes the widgets.
 */
package com.garvitra.android.GarviTra.Activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.garvitra.android.GarviTra.Job.ExportCalendarJob;
import com.garvitra.android.GarviTra.Job.SetupAlarmJob;
import com.garvitra.android.GarviTra.Job.WeatherForecastJob;
import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;
import com.garvitra.android.GarviTra.Utility.RosterHelper;
import com.garvitra.android.GarviTra.Widget.RMDutyInfoWidgetProvider;
import com.garvitra.android.GarviTra.Widget.RMDutyListWidgetProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The hour, minute and date fields below are only the values the picker dialogs open with. The
 * text views hold what saveRoster actually reads.
 */
@SuppressLint("DefaultLocale")
public class RosterEditActivity extends AppCompatActivity
{
	private TextView dutyDateView;
	private TextView pickupTimeView;
	private TextView reportTimeView;
	private TextView depTimeView;
	private TextView arrTimeView;
	private EditText sectorFromField;
	private EditText sectorToField;
	private EditText flightNumField;
	private EditText remarksField;
	private EditText notesField;
	private CheckBox reportTimeCheckBox;
	private CheckBox pickupTimeCheckBox;
	private TextView textTimeNote;
	private RadioGroup batRadioGroup;
	/**
	 * dutyMonth is zero-based as in Calendar.MONTH, so the shown text uses dutyMonth + 1.
	 */
	private int dutyYear, dutyMonth, dutyDay;
	/**
	 * These are set to the current time in initViews and replaced by stored values in loadRoster
	 * or by the picker listeners.
	 */
	private int pickupHour, pickupMinute, reportHour, reportMinute, 
				depHour, depMinute, arrHour, arrMinute;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog to choose the date picker or one of
	 * the four time pickers.
	 */
	static final int DIALOG_DATE = 80;
	static final int DIALOG_PICKUP_TIME = 81;
	static final int DIALOG_REPORT_TIME = 82;
	static final int DIALOG_DEP_TIME = 83;
	static final int DIALOG_ARR_TIME = 84;	
	private Button actionButton;
	/**
	 * Pattern for four-digit 24-hour times such as "0705"; saveRoster builds its stored time
	 * strings by hand in the same shape.
	 */
	private static final String TIME_FORMAT = "HHmm"; //24-hour format
	/**
	 * Item id of the Save action added in onCreateOptionsMenu and handled in
	 * onOptionsItemSelected.
	 */
	private static final int REQUEST_SAVE = Menu.FIRST;
	/**
	 * Null while the entry has not been saved, which makes saveRoster insert instead of update;
	 * after a successful insert it holds the new id.
	 */
	private Long rosterId; 
	private RosterDatabaseAdapter rosterDb; 
	private SharedPreferences prefs;
	/**
	 * Taken from the "ars" preference; the value "FLICA" selects a different wording layout in
	 * saveRoster.
	 */
	private String arsType;
	private String timeType; //Base timezone, UTC or Local timezones
	/**
	 * Cleared in initViews unless the airline country is India. It decides whether the BAT radio
	 * group is loaded and whether its choice is scheduled on save.
	 */
	private boolean showBatOption = true;

	/**
	 * Back, and Up through onOptionsItemSelected, rebuilds the parent activity stack when this
	 * screen is the task root or Up must recreate the task; otherwise it finishes normally.
	 */
	@Override
	public void onBackPressed() 
	{
		Intent upIntent = NavUtils.getParentActivityIntent(this);
		if (NavUtils.shouldUpRecreateTask(this, upIntent)
				|| isTaskRoot()) 
		{
			TaskStackBuilder.create(this)
					.addNextIntentWithParentStack(upIntent).startActivities();
		}
		else 
			super.onBackPressed();
	}	
	
    @Override
    public void onCreate(Bundle icicle) 
    {
    	try
    	{
    		// Called before super.onCreate and setContentView, so it is in place before the layout
    		// is inflated.
    		RosterHelper.applyTheme(this); 

	        super.onCreate(icicle);
	        setContentView(R.layout.roster_edit);
	        
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			arsType = prefs.getString("ars", "");
			// With no roster system chosen, only the non-cancelable dialog is shown: Ok opens the
			// settings screen and Cancel finishes. On this path rosterDb stays null and no views
			// are wired; onDestroy checks for that null, and loadRoster returns early because
			// rosterId is still null.
			if (arsType.equals(""))
			{
				AlertDialog.Builder dialogBuilder = 
						new AlertDialog.Builder(this).setTitle("Airline Roster System")
						.setMessage("Please specify your airline roster system in settings")
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id) 
							{
					        	Intent intent = new Intent(getApplicationContext(), RMPreferenceActivity.class);
								startActivity(intent);
					            dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								RosterEditActivity.this.finish(); 
							}
						});
				AlertDialog airlineSystemDialog = dialogBuilder.create();
				airlineSystemDialog.show();				
			}
			else
			{
		        rosterDb = new RosterDatabaseAdapter(this);
		        // Opened once here and released in onDestroy through closeAll.
		        rosterDb.open();
		         
		        Bundle extras = getIntent().getExtras();
			
		        // Get the roster id if we have it
		        rosterId = (icicle == null) ? null : 
		        		(Long) icicle.getSerializable("_id");
		        if (rosterId == null) 
		        		rosterId = extras != null ? extras.getLong("_id") : null;
				// Time mode comes from the intent extra first, then from the "rosterTimeType"
				// preference, defaulting to "LOCAL".
				timeType = extras != null ? extras.getString("timeType") : "";
				if (timeType == null || timeType.equals(""))
					timeType = prefs.getString("rosterTimeType", "LOCAL");
				
		        // initViews must run first, because loadRoster writes into the views it looks up
		        // and overwrites the defaults it sets.
		        initViews();
		        loadRoster();
			}
		}
		catch (Exception e)
		{
			// Any failure during setup is only printed, and the activity stays open in whatever
			// state it had reached.
			e.printStackTrace();
		}
	}
			
	private void initViews()
    {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A new entry defaults to today and to the current time for all four times. Every picker
        // opens at that moment until loadRoster or a picker changes the fields.
        final Calendar myCalendar = Calendar.getInstance();
        dutyYear = myCalendar.get(Calendar.YEAR);
        dutyMonth = myCalendar.get(Calendar.MONTH);
        dutyDay = myCalendar.get(Calendar.DAY_OF_MONTH);
        pickupHour = myCalendar.get(Calendar.HOUR_OF_DAY);
        pickupMinute = myCalendar.get(Calendar.MINUTE);
        reportHour = pickupHour;
        reportMinute = pickupMinute;
        depHour = pickupHour;
        depMinute = pickupMinute;
        arrHour = pickupHour;
        arrMinute = pickupMinute;

        dutyDateView = findViewById(R.id.etDutyStartDate);
        // TYPE_NULL asks for no keyboard input, so the text changes through the dialogs and
        // loadRoster. This keeps it in the shape saveRoster parses.
        dutyDateView.setInputType(InputType.TYPE_NULL);
        dutyDateView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // showDialog builds the dialog through onCreateDialog the first time an id is
                // shown and reuses it afterwards. Its start value is therefore taken from the
                // fields at that first showing.
                showDialog(DIALOG_DATE);
            }
        });
        
        pickupTimeView = findViewById(R.id.timePickerPickupTime);
        pickupTimeView.setInputType(InputType.TYPE_NULL);
        pickupTimeView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showDialog(DIALOG_PICKUP_TIME);
            }
        });
        
        reportTimeView = findViewById(R.id.timePickerReportTime);
        reportTimeView.setInputType(InputType.TYPE_NULL);
        reportTimeView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	showDialog(DIALOG_REPORT_TIME);
            }
        });
        
        depTimeView = findViewById(R.id.timePickerDepTime);
        depTimeView.setInputType(InputType.TYPE_NULL);
        depTimeView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	showDialog(DIALOG_DEP_TIME);
            }
        });

        arrTimeView = findViewById(R.id.timePickerArrTime);
        arrTimeView.setInputType(InputType.TYPE_NULL);
        arrTimeView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	showDialog(DIALOG_ARR_TIME);
            }
        });
        
        textTimeNote = findViewById(R.id.textViewTimeNote);
        // Replaces the token "@value" in the string resource with the time mode, for example
        // "UTC", so the note names the zone the times are entered in. The token is replaced only
        // when no word character follows it.
        textTimeNote.setText(getString(R.string.txt_timezone_note_edit)
        		.replaceAll("@value\\b", timeType));
        reportTimeCheckBox = findViewById(R.id.checkBoxSetReportTime);
        sectorFromField = findViewById(R.id.editTextSectorFm);
        sectorToField = findViewById(R.id.editTextSectorTo);
        flightNumField = findViewById(R.id.editTextFlightNum);
        pickupTimeCheckBox = findViewById(R.id.checkBoxSetPickupTime);
        notesField = findViewById(R.id.editTextNotes);
        
        // Default for a new entry: report time on and the pick-up view off. loadRoster changes
        // both depending on whether the stored row has these times.
        reportTimeView.setEnabled(true);
        reportTimeCheckBox.setChecked(true);
        pickupTimeView.setEnabled(false);
        // Only the enabled state of the view follows the box; saveRoster decides from isChecked
        // whether to read the time.
        reportTimeCheckBox.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                // Perform action on clicks, depending on whether it's now checked
                if (((CheckBox) v).isChecked()) 
                	reportTimeView.setEnabled(true);
                else 
                	reportTimeView.setEnabled(false);
            }
        });

        pickupTimeCheckBox.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                // Perform action on clicks, depending on whether it's now checked
                if (((CheckBox) v).isChecked()) 
                	pickupTimeView.setEnabled(true);
                else 
                	pickupTimeView.setEnabled(false);
            }
        });
        
		batRadioGroup = findViewById(R.id.radioGroupBAT);
		// The BAT block is hidden for every country other than India, compared ignoring case; this
		// includes an empty preference.
		String airlineCountry = prefs.getString("airline_country", "");
		if (!airlineCountry.equalsIgnoreCase("India"))
		{
			findViewById(R.id.llBAT).setVisibility(View.GONE);
			showBatOption = false;
		}
    }
	
    /**
     * Copies the stored row into the views and picker fields. It does nothing for a new entry
     * (null id) and runs from both onCreate and onResume.
     */
    private void loadRoster()
    {
    	if (rosterId != null)
    	{
	        Cursor roster = rosterDb.getRosterById(rosterId);
	        
	        if (roster != null)
	        {
	        	// The cursor is handed to the activity to manage, so it is not closed here, unlike
	        	// notifCursor below.
	        	startManagingCursor(roster);
		        try
		        {
					// Chooses the zone used to show the stored timestamps. BASE uses the base
					// airport zone preference when it is set, UTC uses UTC, and LOCAL uses the
					// departure airport zone in timezone_id_fm. In any other case the device
					// default zone is kept.
					Calendar myCalendar = new GregorianCalendar();
					if (timeType.equalsIgnoreCase("BASE"))
					{
						String baseTimezoneId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
								.getString("baseAirportTimezoneId", "");
						if (baseTimezoneId != null && !baseTimezoneId.equals(""))
							myCalendar = new GregorianCalendar(TimeZone.getTimeZone(baseTimezoneId));
					}
					else if (timeType.equals("UTC"))
							myCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
					else if (timeType.equalsIgnoreCase("LOCAL"))
					{
						if (!roster.getString(roster.getColumnIndexOrThrow("timezone_id_fm"))
								.equals(""))
						{
							TimeZone tzLocationIn = TimeZone.getTimeZone(
									roster.getString(roster.getColumnIndexOrThrow("timezone_id_fm")));
	    	            	myCalendar = new GregorianCalendar(tzLocationIn);
						}
					}

			        long pickupTimestamp = roster.getLong(
				    			roster.getColumnIndexOrThrow("pickup_timestamp"));
			        long reportTimestamp = roster.getLong(
			            roster.getColumnIndexOrThrow("duty_start_timestamp"));
			        long depTimestamp = roster.getLong(
				    			roster.getColumnIndexOrThrow("dep_timestamp"));
			        long arrTimestamp = roster.getLong(
				    			roster.getColumnIndexOrThrow("arr_timestamp"));
			        // The duty date is taken from the report timestamp in that zone and written as
			        // dd/mm/yyyy, the shape saveRoster splits on "/".
			        myCalendar.setTimeInMillis(reportTimestamp);
			        dutyDateView.setText(String.format("%td/%tm/%tY", myCalendar, myCalendar, myCalendar));
	        		dutyYear = myCalendar.get(Calendar.YEAR);
	        		dutyMonth = myCalendar.get(Calendar.MONTH);
	        		dutyDay = myCalendar.get(Calendar.DAY_OF_MONTH);
	        		// An empty stored report time string means no report time was entered. The box
	        		// is then cleared and the report fields keep their defaults; the same rule
	        		// applies to pick-up below.
	        		if (roster.getString(
			            		roster.getColumnIndexOrThrow("duty_start_time")).equals(""))
	        		{
	        			reportTimeCheckBox.setChecked(false);
	        			reportTimeView.setEnabled(false);
	        		}
	        		else 
	        		{
	        			reportTimeCheckBox.setChecked(true);
	        			reportTimeView.setEnabled(true);
	        			reportHour = myCalendar.get(Calendar.HOUR_OF_DAY);
	        			reportMinute = myCalendar.get(Calendar.MINUTE);
				        reportTimeView.setText(String.format("%tR", myCalendar));
	        		}
	        		if (roster.getString(
			            		roster.getColumnIndexOrThrow("pickup_time")).equals(""))
	        		{
	        			pickupTimeCheckBox.setChecked(false);
	        			pickupTimeView.setEnabled(false);
	        		}
	        		else
	        		{
	        			pickupTimeCheckBox.setChecked(true);
	        			pickupTimeView.setEnabled(true);
	        			// Pick-up is read in the same zone as the report time and the date.
	        			myCalendar.setTimeInMillis(pickupTimestamp);
	        			pickupHour = myCalendar.get(Calendar.HOUR_OF_DAY);
	        			pickupMinute = myCalendar.get(Calendar.MINUTE);
	        			pickupTimeView.setText(String.format("%tR", myCalendar));
	        		}
	        		sectorFromField.setText(
	               		roster.getString(
	               				roster.getColumnIndexOrThrow("sector_fm")));
	        		sectorToField.setText(
	               		roster.getString(
	               				roster.getColumnIndexOrThrow("sector_to")));
	        		flightNumField.setText(
	               		roster.getString(
	               				roster.getColumnIndexOrThrow("activity")));
	        		// Departure is shown in the departure-side zone. Under LOCAL the calendar then
	        		// switches to the arrival airport zone, so arrival shows the destination
	        		// clock. Example: a flight leaving 10:00 in UTC+5:30 and landing 7.5 hours
	        		// later shows arrival 12:00 for a UTC+0 destination.
	        		myCalendar.setTimeInMillis(depTimestamp);
    				depHour = myCalendar.get(Calendar.HOUR_OF_DAY);
    				depMinute = myCalendar.get(Calendar.MINUTE);
    				depTimeView.setText(String.format("%tR", myCalendar));
    				if (timeType.equalsIgnoreCase("LOCAL") && 
    						!roster.getString(roster.getColumnIndexOrThrow("timezone_id_to")).equals(""))
    				{
    					TimeZone tzLocationOut = TimeZone.getTimeZone(
    							roster.getString(roster.getColumnIndexOrThrow("timezone_id_to")));
    	            	myCalendar = new GregorianCalendar(tzLocationOut);
    				}
	        		myCalendar.setTimeInMillis(arrTimestamp);
    				arrHour = myCalendar.get(Calendar.HOUR_OF_DAY);
    				arrMinute = myCalendar.get(Calendar.MINUTE);
    				arrTimeView.setText(String.format("%tR", myCalendar));
    				
    				if (showBatOption)
    				{
	    				// The stored arrival notification flag maps 1 to Yes and -1 to No; any
	    				// other value leaves the radio group unchanged. saveRoster writes the
	    				// choice back with the same mapping.
	    				Cursor notifCursor = rosterDb.getNotifForRoster(rosterId, "arr_notif");
	    				if (notifCursor != null)
	    				{
	    					RadioButton rd;
	    					int notifEnabled = notifCursor.getInt(
	    							notifCursor.getColumnIndexOrThrow("notif_enabled"));
				            if (notifEnabled == 1)
				            {
				            	rd = findViewById(R.id.radioBtnBATYes);
				            	rd.setChecked(true);
				            }
				            else if (notifEnabled == -1)
				            {
				            	rd = findViewById(R.id.radioBtnBATNo);
				            	rd.setChecked(true);
				            }
				            notifCursor.close();
				        }
    				}
    				
	    		    notesField.setText(
    	               		roster.getString(
    	               				roster.getColumnIndexOrThrow("notes")));
		        }
		        catch (Exception e)
		        {
		        	// A missing column or any other failure is only printed, which leaves the
		        	// views filled up to that point.
		        	e.printStackTrace();
		        }
	        }
    	}
    }
    
     @Override
     protected void onSaveInstanceState(Bundle outState) 
     {
         super.onSaveInstanceState(outState);
         // Keeps the id across recreation, so onCreate can restore it ahead of the intent extras.
         outState.putSerializable("_id", rosterId);
     }
     
     @Override
     protected void onPause() 
     {        
         super.onPause();
     }

     @Override
     protected void onResume() 
     {
         super.onResume();
         // Reloads the stored row each time the screen resumes, so the views show the saved values
         // again after returning from another screen.
         loadRoster();
     }

     @Override
     public void onDestroy()
     {
    	 // rosterDb is null when onCreate stopped at the roster system dialog.
    	 if (rosterDb != null) rosterDb.closeAll();
    	 super.onDestroy();
     }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);
        MenuItem itemSave;
        // The Save item uses REQUEST_SAVE as its id and is shown in the action bar when there is
        // room.
        itemSave = menu.add(Menu.NONE, REQUEST_SAVE, Menu.NONE, R.string.save);
        itemSave.setIcon(R.drawable.content_save);
        itemSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
        		| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        // Each picker opens at the matching date or hour/minute fields. The time pickers use
        // 24-hour mode to match the "HH:mm" text, and an unknown id returns null.
        switch (id) 
        {
	        case DIALOG_DATE:
	        	// set date picker to the selected date
	            return new DatePickerDialog(this, dateSetListener, dutyYear, dutyMonth, dutyDay);
	        case DIALOG_REPORT_TIME:
	        	// set time picker to the selected time
	            return new TimePickerDialog(this, reportTimeSetListener, reportHour, reportMinute, true);
	        case DIALOG_PICKUP_TIME:
	        	// set time picker to the selected time
	            return new TimePickerDialog(this, pickupTimeSetListener, pickupHour, pickupMinute, true);
	        case DIALOG_DEP_TIME:
	        	// set time picker to the selected time
	            return new TimePickerDialog(this, depTimeSetListener, depHour, depMinute, true);
	        case DIALOG_ARR_TIME:
	        	// set time picker to the selected time
	            return new TimePickerDialog(this, arrTimeSetListener, arrHour, arrMinute, true);   
        }
        return null;
    }
    
    /**
     * Returns -1 on success. It returns 0 when a check fails, with a toast, or when anything
     * throws, and the caller closes the screen only on a nonzero result. The order of steps
     * matters: timestamps first, then layover intervals, wording, the database write, jobs and
     * widgets.
     */
    private int saveRoster()
    {
        	try
        	{
	        	// Expects dd/mm/yyyy as written by loadRoster and the date listener. Text of any
	        	// other shape throws and ends in the catch, returning 0.
	        	String[] ymd = this.dutyDateView.getText().toString().trim().split("/");
	        	// -1 marks the report and pick-up hours and minutes as not entered; departure and
	        	// arrival are always parsed.
	        	int y, m, d, depHr = 0, depMin = 0, arrHr = 0, arrMin = 0,
	        			reportHr = -1, reportMin = -1, pickupHr = -1, pickupMin = -1; 
	        	d = Integer.parseInt(ymd[0]);
	        	m = Integer.parseInt(ymd[1]);
	        	y = Integer.parseInt(ymd[2]);
	        	long longReportValue = 0, longDepValue = 0, longArrValue = 0, longPickupValue = 0;
	    		String[] hhmm;
	    		String reportTimeString = "", depTimeString = "", arrTimeString = "", pickupTimeString = "";
	    		if (reportTimeCheckBox.isChecked())
	    		{
	            	// "HH:mm" text becomes a four-digit string: "7:05" and "07:05" both give
	            	// "0705". An unchecked box leaves the string empty.
	            	hhmm = this.reportTimeView.getText().toString().trim().split(":");
	            	reportHr = Integer.parseInt(hhmm[0]);
	            	reportMin = Integer.parseInt(hhmm[1]);
    				reportTimeString += "" +
    						(reportHr < 10 ? "0" + reportHr : reportHr) +
    						(reportMin < 10 ? "0" + reportMin : reportMin);
	    		}
            	// Departure and arrival are read whatever the checkboxes say, so empty time text
            	// here throws and the save returns 0.
            	hhmm = this.depTimeView.getText().toString().trim().split(":");
            	depHr = Integer.parseInt(hhmm[0]);
            	depMin = Integer.parseInt(hhmm[1]);
				depTimeString += "" +
						(depHr < 10 ? "0" + depHr : depHr) +
						(depMin < 10 ? "0" + depMin : depMin);
            	hhmm = this.arrTimeView.getText().toString().trim().split(":");
            	arrHr = Integer.parseInt(hhmm[0]);
            	arrMin = Integer.parseInt(hhmm[1]);
				arrTimeString += "" +
						(arrHr < 10 ? "0" + arrHr : arrHr) +
						(arrMin < 10 ? "0" + arrMin : arrMin);
	    		if (this.pickupTimeCheckBox.isChecked())
	    		{
	    			hhmm = this.pickupTimeView.getText().toString().trim().split(":");
	        		pickupHr = Integer.parseInt(hhmm[0]);
	        		pickupMin = Integer.parseInt(hhmm[1]);
    				pickupTimeString += "" +
    						(pickupHr < 10 ? "0" + pickupHr : pickupHr) +
    						(pickupMin < 10 ? "0" + pickupMin : pickupMin);
	    		}
	    		// Codes are upper-cased so that airport and layover lookups match; for example
	    		// "abc" is looked up as "ABC".
	    		final String sectorFm = sectorFromField.getText().toString().trim().toUpperCase();
	    		final String sectorTo = sectorToField.getText().toString().trim().toUpperCase();
	    		final String flightNumber = flightNumField.getText().toString().trim().toUpperCase();
	    		final String notes = this.notesField.getText().toString().trim();
	    		String originCity = "", destCity = "";
	    		String tzIn = "";
	    		String tzOut = "";
	    		
	        	// An unknown departure code aborts the save. A known one gives the origin city and
	        	// tzOut, the departure zone id. An empty code skips the lookup and leaves both
	        	// empty.
	        	if (!sectorFm.equals(""))
	        	{
	        		Cursor airport = rosterDb.queryFirst(
	            			"SELECT * FROM airport WHERE iata_code=?",
	            			new String[] {sectorFm});
		  			if (airport == null)
	        		{ 
	        			Toast.makeText(getApplicationContext(), 
	        					"Sector Airport Code is incorrect, please enter the correct one.", Toast.LENGTH_LONG).show(); 	        			
	        			return 0;
	        		} 
	        		else
	        		{
	        			originCity = airport.getString(airport.getColumnIndexOrThrow("city"));
	        			tzOut = RosterHelper.getTimezoneId(airport);
	        			airport.close();
	        		} 
	        	}
	        	// Same lookup for the arrival code, filling destCity and tzIn, the arrival zone
	        	// id.
	        	if (!sectorTo.equals(""))
	        	{
	        		Cursor airport = rosterDb.queryFirst(
	            			"SELECT * FROM airport WHERE iata_code=?",
	            			new String[] { sectorTo });
		  			if (airport == null)
	        		{ 
	        			Toast.makeText(getApplicationContext(), 
	        					"Sector Airport Code is incorrect, please enter the correct one.", Toast.LENGTH_LONG).show();
	        			return 0;
	        		}
	        		else
	        		{
	        			destCity = airport.getString(airport.getColumnIndexOrThrow("city"));
	        			tzIn = RosterHelper.getTimezoneId(airport);
	        			airport.close();
        			}
	        	}
	        	// Mirrors the zone choice in loadRoster: tzFm applies to pick-up, report and
	        	// departure, and tzTo to arrival. A null zone, for example LOCAL with an empty
	        	// sector, falls back to the device default zone.
	        	TimeZone tzFm = null, tzTo = null;
	        	
	        	if (timeType.equalsIgnoreCase("BASE"))
	        	{ 
	        		String timezoneId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        				.getString("baseAirportTimezoneId", "");
	        		if (!timezoneId.equals(""))
	        		{
	        			tzFm = TimeZone.getTimeZone(timezoneId);
	        			tzTo = tzFm;
	        		}
	        	}
	        	else if (timeType.equalsIgnoreCase("UTC"))
	        	{
	        		tzFm = TimeZone.getTimeZone("UTC");
		    		tzTo = TimeZone.getTimeZone("UTC");
	        	}
	        	else if (timeType.equalsIgnoreCase("LOCAL"))
	        	{
	        		if (!tzOut.equals(""))
	        			tzFm = TimeZone.getTimeZone(tzOut);
	        		if (!tzIn.equals(""))
	        			tzTo = TimeZone.getTimeZone(tzIn);
	        	}
	        	Calendar sectorOutCal;
	        	if (tzFm == null) sectorOutCal = new GregorianCalendar();
	        	else sectorOutCal = new GregorianCalendar(tzFm);

	        	// The text month is 1-based and Calendar.MONTH is 0-based, so "03" becomes 2.
	        	// Seconds and milliseconds are cleared so that all timestamps are whole minutes.
	        	sectorOutCal.set(Calendar.YEAR, y);
	        	sectorOutCal.set(Calendar.MONTH, m-1);
	        	sectorOutCal.set(Calendar.DAY_OF_MONTH, d);
	        	sectorOutCal.set(Calendar.HOUR_OF_DAY, depHr);
	        	sectorOutCal.set(Calendar.MINUTE, depMin); 
	        	sectorOutCal.set(Calendar.SECOND, 0);
	        	sectorOutCal.set(Calendar.MILLISECOND, 0);
	        	longDepValue = sectorOutCal.getTimeInMillis();
 	        	
	        	// Report is placed on the duty date; if it is later than departure, departure is
	        	// taken to be the next day. The gap may then be at most 8 hours. Report 22:00 with
	        	// departure 06:00 moves departure a day and gives 8 hours, accepted. Report 21:00
	        	// gives 9 hours, and report 10:00 with departure 20:00 gives 10 hours; both are
	        	// rejected.
	        	if (!reportTimeString.equals("") && (reportHr != -1 && reportMin != -1))
	        	{
	        		sectorOutCal.set(Calendar.HOUR_OF_DAY, reportHr);
	        		sectorOutCal.set(Calendar.MINUTE, reportMin);
	        		sectorOutCal.set(Calendar.SECOND, 0);
	        		sectorOutCal.set(Calendar.MILLISECOND, 0);
	        		longReportValue = sectorOutCal.getTimeInMillis(); 
	         		if (longReportValue > longDepValue)
	         		{
	         			longDepValue += AlarmManager.INTERVAL_DAY; 
	         		}
	         		if ((longDepValue - longReportValue) > 8 * AlarmManager.INTERVAL_HOUR)
	         		{
	         			Toast.makeText(getApplicationContext(), 
	         				"Report time should not later than departure time.", Toast.LENGTH_LONG).show();
	         			return 0;
		        	}
	        	}
	        	else 
	        	{ 
	        		// Without a report time, report equals departure, so the briefing interval
	        		// below is 0.
	        		longReportValue = longDepValue;
	        	}
	        	String dutyStartTimeString;
	        	        	
	        	// Formatted in tzFm before the pick-up step reuses sectorOutCal, so the stored
	        	// duty date is the entered day in the departure-side zone.
	        	DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	        	if (tzFm != null)
	        		formatter.setTimeZone(tzFm);
	        	dutyStartTimeString = formatter.format(sectorOutCal.getTime());
	        	
	        	// Pick-up is placed on the duty date and moved back a day when it is later than
	        	// report. For example, pick-up 23:30 with report 00:30 gives 1 hour. A pick-up
	        	// more than 8 hours before report is rejected.
	        	if (!pickupTimeString.equals("") && (pickupHr != -1 && pickupMin != -1))
	        	{
	        		sectorOutCal.set(Calendar.HOUR_OF_DAY, pickupHr);
	        		sectorOutCal.set(Calendar.MINUTE, pickupMin);
	        		sectorOutCal.set(Calendar.SECOND, 0);
	        		sectorOutCal.set(Calendar.MILLISECOND, 0);
	        		longPickupValue = sectorOutCal.getTimeInMillis();
	         		if (longPickupValue > longReportValue)
	         		{
	         			longPickupValue -= AlarmManager.INTERVAL_DAY; 
	         		}
	         		if ((longReportValue - longPickupValue) > 8 * AlarmManager.INTERVAL_HOUR)
	         		{
	         			Toast.makeText(getApplicationContext(), 
	         				"Pick-up time should not later than report time.", Toast.LENGTH_LONG).show();
	         			return 0;
		        	}
	        	}
	        	else
	        	{
					// Without a pick-up time, it is derived from a preference interval in minutes,
					// default 60, which is also used when the preference is blank. The layover
					// interval applies when a base airport is set and the departure code differs
					// from it. For example, 90 minutes puts pick-up 5,400,000 ms before report. A
					// non-numeric preference throws and the save returns 0.
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        			String baseAirport = pref.getString("baseAirport", ""); 
        			if (baseAirport == null) baseAirport = "";
	        		String pickupTimeInterval = pref.getString("pickupTimeInterval", "60");
					int interval = Integer.parseInt(pickupTimeInterval.trim().equals("") ? "60" : pickupTimeInterval);
					if (!baseAirport.equals("") && !sectorFm.equalsIgnoreCase(baseAirport))
					{
						pickupTimeInterval = pref.getString("pickupTimeInterval_layover", "60");
						interval = Integer.parseInt(pickupTimeInterval.trim().equals("") ? "60" : pickupTimeInterval);
					}
	        		longPickupValue = longReportValue - interval * 60L * 1000L;   
	        	}
	        	
				// Minutes from report to departure and from pick-up to report; report 06:00 with
				// departure 07:30 gives 90. A derived pick-up also yields a positive interval, so
				// it is stored like an entered one.
				int loBriefingInterval = 0, pickupInterval = 0; 
				loBriefingInterval = (int)((longDepValue - longReportValue)/1000/60);
				pickupInterval = (int)((longReportValue - longPickupValue)/1000/60);
				// Layover intervals are kept per departure port. An existing row is updated only
				// with positive values that differ from the stored ones. A new row is inserted
				// only when at least one value is positive and the departure code is not empty.
				Cursor layover = rosterDb.queryFirst(
            			"SELECT * FROM layover WHERE lo_port=?",
            			new String[] { sectorFm });				
				ContentValues values = new ContentValues();
				if (layover != null)
				{
					int intVal;
					boolean isUpdated = false;
					
					intVal = layover.getInt(layover.getColumnIndexOrThrow("lo_briefing_time_interval"));
					if (loBriefingInterval > 0 && intVal != loBriefingInterval)
					{
						values.put("lo_briefing_time_interval", loBriefingInterval);
						isUpdated = true;
					}
					intVal = layover.getInt(layover.getColumnIndexOrThrow("lo_pickup_time_interval"));
					if (pickupInterval > 0 && intVal != pickupInterval)
					{
						values.put("lo_pickup_time_interval", pickupInterval);
						isUpdated = true;
					}
					if (isUpdated)
						rosterDb.updateTable("layover", values, 
								"_id=?", 
								new String[] {"" +	layover.getInt(layover.getColumnIndexOrThrow("_id"))});
					layover.close();
				}
				else
				{
					boolean isSet = false;
					if (loBriefingInterval > 0)
					{
						values.put("lo_briefing_time_interval", loBriefingInterval);
						isSet = true;
					}
					if (pickupInterval > 0)
					{
						values.put("lo_pickup_time_interval", pickupInterval);
						isSet = true;
					}
					if (isSet && !sectorFm.equals(""))
					{
						values.put("lo_port", sectorFm);
						rosterDb.insertValues("layover", values);
					}
				}
				
	        	// Arrival is built on the duty date in the arrival-side zone, then shifted by
	        	// whole days until it lies 0 to 24 hours after departure. For example, departure
	        	// 22:00 and arrival 02:00 in one zone puts arrival on the next day, 4 hours later;
	        	// a gap of exactly 24 hours is kept.
	        	Calendar sectorInCal = new GregorianCalendar();
	        	DateFormat formatter2 = new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH);
	        	if (tzTo != null)
	        	{
	        		sectorInCal = new GregorianCalendar(tzTo);
	        		formatter2.setTimeZone(tzTo);
	        	}
	        	sectorInCal.set(Calendar.YEAR, y);
        	sectorInCal.set(Calendar.MONTH, m-1);
	        	sectorInCal.set(Calendar.DAY_OF_MONTH, d);
	        	sectorInCal.set(Calendar.HOUR_OF_DAY, arrHr);
	        	sectorInCal.set(Calendar.MINUTE, arrMin); 
			sectorInCal.set(Calendar.SECOND, 0);
			sectorInCal.set(Calendar.MILLISECOND, 0);
			longArrValue = sectorInCal.getTimeInMillis();
       		while (longArrValue < longDepValue)
       			longArrValue += AlarmManager.INTERVAL_DAY;
       		while (longArrValue - longDepValue > AlarmManager.INTERVAL_DAY)
       			longArrValue -= AlarmManager.INTERVAL_DAY;
			// The gap, at most 24 hours, is split into hours and remaining minutes, so 4 h 35 min
			// becomes "04:35". h * 3600 * 1000 stays within int range because h is at most 24.
			int h = (int) ((longArrValue - longDepValue)/1000/3600);
			int min = (int) ((longArrValue - longDepValue - h*3600*1000)/1000/60);
			String flightDuration = "", offBlockTimeString = "";
			flightDuration += 
					(h < 10 ? "0" + h : h) + ":" +
					(min < 10 ? "0" + min : min);

				String myNote = "";
	        	// The FLICA first line is built here. Pick-up and flight time, such as "PU:0630
	        	// FT:0435", go into offBlockTimeString for a second line.
	        	if (arsType.equals("FLICA"))
	        	{
	        		Calendar lclCal; 
	        		// With no sectors, the line is the flight number followed by departure and
	        		// arrival, each as day, month abbreviation and HH:mm in the device default
	        		// zone, plus the duration.
	        		if (sectorFm.equals("") && sectorTo.equals(""))
		        	{
		        		lclCal = new GregorianCalendar();
		        		lclCal.setTimeInMillis(longDepValue);
		        		myNote = String.format("%S %td%tb %tR", flightNumber, lclCal, lclCal, lclCal);
		        		lclCal.setTimeInMillis(longArrValue);
		        		myNote += String.format(" %td%tb %tR", lclCal, lclCal, lclCal);
		        		myNote += (flightDuration.equals("") ? "" : " " + flightDuration); 
		        	}
		        	else
		        	{
		        		lclCal = new GregorianCalendar();
		        		if (tzFm != null) lclCal = new GregorianCalendar(tzFm);
		        		lclCal.setTimeInMillis(longDepValue);
			        	// With sectors, the weekday is taken from departure in tzFm. It is
			        	// followed by the day, flight, FROM-TO and the two four-digit times, with
			        	// %S upper-casing the strings.
			        	myNote = 
		        			"" 
		        					+ String.format("%ta", lclCal).substring(0, 2) // first two letters of the day name
		        					+ String.format(" %td %S %S-%S %S %S", lclCal, flightNumber, sectorFm, sectorTo,			        			
		        					depTimeString, arrTimeString);
	        		}
	        		myNote = myNote.trim();
	        		offBlockTimeString += (pickupTimeString.equals("") ? "" : "PU:" + pickupTimeString);
	        		// The colon is dropped from the duration, so "04:35" appears as "FT:0435". A
	        		// space separates it only when a pick-up part comes before it.
	        		offBlockTimeString += (flightDuration.equals("") ? "" : (offBlockTimeString.equals("") ? "" : " ") + "FT:" + flightDuration.replace(":", ""));
	        		offBlockTimeString = offBlockTimeString.trim();
	        	}
	        	else
	        	{
	        		// Other systems get one line: weekday, day/month and report time in tzFm, then
	        		// the flight number, origin city with departure time, and destination city
	        		// with arrival time in tzTo. Under UTC a marker is appended.
	        		Calendar lclCal = new GregorianCalendar();
	        		if (tzFm != null) lclCal = new GregorianCalendar(tzFm);
	        		lclCal.setTimeInMillis(longReportValue);
	        		myNote = 
	        			"" + String.format("%ta %td/%tb %tR %S",
	        			lclCal, lclCal, lclCal, lclCal, flightNumber); 
	        		if (longDepValue != 0)
	        		{
		        		lclCal.setTimeInMillis(longDepValue);
		        		myNote += String.format(" %s %tR", originCity, lclCal);
	        		}
	        		if (longArrValue != 0)
	        		{
	        			if (tzTo == null) lclCal = new GregorianCalendar();
		        		else lclCal = new GregorianCalendar(tzTo);
		        		lclCal.setTimeInMillis(longArrValue);
		        		myNote += String.format(" - %s %tR", destCity, lclCal);
	        		}
	        		if (timeType.equals("UTC")) myNote += " (UTC time)";
	        	}
	        	
	        	if (rosterId == null) 
	        	{
	        		// For a new entry the second line is joined with a newline plus tab, the same
	        		// separator used when stored wording is rebuilt.
	        		if (!offBlockTimeString.equals("")) myNote += "\n\t" + offBlockTimeString;
	        		long id = rosterDb.insertRoster(dutyStartTimeString, reportTimeString, sectorFm, sectorTo, depTimeString, 
	        				arrTimeString, pickupTimeString, flightNumber, notes, destCity, longReportValue, longDepValue, longArrValue,
	        				longPickupValue, myNote, tzOut, tzIn, flightDuration, "", "CURRENT", "USER",
	        				Calendar.getInstance().getTimeInMillis(), Calendar.getInstance().getTimeInMillis());	
		            // Only a positive id counts as inserted. It is kept in rosterId so a later
		            // save updates the same row, and notification rows for that id are cleared.
		            if (id > 0) 
		            {
		                rosterId = id;
		                rosterDb.deleteNotifsForRoster(rosterId);
		            }
	        	}
	        	else
	        	{
	        		Cursor roster = rosterDb.getRosterById(rosterId);
	        		// The stored duty_time value is passed back unchanged to the update.
	        		String dailyMsg = roster.getString(roster.getColumnIndexOrThrow("duty_time"));
		        	if (arsType.equals("FLICA"))
		        	{
			        	String oldWording = roster.getString(roster.getColumnIndexOrThrow("duty_wording"));
			        	// Multi-line FLICA wording is rebuilt. Line one becomes the new text, line
			        	// two becomes the new PU/FT text plus the GT: and LO: tokens carried over
			        	// from the old line two, and any further lines are kept.
			        	if (oldWording.contains("\r") || oldWording.contains("\n"))
			        	{
				        	String[] wordingLines;
				        	String dList = "";
				        	wordingLines = oldWording.split("[\r\n]+");
				        	// A one-line wording ending in a line break splits to one line; the
				        	// second is added for the rebuilt PU/FT line.
				        	if (wordingLines.length < 2) wordingLines = Arrays.copyOf(wordingLines, 2);
				        	wordingLines[0] = myNote;
				        	// For example, an old second line "PU:0600 FT:0300 GT:0045 LO:1200"
				        	// with new values gives "PU:0630 FT:0435 GT:0045 LO:1200". All GT:
				        	// tokens are appended before any LO: token, whatever their old order.
				        	if (wordingLines.length > 1 && wordingLines[1] != null && (wordingLines[1].contains("GT:") || wordingLines[1].contains("LO:")))
				        	{
				        		String[] GTMsg = wordingLines[1].trim().split(" ");
				        		int i;
				        		for(i=0; i < GTMsg.length; i++)
				        		{
				        			if (GTMsg[i].contains("GT:"))
				        			{
				        				offBlockTimeString += ((offBlockTimeString.equals("") ? "" : " ") + GTMsg[i].trim());
				        			}
				        		}
				        		for(i=0; i < GTMsg.length; i++)
				        		{
				        			if (GTMsg[i].contains("LO:"))
				        			{
				        				offBlockTimeString += ((offBlockTimeString.equals("") ? "" : " ") + GTMsg[i].trim());
				        			}
				        		}
				        	}
				        	wordingLines[1] = offBlockTimeString;
				        	
				        	// Each line is trimmed, which drops the tab left after splitting, and
				        	// the lines are rejoined with newline plus tab.
				        	for(int i=0; i < wordingLines.length; i++) 
				        		dList += ((dList.equals("") ? "" : "\n\t") + wordingLines[i].trim());
				        	myNote = dList;
			        	}
			        	else
			        	{
			        		// Single-line stored wording gets the PU/FT line appended, just as for
			        		// a new entry.
			        		if (!offBlockTimeString.equals("")) myNote += "\n\t" + offBlockTimeString;
			        	}
		        	}
		        	roster.close();
		        	rosterDb.updateRoster(rosterId, dutyStartTimeString, reportTimeString, sectorFm, sectorTo, depTimeString, 
		        				arrTimeString, pickupTimeString, flightNumber, notes, destCity, longReportValue, longDepValue, longArrValue,
		        				longPickupValue, myNote, tzOut, tzIn, flightDuration, dailyMsg,  
		        				Calendar.getInstance().getTimeInMillis());
		        	// Notification rows for the entry are cleared after the update and before the
		        	// jobs below are scheduled.
		        	rosterDb.deleteNotifsForRoster(rosterId);

	        	}

	        	// Calendar export is scheduled for the span from report to arrival, for both new
	        	// and updated entries.
	        	ExportCalendarJob.scheduleAutoExport(getApplicationContext(), longReportValue, longArrValue);

	        	// Alarm setup needs a destination that differs from the origin and an arrival
	        	// between now and 48 hours ahead. An arrival in 30 hours qualifies; one in 50
	        	// hours does not. The weather job also needs the report time to be still ahead.
	        	if (!sectorTo.equals("") && !sectorTo.equalsIgnoreCase(sectorFm)  
	        			&& (longArrValue >= System.currentTimeMillis())  
	        			&& (longArrValue < (System.currentTimeMillis() + 2 * AlarmManager.INTERVAL_DAY))) // arrival within the next two days
	        	{
	    	        PersistableBundleCompat extras = new PersistableBundleCompat();
	    	        extras.putLong("roster_id", rosterId);
					SetupAlarmJob.schedule(extras);	     
					
					if (System.currentTimeMillis() <= longReportValue)
					{
		    	        PersistableBundleCompat arrExtras = new PersistableBundleCompat();
						arrExtras.putLong("roster_id", rosterId);
						WeatherForecastJob.schedule(arrExtras);
					}
	        	}

        		if (showBatOption)
        		{
	        		// Leaving the Default button selected schedules nothing. Yes sends 1 and No
	        		// sends -1, the values loadRoster maps back to the buttons.
	        		int checkedRb = batRadioGroup.getCheckedRadioButtonId();
	        		if (checkedRb != R.id.radioBtnBATDefault)
	        		{
		    	        PersistableBundleCompat extras = new PersistableBundleCompat();
	    	        	extras.putLong("roster_id", rosterId);
	    	        	extras.putInt("arr_notif_enabled", checkedRb == R.id.radioBtnBATYes ? 1 : -1);
						SetupAlarmJob.schedule(extras);	     
	        		}
        		}

	        	// Widgets are refreshed on a separate thread, so the save returns without waiting
	        	// for them.
	        	new Thread(new Runnable() 
	        	{
	        		public void run() 
	        		{
		        		RMDutyInfoWidgetProvider.startUpdateService(getApplicationContext(), 
		        				AppWidgetManager.getInstance(getApplicationContext()));
		    			RMDutyListWidgetProvider.refreshWidgets(getApplicationContext(), 
		    					AppWidgetManager.getInstance(getApplicationContext()));
	        		}
	        	}).start();
				return -1;
			}
        	catch (Exception e)
        	{
        		// Any exception, including parse failures on malformed text, makes the save return
        		// 0 without a toast.
        		e.printStackTrace();
        		return 0;
        	}
    }

   @Override
    public boolean onOptionsItemSelected(MenuItem item) 
   	{
    	switch (item.getItemId()) 
    	{
    		// Up is routed through onBackPressed so it gets the same parent-stack handling.
    		case android.R.id.home:
                onBackPressed();
                return true;        			

    		case REQUEST_SAVE:
    			// A failed save keeps the editor open with the user's input; a successful one
    			// reports RESULT_OK and closes.
    			if (saveRoster() != 0)
    			{
	    			setResult(RESULT_OK);
	    			finish();
    			}
            	return true;
    	}
        return super.onOptionsItemSelected(item);
    }
    
   /**
    * Writes the chosen date as dd/mm/yyyy with a zero-padded, 1-based month, the shape saveRoster
    * parses. For example, monthOfYear 2 and day 5 give "05/03/" followed by the year.
    */
   private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() 
   {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
        {
            dutyYear = year;
            dutyMonth = monthOfYear;
            dutyDay = dayOfMonth;
            dutyDateView.setText(new StringBuilder()
                    .append(dutyDay < 10 ? ("0" + dutyDay) : dutyDay).append("/")
                    .append(((dutyMonth + 1) < 10) ? ("0" + (dutyMonth + 1)) : (dutyMonth + 1)).append("/")
                    .append(dutyYear));
        }
    };

    /**
     * Stores the picked report time and shows it as zero-padded "HH:mm": 7 and 5 give "07:05".
     * This matches the %tR text from loadRoster and the ":" split in saveRoster.
     */
    private TimePickerDialog.OnTimeSetListener reportTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() 
    {
    	public void onTimeSet(TimePicker view, int hourOfDay,
    			                                      int minute)
    	{
    		reportHour = hourOfDay;
    		reportMinute = minute;
    		reportTimeView.setText(new StringBuilder()
                    .append(reportHour < 10 ? ("0" + reportHour) : reportHour).append(":")
                    .append(reportMinute < 10 ? ("0" + reportMinute) : reportMinute));
    	}
    };
    
    /**
     * Same shape as the report listener, for the pick-up time and its picker fields.
     */
    private TimePickerDialog.OnTimeSetListener pickupTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() 
    {
    	public void onTimeSet(TimePicker view, int hourOfDay,
    			                                      int minute)
    	{
    		pickupHour = hourOfDay;
    		pickupMinute = minute;
    		pickupTimeView.setText(new StringBuilder()
                    .append(pickupHour < 10 ? ("0" + pickupHour) : pickupHour).append(":")
                    .append(pickupMinute < 10 ? ("0" + pickupMinute) : pickupMinute));
    	}
    };

    /**
     * Same shape for departure; saveRoster always parses this text, checked or not.
     */
    private TimePickerDialog.OnTimeSetListener depTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() 
    {
    	public void onTimeSet(TimePicker view, int hourOfDay,
    			                                      int minute)
    	{
    		depHour = hourOfDay;
    		depMinute = minute;
    		depTimeView.setText(new StringBuilder()
                    .append(depHour < 10 ? ("0" + depHour) : depHour).append(":")
                    .append(depMinute < 10 ? ("0" + depMinute) : depMinute));
    	}
    };
    
    /**
     * Same shape for arrival; saveRoster always parses this text and places it in the arrival-side
     * zone.
     */
    private TimePickerDialog.OnTimeSetListener arrTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() 
    {
    	public void onTimeSet(TimePicker view, int hourOfDay,
    			                                      int minute)
    	{
    		arrHour = hourOfDay;
    		arrMinute = minute;
    		arrTimeView.setText(new StringBuilder()
                    .append(arrHour < 10 ? ("0" + arrHour) : arrHour).append(":")
                    .append(arrMinute < 10 ? ("0" + arrMinute) : arrMinute));
    	}
    };
}
