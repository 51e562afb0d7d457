/*
 * An upgrade notice with a "do not show again" checkbox and one confirm button. Confirming records
 * the checkbox through MachApp, logs an analytics event and then dismisses the dialog. Back
 * presses and outside touches can't close it.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.misarex.app.MachApp;

import analytics.AppConstants;

import app.analytics.ContentAnalytics;

import misarex.com.machremote.R;

public class UpgradeMachBasicDialog extends Dialog {
    private final MachApp app;

    public UpgradeMachBasicDialog(MachApp app, Context context) {
        super(context);
        this.app = app;
    }

    private void onConfirmClick(CheckBox doNotShow, View view) {
        // The preference is written only when the box is ticked, and only as true. Leaving it
        // unticked never clears an earlier true.
        if (doNotShow.isChecked()) {
            app.setBooleanPreference(AppConstants.upgradeConfirmedPref, true);
        }
        // Logged on every confirm, whether or not the box was ticked.
        ContentAnalytics.logEvent(ContentAnalytics.AnalyticsAction.MACH_BASIC_UPGRADE_SHOWN);
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upgrade_mach_basic);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        CheckBox doNotShow = findViewById(R.id.do_not_show_again);
        Button confirmButton = findViewById(R.id.dialog_ok);
        // The lambda captures doNotShow, so its state is read when the button is clicked.
        confirmButton.setOnClickListener(view -> onConfirmClick(doNotShow,view));
    }
}
