/*
 * Shows three mutually exclusive toggle buttons for the machine's user power regime, mirrors the
 * regimes reported through machHandler, and writes a new user regime back after the user confirms
 * it. onStateChanged parses SYSTEM_POWER_REGIME and USER_POWER_REGIME into fields and redraws the
 * toggles, and onResume replays the full current state into it. A click checks the clicked toggle
 * at once and opens a yes/no dialog. Confirming calls setUserRegime, whose callback shows a toast
 * on success or restores the toggles and shows a failure dialog on error. onCreateView must run
 * before any state update, because updateToggles uses the button fields it assigns.
 */
package app.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UiMessages;

import analytics.AppConstants;

import app.callback2.Callback;

import app.device.state.HibernationMode;
import app.device.state.PowerMode;

import app.device3.PropertyValue;

import app.dialogs.EnergySavingInfoDialog;
import app.dialogs.OkDialog;
import app.dialogs.YesNoDialog;

import machine.data.MachineData;

import misarex.com.machremote.R;

import java.util.Map;

public class EnergySavingFragment extends MachFragment {

    private static final String TAG = EnergySavingFragment.class.getSimpleName();

    /**
     * Last user regime reported by the machine, ALWAYS_ON until a state arrives; it changes only
     * in onStateChanged, so after a successful write it keeps the old value until the machine
     * reports the new one.
     */
    private HibernationMode userRegime = HibernationMode.ALWAYS_ON;
    /**
     * Last system regime reported; used only to choose between the success and sleeping texts
     * after a write.
     */
    private PowerMode systemRegime = PowerMode.ON;

    private ToggleButton alwaysOnButton, energySavingButton, shutdownButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_mach_energy_saving, container, false);
        CardTitleView titleView = view.findViewById(R.id.fragment_mach_energy_saving_ctv);
        titleView.setIconVisibility(View.GONE);
        titleView.resetTitleMargin();
        ((MachApp) ((MainActivity) getActivity()).getApplication())
                .sendScreenEvent(AppConstants.Screen.SCREEN_SETTINGS_ENERGY_SAVING_SETTINGS.name());
        alwaysOnButton = view.findViewById(R.id.energy_saving_always_on_button);
        energySavingButton = view.findViewById(R.id.energy_saving_energy_saving_button);
        shutdownButton = view.findViewById(R.id.energy_saving_shutdown_button);
        // Each tag holds the regime its button stands for, and onRegimeClicked reads it back with
        // a cast, so the tags must be set before a click can arrive.
        alwaysOnButton.setTag(HibernationMode.ALWAYS_ON);
        energySavingButton.setTag(HibernationMode.WAITING_HIBERNATION);
        shutdownButton.setTag(HibernationMode.SHUTDOWN);
        bindListeners(view);
        return view;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume called in " + TAG);
        super.onResume();
        // When machHandler is null nothing is refreshed; otherwise the whole current state is
        // passed as if every property had changed, so both regimes are re-read.
        if (machHandler != null) {
            onStateChanged(null, machHandler.getState2());
        }
    }

    @Override
    public void onConfigChanged(MachineData data) {
    }

    @Override
    public void onStateChanged(Throwable th, Map<String, PropertyValue> changes) {
        // A missing key keeps the field's previous value. A name valueOf cannot parse falls back
        // to ON, or to ALWAYS_ON for the user regime: "FOO" gives IllegalArgumentException, and a
        // null string gives NullPointerException, and the catch takes both.
        if (changes.containsKey("SYSTEM_POWER_REGIME")) {
            String powerModeStr = changes.get("SYSTEM_POWER_REGIME").asString();
            Log.d(TAG, "SYSTEM_POWER_REGIME: " + powerModeStr);
            try {
                systemRegime = PowerMode.valueOf(powerModeStr);
            } catch (Throwable th2) {
                systemRegime = PowerMode.ON;
            }
        }
        if (changes.containsKey("USER_POWER_REGIME")) {
            String hibernationModeStr = changes.get("USER_POWER_REGIME").asString();
            Log.d(TAG, "USER_POWER_REGIME: " + hibernationModeStr);
            try {
                userRegime = HibernationMode.valueOf(hibernationModeStr);
            } catch (Throwable th3) {
                userRegime = HibernationMode.ALWAYS_ON;
            }
        }
        // The toggles are redrawn on every change map, even one without either key, which also
        // replaces a check made provisionally while a dialog is open.
        updateToggles(userRegime);
    }

    private void bindListeners(View view) {
        ImageView infoButton = view.findViewById(R.id.energy_saving_info_button);
        infoButton.setOnClickListener(v -> onInfoClicked(v));

        // The listener keeps the activity captured here and passes it to every dialog it opens.
        Activity activity = getActivity();
        View.OnClickListener regimeButtonListener = v -> onRegimeClicked(activity, v);
        alwaysOnButton.setOnClickListener(regimeButtonListener);
        energySavingButton.setOnClickListener(regimeButtonListener);
        shutdownButton.setOnClickListener(regimeButtonListener);
    }

    private void onInfoClicked(View v) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> showInfoDialog(activity));
        }
    }

    private static void showInfoDialog(Activity activity) {
        new EnergySavingInfoDialog(activity).show();
    }

    private void onRegimeClicked(Activity activity, View v) {
        // A ToggleButton flips its own checked state on click, so clicking the current regime
        // would uncheck it. updateToggles puts it back: with ALWAYS_ON checked, a click unchecks
        // it, then updateToggles(ALWAYS_ON) checks it again.
        HibernationMode regime = (HibernationMode) v.getTag();
        if (regime == userRegime) {
            updateToggles(regime);
            return;
        }
        // A regime without a confirmation text gets no dialog and no write.
        Integer messageId = getConfirmTextRes(regime);
        if (messageId != null) {
            new YesNoDialog(activity, messageId, R.string.ok, R.string.dialog_set_value_cancel_btn_text, confirmed -> onConfirmResult(regime, confirmed)).show();
            // The clicked toggle is checked before the user answers. onConfirmResult then either
            // sends the write or restores the toggles from userRegime.
            updateToggles(regime);
        }
    }

    private void onConfirmResult(HibernationMode regime, boolean confirmed) {
        if (confirmed) {
            setUserRegime(regime);
        } else {
            updateToggles(userRegime);
        }
    }

    private void showMessage(Integer messageId) {
        Activity activity = this.getActivity();
        if (messageId != null && activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> showToast(activity, messageId));
        }
    }

    private static void showToast(Activity activity, Integer messageId) {
        UiMessages.showShortToast(activity, messageId);
    }

    /**
     * WAITING_HIBERNATION and ACTIVE_HIBERNATION share the energy-saving text. ACTIVE_HIBERNATION
     * has no button but can reach this method as the machine-reported regime.
     */
    private Integer getConfirmTextRes(HibernationMode regime) {
        switch (regime) {
            case ALWAYS_ON:
                return R.string.fragment_energy_saving_confirm_always_on_text;
            case WAITING_HIBERNATION:
            case ACTIVE_HIBERNATION:
                return R.string.fragment_energy_saving_confirm_energy_saving_text;
            case SHUTDOWN:
                return R.string.fragment_energy_saving_confirm_shutdown_text;
            default:
                return null;
        }
    }

    private Integer getSuccessTextRes(HibernationMode regime) {
        switch (regime) {
            case ALWAYS_ON:
                return R.string.fragment_energy_saving_successfully_set_always_on;
            case WAITING_HIBERNATION:
            case ACTIVE_HIBERNATION:
                return R.string.fragment_energy_saving_successfully_set_energy_saving;
            case SHUTDOWN:
                return R.string.fragment_energy_saving_successfully_set_shutdown;
            default:
                return null;
        }
    }

    private Integer getSleepingTextRes(HibernationMode regime) {
        switch (regime) {
            case ALWAYS_ON:
                return R.string.fragment_energy_saving_sleeping_always_on;
            case WAITING_HIBERNATION:
            case ACTIVE_HIBERNATION:
                return R.string.fragment_energy_saving_sleeping_energy_saving;
            case SHUTDOWN:
                return R.string.fragment_energy_saving_sleeping_shutdown;
            default:
                return null;
        }
    }

    /**
     * Codes 1 to 5 pick a specific message whatever the regime; any other code, including -1 from
     * onError when no marker matched, falls back to a regime text. With SHUTDOWN, code 3 gives
     * failed_set_3 and code -1 gives failed_set_shutdown.
     */
    private String getFailureText(HibernationMode regime, int errorCode) {
        switch (errorCode) {
            case 1:
                return getString(R.string.fragment_energy_saving_failed_set_1);
            case 2:
                return getString(R.string.fragment_energy_saving_failed_set_2);
            case 3:
                return getString(R.string.fragment_energy_saving_failed_set_3);
            case 4:
                return getString(R.string.fragment_energy_saving_failed_set_4);
            case 5:
                return getString(R.string.fragment_energy_saving_failed_set_5);
            default:
                switch (regime) {
                    case ALWAYS_ON:
                        return getString(R.string.fragment_energy_saving_failed_set_always_on);
                    case WAITING_HIBERNATION:
                    case ACTIVE_HIBERNATION:
                        return getString(R.string.fragment_energy_saving_failed_set_energy_saving);
                    case SHUTDOWN:
                        return getString(R.string.fragment_energy_saving_failed_set_shutdown);
                    default:
                        return null;
                }
        }
    }

    /**
     * The default branch covers ALWAYS_ON and any other value, so exactly one button ends up
     * checked. regime must not be null, because a switch on a null enum throws
     * NullPointerException.
     */
    private void updateToggles(HibernationMode regime) {
        switch (regime) {
            default:
                alwaysOnButton.setChecked(true);
                energySavingButton.setChecked(false);
                shutdownButton.setChecked(false);
                break;
            case WAITING_HIBERNATION:
            case ACTIVE_HIBERNATION:
                alwaysOnButton.setChecked(false);
                energySavingButton.setChecked(true);
                shutdownButton.setChecked(false);
                break;
            case SHUTDOWN:
                alwaysOnButton.setChecked(false);
                energySavingButton.setChecked(false);
                shutdownButton.setChecked(true);
                break;
        }
    }

    /**
     * When machHandler or mode is null nothing is written and no callback runs, so the toggles
     * stay as the click set them.
     */
    private void setUserRegime(final HibernationMode mode) {
        if (machHandler != null && mode != null) {
            // The regime is sent as its enum name, the same form onStateChanged later parses with
            // valueOf.
            machHandler.setValue("USER_POWER_REGIME", new PropertyValue(mode.toString()), new Callback<Void>() {

                @Override
                public void onSuccess(Void result) {
                    Activity activity = (MainActivity) getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        // Any system regime other than ON chooses the sleeping text. For example,
                        // SHUTDOWN set while the system is not ON shows
                        // fragment_energy_saving_sleeping_shutdown.
                        if (systemRegime == PowerMode.ON) {
                            showMessage(getSuccessTextRes(mode));
                        } else {
                            showMessage(getSleepingTextRes(mode));
                        }
                    } else {
                        Log.e(TAG, "Activity is null. Cannot update UI.");
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    Log.e(TAG, "Error setting user power regime ", throwable);
                    // Restores the toggles to the last reported regime, undoing the check made in
                    // onRegimeClicked.
                    updateToggles(userRegime);
                    String errorMessage = throwable.getMessage();
                    int errorCode = -1;
                    // The markers are tested in order 1 to 5 and the first match wins; a null
                    // message or one with no marker leaves the code at -1.
                    if (errorMessage != null) {
                        if (errorMessage.contains("changing_hibernation_failed_code_1")) {
                            errorCode = 1;
                        } else if (errorMessage.contains("changing_hibernation_failed_code_2")) {
                            errorCode = 2;
                        } else if (errorMessage.contains("changing_hibernation_failed_code_3")) {
                            errorCode = 3;
                        } else if (errorMessage.contains("changing_hibernation_failed_code_4")) {
                            errorCode = 4;
                        } else if (errorMessage.contains("changing_hibernation_failed_code_5")) {
                            errorCode = 5;
                        }
                    }
                    Activity activity = EnergySavingFragment.this.getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        String errorText = getFailureText(mode, errorCode);
                        // Null only comes from a regime outside the fallback switch; in that case
                        // no dialog is shown.
                        if (errorText == null) {
                            return;
                        }
                        // runOnUiThread runs the dialog immediately when already on the UI thread,
                        // and posts it to that thread otherwise.
                        activity.runOnUiThread(() -> showErrorDialog(activity, errorText));
                    }
                }
                

                private void showErrorDialog(Activity activity, String errorText) {
                    new OkDialog(activity, errorText, getString(R.string.close)).show();
                }
            });
        }
    }
}
