/*
 * Read-only details for one tire sensor. The address, pressure, temperature and last update time
 * are passed in, and onCreate formats each into its own TextView. Pressure and temperature follow
 * the bar and Celsius preferences read from TireSensorsSettingsFragment; otherwise they are
 * converted through UnitConverter. The missing-reading sentinel and a non-positive time both show
 * as "/" after the label. Only the close button dismisses the dialog.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.ui.fragments.TireSensorsSettingsFragment;

import app.utils.UnitConverter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import misarex.com.machremote.R;

public class TireSensorInfoDialog extends Dialog {
    private final Activity activity;
    private final String address;
    private final double pressure;
    private final long updatedTime;
    private final int temperature;

    public TireSensorInfoDialog(Activity activity,String address,double pressure,int temperature,long updatedTime) {
        super(activity);
        this.activity = activity;
        this.address = address;
        this.pressure = pressure;
        this.temperature = temperature;
        this.updatedTime = updatedTime;
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tire_sensor_info_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        Button closeButton = findViewById(R.id.close_info_button);
        closeButton.setOnClickListener(this::onCloseClick);
        TextView addressTV = findViewById(R.id.tire_info_address);
        // A null or empty address leaves the line blank instead of showing the placeholder with
        // nothing in it.
        String addressText = (address == null || address.isEmpty()) ? "" : String.format(activity.getString(R.string.tpms_placeholder), address);
        addressTV.setText(addressText);

        TextView pressureTv = findViewById(R.id.tire_info_pressure);
        TextView temperatureTv = findViewById(R.id.tire_info_temperature);
        TextView updatedTv = findViewById(R.id.tire_info_updated);
        Context context = getContext();
        // The preferences are read each time the dialog is created, so a unit change takes effect
        // the next time it opens.
        boolean isBar = TireSensorsSettingsFragment.isBarPreferred(context);
        boolean isCelsius = TireSensorsSettingsFragment.isCelsiusPreferred(context);
        // Each line is built as the label, then ": ", then either the value or "/".
        StringBuilder pressureBuilder = new StringBuilder(context.getString(R.string.pressure));
        pressureBuilder.append(": ");
        // -123456 marks a missing reading
        if (pressure == -123456.0) {
            pressureBuilder.append("/");
        } else {
            if (isBar) {
                pressureBuilder.append(context.getString(R.string.formatter_bar, UnitConverter.toRoundedBar(pressure)));
            } else {
                // Pressure is held in kPa here, since it goes to kPaToPsi. The psi value is
                // rounded to a whole number.
                pressureBuilder.append(context.getString(R.string.formatter_psi, (int) Math.round(UnitConverter.kPaToPsi(pressure))));
            }
        }
        StringBuilder temperatureBuilder = new StringBuilder(context.getString(R.string.temperature));
        temperatureBuilder.append(": ");
        if (temperature == -123456) {
            temperatureBuilder.append("/");
        } else {
            if (isCelsius) {
                // Celsius is shown as the int passed in. Fahrenheit is converted and rounded to
                // the nearest whole degree with Math.round.
                temperatureBuilder.append(context.getString(R.string.formatter_celsius_int, temperature));
            } else {
                temperatureBuilder.append(context.getString(R.string.formatter_fahrenheit_int,
                        (int) Math.round(UnitConverter.toFahrenheit(temperature))));
            }
        }
        // A zero or negative time counts as never updated.
        if (updatedTime <= 0) {
            String updateText = context.getString(R.string.updated) + ": /";
            updatedTv.setText(updateText);
        } else {
            // hh is the 12-hour field and the pattern has no am/pm marker, so 14:05:09 shows as
            // 02:05:09. Month names follow the default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, hh:mm:ss", Locale.getDefault());
            String updateText = context.getString(R.string.updated) + ": " + dateFormat.format(new Date(updatedTime));
            updatedTv.setText(updateText);
        }
        // Both texts are set at the end, after the timestamp line.
        pressureTv.setText(pressureBuilder);
        temperatureTv.setText(temperatureBuilder);
    }
}
