/*
 * Shows a SIM PIN or PUK that was passed in, validates it when submit is pressed and writes it to
 * the "LTE_SIM_PIN_VALUE" property. The lock type chosen at construction sets the prompt text,
 * whether the PUK row shows and which checks apply. The pin and puk strings are fixed at
 * construction, and submit validates those stored strings, not the views' contents. Valid input
 * goes to savePin with a PinSetCallback and the dialog dismisses; invalid input shows a toast and
 * leaves the dialog open.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.misarex.app.ui.uiviews.UiMessages;

import validation.EmailValidator;

import app.device3.Motorhome;
import app.device3.PropertyValue;

import app.ui.fragments.LteDetailsFragment;

import misarex.com.machremote.R;

public class LteSimPinDialog extends Dialog {

    private final Activity activity;
    private final Motorhome modemService;
    private final LteDetailsFragment.LockType lockType;
    private final String pinValue;
    private final String pukValue;
    private final String promptText;


    public LteSimPinDialog(LteDetailsFragment.LockType lockType, String pin, String puk, Activity activity, Motorhome modemService) {
        super(activity);
        this.activity = activity;
        this.modemService = modemService;
        this.lockType = lockType;
        this.pinValue = pin;
        this.pukValue = puk;

        // Any lock type other than PIN, not only PUK, gets the PUK prompt.
        if(lockType == LteDetailsFragment.LockType.PIN)
            this.promptText = activity.getString(R.string.lteInsertPinConfirm);
        else
            this.promptText = activity.getString(R.string.lteInsertPukAndNewPin);
    }

    /**
     * Views are looked up on the calling thread, and only the text and visibility changes run
     * inside runOnUiThread. It is called from onCreate after setContentView so the ids resolve.
     */
    private void updateInputs(LteDetailsFragment.LockType type, String pin, String puk) {
        final TextView pinInputText = findViewById(R.id.pin_input_dialog_text_view);
        final TextView pukInputText = findViewById(R.id.puk_input_dialog_text_view);
        final LinearLayout pukTitle = findViewById(R.id.puk_input_dialog_title);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pinInputText.setText(pin);
                pukInputText.setText(puk);

                // Only a PIN lock hides the PUK title row; every other type shows it.
                if(type == LteDetailsFragment.LockType.PIN)
                    pukTitle.setVisibility(View.GONE);
                else
                    pukTitle.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setupButtons() {
        Button submitButton = findViewById(R.id.lte_sim_pin_input_dialog_button);
        submitButton.setOnClickListener(this::onSubmitClick);
    }

    private void showPinDigitsError() {
        UiMessages.showToast(activity, R.string.ltePinMustContainOnlyNumbers, Toast.LENGTH_LONG);
    }

    private void showPukDigitsError() {
        UiMessages.showToast(activity, R.string.ltePukMustContainOnlyNumbers, Toast.LENGTH_LONG);
    }

    private void onSubmitClick(View v) {
        // Both lengths are read before any check, so pinValue and pukValue must be non-null even
        // for a PIN lock.
        int pinLen = this.pinValue.length();
        int pukLen = this.pukValue.length();

        // The PIN is checked first for both lock types, so a PUK lock with a non-numeric PIN
        // reports the PIN error, not the PUK error.
        if(!EmailValidator.isNumeric(pinValue)) {
            activity.runOnUiThread(this::showPinDigitsError);
            return;
        }

        if(lockType == LteDetailsFragment.LockType.PIN ) {
            // Example: "1234" is sent as PropertyValue("1234"). Any other length falls through to
            // showInvalidInput at the end.
            if(pinLen == 4) {
                PropertyValue pinValueProperty = new PropertyValue(this.pinValue);
                submitValue(pinValueProperty);
                return;
            }

        }
        else if(lockType == LteDetailsFragment.LockType.PUK) {
            if(!EmailValidator.isNumeric(pukValue)) {
                activity.runOnUiThread(this::showPukDigitsError);
                return;
            }
            // Both lengths must match exactly. For example, PUK "12345678" with PIN "0000" sends
            // "12345678,0000", while an 8-digit PUK with a 5-digit PIN shows the explanation
            // toast.
            if(!(pukLen == 8) || !(pinLen==4)) {
                showInvalidInput();
                return;
            }

            // PUK unlock sends the PUK together with the new PIN
            PropertyValue pukValueProperty = new PropertyValue(this.pukValue + "," + this.pinValue);
            submitValue(pukValueProperty);
            return;
        }
        // Reached by a PIN lock whose PIN does not have 4 digits, or by a lock type that is
        // neither PIN nor PUK.
        showInvalidInput();

    }

    private void savePin(PropertyValue pinValueProperty) {
        modemService.setValue("LTE_SIM_PIN_VALUE", pinValueProperty, new PinSetCallback(this, pinValueProperty));
    }

    private void showPinPukExplanation() {
        UiMessages.showToast(activity, R.string.ltePinPukDigitsExplanation, Toast.LENGTH_LONG);
    }

    private void submitValue(PropertyValue pinValueProperty) {
        // savePin runs and the dialog closes. Only this path dismisses, so every invalid input
        // leaves the dialog open for another try.
        activity.runOnUiThread(() -> savePin(pinValueProperty));
        this.dismiss();
    }

    private void showInvalidInput() {
            activity.runOnUiThread(this::showPinPukExplanation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lte_sim_pin_dialog);

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = this.getWindow();
        if(window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView simPinDialogTitle = findViewById(R.id.lte_sim_pin_dialog_tv);
        simPinDialogTitle.setTextAppearance(activity, R.style.semiBoldText);
        simPinDialogTitle.setText(promptText);

        updateInputs(this.lockType, this.pinValue, this.pukValue);

        setupButtons();


    }
}
