/*
 * Turns a predicted remaining time, treated as hours, into localized text, and builds preference
 * keys by putting a fixed prefix before a value id. A null value, zero or a negative value gives
 * an empty string. Below one hour it is shown in minutes, below 72 in hours, and above that in
 * days.
 */
package analytics;

import android.content.Context;

import com.misarex.app.ui.uiviews.valuerows.ValueGroup;

import machine.data.DeviceValue;

import app.device3.PropertyValue;

import misarex.com.machremote.R;

@SuppressWarnings("FieldCanBeLocal")
public class EtaFormatter implements ValueGroup.PredictionFormatter {

    private Context context;

    public EtaFormatter(Context context) {
        this.context = context;
    }

    public static String electricityPredictionKey(String valueId) {
        return "ElectricityPredictionApp_" + valueId;
    }

    public static String waterPredictionKey(String valueId) {
        return "WaterPredictionApp_" + valueId;
    }

    @Override
    public String format(DeviceValue deviceValue, PropertyValue rawValue) {

        if (rawValue.isNull()) {
            return "";
        }

        double eta = rawValue.asDouble();
        // Negative predictions are clamped to 0, so they fall into the empty-string case.
        eta = eta < 0 ? 0 : eta;

        final String RET = "";

        if (0 == eta) {
            return RET;
        } else if (eta < 1) {
            // For example, 0.5 hours becomes 30.0 minutes.
            double minutes = eta * 60;
            return context.getString(R.string.formatter_eta_minutes,
                    minutes);
        } else if (eta < 72) {
            double hours = eta;
            return context.getString(R.string.formatter_eta_hours,
                    hours);
        } else {
            // For example, 96 hours becomes 4.0 days.
            double days = eta / 24d;
            return context.getString(R.string.formatter_eta_days,
                    days);
        }
    }
}
