/*
 * Lets the user pick a date range and a report type, then shows a plain-text summary built from
 * the local roster and bar-sales tables. The two date fields open date pickers that write
 * dd/MM/yyyy text. generateReport parses that text back into a range running from the start of the
 * first day to the end of the last. Each report type runs one query through RosterDatabaseAdapter,
 * walks the cursor adding up totals, and writes the text into reportContent. The database is
 * opened in onCreate and closed in onDestroy, and shared preferences supply the base airport,
 * airline code, hourly rate and commission rates.
 */
package com.garvitra.android.GarviTra.Activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.RMApplication;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;
import com.garvitra.android.GarviTra.Utility.RosterHelper;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

public class RMReportActivity extends AppCompatActivity {
	/**
	 * The spinner position is passed straight to generateReport as the report type, so these
	 * values must follow the order of entries in report_type_array.
	 */
	static final int TYPE_FLIGHT_TIME = 0, TYPE_DUTY_TIME = 1, TYPE_BAR_SALES = 2, TYPE_PASSENGER_SPENDING = 3, TYPE_GROUND_DUTY = 4;
	/**
	 * Dialog ids handed to showDialog; onCreateDialog maps each one to its own date listener.
	 */
	static final int DIALOG_FROM_DATE = 10, DIALOG_TO_DATE = 11;
	private static final int MENU_DUTY_LOGS = Menu.FIRST;

	private TextView fromDateView, toDateView, reportContent;
	private Spinner reportTypeSpinner;
	private Button getButton;
	/**
	 * Today's date, captured once in onCreate, is the starting date for both pickers.
	 */
	private int selectedYear, selectedMonth, selectedDay;

	private RosterDatabaseAdapter db;

	/**
	 * Writes the picked date as zero-padded dd/MM/yyyy; for example, day 5 and monthOfYear 2 give
	 * "05/03/" followed by the year. DatePicker months count from zero, hence the +1, and
	 * generateReport later splits this text on "/" in that order.
	 */
	private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			fromDateView.setText(((dayOfMonth < 10) ? "0" + dayOfMonth : dayOfMonth) + "/" + ((monthOfYear + 1 < 10) ? "0"
					+ (monthOfYear + 1) : (monthOfYear + 1))

					+ "/" + year);

		}
	};
	/**
	 * Same formatting as fromDateListener, applied to the end-date field.
	 */
	private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			toDateView.setText(((dayOfMonth < 10) ? "0" + dayOfMonth : dayOfMonth) + "/" + ((monthOfYear + 1 < 10) ? "0"
					+ (monthOfYear + 1) : (monthOfYear + 1))

					+ "/" + year);
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// The theme is applied before super.onCreate and setContentView so that it affects the
			// inflated layout.
			RosterHelper.applyTheme(this);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.roster_report);

			setTitle(R.string.reports);

			db = new RosterDatabaseAdapter(this);
			// This connection stays open for the life of the activity, because every report
			// queries through it; onDestroy closes it.
			db.open();

			final Calendar c = Calendar.getInstance();
			selectedYear = c.get(Calendar.YEAR);
			selectedMonth = c.get(Calendar.MONTH);
			selectedDay = c.get(Calendar.DAY_OF_MONTH);

			initViews();

			// Clearing the private sHasPermanentMenuKey flag by reflection makes the action bar
			// show its overflow menu, where the Duty Logs item lives, even on devices with a
			// hardware menu key. Any exception here or earlier in onCreate is only printed, so the
			// activity can carry on with views left uninitialised.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		

	}

	/**
	 * Clears the shown report whenever the type changes, so text produced for one report type is
	 * never left under another type's label.
	 */
	public class ReportTypeSelectionListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			reportContent.setText("");
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_FROM_DATE:
			return new DatePickerDialog(this, fromDateListener, selectedYear, selectedMonth, selectedDay);
		case DIALOG_TO_DATE:
			return new DatePickerDialog(this, toDateListener, selectedYear, selectedMonth, selectedDay);
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The item is never shown as an action, so it appears only in the overflow menu.
		MenuItem mi = menu.add(Menu.NONE, MENU_DUTY_LOGS, 0, "Duty Logs");
		mi.setIcon(R.drawable.folder);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	public void onDestroy() {
		// db can be null if onCreate threw before the adapter was created.
		if (db != null)
			db.closeAll();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DUTY_LOGS:
			openDutyLogFolder();
			return true;
		// The home id is the up arrow enabled in initViews; it behaves like the back button.
		case android.R.id.home:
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
	protected void onResume() {
		super.onResume();

	}

	private void initViews() {
		// The up arrow enabled here is handled by the android.R.id.home case in
		// onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		fromDateView = findViewById(R.id.editTextFmDate);
		toDateView = findViewById(R.id.editTextToDate);
		getButton = findViewById(R.id.buttonGet);
		reportContent = findViewById(R.id.tvReportContent);
		reportTypeSpinner = findViewById(R.id.spinnerReportType);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.report_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reportTypeSpinner.setAdapter(adapter);
		reportTypeSpinner.setOnItemSelectedListener(new ReportTypeSelectionListener());

		fromDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_FROM_DATE);
			}

		});
		toDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_TO_DATE);
			}
		});

		getButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Clearing focus first ensures the end-date text is read in its settled state
				// before the report is built.
				toDateView.clearFocus();
				generateReport(reportTypeSpinner.getSelectedItemPosition());
			}
		});

	}

	/**
	 * Builds one of five text reports for the chosen date range. Empty date fields stop early with
	 * a prompt. Every branch treats a null cursor as "no data" and otherwise reads the current row
	 * before moving on, so it expects the cursor to already be on its first row. Each branch
	 * closes its cursor and ends by writing rptContent.
	 */
	private void generateReport(int reportType) {
		// A locale without a country has no currency.
		if (!Locale.getDefault().getCountry().equals("")) Currency.getInstance(Locale.getDefault()).getCurrencyCode();

		String rptContent = "", fromDate = fromDateView.getText().toString().trim(), toDate = toDateView.getText().toString().trim();
		if (fromDate.equals("") || toDate.equals("")) {
			reportContent.setText("Please specify the dates for the summary.");
			return;
		}
		Calendar fromCal = Calendar.getInstance(), toCal = Calendar.getInstance();
		// The parts come from the listeners' dd/MM/yyyy text: index 2 is the year, index 1 the
		// one-based month and index 0 the day.
		fromCal.set(Calendar.YEAR, Integer.valueOf(fromDate.split("/")[2]));
		fromCal.set(Calendar.MONTH, Integer.valueOf(fromDate.split("/")[1]) - 1);
		fromCal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(fromDate.split("/")[0]));
		fromCal.set(Calendar.HOUR_OF_DAY, 0);
		fromCal.set(Calendar.MINUTE, 0);
		fromCal.set(Calendar.SECOND, 0);
		fromCal.set(Calendar.MILLISECOND, 0);

		toCal.set(Calendar.YEAR, Integer.valueOf(toDate.split("/")[2]));
		toCal.set(Calendar.MONTH, Integer.valueOf(toDate.split("/")[1]) - 1);
		toCal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(toDate.split("/")[0]));
		// The end time is pushed to 23:59:59.999 so that duties starting at any time on the last
		// day fall inside the BETWEEN range.
		toCal.set(Calendar.HOUR_OF_DAY, 23);
		toCal.set(Calendar.MINUTE, 59);
		toCal.set(Calendar.SECOND, 59);
		toCal.set(Calendar.MILLISECOND, 999);

		Cursor dutyCursor;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String sql = "";
		String myBase = prefs.getString("baseAirport", "");
		String airlineCode = prefs.getString("airline_iata", "iata");

		// A null value here means one was stored explicitly, because an absent key already returns
		// the "iata" default.
		if (airlineCode == null)
			airlineCode = "iata";
		if (reportType == TYPE_FLIGHT_TIME) {
			// The rate is stored as a string preference and defaults to 20.
			float hourlyRate = Float.parseFloat(prefs.getString("hourlyRate", "20"));
			// Keeps rows with a destination and an arrival time, skips activities ending in "*",
			// and requires a real sector change, an activity starting with the airline code (bound
			// as the third parameter and joined to '%'), or a non-zero flight_time.
			sql = "SELECT dep_timestamp, arr_timestamp, sector_fm, sector_to, activity FROM roster WHERE (duty_start_timestamp BETWEEN ? AND ?) AND activity NOT LIKE '%*' AND sector_to != '' AND arr_timestamp>0 AND (sector_to != sector_fm OR activity LIKE ? || '%' OR (flight_time != '' AND flight_time != '00:00') ) ";
			sql = sql + " ORDER BY dep_timestamp ASC";

			dutyCursor = db.queryFirst(sql, new String[] { "" + fromCal.getTimeInMillis(), "" + toCal.getTimeInMillis(), airlineCode });
			Calendar cal = Calendar.getInstance();
			if (dutyCursor == null) {
				rptContent = "No duties found during the selected dates.";
				
			} else {
				long totalFlightTime = 0, timeInFlight;
				int totalDays = 0, dayCnt = 0, totalDestinations = 0;
				String prevDate = "", dutyReport = "";
				do {
					cal = Calendar.getInstance();
					cal.setTimeInMillis(dutyCursor.getLong(0));
					// Flight time is arrival minus departure, both in epoch milliseconds.
					timeInFlight = dutyCursor.getLong(1) - dutyCursor.getLong(0);

					// Rows come in departure order, so rows from the same day are next to each
					// other and a date change marks a new day; this counts distinct days.
					if (!prevDate.equalsIgnoreCase(String.format("%td/%tb/%tY", cal, cal, cal))) {
						dayCnt++;
						prevDate = String.format("%td/%tb/%tY", cal, cal, cal);
					}

					// A destination is counted for each row that lands somewhere other than the
					// base, and only when a base airport is set.
					if (myBase != null && !myBase.equals("") && !myBase.equalsIgnoreCase(dutyCursor.getString(3)))
						totalDestinations++;

					totalFlightTime += timeInFlight;
					// Splits milliseconds into whole hours and leftover minutes; for example,
					// 9,000,000 ms gives 2 hours, then (9,000,000 − 7,200,000) / 60,000 = 30
					// minutes, shown as "2h 30m".
					int hours = (int) (timeInFlight / 1000 / 3600);
					int minutes = (int) ((timeInFlight - (3600 * hours * 1000)) / 1000 / 60);

					String time = hours + "h";
					if (minutes > 0)
						time += " " + minutes + "m";

					dutyReport += String.format("%td/%tb", cal, cal) + ": " + dutyCursor.getString(4) + " " + dutyCursor.getString(2) + "-" + dutyCursor.getString(3) + " " + time + "\n";
				} while (dutyCursor.moveToNext());

				totalDays = dayCnt;
				int hours = (int) (((totalFlightTime / 1000) / 3600));
				int minutes = (int) ((totalFlightTime - (3600L * hours * 1000)) / 1000 / 60);
				String hourUnit = " hour" + (hours > 1 ? "s" : ""), totalTime = hours + hourUnit;
				if (minutes > 0)
					totalTime += " " + minutes + " minute" + (minutes > 1 ? "s" : "");

				rptContent = dutyReport + 

				"Total Days: " + totalDays + "\n" + (totalDestinations > 0 ? "Total Destinations: " + totalDestinations + "\n" : "") + "Total Time: " + totalTime + "\n" + "Flight time earnings based on your rate (" + hourlyRate + "/hour): " + String.format("%.2f", ((double) (totalFlightTime / 1000) / 3600) * hourlyRate);
			}
			if (dutyCursor != null && !dutyCursor.isClosed())
				dutyCursor.close();
		} else if (reportType == TYPE_DUTY_TIME) {
			float hourlyRate = Float.parseFloat(prefs.getString("hourlyRate", "20"));
			// Same filter as the flight report, except that starred activities are not excluded
			// and a non-zero duty_time replaces flight_time as the fallback test.
			sql = "SELECT dep_timestamp, arr_timestamp, sector_fm, sector_to, duty_start_timestamp, duty_time, activity FROM roster WHERE (duty_start_timestamp BETWEEN ? AND ?) AND sector_to != '' AND arr_timestamp > 0 AND (sector_to != sector_fm OR activity LIKE ? || '%' OR (duty_time != '' AND duty_time != '00:00') ) ";
			sql = sql + " ORDER BY dep_timestamp ASC";

			dutyCursor = db.queryFirst(sql, new String[] { "" + fromCal.getTimeInMillis(), "" + toCal.getTimeInMillis(), airlineCode });
			Calendar cal = Calendar.getInstance();
			if (dutyCursor == null) {
				rptContent = "No fly duties found during the selected dates.";
			} else {
				long totalDutyTime = 0, dutyTime;
				int totalDays = 0, dayCnt = 0, totalDestinations = 0;
				String prevDate = "", dutyReport = "";

				do {
					cal = Calendar.getInstance();
					cal.setTimeInMillis(dutyCursor.getLong(0));
					// duty_time is stored as "H:MM" text, not as a timestamp difference.
					String dutyTimeStr = dutyCursor.getString(5);
					dutyTime = 0;
					if (dutyTimeStr.contains(":")) {
						// For example, "10:45" gives 645 minutes, or 38,700,000 ms.
						int hours = Integer.parseInt(dutyTimeStr.split(":")[0]), mins = Integer.parseInt(dutyTimeStr.split(":")[1]);
						int totalMins = hours * 60 + mins;
						dutyTime = (totalMins * 60) * 1000;
					} else
						continue;
					if (!prevDate.equalsIgnoreCase(String.format("%td/%tb/%tY", cal, cal, cal))) {
						dayCnt++;
						prevDate = String.format("%td/%tb/%tY", cal, cal, cal);
					}

					if (myBase != null && !myBase.equals("") && !myBase.equalsIgnoreCase(dutyCursor.getString(3)))
						totalDestinations++;

					totalDutyTime += dutyTime;
					dutyReport += String.format("%td/%tb", cal, cal) + ": " + dutyCursor.getString(6) + " " + dutyCursor.getString(2) + "-" + dutyCursor.getString(3) + " " + dutyTimeStr + "\n";

				} while (dutyCursor.moveToNext());
				totalDays = dayCnt;
				int hours = (int) (((totalDutyTime / 1000) / 3600));
				int minutes = (int) ((totalDutyTime - (3600L * hours * 1000)) / 1000 / 60);
				String hourUnit = " hour" + (hours > 1 ? "s" : ""), totalTime = hours + hourUnit;
				if (minutes > 0)
					totalTime += " " + minutes + " minute" + (minutes > 1 ? "s" : "");
				rptContent = dutyReport + 

				"Total Days: " + totalDays + "\n" + (totalDestinations > 0 ? "Total Destinations: " + totalDestinations + "\n" : "") + "Total Time: " + totalTime + "\n" + "Duty time earnings based on your rate (" + hourlyRate + "/hour): " + String.format("%.2f", ((double) (totalDutyTime / 1000) / 3600) * hourlyRate);
			}
			if (dutyCursor != null && !dutyCursor.isClosed())
				dutyCursor.close();
		} else if (reportType == TYPE_BAR_SALES) {
			DateFormat sqlFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			// bs_duty_date can hold either epoch milliseconds or yyyy-MM-dd text, so the range is
			// bound in both forms and either one can match.
			sql = "SELECT * FROM barsales WHERE ((bs_duty_date BETWEEN ? AND ?) OR (bs_duty_date BETWEEN ? AND ?)) AND (bs_amount>0 OR df_amount>0)  AND (bs_crew_cnt!='' AND bs_crew_cnt>0) ORDER BY bs_duty_date";
			dutyCursor = db.queryFirst(sql, new String[] { "" + fromCal.getTimeInMillis(), "" + toCal.getTimeInMillis(), sqlFmt.format(fromCal.getTime()), sqlFmt.format(toCal.getTime()) });

			if (dutyCursor == null)
				rptContent = "No Sales found during the selected dates.";
			else {
				Calendar cal;
				int totalDays = 0, dayCount = 0, paxCount = 0;
				float barSalesTotal = 0, crewIncentive = 0;
				String dayReport = "", prevDate = "";
				String flightNo, barSalesAmt, dfSalesAmt;
				// Commission percentages are string preferences, with defaults of 10 for bar sales
				// and 5 for duty-free sales.
				float barSalesPrcnt = Float.parseFloat(prefs.getString("barSalesCmsnRate", "10")), dfSalesPrcnt = Float.parseFloat(prefs.getString("dfSalesCmsnRate", "5"));
				do {

					cal = Calendar.getInstance();
					String bsDate = dutyCursor.getString(dutyCursor.getColumnIndexOrThrow("bs_duty_date"));
					// A dash means the date is stored as yyyy-MM-dd text, which is parsed into
					// midnight of that day; otherwise the column holds epoch milliseconds.
					if (bsDate.contains("-")) {
						cal.set(Calendar.YEAR, Integer.parseInt(bsDate.split("-")[0]));
						cal.set(Calendar.MONTH, Integer.parseInt(bsDate.split("-")[1]) - 1);
						cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(bsDate.split("-")[2]));
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
					} else
						cal.setTimeInMillis(dutyCursor.getLong(dutyCursor.getColumnIndexOrThrow("bs_duty_date")));
					flightNo = dutyCursor.getString(dutyCursor.getColumnIndexOrThrow("bs_flight_number"));
					barSalesAmt = dutyCursor.getString(dutyCursor.getColumnIndexOrThrow("bs_amount"));
					dfSalesAmt = dutyCursor.getString(dutyCursor.getColumnIndexOrThrow("df_amount"));
					int crewCount = dutyCursor.getInt(dutyCursor.getColumnIndexOrThrow("bs_crew_cnt"));
					int passCnt = dutyCursor.getInt(dutyCursor.getColumnIndexOrThrow("bs_passenger_cnt"));
					// Empty or null amounts become "0" so that Float.valueOf below can parse them.
					barSalesAmt = barSalesAmt == null || barSalesAmt.equals("") ? "0" : barSalesAmt;
					dfSalesAmt = dfSalesAmt == null || dfSalesAmt.equals("") ? "0" : dfSalesAmt;
					// A crew count of zero falls back to 4, so the commission below is split four
					// ways and never divided by zero.
					if (crewCount == 0)
						crewCount = 4;
					paxCount += passCnt;
					Float total = Float.valueOf(barSalesAmt) + Float.valueOf(dfSalesAmt);
					dayReport += String.format("%td/%tb/%tY", cal, cal, cal) + " " + flightNo + ": " + String.format("%.2f", total) + (passCnt > 0 ? " / " + passCnt : "") + "\n";

					if (!prevDate.equalsIgnoreCase(String.format("%td/%tb/%tY", cal, cal, cal))) {
						dayCount++;
						prevDate = String.format("%td/%tb/%tY", cal, cal, cal);
					}

					barSalesTotal += total;
					// Each sale's commission is shared among the crew; for example, bar 200 at 10%
					// and duty-free 100 at 5% with 4 crew gives 200·0.10/4 + 100·0.05/4 = 5 + 1.25
					// = 6.25.
					crewIncentive += ((Float.valueOf(barSalesAmt) * barSalesPrcnt / 100) / crewCount) + ((Float.valueOf(dfSalesAmt) * dfSalesPrcnt / 100) / crewCount);

				} while (dutyCursor.moveToNext());

				totalDays = dayCount;
				rptContent = dayReport + 

				"Total Day: " + totalDays + "\n" + "Total Sales: " + String.format("%.2f", barSalesTotal) + "\n" + "Total Commission: " + String.format("%.2f", crewIncentive);
				// Average spending is shown only when some rows carried a passenger count, which
				// keeps the division away from zero.
				if (paxCount > 0)
					rptContent += "\n" + "Average Spending: " + String.format("%.2f", (barSalesTotal / paxCount));
			}
			if (dutyCursor != null && !dutyCursor.isClosed())
				dutyCursor.close();
		} else if (reportType == TYPE_PASSENGER_SPENDING) {
			DateFormat sqlFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			// Same query as the bar-sales report, but it requires a positive passenger count
			// instead of a crew count.
			sql = "SELECT * FROM barsales WHERE ((bs_duty_date BETWEEN ? AND ?) OR (bs_duty_date BETWEEN ? AND ?)) AND (bs_amount>0 OR df_amount>0) AND (bs_passenger_cnt!='' AND bs_passenger_cnt>0) ORDER BY bs_duty_date";
			dutyCursor = db.queryFirst(sql, new String[] { "" + fromCal.getTimeInMillis(), "" + toCal.getTimeInMillis(), sqlFmt.format(fromCal.getTime()), sqlFmt.format(toCal.getTime()) });
			if (dutyCursor == null)
				rptContent = "Passenger spending data not found during the selected dates.";
			else {
				Calendar cal;
				int paxCount = 0;
				float barSalesTotal = 0;
				// month is the group being added up; nextMonth is the month of the current row.
				String monthReport = "", month = "", nextMonth = "";
				String barSalesAmt, dfSalesAmt;
				do {
					cal = Calendar.getInstance();
					String bsDate = dutyCursor.getString(dutyCursor.getColumnIndexOrThrow("bs_duty_date"));

					if (bsDate.contains("-")) {
						cal.set(Calendar.YEAR, Integer.parseInt(bsDate.split("-")[0]));
						cal.set(Calendar.MONTH, Integer.parseInt(bsDate.split("-")[1]) - 1);
						cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(bsDate.split("-")[2]));
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
					} else
						cal.setTimeInMillis(dutyCursor.getLong(dutyCursor.getColumnIndexOrThrow("bs_duty_date")));
					// Groups are keyed by English "MMM yyyy" labels, so the rows of one month fall
					// together as long as the rows come in date order.
					DateFormat sdf = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);
					nextMonth = sdf.format(cal.getTime());
					barSalesAmt = dutyCursor.getString(dutyCursor.getColumnIndexOrThrow("bs_amount"));
					dfSalesAmt = dutyCursor.getString(dutyCursor.getColumnIndexOrThrow("df_amount"));

					int passCnt = dutyCursor.getInt(dutyCursor.getColumnIndexOrThrow("bs_passenger_cnt"));
					barSalesAmt = barSalesAmt == null || barSalesAmt.equals("") ? "0" : barSalesAmt;
					dfSalesAmt = dfSalesAmt == null || dfSalesAmt.equals("") ? "0" : dfSalesAmt;
					// A row in the same month adds to the running sums. A new month first writes
					// the finished month's line, for example 500 spent by 50 passengers giving
					// "10.00", and then starts fresh sums from this row.
					if (nextMonth.equalsIgnoreCase(month)) {
						barSalesTotal += Float.valueOf(barSalesAmt) + Float.valueOf(dfSalesAmt);
						paxCount += passCnt;
					} else {
						// The first row sees an empty month, so no line is written before any
						// group exists.
						if (!month.equals("") && (barSalesTotal > 0 && paxCount > 0))
							monthReport += month + ": " + (String.format("%.2f", paxCount == 0 ? 0 : (barSalesTotal / paxCount))) + "\n";

						barSalesTotal = Float.valueOf(barSalesAmt) + Float.valueOf(dfSalesAmt);
						paxCount = passCnt;
						month = nextMonth;
					}

				} while (dutyCursor.moveToNext());

				// The last month is never closed out inside the loop, so its average is added
				// here.
				rptContent = monthReport + month + ": " + (String.format("%.2f", paxCount == 0 ? 0 : (barSalesTotal / paxCount)));
			}

			if (dutyCursor != null && !dutyCursor.isClosed())
				dutyCursor.close();
		}
		// This is a separate if rather than an else-if, but type 4 matches none of the branches
		// above, so exactly one report runs.
		if (reportType == TYPE_GROUND_DUTY) {
			float hourlyRate = Float.parseFloat(prefs.getString("hourlyRate", "20"));
			// Ground duties are rows that start and end at the base airport, with duty_time not
			// empty, "00:00" or "23:59"; the base is bound as the third parameter.
			sql = "SELECT dep_timestamp, arr_timestamp, sector_fm, sector_to, duty_start_timestamp, duty_time, activity FROM roster WHERE (duty_start_timestamp BETWEEN ? AND ?) AND duty_time NOT IN ('', '00:00', '23:59') AND (sector_to = ? AND sector_to = sector_fm) AND arr_timestamp > 0 ";
			sql = sql + " ORDER BY dep_timestamp ASC";

			dutyCursor = db.queryFirst(sql, new String[] { "" + fromCal.getTimeInMillis(), "" + toCal.getTimeInMillis(), String.valueOf(myBase) });
			Calendar cal = Calendar.getInstance();
			if (dutyCursor == null) {
				rptContent = "No ground duties found during the selected dates.";
			} else {
				long totalDutyTime = 0, dutyTime;
				int dayCnt = 0;
				String prevDate = "", dutyReport = "";

				do {
					cal = Calendar.getInstance();
					cal.setTimeInMillis(dutyCursor.getLong(0));
					String dutyTimeStr = dutyCursor.getString(5);
					dutyTime = 0;
					if (dutyTimeStr.contains(":")) {
						int hours = Integer.parseInt(dutyTimeStr.split(":")[0]), mins = Integer.parseInt(dutyTimeStr.split(":")[1]);
						int totalMins = hours * 60 + mins;
						dutyTime = (totalMins * 60) * 1000;
					} else
						continue;
					if (!prevDate.equalsIgnoreCase(String.format("%td/%tb/%tY", cal, cal, cal))) {
						dayCnt++;
						prevDate = String.format("%td/%tb/%tY", cal, cal, cal);
					}

					totalDutyTime += dutyTime;
					// Unlike the flight and duty reports, sectors are left out because both ends
					// are the base, and no destinations are counted.
					dutyReport += String.format("%td/%tb", cal, cal) + ": " + dutyCursor.getString(6) + " " + dutyTimeStr + "\n";

				} while (dutyCursor.moveToNext());
				int hours = (int) (((totalDutyTime / 1000) / 3600));
				int minutes = (int) ((totalDutyTime - (3600L * hours * 1000)) / 1000 / 60);
				String hourUnit = " hour" + (hours > 1 ? "s" : ""), totalTime = hours + hourUnit;
				if (minutes > 0)
					totalTime += " " + minutes + " minute" + (minutes > 1 ? "s" : "");
				rptContent = dutyReport + 

				"Total Days: " + dayCnt + "\n" + "Total Time: " + totalTime + "\n" + "Duty time earnings based on your rate (" + hourlyRate + "/hour): " + String.format("%.2f", ((double) (totalDutyTime / 1000) / 3600) * hourlyRate);
			}
			if (dutyCursor != null && !dutyCursor.isClosed())
				dutyCursor.close();
		}
		// The trim removes the trailing newline left by the per-row lines.
		reportContent.setText(rptContent.trim());
	}

	public void openDutyLogFolder() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Asks for content from the CrewGarviTra folder under the app's external files directory,
		// offering a chooser so that the user can pick an app to browse it.
		intent.setDataAndType(Uri.parse(RMApplication.externalFilesDir.getAbsolutePath() + "/CrewGarviTra"), "file/*");
		startActivity(Intent.createChooser(intent, "Open duty log folder"));
	}
}
