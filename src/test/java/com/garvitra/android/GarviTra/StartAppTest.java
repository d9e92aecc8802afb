/*
 * Follows the launcher path from RMMainActivity into RosterListActivity and checks the duty list,
 * first empty with the no-duties text, then with two stored rows ordered earliest first. launch()
 * builds a fresh activity pair on each call, so the second call shows rows stored after the first.
 * The test prints the server address and the rendered rows while checking them.
 */
package com.garvitra.android.GarviTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvitra.android.GarviTra.Activity.RosterListActivity;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Starts the app as the launcher does; the README's start command runs this class and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    /**
     * Asserts the main activity's first started intent targets RosterListActivity, then builds
     * that screen from the same intent so its extras carry over.
     */
    public static RosterListActivity launch() {
        RMMainActivity main = Robolectric.buildActivity(RMMainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(RosterListActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RosterListActivity.class, next).setup().get();
    }

    @Test
    public void launcherOpensTheDutyListSoonestFirst() throws Exception {
        // Calling server() here starts the server and sets the API base before any activity is
        // built.
        System.out.println("API and portal stand-in at " + TestSupport.server());
        RosterListActivity empty = launch();
        ListView list = empty.findViewById(android.R.id.list);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.findViewById(android.R.id.empty).getVisibility());
        assertEquals(empty.getString(R.string.no_duties), ((TextView) empty.findViewById(android.R.id.empty)).getText().toString());

        // EK1 is stored first but has the larger timestamps (2000 against 1000), so EK2 topping
        // the list shows ordering by stored time, not by insertion.
        RosterDatabaseAdapter db = new RosterDatabaseAdapter(empty).open();
        db.insertRoster("02/01/2027", "07:00", "DXB", "LHR", "08:00", "12:00", "", "EK1", "", "London",
                2000L, 2000L, 3000L, 0L, "", "Asia/Dubai", "Europe/London", "07:00", "", "CURRENT", "USER", 0L, 0L);
        db.insertRoster("01/01/2027", "07:00", "LHR", "DXB", "09:00", "19:00", "", "EK2", "", "Dubai",
                1000L, 1000L, 1500L, 0L, "", "Europe/London", "Asia/Dubai", "07:00", "", "CURRENT", "USER", 0L, 0L);
        db.closeAll();
        RosterListActivity shown = launch();
        list = shown.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Without a measure and layout pass the ListView creates no child rows and getChildCount
        // stays 0.
        shadowLayout(list);
        StringBuilder screen = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            screen.append(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText()).append('\n');
        }
        System.out.print("Duty list:\n" + screen);
        assertTrue(screen.toString(), screen.toString().startsWith("01/01/2027  EK2  LHR-DXB"));
    }

    /**
     * Lays the view out at an exact 480 by 800 pixels so the list builds rows for the visible
     * area.
     */
    private static void shadowLayout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }
}
