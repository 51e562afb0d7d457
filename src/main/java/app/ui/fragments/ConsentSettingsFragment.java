/*
 * Shows three consent switches, fills them from the data repository (or turns them all on in demo
 * mode) and sends the checked set when the user confirms. onCreateView wires the screen in a fixed
 * order: switches first, then loadConsents, then the confirm button and the two policy links.
 * Repository results come back on callbacks that post switch changes and toasts to the UI thread
 * through the host activity, and they skip that work when getActivity() returns null. Only the
 * electronic marketing switch can be toggled by the user.
 */
package app.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import codec.RetryPolicy;
import analytics.AppConstants;
import app.callback2.Callback;
import app.pelrevo.PelreVoApi;
import app.utils.AndroidUtils;
import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.PolicyActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UiMessages;
import machine.data.MachineData;

import misarex.com.machremote.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment with consents list and its statuses
 */
public class ConsentSettingsFragment extends MachFragment {

    private static final String TAG = ConsentSettingsFragment.class.getSimpleName();

    /**
     * Bound in bindSwitches; checkConsent turns them on and onConfirmUpdate reads them.
     */
    private Switch emarketingSwitch;
    private Switch machUseSwitch;
    private Switch policiesSwitch;
    /**
     * Set in onCreateView; the hardware type checks and navigation use it, so every handler relies
     * on onCreateView having run.
     */
    private MachApp app;

    /**
     * Does nothing when getActivity() returns null.
     */
    private void onPrivacyPolicyClick(View view) {
        FragmentActivity act = getActivity();

        if (act != null) {
            app.navigateToWithParams(act, PolicyActivity.class,
                    new PrivacyPolicyParams(this));
        }
    }

    /**
     * Works like onPrivacyPolicyClick but opens the terms of use.
     */
    private void onTermsOfUseClick(View view) {
        FragmentActivity act = getActivity();

        if (act != null) {
            app.navigateToWithParams(act, PolicyActivity.class,
                    new TermsOfUseParams(this));
        }
    }

    /**
     * Assigned in onCreateView. loadConsents and onConfirmUpdate use it.
     */
    private PelreVoApi consentManager;

    /**
     * Demo-mode fill: checks all three switches, using the same IDs the repository returns.
     */
    private void selectAllConsents() {
        checkConsent("consent-policies");
        checkConsent("consent-app");
        checkConsent("consent-electronic-marketing");
    }

    /**
     * Used only by the demo path of onConfirmUpdate; real updates report through
     * ConsentUpdateCallback.
     */
    private void showConsentUpdated() {
        UiMessages.showToast(getActivity(), R.string.success_consent_update, Toast.LENGTH_SHORT);
    }

    /**
     * In DEMO mode this shows the success toast and sends nothing. If getActivity() is null there, the
     * method continues but stops at the second null check, so still no request is sent.
     */
    private void onConfirmUpdate(View v) {
        if (app.getHardwareType() == RetryPolicy.AccessLevel.DEMO) {
            Activity act = getActivity();

            if (act != null) {
                act.runOnUiThread(this::showConsentUpdated);
                return;
            }
        }

        // Builds the list of IDs from the switches that are on; a switch that is off is left out,
        // so with none on an empty list is sent.
        ArrayList<String> selected = new ArrayList<>();

        if (policiesSwitch.isChecked()) {
            selected.add("consent-policies");
        }
        if (emarketingSwitch.isChecked()) {
            selected.add("consent-electronic-marketing");
        }
        if (machUseSwitch.isChecked()) {
            selected.add("consent-app");
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The network is checked before the request, so the user gets a specific message
            // instead of a failure toast.
            boolean connected = AndroidUtils.isNetworkConnected(activity);
            if (!connected) {
                UiMessages.showToast(activity, R.string.no_internet_cannot_update_consents, Toast.LENGTH_LONG);
                return;
            }

            // The callback keeps this fragment and shows the success or failure toast when the
            // repository answers.
            consentManager.fetchStatuses(selected, new ConsentUpdateCallback(this));
        }
    }

    /**
     * Switches are only turned on here, never off, so a consent missing from the fetched list
     * leaves its switch as the layout set it.
     */
    private void loadConsents() {
        if (app.getHardwareType() == RetryPolicy.AccessLevel.DEMO) {
            Activity activity = getActivity();

            if (activity != null) {
                // onCreateView runs on the UI thread, where runOnUiThread runs the task at once,
                // so the switches must already be bound.
                activity.runOnUiThread(this::selectAllConsents);
            }
        } else {
            consentManager.fetchDeviceList(new Callback<JSONArray>() {

                private void applyConsent(String consentId) {
                    ConsentSettingsFragment.this.checkConsent(consentId);
                }

                @Override
                public void onSuccess(JSONArray result) {
                    // A null result takes the same error path as a failed request.
                    if (result == null) {
                        onError(new IllegalArgumentException("Result cannot be null"));
                        return;
                    }
                    for (int i = 0; i < result.length(); i++) {

                        // optJSONObject returns null for an entry that is not an object, and that
                        // entry is skipped.
                        JSONObject entry = result.optJSONObject(i);

                        if (entry != null) {
                            // An ID that matches no switch only produces a log line in
                            // checkConsent.
                            String consentId = entry.optString("consentId");
                            Activity activity = ConsentSettingsFragment.this.getActivity();

                            if (activity != null) {
                                // Each consent is applied in its own runnable posted to the UI
                                // thread. It is skipped if getActivity() returns null at that moment.
                                activity.runOnUiThread(() -> applyConsent(consentId));
                            }
                        }
                    }

                }

                @Override
                public void onError(Throwable t) {
                    Activity activity = ConsentSettingsFragment.this.getActivity();

                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Without a connection, the message names the missing network; any
                                // other failure gets a generic message.
                                if (!AndroidUtils.isNetworkConnected(activity)) {
                                    UiMessages.showToast(activity, R.string.no_internet_cannot_retrieve_consents, Toast.LENGTH_LONG);
                                    return;
                                }

                                UiMessages.showToastResource(activity, R.string.message_operation_failed);
                            }
                        });
                    }

                }
            });
        }
    }

    private void bindConfirmButton(View mainView) {
        Button confirmButton =
                mainView.findViewById(R.id.consent_confirm_update_button);
        confirmButton.setOnClickListener(this::onConfirmUpdate);
    }

    /**
     * Only the marketing consent stays editable; the app and policies switches are disabled and
     * change only through checkConsent.
     */
    private void bindSwitches(View mainView) {

        emarketingSwitch = mainView.findViewById(R.id.switch_consent_emarketing);

        machUseSwitch = mainView.findViewById(R.id.switch_consent_mach_use);

        policiesSwitch = mainView.findViewById(R.id.switch_consent_policies);

        machUseSwitch.setEnabled(false);
        policiesSwitch.setEnabled(false);
    }

    /**
     * Check consent (switch on the switch that belongs to the consent ID)
     */
    private void checkConsent(String consentId) {
        switch (consentId) {
            case "consent-app":
                machUseSwitch.setChecked(true);
                break;
            case "consent-electronic-marketing":
                emarketingSwitch.setChecked(true);
                break;
            case "consent-policies":
                policiesSwitch.setChecked(true);
                break;
            // Unknown IDs change no switch and are only logged.
            default:
                Log.e(TAG, "No such consent ID: " + consentId);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Requires the fragment to be attached here. app and consentManager must be set before
        // loadConsents and any click handler run.
        app = (MachApp) getActivity().getApplication();

        app.sendScreenEvent(AppConstants.Screen.SCREEN_SETTINGS_CONSENT_SETTINGS.name());

        consentManager = app.getDataRepository();

        View mainView = inflater.inflate(R.layout.fragment_consent_settings, container, false);

        CardTitleView myConsentsTitleView = mainView.findViewById(R.id.fragment_consent_settings_ctv);
        myConsentsTitleView.setIconVisibility(View.GONE);
        myConsentsTitleView.resetTitleMargin();

        // Bind switches
        bindSwitches(mainView);

        // Load consents
        loadConsents();

        // Bind confirm button
        bindConfirmButton(mainView);

        TextView tvPrivacyPolicy = mainView.findViewById(R.id.go_to_register_privacy_policy);
        tvPrivacyPolicy.setOnClickListener(this::onPrivacyPolicyClick);

        TextView tvTermsOfUse = mainView.findViewById(R.id.go_to_register_terms_of_use);
        tvTermsOfUse.setOnClickListener(this::onTermsOfUseClick);

        return mainView;
    }

    @Override
    public void onConfigChanged(MachineData machineData) {

    }

}
