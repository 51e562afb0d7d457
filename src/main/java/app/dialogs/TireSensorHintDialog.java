/*
 * A tire-sensor hint dialog. It shows a given title and text beside a sample TireSensorCard filled
 * with fixed values, plus a checkbox. The dismiss button stores the checkbox choice under the
 * caller's prefKey in the "TIRE_SHARED_PREFERENCES" file, where callers can read it back with the
 * same key. Back presses and outside touches don't close it, so the button is the only way out.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.misarex.app.ui.uiviews.TireSensorCard;

import misarex.com.machremote.R;

public class TireSensorHintDialog extends Dialog {
    private final Activity activity;
    private final String prefKey;
    private final String title;
    private final String text;

    public TireSensorHintDialog(Activity activity, String title, String text,  String prefKey) {
        super(activity);
        this.activity = activity;
        this.title = title;
        this.text = text;
        this.prefKey = prefKey;
    }

    private void saveShowAgain(CheckBox checkBox, View view) {
        SharedPreferences prefs = getContext().getSharedPreferences("TIRE_SHARED_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the negation of the box: ticked writes false, unticked writes true. apply()
        // writes asynchronously, so the dialog closes without waiting for the disk.
        editor.putBoolean(prefKey, !checkBox.isChecked());
        editor.apply();
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tire_sensor_hint_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is set to fill the screen and the height to fit the content.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // The card is only a demo: it is shown linked, with the values 263 and 32, and with a last
        // update five minutes ago (300_000 ms before now).
        TireSensorCard sensorCard = findViewById(R.id.tire_sensor_card_example);
        sensorCard.setLinked(true);
        sensorCard.setPressure(263);
        sensorCard.setTemperature(32);
        sensorCard.setLastUpdated(System.currentTimeMillis() - 300_000);
        sensorCard.setRemoveAction(activity, null, null);
        CheckBox checkBox = findViewById(R.id.show_again_checkbox);
        Button dismissButton = findViewById(R.id.dismiss_tire_help_btn);
        // The lambda captures checkBox, so its checked state is read when the button is clicked.
        dismissButton.setOnClickListener(view -> saveShowAgain(checkBox,view));
        TextView titleTv = findViewById(R.id.tire_hint_title);
        titleTv.setText(title);
        TextView textTv = findViewById(R.id.tire_hint_text);
        textTv.setText(text);

    }
}
