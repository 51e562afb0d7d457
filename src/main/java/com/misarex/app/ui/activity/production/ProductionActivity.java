/*
 * Menu screen that leads to the two sensor registration screens and back to LoadingActivity.
 * onCreate sets the theme, locks portrait orientation, caches the MachApp and wires the two
 * buttons and the back row to MachApp.navigateTo. Both the back row and the system back key lead
 * to LoadingActivity, so this screen never returns to whatever opened it.
 */
package com.misarex.app.ui.activity.production;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.LoadingActivity;
import com.misarex.app.ui.uiviews.UiMessages;

import misarex.com.machremote.R;

public class ProductionActivity extends AppCompatActivity {
    private MachApp app;

    private void openETrailerRegistration(View v) {
        app.navigateTo(this, RegisterETrailerTPMSActivity.class);
    }

    private void openMopekaProRegistration(View v) {
        app.navigateTo(this, RegisterMopekaProActivity.class);
    }

    private void openLoading(View v) {
        app.navigateTo(this, LoadingActivity.class);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This runs after super.onBackPressed, so the navigation to LoadingActivity is added to
        // the default back handling rather than replacing it.
        app.navigateTo(this, LoadingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so that the inflated
        // layout picks it up.
        setTheme(UiMessages.getThemeResId(this));
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_production);
        app = (MachApp) getApplication();
        ((Button) findViewById(R.id.add_etrailer_tpms)).setOnClickListener(this::openETrailerRegistration);
        ((Button) findViewById(R.id.add_mopeka_pro)).setOnClickListener(this::openMopekaProRegistration);
        ((LinearLayout) findViewById(R.id.back_ll)).setOnClickListener(this::openLoading);
    }
}
