/*
 * Shows the stored weather for one roster entry's arrival or departure port, and lets the user
 * refresh it from a web service. When the view is created, loadWeather picks a roster row, either
 * by id or the first duty starting no earlier than an hour ago. showWeather then reads that row's
 * port code and sector timestamp and turns the port's stored weather rows into daily forecast
 * lines plus a block of METAR/TAF/NOTAM text. The menu either switches sectorType and reloads from
 * the database, or starts FetchWeatherTask. That task runs the static fetchWeather off the main
 * thread with the port and timestamp that showWeather last set, then reloads and refreshes the
 * widgets.
 */
package com.garvitra.android.GarviTra.Activity.Fragment;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.Utility.RosterHelper;
import com.garvitra.android.GarviTra.Utility.HttpRequest;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;
import com.garvitra.android.GarviTra.Widget.RMDutyInfoWidgetProvider;
import com.garvitra.android.GarviTra.Widget.RMDutyListWidgetProvider;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherForecastFragment extends Fragment {

    /**
     * Comes from the "mRowId" argument, and showWeather overwrites it with the id of the row it
     * shows; null or 0 makes loadWeather fall back to the next duty.
     */
    private Long rowId;
    /**
     * Opened in onCreate and shared with FetchWeatherTask, which passes it to fetchWeather on a
     * background thread.
     */
    private RosterDatabaseAdapter database;
    /**
     * Application context, used for preferences, the database, toasts and widget updates.
     */
    private Context context;

    private TextView titleView;
    private TextView weatherView;
    /**
     * Only "SECTOR_FM" (any case) selects the departure port; every other value, including this
     * default, selects arrival.
     */
    private String sectorType = "SECTOR_TO";

    /**
     * Both are set by showWeather and copied by FetchWeatherTask when it is created.
     */
    private String airportCode;
    private long sectorTimestamp;
    private final String CELSIUS_UNIT = "C";
    private final String FAHRENHEIT_UNIT = "F";

    public static WeatherForecastFragment newInstance(Long rowId) {
        WeatherForecastFragment f = new WeatherForecastFragment();

        Bundle args = new Bundle();
        args.putLong("mRowId", rowId);
        f.setArguments(args);

        return f;
    }

    /**
     * Consecutive ids 31, 32 and 33; onOptionsItemSelected switches on these values.
     */
    private static final int MENU_UPDATE_WEATHER = 31;
    private static final int MENU_ARR_PORT_WEATHER = MENU_UPDATE_WEATHER + 1;
    private static final int MENU_DEP_PORT_WEATHER = MENU_UPDATE_WEATHER + 2;

    /**
     * Null until the menu is created, so showing or hiding progress before then does nothing.
     */
    private MenuItem refreshItem = null;

    /**
     * Replaces the refresh icon with an indeterminate progress view while a fetch runs.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.indeterminate_progress_action);
        }
    }

    private void setRefreshItem(MenuItem item) {
        this.refreshItem = item;
    }

    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            // Clearing the action view brings back the plain refresh icon.
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
            // Without this, onCreateOptionsMenu is not called for this fragment.
            setHasOptionsMenu(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            this.context = getActivity().getApplicationContext();
            RosterHelper.applyTheme(this.context);

            super.onCreate(savedInstanceState);

            // Any exception in this block is only printed, so rowId and database can stay unset.
            rowId = getArguments().getLong("mRowId");

            database = new RosterDatabaseAdapter(this.context);
            database.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showWeather(Cursor c) {
        // The cursor must already sit on a roster row, because its columns are read without moving
        // it.
        getActivity().startManagingCursor(c);

        // Kept so that later reloads and the saved state refer to the row actually shown.
        rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
        String activity = c.getString(c.getColumnIndexOrThrow("activity"));
        if (!activity.equals(""))
            getActivity().setTitle(activity);

        String weathers = "";

        if (this.sectorType != null && this.sectorType.equalsIgnoreCase("SECTOR_FM")) {
            this.airportCode = c.getString(c.getColumnIndex("sector_fm"));
            this.sectorTimestamp = c.getLong(c.getColumnIndex("dep_timestamp"));

            titleView.setText("DEPARTURE PORT " + getString(R.string.weather_forecasts).toUpperCase());
        } else {
            this.airportCode = c.getString(c.getColumnIndex("sector_to"));
            this.sectorTimestamp = c.getLong(c.getColumnIndex("arr_timestamp"));

            titleView.setText("ARRIVAL PORT " + getString(R.string.weather_forecasts).toUpperCase());
        }

        // The do/while reads the current row before moveToNext, so this cursor has to come back
        // positioned on a first row.
        Cursor cWeather = this.database.getWeatherForPort(this.airportCode);
        if (cWeather != null) {
            getActivity().startManagingCursor(cWeather);

            // Defaults to Celsius; only the exact value "F" selects the _f columns.
            String user_temp_unit = PreferenceManager.getDefaultSharedPreferences(this.context).getString("tempUnit", CELSIUS_UNIT);

            Calendar calendar = Calendar.getInstance();
            String fcastStr = "";
            String condStr = "";
            do {
                // Rows tagged METAR, TAF or NOTAM in cond_icon hold aviation text; every other row
                // is a daily forecast.
                if (cWeather.getString(cWeather.getColumnIndexOrThrow("cond_icon")).equalsIgnoreCase("METAR") || cWeather.getString(cWeather.getColumnIndexOrThrow("cond_icon")).equalsIgnoreCase("TAF") || cWeather.getString(cWeather.getColumnIndexOrThrow("cond_icon")).equalsIgnoreCase("NOTAM")) {
                    condStr += "\n[" + cWeather.getString(cWeather.getColumnIndexOrThrow("cond_icon")) + "]:";
                    condStr += "\n" + cWeather.getString(cWeather.getColumnIndexOrThrow("condition")) + "\n";
                } else {

                    calendar.setTimeInMillis(cWeather.getLong(cWeather.getColumnIndexOrThrow("forecast_date_timestamp")));
                    // The high value is stored with its unit suffix and the low without one, so a
                    // row with low 12, high "18C" and condition "Sunny" prints as "05/Mar: 12 ~
                    // 18C Sunny" (month name depends on locale).
                    fcastStr += String.format("%td/%tb", calendar, calendar) + ": " + cWeather.getInt(cWeather.getColumnIndexOrThrow((user_temp_unit.equals(FAHRENHEIT_UNIT)) ? "lo_temp_f" : "lo_temp_c")) + " ~ " + cWeather.getString(cWeather.getColumnIndexOrThrow((user_temp_unit.equals(FAHRENHEIT_UNIT)) ? "hi_temp_f" : "hi_temp_c")) + " " + cWeather.getString(cWeather.getColumnIndexOrThrow("condition")) + "\n";
                }

            } while (cWeather.moveToNext());

            // The port header is added only when at least one forecast line exists.
            if (!fcastStr.trim().equals("")) {
                fcastStr = this.airportCode + " " + this.getText(R.string.weather_forecasts) + ":\n" + fcastStr;
            }

            if (!condStr.equals("")) {
                // The aviation block follows the forecasts, or stands alone when there are none.
                fcastStr += "\nMOTAR/TAF/NOTAM at Airport " + this.airportCode + ":" + condStr;
            }

            weathers = fcastStr;
        }

        // With no weather cursor, the text is cleared to an empty string.
        weatherView.setText(weathers);
    }

    public void loadWeather() {
        Cursor c;
        // An id of 0 is treated the same as no id.
        if (this.rowId != null && this.rowId != 0) {
            c = this.database.getRosterById(this.rowId);
        } else {
            // first duty starting no earlier than one hour ago
            String sql = "SELECT * FROM roster WHERE duty_start_timestamp>=? ORDER BY duty_start_timestamp ASC LIMIT 1";
            // 3600000 ms is one hour, so a duty that started 30 minutes ago still qualifies; the
            // cutoff is passed as a string argument.
            c = this.database.queryFirst(sql, new String[]{(System.currentTimeMillis() - 3600000) + ""});
        }

        // With no matching row, the title and text are left as they were.
        if (c != null) {
            showWeather(c);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Refresh always sits in the action bar; the two port switches go to the overflow menu.
        MenuItem refreshItem = menu.add(0, MENU_UPDATE_WEATHER, 0, R.string.update_weather);
        refreshItem.setIcon(R.drawable.navigation_refresh);
        refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        setRefreshItem(menu.findItem(MENU_UPDATE_WEATHER));

        menu.add(0, MENU_ARR_PORT_WEATHER, 0, R.string.arr_port_weather).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, MENU_DEP_PORT_WEATHER, 0, R.string.dep_port_weather).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.duty_detail_weather_fragment, container, false);
        titleView = view.findViewById(R.id.tvWeatherTitle);
        weatherView = view.findViewById(R.id.tvWeathers);


        // Loading runs only after both text views are found, because showWeather writes to them.
        this.loadWeather();
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case MENU_UPDATE_WEATHER:
                // A new task is created for each tap because an AsyncTask instance can run only
                // once.
                new FetchWeatherTask().execute();
                return true;
            case MENU_ARR_PORT_WEATHER:
                // Switching ports only rereads the database; no network request is made.
                this.sectorType = "SECTOR_TO";
                this.loadWeather();
                return true;
            case MENU_DEP_PORT_WEATHER:
                this.sectorType = "SECTOR_FM";
                this.loadWeather();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("_id", rowId);
    }

    /**
     * Downloads the forecasts for one port and replaces that port's stored weather rows; used by
     * the refresh item's task and by WeatherForecastJob. Returns false when the download or its
     * reading failed.
     */
    public static boolean fetchWeather(Context context, RosterDatabaseAdapter database, String airportCode, long sectorTimestamp) {
            // The port code is appended to the path as given.
            String service_url = "https://api.crewapp.example/v1/weather/fetch/" + airportCode;

            try {

                HttpRequest request = new HttpRequest(service_url);
                request.setMethod(HttpRequest.HttpMethod.GET);
                // If the body cannot be parsed, the exception goes to the catch before anything is
                // deleted.
                JSONObject respObj = new JSONObject(request.execute());

                // Existing rows for the port are removed once a response has been read. A request
                // that fails leaves the port's stored weather as it was.
                database.deleteWeatherWhere("port_iata=?", new String[]{airportCode});

                System.out.println(respObj);

                JSONObject weatherObj = respObj.optJSONObject("weathers");
                if (weatherObj != null) {

                    JSONArray fcastArr = weatherObj.optJSONArray("forecastday");
                    for (int i = 0; i < fcastArr.length(); i++) {
                        JSONObject fcastObj = fcastArr.optJSONObject(i);

                        if (fcastObj != null) {
                            String fDate = fcastObj.optString("date").trim();
                            // The date text is split on dashes into year, month and day; the month
                            // is reduced by one because Calendar months start at 0. The result is
                            // local midnight in the default time zone.
                            String[] tmpSplits = fDate.split("-");
                            GregorianCalendar tmpCalendar = new GregorianCalendar(Integer.parseInt(tmpSplits[0]), Integer.parseInt(tmpSplits[1]) - 1, Integer.parseInt(tmpSplits[2]));
                            long tsMills = tmpCalendar.getTimeInMillis();

                            JSONObject dayObj = fcastObj.optJSONObject("day");

                            // Values are parsed as floats and rounded, so 17.5 becomes 18 and -0.5
                            // becomes 0.
                            int lo_temp_c = Math.round(Float.parseFloat(dayObj.optString("mintemp_c").trim()));
                            int hi_temp_c = Math.round(Float.parseFloat(dayObj.optString("maxtemp_c").trim()));
                            int lo_temp_f = Math.round(Float.parseFloat(dayObj.optString("mintemp_f").trim()));
                            int hi_temp_f = Math.round(Float.parseFloat(dayObj.optString("maxtemp_f").trim()));

                            JSONObject dayCondObj = dayObj.optJSONObject("condition");
                            String condition = dayCondObj.optString("text").trim();
                            String cond_icon = dayCondObj.optString("icon").trim();

                            // Only the highs carry a unit suffix, which showWeather prints as it
                            // is.
                            database.insertWeather(airportCode, tsMills,
                                    lo_temp_c + "", hi_temp_c + "C", lo_temp_f + "", hi_temp_f + "F", condition, cond_icon);
                        }
                    }
                }

                //check for MOTAR/TAF/NOTAM

                boolean enableAviationWeather = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("awEnabled", true);

                if (enableAviationWeather) {
                    JSONObject wthrObj = respObj.optJSONObject("metar_taf");
                    // METAR and TAF are stored only when the block has no error text. They are
                    // stamped with the sector timestamp rather than a forecast date.
                    if (wthrObj != null && wthrObj.optString("error").trim().equals("")) {
                        String metar = wthrObj.optString("metar").trim();
                        String taf = wthrObj.optString("taf").trim();

                        database.insertWeather(airportCode, sectorTimestamp, "", "", "", "", metar, "METAR");
                        database.insertWeather(airportCode, sectorTimestamp, "", "", "", "", taf, "TAF");
                    }

                    String notam = respObj.optString("notam").trim();
                    // Whenever aviation weather is on, a NOTAM row is written, even with empty
                    // text.
                    database.insertWeather(airportCode, sectorTimestamp, "", "", "", "", notam, "NOTAM");

                }
                return true;


            } catch (Throwable t) {
                // Any exception or error ends here. A failure after the delete leaves only the
                // rows inserted so far.
                return false;
            }
    }

    private class FetchWeatherTask extends AsyncTask<Void, Integer, String> {
        // The port shown when refresh was tapped; a port switch from the menu meanwhile doesn't change it.
        private final String airportCode = WeatherForecastFragment.this.airportCode;
        /**
         * These fields are copied on the main thread when the task is created.
         */
        private final long sectorTimestamp = WeatherForecastFragment.this.sectorTimestamp;

        @Override
        protected String doInBackground(Void... params) {

            // The string tells whether the fetch succeeded; the reload and the toast always follow.
            return fetchWeather(context, database, airportCode, sectorTimestamp) ? "RetrieveWeatherForecastsTask Completed" : "RetrieveWeatherForecastsTask Failed";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Reloads so the view reflects whatever rows were written, unless the screen was left.
            if (isAdded()) loadWeather();

            // Widget updates run on their own thread so they do not block the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    RMDutyInfoWidgetProvider.startUpdateService(context, AppWidgetManager.getInstance(context));
                    RMDutyListWidgetProvider.refreshWidgets(context, AppWidgetManager.getInstance(context));
                }
            }).start();

            // The toast text depends only on the suffix of the result string.
            Toast.makeText(WeatherForecastFragment.this.context, result.endsWith("Completed") ? "Weather forecastings updated" : "Weather forecastings not updated", Toast.LENGTH_SHORT).show();

            hideRefreshProgress();

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the spinner appears immediately.
            showRefreshProgress();
        }
    }

}
