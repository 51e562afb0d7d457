/*
 * Shows a given APN, username and password in a dialog that cannot be cancelled, and on confirm
 * writes them to the device store as three properties, one after another. onCreate fills the text
 * views and binds the button. The click handler issues the APN write and dismisses.
 * ApnSetCallback, UsernameSetCallback and PasswordSetCallback then read the package-private store,
 * username and password fields to issue the later writes.
 */
package app.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.misarex.app.ui.activity.MainActivity;

import app.device3.Motorhome;
import app.device3.PropertyValue;

import misarex.com.machremote.R;

public class LteApnSettingsDialog extends Dialog {

	static final String TAG = "LteApnSettingsDialog";

	final Motorhome store;
	private final MainActivity activity;
	private final String apn;
	final String username;
	final String password;

	public LteApnSettingsDialog(MainActivity activity, Motorhome store, String apn, String username, String password) {
		super(activity);
		this.activity = activity;
		this.store = store;
		this.apn = apn;
		this.username = username;
		this.password = password;
	}

	private void bindConfirmButton() {
		final Button confirmButton = findViewById(R.id.apn_settings_confirm_button);
		confirmButton.setOnClickListener(this::onConfirmClicked);
	}

	private void sendApnSettings() {
		// The password is replaced by a fixed mask in the log, while the APN and username appear
		// as given.
		Log.d(TAG, "Sending APN, username and password values: " + apn + ", " + username + ", ****");
		final PropertyValue apnValue = new PropertyValue(apn);
		// the username and password are sent after the APN value was set
		store.setValue("LTE_SIM_APN_VALUE", apnValue, new ApnSetCallback(this, apnValue));
	}

	private void onConfirmClicked(View view) {
		// Clicks arrive on the UI thread, where runOnUiThread runs the action at once, so the APN
		// write is issued before dismiss. The later writes come from the callbacks, which keep the
		// dialog referenced after it closes.
		activity.runOnUiThread(this::sendApnSettings);
		dismiss();
	}

	private void showText(TextView view, String value) {
		view.setText(value);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lte_apn_settings_dialog);
		// Neither the back key nor a touch outside closes the dialog; the confirm handler
		// dismisses it.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		final Window window = getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		TextView title = findViewById(R.id.sim_apn_settings_tv);
		title.setTextAppearance(activity, R.style.semiBoldText);
		TextView apnTextView = findViewById(R.id.apn_settings_apn_textview);
		TextView usernameTextView = findViewById(R.id.apn_settings_username_textview);
		TextView passwordTextView = findViewById(R.id.apn_settings_password_textview);
		showText(apnTextView, apn);
		showText(usernameTextView, username);
		showText(passwordTextView, password);
		bindConfirmButton();
	}

}
