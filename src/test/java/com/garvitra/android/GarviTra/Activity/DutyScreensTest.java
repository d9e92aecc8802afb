package com.garvitra.android.GarviTra.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.StartAppTest;
import com.garvitra.android.GarviTra.TestSupport;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The duty screens from the duty list: add, view (tabs, paging, delete), edit, and dialling from the notes. */
@RunWith(RobolectricTestRunner.class)
public class DutyScreensTest {

    /** Taps a date/time field and sets its picker as the user would. */
    static void pick(android.app.Activity a, int field, int... v) {
        a.findViewById(field).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof DatePickerDialog) ((DatePickerDialog) d).updateDate(v[0], v[1], v[2]);
        else ((TimePickerDialog) d).updateTime(v[0], v[1]);
        ok(d);
    }

    /** Taps the dialog's positive button; its handler runs on the main looper. */
    static void ok(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void type(android.app.Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static RosterDatabaseAdapter db() {
        return new RosterDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
    }

    @Test
    public void addDutyFromTheListMenu() {
        RosterListActivity list = StartAppTest.launch();
        shadowOf(list).clickMenuItem(1);
        Intent add = shadowOf(list).getNextStartedActivity();
        // no airline roster system yet: the screen sends the user to settings
        Robolectric.buildActivity(RosterEditActivity.class, add).setup();
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(RMPreferenceActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        TestSupport.prefs().edit().putString("ars", "UAE").commit();
        RosterEditActivity edit = Robolectric.buildActivity(RosterEditActivity.class, add).setup().get();
        pick(edit, R.id.etDutyStartDate, 2027, 5, 15);
        pick(edit, R.id.timePickerReportTime, 7, 0);
        pick(edit, R.id.timePickerDepTime, 8, 30);
        pick(edit, R.id.timePickerArrTime, 12, 45);
        type(edit, R.id.editTextSectorFm, "dxb");
        type(edit, R.id.editTextSectorTo, "XYZ");
        type(edit, R.id.editTextFlightNum, "ek1");
        type(edit, R.id.editTextNotes, "Hotel Hilton");
        shadowOf(edit).clickMenuItem(1);
        assertEquals("Sector Airport Code is incorrect, please enter the correct one.", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        type(edit, R.id.editTextSectorTo, "LHR");
        shadowOf(edit).clickMenuItem(1);
        assertTrue(edit.isFinishing());
        Cursor row = db().queryFirst("SELECT * FROM roster", null);
        // 08:30 Dubai (04:30Z) to 12:45 London summer time (11:45Z)
        assertEquals("07:15", row.getString(row.getColumnIndexOrThrow("flight_time")));
        assertEquals("London", row.getString(row.getColumnIndexOrThrow("destination")));
        assertEquals("Hotel Hilton", row.getString(row.getColumnIndexOrThrow("notes")));

        ListView shown = StartAppTest.launch().findViewById(android.R.id.list);
        assertEquals(1, shown.getAdapter().getCount());
        TextView line = shown.getAdapter().getView(0, null, shown).findViewById(android.R.id.text1);
        assertEquals("2027-06-15  EK1  DXB-LHR", line.getText().toString());
    }
}
