/*
 * Renames a RegisteredDevice. The dialog prefills an EditText with the device's current name. The
 * finish button checks the new text, passes it to NameDeviceListener.onNameSet and then cancels
 * the dialog. A failed check shows a long toast and keeps the dialog open. Back presses and
 * outside touches are disabled, so a valid name is the user's only way out.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.misarex.app.ui.uiviews.UiMessages;

import app.model.RegisteredDevice;

import misarex.com.machremote.R;

public class NameDeviceDialog extends Dialog {

    private final String currentName;
    private final RegisteredDevice device;
    private final NameDeviceListener listener;
    private EditText nameInput;
    private final Dialog dialog;
    private final Activity activity;

    public interface NameDeviceListener {
        void onNameSet(RegisteredDevice device,String name);
    }

    public NameDeviceDialog(Activity activity, RegisteredDevice device, NameDeviceListener onNameSet) {
        super(activity);
        this.activity = activity;
        this.device = device;
        this.listener = onNameSet;
        // Kept so the click handler can cancel the dialog; it is the same object as this.
        this.dialog = this;
        // Read once at construction, so a rename made elsewhere later is not seen by the same-name
        // check.
        this.currentName = device.getName();
    }

    private void setupButtons() {
        Button finishButton = findViewById(R.id.name_device_dialog_finish);
        finishButton.setOnClickListener(this::onFinishClick);
    }

    /**
     * The checks run in this order: empty, longer than 20 characters, then unchanged. With the
     * current name "Van", an input of "Van" gets the same-name toast, "" gets the empty toast, and
     * a 21-character name gets the too-long toast. The text is not trimmed, so "   " passes the
     * empty check.
     */
    private void onFinishClick(View view) {
        String deviceName = nameInput.getText().toString();
        if (deviceName.isEmpty()) {
            showToastOnUiThread(R.string.empty_name_registered_devices);
            return;
        }
        if (deviceName.length() > 20) {
            showToastOnUiThread(R.string.too_long_device_name);
            return;
        }
        if (currentName != null && currentName.equals(deviceName)) {
            showToastOnUiThread(R.string.same_new_device_name);
            return;
        }
        // The listener runs before cancel(), so it sees the dialog still open.
        listener.onNameSet(device,deviceName);
        dialog.cancel();
    }

    private void showToast(int messageResId) {
        UiMessages.showToast(activity, messageResId, Toast.LENGTH_LONG);
    }

    private void showToastOnUiThread(int messageResId) {
        // On the UI thread, runOnUiThread shows the toast at once; from any other thread it is
        // posted.
        activity.runOnUiThread(() -> showToast(messageResId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.name_device_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView titleTV = findViewById(R.id.name_device_tv);
        titleTV.setTextAppearance(activity, R.style.semiBoldText);
        nameInput = findViewById(R.id.device_name_input);
        if (currentName != null) {
            nameInput.setText(currentName);
        }
        setupButtons();
    }

}
