/*
 * Shows the air-conditioning card on the home screen: a power switch, a temperature seek bar, a
 * mode icon, a notification icon and a countdown while a power change is pending. onConfigChanged
 * builds the switch and seek-bar handlers once and registers their updaters in valueUpdaters.
 * onStateChanged then feeds each state map through applyValues, which sends values to those
 * updaters and works out which views are visible. The power regime, pending flag and two UTC
 * stamps are kept in fields, so updatePowerState can be re-run with them from
 * pendingChangeListener. Most view changes are posted through handler or runOnUiThread.
 */
package app.ui.card;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import util.Pair;
import app.device.state.DeviceStateValue;
import app.device.state.PowerMode;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import app.event.DataEvent;
import events.Listener;
import app.power2.PowerRegimeDelays;
import app.ui.handler.SeekBarHandler;
import app.ui.handler.SwitchHandler;
import app.utils.DeviceUtils;
import app.valueupdate.SeekbarValueUpdater;
import app.valueupdate.SwitchValueUpdater;
import app.valueupdate.ValueUpdater;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.HomeSeekbarView;
import com.misarex.app.ui.uiviews.UiMessages;

import machine.data.IntegerRangeProperty;
import machine.data.MachineData;

import java.util.HashMap;
import java.util.Map;

import misarex.com.machremote.R;

/**
 *  Class which (when configured correctly) shows temperature set on AC in view card at Homescreen
 */

public class AirConditionCard extends HomeScreenCard {

    private static String TAG = "CardAC";
    private final MainActivity activity7;
    private final MachApp app;

    private ValueUpdater switchValueUpdater;
    private SwitchHandler switchListener;
    private SeekBarHandler temperatureListener;

    /**
     * Static, so every card instance shares it. The defaults 18 and 25 are replaced by
     * AUTOMATIC_CLIMATE_CONTROL_RANGE in onConfigChanged, and they are used as the seek-bar range
     * only while automatic climate is on.
     */
    private static int minTemperature = 18;
    private static int maxTemperature = 25;

    private HomeSeekbarView seekBar;
    /**
     * This is the same object handed to the seek bar; applyValues changes its range in place and
     * applyConfig re-applies it.
     */
    private IntegerRangeProperty temperatureConfig = null;
    private TextView pendingTimeText;
    private ImageView modeIcon;
    private Switch acSwitch;
    /**
     * Last AIR_CONDITION_TEMPERATURE value, kept so applyConfig can restore the seek-bar position
     * after the range changes.
     */
    private PropertyValue temperatureValue;
    private boolean automaticClimate = false;
    /**
     * Whether modeIcon should come back once the pending countdown ends; updateModeView sets it,
     * and it is false under automatic climate.
     */
    private boolean pendingVisible = false;
    private PowerMode systemPowerRegime = null;
    private ImageView notificationIcon;
    /**
     * Boxed so that null means no SYSTEM_PENDING_VALUE_IDS has been seen yet; updatePowerState
     * shows nothing until this and systemPowerRegime are both non-null.
     */
    private Boolean pendingFlag = null;
    private long disconnectUtc = 0;
    private long powerChangeUtc = 0;
    /**
     * Re-runs updatePowerState with the stored values, so the countdown text is recomputed on each
     * event without any new state arriving.
     */
    private Listener<DataEvent> pendingChangeListener = new Listener<DataEvent>() {
        @Override
        public void onEvent(DataEvent e){
                updatePowerState(systemPowerRegime, pendingFlag, disconnectUtc, powerChangeUtc);
            }

    };
    private PropertyValue acModeValue;

    /**
     * Keyed by property id and filled once per id in onConfigChanged; applyValues forwards only
     * the ids present here.
     */
    private Map<String, ValueUpdater> valueUpdaters = new HashMap<String, ValueUpdater>();
    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs the
     * card, so posted work runs there.
     */
    private Handler handler = new Handler();

    /**
     * Power-switch handler that also keeps the seek-bar and mode-icon visibility in step with the
     * switch, and re-applies powerChecked after a failed send.
     */
    private class AcPowerSwitch extends SwitchHandler {
        private boolean powerChecked;

        public AcPowerSwitch(Motorhome motorhome, MainActivity activity) {
            super(activity, motorhome, "AIR_CONDITION_VALUE", acSwitch);
            // Reads acSwitch from the outer card, so the card must already have found the switch
            // view when this is built.
            powerChecked  = acSwitch.isChecked();
        }

        /**
         * Pushes powerChecked back through switchValueUpdater and recomputes visibility;
         * powerChecked holds the value last passed to showCheckedValue, or the switch state at
         * construction.
         */
        private void applyPower() {
            if (switchValueUpdater != null) {
                switchValueUpdater.onValueChanged("AIR_CONDITION_VALUE", new PropertyValue(powerChecked));
                updateFanVisibility(powerChecked, getAcModeValue());
            } else {
                Log.e(TAG, "switchValueUpdater is null. Check if valuesUpdate was called before config arrived.");
            }
        }

        @Override
        public void onSendFailed() {
            if (activity != null) {
                // Hops to the UI thread because applyPower touches views.
                activity.runOnUiThread(() -> applyPower());
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Visibility is updated before the superclass handles the change, using the mode
            // cached by applyValues.
            updateFanVisibility(isChecked, getAcModeValue());
            super.onCheckedChanged(buttonView, isChecked);
        }

        @Override
        public void showCheckedValue(final boolean checked) {
            if (activity != null) {
                activity.runOnUiThread(() -> setPowerChecked(checked));
            }
        }

        private void setPowerChecked(boolean checked) {
            powerChecked = checked;
            updateFanVisibility(checked, getAcModeValue());
        }
    }

    public AirConditionCard(View acView) {
        // The view's context must be a MainActivity; any other context throws ClassCastException
        // here.
        super((MainActivity)acView.getContext(), acView, (LinearLayout) acView.findViewById(R.id.card_ac));
        seekBar = acView.findViewById(R.id.seekBar_ac);
        pendingTimeText = acView.findViewById(R.id.card_ac_pending_time_text);
        modeIcon = acView.findViewById(R.id.tv_current_ac_mode);
        acSwitch = acView.findViewById(R.id.switch_ac_value);
        notificationIcon = acView.findViewById(R.id.icon_aircon_notification_iv);

        activity7 = getActivity();
        app= (MachApp) activity7.getApplication();

        setOnClickListener(acView);

        notificationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity7.switchFragment2("Notifications");
            }
        });
    }

    private void setOnClickListener(View acView) {
        LinearLayout altView = getAltView();
        altView.setOnClickListener((View v) -> openAcScreen(altView, v));
    }

    private static void openAcScreen(LinearLayout acView, View v) {
        MainActivity mainActivity = (MainActivity) acView.getContext();
        mainActivity.switchFragment2("AC");
    }

    @Override
    public void startListening() {
        app.removeMinuteObserver(pendingChangeListener);
    }

    @Override
    public void stopListening() {
        app.addMinuteObserver(pendingChangeListener);
    }

    @Override
    public void onStateChanged(final Throwable error, Map<String, PropertyValue> state) {
        applyValues(state);

        // Each block passes the stored fields for every argument except the one it just read, so
        // updatePowerState always gets a full set. For example, a map holding only
        // PWR_RGM_CHNG_UTC reuses the stored regime, pending flag and disconnect stamp.
        if (state.containsKey("SYSTEM_PENDING_VALUE_IDS")) {
            PropertyValue pendingValueIds = state.get("SYSTEM_PENDING_VALUE_IDS");
            boolean pending = false;
            // The card counts as pending if either AC id is listed; a list holding only
            // AIR_CONDITION_TEMPERATURE still gives true.
            pending |= pendingValueIds.contains("AIR_CONDITION_VALUE");
            pending |= pendingValueIds.contains("AIR_CONDITION_TEMPERATURE");
            updatePowerState(systemPowerRegime, pending, disconnectUtc, powerChangeUtc);
        }
        if (state.containsKey("PWR_RGM_CHNG_UTC")) {
            // This local shadows the field; updatePowerState stores it into this.powerChangeUtc.
            long powerChangeUtc = state.get("PWR_RGM_CHNG_UTC").asLong();
            updatePowerState(systemPowerRegime, pendingFlag, disconnectUtc, powerChangeUtc);
        }
        if (state.containsKey("MACHEND_DISCONNECT_UTC")) {
            long disconnectUtc = state.get("MACHEND_DISCONNECT_UTC").asLong();
            updatePowerState(systemPowerRegime, pendingFlag, disconnectUtc, powerChangeUtc);
        }
        if (state.containsKey("SYSTEM_POWER_REGIME")) {
            // Enum valueOf throws IllegalArgumentException for a string that is not a PowerMode
            // constant name.
            PowerMode systemPowerRegime = PowerMode.valueOf(state.get("SYSTEM_POWER_REGIME").asString());
            updatePowerState(systemPowerRegime, pendingFlag, disconnectUtc, powerChangeUtc);
        }

        if (temperatureListener != null) {
            temperatureListener.reportError(error, state);
        }
        if (switchListener != null) {
            switchListener.reportError(error, state);
        }
        if (state.containsKey("AC_WORKING")) {
            updateWorkingState(state);
        }
    }

    /**
     * While AC_WORKING is anything other than ON, the card locks the switch: a tap shows a toast,
     * a check is answered by sending false, the switch is dimmed to 0.25 alpha and the seek bar is
     * hidden. When it is ON, the normal listener and full alpha come back, and the stored config
     * and state are re-applied so the views hidden while locked are rebuilt.
     */
    private void updateWorkingState(Map<String, PropertyValue> state) {
        DeviceStateValue currentWorkingState = state.get("AC_WORKING").asEnumStatus();
        final boolean ACIsWorking = DeviceStateValue.ON == currentWorkingState;
        activity7.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                acSwitch.setVisibility(View.VISIBLE);
                if (!ACIsWorking) {
                    acSwitch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UiMessages.showShortToast(activity7, R.string.cannot_operate_ac);
                        }
                    });
                    acSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked) // set switch to false manually to ensure its state never changes
                        {
                            if (switchValueUpdater != null) {
                                switchValueUpdater.onValueChanged("AIR_CONDITION_VALUE", new PropertyValue(false));
                            } else {
                                Log.e(TAG, "switchValueUpdater is null. Check if valuesUpdate was called before config arrived.");
                            }
                        }
                    });
                    acSwitch.setAlpha(0.25f);
                    seekBar.setVisibility(View.GONE);
                } else {
                    // Make fields available
                    acSwitch.setOnClickListener(null);
                    // switchListener stays null until a config contains AIR_CONDITION_VALUE; until
                    // then this line clears the checked listener.
                    acSwitch.setOnCheckedChangeListener(switchListener);
                    acSwitch.setAlpha(1f);
                    // Re-running onConfigChanged here creates no new handlers, because they are
                    // built only while still null.
                    MachineData config = motorhome.getConfig();
                    if (config != null) {
                        onConfigChanged(config);
                    }
                    Map<String, PropertyValue> state = motorhome.getState2();
                    if (state != null) {
                        applyValues(state);
                    }
                }
            }
        });
    }

    @Override
    public void onConfigChanged(MachineData config) {

        Log.d(TAG, "onConfigurationChanged for CardAC");
        // Card content visibility follows DeviceUtils.isAcUserOn and is applied on the UI thread.
        boolean acUserOn = DeviceUtils.isAcUserOn(config, motorhome);
        activity7.runOnUiThread(() -> setPendingState(acUserOn));

        if (config.hasValue("AIR_CONDITION_TEMPERATURE")) {
            IntegerRangeProperty temperatureProperty = (IntegerRangeProperty) config.getValue("AIR_CONDITION_TEMPERATURE");
            // Passes 0 as skipValue to both the seek-bar handler and its updater when the property
            // reports an off state, and null otherwise.
            Integer skipValue = temperatureProperty.isOffState() ? 0 : null;
            temperatureConfig = temperatureProperty;
            seekBar.setConfig(temperatureProperty);
            // Built once. Later configs only update temperatureConfig and the seek-bar config,
            // while the handler and updater keep the first property.
            if (temperatureListener == null) {
                temperatureListener = new SeekBarHandler(activity7, motorhome, seekBar, temperatureProperty, skipValue);
                if (switchListener != null) {
                    switchListener.reportError(null, motorhome.getState2());
                }
                valueUpdaters.put("AIR_CONDITION_TEMPERATURE", new SeekbarValueUpdater(seekBar, temperatureListener, temperatureProperty, skipValue));
                seekBar.setOnSeekBarChangeListener(temperatureListener);
            }
        } else {
            seekBar.setVisibility(View.GONE);
        }

        if (!config.hasValue("AIR_CONDITION_MODE")) {
            modeIcon.setVisibility(View.GONE);
        }

        if (config.hasValue("AIR_CONDITION_VALUE")) {
            if (switchListener == null) {
                switchListener = new AcPowerSwitch(motorhome, activity7);
                // Given the current state with no error straight away, so it does not wait for the
                // next onStateChanged.
                switchListener.reportError(null, motorhome.getState2());
                switchValueUpdater = new SwitchValueUpdater(acSwitch, switchListener);
                valueUpdaters.put("AIR_CONDITION_VALUE", switchValueUpdater);
                acSwitch.setOnCheckedChangeListener(switchListener);
            }
        } else {
            acSwitch.setVisibility(View.GONE);
        }

        if (config.hasValue("AIR_CONDITIONING_NOTIFICATION")) {
            // visibility will be set correctly in the state update
        } else {
            activity7.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notificationIcon.setVisibility(View.GONE);
                }
            });
        }

        // This only updates the static bounds; the seek bar picks them up the next time
        // AUTOMATIC_CLIMATE_CONTROL_SETTING arrives in applyValues.
        if (config.hasValue("AUTOMATIC_CLIMATE_CONTROL_RANGE")) {
            IntegerRangeProperty temperatureProperty = (IntegerRangeProperty) config.getValue("AUTOMATIC_CLIMATE_CONTROL_RANGE");
            Pair<Integer, Integer> range = temperatureProperty.getRange();
            minTemperature = range.getFirst();
            maxTemperature = range.getSecond();
        }

    }

    private void setPendingState(boolean setVisible) {
        setContentVisible(setVisible);
    }

    private Drawable loadIcon(int attr) {
        return UiMessages.getThemeDrawable(getActivity(), attr);
    }

    /**
     * Maps the five handled modes to theme icons. Any other mode is logged and yields null, which
     * clears the image when it is set.
     */
    private Drawable getModeIcon(PropertyValue modeValue) {
        DeviceStateValue mode = modeValue.asEnumStatus();
        switch (mode) {
            case FAN:
                return loadIcon(R.attr.icon_ac_mode_vent);
            case COOL:
                return loadIcon(R.attr.icon_ac_mode_cool);
            case HEAT:
                return loadIcon(R.attr.icon_ac_mode_heat);
            case AUTO:
                return loadIcon(R.attr.icon_ac_mode_auto);
            case DRY:
                return loadIcon(R.attr.icon_ac_mode_dry);
            default:
                Log.e(TAG, "getModeIcon: null, because value " + mode.value + " doesnt exist!");
                return null;
        }
    }

    /**
     * Hands every registered id found in state to its updater through handler. It then caches the
     * temperature and mode, adjusts the mode icon and seek-bar range, and recomputes seek-bar and
     * notification visibility.
     */
    private void applyValues(Map<String, PropertyValue> state) {
        for (String key : valueUpdaters.keySet()) {
            if (state.containsKey(key)) {
                PropertyValue value = state.get(key);
                ValueUpdater updater = valueUpdaters.get(key);
                // key, updater and value are captured per iteration, so each post sends its own
                // pair.
                handler.post(() -> sendValue(updater, key, value));
            }
        }
        if (state.containsKey("AIR_CONDITION_TEMPERATURE")) {
            temperatureValue = state.get("AIR_CONDITION_TEMPERATURE");
        }
        if (state.containsKey("AUTOMATIC_CLIMATE_CONTROL_SETTING")) {
            automaticClimate = DeviceStateValue.ON == state.get("AUTOMATIC_CLIMATE_CONTROL_SETTING").asEnumStatus();

            final int iconVisibility = automaticClimate ? View.GONE : View.VISIBLE;
            activity7.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    modeIcon.setVisibility(iconVisibility);
                }
            });

            // This runs only once the seek bar has a temperature config. For example, with the
            // setting ON and a configured range of 20 to 24 the bar becomes 20 to 24, and OFF
            // resets it to 16 to 31.
            if (temperatureConfig != null) {
                Pair<Integer, Integer> newRange;
                if (automaticClimate) {
                    newRange = new Pair<>(minTemperature, maxTemperature);
                }
                else {
                    newRange = new Pair<>(16, 31);
                }

                temperatureConfig.setRange(newRange);
                activity7.runOnUiThread(() -> applyConfig());
            }
        }
        if (state.containsKey("AIR_CONDITION_MODE")) {
            PropertyValue modeValue = state.get("AIR_CONDITION_MODE");
            setAcModeValue(modeValue);
            // Mode OFF hides the seek bar and mode icon; any other mode shows them, subject to the
            // FAN check in updateModeView.
            boolean showAcValue = !modeValue.asEnumStatus().matches(DeviceStateValue.OFF.value);
            handler.post(() -> updateMode(showAcValue, modeValue));
        }
        if (state.containsKey("AIR_CONDITION_VALUE")) {
            // Here visibility follows the power value instead, combined with the mode cached
            // above.
            boolean showAcValue = state.get("AIR_CONDITION_VALUE").asEnumStatus().matches(DeviceStateValue.ON.value);
            handler.post(() -> updateValue(showAcValue));
        }
        if (state.containsKey("AIR_CONDITIONING_NOTIFICATION")) {
            final String notification = state.get("AIR_CONDITIONING_NOTIFICATION").asEnumStatus().value;
            activity7.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // if notification is an error or warning, turn on
                    if (DeviceStateValue.ERROR.value.equals(notification) || DeviceStateValue.WARNING.value.equals(notification)) {
                        notificationIcon.setVisibility(View.VISIBLE);
                    } else {
                        notificationIcon.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void setAcModeValue(PropertyValue modeValue) {
        acModeValue = modeValue;
    }

    private PropertyValue getAcModeValue() {
        return acModeValue;
    }

    /**
     * Computes VISIBLE or GONE from isChecked and applies it on the UI thread; with no mode cached
     * yet it only logs and leaves the views as they are.
     */
    private void updateFanVisibility(boolean isChecked, PropertyValue modeValue) {
        int visibility = isChecked ? View.VISIBLE : View.GONE;

        if (null == modeValue) {
            Log.e(TAG, "AC mode value in CardAC is null!");
        } else {
            boolean isModeVentilating = modeValue.asEnumStatus().matches(
                    DeviceStateValue.FAN.value);
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> updateModeView(isModeVentilating, visibility, modeValue, isChecked));
            }
        }
    }

    /**
     * FAN mode always hides the seek bar, and other modes follow visibility. The icon image is
     * replaced only when the mode is not OFF, so OFF keeps the previous image.
     */
    private void updateModeView(boolean isModeVentilating, int visibility, PropertyValue modeValue, boolean isChecked) {
        if (!isModeVentilating) {
            seekBar.setVisibility(visibility);
        } else {
            seekBar.setVisibility(View.GONE);
        }
        if (!modeValue.asEnumStatus().matches(DeviceStateValue.OFF.value)) {
            modeIcon.setImageDrawable(getModeIcon(modeValue));
        }
        // Under automatic climate the mode icon stays hidden and pendingVisible is false, so the
        // end of the countdown does not bring the icon back.
        if (automaticClimate) {
            pendingVisible = false;
            modeIcon.setVisibility(View.GONE);
        } else {
            pendingVisible = isChecked;
            modeIcon.setVisibility(visibility);
        }
    }

    /**
     * Runs on the UI thread after a range change; it re-sets the listener and restores the cached
     * temperature so the bar position matches the new range.
     */
    private void applyConfig() {
        seekBar.setConfig(temperatureConfig);
        seekBar.setOnSeekBarChangeListener(temperatureListener);
        if (temperatureValue != null)
            seekBar.setValue(temperatureValue);
    }

    private void updateValue(boolean showAcValue) {
        PropertyValue mode = getAcModeValue();
        updateFanVisibility(showAcValue, mode);
    }

    private void updateMode(boolean showAcValue, PropertyValue modeValue) {
        updateFanVisibility(showAcValue, modeValue);
    }

    private static void sendValue(ValueUpdater valueUpdater, String id, PropertyValue value) {
        valueUpdater.onValueChanged(id, value);
    }

    /**
     * A positive duration swaps the mode icon for the formatted countdown. Zero or a negative
     * value hides the text and restores the icon only when pendingVisible is set.
     */
    private void updatePendingTime(long duration) {
        if (duration > 0){
            pendingTimeText.setText(UiMessages.formatDuration(duration));
            modeIcon.setVisibility(View.GONE);
            pendingTimeText.setVisibility(View.VISIBLE);
        }
        else{
            if (pendingVisible){
                modeIcon.setVisibility(View.VISIBLE);
            }
            pendingTimeText.setVisibility(View.GONE);
        }
    }

    /**
     * Stores all four inputs first, so later calls, including pendingChangeListener, reuse them.
     * Nothing is shown until the regime and pending flag are both known. Not pending gives
     * duration 0, which hides the countdown; pending takes the duration from
     * PowerRegimeDelays.regimeDelay.
     */
    private void updatePowerState(PowerMode powerRegime, Boolean pending,
                                  long disconnectUtc, long powerChangeUtc){
        systemPowerRegime = powerRegime;
        pendingFlag = pending;
        this.disconnectUtc = disconnectUtc;
        this.powerChangeUtc = powerChangeUtc;
        if (powerRegime != null && pending != null){
            long duration = 0;
            if (pending){
                duration = PowerRegimeDelays.regimeDelay(powerRegime, disconnectUtc, powerChangeUtc);
            }
            // Copied to an effectively final local because a lambda cannot capture the reassigned
            // duration.
            long finalDuration = duration;
            handler.post(() -> updatePendingTime(finalDuration));
        }
    }
}
