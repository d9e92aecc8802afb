/*
 * Stands in for Android's calendar provider (CalendarContract.AUTHORITY, "com.android.calendar"),
 * which Robolectric doesn't have: the Calendars and Events tables that the export queries, inserts
 * into and deletes from (content://com.android.calendar/calendars, /events, /events/ID), kept in
 * an in-memory SQLite database. Tests register it as the device would provide it:
 * Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY).
 */
package calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

public class CalendarProviderStandIn extends ContentProvider {
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", 0);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", 1);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", 2);
    }
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                + " description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case 0: return "Calendars";
            case 1: case 2: return "Events";
            default: throw new IllegalArgumentException("Unknown calendar URI " + uri);
        }
    }

    private static String where(Uri uri, String selection) {
        if (MATCHER.match(uri) != 2) return selection;
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Values are inserted as given, with no required columns, unlike Android's calendar
        // provider, which throws on an event insert that lacks a required value such as dtstart or
        // eventTimezone.
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI in this stub, unlike Android's calendar provider, which gives the
        // event URIs a MIME type.
        return null;
    }
}
