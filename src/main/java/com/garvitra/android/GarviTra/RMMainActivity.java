package com.garvitra.android.GarviTra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garvitra.android.GarviTra.Activity.RosterListActivity;

/**
 * The launcher, and the target of restarts, notification taps and the widgets' logo: opens the
 * duty list.
 */
public class RMMainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, RosterListActivity.class));
        finish();
    }
}
