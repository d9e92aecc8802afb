/*
 * Backs up app data to files under RMApplication.externalFilesDir as a queued background job. A
 * "SETTINGS" request serializes the default shared-preferences map into one file. Any other
 * request dumps the roster, barsales and notif tables into one text file and the layover table
 * into a second file. Each table section is an "@table (col,...)" header line followed by one
 * "(...);" line per row of SQL-escaped values. JobIntentService runs onCreate before onHandleWork,
 * and onCreate sets the context that the preference and database calls depend on; errors are
 * printed and not rethrown.
 */
package com.garvitra.android.GarviTra.Service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import com.garvitra.android.GarviTra.RMApplication;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;
import com.garvitra.android.GarviTra.Utility.RosterHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;

public class RMBackupDBIntentService extends JobIntentService {

    /**
     * Job id handed to enqueueWork for this service; it is kept distinct from 9006 and 9007, which
     * the sibling logbook and calendar services use.
     */
    public static final int JOB_ID = 9002;

    final String fileExtension = ".RM";
    /**
     * File name, with no extension, that receives the roster, barsales and notif sections
     * together.
     */
    final String rosterFilePrefix = "rmp";
    /**
     * File name that receives the serialized preferences map.
     */
    final String settingsFileName = "rmprefs";
    private RosterDatabaseAdapter database;

    /**
     * Application context captured in onCreate; both exportSettings and the database adapter read
     * it, so it must be set before onHandleWork runs.
     */
    private Context context;

    public static void enqueue(Context context, Intent work) {
        enqueueWork(context, RMBackupDBIntentService.class, JOB_ID, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Returns "" for an empty array, otherwise the elements with the separator only between them,
     * e.g. {"_id","activity","notes"} with "," gives "_id,activity,notes" with no trailing comma.
     */
    private String join(final String[] array, final String separator) {
        String result = "";

        if (array.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(array[0]);

            for (int i = 1; i < array.length; ++i) {
                stringBuilder
                        .append(separator)
                        .append(array[i]);
            }

            result = stringBuilder.toString();
        }

        return result;
    }

    /**
     * Writes the whole preferences map as a single Java-serialized object and returns true only
     * when writeObject completes; any I/O failure is printed and yields false.
     */
    private boolean exportSettings(File settingsFile) {
        ObjectOutputStream output = null;
        try {
            output = new ObjectOutputStream(new FileOutputStream(settingsFile));
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            output.writeObject(pref.getAll());
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block also runs after the successful return, so flush and close happen
            // on every path where the stream was opened.
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void onHandleWork(Intent intent) {
        try {
            final File externalPrivateStorage = RMApplication.externalFilesDir;
            // The backup directory is created on first use so that the FileOutputStreams below can
            // open their files.
            if (!externalPrivateStorage.exists()) {
                externalPrivateStorage.mkdirs();
            }

            // With no extras, or an extras bundle without "backup_type", the type stays "" and
            // falls through to the roster export.
            String bType = "";
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                bType = extras.getString("backup_type", "");
            }
            // The match is case-insensitive, so "settings" also selects the preferences export.
            if (bType.equalsIgnoreCase("SETTINGS")) {
                // Export settings here ...
                String f = externalPrivateStorage.getAbsolutePath() + File.separator + settingsFileName;
                File settingsFile = new File(f);
                exportSettings(settingsFile);
            } else {
                // Export roster data
                RosterHelper.showToast(this, "[RM] Backing up duty data ...");

                // The adapter stays open for all four queries and is released only by closeAll at
                // the end of this branch.
                database = new RosterDatabaseAdapter(context);
                database.open();
                Cursor c = database.queryFirst("SELECT * FROM roster", new String[]{});
                Cursor bsc = database.queryFirst("SELECT * FROM barsales", new String[]{});
                Cursor nc = database.queryFirst("SELECT * FROM notif", new String[]{});
                Cursor lc = database.queryFirst("SELECT * FROM layover", new String[]{});

                // The barsales and notif sections are nested in this branch, so they are written
                // only when the roster query returned a cursor.
                if (c != null) { // Export roster database
                    String f = externalPrivateStorage.getAbsolutePath() + File.separator + rosterFilePrefix;
                    // Opening with append=false truncates the file, so each backup replaces the
                    // previous one instead of adding to it.
                    OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(f, false));

                    // With columns _id and activity this produces the line "@roster
                    // (_id,activity)", which names the columns for the value rows that follow.
                    String columnHeader = "(" + join(c.getColumnNames(), ",") + ")";
                    osw.write("@roster " + columnHeader + "\n");
                    String values = "";
                    int numberColumns = c.getColumnCount();
                    // The loop reads the current row before calling moveToNext, so it relies on
                    // queryFirst handing back a cursor that is already positioned on a row.
                    do {
                        values = "";
                        // A null column is written as an empty string; sqlEscapeString wraps each
                        // value in single quotes and doubles embedded quotes, so a row (7, null,
                        // O'Hare) becomes ('7','','O''Hare');.
                        values += DatabaseUtils.sqlEscapeString(c.getString(0) == null ? "" : c.getString(0));
                        for (int i = 1; i < numberColumns; i++) {
                            values += "," + DatabaseUtils.sqlEscapeString((c.getString(i) == null ? "" : c.getString(i)));
                        }

                        values = "(" + values + ");";
                        osw.write(values + "\n");
                    } while (c.moveToNext());

                    // Bar sales
                    if (bsc != null) { // Export Bar Sales data too
                        // Barsales rows go into the same writer directly after the roster rows,
                        // under their own "@barsales" header line.
                        columnHeader = "(" + join(bsc.getColumnNames(), ",") + ")";
                        osw.write("@barsales " + columnHeader + "\n");
                        numberColumns = bsc.getColumnCount();
                        do {
                            values = "";
                            values += DatabaseUtils.sqlEscapeString(bsc.getString(0) == null ? "" : bsc.getString(0));
                            for (int i = 1; i < numberColumns; i++) {
                                values += "," + DatabaseUtils.sqlEscapeString((bsc.getString(i) == null ? "" : bsc.getString(i)));
                            }
                            values = "(" + values + ");";
                            osw.write(values + "\n");
                        } while (bsc.moveToNext());
                    }

                    // Notif
                    if (nc != null) { // Export notif data too
                        columnHeader = "(" + join(nc.getColumnNames(), ",") + ")";
                        osw.write("@notif " + columnHeader + "\n");
                        numberColumns = nc.getColumnCount();
                        do {
                            values = "";
                            values += DatabaseUtils.sqlEscapeString(nc.getString(0) == null ? "" : nc.getString(0));
                            for (int i = 1; i < numberColumns; i++) {
                                values += "," + DatabaseUtils.sqlEscapeString((nc.getString(i) == null ? "" : nc.getString(i)));
                            }
                            values = "(" + values + ");";
                            osw.write(values + "\n");
                        } while (nc.moveToNext());
                    }

                    // Closing the writer flushes the buffered roster, barsales and notif text to
                    // the file.
                    osw.close();
                }
                if (lc != null) { // Export layover database
                    // The layover table has its own file and is written whether or not the roster
                    // cursor existed.
                    String f = externalPrivateStorage.getAbsolutePath() + File.separator + "layover";
                    OutputStreamWriter losw = new OutputStreamWriter(new FileOutputStream(f, false));
                    String columnHeader = "(" + join(lc.getColumnNames(), ",") + ")";
                    losw.write("@layover " + columnHeader + "\n");
                    String values = "";
                    int numberColumns = lc.getColumnCount();
                    do {
                        values = "";
                        values += DatabaseUtils.sqlEscapeString(lc.getString(0) == null ? "" : lc.getString(0));
                        for (int i = 1; i < numberColumns; i++) {
                            values += "," + DatabaseUtils.sqlEscapeString((lc.getString(i) == null ? "" : lc.getString(i)));
                        }
                        values = "(" + values + ");";
                        losw.write(values + "\n");
                    } while (lc.moveToNext());
                    losw.close();
                }
                // Releases the database once both files have been written.
                database.closeAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
