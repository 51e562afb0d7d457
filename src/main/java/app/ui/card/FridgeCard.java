/*
 * Drives the fridge tile on the home screen: a value text, a snowflake icon for setting levels one
 * to five, the setting as text, an energy source icon and a notification icon. onConfigChanged
 * decides which of these the machine supports and creates the text updaters the first time they
 * are needed. onStateChanged passes each update map to updateFridgeViews, which posts drawable and
 * visibility changes to the UI thread. When FRIDGE_VALUE reports OFF only the value text stays
 * visible; otherwise the setting views show, plus the source icon if a power mode exists. A
 * FRIDGE_WORKING key either hides those views or replays the current config and full state.
 */
package app.ui.card;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.valueupdate.TextValueUpdater;
import app.valueupdate.ValueUpdater;

import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.UiMessages;

import app.device3.PropertyValue;
import machine.data.MachineData;
import app.device.state.DeviceStateValue;

import java.util.Map;

import misarex.com.machremote.R;

public class FridgeCard extends HomeScreenCard {

    private final ImageView energySourceIcon;
    private final TextView fridgeValueText;
    private final ImageView snowflakeIcon;
    private final TextView actualSettingText;
    private final ImageView notificationIcon;
    private final MainActivity activity6;
    /**
     * True until a config says otherwise. It is read on the UI thread to decide whether the source
     * icon appears while the fridge is on.
     */
    private boolean hasPowerMode = true;

    /**
     * Created on the first config that offers the matching key and kept across later configs.
     * While null, state updates for that key are only logged.
     */
    private ValueUpdater fridgeValueUpdater = null;
    private ValueUpdater actualSettingUpdater = null;


    public FridgeCard(View actualView) {
        super((MainActivity) actualView.getContext(), actualView, actualView.findViewById(R.id.card_fridge));

        energySourceIcon = actualView.findViewById(R.id.tv_fridge_energy_source);
        fridgeValueText = actualView.findViewById(R.id.tv_fridge_value);
        snowflakeIcon = actualView.findViewById(R.id.tv_fridge_snowflake_icon);
        actualSettingText = actualView.findViewById(R.id.tv_fridge_actual_setting_number);
        notificationIcon = actualView.findViewById(R.id.icon_fridge_notification_iv);
        activity6 = getActivity();

        LinearLayout fridgeCard = getAltView();
        // Tapping the card opens the fridge page; the notification icon opens notifications
        // instead.
        fridgeCard.setOnClickListener((View v) -> this.openFridgePage(fridgeCard, v));

        notificationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity6.switchFragment2("Notifications");
            }
        });


    }



    private static void openFridgePage(LinearLayout fridgeCard, View v) {
        MainActivity activity = (MainActivity) fridgeCard.getContext();
        activity.switchFragment2("Fridge");
    }

    @Override
    public void onStateChanged(Throwable error, Map<String, PropertyValue> v) {
        // Update from values
        updateFridgeViews(v);

        // Update from working state
        if (v.containsKey("FRIDGE_WORKING")) {
            handleWorkingState(v);
        }
    }

    @Override
    public void onConfigChanged(MachineData newConfig) {
        Log.d("CardFridge", "onConfigurationChanged()");
        // Each config is read from scratch, but views hidden here are only shown again by state
        // updates in updateFridgeViews.
        this.hasPowerMode = newConfig.hasValue("FRIDGE_POWER_MODE");
        Activity activity = getActivity();

        if (newConfig.hasValue("FRIDGE_VALUE")) {
            // An existing updater is reused, so repeated configs, including those replayed by
            // handleWorkingState, don't build new ones.
            if(fridgeValueUpdater == null) {
                TextValueUpdater.DefaultValueFormatter formatter = new TextValueUpdater.DefaultValueFormatter(activity);
                fridgeValueUpdater = new TextValueUpdater(activity, fridgeValueText, formatter);
            }
        } else {
            fridgeValueText.setVisibility(View.GONE);
        }

        if(!this.hasPowerMode) {
            energySourceIcon.setVisibility(View.GONE);
        }


        if(newConfig.hasValue("FRIDGE_ACTUAL_SETTING_VALUE")) {
            if(actualSettingUpdater == null) {
                TextValueUpdater.DefaultValueFormatter formatter = new TextValueUpdater.DefaultValueFormatter(activity);
                actualSettingUpdater = new TextValueUpdater(activity, actualSettingText, formatter);
            }
        } else {
            actualSettingText.setVisibility(View.GONE);
        }

        // Only hides the icon. FRIDGE_NOTIFICATION state decides its visibility later.
        if (!newConfig.hasValue("FRIDGE_NOTIFICATION")){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notificationIcon.setVisibility(View.GONE);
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


    /**
     * Keys are handled in a fixed order: setting, power mode, value, notification.
     */
    private void updateFridgeViews(Map<String, PropertyValue> v) {
        if(v.containsKey("FRIDGE_ACTUAL_SETTING_VALUE")) {
            final PropertyValue value = v.get("FRIDGE_ACTUAL_SETTING_VALUE");
            // A null value returns from the whole method, so the power mode, value and
            // notification keys in the same map are not applied either.
            if(value == null) {
                Log.e("CardFridge", "updateFridgeViews: value for FRIDGE_ACTUAL_SETTING_VALUE is NULL!");
                return;
            }

            // Show actual setting in text view
            if(actualSettingUpdater != null) {
                actualSettingUpdater.onValueChanged("FRIDGE_ACTUAL_SETTING_VALUE", value);
            } else {
                Log.e("CardFridge", "actualSettingTextViewUpdater is null. Check if valuesUpdate was called before config arrived.");
            }

            // Show actual setting in snowflakeIcon as drawable
            final Drawable snowflake = getSnowflakeIcon(value);
            if(snowflake != null) {
                activity6.runOnUiThread(() -> setSnowflakeDrawable(snowflake));
            }
        }

        // Show actual mode in sourceIcon
        if(v.containsKey("FRIDGE_POWER_MODE")) {
            final PropertyValue powerMode = v.get("FRIDGE_POWER_MODE");
            // Show source in sourceIcon as drawable
            final Drawable source = getSourceIcon(powerMode);
            activity6.runOnUiThread(() -> setSourceDrawable(source));
        }

        if(v.containsKey("FRIDGE_VALUE")) {
            PropertyValue value = v.get("FRIDGE_VALUE");
            if(value == null) {
                Log.e("CardFridge", "updateFridgeViews: value for FRIDGE_VALUE is NULL!");
                return;
            }

            if(fridgeValueUpdater != null) {
                fridgeValueUpdater.onValueChanged("FRIDGE_VALUE", value);
            } else {
                Log.e("CardFridge", "fridgeValueUpdater is null. Check if valuesUpdate was called before config arrived.");
            }

            // The OFF check itself runs inside the runnable, on the UI thread.
            activity6.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On OFF only the value text is shown. Otherwise the setting views take over
                    // and the source icon follows hasPowerMode, so a fridge without a power mode
                    // never shows it.
                    final boolean isOff = value.asEnumStatus().matches(DeviceStateValue.OFF.value);
                    if(isOff) {
                        fridgeValueText.setVisibility(View.VISIBLE);
                        energySourceIcon.setVisibility(View.GONE);
                        snowflakeIcon.setVisibility(View.GONE);
                        actualSettingText.setVisibility(View.GONE);
                    } else {
                        fridgeValueText.setVisibility(View.GONE);

                        snowflakeIcon.setVisibility(View.VISIBLE);
                        actualSettingText.setVisibility(View.VISIBLE);
                        int energyVisibility = hasPowerMode ? View.VISIBLE : View.GONE;
                        energySourceIcon.setVisibility(energyVisibility);
                    }
                }
            });
        }

        if (v.containsKey("FRIDGE_NOTIFICATION")){
            String notification = v.get("FRIDGE_NOTIFICATION").asEnumStatus().value;
            activity6.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The icon is visible for ERROR or WARNING and hidden for any other status.
                    if (notification.equals(DeviceStateValue.ERROR.value) ||
                            notification.equals(DeviceStateValue.WARNING.value)){
                        notificationIcon.setVisibility(View.VISIBLE);
                    } else {
                        notificationIcon.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void setSnowflakeDrawable(Drawable drawable) {
        this.snowflakeIcon.setImageDrawable(drawable);
    }

    private void setSourceDrawable(Drawable drawable) {
        this.energySourceIcon.setImageDrawable(drawable);
    }

    /**
     * Maps setting levels ONE to FIVE to theme icons. Any other status is logged and gives null.
     */
    private Drawable getSnowflakeIcon(PropertyValue value) {
        final DeviceStateValue enumStatus = value.asEnumStatus();
        switch (enumStatus) {
            case ONE:
                return resolveIcon(R.attr.icon_refrigerator_1);
            case TWO:
                return resolveIcon(R.attr.icon_refrigerator_2);
            case THREE:
                return resolveIcon(R.attr.icon_refrigerator_3);
            case FOUR:
                return resolveIcon(R.attr.icon_refrigerator_4);
            case FIVE:
                return resolveIcon(R.attr.icon_refrigerator_5);
            default:
                Log.e("CardFridge", "getSnowflakeIcon: null, because value " + enumStatus.value + " doesn't exist!");
                return null;
        }
    }

    /**
     * Looks the drawable up by theme attribute, so the image follows the current theme.
     */
    private Drawable resolveIcon(int iconId) {
        return UiMessages.getThemeDrawable(getActivity(), iconId);
    }

    /**
     * AUTO, GAS, AC and DC each get their own icon. Any other mode is logged and gives null.
     */
    private Drawable getSourceIcon(PropertyValue value) {
        final DeviceStateValue enumStatus = value.asEnumStatus();
        switch (enumStatus) {
            case AUTO:
                return resolveIcon(R.attr.icon_fridge_auto_mode);
            case GAS:
                return resolveIcon(R.attr.icon_gas);
            case AC:
                return resolveIcon(R.attr.icon_mains_supply);
            case DC:
                return resolveIcon(R.attr.icon_battery);
            default:
                Log.e("CardFridge", "getSourceIcon: null, because value " + enumStatus.value + " doesn't exist!");
                return null;
        }
    }

    private void handleWorkingState(Map<String, PropertyValue> v) {
        // working is true only for ON.
        final boolean working = v.get("FRIDGE_WORKING").asEnumStatus().value.equals(
                DeviceStateValue.ON.value);
        activity6.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!working){
                    // This already runs on the UI thread, where runOnUiThread executes the action
                    // at once.
                    activity6.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fridgeValueText.setVisibility(View.GONE);

                            energySourceIcon.setVisibility(View.GONE);
                            snowflakeIcon.setVisibility(View.GONE);
                            actualSettingText.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // Replaying the current config and state brings back the views the not-working
                    // branch hid. If either is null, that step is skipped.
                    MachineData currentConfig = motorhome.getConfig();
                    if(currentConfig != null) {
                        onConfigChanged(currentConfig);
                    }
                    Map<String, PropertyValue> currentValues = motorhome.getState2();
                    if(currentValues != null) {
                        updateFridgeViews(currentValues);
                    }
                }
            }
        });
    }
}
