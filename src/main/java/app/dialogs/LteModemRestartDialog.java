/*
 * Asks the user to confirm a modem restart. On yes, it writes the integer 3 to the "GEMALTO_POWER"
 * property through the Motorhome service, shows a long toast and dismisses. The write's outcome
 * goes only to RestartCallback, which logs it. No just dismisses.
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
import android.widget.Toast;

import com.misarex.app.ui.uiviews.UiMessages;

import app.device3.Motorhome;
import app.device3.PropertyValue;

import misarex.com.machremote.R;

public class LteModemRestartDialog extends Dialog{
    private final Activity activity;
    private final Motorhome modemService;


    public LteModemRestartDialog(Activity activity, Motorhome modemService) {
        super(activity);
        this.activity = activity;
        this.modemService = modemService;
    }

    private void setupButtons() {
        Button yesButton = findViewById(R.id.lte_sim_dialog_button_yes);
        Button noButton = findViewById(R.id.lte_sim_dialog_button_no);

        yesButton.setOnClickListener(this::onYesClick);
        noButton.setOnClickListener(this::onNoClick);
    }

    private void restartModem() {
        PropertyValue modemRestartHardware = new PropertyValue(3);
        // The value is sent as it stands. RestartCallback only logs the result and shows nothing
        // to the user.
        modemService.setValue("GEMALTO_POWER", modemRestartHardware, new RestartCallback(this));
    }

    private void showRestartToast() {
        UiMessages.showToast(activity, R.string.gemaltoRestart, Toast.LENGTH_LONG);
    }

    private void onYesClick(View v) {
        // From a click listener, both runnables run right away and in order, so setValue is issued
        // before the toast and both happen before dismiss. The toast shows whether or not the
        // restart later succeeds.
        activity.runOnUiThread(this::restartModem);
        activity.runOnUiThread(this::showRestartToast);
        this.dismiss();
    }

    private void onNoClick(View v) {
        this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lte_modem_restart_dialog);

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = this.getWindow();
        if(window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView modemDialogTitle = findViewById(R.id.lteModemDialogTitle);
        modemDialogTitle.setTextAppearance(activity, R.style.semiBoldText);

        setupButtons();

    }
}
