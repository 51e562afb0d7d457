/*
 * Shows and edits the LTE SIM state, the APN credentials and the roaming and SIM slot settings.
 * onCreateView binds the views, fills simStateMessages and stores the activity. onResume then
 * feeds the current state from machHandler.getState2 into onStateChanged and binds the button
 * listeners, which onPause clears again. onStateChanged reads LTE_* keys and posts view changes
 * through runOnUiThread: it chooses which PIN/PUK fields and buttons appear and sets lockType,
 * which the insert-code button passes to LteSimPinDialog. onConfigChanged adds the roaming and SIM
 * slot rows when the configuration has those values, and turning roaming off goes through a yes/no
 * confirmation in RoamingSwitchListener.
 */
package app.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import validation.EmailValidator;

import analytics.AppConstants;

import app.device.state.DeviceStateValue;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.dialogs.LteApnSettingsDialog;
import app.dialogs.LteModemRestartDialog;
import app.dialogs.LteSimPinDialog;
import app.dialogs.OkDialog;
import app.dialogs.YesNoDialog;
import app.ui.handler.ValueChangeListener;

import com.google.android.material.textfield.TextInputLayout;
import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.valuerows.ValueGroup;

import machine.data.MachineData;

import java.util.HashMap;
import java.util.Map;

import misarex.com.machremote.R;

/**
 * Fragment containing the LTE SIM, APN and roaming settings.
 */
public class LteDetailsFragment extends MachFragment {
    /**
     * Set from getActivity() in onCreateView and used for every runOnUiThread call and dialog, so onCreateView must run before
     * any state update.
     */
    private MainActivity activity;
    /**
     * Parent layout into which onConfigChanged inserts the roaming row at index 1 and the SIM slot
     * row at index 2.
     */
    private LinearLayout detailsLayout;

    private Button restartModemButton;
    private Button confirmButton;
    private EditText apnInput;
    private EditText usernameInput;
    private EditText passwordInput;
    private ImageView apnHelpImage;
    private LinearLayout pinPukContainer;
    private TextInputLayout pinLayout;
    private TextInputLayout pukLayout;

    private TextView simValueText;
    /**
     * Maps LTE_SIM_VALUE codes to display text. It is filled in populateErrorMessages, and a code
     * missing from it leads onStateChanged to hide the message rather than show empty text.
     */
    private HashMap<String, String> simStateMessages = new HashMap<>();
    private Button insertCodeButton;
    private EditText pinInput;
    private EditText pukInput;
    /**
     * Starts as PIN in onCreateView. onStateChanged changes it on the UI thread, and its value is
     * read when the insert-code button is clicked.
     */
    private LockType lockType;
    private View bottomDivider;
    private ValueGroup roamingRow;
    private ValueGroup simSlotRow;
    private static String TAG = LteDetailsFragment.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View parentView = inflater.inflate(R.layout.fragment_lte_details, container, false);

        CardTitleView cardTitleView = (CardTitleView) parentView.findViewById(R.id.lte_details_ctv);
        cardTitleView.setIconVisibility(View.GONE);
        cardTitleView.resetTitleMargin();

        // Both the application and activity casts use getActivity() directly, so this expects the
        // fragment to be attached when its view is created.
        MachApp app = (MachApp) getActivity().getApplication();
        activity = (MainActivity) getActivity();

        app.getHardwareType();

        app.sendScreenEvent(AppConstants.Screen.SCREEN_SETTINGS_LTE_SETTINGS.name());

        MachineData config = app.getMotorhome().getConfig();
        // The message map must be filled before onResume calls onStateChanged, or every SIM code
        // would miss and its message would stay hidden.
        populateErrorMessages(config);

        detailsLayout = (LinearLayout) parentView.findViewById(R.id.details_ll);

        // PIN is the default until a PUK state arrives.
        lockType = LockType.PIN;
        simValueText = (TextView) parentView.findViewById(R.id.lte_details_sim_value_tv);
        confirmButton = (Button) parentView.findViewById(R.id.lte_details_confirm);
        restartModemButton = (Button) parentView.findViewById(R.id.lte_details_restart_modem_button);
        apnInput = (EditText) parentView.findViewById(R.id.input_lte_details_apn);
        apnHelpImage = parentView.findViewById(R.id.apn_explanation_image);
        usernameInput = parentView.findViewById(R.id.input_lte_details_username);
        passwordInput = parentView.findViewById(R.id.input_lte_details_password);
        bottomDivider = parentView.findViewById(R.id.lte_details_bottom_divider);
        insertCodeButton = (Button) parentView.findViewById(R.id.lte_details_insert_code_confirm_button);
        pinInput = (EditText) parentView.findViewById(R.id.lte_details_insert_code_pin);
        pukInput = (EditText) parentView.findViewById(R.id.lte_details_insert_code_puk);
        pinLayout = (TextInputLayout) parentView.findViewById(R.id.lte_details_insert_code_pin_layout);
        pukLayout = (TextInputLayout) parentView.findViewById(R.id.lte_details_insert_code_puk_layout);
        pinPukContainer = (LinearLayout) parentView.findViewById(R.id.lte_pin_puk_fields_container);

        final String ok = activity.getString(R.string.close);
        final String explanation = activity.getString(R.string.apn_explanation);
        // The help text and button label are resolved once here and captured by the listener.
        apnHelpImage.setOnClickListener(v -> LteDetailsFragment.this.showApnHelp(explanation, ok, v));

        return parentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listeners are removed while paused and set again by bindClickListeners in onResume, so
        // the buttons do nothing between the two calls.
        confirmButton.setOnClickListener(null);
        insertCodeButton.setOnClickListener(null);
        restartModemButton.setOnClickListener(null);
    }


    @Override
    public void onResume() {
        super.onResume();

        if (machHandler != null) {
            final Map<String, PropertyValue> state = machHandler.getState2();
            // A null throwable with the full current state brings the views up to date on each
            // resume. When machHandler is null the views keep what they showed before, but the
            // listeners are still bound.
            onStateChanged(null, state);
        }
        bindClickListeners();
    }

    @Override
    public void onStateChanged(Throwable t, Map<String, PropertyValue> machState) {
        // The rows exist only once onConfigChanged has created them, so state that arrives earlier
        // skips them.
        if (roamingRow != null) {
            roamingRow.onStateChanged(t, machState);
        }
        if (simSlotRow != null) {
            simSlotRow.onStateChanged(t, machState);
        }
        if (machState.containsKey("LTE_SIM_VALUE")) {
            String simValue = machState.get("LTE_SIM_VALUE").asString();
            // Any value other than SIM_READY makes the message and divider candidates for showing.
            int visibility = simValue.equals("SIM_READY") ? View.GONE : View.VISIBLE;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For example, "SIM_PUK" is in the map, so its text and the divider are shown.
                    // "SIM_READY" hides them, as does a code not in the map, which also hides the
                    // PIN/PUK container.
                    if (visibility == View.VISIBLE && simStateMessages.containsKey(simValue)) {
                        String message = simStateMessages.get(simValue);
                        simValueText.setText(message);
                        simValueText.setVisibility(visibility);
                        bottomDivider.setVisibility(visibility);
                    } else {
                        simValueText.setVisibility(View.GONE);
                        bottomDivider.setVisibility(View.GONE);
                        // This hides the container, but the PIN and PUK branches below show it
                        // again in the same run.
                        pinPukContainer.setVisibility(View.GONE);
                    }

                    // For SIM_PIN or SIM_PIN2 only the PIN field is shown, the restart button is
                    // hidden, and the insert-code button sends a PIN-type request.
                    if (simValue.equals("SIM_PIN") || simValue.equals("SIM_PIN2")) {
                        lockType = LockType.PIN;
                        pinPukContainer.setVisibility(View.VISIBLE);
                        restartModemButton.setVisibility(View.GONE);
                        insertCodeButton.setVisibility(View.VISIBLE);
                        pinLayout.setVisibility(View.VISIBLE);
                        pukLayout.setVisibility(View.GONE);
                    } else if (simValue.equals("SIM_PUK") || simValue.equals("SIM_PUK2")) {
                        // For a PUK lock both fields are shown and the PIN field's hint asks for a
                        // new PIN. The dialog receives PUK as the lock type along with both
                        // values.
                        lockType = LockType.PUK;
                        pinPukContainer.setVisibility(View.VISIBLE);
                        restartModemButton.setVisibility(View.GONE);
                        insertCodeButton.setVisibility(View.VISIBLE);
                        pukLayout.setVisibility(View.VISIBLE);
                        pinLayout.setVisibility(View.VISIBLE);
                        pinLayout.setHint(getString(R.string.lteInsertNewPin));
                    } else if (simValue.equals("SIM_NOT_INSERTED")) {
                        insertCodeButton.setVisibility(View.GONE);
                        pinLayout.setVisibility(View.GONE);
                        pukLayout.setVisibility(View.GONE);
                    } else {
                        restartModemButton.setVisibility(View.GONE);
                        insertCodeButton.setVisibility(View.GONE);
                        pukLayout.setVisibility(View.GONE);
                        pinLayout.setVisibility(View.GONE);
                    }
                }
            });
        }

        if (machState.containsKey("LTE_SIM_APN_VALUE")) {
            final String apn = machState.get("LTE_SIM_APN_VALUE").asString();
            // The APN is shown as received; unlike the username and password, it is not checked
            // with isEmpty.
            activity.runOnUiThread(() -> setApnText(apn));
        }

        if (machState.containsKey("LTE_SIM_USERNAME_VALUE")) {
            String username = machState.get("LTE_SIM_USERNAME_VALUE").asString();
            // A value that EmailValidator.isEmpty accepts is shown as an empty field instead.
            if (EmailValidator.isEmpty(username)) {
                username = "";
            }

            final String text = username;
            activity.runOnUiThread(() -> setUsernameText(text));
        }

        if (machState.containsKey("LTE_SIM_PASSWORD_VALUE")) {
            String password = machState.get("LTE_SIM_PASSWORD_VALUE").asString();

            if (EmailValidator.isEmpty(password)) {
                password = "";
            }

            final String text = password;
            activity.runOnUiThread(() -> setPasswordText(text));
        }
    }

    /**
     * Tells LteSimPinDialog whether the entered codes unlock a PIN or a PUK state.
     */
    public enum LockType {
        PIN, PUK
    }

    @Override
    public void onConfigChanged(MachineData machineData) {
        // Each call inflates a new row at index 1 and replaces roamingRow. A row is created only
        // when its value is present in the configuration.
        if (machineData.hasValue("USER_ALLOWS_ROAMING")) {
            View roamingContainer = ValueGroup.inflateValueGroupAt(getLayoutInflater(), detailsLayout, 1);
            roamingRow = new ValueGroup(roamingContainer, getString(R.string.user_allow_roaming), "USER_ALLOWS_ROAMING", false);
            roamingRow.setMotorhome(machHandler);
            roamingRow.setImageDrawable(R.attr.icon_roaming);
            roamingRow.applySemiBold();
            roamingRow.onConfigChanged(machineData);
            // Only the roaming row gets a change listener, and it is the one that asks for
            // confirmation before turning off.
            roamingRow.setChangeListener(new RoamingSwitchListener("USER_ALLOWS_ROAMING", (MainActivity) getActivity(), roamingRow, machHandler));
        }

        if (machineData.hasValue("LTE_SIM_SELECTED_SLOT")) {
            View simSlotContainer = ValueGroup.inflateValueGroupAt(getLayoutInflater(), detailsLayout, 2);
            simSlotRow = new ValueGroup(simSlotContainer, getString(R.string.select_sim_card), "LTE_SIM_SELECTED_SLOT", false);
            simSlotRow.setMotorhome(machHandler);
            simSlotRow.setImageDrawable(R.attr.icon_roaming);
            simSlotRow.applySemiBold();
            simSlotRow.onConfigChanged(machineData);
        }
    }

    /**
     * New listener objects are created on each resume. The dialogs read lockType, the field text
     * and machHandler at click time.
     */
    private void bindClickListeners() {
        confirmButton.setOnClickListener(view -> onSaveApnClicked(view));
        insertCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are read whatever the lock type, and LteSimPinDialog receives both
                // values.
                String pin = LteDetailsFragment.this.pinInput.getText().toString();
                String puk = LteDetailsFragment.this.pukInput.getText().toString();
                LteSimPinDialog dialog = new LteSimPinDialog(lockType, pin, puk, activity, machHandler);
                dialog.show();
            }
        });
        restartModemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LteModemRestartDialog dialog = new LteModemRestartDialog(activity, machHandler);
                dialog.show();
            }
        });
    }

    private void populateErrorMessages(MachineData machData) {
        simStateMessages.put("INCORRECT_PASSWORD", getString(R.string.lte_incorrect_password));
        simStateMessages.put("NETWORK_REGISTRATION_FAILED", getString(R.string.lte_network_registration_failed));
        simStateMessages.put("INCORRECT_APN", getString(R.string.lte_incorrect_apn));
        simStateMessages.put("INCORRECT_PDP_AUTHENTICATION", getString(R.string.lte_incorrect_pdp_authentication));
        simStateMessages.put("SIM_PIN", getString(R.string.lte_sim_pin));
        simStateMessages.put("SIM_PIN2", getString(R.string.lte_sim_pin2));
        simStateMessages.put("SIM_PUK", getString(R.string.lte_sim_puk));
        simStateMessages.put("SIM_PUK2", getString(R.string.lte_sim_puk2));
        simStateMessages.put("PH_SIM_PIN", getString(R.string.lte_sim_pin_ph));
        simStateMessages.put("PH_FSIM_PIN", getString(R.string.lte_fsim_pin_ph));
        simStateMessages.put("PH_FSIM_PUK", getString(R.string.lte_fsim_puk_ph));
        simStateMessages.put("PH_NET_PIN", getString(R.string.lte_net_pin_ph));
        simStateMessages.put("PH_NET_PUK", getString(R.string.lte_net_puk_ph));
        simStateMessages.put("PH_NETSUB_PIN", getString(R.string.lte_netsub_pin_ph));
        simStateMessages.put("PH_NETSUB_PUK", getString(R.string.lte_netsub_puk_ph));
        simStateMessages.put("PH_SP_PIN", getString(R.string.lte_sp_pin_ph));
        simStateMessages.put("PH_SP_PUK", getString(R.string.lte_sp_puk_ph));
        simStateMessages.put("PH_CORP_PIN", getString(R.string.lte_corp_pin_ph));
        simStateMessages.put("PH_CORP_PUK", getString(R.string.lte_corp_puk_ph));
        simStateMessages.put("SIM_NOT_INSERTED", getString(R.string.lte_sim_not_inserted));
    }

    private void onSaveApnClicked(View v) {
        // All three values are trimmed before they are handed to the confirmation dialog, which
        // receives them from here.
        String currentAPN = apnInput.getText().toString().trim();
        String currentUsername = usernameInput.getText().toString().trim();
        String currentPassword = passwordInput.getText().toString().trim();
        LteApnSettingsDialog dialog = new LteApnSettingsDialog(activity, machHandler, currentAPN, currentUsername, currentPassword);
        dialog.show();
    }

    private void showApnHelp(String explanation, String ok, View view) {
        new OkDialog(activity, explanation, ok).show();
    }

    private void setApnText(String text) {
        apnInput.setText(text);
    }

    private void setUsernameText(String text) {
        usernameInput.setText(text);
    }

    private void setPasswordText(String text) {
        passwordInput.setText(text);
    }

    /**
     * Routes roaming switch changes. Turning roaming off waits for a yes/no answer, and a No or a
     * cancelled dialog reverts the switch through revertToPrevious.
     */
    private class RoamingSwitchListener extends ValueChangeListener {
        RoamingSwitchListener(String path, MainActivity activity, ValueGroup caller, Motorhome handler) {
            super(path, activity, caller, handler);
        }

        /**
         * A Yes applies the change through the base listener; a No restores the previous switch
         * state.
         */
        private void onConfirmResult(String path, PropertyValue newValue, boolean confirmed) {
            if (confirmed) {
                super.onValueChanged(path, newValue);
            } else {
                super.revertToPrevious();
            }
        }

        /**
         * Dismissing the dialog by cancelling it also reverts, so the switch never stays off
         * without a Yes.
         */
        private void onCancel2(DialogInterface dialog) {
            super.revertToPrevious();
        }

        private void showConfirmDialog(Activity activity, YesNoDialog.YesNoListener listener) {
            Dialog dialog = new YesNoDialog(activity, R.string.user_allow_roaming_check, listener);
            dialog.setOnCancelListener(di -> RoamingSwitchListener.this.onCancel2(di));
            dialog.show();
        }

        @Override
        public void onValueChanged(String path, PropertyValue newValue) {
            // When getActivity() gives null, an OFF value is applied without asking.
            Activity activity = LteDetailsFragment.this.getActivity();
            // Switching roaming off needs the user's confirmation first
            if (activity != null && newValue.asEnumStatus().matches(DeviceStateValue.OFF.value)) {
                YesNoDialog.YesNoListener listener = confirmed -> RoamingSwitchListener.this.onConfirmResult(path, newValue, confirmed);
                // The dialog is built and shown on the UI thread, because this change callback may
                // come from elsewhere.
                activity.runOnUiThread(() -> RoamingSwitchListener.this.showConfirmDialog(activity, listener));
            } else {
                super.onValueChanged(path, newValue);
            }
        }
    }
}
