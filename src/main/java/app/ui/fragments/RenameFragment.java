/*
 * Renames one setting. onCreateView reads the title, current value, setting id and JSON key from a
 * bundle held by MachApp, then clears it. The text watcher enables confirm only for 1 to 25
 * characters. Confirm shows a progress indicator and calls sendRename, whose callback hides it and
 * then either toasts success and switches to the Home fragment or toasts an error; cancel acts as
 * a back press.
 */
package app.ui.fragments;

import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import analytics.AppConstants;
import com.misarex.app.MachApp;
import app.callback2.Callback;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UiMessages;
import machine.data.MachineData;

import org.json.JSONException;
import org.json.JSONObject;

import misarex.com.machremote.R;

public class RenameFragment extends MachFragment {

    /**
     * Holds the bundle's "title" value, which sendRename compares the entered name against.
     */
    private String originalName;
    private TextView errorText;
    private AutoCompleteTextView nameInput;
    private Button confirmButton;
    private MachApp app;

    /**
     * Setting id passed to storeValue and executeSystemSetting; jsonKey names the field in the
     * request body.
     */
    private String settingKey;
    private String jsonKey;

    /**
     * Delegates to the activity's back handling.
     */
    private void onCancelClicked(View clicked) {
        ((MainActivity)getActivity()).onBackPressed();
    }

    /**
     * Reports each outcome through the callback: no handler gives an error, and a name equal to
     * originalName succeeds with an empty object and no request. Any other name is built into
     * {jsonKey: newName}, stored locally and then sent.
     */
    private void sendRename(Callback<JSONObject> callback) {
        if (machHandler == null) {
            callback.onError(new IllegalStateException("Cannot send request to MACH, motorhome instance is NULL!"));
            return;
        }

        String newName = nameInput.getText().toString();

        // An unchanged name is answered locally without contacting MACH.
        if (newName.equals(originalName)) {
            callback.onSuccess(new JSONObject());
        }
        else {
            JSONObject cmd = new JSONObject();
            try {
                cmd.put(jsonKey, newName);
            } catch (JSONException e) {
                Log.e("RenameFragment", "Error adding field to JSONObject: " + e);
                callback.onError(e);
                return;
            }

            machHandler.storeValue(settingKey, newName);
            machHandler.executeSystemSetting(settingKey, cmd, callback);
        }
    }

    private final TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

        // Runs on each edit, including the setText in onCreateView, so the button state matches
        // the initial text. A 26-character name shows the too-long message and disables confirm;
        // an empty one disables it with no message.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String currentValue = s.toString();
            if (currentValue.isEmpty()) {
                confirmButton.setEnabled(false);
                errorText.setVisibility(View.INVISIBLE);
                return;
            }

            if (currentValue.length() > 25) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(app.getResources().getString(R.string.new_name_is_too_long));
                confirmButton.setEnabled(false);
            }
            else {
                errorText.setVisibility(View.INVISIBLE);
                confirmButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    /**
     * Returns without a request when the activity is gone or finishing.
     */
    private void onConfirmClicked(View clicked) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Both callback paths hide this indicator, as long as getActivity() is not null by then.
        activity.showProgressIndicator();

        sendRename(new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject message) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity == null) return;
                activity.hideProgressIndicator();
                activity.runOnUiThread(() -> showSuccessToast(activity));
                // Both posts go to the UI thread in this order, so the toast is queued before the
                // switch to Home.
                activity.runOnUiThread(() -> switchToHome(clicked));
            }

            @Override
            public void onError(Throwable t) {
                Log.e("RenameFragment", "Error configuring new name for setting " + settingKey + "!", t);

                MainActivity current = (MainActivity) getActivity();
                if (current == null) return;
                current.hideProgressIndicator();
                // showRenameError gets the activity captured at click time, while the indicator is
                // hidden on the current one.
                current.runOnUiThread(() -> showRenameError(activity));
            }

            private static void showRenameError(MainActivity activity) {
                UiMessages.showToast(activity, R.string.cannot_rename_group, Toast.LENGTH_LONG);
            }

            private static void showSuccessToast(MainActivity activity) {
                UiMessages.showToast(activity, R.string.successfully_renamed, Toast.LENGTH_LONG);
            }

            // Uses the clicked view's context as the MainActivity that switches fragments.
            private static void switchToHome(View button) {
                Log.i("RenameFragment", "Setting home fragment from RenameFragment.");
                ((MainActivity) button.getContext()).switchFragment2("Home");
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("RenameFragment", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_rename, container, false);
        CardTitleView titleView = (CardTitleView) view.findViewById(R.id.rename_fragment_ctv);
        titleView.setIconVisibility(View.GONE);
        titleView.resetTitleMargin();
        errorText = (TextView) view.findViewById(R.id.tv_errors);
        TextView cancel = (TextView) view.findViewById(R.id.rename_cancel);
        nameInput = (AutoCompleteTextView) view.findViewById(R.id.rename_input_field);
        nameInput.addTextChangedListener(nameWatcher);
        confirmButton = (Button) view.findViewById(R.id.rename_confirm);

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            app = (MachApp) activity.getApplication();
            app.sendScreenEvent(AppConstants.Screen.SCREEN_SETTINGS_RENAME_SETTINGS.name());

            // The bundle comes from the application, not from this fragment's arguments; a missing
            // bundle or key is recorded and the view returned before any click listener is
            // attached.
            BaseBundle data = app.getSavedInstanceState();
            if (data == null) {
                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("Rename fragment opened without Bundle instance!"));
                return view;
            }
            else if (!data.containsKey("title") || !data.containsKey("current") || !data.containsKey("setting") || !data.containsKey("key")) {
                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("Rename fragment should contain keys 'title', 'current', 'setting' and 'key', but it doesn't! Fix RenameFragment asap!"));
                return view;
            }


            String name = data.getString("title");
            String enteredName = data.getString("current");

            titleView.setText(name);
            originalName = name;
            nameInput.setText(enteredName);
            nameInput.requestFocus();
            // Puts the cursor after the prefilled text.
            nameInput.setSelection(enteredName.length());

            settingKey = data.getString("setting");
            jsonKey = data.getString("key");

            // Once cleared, a later open without new data takes the missing-bundle path.
            app.setSavedInstanceState(null);
        }

        confirmButton.setOnClickListener(this::onConfirmClicked);
        cancel.setOnClickListener(this::onCancelClicked);
        return view;
    }

    @Override public void onConfigChanged(MachineData data) {}
}
