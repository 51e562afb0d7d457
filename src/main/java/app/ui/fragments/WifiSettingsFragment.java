/*
 * Lets the user change the machine's WiFi SSID and password. onCreateView fills the SSID field
 * from the handler's cached value or from a settings fetch. The confirm button runs
 * validateAndSave, which checks the fields, reports the first failed rule as a toast and clears
 * both password fields, and otherwise sends ssid and password as the wifiPassword system setting.
 * The success toast and the switch to the Home fragment are posted right after sending, without
 * waiting for the reply, whose result is only logged.
 */
package app.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import analytics.AppConstants;

import app.callback2.Callback;
import app.device3.Motorhome;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UiMessages;

import machine.data.MachineData;

import misarex.com.machremote.R;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiSettingsFragment extends MachFragment {
    private static final String TAG = "WifiSettingsFragment";

    // we accept SSIDs of length 1-32
    private static final Pattern SSID_PATTERN = Pattern.compile("^[^!#;+\\]/\"\\t][^+\\]/\"\\t]{0,30}[^ !#;+\\]/\"\\t]$|^[^ !#;+\\]/\"\\t]");
    
    // focus on ASCII range from space (code point 0x20) up to tilde (code point 0x7E)
    private static final Pattern PRINTABLE_PATTERN = Pattern.compile("^[\\x20-\\x7E]*$");
    
    /**
     * Bound in onCreateView. The two password fields are emptied on every failed validation, while
     * the SSID field keeps its text.
     */
    private AppCompatAutoCompleteTextView ssidField;
    private AppCompatAutoCompleteTextView passwordField;
    private AppCompatAutoCompleteTextView confirmField;

    /**
     * Builds the request body with the keys ssid and password. Nothing is sent without a handler,
     * and a JSON error is only logged.
     */
    private void sendWifiSettings(final String ssid, final String password) {
        final JSONObject body = new JSONObject();
        try {
            body.put("ssid", ssid);
            body.put("password", password);
        } catch (JSONException e) {
            Log.e(TAG, "Error adding field to JSONObject: " + e);
        }

        final Motorhome mh = this.machHandler;
        if(mh == null){
            return;
        }

        mh.executeSystemSetting("wifiPassword", body, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                Log.d(TAG, "Successfully set new WiFi settings: " + result.toString());
            }

            @Override
            public void onError(Throwable tr) {
                Log.e(TAG, "Error configuring new WiFi settings!", tr);
            }
        });
    }

    /**
     * Returns true when validation failed. It checks, in order, SSID length, SSID characters,
     * password match, password length and password characters, and reports only the first failure.
     * Every failure clears the password and confirmation fields but leaves the SSID.
     */
    private boolean validateInputs(boolean isSsidLengthOk, boolean isSsidValid, boolean passwordsMatch,
                                   boolean isPasswordLengthOk, boolean isPasswordPrintable, Activity activity) {
        if (!isSsidLengthOk) {
            activity.runOnUiThread(()->WifiSettingsFragment.showSsidEmptyToast(activity));
            clearFields(this.passwordField, this.confirmField);
            return true;
        }
        if (!isSsidValid) {
            activity.runOnUiThread(()->WifiSettingsFragment.showSsidInvalidToast(activity));
            clearFields(this.passwordField, this.confirmField);
            return true;
        }
        if (!passwordsMatch) {
            activity.runOnUiThread(()->WifiSettingsFragment.showPasswordMismatchToast(activity));
            clearFields(this.passwordField, this.confirmField);
            return true;
        }
        if (!isPasswordLengthOk){
            activity.runOnUiThread(()->WifiSettingsFragment.showPasswordLengthToast(activity));
            clearFields(this.passwordField, this.confirmField);
            return true;
        }
        if (!isPasswordPrintable){
            activity.runOnUiThread(()->WifiSettingsFragment.showPasswordCharsToast(activity));
            clearFields(this.passwordField, this.confirmField);
            return true;
        }
        return false;
    }

    private boolean passwordsMatch(String value, String password2) {
        return value.equals(password2);
    }

    private void clearFields(AutoCompleteTextView p1, AutoCompleteTextView p2) {
        p1.setText("");
        p2.setText("");
    }

    /**
     * Prefers the SSID the handler already holds; only when that is null does it fetch the
     * wifiSsid setting and read its value field. Nothing happens without a handler or an attached
     * activity.
     */
    private void loadCurrentSsid() {
        if(this.machHandler == null){
            return;
        }
        final Activity act = this.getActivity();
        if(act != null) {
            String ssid = this.machHandler.getWifiSsid();
            if(ssid != null){
                act.runOnUiThread(()->setSsidText(ssid));
                return;
            }
            this.machHandler.fetchSettings("wifiSsid", new Callback<JSONObject>() {
                private void showSsid(final String ssid) {
                    ssidField.setText(ssid);
                }

                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        String ssid = result.getString("value");
                        act.runOnUiThread(()->showSsid(ssid));
                    } catch(Throwable tr) {
                        Log.e(TAG, "Error parsing wifiSettings response: " + tr);
                    }
                }

                @Override
                public void onError(Throwable tr) {
                    Log.e(TAG, "Error retrieving wifiSettings SSID: " + tr);
                }
            });
        }

    }

    /**
     * The empty string matches, so emptiness is left to the length check. For example, a password
     * containing an accented letter or a tab fails.
     */
    private boolean isPrintable(String t){
        return PRINTABLE_PATTERN.matcher(t).matches();
    }
    /**
     * Allows 8 to 24 characters inclusive, measured after the trim in validateAndSave.
     */
    private boolean isPasswordLengthValid(String t){
        return t.length() >= 8 && t.length() <= 24;
    }
    /**
     * Allows 1 to 24 characters. The SSID is not trimmed, so spaces count toward the length.
     */
    private boolean isSsidLengthValid(String ssid) {
        return ssid.length() > 0 && ssid.length() <= 24;
    }
    /**
     * With matches(), the whole SSID must fit one of two alternatives. The first is a single
     * character other than space, !, #, ;, +, ], /, double quote or tab. The second is two to 32
     * characters in which none is +, ], /, double quote or tab, the first is not !, # or ;, and
     * the last is not a space, !, # or ;. For example, "home net" passes and "home " fails because
     * of its trailing space.
     */
    private boolean isSsidValid(String ssid) {
        return SSID_PATTERN.matcher(ssid).matches();
    }
    private void setSsidText(final String ssid) {
        this.ssidField.setText(ssid);
    }

    /**
     * Validates the root view passed in by onCreateView, whose context navigateHome later casts to
     * MainActivity.
     */
    private void onConfirmClicked(final View view, final View v1){
        validateAndSave(view);
    }

    private static void showSuccessToast(final Activity activity) {
        UiMessages.showToast(activity, R.string.wifi_settings_changing_succeeded, Toast.LENGTH_SHORT);
    }
    private static void navigateHome(final View v){
        Log.i(TAG, "Setting home fragment from WifiSettingsFragment.");
        ((MainActivity)v.getContext()).switchFragment2("Home");
    }
    /**
     * This toast and showSsidInvalidToast show the same message, so the user sees one SSID error
     * for both length and character failures.
     */
    private static void showSsidEmptyToast(final Activity activity) {
        UiMessages.showToast(activity, R.string.wifi_settings_invalid_ssid, Toast.LENGTH_SHORT);
    }
    private static void showSsidInvalidToast(final Activity activity) {
        UiMessages.showToast(activity, R.string.wifi_settings_invalid_ssid, Toast.LENGTH_SHORT);
    }
    private static void showPasswordMismatchToast(final Activity activity) {
        UiMessages.showToast(activity, R.string.wifi_settings_passwords_dont_match, Toast.LENGTH_SHORT);
    }
    private static void showPasswordLengthToast(final Activity activity) {
        UiMessages.showToast(activity, R.string.wifi_settings_invalid_password, Toast.LENGTH_SHORT);
    }
    private static void showPasswordCharsToast(final Activity activity) {
        UiMessages.showToast(activity, R.string.wifi_settings_invalid_password_characters, Toast.LENGTH_SHORT);
    }
    /**
     * Passwords are trimmed before any check, so "  secret12  " is sent as "secret12". All five
     * checks are computed up front and then judged in order by validateInputs.
     */
    private void validateAndSave(final View v) {
        String ssid = ssidField.getText().toString();
        String pwd1 = passwordField.getText().toString().trim();
        String pwd2 = confirmField.getText().toString().trim();

        boolean isSsidLengthValid = isSsidLengthValid(ssid);
        boolean isSsidValid = isSsidValid(ssid);
        boolean isPasswordEqual = passwordsMatch(pwd1, pwd2);
        boolean isPasswordLengthValid = isPasswordLengthValid(pwd1);
        boolean isPasswordChar = isPrintable(pwd1);

        final Activity activity = this.getActivity();

        final boolean validationFailed = validateInputs(isSsidLengthValid, isSsidValid, isPasswordEqual, isPasswordLengthValid, isPasswordChar, activity);
        if(validationFailed){
            return;
        }
        // Sending, the success toast and the navigation all require an attached activity.
        if(activity != null) {
            sendWifiSettings(ssid, pwd1);
            activity.runOnUiThread(()->WifiSettingsFragment.showSuccessToast(activity));
            activity.runOnUiThread(()->WifiSettingsFragment.navigateHome(v));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_wifi_settings, container, false);

        final CardTitleView ctv = rootView.findViewById(R.id.fragment_wifi_settings_ctv);
        ctv.setIconVisibility(View.GONE);
        ctv.resetTitleMargin();

        MachApp app = (MachApp) ((MainActivity)getActivity()).getApplication();
        app.sendScreenEvent(AppConstants.Screen.SCREEN_SETTINGS_WIFI_SETTINGS.name());

        ssidField = rootView.findViewById(R.id.et_wifi_settings_ssid);
        // Called before the password fields are bound, which is fine because it touches only the
        // SSID field.
        loadCurrentSsid();

        this.passwordField = rootView.findViewById(R.id.et_wifi_settings_pw1);
        this.confirmField = rootView.findViewById(R.id.et_wifi_settings_pw2);

        Button confirmButton = rootView.findViewById(R.id.wifi_settings_confirm);

        confirmButton.setOnClickListener(v -> onConfirmClicked(rootView, v));
        return rootView;
    }



    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // refresh on startup to not wait for a state event
        if(machHandler != null){
            onStateChanged(null, machHandler.getState2());
        }
    }

    @Override
    public void onConfigChanged(final MachineData config) {

    }
}
