/*
 * Shows a non-cancelable info dialog that puts a pin into a formatted string resource and closes
 * from either the close icon or the OK button. The constructor only stores the activity and the
 * pin. The views are looked up and wired in onCreate once the layout is set, and both click
 * handlers just dismiss.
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
import android.widget.ImageView;
import android.widget.TextView;

import misarex.com.machremote.R;

public class BasicConnectionInfoDialog extends Dialog {
    private final Activity activity;
    private final String pin;

    public BasicConnectionInfoDialog(Activity activity, String pin) {
        super(activity);
        this.activity = activity;
        this.pin = pin;

    }

    private void onCloseClick(View v) {
        this.dismiss();
    }


    private void onOkClick(View v) {
        this.dismiss();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mach_basic_connection_info_dialog);

        // Back presses and outside touches cannot close it, so the user has to use one of the two
        // controls.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = this.getWindow();
        if(window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView pinText = findViewById(R.id.mach_pin);
        // If pin is null or empty the TextView keeps the text the layout gives it; otherwise the
        // pin is substituted into the format string, for example "1234" fills its placeholder.
        if(pin != null && !pin.isEmpty()) {
            String s = String.format(activity.getString(R.string.default_mach_bluetooth_pin), pin);
            pinText.setText(s);
        }

        ImageView closeIcon = findViewById(R.id.close_icon);
        closeIcon.setOnClickListener(this::onCloseClick);

        Button okButton = findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(this::onOkClick);
    }

}
