/*
 * Shows heater controls as one ValueGroup card per heater property in the machine config, and
 * keeps those cards in step with device state. onConfigChanged builds the cards while the
 * inherited configApplied flag is false and records the temperature ranges. onStateChanged sends
 * each state map through handleValues to the cards and the upper bar presenter. While
 * AIR_HEATER_WORKING or WATER_HEATER_WORKING is off, the matching controls are dimmed and answer
 * input only with a toast; once it is on again their listeners are restored and the full state is
 * replayed. onCreateView must run before both callbacks, which use the views, activity and
 * presenter it stores.
 */
package app.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.HomeSeekbarView;
import com.misarex.app.ui.uiviews.UpperBarIconsPresenter;
import com.misarex.app.ui.uiviews.UiMessages;
import com.misarex.app.ui.uiviews.valuerows.ValueGroup;

import analytics.AppConstants;

import codec.RetryPolicy;

import app.device3.PropertyValue;

import app.device.state.DeviceStateValue;

import machine.data.IntegerRangeProperty;
import machine.data.MachineData;

import app.utils.DeviceUtils;

import util.Pair;

import misarex.com.machremote.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HeaterFragment extends MachFragment {
    private static String TAG = "HeaterFragment";
    /**
     * Every card built in onConfigChanged is appended here. Pause, resume and state dispatch walk
     * this list, and onDestroyView empties it.
     */
    private final List<ValueGroup> cards = new ArrayList<>();
    /**
     * Bounds for the air temperature range while ACC is on. Both fields are static, so bounds read
     * from AUTOMATIC_CLIMATE_CONTROL_RANGE in onConfigChanged carry over to later instances of
     * this fragment.
     */
    private static int defaultTempMin = 18;
    private static int defaultTempMax = 25;

    /**
     * The config's AIR_HEATER_TEMPERATURE property object, replaced on every config. handleValues
     * changes its range in place and refreshTemperatureCard reapplies it to the card. While it is
     * null, handleValues makes no range change.
     */
    private IntegerRangeProperty temperatureRange = null;
    private MainActivity mainActivity;
    private LinearLayout contentLayout;
    private RelativeLayout aldeLogoLayout;
    private UpperBarIconsPresenter cardsController;
    private ValueGroup
            airHeaterValueCard,
            heaterModeCard,
            airTemperatureCard,
            bedHeaterCard,
            waterHeaterCard,
            ventilationSpeedCard,
            energySourceCard,
            energySourcePriorityCard,
            accCard,
            aldePanelCard;
    private CardTitleView titleView;

    /**
     * Set in onCreateView when the application's hardware type is BASIC. Each card then gets false
     * as its fourth constructor argument.
     */
    private boolean basicMode = false;
    /**
     * Read from the config's device list. handleValues swaps the temperature and ventilation cards
     * by heater mode only while this is true.
     */
    private boolean calrilixInstalled = false;

    /**
     * Last AIR_HEATER_TEMPERATURE value seen in any state map. It is kept so the card can be given
     * its value again after its range is reapplied.
     */
    private PropertyValue airTemperatureValue;
    /**
     * True when the config has AUTOMATIC_CLIMATE_CONTROL_SETTING and DeviceUtils.isAcUserOn
     * reports true. While true, three things change: handleValues leaves the temperature range
     * alone, onConfigChanged keeps the default bounds, and the ACC card is shown only while the
     * setting is ON.
     */
    private boolean automaticClimateActive = false;

    private void refreshTemperatureCard()
    {
        // Runs on the UI thread. It reapplies the updated range object to the card, then sets the
        // last known temperature again, skipping that when no temperature has arrived yet.
        airTemperatureCard.applyConfig(temperatureRange);
        if(airTemperatureValue!=null)
            airTemperatureCard.setValue(airTemperatureValue);
    }

    private void updateHeaterMode(PropertyValue value)
    {
        // Only one of the two seekbar cards is shown. VENTILATION mode shows ventilation speed,
        // and any other mode shows air temperature.
        if(value.asEnumStatus() == DeviceStateValue.VENTILATION) {
            ventilationSpeedCard.setVisible(true);
            airTemperatureCard.setVisible(false);
        }
        else {
            ventilationSpeedCard.setVisible(false);
            airTemperatureCard.setVisible(true);
        }
    }

    private void setAccCardVisible(boolean visible)
    {
        accCard.setVisible(visible);
    }

    private void disableSpinner(Spinner spinner)
    {
        // The touch listener returns true for every event, so it consumes all touches and the
        // spinner does not react to them. The toast shows once per gesture, on ACTION_UP. The
        // card's restoreSpinnerTouchListener undoes this.
        spinner.setAlpha(0.25f);
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    UiMessages.showShortToast(mainActivity, R.string.cannot_operate_heater);
                }
                return true;
            }
        });
    }

    /**
     * Ignores value changes from the group, and on click the switch is toggled back with a
     * toast. The switch stays dimmed until unblockSwitch runs.
     */
    private void blockSwitch(ValueGroup switchGroup, int toastMessageId)
    {
        switchGroup.setIgnoreChange(true);
        Switch sw = switchGroup.getRightSwitch();
        sw.setAlpha(0.25f);
        sw.setOnClickListener(view -> showBlockedMessage(toastMessageId, sw, view));
    }

    private void unblockSwitch(ValueGroup switchGroup)
    {
        // Reverses blockSwitch: the group accepts changes again, opacity goes back to full, and
        // the click listener is removed so the switch no longer flips back.
        switchGroup.setIgnoreChange(false);
        View sw = switchGroup.getRightSwitch();
        sw.setAlpha(1.0f);
        sw.setOnClickListener(null);
    }

    /**
     * Shared path for every state map. The upper bar presenter and all cards receive the map
     * first. Then this fragment caches the air temperature, adjusts the temperature range for ACC,
     * swaps cards by heater mode and sets bed heater card visibility. A heater coming back on also
     * reruns it with the full state.
     */
    private void handleValues(Throwable t, Map<String,PropertyValue> stateMap)
    {
        cardsController.onStateChanged(t, stateMap);
        dispatchDataUpdate(t, stateMap, cards);

        if (stateMap.containsKey("AIR_HEATER_TEMPERATURE"))
            airTemperatureValue = stateMap.get("AIR_HEATER_TEMPERATURE");

        // Example: ACC reported ON gives the range (defaultTempMin, defaultTempMax), which is 18
        // to 25 unless the config supplied other bounds. Any other value gives 5 to 30. The whole
        // step is skipped while automaticClimateActive is true.
        if (!automaticClimateActive && stateMap.containsKey("AUTOMATIC_CLIMATE_CONTROL_SETTING")) {
            boolean acc = (stateMap.get("AUTOMATIC_CLIMATE_CONTROL_SETTING").asEnumStatus().equals(DeviceStateValue.ON));
            if(temperatureRange!=null && airTemperatureCard!=null) {
                Pair<Integer, Integer> currentRange = acc ?
                        new Pair<>(defaultTempMin, defaultTempMax) : new Pair<>(5, 30);
                // setRange changes the shared property object in place, so the card must be
                // refreshed on the UI thread to pick up the new bounds.
                temperatureRange.setRange(currentRange);
                mainActivity.runOnUiThread(() -> refreshTemperatureCard());
            }
        }

        if (stateMap.containsKey("AIR_HEATER_MODE")) {
            PropertyValue modeVal = stateMap.get("AIR_HEATER_MODE");
            // Heater mode only swaps the temperature and ventilation cards when this Calrilix
            // heater is in the device list.
            if (calrilixInstalled) {
                Activity activity = getActivity();
                // getActivity returns null once the fragment is detached. In that case the mode
                // change is dropped and not posted.
                if (activity != null)
                    activity.runOnUiThread(() -> updateHeaterMode(modeVal));
            }
        }

        // Shows the bed heater card only while BED_HEATER_WORKING is ON, and hides it for any
        // other value.
        updateCardVisibility("BED_HEATER_WORKING", bedHeaterCard, stateMap);
    }

    private View createCardView() {
        // Inflates a new card under contentLayout, so onCreateView must already have run.
        return ValueGroup.inflateValueGroup(getLayoutInflater(), contentLayout);
    }

    private void handleAirHeaterWorking( Map<String, PropertyValue> stateMap) {
        // The caller checks that AIR_HEATER_WORKING is present. Work done in the Runnable acts
        // only on cards visible at that moment, so a card shown later keeps whatever state it
        // already had.
        boolean heaterWorking = stateMap.get("AIR_HEATER_WORKING").asEnumStatus().value.equals(DeviceStateValue.ON.value);
        Boolean acc = null;
        // A partial update may lack ACC_WORKING, so the full state from machHandler is checked
        // instead. If neither map has the key, acc stays null.
        if(!stateMap.containsKey("ACC_WORKING")) { //check full state
            stateMap = machHandler.getState2();
        }
        if(stateMap.containsKey("ACC_WORKING")) {
            acc = stateMap.get("ACC_WORKING").asEnumStatus().value.equals(DeviceStateValue.ON.value);
        }
        // Copied into an effectively final local so the Runnable can capture it.
        Boolean finalAcc = acc;
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!heaterWorking) {
                    if (airHeaterValueCard != null && airHeaterValueCard.isVisibleNow()) {
                        blockSwitch(airHeaterValueCard, R.string.cannot_operate_heater);
                    }
                    if (accCard != null && accCard.isVisibleNow()) {
                        blockSwitch(accCard, R.string.cannot_operate_acc);
                    }
                    if (airTemperatureCard != null && airTemperatureCard.isVisibleNow()) {
                        HomeSeekbarView seekbar = airTemperatureCard.getSeekbarView();
                        // Replaces the seekbar's change listener with one that only shows a toast.
                        // restoreSeekbarChangeListener in the other branch puts the card's own
                        // listener back.
                        seekbar.setAlpha(0.25f);
                        seekbar.setChangeListener(new ValueGroup.ValueChangeListener() {
                            @Override
                            public void onValueChanged(String ParamName, PropertyValue param) {
                                UiMessages.showShortToast(mainActivity, R.string.cannot_operate_heater);
                            }
                        });
                    }
                    if (ventilationSpeedCard != null && ventilationSpeedCard.isVisibleNow()) {
                        HomeSeekbarView seekbar = ventilationSpeedCard.getSeekbarView();
                        seekbar.setAlpha(0.25f);
                        seekbar.setChangeListener(new ValueGroup.ValueChangeListener() {
                            @Override
                            public void onValueChanged(String ParamName, PropertyValue param) {
                                UiMessages.showShortToast(mainActivity, R.string.cannot_operate_heater);
                            }
                        });
                    }
                    if (aldePanelCard != null && aldePanelCard.isVisibleNow())
                        blockSwitch(aldePanelCard, R.string.cannot_operate_heater);
                    if (energySourceCard != null && energySourceCard.isVisibleNow()) {
                        Spinner sp = energySourceCard.getSpinner();
                        // The isEnabled check leaves a spinner that is already disabled untouched.
                        if(sp.isEnabled())
                            disableSpinner(sp);
                    }
                    if (energySourcePriorityCard != null && energySourcePriorityCard.isVisibleNow()) {
                        Spinner sp = energySourcePriorityCard.getSpinner();
                        if(sp.isEnabled())
                            disableSpinner(sp);
                    }
                    // Unlike the two energy spinners, the mode spinner is dimmed without an
                    // isEnabled check.
                    if (heaterModeCard != null && heaterModeCard.isVisibleNow())
                        disableSpinner(heaterModeCard.getSpinner());
                }
                else {
                    if (airHeaterValueCard != null && airHeaterValueCard.isVisibleNow())
                        unblockSwitch(airHeaterValueCard);
                    if (accCard != null && accCard.isVisibleNow()) {
                        // Even with the heater working, the ACC switch stays blocked when
                        // ACC_WORKING is explicitly OFF. An unknown (null) value unblocks it.
                        if(finalAcc!=null && !finalAcc)
                            blockSwitch(accCard, R.string.cannot_operate_acc);
                        else
                            unblockSwitch(accCard);
                    }
                    if (airTemperatureCard != null && airTemperatureCard.isVisibleNow()) {
                        airTemperatureCard.getSeekbarView().setAlpha(1.0f);
                        airTemperatureCard.restoreSeekbarChangeListener();
                    }
                    if (ventilationSpeedCard != null && ventilationSpeedCard.isVisibleNow()) {
                        ventilationSpeedCard.getSeekbarView().setAlpha(1.0f);
                        ventilationSpeedCard.restoreSeekbarChangeListener();
                    }
                    if (aldePanelCard != null && aldePanelCard.isVisibleNow())
                        unblockSwitch(aldePanelCard);
                    if (energySourceCard != null && energySourceCard.isVisibleNow()) {
                        Spinner sp = energySourceCard.getSpinner();
                        energySourceCard.restoreSpinnerTouchListener();
                        // Alpha comes back only for an enabled spinner, matching the check used
                        // when it was dimmed.
                        if(sp.isEnabled())
                            sp.setAlpha(1.0f);
                    }
                    if (energySourcePriorityCard != null && energySourcePriorityCard.isVisibleNow()) {
                        Spinner sp = energySourcePriorityCard.getSpinner();
                        energySourcePriorityCard.restoreSpinnerTouchListener();
                        sp.setAlpha(1.0f);
                    }
                    if (heaterModeCard != null && heaterModeCard.isVisibleNow()) {
                        heaterModeCard.restoreSpinnerTouchListener();
                        heaterModeCard.getSpinner().setAlpha(1.0f);
                    }

                    // Replays the full state through handleValues rather than onStateChanged. This
                    // refreshes card values and visibility without calling the heater-working
                    // handlers again.
                    Map<String,PropertyValue> stateMap = machHandler.getState2();
                    handleValues(null, stateMap);
                }
            }
        });
    }

    /**
     * The same lock pattern as the air heater, applied to the single water heater spinner. When
     * off, it dims the spinner and consumes every touch, showing a toast on ACTION_UP. When on, it
     * restores the spinner and replays the full state, but only if the card is visible at that
     * moment.
     */
    private void handleWaterHeaterWorking(Map<String, PropertyValue> stateMap) {
        boolean heaterWorking = stateMap.get("WATER_HEATER_WORKING").asEnumStatus().value.equals(DeviceStateValue.ON.value);
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!heaterWorking) {
                    if (waterHeaterCard != null && waterHeaterCard.isVisibleNow()) {
                        Spinner sp = waterHeaterCard.getSpinner();
                        sp.setAlpha(0.25f);
                        sp.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if(event.getAction() == MotionEvent.ACTION_UP) {
                                    UiMessages.showShortToast(mainActivity, R.string.cannot_operate_water_heater);
                                }
                                return true;
                            }
                        });
                    }
                } else {
                    if (waterHeaterCard != null && waterHeaterCard.isVisibleNow()) {
                        waterHeaterCard.restoreSpinnerTouchListener();
                        waterHeaterCard.getSpinner().setAlpha(1.0f);
                        Map<String,PropertyValue> stateMap = machHandler.getState2();

                        handleValues(null, stateMap);
                    }
                }
            }
        });
    }

    private void updateCardVisibility(String key, final ValueGroup group, Map<String, PropertyValue> stateMap) {
        // Does nothing when the key is absent or the card was never built, so a partial map leaves
        // visibility unchanged.
        if(stateMap.containsKey(key) && group != null){
            final boolean visible = stateMap.get(key).asEnumStatus().value.equals(DeviceStateValue.ON.value);
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    group.setVisible(visible);
                }
            });
        }
    }

    /**
     * Called from a click listener, so the switch has already toggled; toggling it again turns it
     * back.
     */
    private void showBlockedMessage(int stringId, Switch sw, View v) {
        // Toggle back and show toast
        UiMessages.showShortToast(mainActivity, stringId);
        // Example: an unchecked switch that is tapped is already checked here, so this sets it
        // back to unchecked.
        sw.setChecked(!sw.isChecked());
    }

    private void setTitleText(){
        titleView.setText(getString(R.string.temperature));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView");
        View v = inflater.inflate(R.layout.fragment_heater, container, false);
        contentLayout = (LinearLayout) v.findViewById(R.id.fragment_heater_linear_layout);
        titleView = (CardTitleView) v.findViewById(R.id.fragment_heater_ctv);
        titleView.setIconVisibility(View.GONE);
        titleView.resetTitleMargin();
        mainActivity = (MainActivity) getActivity();
        if(mainActivity!=null) {
            MachApp application = (MachApp) mainActivity.getApplication();
            // The screen event is sent only when the activity is present, since the application is
            // reached through it.
            application.sendScreenEvent(AppConstants.Screen.SCREEN_HEATER.name());
            RetryPolicy.AccessLevel hwType = application.getHardwareType();
            if (hwType == RetryPolicy.AccessLevel.BASIC)
                basicMode = true;
        }
        this.cardsController = new UpperBarIconsPresenter((MachApp) getActivity().getApplication(), v);
        this.aldeLogoLayout = (RelativeLayout) v.findViewById(R.id.alde_logo_relative_layout);
        return v;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Cards are paused on every pause and resumed in onResume, using the same cards list.
        pauseCards(cards);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Emptying the list stops later pause, resume and dispatch calls from reaching the
        // destroyed views' cards.
        cards.clear();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Cards are resumed before the replay so they receive the current state.
        resumeCards(cards);
        if (machHandler != null) {
            // Replays the full current state so the cards show values that changed while the
            // fragment was paused. Skipped when no handler is attached.
            onStateChanged(null, machHandler.getState2());
        }
    }


    @Override
    public void onStateChanged(Throwable t, Map<String, PropertyValue> stateMap) {
        super.onStateChanged(t, stateMap);
        handleValues(t, stateMap);

        if (stateMap.containsKey("AUTOMATIC_CLIMATE_CONTROL_SETTING"))
        {
            if(accCard!=null) {
                // If the value cannot be read, the error is logged and the ACC card's visibility
                // is left unchanged.
                try {
                    // Example: with automaticClimateActive false the card is always shown. With it
                    // true, the card is shown only while the setting is ON.
                    boolean visible = (stateMap.get("AUTOMATIC_CLIMATE_CONTROL_SETTING").asEnumStatus().value.equals(DeviceStateValue.ON.value) || !automaticClimateActive);

                    Activity activity = getActivity();
                    // Nothing is posted to an activity that is missing or finishing.
                    if(activity!=null && !activity.isFinishing()) {
                        boolean finalVisible = visible;
                        activity.runOnUiThread(() -> setAccCardVisible(finalVisible));
                    }

                } catch (Throwable throwable) {
                    Log.d(TAG, "Error extracting categorical value for AUTOMATIC_CLIMATE_CONTROL_SETTING", throwable);
                }
            }
        }

        if (stateMap.containsKey("AIR_HEATER_WORKING")) {
            handleAirHeaterWorking(stateMap);
        }
        if (stateMap.containsKey("WATER_HEATER_WORKING")) {
            handleWaterHeaterWorking(stateMap);
        }
    }

    @Override
    public void onConfigChanged(MachineData config) {
        // Set before the cards and ranges below because later handleValues calls read this flag to
        // decide whether to touch the temperature range.
        automaticClimateActive = config.hasValue("AUTOMATIC_CLIMATE_CONTROL_SETTING") &&(DeviceUtils.isAcUserOn(config, getMachHandler()));
        cardsController.onConfigChanged(config);
        calrilixInstalled  = config.getDevices().contains("CALRILIX_DIESEL_HEATER_AIR_TOP_40_55");
        if(!automaticClimateActive)
            mainActivity.runOnUiThread(() -> setTitleText());
        // The card set is built only while the inherited configApplied flag is false. Later
        // configs still update the flags, ranges and logo below, but do not add cards.
        if(!configApplied) {
            if (config.hasValue("AIR_HEATER_VALUE")) {
                // Each card is tied to one config key and receives machHandler before
                // onConfigChanged, and the same order repeats for every card below.
                airHeaterValueCard = new ValueGroup(createCardView(), getString(R.string.card_title_heater), "AIR_HEATER_VALUE", !basicMode);
                airHeaterValueCard.setImageDrawable(R.attr.icon_heater_value);
                airHeaterValueCard.setMotorhome(machHandler);
                airHeaterValueCard.onConfigChanged(config);
                airHeaterValueCard.applySemiBold();
                cards.add(airHeaterValueCard);
            }
            if (config.hasValue("AUTOMATIC_CLIMATE_CONTROL_SETTING")) {
                accCard = new ValueGroup(createCardView(), getString(R.string.acc), "AUTOMATIC_CLIMATE_CONTROL_SETTING", !basicMode);
                accCard.setImageDrawable(R.attr.icon_acc_alde);
                accCard.setMotorhome(machHandler);
                accCard.onConfigChanged(config);
                accCard.applySemiBold();
                cards.add(accCard);
            }
            if (config.hasValue("AIR_HEATER_TEMPERATURE")) {
                airTemperatureCard = new ValueGroup(createCardView(), getString(R.string.card_temperature_heater_title), "AIR_HEATER_TEMPERATURE", !basicMode);
                airTemperatureCard.setImageDrawable(R.attr.icon_air_temperature);
                // Values are shown through the integer Celsius formatter; the bed heater card uses
                // the same formatter.
                airTemperatureCard.setResourceFormatter(R.string.formatter_celsius_int);

                airTemperatureCard.setMotorhome(machHandler);
                airTemperatureCard.onConfigChanged(config);
                airTemperatureCard.applySemiBold();
                cards.add(airTemperatureCard);
            }
            if (config.hasValue("AIR_HEATER_VENTILATION_SPEED")) {
                ventilationSpeedCard = new ValueGroup(createCardView(), getString(R.string.card_heater_ventilation_speed_title), "AIR_HEATER_VENTILATION_SPEED", !basicMode);
                // Ten-unit steps with a percent suffix. Degree display is turned off before
                // onConfigChanged applies the config to this card.
                ventilationSpeedCard.setSeekbarStep(10);
                ventilationSpeedCard.setSeekbarSuffixText("%");
                ventilationSpeedCard.setImageDrawable(R.attr.icon_ac_fan_mode);

                ventilationSpeedCard.setMotorhome(machHandler);
                ventilationSpeedCard.setSeekbarDegrees(false);
                ventilationSpeedCard.onConfigChanged(config);
                ventilationSpeedCard.applySemiBold();
                cards.add(ventilationSpeedCard);
            }
            if (config.hasValue("AIR_HEATER_MODE")) {
                heaterModeCard = new ValueGroup(createCardView(), getString(R.string.card_heater_mode_title), "AIR_HEATER_MODE", !basicMode);
                heaterModeCard.setImageDrawable(R.attr.icon_heater_mode);
                heaterModeCard.setMotorhome(machHandler);
                heaterModeCard.onConfigChanged(config);
                heaterModeCard.applySemiBold();
                cards.add(heaterModeCard);
            }
            if (config.hasValue("ENERGY_SOURCE")) {
                energySourceCard = new ValueGroup(createCardView(), getString(R.string.card_temperature_energy_source_title), "ENERGY_SOURCE", !basicMode);
                energySourceCard.setImageDrawable(R.attr.icon_energy_source);
                energySourceCard.setMotorhome(machHandler);
                energySourceCard.onConfigChanged(config);
                energySourceCard.applySemiBold();
                cards.add(energySourceCard);
            }
            if (config.hasValue("ENERGY_SOURCE_PRIORITY_SETTING")) {
                energySourcePriorityCard = new ValueGroup(createCardView(), getString(R.string.card_energy_source_priority_title), "ENERGY_SOURCE_PRIORITY_SETTING", !basicMode);
                energySourcePriorityCard.setImageDrawable(R.attr.icon_energy_source);
                energySourcePriorityCard.setMotorhome(machHandler);
                energySourcePriorityCard.onConfigChanged(config);
                energySourcePriorityCard.applySemiBold();
                cards.add(energySourcePriorityCard);
            }
            if (config.hasValue("WANTED_TEMPERATURE_BED")) {
                bedHeaterCard = new ValueGroup(createCardView(), getString(R.string.bed_heater), "WANTED_TEMPERATURE_BED", !basicMode);
                bedHeaterCard.setImageDrawable(R.attr.icon_heater_bed);
                bedHeaterCard.setResourceFormatter(R.string.formatter_celsius_int);

                bedHeaterCard.setMotorhome(machHandler);
                bedHeaterCard.onConfigChanged(config);
                bedHeaterCard.applySemiBold();
                cards.add(bedHeaterCard);
            }
            if (config.hasValue("WATER_HEATER_TEMPERATURE")) {
                waterHeaterCard = new ValueGroup(createCardView(), getString(R.string.card_water_heater_temperature_title), "WATER_HEATER_TEMPERATURE", !basicMode);
                waterHeaterCard.setImageDrawable(R.attr.icon_water_heater);

                waterHeaterCard.setMotorhome(machHandler);
                waterHeaterCard.onConfigChanged(config);
                waterHeaterCard.applySemiBold();
                cards.add(waterHeaterCard);
            }
            if (config.hasValue("ALDE_PANEL_VALUE")) {
                aldePanelCard = new ValueGroup(createCardView(), getString(R.string.card_alde_panel_title), "ALDE_PANEL_VALUE", !basicMode);
                aldePanelCard.setImageDrawable(R.attr.icon_alde_panel);
                // Only the panel card sets a separator, and it is the last card added.
                aldePanelCard.setSeparator(true);
                aldePanelCard.setMotorhome(machHandler);
                aldePanelCard.onConfigChanged(config);
                aldePanelCard.applySemiBold();
                cards.add(aldePanelCard);
            }
        }

        // Read on every config, not only the first, so handleValues always changes the current
        // property object.
        if(config.hasValue("AIR_HEATER_TEMPERATURE")) {
            temperatureRange = (IntegerRangeProperty) config.getValue("AIR_HEATER_TEMPERATURE");
        }
        // Example: a config range of 16 to 24 makes ACC ON set the air temperature range to 16 to
        // 24 instead of 18 to 25. The bounds are not updated while automaticClimateActive is true.
        if(!automaticClimateActive && config.hasValue("AUTOMATIC_CLIMATE_CONTROL_RANGE"))
        {
            IntegerRangeProperty accRange = (IntegerRangeProperty) config.getValue("AUTOMATIC_CLIMATE_CONTROL_RANGE");
            Pair<Integer, Integer> currentRange = accRange.getRange();
            defaultTempMin = currentRange.getFirst();
            defaultTempMax = currentRange.getSecond();
        }

        Activity activity = getActivity();
        if(activity!=null) {
            // Posted to the UI thread because it changes a view's visibility. Skipped when the
            // fragment is detached.
            activity.runOnUiThread(() -> updatePanelVisibility(config));
        }
    }

    private void updatePanelVisibility( MachineData config)
    {
        // The logo follows the same ALDE_PANEL_VALUE key that creates the panel card. Unlike the
        // card set, it is updated on every config.
        aldeLogoLayout.setVisibility(config.hasValue("ALDE_PANEL_VALUE") ? View.VISIBLE : View.GONE);
    }
}
