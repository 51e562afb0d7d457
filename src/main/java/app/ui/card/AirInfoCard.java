/*
 * Shows measured air pressure and outside humidity on a home-screen card, and opens the
 * information screen when the card is tapped. onConfigChanged hides a reading whose property the
 * config lacks. onStateChanged formats each reading present in the state map on the UI thread and
 * makes it visible again if it had been hidden. No listeners are kept, so startListening and
 * stopListening do nothing.
 */
package app.ui.card;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device3.PropertyValue;

import com.misarex.app.ui.activity.MainActivity;

import machine.data.MachineData;

import java.util.Map;

import misarex.com.machremote.R;

public class AirInfoCard extends HomeScreenCard {
    private final TextView pressureText;
    private final TextView humidityText;
    private final ImageView pressureIcon;
    private final ImageView humidityIcon;
    private final MainActivity activity9;
    public AirInfoCard(View infoView) {
        super((MainActivity)infoView.getContext(), infoView, (LinearLayout) infoView.findViewById(R.id.card_other));

        pressureText = infoView.findViewById(R.id.tv_card_info_air_pressure);
        humidityText = infoView.findViewById(R.id.tv_card_info_air_humidity);
        pressureIcon = infoView.findViewById(R.id.iv_card_info_air_pressure_icon);
        humidityIcon = infoView.findViewById(R.id.iv_card_info_air_humidity_icon);

        View altView = getAltView();
        // The alternate view's context is cast to MainActivity; a different context throws
        // ClassCastException.
        activity9 = (MainActivity) altView.getContext();
        altView.setOnClickListener(this::openInfoScreen);
    }

    private void openInfoScreen(View v) {
        activity9.switchFragment2("Information");
    }

    private void hidePressure() {
        pressureText.setVisibility(View.GONE);
        pressureIcon.setVisibility(View.GONE);
    }

    private void hideHumidity() {
        humidityText.setVisibility(View.GONE);
        humidityIcon.setVisibility(View.GONE);
    }

    private void showPressure(PropertyValue pressureValue) {
        // Text and icon are shown together only if hidden, so a later state update undoes a hide
        // from an earlier config.
        if (pressureText.getVisibility() == View.GONE) {
            pressureText.setVisibility(View.VISIBLE);
            pressureIcon.setVisibility(View.VISIBLE);
        }
        // The reading goes into the format string as the integer from asInteger.
        pressureText.setText(activity9.getString(R.string.formatter_pressure_int, pressureValue.asInteger()));
    }

    private void showHumidity(PropertyValue humidValue) {
        if (humidityText.getVisibility() == View.GONE) {
            humidityText.setVisibility(View.VISIBLE);
            humidityIcon.setVisibility(View.VISIBLE);
        }
        humidityText.setText(activity9.getString(R.string.formatter_humid_int, humidValue.asInteger()));
    }

    @Override
    public void onStateChanged(Throwable throwable, Map<String, PropertyValue> state) {
        if (state.containsKey("MEASURED_PRESSURE")) {
            PropertyValue pressureValue = state.get("MEASURED_PRESSURE");
            activity9.runOnUiThread(() -> showPressure(pressureValue));
        }
        if (state.containsKey("OUTSIDE_MEASURED_HUMIDITY")) {
            PropertyValue humidValue = state.get("OUTSIDE_MEASURED_HUMIDITY");
            activity9.runOnUiThread(() -> showHumidity(humidValue));
        }
    }

    @Override
    public void onConfigChanged(MachineData config) {
        if(!config.hasValue("MEASURED_PRESSURE")) {
            activity9.runOnUiThread(() -> hidePressure());
        }
        if(!config.hasValue("OUTSIDE_MEASURED_HUMIDITY")) {
            activity9.runOnUiThread(() -> hideHumidity());
        }
    }

    @Override
    public void startListening() {

    }

    @Override
    public void stopListening() {

    }
}
