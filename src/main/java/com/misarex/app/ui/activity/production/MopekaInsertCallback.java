/*
 * Receives the result of the request that sends a scanned Mopeka Pro record to the production
 * database from RegisterMopekaProActivity. Unlike the E-Trailer flow, success keeps the user on
 * the scan screen: a toast is shown, the fields are cleared and detection is reopened so the next
 * sensor can be scanned right away. Errors show a failure toast and reset the same way, and
 * neither result does anything once the activity is finishing.
 */
package com.misarex.app.ui.activity.production;

import android.app.Activity;
import android.util.Log;

import com.misarex.app.ui.uiviews.UiMessages;

import app.callback2.Callback;

import org.json.JSONObject;

import misarex.com.machremote.R;

class MopekaInsertCallback implements Callback<JSONObject> {
    final RegisterMopekaProActivity owner;
    final Activity activity;

    MopekaInsertCallback(RegisterMopekaProActivity owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    private void showSuccessAndReturn(Activity activity) {
        UiMessages.showShortToast(activity, R.string.registration_of_mopeka_pro_succeeded);
        owner.resetFields();
        owner.resetDetection.run();
    }

    private static void showFailureToast(Activity activity) {
        UiMessages.showShortToast(activity, R.string.registration_of_mopeka_pro_failed);
    }

    @Override
    public void onSuccess(JSONObject result) {
        Log.d(RegisterMopekaProActivity.getTag(), "Successfully inserted new sensor in production database.");
        if (activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> showSuccessAndReturn(activity));
    }

    @Override
    public void onError(Throwable error) {
        Log.d(RegisterMopekaProActivity.getTag(), "Error inserting sensor in production database. Error: " + error.getMessage());
        if (activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> showFailureToast(activity));
        // resetFields posts its own clearing to the UI thread, so calling it from the network
        // callback's thread is allowed.
        owner.resetFields();
        owner.resetDetection.run();
    }
}
