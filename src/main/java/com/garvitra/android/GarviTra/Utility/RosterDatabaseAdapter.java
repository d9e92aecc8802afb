/*
 * Wraps one SQLite database holding roster duties, their notifications, weather forecasts, bar
 * sales, layovers and airport data, and gives the rest of the app insert, update, delete and query
 * calls over it. A caller builds the adapter and calls open(), which constructs the inner helper.
 * The helper's constructor sets the shared static file paths. When the stored schema version
 * differs from DB_VERSION or the airport table is missing, it deletes the database file and
 * rebuilds it from a bundled asset plus the backup files under RMApplication.externalFilesDir. The
 * data methods then run on the connection open() stored, until closeAll() releases it.
 */
package com.garvitra.android.GarviTra.Utility;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.garvitra.android.GarviTra.RMApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Each instance keeps its own helper and connection. Only the static path fields are shared
 * between instances, and any helper construction overwrites them.
 */
public class RosterDatabaseAdapter {
    /**
     * Every TEXT column is NOT NULL with an empty-string default, so an insert that leaves out a
     * text field stores '' rather than NULL; the timestamp, created_at and modified_at columns are
     * NUMERIC and may be NULL. This string is run both when the database is rebuilt and when
     * restoreBackup recreates the duty tables, so its column order is the order that the
     * positional VALUES lists in the backup file must follow.
     */
    private static final String CREATE_ROSTER_TABLE = "CREATE TABLE roster ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, duty_start_date TEXT NOT NULL DEFAULT '', "
            + "duty_start_time TEXT NOT NULL DEFAULT '', "
            + "sector_fm TEXT NOT NULL DEFAULT '', "
            + "sector_to TEXT NOT NULL DEFAULT '', "
            + "dep_time TEXT NOT NULL DEFAULT '', "
            + "arr_time TEXT NOT NULL DEFAULT '', "
            + "activity TEXT NOT NULL DEFAULT '', "
            + "pickup_time TEXT NOT NULL DEFAULT '', "
            + "notes TEXT NOT NULL DEFAULT '', "
            + "destination TEXT NOT NULL DEFAULT '', "
            + "duty_start_timestamp NUMERIC, "
            + "dep_timestamp NUMERIC, "
            + "arr_timestamp NUMERIC, "
            + "pickup_timestamp NUMERIC, "
            + "duty_wording TEXT NOT NULL DEFAULT '', "
            + "timezone_id_fm TEXT NOT NULL DEFAULT '', "
            + "timezone_id_to TEXT NOT NULL DEFAULT '',"
            + "flight_time TEXT NOT NULL DEFAULT '',"
            + "duty_time TEXT NOT NULL DEFAULT '',"
            + "status TEXT NOT NULL DEFAULT '',"
            + "created_by TEXT NOT NULL DEFAULT '',"
            + "created_at NUMERIC,"
            + "modified_at NUMERIC);";

    /**
     * Rows are looked up by port_iata and ordered by forecast_date_timestamp in getWeatherForPort,
     * which the two weather indexes built in copyAirportDatabase cover.
     */
    private static final String CREATE_WEATHER_TABLE = "CREATE TABLE weather ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, port_iata TEXT NOT NULL DEFAULT '', "
            + "forecast_date_timestamp NUMERIC, "
            + "lo_temp_c TEXT NOT NULL DEFAULT '', "
            + "hi_temp_c TEXT NOT NULL DEFAULT '', "
            + "lo_temp_f TEXT NOT NULL DEFAULT '', "
            + "hi_temp_f TEXT NOT NULL DEFAULT '', "
            + "condition TEXT NOT NULL DEFAULT '', "
            + "cond_icon TEXT NOT NULL DEFAULT '');";
    /**
     * nid_roster points at a roster _id without a foreign key, so deleteRosterById removes the
     * matching rows itself. notif_timestamp, notif_enabled and nid_roster have no default and must
     * be supplied on insert.
     */
    private static final String CREATE_NOTIF_TABLE = "CREATE TABLE notif ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
            + "nid_roster INTEGER NOT NULL, "
            + "notif_type TEXT NOT NULL DEFAULT '', "
            + "notif_timestamp NUMERIC NOT NULL, "
            + "notif_enabled INTEGER NOT NULL, "
            + "notif_note TEXT NOT NULL DEFAULT '', "
            + "notif_title TEXT NOT NULL DEFAULT '', "
            + "notif_msg TEXT NOT NULL DEFAULT '');";
    /**
     * Left out of an insert, bs_crew_cnt falls back to 4 and both amounts to 0. bs_passenger_cnt
     * has no default, so an insert without it fails the NOT NULL constraint.
     */
    private static final String CREATE_BARSALES_TABLE = "CREATE TABLE barsales ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, bs_duty_date TEXT NOT NULL DEFAULT '', "
            + "bs_flight_number TEXT NOT NULL DEFAULT '', "
            + "bs_amount NUMERIC NOT NULL DEFAULT 0, "
            + "df_amount NUMERIC NOT NULL DEFAULT 0, "
            + "bs_crew_cnt INTEGER NOT NULL DEFAULT 4, "
            + "bs_passenger_cnt INTEGER NOT NULL);";
    /**
     * copyAirportDatabase creates only the other five tables, so the airport table found
     * afterwards comes from the copied asset file. checkDatabaseVersion deletes and rebuilds any
     * database that lacks it.
     */
    private static final String CREATE_AIRPORT_TABLE = "CREATE TABLE airport ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, iata_code TEXT, "
            + "icao_code TEXT, name TEXT, city TEXT, city_phcode TEXT, "
            + "country TEXT, country_abbr TEXT, country_phcode TEXT, "
            + "longitude TEXT, latitude TEXT, altitude TEXT, "
            + "utc_offset TEXT, dst TEXT, timezone TEXT);";
    /**
     * Left out of an insert, lo_hotel stores '' and both interval columns store -1.
     * restoreLayoverBackup fills this table from its own backup file.
     */
    private static final String CREATE_LAYOVER_TABLE = "CREATE TABLE layover ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, lo_port TEXT NOT NULL DEFAULT '', "
            + "lo_hotel TEXT NOT NULL DEFAULT '', "
            + "lo_briefing_time_interval NUMERIC NOT NULL DEFAULT -1, "
            + "lo_pickup_time_interval NUMERIC NOT NULL DEFAULT -1 "
            + ");";
    private static final String LOG_TAG = "RosterDbAdapter";
    private static final String AIRPORT_DB_ASSET = "airdb";
    private static final String AIRPORT_PREFIX = "ap";
    /**
     * Compared with the integer saved under RM_DATABASE_VERSION in the default shared preferences,
     * and also passed to SQLiteOpenHelper. Raising it makes the next helper construction delete
     * the database file and rebuild it from the asset and the backup files.
     */
    private static final int DB_VERSION = 19;
    /**
     * These three paths get their real values only in the RosterDatabaseHelper constructor, so any
     * code reading them relies on a helper having been built first, normally through open().
     */
    private static String DB_PATH = "";
    private static String ROSTER_BACKUP_PATH = "";
    private static String LAYOVER_BACKUP_PATH = "";

    /**
     * Used both for Context.getDatabasePath and for SQLiteOpenHelper, so the version check and the
     * helper address the same file.
     */
    public final static String DB_NAME = "roster_minder";
    public final static String ROSTER_TABLE = "roster";
    /**
     * The roster column names below must match CREATE_ROSTER_TABLE. Renaming one side only would
     * make the queries and ContentValues in this class refer to a column that does not exist.
     */
    public final static String ROSTER_ID = "_id";
    public final static String DUTY_START_DATE = "duty_start_date";
    public final static String DUTY_START_TIME = "duty_start_time";
    public final static String SECTOR_FM = "sector_fm";
    public final static String SECTOR_TO = "sector_to";
    public final static String DEP_TIME = "dep_time";
    public final static String ARR_TIME = "arr_time";
    public final static String PICKUP_TIME = "pickup_time";
    public final static String ACTIVITY = "activity";
    public static final String AC_TYPE = "ac_type";
    public final static String NOTES = "notes";
    public final static String DESTINATION = "destination";
    public final static String DUTY_START_TIMESTAMP = "duty_start_timestamp";
    public final static String DEP_TIMESTAMP = "dep_timestamp";
    public final static String ARR_TIMESTAMP = "arr_timestamp";
    public final static String PICKUP_TIMESTAMP = "pickup_timestamp";
    public final static String DUTY_WORDING = "duty_wording";
    public final static String TIMEZONE_ID_FM = "timezone_id_fm";
    public final static String TIMEZONE_ID_TO = "timezone_id_to";
    public final static String FLIGHT_TIME = "flight_time";
    public final static String DUTY_TIME = "duty_time";
    public final static String STATUS = "status";
    public final static String CREATED_BY = "created_by";
    public final static String CREATED_AT = "created_at";
    public final static String MODIFIED_AT = "modified_at";

    public final static String WEATHER_TABLE = "weather";
    public final static String WEATHER_ID = "_id";
    public final static String WEATHER_PORT_IATA = "port_iata";
    public final static String FORECAST_DATE_TIMESTAMP = "forecast_date_timestamp";
    public final static String LO_TEMP_C = "lo_temp_c";
    public final static String HI_TEMP_C = "hi_temp_c";
    public final static String LO_TEMP_F = "lo_temp_f";
    public final static String HI_TEMP_F = "hi_temp_f";
    public final static String CONDITION = "condition";
    public final static String COND_ICON = "cond_icon";

    public final static String NOTIF_TABLE = "notif";
    public final static String NOTIF_ID = "_id";
    public final static String NOTIF_ROSTER_ID = "nid_roster";
    public final static String NOTIF_TYPE = "notif_type";
    public final static String NOTIF_TIMESTAMP = "notif_timestamp";
    public final static String NOTIF_ENABLED = "notif_enabled";
    public final static String NOTIF_NOTE = "notif_note";
    public final static String NOTIF_TITLE = "notif_title";
    public final static String NOTIF_MSG = "notif_msg";

    public final static String BARSALES_TABLE = "barsales";
    public final static String BARSALES_ID = "_id";
    public final static String BARSALES_DUTY_DATE = "bs_duty_date";
    public final static String BARSALES_FLIGHT_NUMBER = "bs_flight_number";
    public final static String BS_AMOUNT = "bs_amount";
    public final static String DF_AMOUNT = "df_amount";
    public final static String BS_CREW_CNT = "bs_crew_cnt";
    public final static String BS_PASSENGER_CNT = "bs_passenger_cnt";

    public static final String AIRPORT_TABLE = "airport";
    public static final String AIRPORT_ID = "_id";
    public static final String AIRPORT_IATA_CODE = "iata_code";
    public static final String AIRPORT_ICAO_CODE = "icao_code";
    public static final String AIRPORT_NAME = "name";
    public static final String AIRPORT_CITY = "city";
    public static final String AIRPORT_CITY_PHCODE = "city_phcode";
    public static final String AIRPORT_COUNTRY = "country";
    public static final String AIRPORT_COUNTRY_ABBR = "country_abbr";
    public static final String AIRPORT_COUNTRY_PHCODE = "country_phcode";
    public static final String AIRPORT_UTC_OFFSET = "utc_offset";
    public static final String AIRPORT_DST = "dst";
    public static final String AIRPORT_TIMEZONE = "timezone";

    public static final String LAYOVER_TABLE = "layover";
    public static final String LAYOVER_ID = "_id";
    public static final String LAYOVER_PORT = "lo_port";
    public static final String LAYOVER_HOTEL = "lo_hotel";
    public static final String LO_BRIEFING_TIME_INTERVAL = "lo_briefing_time_interval";
    public static final String LO_PICKUP_TIME_INTERVAL = "lo_pickup_time_interval";

    private final Context context;
    /**
     * Replaced by every open() call and closed by closeAll().
     */
    private RosterDatabaseHelper helper;
    /**
     * Stays null until open() succeeds, so every instance data method requires open() to have been
     * called first.
     */
    private SQLiteDatabase database;

    /**
     * Only stores the context; no file or connection is touched until open().
     */
    public RosterDatabaseAdapter(Context c) {
        context = c;
    }

    //check if the database exists already
    private boolean databaseExists() {
        // Probes by trying a read-only open of DB_PATH. openDatabase throws SQLiteException when
        // the file cannot be opened, which leaves db null. A connection that does open is closed
        // at once, so the probe holds nothing afterwards.
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            //do nothing - database does not exist
        }

        if (db != null) {
            db.close();
        }

        return db != null;
    }//databaseExists

    /**
     * Doubles each single quote so the text can sit inside a single-quoted SQL literal; for
     * example it's becomes it''s.
     */
    public static String escapeQuotes(final CharSequence _text) {
        return _text.toString().replace("'", "''");
    }//escapeQuotes

    /**
     * Binds whereArgs to the ? placeholders and returns the cursor already on its first row. On an
     * empty result it closes the cursor and returns null. Callers own the returned cursor and must
     * close it; the MAX(_id) lookups in the insert methods rely on this.
     */
    public Cursor queryFirst(String sqlStatement, String[] whereArgs) {

        Cursor crs = database.rawQuery(sqlStatement, whereArgs);
        if (crs != null && !crs.isClosed() && crs.moveToFirst()) {
            return crs;
        } else {
            if (crs != null) {
                crs.close();
            }
            return null;
        }
    }

    /**
     * Reads every row, and each column through Cursor.getString in column order, so numbers come
     * back as text and SQL NULL as null. An empty result gives an empty outer list, and the cursor
     * is closed before returning.
     */
    public ArrayList<ArrayList<String>> queryAllRows(String sqlStatement, String[] whereArgs) {
        ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
        ArrayList<String> dataRow = new ArrayList<String>();

        Cursor crs = database.rawQuery(sqlStatement, whereArgs);
        if (crs.moveToFirst()) {
            do {
                dataRow = new ArrayList<String>();
                for (int c = 0; c < crs.getColumnCount(); c++) {
                    dataRow.add(crs.getString(c));
                }
                result.add(dataRow);
            } while (crs.moveToNext());
        }

        if (!crs.isClosed()) {
            crs.close();
        }

        return result;
    }

    /**
     * Returns true when at least one row changed and false when the where clause matched nothing.
     */
    public boolean updateTable(String table, ContentValues cv, String where, String[] whereArgs) {
        return database.update(table, cv, where, whereArgs) > 0;
    }

    /**
     * Overwrites the editable roster columns of the row whose _id equals id and returns the count
     * of changed rows, 0 when no such row exists. status, created_by and created_at are not in the
     * values, so they keep what is stored.
     */
    public int updateRoster(long id, String _dutyStartDate, String _dutyStartTime, String _startSector,
                            String _arrivalSector, String _depTime, String _arrTime,
                            String _pickupTime, String _dutyCode, String _notes, String _destination,
                            long _dutyStartTS, long _depTS, long _arrTS, long _pickupTS, String _dutyWording,
                            String _timezoneFm, String _timezoneTo, String _flightTime, String _dutyTime, long _modifiedAt) {
        ContentValues updateRow = new ContentValues();
        updateRow.put(DUTY_START_DATE, _dutyStartDate);
        updateRow.put(DUTY_START_TIME, _dutyStartTime);
        updateRow.put(SECTOR_FM, _startSector);
        updateRow.put(SECTOR_TO, _arrivalSector);
        updateRow.put(DEP_TIME, _depTime);
        updateRow.put(ARR_TIME, _arrTime);
        updateRow.put(PICKUP_TIME, _pickupTime);
        updateRow.put(ACTIVITY, _dutyCode);
        updateRow.put(NOTES, _notes);
        updateRow.put(DESTINATION, _destination);
        updateRow.put(DUTY_START_TIMESTAMP, _dutyStartTS);
        updateRow.put(DEP_TIMESTAMP, _depTS);
        updateRow.put(ARR_TIMESTAMP, _arrTS);
        updateRow.put(PICKUP_TIMESTAMP, _pickupTS);
        updateRow.put(DUTY_WORDING, _dutyWording);
        updateRow.put(TIMEZONE_ID_FM, _timezoneFm);
        updateRow.put(TIMEZONE_ID_TO, _timezoneTo);
        updateRow.put(FLIGHT_TIME, _flightTime);
        updateRow.put(DUTY_TIME, _dutyTime);
        updateRow.put(MODIFIED_AT, _modifiedAt);
        return database.update(ROSTER_TABLE, updateRow, ROSTER_ID + "=" + id, null);
    }

    /**
     * Applies cv to every roster row the clause matches, or to every row when sqlWhere is null,
     * and returns the number changed.
     */
    public int updateRosterWhere(ContentValues cv, String sqlWhere, String[] whereArgs) {
        return database.update(ROSTER_TABLE, cv, sqlWhere, whereArgs);
    }

    /**
     * Closes the connection and then the helper, and asks SQLite to free memory it can release.
     * open() must run again before any further data call.
     */
    public void closeAll() {
        if (database != null) {
            database.close();
        }
        if (helper != null) {
            helper.close();
        }
        SQLiteDatabase.releaseMemory();
    }

    /**
     * Inserts with an _id computed here instead of one SQLite assigns. Returns
     * SQLiteDatabase.insert's result: the new row id, or -1 on failure.
     */
    public long insertRoster(String _dutyStartDate, String _dutyStartTime, String _startSector,
                             String _arrivalSector, String _depTime, String _arrTime,
                             String _pickupTime, String _dutyCode, String _notes, String _destination,
                             long _dutyStartTS, long _depTS, long _arrTS, long _pickupTS, String _dutyWording,
                             String _timezoneFm, String _timezoneTo, String _flightTime, String _dutyTime, String _status,
                             String _createdBy, long _createdAt, long _modifiedAt) {

        //generate id
        long nextRosterId = 1;
        // On an empty table MAX yields one row holding NULL, which the cursor reads as 0, giving
        // id 1. With a current maximum of 41 the next id is 42.
        Cursor crs = queryFirst("SELECT MAX(" + ROSTER_ID + ") FROM " + ROSTER_TABLE, null);
        if (crs != null) {
            nextRosterId = crs.getLong(0) + 1;
            crs.close();
        }

        ContentValues newRow = new ContentValues();
        // An explicit value in an AUTOINCREMENT column also raises the sequence SQLite keeps for
        // the table, so any later automatically assigned id stays above it.
        newRow.put(ROSTER_ID, nextRosterId);
        newRow.put(DUTY_START_DATE, _dutyStartDate);
        newRow.put(DUTY_START_TIME, _dutyStartTime);
        newRow.put(SECTOR_FM, _startSector);
        newRow.put(SECTOR_TO, _arrivalSector);
        newRow.put(DEP_TIME, _depTime);
        newRow.put(ARR_TIME, _arrTime);
        newRow.put(PICKUP_TIME, _pickupTime);
        newRow.put(ACTIVITY, _dutyCode);
        newRow.put(NOTES, _notes);
        newRow.put(DESTINATION, _destination);
        newRow.put(DUTY_START_TIMESTAMP, _dutyStartTS);
        newRow.put(DEP_TIMESTAMP, _depTS);
        newRow.put(ARR_TIMESTAMP, _arrTS);
        newRow.put(PICKUP_TIMESTAMP, _pickupTS);
        newRow.put(DUTY_WORDING, _dutyWording);
        newRow.put(TIMEZONE_ID_FM, _timezoneFm);
        newRow.put(TIMEZONE_ID_TO, _timezoneTo);
        newRow.put(FLIGHT_TIME, _flightTime);
        newRow.put(DUTY_TIME, _dutyTime);
        newRow.put(STATUS, _status);
        newRow.put(CREATED_BY, _createdBy);
        newRow.put(CREATED_AT, _createdAt);
        newRow.put(MODIFIED_AT, _modifiedAt);
        return database.insert(ROSTER_TABLE, null, newRow);
    }

    /**
     * Returns how many notification rows were deleted; a null clause deletes them all.
     */
    public int deleteNotifsWhere(String sqlWhere, String[] whereArgs) {
        return database.delete(NOTIF_TABLE, sqlWhere, whereArgs);
    }//deleteNotifsWhere

    /**
     * Deletes from any named table and returns the number of rows removed.
     */
    public int deleteFromTable(String table, String sqlWhere, String[] whereArgs) {
        return database.delete(table, sqlWhere, whereArgs);
    }

    /**
     * Deletes the roster row's notifications first and then the row itself. The result reflects
     * only the roster delete, so it is false when no roster row had that id even if notifications
     * were removed.
     */
    public boolean deleteRosterById(long rosterId) {
        deleteNotifsForRoster(rosterId);
        return database.delete(ROSTER_TABLE, ROSTER_ID + "=" + rosterId, null) > 0;
    }//deleteRosterById

    public int deleteNotifsForRoster(long rosterId) {
        return deleteNotifsWhere(NOTIF_ROSTER_ID + "=" + rosterId, null);
    }//deleteNotifsForRoster

    /**
     * Deletes matching rows one at a time through deleteRosterById so each row's notifications go
     * too, and counts only roster rows actually removed. sqlWhere is appended after WHERE, so it
     * must be a non-empty condition whose ? placeholders whereArgs fill.
     */
    public int deleteRosterWhere(String sqlWhere, String[] whereArgs) {
        Cursor crs = queryFirst("SELECT * FROM " + ROSTER_TABLE + " WHERE " + sqlWhere, whereArgs);
        int noOfDeleted = 0;
        if (crs != null && !crs.isClosed()) {
            if (crs.moveToFirst()) {
                do {
                    // queryFirst already placed the cursor on the first row, so the moveToFirst
                    // above keeps that position. _id is found by name because SELECT * returns
                    // every roster column.
                    if (deleteRosterById(crs.getLong(crs.getColumnIndex(ROSTER_ID)))) {
                        noOfDeleted++;
                    }
                } while (crs.moveToNext());
            }
        }

        if (crs != null && !crs.isClosed()) {
            crs.close();
        }

        return noOfDeleted;
    }//deleteRosterWhere

    /**
     * Returns how many weather rows the clause removed.
     */
    public int deleteWeatherWhere(String sqlWhere, String[] whereArgs) {
        return database.delete(WEATHER_TABLE, sqlWhere, whereArgs);
    }//deleteWeatherWhere

    /**
     * Returns every roster row ordered by duty_start_timestamp ascending and positioned on the
     * first row, or null when the table is empty; the caller closes it. status, created_by,
     * created_at and modified_at are not in the projection.
     */
    public Cursor getRosterList() {

        Cursor crs = database.query(ROSTER_TABLE,
                new String[]{ROSTER_ID, DUTY_START_DATE, DUTY_START_TIME,
                        SECTOR_FM, SECTOR_TO, DEP_TIME, ARR_TIME,
                        PICKUP_TIME, ACTIVITY, NOTES, DESTINATION,
                        DUTY_START_TIMESTAMP, DEP_TIMESTAMP, ARR_TIMESTAMP,
                        PICKUP_TIMESTAMP, DUTY_WORDING, TIMEZONE_ID_FM,
                        TIMEZONE_ID_TO, FLIGHT_TIME, DUTY_TIME}, null, null, null, null, DUTY_START_TIMESTAMP);
        if (crs != null && !crs.isClosed() && crs.moveToFirst()) {
            return crs;
        } else {
            if (crs != null) {
                crs.close();
            }
            return null;
        }
    }

    /**
     * Binds port as a parameter, keeps distinct rows ordered by forecast timestamp, and returns
     * the cursor on its first row or null when the port has no forecasts.
     */
    public Cursor getWeatherForPort(String port) throws SQLException {
        Cursor crs = database.query(true, WEATHER_TABLE,
                new String[]{WEATHER_ID, WEATHER_PORT_IATA, FORECAST_DATE_TIMESTAMP, LO_TEMP_C,
                        HI_TEMP_C, LO_TEMP_F, HI_TEMP_F, CONDITION, COND_ICON},
                WEATHER_PORT_IATA + "=?",
                new String[]{port}, null, null, FORECAST_DATE_TIMESTAMP, null);
        if (crs != null && !crs.isClosed() && crs.moveToFirst()) {
            return crs;
        } else {
            if (crs != null) {
                crs.close();
            }
            return null;
        }
    }

    /**
     * Uses the same projection as getRosterList and returns the single matching row already
     * positioned, or null when no row has that _id.
     */
    public Cursor getRosterById(long id) throws SQLException {
        Cursor crs = database.query(true, ROSTER_TABLE,
                new String[]{ROSTER_ID, DUTY_START_DATE, DUTY_START_TIME,
                        SECTOR_FM, SECTOR_TO, DEP_TIME, ARR_TIME,
                        PICKUP_TIME, ACTIVITY, NOTES, DESTINATION,
                        DUTY_START_TIMESTAMP, DEP_TIMESTAMP, ARR_TIMESTAMP,
                        PICKUP_TIMESTAMP, DUTY_WORDING,
                        TIMEZONE_ID_FM, TIMEZONE_ID_TO, FLIGHT_TIME, DUTY_TIME},
                ROSTER_ID + "=" + id, null, null, null, null, null);
        if (crs != null && !crs.isClosed() && crs.moveToFirst()) {
            return crs;
        } else {
            if (crs != null) {
                crs.close();
            }
            return null;
        }
    }//getRosterById

    /**
     * The roster id is bound as its string form. queryFirst already returns null for an empty
     * result, so the check below only confirms the first-row position.
     */
    public Cursor getNotifForRoster(long notifRosterId, String notifType) throws SQLException {
        Cursor crs = queryFirst("SELECT * FROM " + NOTIF_TABLE + " WHERE "
                + NOTIF_ROSTER_ID + "=? AND "
                + NOTIF_TYPE + "=?", new String[]{notifRosterId + "", notifType});
        if (crs != null && !crs.isClosed() && crs.moveToFirst()) {
            return crs;
        } else {
            return null;
        }
    }//getNotifForRoster

    /**
     * Selects only the id, roster id, type, timestamp and enabled columns, ordered by
     * notif_timestamp. Returns null when the roster row has no notifications.
     */
    public Cursor getNotifsForRoster(long rosterId) throws SQLException {

        Cursor crs = database.query(true, NOTIF_TABLE,
                new String[]{NOTIF_ID, NOTIF_ROSTER_ID, NOTIF_TYPE,
                        NOTIF_TIMESTAMP, NOTIF_ENABLED},
                NOTIF_ROSTER_ID + "=" + rosterId, null, null, null, NOTIF_TIMESTAMP, null);
        if (crs != null && !crs.isClosed() && crs.moveToFirst()) {
            return crs;
        } else {
            if (crs != null) {
                crs.close();
            }
            return null;
        }
    }//getNotifsForRoster

    /**
     * Computes _id as the current maximum plus one, the same way insertRoster does. Returns the
     * new row id or -1.
     */
    public long insertNotif(long rosterId, String notifType, long notifTimestamp, int notifEnabled, String notifNote, String notifTitle, String notifMsg) {
        //generate id
        long nextNotifId = 1;
        Cursor crs = queryFirst("SELECT MAX(" + NOTIF_ID + ") FROM " + NOTIF_TABLE, null);
        if (crs != null) {
            nextNotifId = crs.getLong(0) + 1;
            crs.close();
        }

        ContentValues newRow = new ContentValues();
        newRow.put(NOTIF_ID, nextNotifId);
        newRow.put(NOTIF_ROSTER_ID, rosterId);
        newRow.put(NOTIF_TYPE, notifType);
        newRow.put(NOTIF_TIMESTAMP, notifTimestamp);
        newRow.put(NOTIF_ENABLED, notifEnabled);
        newRow.put(NOTIF_NOTE, notifNote);
        newRow.put(NOTIF_TITLE, notifTitle);
        newRow.put(NOTIF_MSG, notifMsg);
        return database.insert(NOTIF_TABLE, null, newRow);
    }//insertNotif

    /**
     * Inserts arbitrary values into a named table and returns the new row id, or -1 when the
     * insert fails.
     */
    public long insertValues(String table, ContentValues cv) {
        return database.insert(table, null, cv);
    }

    /**
     * Sets _id to the table maximum plus one, like insertRoster. Temperatures and condition are
     * stored as the given strings.
     */
    public long insertWeather(String port, long forecastTimestamp, String lo_temp_c, String
            hi_temp_c, String lo_temp_f, String hi_temp_f, String condition, String cond_icon) {

        //generate id
        long nextWeatherId = 1;
        Cursor crs = queryFirst("SELECT MAX(" + WEATHER_ID + ") FROM " + WEATHER_TABLE, null);
        if (crs != null) {
            nextWeatherId = crs.getLong(0) + 1;
            crs.close();
        }

        ContentValues newRow = new ContentValues();
        newRow.put(WEATHER_ID, nextWeatherId);
        newRow.put(WEATHER_PORT_IATA, port);
        newRow.put(FORECAST_DATE_TIMESTAMP, forecastTimestamp);
        newRow.put(LO_TEMP_C, lo_temp_c);
        newRow.put(HI_TEMP_C, hi_temp_c);
        newRow.put(LO_TEMP_F, lo_temp_f);
        newRow.put(HI_TEMP_F, hi_temp_f);
        newRow.put(CONDITION, condition);
        newRow.put(COND_ICON, cond_icon);
        return database.insert(WEATHER_TABLE, null, newRow);
    }//insertWeather

    /**
     * Each call builds a new helper, whose constructor may delete and rebuild the database file
     * before getWritableDatabase opens it. open() can therefore replace local data with the
     * contents of the backup files.
     */
    public RosterDatabaseAdapter open() throws SQLException {
        helper = new RosterDatabaseHelper(context);
        database = helper.getWritableDatabase();
        return this;
    }//open

    /**
     * Rebuilds the roster, notif and barsales tables from the roster backup file and leaves
     * weather, layover and airport untouched. Returns true after a restore and also when no backup
     * file exists, which a toast reports; only an IOException from reading the backup gives false.
     */
    public boolean restoreBackup() {
        boolean result = false;
        try {

            File backup = new File(ROSTER_BACKUP_PATH);
            if (backup.exists()) {
                //remove all DUTY tables
                database.execSQL("DROP TABLE IF EXISTS " + ROSTER_TABLE);
                // Dropping these tables discards all current duty rows, so the backup file becomes
                // their only source. The tables must be recreated before restoreRosterBackup
                // inserts into them.
                database.execSQL("DROP TABLE IF EXISTS " + NOTIF_TABLE);
                database.execSQL("DROP TABLE IF EXISTS " + BARSALES_TABLE);

                //rebuild and insert load AFTER
                database.execSQL(CREATE_ROSTER_TABLE);
                database.execSQL(CREATE_NOTIF_TABLE);
                database.execSQL(CREATE_BARSALES_TABLE);

                // DROP TABLE removed the old indexes together with their tables, so they are
                // created again here.
                database.execSQL("CREATE INDEX INDEX_duty_start_timestamp ON roster "
                        + "(duty_start_timestamp ASC);");
                database.execSQL("CREATE INDEX INDEX_duty_start_date ON roster "
                        + "(duty_start_date ASC);");
                database.execSQL("CREATE INDEX INDEX_activity ON roster "
                        + "(activity ASC);");
                database.execSQL("CREATE INDEX INDEX_nid_roster ON notif "
                        + "(nid_roster ASC);");
                database.execSQL("CREATE INDEX INDEX_roster_notif ON notif "
                        + "(nid_roster ASC, notif_type ASC);");
                database.execSQL("CREATE INDEX INDEX_bs_duty_date ON barsales "
                        + "(bs_duty_date ASC);");
                database.execSQL("CREATE INDEX INDEX_bs_flight_number ON barsales "
                        + "(bs_flight_number ASC);");

                // Runs the helper's parser on this adapter's open connection rather than on the
                // helper's own newDB field.
                helper.restoreRosterBackup(database);
            } else {
                Toast.makeText(context, "No backup found!", Toast.LENGTH_SHORT).show();
            }
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }//restoreBackup

    /**
     * Owns the database file's lifecycle: its constructor sets the static paths and runs the
     * version check. onCreate, onUpgrade and onDowngrade are empty, so the schema comes from the
     * copied asset and copyAirportDatabase, not from these callbacks.
     */
    private static class RosterDatabaseHelper extends SQLiteOpenHelper {

        private Context context;
        private AssetManager am;
        /**
         * Connection used by the version check and the rebuild; hasTable and copyAirportDatabase
         * both reassign it.
         */
        private SQLiteDatabase newDB = null;

        /**
         * super() records DB_NAME and DB_VERSION before checkDatabaseVersion runs. That matters
         * because the check may call getReadableDatabase or getWritableDatabase on this helper.
         */
        RosterDatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            this.context = context;
            this.am = context.getAssets();

            DB_PATH = this.context.getDatabasePath(DB_NAME).getPath();
            // Both backup files sit directly under RMApplication.externalFilesDir, which must
            // already be set whenever a helper is constructed.
            ROSTER_BACKUP_PATH = RMApplication.externalFilesDir.getAbsolutePath() + File.separator + "rmp";
            LAYOVER_BACKUP_PATH = RMApplication.externalFilesDir.getAbsolutePath() + File.separator + "layover";

            checkDatabaseVersion();
        }

        /**
         * Does nothing; copyAirportDatabase produces a fresh database file and creates its tables
         * itself.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        /**
         * Replaces the database file with the bundled asset, creates the five app tables and their
         * indexes, loads layover and then roster data from the backup files, and records
         * DB_VERSION. The version is saved only when these steps finish without an IOException. A
         * failed rebuild therefore leaves the stored value as it was, and the next check may
         * delete and rebuild again.
         */
        private void copyAirportDatabase() throws IOException {
            File dbPath = new File(context.getDatabasePath(DB_NAME).getParent());

            // Goes on when the databases directory already exists or mkdir creates it. Only when
            // both fail does it show a toast and return with no file written.
            if (!dbPath.exists() && !dbPath.mkdir()) {
                //DB storage missing
                Toast.makeText(context, "Failed to create DB", Toast.LENGTH_LONG).show();
                return;
            } else {
                try {
                    InputStream is = this.am.open(AIRPORT_DB_ASSET);
                    OutputStream os = new FileOutputStream(DB_PATH);
                    byte[] buffer = new byte[1024];
                    int length;
                    // Copies in 1024-byte chunks until read returns no more bytes, writing
                    // straight to DB_PATH and overwriting any file already there.
                    while ((length = is.read(buffer)) > 0) {
                        os.write(buffer, 0, length);
                    }
                    os.flush();
                    is.close();
                    os.close();

                    // Opening through the helper lets SQLiteOpenHelper compare the copied file's
                    // user_version with DB_VERSION and call onCreate, onUpgrade or onDowngrade.
                    // All three are empty here, so the asset content is kept as copied.
                    newDB = getWritableDatabase();
                    //create table and insert data
                    newDB.execSQL(CREATE_ROSTER_TABLE);
                    newDB.execSQL(CREATE_WEATHER_TABLE);
                    newDB.execSQL(CREATE_NOTIF_TABLE);
                    newDB.execSQL(CREATE_BARSALES_TABLE);
                    newDB.execSQL(CREATE_LAYOVER_TABLE);

                    newDB.execSQL("CREATE INDEX INDEX_duty_start_timestamp ON roster "
                            + "(duty_start_timestamp ASC);");
                    newDB.execSQL("CREATE INDEX INDEX_duty_start_datetime ON roster "
                            + "(duty_start_date ASC, duty_start_time ASC);");
                    newDB.execSQL("CREATE INDEX INDEX_activity ON roster "
                            + "(activity ASC);");
                    newDB.execSQL("CREATE INDEX INDEX_port_iata ON weather "
                            + "(port_iata ASC);");
                    newDB.execSQL("CREATE INDEX INDEX_roster_date ON weather "
                            + "(port_iata ASC, forecast_date_timestamp ASC);");
                    newDB.execSQL("CREATE INDEX INDEX_nid_roster ON notif "
                            + "(nid_roster ASC);");
                    newDB.execSQL("CREATE INDEX INDEX_roster_notif ON notif "
                            + "(nid_roster ASC, notif_type ASC);");
                    newDB.execSQL("CREATE INDEX INDEX_bs_duty_date ON barsales "
                            + "(bs_duty_date ASC);");
                    newDB.execSQL("CREATE INDEX INDEX_bs_flight_number ON barsales "
                            + "(bs_flight_number ASC);");
                    newDB.execSQL("CREATE INDEX INDEX_lo_port ON layover "
                            + "(lo_port ASC);");

                    //restore layovers
                    restoreLayoverBackup(newDB);
                    //restore duty data
                    restoreRosterBackup(newDB);

                    //close the database
                    newDB.close();

                    //set the database version
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    // commit() writes synchronously, so the new version is stored before
                    // checkDatabaseVersion returns and the next helper construction sees it.
                    editor.putInt("RM_DATABASE_VERSION", DB_VERSION);
                    editor.commit();

                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
        }

        //check if the database exists already
        private boolean databaseExists() {
            // Unlike the outer class's probe, this only checks that the file exists on disk, not
            // that it opens as a database.
            File dbFile = context.getDatabasePath(DB_NAME);

            return dbFile.exists();
        }

        /**
         * Left empty, so opening a file whose stored version is higher than DB_VERSION raises no
         * downgrade error.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        /**
         * No migration happens here; checkDatabaseVersion handles a version change beforehand by
         * deleting the file.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        /**
         * Chooses between keeping and rebuilding the file. Trace: on a first run the preference is
         * missing, so currDBVersion is the default 10. If a file exists, 10 differs from 19 and
         * the file is deleted; the second existence check then finds nothing and
         * copyAirportDatabase rebuilds it. Once a rebuild has stored 19 and the airport table is
         * present, both checks pass and the file is kept.
         */
        private void checkDatabaseVersion() {
            //Load database version number
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
            int currDBVersion = sPref.getInt("RM_DATABASE_VERSION", 10);

            //check if the database exists
            if (databaseExists()) {
                //check version
                if (DB_VERSION != currDBVersion || !hasTable(AIRPORT_TABLE, true)) {
                    //delete the existing database file
                    context.getDatabasePath(DB_NAME).delete();
                }
            }

            // Checked again rather than in an else, because the block above may just have deleted
            // the file. Any exception from the rebuild is swallowed, leaving whatever state the
            // copy reached.
            if (!databaseExists()) {
                try {
                    copyAirportDatabase();
                } catch (Exception e) {

                }
            }
        }//checkDatabaseVersion

        /**
         * Reports whether sqlite_master lists a table of that name. With reconnect true it first
         * makes newDB an open connection and reopens it when isReadOnly reports a writable one.
         * With reconnect false it uses newDB as it stands.
         */
        private boolean hasTable(String tableName, boolean reconnect) {
            boolean exists = false;
            //on reconnect make sure a read-only connection is open
            if (reconnect) {
                if (newDB == null || !newDB.isOpen()) {
                    newDB = getReadableDatabase();
                }
                if (!newDB.isReadOnly()) {
                    newDB.close();
                    newDB = getReadableDatabase();
                }
            }

            // tableName is placed directly inside the quoted literal; the only caller here passes
            // AIRPORT_TABLE. DISTINCT makes the count 0 or 1, and that count decides the result.
            Cursor crs = newDB.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '" + tableName + "'", null);
            if (crs != null) {
                int cnt = crs.getCount();
                crs.close();

                exists = cnt > 0;
            }

            return exists;
        }//hasTable

        public void restoreRosterBackup(SQLiteDatabase newDB) throws IOException {

            File backup = new File(ROSTER_BACKUP_PATH);
            if (backup.exists()) {
                //insert load from file
                FileInputStream fileIS = new FileInputStream(backup);
                // Decoded as UTF-8. readLine strips line endings, which the loop below puts back.
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileIS, "UTF-8"));

                String line = null;
                String backTable = "";
                while ((line = reader.readLine()) != null) {

                    if (line.length() > 0) {
                        if (line.charAt(0) == '@') {
                            backTable = line.substring(1);//without @
                            continue;
                        }

                        //line exists now check if complete
                        if (backTable.length() > 0) {
                            // A record read as the two lines (1,'a and b'); becomes (1,'a~~b');
                            // here. The replaceAll below turns ~~ back into a newline inside the
                            // SQL literal.
                            while (!line.substring(line.length() - 2, line.length()).equals(");")) {
                                String nextLine = reader.readLine();
                                if (nextLine == null) {
                                    break;
                                } else {
                                    line += "~~" + nextLine;
                                }
                            }

                            //check if end of statement has been reached
                            if (line.charAt(0) == '(' && (line.substring(line.length() - 2, line.length()).equals(");"))) {

                                //Start conversion to transaction statement
                                String sqlIns = "INSERT INTO " + backTable + " VALUES " + line.replaceAll("~~", "\n");

                                // Reached only for text that starts with ( and ends with );, so a
                                // record cut off by the end of the file is dropped. A statement
                                // SQLite rejects is logged and skipped, and later records still
                                // load.
                                try {
                                    newDB.execSQL(sqlIns);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }//read through file
                reader.close();
                fileIS.close();
                // Shown whenever the file existed, even if some statements failed.
                Toast.makeText(context, "Duty data restored!", Toast.LENGTH_LONG).show();
            }
        }//restoreRosterBackup

        /**
         * Uses the same parser as restoreRosterBackup on the layover backup file, and
         * copyAirportDatabase runs it before the roster restore. The table named after each @ line
         * decides where records go.
         */
        public void restoreLayoverBackup(SQLiteDatabase newDB) throws IOException {

            File backup = new File(LAYOVER_BACKUP_PATH);
            if (backup.exists()) {
                //insert load from file
                FileInputStream fileIS = new FileInputStream(backup);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileIS, "UTF-8"));

                String line = null;
                String backTable = "";
                while ((line = reader.readLine()) != null) {

                    if (line.length() > 0) {
                        if (line.charAt(0) == '@') {
                            backTable = line.substring(1);//without @
                            continue;
                        }

                        //line exists now check if complete
                        if (backTable.length() > 0) {
                            // Rejoins a multi-line record with ~~ until the text ends in );,
                            // exactly as the roster parser does.
                            while (!line.substring(line.length() - 2, line.length()).equals(");")) {
                                String nextLine = reader.readLine();
                                if (nextLine == null) {
                                    break;
                                } else {
                                    line += "~~" + nextLine;
                                }
                            }

                            //check if end of statement has been reached
                            if (line.charAt(0) == '(' && (line.substring(line.length() - 2, line.length()).equals(");"))) {

                                //Start conversion to transaction statement
                                String sqlIns = "INSERT INTO " + backTable + " VALUES " + line.replaceAll("~~", "\n");

                                // A rejected statement is printed and skipped, so one bad record
                                // does not stop the layover load.
                                try {
                                    newDB.execSQL(sqlIns);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }//read through file
                reader.close();
                fileIS.close();
                // Reported whenever the layover file existed, however many inserts succeeded.
                Toast.makeText(context, "Layover data restored!", Toast.LENGTH_LONG).show();
            }
        }//restoreLayoverBackup
    } // the Helper class
}
