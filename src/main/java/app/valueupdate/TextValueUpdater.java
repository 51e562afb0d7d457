/*
 * Shows a device property as text. onValueChanged posts to the activity's UI thread, where the
 * pluggable ValueFormatter turns the value into a string for the TextView. The default formatter
 * looks up a string by the key categorical_value_ plus the value's text, and uses the empty-sensor
 * string for null values.
 */
package app.valueupdate;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import app.device3.PropertyValue;
import com.misarex.app.ui.uiviews.UiMessages;

import misarex.com.machremote.R;

/**
 * Handles UI update for a basic text view. The value is converted to text by a {@link ValueFormatter}.
 */
public class TextValueUpdater implements ValueUpdater {

    public interface ValueFormatter {
        String format(PropertyValue input);
    }


    public static class DefaultValueFormatter implements ValueFormatter {
        private final Context context;

        public DefaultValueFormatter(Context context) {
            this.context = context;
        }

        @Override
        public String format(PropertyValue input) {
            String value;

            if (!input.isNull()) {
                String strValue = input.asString();
                String key = "categorical_value_" + strValue;
                // Example: a value "off" looks up the key categorical_value_off through
                // UiMessages.resolveString.
                value = UiMessages.resolveString(context, key);
            } else {
                value = context.getString(R.string.empty_sensor_value);
            }

            return value;
        }
    }


    private final Activity activity;
    private final TextView textView;
    private final ValueFormatter formatter;

    public TextValueUpdater(Activity activity, TextView textView, ValueFormatter formatter) {
        this.activity = activity;
        this.textView = textView;
        this.formatter = formatter;
    }


    private void setValueText(PropertyValue input) {
        String output = formatter.format(input);
        textView.setText(output);
    }

    @Override
    public void onValueChanged(String id, PropertyValue newValue) {
        // The text is set later on the UI thread, since the TextView may only change there; this
        // call returns before that happens.
        activity.runOnUiThread(() -> setValueText(newValue));
    }
}
