/*
 * Drives the air-heater card on the home screen from a motorhome's configuration and state maps.
 * setMotorhome2 passes the current config to onConfigChanged, which picks the temperature range,
 * builds the seek-bar and switch handlers and value updaters on first need, and then registers the
 * card for config and state callbacks. Each state update goes through onStateChanged into
 * updateValues, which caches values and posts view changes to the UI thread or the card's Handler.
 * Power-regime, pending and timestamp values are combined into a countdown by updateEnergyState.
 * While the heater reports it is not working, the switch is dimmed and locked and the seek bar
 * hidden.
 */
package app.ui.card;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.device.state.DeviceStateValue;
import app.device.state.PowerMode;
import app.event.DataEvent;
import events.Listener;
import app.power2.PowerRegimeDelays;
import app.ui.handler.SeekBarHandler;
import app.ui.handler.SwitchHandler;
import util.Pair;
import app.valueupdate.SeekbarValueUpdater;
import app.valueupdate.SwitchValueUpdater;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.HomeSeekbarView;
import com.misarex.app.ui.uiviews.UiMessages;

import machine.data.IntegerRangeProperty;
import machine.data.MachineData;

import app.device3.Motorhome;
import app.device3.PropertyValue;

import misarex.com.machremote.R;

import java.util.Map;

/**
 * UI part of the air heater info card. Takes care of displaying the correct name, the status and
 * the icon source of the airheater.
 */
public class CardAirHeat extends HomeScreenCard {

    private static String TAG = CardAirHeat.class.getSimpleName();

    private final MainActivity activity;

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private final Switch heaterSwitch;

    /**
     * Shows the countdown from showPendingTime; it takes the place of heaterImage while a positive
     * delay is pending.
     */
    private final TextView pendingTimeText;

    private final ImageView heaterImage;
    private final ImageView notificationIcon;
    /**
     * Shown only when the config has ALDE_PANEL_VALUE; see updateTitleLayout.
     */
    private final RelativeLayout aldeLogo;

    /**
     * Last AIR_HEATER_MODE value, read by updateVisibility; null until the first mode update
     * arrives.
     */
    private PropertyValue modeValue;

    private final CardTitleView titleView;

    /**
     * Mirrors AUTOMATIC_CLIMATE_CONTROL_SETTING; while true the heater image stays hidden and the
     * seek bar uses the automatic range.
     */
    private boolean automaticClimateControl = false;

    /**
     * Whether the image should come back once no pending time is shown; set by
     * setSeekBarVisibility and read by showPendingTime.
     */
    private boolean imageVisible = false;
    /**
     * Together with heaterWorking this decides the notification icon in updateNotificationIcon;
     * heaterWorking starts true so the icon is not forced on before the first working report.
     */
    private boolean notificationActive = false;
    private boolean heaterWorking = true;
    private String errorValue = "";

    private final HomeSeekbarView seekBar;
    private PropertyValue temperatureValue;
    private SwitchHandler switchListener;
    private SeekBarHandler seekBarListener;
    private SwitchValueUpdater switchValueUpdater;
    private SeekbarValueUpdater valueUpdater;
    /**
     * The range property chosen in onConfigChanged; updateValues changes its range when automatic
     * climate control toggles. Null until a config with a temperature value arrives.
     */
    private IntegerRangeProperty config = null;

    /**
     * True when the config's device list contains the diesel air heater id checked in
     * onConfigChanged; enables the ventilation rule in updateVisibility.
     */
    private boolean calrilixTop40 = false;
    private final MachApp app;

    /**
     * Created without a Looper argument, so posted work runs on the looper of the thread that
     * constructed the card.
     */
    private final Handler handler = new Handler();

    /**
     * Bounds for the seek bar under automatic climate control. They are static, so all instances
     * share them, and onConfigChanged overwrites them from AUTOMATIC_CLIMATE_CONTROL_RANGE.
     */
    private static int autoMinTemperature = 18;
    private static int autoMaxTemperature = 25;

    /**
     * Held in one field so the same listener instance is passed to both the add and the remove
     * call on the app.
     */
    private final Listener<DataEvent> stateListener = dataEvent -> onStateEvent(dataEvent);

    /**
     * The four inputs of the pending countdown, kept so values arriving in separate updates can be
     * combined; the two boxed ones stay null until first reported.
     */
    private PowerMode energySourceValue = null;
    private Boolean automaticFlag = null;
    private long pendingStartTime = 0;
    private long pendingEndTime = 0;

    /**
     * Looks up all card views in root, whose context must be a MainActivity, and makes the
     * alternate view open the heater screen on click.
     */
    public CardAirHeat(View root) {
        super(
                (MainActivity) root.getContext(),
                root,
                root.findViewById(R.id.card_temperature));

        seekBar = root.findViewById(R.id.seekBar_airheat);
        heaterSwitch = root.findViewById(R.id.switch_heater_value);
        pendingTimeText = root.findViewById(R.id.card_airheat_pending_time_text);
        heaterImage = root.findViewById(R.id.tv_current_airheat_image);
        notificationIcon = root.findViewById(R.id.icon_heater_notification_iv);
        aldeLogo = root.findViewById(R.id.alde_logo_relative_layout_home_fragment);
        titleView = root.findViewById(R.id.home_fragment_heater_card_title_view);
        LinearLayout altView = getAltView();
        altView.setOnClickListener(view -> openHeaterScreen(altView, view));
        activity = getActivity();
        app = (MachApp)activity.getApplication();
    }

    /**
     * Maps the ENERGY_SOURCE enum status to a themed icon attribute; any other status is logged
     * and yields null, which clears the image drawable.
     */
    private Drawable getEnergySourceIcon(PropertyValue value) {
        DeviceStateValue fuelValue = value.asEnumStatus();
        switch (fuelValue) {
            case GAS:
                return loadIcon(R.attr.icon_gas_bottle);
            case EL1:
                return loadIcon(R.attr.icon_el1);
            case EL2:
                return loadIcon(R.attr.icon_el2);
            case EL3:
                return loadIcon(R.attr.icon_el3);
            case EL1_AND_GAS:
                return loadIcon(R.attr.icon_gas_el1);
            case EL2_AND_GAS:
                return loadIcon(R.attr.icon_gas_el2);
            case EL3_AND_GAS:
                return loadIcon(R.attr.icon_gas_el3);
            default:
                Log.e(TAG, "getEnergySourceIcon: null, because value "
                        + fuelValue.value + " doesnt exist!");
                return null;
        }
    }

    private Drawable loadIcon(int iconAttribute) {
        return UiMessages.getThemeDrawable(getActivity(), iconAttribute);
    }

    /**
     * Switches the heater switch between a locked mode and a live mode on the UI thread. When the
     * heater works again it restores the real handler, then replays the current config and full
     * state so the views hidden by the locked mode are rebuilt from current data.
     */
    private void applyHeaterWorking(Map<String, PropertyValue> update) {
        PropertyValue worksValue = update.get("AIR_HEATER_WORKING");
        boolean heaterWorks = worksValue.asEnumStatus() == DeviceStateValue.ON;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final boolean turnedOn = heaterWorks;
                heaterSwitch.setVisibility(View.VISIBLE);
                if (!turnedOn) {
                    // While the heater is not working, a click shows a toast and any attempt to
                    // check the switch is undone immediately. This replaces the checked-change
                    // listener set in onConfigChanged until the heater works again.
                    heaterSwitch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UiMessages.showShortToast(activity, R.string.cannot_operate_heater);
                            heaterSwitch.setChecked(false);
                        }
                    });

                    // Undoes a check from any source, not only a click, so the switch stays off
                    // while the heater is not working.
                    heaterSwitch.setOnCheckedChangeListener(
                            (compoundButton, uncheckSwitch) -> {
                                if (uncheckSwitch) {
                                    compoundButton.setChecked(false);
                                }
                            });
                    heaterSwitch.setAlpha(0.25f);
                    seekBar.setVisibility(View.GONE);
                } else {
                    // The blocking click handler must be cleared first, otherwise clicks would
                    // keep showing the toast and unchecking the switch.
                    heaterSwitch.setOnClickListener(null);
                    heaterSwitch.setOnCheckedChangeListener(switchListener);
                    heaterSwitch.setAlpha(1.0f);
                    // onConfigChanged reapplies the ranges; updateValues then posts the switch
                    // value, whose updateVisibility call can bring the seek bar back.
                    final MachineData config = motorhome.getConfig();
                    if (config != null) {
                        onConfigChanged(config);
                    }
                    final Map<String, PropertyValue> state = motorhome.getState2();
                    if (state != null) {
                        updateValues(state);
                    }
                }
            }
        });
    }

    /**
     * Ignores the event's content and re-runs updateEnergyState with the stored inputs, so the
     * shown remaining time is refreshed on each event.
     */
    private void onStateEvent(DataEvent dataEvent) {
        updateEnergyState(energySourceValue, automaticFlag, pendingStartTime, pendingEndTime);
    }

    private static void openHeaterScreen(LinearLayout title, View view) {
        MainActivity activity = (MainActivity) title.getContext();
        activity.switchFragment2("Heater");
    }

    private void hideNotificationIcon() {
        notificationIcon.setVisibility(View.GONE);
    }

    /**
     * Top-aligns the title and shows the logo when the config has the panel value; otherwise
     * centers the title vertically and removes the logo.
     */
    private void updateTitleLayout(boolean hasAldePanel) {
        LinearLayout.LayoutParams titleLayout = titleView.getTitleLayoutParams();
        titleLayout.gravity = hasAldePanel ? Gravity.TOP : Gravity.CENTER_VERTICAL;
        int visibility = hasAldePanel ? View.VISIBLE : View.GONE;
        titleView.setTitleLayoutParams(titleLayout);
        aldeLogo.setVisibility(visibility);
    }

    /**
     * A positive delay is formatted by UiMessages.formatDuration and replaces the image; 0 or less
     * removes the text and brings the image back only if imageVisible says it belongs.
     */
    private void showPendingTime(long pendingTime) {
        if (pendingTime <= 0) {
            if (imageVisible) {
                heaterImage.setVisibility(View.VISIBLE);
            }
            pendingTimeText.setVisibility(View.GONE);
        } else {
            pendingTimeText.setText(UiMessages.formatDuration(pendingTime));
            heaterImage.setVisibility(View.GONE);
            pendingTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void setTitleText(String value) {
        titleView.setText(value);
    }

    /**
     * Applies a visibility chosen by updateVisibility. Automatic climate control overrides the
     * image part: the image stays GONE and imageVisible is false, so showPendingTime will not
     * restore it either.
     */
    private void setSeekBarVisibility(int value, boolean imageVisible) {
        seekBar.setVisibility(value);
        if (automaticClimateControl) {
            this.imageVisible = false;
            heaterImage.setVisibility(View.GONE);
        } else {
            this.imageVisible = imageVisible;
            heaterImage.setVisibility(value);
        }
    }

    /**
     * Flags a notification only for ERROR or WARNING; any other value, including null, clears the
     * flag.
     */
    private void setNotificationActive(String value) {
        notificationActive = DeviceStateValue.ERROR.value.equals(value) ||
                DeviceStateValue.WARNING.value.equals(value);
    }

    private void setHeaterWorking(String value) {
        heaterWorking = DeviceStateValue.ON.value.equals(value);
    }

    private void showCannotOperate(View view) {
        UiMessages.showShortToast(activity, R.string.cannot_operate_heater);
    }

    private void openNotifications(View view) {
        activity.switchFragment2("Notifications");
    }

    /**
     * Not working wins over an active notification: the icon then explains the lock on click
     * instead of opening notifications. With neither condition the icon is hidden, and nothing
     * changes until the motorhome has a config.
     */
    private void updateNotificationIcon() {
        if (motorhome.getConfig() != null) {
            if (!heaterWorking) {
                notificationIcon.setVisibility(View.VISIBLE);
                notificationIcon.setOnClickListener(this::showCannotOperate);
            } else {
                if (notificationActive) {
                    notificationIcon.setVisibility(View.VISIBLE);
                    notificationIcon.setOnClickListener(this::openNotifications);
                } else {
                    notificationIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    private void updateValueUpdater(String key, PropertyValue value) {
        valueUpdater.onValueChanged(key, value);
    }

    /**
     * Rebinds the seek bar to config after its range changed and restores the last temperature, so
     * the thumb is placed within the new range.
     */
    private void applySeekBarConfig() {
        seekBar.setConfig(config);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        if (temperatureValue != null) {
            seekBar.setValue(temperatureValue);
        }
    }

    /**
     * For OFF the image is hidden; for other values only the drawable is set, and visibility is
     * left to updateVisibility and showPendingTime.
     */
    private void updateEnergySourceIcon(PropertyValue value) {
        if (!value.asEnumStatus().matches(DeviceStateValue.OFF.value)) {
            heaterImage.setImageDrawable(getEnergySourceIcon(value));
        } else {
            heaterImage.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the Handler. Without a switch updater, meaning no AIR_HEATER_VALUE config has been
     * handled yet, the update is logged and dropped, visibility change included.
     */
    private void updateSwitchValue(PropertyValue value, boolean active) {
        if (switchValueUpdater != null) {
            switchValueUpdater.onValueChanged("AIR_HEATER_VALUE", value);
            updateVisibility(active);
        } else {
            Log.e(TAG, "switchValueUpdater is null. Check"
                    + " if valuesUpdate was called before config arrived.");
        }
    }

    /**
     * Stores all four inputs before the null check so a later update can complete them. Example:
     * SYSTEM_POWER_REGIME sets mode while auto is still null, so nothing is shown; when the flag
     * then arrives true, PowerRegimeDelays.regimeDelay(mode, start, end) is posted for display;
     * when false, 0 is posted and the text is hidden.
     */
    private void updateEnergyState(PowerMode mode, Boolean auto, long startTime, long endTime) {
        energySourceValue = mode;
        automaticFlag = auto;
        pendingStartTime = startTime;
        pendingEndTime = endTime;
        if (mode == null || auto == null) {
            return;
        }
        long pendingTime = 0;
        if (auto) {
            pendingTime = PowerRegimeDelays.regimeDelay(mode, startTime, endTime);
        }
        long finalPendingTime = pendingTime;
        handler.post(() -> showPendingTime(finalPendingTime));
    }

    /**
     * Skips posting when seek bar and image already have the target visibility; otherwise the
     * change runs on the UI thread through setSeekBarVisibility, which still receives the raw
     * active flag for imageVisible.
     */
    private void updateVisibility(boolean active) {
        int visibility = active ? View.VISIBLE : View.GONE;
        // A CALRILIX_DIESEL_HEATER_AIR_TOP_40_55 in VENTILATION mode hides the seek bar and image
        // even while the heater is on.
        if (calrilixTop40 && modeValue != null &&
                modeValue.asEnumStatus() == DeviceStateValue.VENTILATION) {
            visibility = View.GONE;
        }
        if (visibility == seekBar.getVisibility() && visibility == heaterImage.getVisibility()) {
            return;
        }
        Activity activity = getActivity();
        if (activity != null) {
            int finalVisibility = visibility;
            activity.runOnUiThread(() -> setSeekBarVisibility(finalVisibility, active));
        }
    }

    /**
     * Runs for every state map, which may be partial, so only present keys are read. View changes
     * are posted to the UI thread or the Handler, while plain fields such as temperatureValue and
     * modeValue are set at once on the calling thread.
     */
    private void updateValues(Map<String, PropertyValue> update) {
        String id;
        if (update.containsKey("AIR_HEATER_TEMPERATURE")) {
            temperatureValue = update.get("AIR_HEATER_TEMPERATURE");
        }
        boolean hasAirHeaterTemperature = update
                .containsKey("AIR_HEATER_TEMPERATURE");
        boolean hasWantedTemperatureBed = update
                .containsKey("WANTED_TEMPERATURE_BED");
        // When both temperature keys are present, AIR_HEATER_TEMPERATURE wins; the value goes to
        // the seek-bar updater, which exists only after onConfigChanged found a range.
        if (hasAirHeaterTemperature || hasWantedTemperatureBed) {
            id = hasAirHeaterTemperature ? "AIR_HEATER_TEMPERATURE" :
                    "WANTED_TEMPERATURE_BED";
            PropertyValue value = update.get(id);
            if (value != null) {
                if (valueUpdater != null) {
                    String finalId = id;
                    PropertyValue finalValue = value;
                    handler.post(() -> updateValueUpdater(finalId, finalValue));
                } else {
                    Log.e(TAG, "ValueUpdater in CardAirHeat is null."
                            + " Check if valuesUpdate was called before config arrived.");
                }
            }
        }
        // Example: with the setting ON and default bounds, config becomes 18..25; OFF restores the
        // fixed 5..30. The range changes only once a config exists, but the flag is kept either
        // way.
        if (update.containsKey("AUTOMATIC_CLIMATE_CONTROL_SETTING")) {
            boolean turnedOn = update.get("AUTOMATIC_CLIMATE_CONTROL_SETTING")
                    .asEnumStatus() == DeviceStateValue.ON;
            automaticClimateControl = turnedOn;
            if (config != null) {
                Pair<Integer, Integer> range = turnedOn ? new Pair<>(autoMinTemperature,
                        autoMaxTemperature) : new Pair<>(5, 30);
                config.setRange(range);
                activity.runOnUiThread(this::applySeekBarConfig);
            }
        }
        if (update.containsKey("ENERGY_SOURCE")) {
            PropertyValue value = update.get("ENERGY_SOURCE");
            handler.post(() -> updateEnergySourceIcon(value));
        }
        // Stored before AIR_HEATER_VALUE is handled below, so the posted updateVisibility sees the
        // mode from the same map.
        if (update.containsKey("AIR_HEATER_MODE")) {
            modeValue = update.get("AIR_HEATER_MODE");
        }
        if (update.containsKey("AIR_HEATER_VALUE")) {
            PropertyValue value = update.get("AIR_HEATER_VALUE");
            boolean active = value.asEnumStatus().matches(DeviceStateValue.ON.value);
            handler.post(() -> updateSwitchValue(value, active));
        }
        // Both flags are set through runOnUiThread before updateNotificationIcon is queued at the
        // end, so the icon reads them in that order.
        if (update.containsKey("HEATER_NOTIFICATION")) {
            String notify = update.get("HEATER_NOTIFICATION")
                    .asEnumStatus().value;
            activity.runOnUiThread(() -> setNotificationActive(notify));
        }
        if (update.containsKey("AIR_HEATER_WORKING")) {
            String notify = update.get("AIR_HEATER_WORKING")
                    .asEnumStatus().value;
            activity.runOnUiThread(() -> setHeaterWorking(notify));
        }
        if (update.containsKey("AIR_HEATER_ERROR_VALUE")) {
            errorValue = update.get("AIR_HEATER_ERROR_VALUE").asString();
        }
        activity.runOnUiThread(this::updateNotificationIcon);
    }

    /**
     * May be called off the UI thread; the text is set through runOnUiThread.
     */
    public void setCardTitle(String cardTitle) {
        activity.runOnUiThread(() -> setTitleText(cardTitle));
    }

    @Override
    public void startListening() {
        this.app.removeMinuteObserver(stateListener);
    }

    /**
     * After updateValues, the pending ids, the two UTC timestamps and the power regime each update
     * one input of the countdown. Errors are then reported to both handlers, and
     * AIR_HEATER_WORKING is applied last so a recovered heater replays the config and the full
     * state.
     */
    @Override
    public void onStateChanged(Throwable error, Map<String, PropertyValue> update) {
        updateValues(update);
        if (update.containsKey("SYSTEM_PENDING_VALUE_IDS")) {
            PropertyValue pendingValues = update.get("SYSTEM_PENDING_VALUE_IDS");
            // Non-short-circuit ORs; the result is true if any of the three ids is among the
            // pending values, and it is stored as the flag input of updateEnergyState.
            boolean isPending = pendingValues.contains("AIR_HEATER_TEMPERATURE") |
                    pendingValues.contains("WANTED_TEMPERATURE_BED") |
                    pendingValues.contains("AIR_HEATER_VALUE");
            updateEnergyState(energySourceValue, isPending, pendingStartTime, pendingEndTime);
        }
        if (update.containsKey("PWR_RGM_CHNG_UTC")) {
            PropertyValue startTimePV = update.get("PWR_RGM_CHNG_UTC");
            long endTime = startTimePV.asLong();
            updateEnergyState(energySourceValue, automaticFlag, pendingStartTime, endTime);

        }
        if (update.containsKey("MACHEND_DISCONNECT_UTC")) {
            PropertyValue endTimePV = update.get("MACHEND_DISCONNECT_UTC");
            long startTime = endTimePV.asLong();
            updateEnergyState(energySourceValue, automaticFlag, startTime, pendingEndTime);
        }
        if (update.containsKey("SYSTEM_POWER_REGIME")) {
            String modeString = update.get("SYSTEM_POWER_REGIME").asString();
            PowerMode mode = PowerMode.valueOf(modeString);
            updateEnergyState(mode, automaticFlag, pendingStartTime, pendingEndTime);
        }
        // The handlers exist only after onConfigChanged created them; before that, errors are not
        // passed on.
        if (switchListener != null) {
            switchListener.reportError(error, update);
        }
        if (seekBarListener != null) {
            seekBarListener.reportError(error, update);
        }
        if (update.containsKey("AIR_HEATER_WORKING")) {
            applyHeaterWorking(update);
        }
    }

    @Override
    public void stopListening() {
        this.app.addMinuteObserver(stateListener);
    }

    /**
     * Applies the current config before registering, so the handlers exist when the first
     * callbacks arrive. A null motorhome only clears the field.
     */
    @Override
    public void setMotorhome2(Motorhome motorhome) {
        this.motorhome = motorhome;
        if (motorhome == null) {
            return;
        }
        onConfigChanged(this.motorhome.getConfig());
        this.motorhome.addStateListener(this);
        this.motorhome.addConfigListener(this);
    }

    /**
     * Can run more than once: the seek-bar and switch handlers and updaters are built only on the
     * first call that finds their value, and later calls only update config and the seek bar's
     * range. The motorhome must already be set, since its state is read here.
     */
    @Override
    public void onConfigChanged(MachineData config) {
        Log.d(TAG, "onConfigurationChanged()");
        calrilixTop40 = config.getDevices().contains("CALRILIX_DIESEL_HEATER_AIR_TOP_40_55");
        final MainActivity activity = getActivity();
        boolean hasAirHeaterTemp = config.hasValue("AIR_HEATER_TEMPERATURE");
        boolean hasWantedTempBed = config.hasValue("WANTED_TEMPERATURE_BED");
        // Without either temperature the seek bar is hidden; AIR_HEATER_TEMPERATURE is preferred
        // when both exist, matching updateValues.
        if (!hasAirHeaterTemp && !hasWantedTempBed) {
            seekBar.setVisibility(View.GONE);
        } else {
            IntegerRangeProperty rangeProperty;
            if (hasAirHeaterTemp) {
                rangeProperty = (IntegerRangeProperty) config.getValue
                        ("AIR_HEATER_TEMPERATURE");
                seekBar.setConfig(rangeProperty);
            } else {
                rangeProperty = (IntegerRangeProperty) config.getValue
                        ("WANTED_TEMPERATURE_BED");
                seekBar.setConfig(rangeProperty);
            }
            this.config = rangeProperty;
            // A range with an off state keeps position 0 for "off"; otherwise no position means off.
            Integer seekBarStepSize = rangeProperty.isOffState() ? 0 : null;
            // Handler and updater share the same range property and step size; the handler is
            // given the current state map right after creation.
            if (seekBarListener == null) {
                seekBarListener = new SeekBarHandler(activity, this.motorhome,
                        this.seekBar,
                        rangeProperty, seekBarStepSize);
                this.seekBarListener.reportError(null, motorhome.getState2());
                this.valueUpdater = new SeekbarValueUpdater(seekBar,
                        seekBarListener, rangeProperty, seekBarStepSize);
                this.seekBar.setOnSeekBarChangeListener(seekBarListener);
            }
        }
        if (!config.hasValue("ENERGY_SOURCE")) {
            heaterImage.setVisibility(View.GONE);
        }
        if (config.hasValue("AIR_HEATER_VALUE")) {
            // create switch listener too
            if (switchListener == null) {
                Log.d(TAG, "creating new checked listener");
                switchListener = new HeaterSwitchListener(activity
                        , this.motorhome, "AIR_HEATER_VALUE", heaterSwitch);
                switchListener.reportError(null, motorhome.getState2());
                this.switchValueUpdater = new SwitchValueUpdater(this.heaterSwitch,
                        switchListener);
                this.heaterSwitch.setOnCheckedChangeListener(switchListener);
            }
        } else {
            // no heater value configured, hide the heater switch
            heaterSwitch.setVisibility(View.GONE);
        }

        // The icon is hidden here only when neither notification source exists; otherwise
        // updateNotificationIcon controls it.
        if (!config.hasValue("HEATER_NOTIFICATION")
                && !config.hasValue("AIR_HEATER_WORKING")) {
            activity.runOnUiThread(this::hideNotificationIcon);
        }

        // Changes only the shared static bounds; the seek bar uses them the next time
        // AUTOMATIC_CLIMATE_CONTROL_SETTING turns ON.
        if (config.hasValue("AUTOMATIC_CLIMATE_CONTROL_RANGE")) {
            IntegerRangeProperty climateRange = (IntegerRangeProperty) config.
                    getValue("AUTOMATIC_CLIMATE_CONTROL_RANGE");
            Pair<Integer, Integer> autoTempRange = climateRange.getRange();
            autoMinTemperature = autoTempRange.getFirst();
            autoMaxTemperature = autoTempRange.getSecond();
        }

        boolean hasAldePanelValue = config.hasValue("ALDE_PANEL_VALUE");
        if (activity != null) {
            activity.runOnUiThread(() -> updateTitleLayout(hasAldePanelValue));
        }


    }

    /**
     * Switch handler that also drives seek-bar and image visibility from the switch. It remembers
     * the last state shown through showCheckedValue and, when sending fails, puts the switch back
     * to that state.
     */
    private class HeaterSwitchListener extends SwitchHandler {
        private final MainActivity activity;
        private final Switch switchView;
        private boolean checkedState;

        public HeaterSwitchListener(MainActivity activity, Motorhome motorhome,
                                    String valueId, Switch switchView) {
            super(activity, motorhome, valueId, switchView);
            // Starts from the switch's current state, so a failure before any showCheckedValue
            // call restores that state.
            checkedState = switchView.isChecked();
            this.switchView = switchView;
            this.activity = activity;
        }

        @Override
        public void onSendFailed() {
            if (activity != null) {
                activity.runOnUiThread(this::syncSwitchState);
            }
        }

        private void syncSwitchState() {
            this.switchView.setChecked(this.checkedState);
            updateVisibility(this.checkedState);
        }

        private void setCheckedState(boolean checked) {
            this.checkedState = checked;
            updateVisibility(checked);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Visibility follows the user's change before the base handler acts, so the seek bar
            // appears or hides without waiting for the device.
            updateVisibility(isChecked);
            super.onCheckedChanged(buttonView, isChecked);
        }

        @Override
        public void showCheckedValue(boolean checked) {
            if (activity != null) {
                activity.runOnUiThread(() -> setCheckedState(checked));
            }
        }
    }
}
