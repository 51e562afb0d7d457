/*
 * Asks the user to confirm forgetting a tire sensor. On yes, it writes a PropertyValue built from
 * an empty string to the property named by sensorId, with a TireSensorCallback that reports
 * success through the package-visible callback field. The write is asynchronous and the dialog
 * dismisses without waiting for it. No only closes the dialog.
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

import app.device3.Motorhome;
import app.device3.PropertyValue;

import misarex.com.machremote.R;

public class ForgetTireSensorDialog extends Dialog {
    private final Activity activity;
    private final Motorhome modemService;
    private final String sensorId;
    /**
     * This field is package-private so that TireSensorCallback can call onForgotten on it.
     */
    final TireForgetCallback callback;

    public ForgetTireSensorDialog(Activity activity, Motorhome modemService, String sensorId, TireForgetCallback callback) {
        super(activity);
        this.activity = activity;
        this.modemService = modemService;
        this.sensorId = sensorId;
        this.callback = callback;

    }

    private void setupButtons() {
        Button yesByteButton = findViewById(R.id.forget_tire_sensor_button_yes);
        Button noByteButton = findViewById(R.id.forget_tire_sensor_button_no);

        yesByteButton.setOnClickListener(this::onYesClick);
        noByteButton.setOnClickListener(this::onNoClick);
    }

    private void forgetSensor() {
        // The TireSensorCallback keeps this dialog so it can reach the callback field after the
        // write finishes.
        modemService.setValue(sensorId, new PropertyValue(""), new TireSensorCallback(this));
    }

    private void onYesClick(View v) {
        // When sensorId or modemService is null, no write is made and the dialog just closes, so
        // onForgotten is not called.
        if(sensorId != null && modemService != null) {
            activity.runOnUiThread(this::forgetSensor);
            this.dismiss();
        } else {
            this.dismiss();
        }
    }

    private void onNoClick(View v) {
        this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tire_sensor_forget_dialog);

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Window window = this.getWindow();
        if(window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView forgetSensorTv = findViewById(R.id.forget_tire_sensor_tv);
        forgetSensorTv.setTextAppearance(activity, R.style.semiBoldText);

        setupButtons();


    }


    public interface TireForgetCallback {
        void onForgotten();
    }

}
