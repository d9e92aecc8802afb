package com.garvitra.android.GarviTra.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.Receiver.RMScheduleTasksReceiver;
import com.garvitra.android.GarviTra.StartAppTest;
import com.garvitra.android.GarviTra.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen, opened from the duty list's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static RMPreferenceActivity open() {
        RosterListActivity list = StartAppTest.launch();
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        MenuItem settings = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(list.getString(R.string.settings))) settings = menu.getItem(i);
        list.onOptionsItemSelected(settings);
        Intent next = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(RMPreferenceActivity.class, next).setup().get();
    }

    /** Taps a preference in the screen's list; returns the dialog it opened, if any. */
    static AlertDialog click(RMPreferenceActivity a, String key) {
        ListView list = a.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == a.findPreference(key)) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        fail("no preference " + key);
        return null;
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsShowSummariesStoreEmptyNumbersAsZeroAndRearmOnLeave() {
        RMPreferenceActivity a = open();
        assertEquals("Report 60 minutes before departure", a.findPreference("briefingTimeInterval").getSummary().toString());
        assertEquals("Get-ready alert 2 hours before pickup", a.findPreference("alert1InAdvance").getSummary().toString());
        assertEquals("20 per hour", a.findPreference("hourlyRate").getSummary().toString());

        AlertDialog dialog = click(a, "hourlyRate");
        ((EditTextPreference) a.findPreference("hourlyRate")).getEditText().setText("");
        ok(dialog);
        assertEquals("0", TestSupport.prefs().getString("hourlyRate", null));
        assertEquals("0 per hour", a.findPreference("hourlyRate").getSummary().toString());

        a.onBackPressed();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(AlarmManager.class));
        assertEquals(RMScheduleTasksReceiver.class.getName(),
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        RMPreferenceActivity b = open();
        ((ListPreference) b.findPreference("RMTheme")).setValue("1");
        assertTrue(b.isFinishing());
        Intent again = shadowOf(b).getNextStartedActivity();
        assertEquals("com.garvitra.android.GarviTra.RMMainActivity", shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        RMPreferenceActivity dark = Robolectric.buildActivity(RMPreferenceActivity.class, again).setup().get();
        assertEquals(R.style.RMTheme_Dark, (int) shadowOf(dark).callGetThemeResId());
    }
}
