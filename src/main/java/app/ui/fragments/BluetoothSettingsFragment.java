/*
 * Takes a PIN typed into the input, checks that it is six characters and passes
 * EmailValidator.isNumeric, and sends its bytes under "value" as the "bluetoothPin" system setting
 * through machHandler. The confirm button's listener is set in onCreateView, so onCreateView must
 * run before submitPin can be reached. The reply goes to a PinCallback that holds this fragment
 * and reports the outcome through showMessage. Input that fails the check shows the PIN condition
 * message, and nothing is sent.
 */
package app.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import validation.EmailValidator;

import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UiMessages;

import machine.data.MachineData;

import org.json.JSONException;
import org.json.JSONObject;

import misarex.com.machremote.R;

/**
 * Fragment used to change the bluetooth PIN
 */
public class BluetoothSettingsFragment extends MachFragment {

    private static final String TAG = "BluetoothSettings";

    private AppCompatAutoCompleteTextView pinInput;
    private Button confirmButton;

    private void submitPin(View v) {
        String newPin = pinInput.getText().toString();
        // Both conditions must hold. For example, "12345" fails on length alone and "123456"
        // passes if isNumeric accepts it; a failure shows new_pin_condition and returns before any
        // JSON is built.
        if (!(newPin.length() == 6 && EmailValidator.isNumeric(newPin))) {
            showMessage(R.string.new_pin_condition);
            return;
        }

        JSONObject value = new JSONObject();
        try {
            // The PIN goes in as the byte array from getBytes, which uses the platform default
            // charset. If put throws, the error is only logged and no setting is sent.
            value.put("value", newPin.getBytes());
        } catch (JSONException e) {
            Log.e(TAG, "Error adding field to JSONObject: " + e);
            return;
        }

        // With no machHandler the PIN is dropped without any message to the user, even though it
        // passed validation.
        if (machHandler == null) return;

        // PinCallback keeps a reference to this fragment so that it can show the success or
        // failure toast when the reply arrives.
        machHandler.executeSystemSetting("bluetoothPin", value, new PinCallback(this));
    }

    /**
     * Displays the specified message on the UI.
     *
     * @param messageId string resource ID of the message to display.
     */
    final void showMessage(final int messageId) {
        // The toast is posted with runOnUiThread, so PinCallback can call this from any thread.
        // When getActivity() gives null, nothing is shown.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UiMessages.showToast(activity, messageId, Toast.LENGTH_LONG);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View parentView = inflater.inflate(R.layout.fragment_bluetooth_settings, container, false);

        CardTitleView cardTitleView = parentView.findViewById(R.id.fragment_bluetooth_settings_ctv);
        cardTitleView.setIconVisibility(View.GONE);
        cardTitleView.resetTitleMargin();

        pinInput = parentView.findViewById(R.id.et_bluetooth_settings_pin);

        confirmButton = parentView.findViewById(R.id.bluetooth_settings_confirm);
        // Each click reads the input text at that moment.
        confirmButton.setOnClickListener(v -> BluetoothSettingsFragment.this.submitPin(v));

        return parentView;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    /**
     * Machine configuration changes do not alter this screen.
     */
    @Override
    public void onConfigChanged(MachineData machineData) {
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }
}
