/*
 * Yes/no confirmation that reports true or false to RemoveDevicesListener and then dismisses. On
 * both paths the listener is called before dismiss. Because back presses and outside touches are
 * disabled, the user can only close the dialog through one of the two buttons, so the listener
 * always receives an answer.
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
import android.widget.TextView;

import misarex.com.machremote.R;

public class RemoveDevicesDialog extends Dialog {
    private Activity activity;
    private RemoveDevicesListener listener;

    public RemoveDevicesDialog(Activity activity, RemoveDevicesListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;

    }

    private void setupButtons() {
        Button yesButton = findViewById(R.id.remove_registered_devices_dialog_yes);
        Button noButton = findViewById(R.id.remove_registered_devices_dialog_no);

        yesButton.setOnClickListener(this::onYesClick);
        noButton.setOnClickListener(this::onNoClick);
    }

    private void onYesClick(View v) {
        // The listener gets true here and false from the no button, and acting on the answer is
        // left to it.
        listener.onResult(true);
        this.dismiss();
    }

    private void onNoClick(View v) {
        listener.onResult(false);
        this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remove_registered_devices_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = this.getWindow();
        if(window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView dialogTitle = findViewById(R.id.remove_registered_device_tv);
        dialogTitle.setTextAppearance(activity, R.style.semiBoldText);

        setupButtons();

    }

    public interface RemoveDevicesListener {
        void onResult(boolean result);
    }

}
