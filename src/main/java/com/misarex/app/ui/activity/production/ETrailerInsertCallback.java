/*
 * Receives the result of the request that sends a scanned E-Trailer TPMS record to the production
 * database from RegisterETrailerTPMSActivity. On success it shows a toast and leaves the screen
 * through the owner's back handling. On error it shows a failure toast, clears the owner's fields
 * and lets scanning resume. Neither result does anything once the activity is finishing.
 */
package com.misarex.app.ui.activity.production;

import android.app.Activity;
import android.util.Log;

import com.misarex.app.ui.uiviews.UiMessages;

import app.callback2.Callback;

import org.json.JSONObject;

import misarex.com.machremote.R;

class ETrailerInsertCallback implements Callback<JSONObject> {
    final RegisterETrailerTPMSActivity owner;
    final Activity activity;

    ETrailerInsertCallback(RegisterETrailerTPMSActivity owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    private void showSuccessAndReturn(Activity activity) {
        UiMessages.showShortToast(activity, R.string.registration_of_etrailer_tpms_succeeded);
        // onBackPressed in the owner also navigates to ProductionActivity, so the fields and
        // detection are left as they are here.
        owner.onBackPressed();
    }

    private static void showFailureToast(Activity activity) {
        UiMessages.showShortToast(activity, R.string.registration_of_etrailer_tpms_failed);
    }

    @Override
    public void onSuccess(JSONObject result) {
        Log.d(RegisterETrailerTPMSActivity.getTag(), "Successfully inserted new sensor in production database.");
        if (activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> showSuccessAndReturn(activity));
    }

    @Override
    public void onError(Throwable error) {
        Log.d(RegisterETrailerTPMSActivity.getTag(), "Error inserting sensor in production database. Error: " + error.getMessage());
        if (activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> showFailureToast(activity));
        owner.resetFields();
        owner.resetDetection.run();
    }
}
