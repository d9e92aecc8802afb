/*
 * Lists the saved duties from the roster database and routes the menu and incoming menu_action
 * requests to the other screens. onCreate opens the database and builds a cursor adapter with no
 * cursor yet, onResume attaches a fresh cursor from getRosterList, and onDestroy detaches it
 * before closing the database, so the adapter never holds a cursor from a closed database. Import
 * requests, whether from the menu or from the launching or a later intent, go through
 * importIntent, which picks the importer from the stored ars preference.
 */
package com.garvitra.android.GarviTra.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvitra.android.GarviTra.Custom.ARMS.AIMS.AIMSRosterImportActivity;
import com.garvitra.android.GarviTra.Custom.ARMS.CWP.CWPRosterImportActivity;
import com.garvitra.android.GarviTra.Custom.ARMS.FLICA.FlicaRosterImportActivity;
import com.garvitra.android.GarviTra.R;
import com.garvitra.android.GarviTra.Utility.RosterDatabaseAdapter;
import com.garvitra.android.GarviTra.Utility.RosterHelper;

/**
 * The duty list, soonest first. Its menu starts the other screens; the extra menu_action
 * (IMPORT_DUTIES, AUTO_IMPORT_DUTIES, CHECK_UPDATES) opens the importer of the selected roster system.
 */
public class RosterListActivity extends AppCompatActivity {
    /**
     * Menu item ids; each only needs to differ from the others, since onOptionsItemSelected tells
     * the items apart by them.
     */
    private static final int MENU_ADD = 1;
    private static final int MENU_IMPORT = 2;
    private static final int MENU_SETTINGS = 3;
    private static final int MENU_REPORTS = 4;
    private static final int MENU_EXPORT = 5;

    /**
     * Opened in onCreate and closed in onDestroy; every cursor the adapter shows comes from it.
     */
    private RosterDatabaseAdapter database;
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // views use it.
        RosterHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.roster_list);
        database = new RosterDatabaseAdapter(this).open();
        // The cursor is null until onResume supplies one; the mapped columns only pick which value
        // the view binder starts from.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{RosterDatabaseAdapter.DUTY_START_DATE, RosterDatabaseAdapter.DEP_TIME},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        // a row reads "date  activity  FM-TO" over "departure - arrival"
        adapter.setViewBinder((view, cursor, column) -> {
            TextView text = (TextView) view;
            if (view.getId() == android.R.id.text1) {
                // The extra columns are looked up by name, so the list cursor must include
                // ACTIVITY, SECTOR_FM and SECTOR_TO or getColumnIndexOrThrow throws; a null value
                // prints as "null".
                text.setText(cursor.getString(column) + "  " + cursor.getString(cursor.getColumnIndexOrThrow(RosterDatabaseAdapter.ACTIVITY))
                        + "  " + cursor.getString(cursor.getColumnIndexOrThrow(RosterDatabaseAdapter.SECTOR_FM))
                        + "-" + cursor.getString(cursor.getColumnIndexOrThrow(RosterDatabaseAdapter.SECTOR_TO)));
            } else {
                text.setText(cursor.getString(column) + " - " + cursor.getString(cursor.getColumnIndexOrThrow(RosterDatabaseAdapter.ARR_TIME)));
            }
            // Returning true marks the view as bound; false would let the adapter overwrite the
            // text with the bare column value.
            return true;
        });
        // The layout must contain views with the platform list and empty ids; the empty view shows
        // while the cursor has no rows.
        ListView list = findViewById(android.R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(adapter);
        // id is the row's _id, which SimpleCursorAdapter requires, passed on as the "_id" extra.
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, RosterViewActivity.class).putExtra("_id", id)));
        // Honours a menu_action carried by the intent that started the screen.
        handleMenuAction(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent still returns the old intent here, so the new one is passed directly.
        handleMenuAction(intent);
    }

    private void handleMenuAction(Intent intent) {
        String action = intent.getStringExtra("menu_action");
        // Comparing from the literal makes a missing extra (null) or any other value do nothing.
        if ("IMPORT_DUTIES".equals(action) || "AUTO_IMPORT_DUTIES".equals(action) || "CHECK_UPDATES".equals(action)) {
            startActivity(importIntent());
        }
    }

    /** The importer of the roster system in pref ars: FLICA, AIMS, or a CWP airline. */
    private Intent importIntent() {
        // The match ignores case, so "flica" opens the FLICA importer; an empty or unknown value,
        // including a missing pref, falls through to CWP.
        String ars = PreferenceManager.getDefaultSharedPreferences(this).getString("ars", "");
        if ("FLICA".equalsIgnoreCase(ars)) return new Intent(this, FlicaRosterImportActivity.class);
        if ("AIMS".equalsIgnoreCase(ars)) return new Intent(this, AIMSRosterImportActivity.class);
        return new Intent(this, CWPRosterImportActivity.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-queried on each resume so duties added or changed in other screens appear;
        // changeCursor closes the previous cursor.
        adapter.changeCursor(database.getRosterList());
    }

    @Override
    protected void onDestroy() {
        // Detaching first closes the current cursor while its database is still open.
        adapter.changeCursor(null);
        database.closeAll();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ADD, Menu.NONE, R.string.add_duty);
        menu.add(Menu.NONE, MENU_IMPORT, Menu.NONE, R.string.import_duties);
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings);
        menu.add(Menu.NONE, MENU_REPORTS, Menu.NONE, R.string.reports);
        menu.add(Menu.NONE, MENU_EXPORT, Menu.NONE, R.string.export_to_calendar);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ADD:
                startActivity(new Intent(this, RosterEditActivity.class));
                return true;
            case MENU_IMPORT:
                startActivity(importIntent());
                return true;
            case MENU_SETTINGS:
                startActivity(new Intent(this, RMPreferenceActivity.class));
                return true;
            case MENU_REPORTS:
                startActivity(new Intent(this, RMReportActivity.class));
                return true;
            case MENU_EXPORT:
                startActivity(new Intent(this, RMExport2CalendarActivity.class));
                return true;
        }
        // Ids not added above go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
