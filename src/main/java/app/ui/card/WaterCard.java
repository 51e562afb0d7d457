/*
 * Shows fresh and waste water gauges and the water-heater, pump, black-water and notification
 * icons on a home-screen card, and opens the water screen or notifications when tapped.
 * onConfigChanged records whether a pump value exists and hides views whose property the config
 * lacks. onStateChanged reads each known key from the state map and applies the change on the UI
 * thread. The pump icon depends on both the pump state and the last fresh water level, which are
 * kept in fields so either update can redraw it.
 */
package app.ui.card;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.device.state.DeviceStateValue;
import app.device3.PropertyValue;

import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CircleProgressView;
import com.misarex.app.ui.uiviews.UiMessages;

import machine.data.MachineData;

import java.util.Map;

import misarex.com.machremote.R;

public class WaterCard extends HomeScreenCard {
    private final MainActivity activity8;
    private final CircleProgressView freshWaterView;
    private final CircleProgressView wasteWaterView;
    private final ImageView heaterIcon;
    private final ImageView pumpIcon;
    private final ImageView blackWaterIcon;
    private final ImageView notificationIcon;
    /**
     * Starts at 100 so the pump icon is not shown in its alarm colour before the first
     * FRESH_WATER_LEVEL arrives.
     */
    private int freshWaterLevel = 100;
    private boolean pumpOn = false;
    /**
     * Set only by onConfigChanged; until then pump state is ignored and updatePumpIcon returns
     * early.
     */
    private boolean hasPumpValue = false;

    private Drawable pumpDrawable = null;
    private Drawable alarmPumpDrawable = null;

    public WaterCard(View waterView) {
        super((MainActivity)waterView.getContext(), waterView, (LinearLayout) waterView.findViewById(R.id.card_water));
        freshWaterView = waterView.findViewById(R.id.arc_progress_fresh_water);
        freshWaterView.setAlarmLevel(30);
        wasteWaterView = waterView.findViewById(R.id.arc_progress_waste_water);
        wasteWaterView.setAlarmLevel(60);
        wasteWaterView.setUseGradientInverted(true);
        heaterIcon = waterView.findViewById(R.id.tv_water_heater_on);
        pumpIcon = waterView.findViewById(R.id.iv_water_pump_image);
        blackWaterIcon = waterView.findViewById(R.id.tv_water_black_water_image_view);
        notificationIcon = waterView.findViewById(R.id.icon_water_notification_iv);

        activity8 = getActivity();
        setOnClickListener(waterView);

        notificationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity8.switchFragment2("Notifications");
            }
        });
    }

    @Override
    public void onStateChanged(Throwable throwable, Map<String, PropertyValue> state) {
        if (hasPumpValue && state.containsKey("WATER_PUMP_VALUE")) {
            PropertyValue pumpValueProp = state.get("WATER_PUMP_VALUE");
            // A null or null-valued pump entry leaves pumpOn unchanged.
            if (pumpValueProp != null && !pumpValueProp.isNull()) {
                DeviceStateValue pumpValue = pumpValueProp.asEnumStatus();
                pumpOn = pumpValue.matches(DeviceStateValue.ON.value);
                updatePumpIcon();
            }
        }

        // A null integer leaves both the gauge and the stored level unchanged.
        if (state.containsKey("FRESH_WATER_LEVEL")) {
            PropertyValue freshWaterLevelProperty = state.get("FRESH_WATER_LEVEL");
            Integer newFreshWaterLevel = freshWaterLevelProperty.asInteger();
            if (newFreshWaterLevel != null) {
                setFreshWaterLevel(newFreshWaterLevel);
                // Redraws the pump because its colour depends on the fresh water level.
                updatePumpIcon();
            }
        }
        if (state.containsKey("WASTE_WATER_LEVEL")) {
            PropertyValue wasteWaterLevelProperty = state.get("WASTE_WATER_LEVEL");
            Integer newWasteWaterLevel = wasteWaterLevelProperty.asInteger();
            if (newWasteWaterLevel != null) {
                setWasteWaterLevel(newWasteWaterLevel);
            }
        }
        if (state.containsKey("WATER_HEATER_TEMPERATURE")) {
            PropertyValue temperatureProperty = state.get("WATER_HEATER_TEMPERATURE");
            DeviceStateValue temperatureValue = temperatureProperty.asEnumStatus();
            // The heater icon is hidden only when the temperature state is OFF.
            final int v = temperatureValue.matches(DeviceStateValue.OFF.value) ? View.GONE : View.VISIBLE;
            activity8.runOnUiThread(() -> setHeaterVisibility(v));
        }
        if (state.containsKey("BLACK_WATER_LEVEL")) {
            // Only FULL, EMPTY and NOT_AVAILABLE are handled. Any other value throws
            // IllegalArgumentException out of onStateChanged.
            DeviceStateValue blackWaterLevelValue = DeviceStateValue.fromValue(state.get("BLACK_WATER_LEVEL").asString());
            Drawable drawable;
            if (blackWaterLevelValue == DeviceStateValue.FULL) {
                drawable = UiMessages.getThemeDrawable(blackWaterIcon.getContext(), R.attr.icon_toilet_full);
            } else if (blackWaterLevelValue == DeviceStateValue.EMPTY) {
                drawable = UiMessages.getThemeDrawable(blackWaterIcon.getContext(), R.attr.icon_toilet);
            } else if (blackWaterLevelValue == DeviceStateValue.NOT_AVAILABLE) {
                drawable = UiMessages.getThemeDrawable(blackWaterIcon.getContext(), R.attr.icon_toilet_no_data);
            } else {
                throw new IllegalArgumentException("Invalid category: " + blackWaterLevelValue.toString());
            }
            // The drawable is resolved on the calling thread; only the view update is posted.
            activity8.runOnUiThread(() -> updateBlackWater(drawable, blackWaterLevelValue));
        }

        if(state.containsKey("WATER_NOTIFICATION")) {
            final String notification = state.get("WATER_NOTIFICATION").asEnumStatus().value;
            activity8.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // if notification is an error or warning, turn on
                    if (notification.equals(DeviceStateValue.ERROR.value) || notification.equals(DeviceStateValue.WARNING.value)) {
                        notificationIcon.setVisibility(View.VISIBLE);
                    } else {
                        notificationIcon.setVisibility(View.GONE);
                    }
                }
            });

        }
    }

    @Override
    public void startListening() {

    }

    @Override
    public void stopListening() {

    }

    private void setHeaterVisibility(int v) {
        heaterIcon.setVisibility(v);
    }

    /**
     * Compares drawables by reference and resizes only when they differ: FULL gets 32 dp and the
     * other states 24 dp, converted to pixels by UiMessages.dpToPx.
     */
    private void updateBlackWater(Drawable drawable, DeviceStateValue blackWaterLevelValue) {
        if (blackWaterIcon.getDrawable() != drawable) {
            // The cast assumes the icon's parent is a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) blackWaterIcon.getLayoutParams();
            if (blackWaterLevelValue == DeviceStateValue.FULL) {
                params.height = (int) UiMessages.dpToPx(32);
                params.width = (int) UiMessages.dpToPx(32);
            } else {
                params.height = (int) UiMessages.dpToPx(24);
                params.width = (int) UiMessages.dpToPx(24);
            }
            blackWaterIcon.setLayoutParams(params);
            blackWaterIcon.setImageDrawable(drawable);
            blackWaterIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigChanged(MachineData config) {
        // Recomputed on every config, so a config without the pump turns later pump updates off.
        hasPumpValue = config.hasValue("WATER_PUMP_VALUE");
        if(!config.hasValue("WATER_NOTIFICATION")) {
            activity8.runOnUiThread(() -> hideNotification());
        }
        if(!config.hasValue("FRESH_WATER_LEVEL")) {
            activity8.runOnUiThread(() -> hideFreshWater());
        }
        if(!config.hasValue("WASTE_WATER_LEVEL")) {
            activity8.runOnUiThread(() -> hideWasteWater());
        }
    }

    private void setOnClickListener(View wView) {
        LinearLayout altView = getAltView();
        altView.setOnClickListener((View v) -> openWaterScreen(altView, v));
    }

    private static void openWaterScreen(LinearLayout wView, View v) {
        MainActivity mainActivity = (MainActivity) wView.getContext();
        mainActivity.switchFragment2("Water");
    }

    private void setFreshWaterLevel(int newFreshWaterLevel) {
        freshWaterLevel = newFreshWaterLevel;
        // The level is stored on the calling thread so updatePumpIcon can read it at once; only
        // the gauge update is posted.
        activity8.runOnUiThread(() -> setFreshProgress(newFreshWaterLevel));
    }

    private void setWasteWaterLevel(int newWasteWaterLevel) {
        activity8.runOnUiThread(() -> setWasteProgress(newWasteWaterLevel));
    }

    /**
     * Hides the pump when it is off. Otherwise it picks the red drawable at a fresh level of 10 or
     * less and the normal one above that; for example, 10 gives red and 11 gives normal.
     */
    private void updatePumpIcon() {
        if (!hasPumpValue) {
            return;
        }

        if (!pumpOn) {
            activity8.runOnUiThread(() -> hidePump());
            return;
        }
        boolean waterLevelSevere = freshWaterLevel <= 10;
        // Each drawable is fetched once, on first need; a severe level with the red one already
        // loaded falls through and may load the normal one too.
        if (waterLevelSevere && alarmPumpDrawable == null) {
            alarmPumpDrawable = ContextCompat.getDrawable(activity8, R.drawable.ic_water_pump_red);
        } else if (pumpDrawable == null) {
            pumpDrawable = ContextCompat.getDrawable(activity8, R.drawable.ic_waterpump);
        }
        activity8.runOnUiThread(() -> updatePump(waterLevelSevere));
    }

    private void updatePump(boolean waterLevelSevere) {
        if (waterLevelSevere) {
            // The reference checks skip setting a drawable the icon already shows.
            if (pumpIcon.getDrawable() != alarmPumpDrawable) {
                pumpIcon.setImageDrawable(alarmPumpDrawable);
            }
        } else {
            if (pumpIcon.getDrawable() != pumpDrawable) {
                pumpIcon.setImageDrawable(pumpDrawable);
            }
        }
        pumpIcon.setVisibility(View.VISIBLE);
    }

    private void setFreshProgress(int newFreshWaterLevel) {
        freshWaterView.setProgress(newFreshWaterLevel);
    }

    private void setWasteProgress(int newWasteWaterLevel) {
        wasteWaterView.setProgress(newWasteWaterLevel);
    }

    private void hidePump() {
        pumpIcon.setVisibility(View.GONE);
    }

    private void hideNotification() { notificationIcon.setVisibility(View.GONE); }

    private void hideFreshWater() {
        freshWaterView.setVisibility(View.GONE);
    }

    private void hideWasteWater() {
        wasteWaterView.setVisibility(View.GONE);
    }
}
