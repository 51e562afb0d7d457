/*
 * Shows a confirmation dialog about forgetting a temperature sensor and reports only a positive
 * answer to the caller. The layout is set in onCreate, then both buttons are wired. Yes calls the
 * ForgetConfirmListener and then dismisses the dialog. No only dismisses it, so the caller hears
 * nothing in that case.
 */
package app.chassis.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import misarex.com.machremote.R;

/**
 * Neither back press nor an outside touch can close it, so the caller learns the answer only
 * through the listener on Yes.
 */
public class ForgetTempSensorDialog extends Dialog {

    private final Activity activity;

    /**
     * Called at most once per Yes click, before the dialog goes away.
     */
    private final ForgetConfirmListener listener;

    public ForgetTempSensorDialog(Activity activity, ForgetConfirmListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
    }

    private void bindButtons() {
        Button yesButton = (Button) findViewById(R.id.forget_temp_sensor_button_yes);
        yesButton.setOnClickListener(this::onYesClicked);

        Button noButton = (Button) findViewById(R.id.forget_temp_sensor_button_no);
        noButton.setOnClickListener(this::onNoClicked);
    }

    private void onYesClicked(View view) {
        // The listener runs first, so it still sees the dialog as showing; dismiss follows even if
        // the listener shows another dialog.
        listener.onConfirm();
        this.dismiss();
    }

    private void onNoClicked(View view) {
        this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The buttons and text view live in this layout, so it must be set before any findViewById
        // call below.
        setContentView(R.layout.temperature_sensor_forget_dialog);
        // Together with the next line, this leaves the two buttons as the only way to close the
        // dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            // Replaces the default window background with a transparent one so only the layout's
            // own drawing shows.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView tv = (TextView) findViewById(R.id.forget_temp_sensor_tv);
        tv.setTextAppearance(activity, R.style.semiBoldText);
        // Comes last because it looks up views from the content set above.
        bindButtons();
    }

    public interface ForgetConfirmListener {
        void onConfirm();
    }
}
