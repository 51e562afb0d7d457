/*
 * Lets the user register a gas sensor as primary or backup and reports the choice to
 * RegisterListener as a property name, then closes. The two buttons map to "REGISTERED_GAS_SENSOR"
 * and "REGISTERED_GAS_SENSOR_BACKUP". The dialog writes nothing itself and leaves that to the
 * listener. It cannot be cancelled, and both buttons register.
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

public class RegisterGasSensorDialog extends Dialog {
    private final Activity activity;
    private final RegisterListener listener;

    public RegisterGasSensorDialog(Activity activity, RegisterListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
    }

    private void setupButtons() {
        Button primaryGasSensor = findViewById(R.id.register_primary_gas_sensor);
        Button secondaryGasSensor = findViewById(R.id.register_secondary_gas_sensor);

        primaryGasSensor.setOnClickListener(this::onPrimaryClick);
        secondaryGasSensor.setOnClickListener(this::onSecondaryClick);
    }

    private void onPrimaryClick(View v) {
        // The listener runs before dismiss, on the click's thread.
        listener.onRegistered("REGISTERED_GAS_SENSOR");
        this.dismiss();
    }

    private void onSecondaryClick(View v) {
        listener.onRegistered("REGISTERED_GAS_SENSOR_BACKUP");
        this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_gas_sensor_dialog);

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = this.getWindow();
        if(window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView registerSensorTitle = findViewById(R.id.register_gas_sensor_tv);
        registerSensorTitle.setTextAppearance(activity, R.style.semiBoldText);

        setupButtons();


    }


    public interface RegisterListener {
        /**
         * propertyName is one of the two property-name strings passed by the button handlers.
         */
        void onRegistered(String propertyName);
    }

}
