/*
 * Shows one roster duty's notes and onboard sales figures, lets the user save those figures, and
 * lets them dial a phone number found in the notes. onCreate opens the database adapter and reads
 * the row id passed by newInstance. onCreateView binds the views, hides the sales block when the
 * setting is off, and calls loadDuty. loadDuty picks the roster row by id, or else the next duty
 * starting no earlier than an hour ago, and hands its cursor to showDuty. showDuty sets dutyDate
 * and flightNumber, which saveSales later uses as the barsales key, so saving depends on a duty
 * having been shown first.
 */
package com.garvitra.android.GarviTra.Activity.Fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;
import com.garvitra.android.GarviTra.Utility.RosterHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DutyDetailNotesFragment extends Fragment {
	/**
	 * Links the item added in onCreateOptionsMenu to its case in onOptionsItemSelected.
	 */
	private static final int SAVE_MENU_ID = 21;

	/**
	 * Set by showDuty from the roster row's dep_timestamp and activity columns; together the two
	 * fields identify a barsales row.
	 */
	private String dutyDate;
	private String flightNumber;
	/**
	 * Comes from the fragment arguments; a null or zero value makes loadDuty fall back to the next
	 * upcoming duty.
	 */
	private Long rowId;
	private Context context;

	private RosterDatabaseAdapter databaseHelper;
	private TextView notesTitle;
	private TextView notesText;
	private TextView onboardTitle;
	private EditText barSalesInput;
	private EditText dfSalesInput;
	private EditText crewNumInput;
	private EditText passengerNumInput;
	private ImageButton callButton;
	private LinearLayout salesLayout;

	/**
	 * Create a new instance of DutyDetailNotesFragment for the given roster row.
	 */
	public static DutyDetailNotesFragment newInstance(final Long rowId) {
		DutyDetailNotesFragment f = new DutyDetailNotesFragment();

		// Supply the row id as an argument.
		Bundle args = new Bundle();
		// Read back under the same key in onCreate.
		args.putLong("mRowId", rowId);
		f.setArguments(args);

		return f;
	}

	/**
	 * Save the onboard sales data when clicking 'save' in the menu.
	 * This will create an new entry or update an already existing one.
	 */
	private void saveSales() {
		// Fields are stored as trimmed strings, so an empty input is saved as an empty string
		// rather than null.
		String barSales = barSalesInput.getText().toString().trim();
		String dfSales = dfSalesInput.getText().toString().trim();
		String crewNum = crewNumInput.getText().toString().trim();
		String passengerNum = passengerNumInput.getText().toString().trim();

		String sql = "SELECT * FROM barsales WHERE bs_duty_date=? AND bs_flight_number=?";
		// A non-null cursor is taken to mean a row already exists for this date and flight.
		Cursor cursor = databaseHelper.queryFirst(sql, new String[] {dutyDate, flightNumber});

		ContentValues initialValues = new ContentValues();
		
		// The cursor only proves the row exists, so it is closed at once. The update matches on
		// the key, so only the four figures are written.
		if (cursor != null) {
			cursor.close();
			initialValues.put("bs_amount", barSales);
			initialValues.put("df_amount", dfSales);
			initialValues.put("bs_crew_cnt", crewNum);
			initialValues.put("bs_passenger_cnt", passengerNum);

			//update
			databaseHelper.updateTable("barsales", 
					initialValues, 
					"bs_duty_date=? AND bs_flight_number=?",
					new String[] {dutyDate, flightNumber});
		}else{
			// A new row needs the key columns as well, or later lookups by date and flight would
			// not find it.
			initialValues.put("bs_duty_date", dutyDate);
			initialValues.put("bs_flight_number", flightNumber);
			initialValues.put("bs_amount", barSales);
			initialValues.put("df_amount", dfSales);
			initialValues.put("bs_crew_cnt", crewNum);
			initialValues.put("bs_passenger_cnt", passengerNum);

			// create
			databaseHelper.insertValues("barsales", initialValues);
		}

		Toast.makeText(context, "Onboard sales data saved!", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try {
			super.onActivityCreated(savedInstanceState);
			// Without this, onCreateOptionsMenu is not called and the save button never appears.
			setHasOptionsMenu(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showDuty(Cursor c) {
		onboardTitle.setText("ONBOARD SALES");
		notesTitle.setText("OTHER INFORMATION");

		getActivity().startManagingCursor(c);

		rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
		dutyDate = c.getString(c.getColumnIndexOrThrow("dep_timestamp"));
		flightNumber = c.getString(c.getColumnIndexOrThrow("activity"));
		// The activity title changes only when the duty has a non-empty activity.
		if(!flightNumber.equals("")) getActivity().setTitle(flightNumber);

		String barListString = "SELECT bs_amount, df_amount, bs_crew_cnt, bs_passenger_cnt FROM barsales WHERE bs_duty_date=? AND bs_flight_number=?";
		Cursor barQuery = databaseHelper.queryFirst(barListString, new String[] {dutyDate, flightNumber});
		if(barQuery != null) {
			getActivity().startManagingCursor(barQuery);

			// The cursor is read before moveToNext, so it arrives on its first row; if more rows
			// match, each overwrites the fields and the last one wins.
			do {
				barSalesInput.setText(barQuery.getString(0));
				dfSalesInput.setText(barQuery.getString(1));
				crewNumInput.setText(barQuery.getString(2));
				passengerNumInput.setText(barQuery.getString(3));
			} while (barQuery.moveToNext());
		} else {
			// Clears the figures so values from a previously shown duty do not linger.
			barSalesInput.setText("");
			dfSalesInput.setText("");
			crewNumInput.setText("");
			passengerNumInput.setText("");
		}

		String notes = c.getString(c.getColumnIndexOrThrow("notes"));

		// Matches optional bracketed digits, an optional hyphen, three digits, one hyphen or
		// space, then four or more digits; for example, notes containing "Gate 12-345-6789" give
		// the group "12-345-6789".
		String nationalTelRegex = "([\\(]?\\d{1,}[\\)]?[\\-]?\\d{3}[\\- ]{1}\\d{4,})";
		Pattern nationalTelPattern = Pattern.compile(nationalTelRegex);
		// Spaces are stripped before matching, so the separator before the last digits can only be
		// a hyphen, and a number split only by spaces does not match.
		Matcher matcher = nationalTelPattern.matcher(notes.replaceAll(" ", ""));

		if (matcher.find()) {
			// The prefix is the country phone code of the sector_to airport. With code 1 and the
			// number above, the dial URI becomes "tel:+112-345-6789"; an airport with no known
			// country code leaves the number as written.
			Cursor phoneCode = databaseHelper.queryFirst("SELECT c.phone_code FROM airport a, country c WHERE a.country_code=c.iataCode AND a.iata_code=?", new String[]{c.getString(c.getColumnIndexOrThrow("sector_to"))});
			String countryCode = phoneCode == null ? "" : "+" + phoneCode.getString(0);

			callButton.setVisibility(View.VISIBLE);

			// Declared final so the anonymous click listener can capture it.
			final String dialNumber = countryCode + matcher.group(1);

			callButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ACTION_DIAL opens the dialer with the number filled in; it does not place
					// the call.
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:" + dialNumber.trim()));

					startActivity(callIntent);
				}
			});
		} else {
			// Hiding the button keeps a listener from an earlier duty from being offered for notes
			// without a number.
			callButton.setVisibility(View.GONE);
		}

		// Trimming happens after the number search, so notes made only of whitespace hide the text
		// view.
		notes = notes.trim();
		if(notes.equals("")) {
			notesText.setVisibility(View.GONE);
		} else {
			notesText.setVisibility(View.VISIBLE);
			notesText.setText(notes);
		}
	}

	/**
	 * Load duty.
	 */
	public void loadDuty(){
		Cursor flightQuery = null;
		// Bundle.getLong returns 0 when the key is absent, which is why zero is treated like null.
		if(rowId != null && rowId != 0) flightQuery = databaseHelper.getRosterById(rowId);
		else flightQuery = databaseHelper.queryFirst("SELECT * FROM roster WHERE duty_start_timestamp>=? ORDER BY duty_start_timestamp ASC LIMIT 1", new String[]{""+(System.currentTimeMillis()-3600000L)});
		// When no row is found, the views keep their inflated defaults.
		if(flightQuery != null) showDuty(flightQuery);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// The application context serves the theme, database, preferences and toast for the
			// whole life of the fragment.
			context = getActivity().getApplicationContext();
			RosterHelper.applyTheme(context);
			super.onCreate(savedInstanceState);
			final Bundle args = getArguments();
			rowId = args.getLong("mRowId");
			databaseHelper = new RosterDatabaseAdapter(context);
			// The adapter stays open until onDestroy calls closeAll.
			databaseHelper.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem saveItem = menu.add(Menu.NONE, SAVE_MENU_ID, Menu.NONE, R.string.save);
		saveItem.setIcon(R.drawable.content_save);
		saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.duty_detail_notes_fragment, container, false);

		salesLayout = rootView.findViewById(R.id.ll_bs);
		onboardTitle = rootView.findViewById(R.id.tvBSTitle);
		barSalesInput = rootView.findViewById(R.id.etBarSales);
		dfSalesInput = rootView.findViewById(R.id.etDFSales);
		crewNumInput = rootView.findViewById(R.id.etCrewNum);
		passengerNumInput = rootView.findViewById(R.id.etPassengerNum);
		notesTitle = rootView.findViewById(R.id.tvNotesTitle);
		callButton = rootView.findViewById(R.id.callButton);
		notesText = rootView.findViewById(R.id.tvNotes);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The default is true, so the sales block shows unless the setting is explicitly turned
		// off.
		if(settings.getBoolean("inflightSaleEnabled", true))
			salesLayout.setVisibility(View.VISIBLE);
		else
			salesLayout.setVisibility(View.GONE);
		
		// Must run after the views are bound here and after onCreate has opened databaseHelper,
		// because showDuty uses both.
		loadDuty();
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SAVE_MENU_ID:
			saveSales();
			return true;
		}
		// Items other than save are passed on to the default handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		databaseHelper.closeAll();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// rowId may differ from the argument, because showDuty overwrites it with the id of the
		// row actually shown.
		outState.putSerializable("_id", rowId);
	}

	@SuppressWarnings("deprecation")
	private class CallStateListener extends PhoneStateListener {
		String logTag = "PhoneState_LOGGING";
		private boolean callWasAnswered = false;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (TelephonyManager.CALL_STATE_RINGING == state) {
				String text = "RINGING, number: " + incomingNumber;
			}
			if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
				// Records that a call was active, so an idle state with no call before it does not
				// relaunch the app.
				callWasAnswered = true;
			}
			// After a call has ended, bring the app back to the front.
			if (state == TelephonyManager.CALL_STATE_IDLE && callWasAnswered) {
				Intent setActiveIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				setActiveIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(setActiveIntent);
				// Reset so that the next relaunch requires a new call.
				callWasAnswered = false;
			}
		}
	};
}
