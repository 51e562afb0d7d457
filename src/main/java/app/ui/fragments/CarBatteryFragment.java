/*
 * Shows the car battery readings as a column of value cards and keeps them updated from device
 * state. When the base class applies the config, onConfigChanged builds one card for each battery
 * key the config has, plus type and capacity cards with a separator. onResume then seeds the
 * cached readings from the handler's current state. Each later onStateChanged stores the keys it
 * carries and posts refreshValues to the UI thread. refreshValues shows either the cached readings
 * or unknown-value texts, depending on whether the sensor reports itself working, and basicMode
 * removes the SOC chart row and its timestamp handling.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import codec.RetryPolicy;
import analytics.AppConstants;
import app.device.state.DeviceStateValue;
import app.device3.Motorhome;
import app.device3.PropertyValue;
import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.UiMessages;
import com.misarex.app.ui.uiviews.valuerows.ValueGroup;
import machine.data.MachineData;

import misarex.com.machremote.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fragment which shows card for Car Battery features
 */
public class CarBatteryFragment extends MachFragment {

    private static String TAG = CarBatteryFragment.class.getSimpleName();

    /**
     * Task key handed to the handler's setSamplingInterval, and only when the temperature card is
     * built.
     */
    private static String BATTERY_TASK_KEY = "HELLA_IBS_CAR";

    /**
     * Bottom margin in pixels for cards that end a group: 16 dp converted by UiMessages.dpToPx,
     * with the int cast dropping any fraction; computed once when the class loads.
     */
    private final static int cardMarginBottom = (int) UiMessages.dpToPx(16f);

    private MainActivity activity;
    /**
     * Every card built by the add methods, in build order. onPause and onResume pass it to
     * pauseCards and resumeCards, and onDestroyView empties it so a rebuilt view starts from an
     * empty list.
     */
    private List<ValueGroup> cards = new ArrayList<>();

    /**
     * Container from the fragment layout; every card view and the separator are inflated against
     * it, so it must be assigned before the config is applied.
     */
    private LinearLayout cardsLayout;

    /**
     * Each card field stays null when the config lacks its key, so the refresh code passes
     * possibly-null cards to ValueGroup's static helpers or checks them itself, as it does for
     * socCard.
     */
    private ValueGroup socCard;
    private ValueGroup sohCard;
    private ValueGroup temperatureCard;
    private ValueGroup voltageCard;
    private ValueGroup currentCard;
    private ValueGroup typeCard;
    private ValueGroup nominalCapacityCard;
    /**
     * Only inflated when the config has both type and nominal capacity; refreshValues shows or
     * hides it together with those two cards.
     */
    private View separatorView;

    // Value fields
    private Double current = null;
    /**
     * Latest readings cached by onStateChanged. Each stays null until a state map carries its key,
     * and refreshValues wraps whatever it holds, null included, in a PropertyValue.
     */
    private Double voltage = null;
    private Integer soc = null;
    private Integer soh = null;
    private Integer temperature = null;
    /**
     * Set in onCreateView from the hardware type. addSocCard reads it, so it only affects a SOC card built
     * after it is set.
     */
    private boolean basicMode = false;
    /**
     * Derived from CAR_BATTERY_SENSOR_WORKING: true only while that state's enum value equals ON.
     * Starts true, so readings are shown before the first report arrives.
     */
    private boolean sensorWorking = true;
    /**
     * Set by onConfigChanged when the config has CAR_BATTERY_TYPE; only then does refreshValues
     * change the separator and the type cards.
     */
    private boolean hasTypeData = false;
    /**
     * Set by each key handled in one onStateChanged call and cleared at its end, so each call
     * posts at most one refresh.
     */
    private boolean dataChanged = false;

    /**
     * Inflates a value group against cardsLayout. cardsLayout must already be assigned in onCreateView.
     */
    private View createCardView() {
        return ValueGroup.inflateValueGroup(getLayoutInflater(), cardsLayout);
    }

    /**
     * Builds the current card only if the config has CAR_BATTERY_CURRENT, with the precise amperes
     * format and the main row set to GONE.
     */
    private void addCurrentCard(MachineData machineData) {
        if (machineData.hasValue("CAR_BATTERY_CURRENT")) {
            currentCard = new ValueGroup(
                    createCardView(),
                    getString(R.string.card_battery_current_title),
                    "CAR_BATTERY_CURRENT",
                    false
            );

            currentCard.setResourceFormatter(R.string.formatter_amperes_precise);
            currentCard.setSeparator(false);
            currentCard.resetMarginBottom();
            currentCard.setTextSize(14f);
            currentCard.setIconVisibility(View.GONE);
            currentCard.resetMainRow();
            currentCard.applyMainRowState(View.GONE);
            currentCard.setMotorhome(machHandler);
            currentCard.onConfigChanged(machineData);

            // Only cards that were actually built enter the list, so pause and resume reach just
            // those.
            cards.add(currentCard);
        }
    }

    /**
     * Builds the SOH card when the config has CAR_BATTERY_SOH, formatted as a percentage with the
     * main row set to GONE.
     */
    private void addSohCard(MachineData machineData) {
        if (machineData.hasValue("CAR_BATTERY_SOH")) {
            sohCard = new ValueGroup(
                    createCardView(),
                    getString(R.string.card_battery_soh_title),
                    "CAR_BATTERY_SOH",
                    false
            );

            sohCard.setResourceFormatter(R.string.formatter_percentage);
            sohCard.setSeparator(false);
            sohCard.setMarginBottom(cardMarginBottom);
            sohCard.setTextSize(14f);
            sohCard.setIconVisibility(View.GONE);
            sohCard.resetMainRow();
            sohCard.applyMainRowState(View.GONE);
            sohCard.resetMarginBottom();
            sohCard.setMotorhome(machHandler);
            sohCard.onConfigChanged(machineData);

            cards.add(sohCard);
        }
    }

    /**
     * Builds the SOC card, the only card whose title notification has a click handler. Its fourth
     * constructor argument and main-row visibility follow basicMode: with basicMode true they are
     * false and GONE, otherwise true and VISIBLE. basicMode is set in onCreateView, which runs
     * before the resume that applies the config.
     */
    private void addSocCard(MachineData machineData) {
        if (machineData.hasValue("CAR_BATTERY_SOC")) {
            socCard = new ValueGroup(
                    createCardView(),
                    getString(R.string.card_battery_car_battery_title_two_lines),
                    "CAR_BATTERY_SOC",
                    !basicMode
            );

            socCard.setResourceFormatter(R.string.formatter_percentage);
            socCard.setSeparator(false);
            socCard.resetMarginBottom();
            socCard.setIconVisibility(View.GONE);
            socCard.resetMainRow();
            socCard.applyChartTimestamp(true);
            socCard.applyMainRowState(basicMode ? View.GONE : View.VISIBLE);
            // Tapping the warning icon that updateSocWarning shows tells the user the sensor is
            // not working.
            socCard.setTitleNotificationListener(this::onNotificationClick);
            socCard.setNotificationBottomMargin(-30);
            socCard.setMotorhome(machHandler);
            socCard.onConfigChanged(machineData);
            // SOC is a percentage, so the chart range is fixed to 0 through 100.
            socCard.setChartRange(0f, 100f);

            cards.add(socCard);
        }
    }

    /**
     * Builds the temperature card; the battery task's sampling interval is set on the handler only
     * when this card is built.
     */
    private void addTemperatureCard(MachineData machineData) {
        if (machineData.hasValue("CAR_BATTERY_TEMPERATURE")) {
            temperatureCard = new ValueGroup(
                    createCardView(),
                    getString(R.string.card_battery_temperature),
                    "CAR_BATTERY_TEMPERATURE",
                    false
            );

            temperatureCard.setResourceFormatter(R.string.formatter_celsius_int);
            temperatureCard.setSeparator(false);
            temperatureCard.setMarginBottom(cardMarginBottom);
            temperatureCard.setTextSize(14f);
            temperatureCard.setIconVisibility(View.GONE);
            temperatureCard.resetMainRow();
            temperatureCard.applyMainRowState(View.GONE);
            temperatureCard.setMotorhome(machHandler);
            temperatureCard.onConfigChanged(machineData);

            cards.add(temperatureCard);

            // Data update interval
            Motorhome motorhome = getMachHandler();
            // getMachHandler returns the same field the cards received; when it is null, no
            // interval is set.
            if (motorhome != null) {
                motorhome.setSamplingInterval(BATTERY_TASK_KEY, null, 2000L);
            }
        }
    }

    /**
     * Builds the separator and the type and nominal capacity cards. The separator is inflated and
     * added to cardsLayout only when both keys exist, and it is added before either card view is
     * created. Both cards use the same title string.
     */
    private void addTypeCards(MachineData machineData) {
        if (machineData.hasValue("CAR_BATTERY_TYPE") && machineData.hasValue("CAR_BATTERY_NOMINAL_CAPACITY")) {
            separatorView = getLayoutInflater()
                    .inflate(R.layout.battery_fragment_separator, cardsLayout, false);
            cardsLayout.addView(separatorView);
        }
        if (machineData.hasValue("CAR_BATTERY_TYPE")) {
            typeCard = new ValueGroup(
                    createCardView(),
                    getString(R.string.card_battery_type_capacity),
                    "CAR_BATTERY_TYPE",
                    false
            );

            typeCard.setSeparator(false);
            typeCard.resetMarginBottom();
            typeCard.setTextSize(16f);
            typeCard.setIconVisibility(View.GONE);
            typeCard.resetMainRow();
            typeCard.applyChartTimestamp(true);
            typeCard.setMotorhome(machHandler);
            typeCard.onConfigChanged(machineData);

            cards.add(typeCard);
        }
        if (machineData.hasValue("CAR_BATTERY_NOMINAL_CAPACITY")) {
            nominalCapacityCard = new ValueGroup(
                    createCardView(),
                    getString(R.string.card_battery_type_capacity),
                    "CAR_BATTERY_NOMINAL_CAPACITY",
                    false
            );

            nominalCapacityCard.setSeparator(false);
            nominalCapacityCard.setSeekbarDegrees(false);
            nominalCapacityCard.setSeekbarSuffixText(getString(R.string.card_battery_nominal_capacity_formatter));
            nominalCapacityCard.setMarginBottom(cardMarginBottom);
            nominalCapacityCard.setTextSize(14f);
            nominalCapacityCard.setIconVisibility(View.GONE);
            nominalCapacityCard.resetMainRow();
            nominalCapacityCard.applySemiBold();
            nominalCapacityCard.setMotorhome(machHandler);
            nominalCapacityCard.onConfigChanged(machineData);

            cards.add(nominalCapacityCard);
        }

    }

    /**
     * Builds the voltage card with the precise volts format and its main row set to GONE.
     */
    private void addVoltageCard(MachineData machineData) {
        if (machineData.hasValue("CAR_BATTERY_VOLTAGE")) {
            voltageCard = new ValueGroup(
                    createCardView(),
                    getString(R.string.card_battery_voltage_title),
                    "CAR_BATTERY_VOLTAGE",
                    false
            );

            voltageCard.setResourceFormatter(R.string.formatter_volts_precise);
            voltageCard.setSeparator(false);
            voltageCard.resetMarginBottom();
            voltageCard.setTextSize(14f);
            voltageCard.setIconVisibility(View.GONE);
            voltageCard.resetMainRow();
            voltageCard.applyMainRowState(View.GONE);
            voltageCard.setMotorhome(machHandler);
            voltageCard.onConfigChanged(machineData);

            cards.add(voltageCard);
        }
    }

    private void onNotificationClick(View view) {
        UiMessages.showShortToast(activity, R.string.batterySensorNotWorking);
    }

    /**
     * While the sensor is not working, the SOC card shows its warning icon.
     */
    private void updateSocWarning() {
        ValueGroup.applyNotificationVisible(socCard, !sensorWorking);
    }

    /**
     * Runs on the UI thread, posted by onStateChanged. With the sensor working, each reading card
     * gets its cached value; otherwise each gets the fixed unknown text for its unit. Example:
     * with soc 80 and sensorWorking true, the SOC card shows 80 as a percentage. After the sensor
     * reports a value other than ON, it shows the unknown percentage text while soc still holds
     * 80.
     */
    private void refreshValues() {
        if (sensorWorking) {
            ValueGroup.applyOnlyUiValue(socCard, new PropertyValue(soc));
            ValueGroup.applyOnlyUiValue(sohCard, new PropertyValue(soh));
            ValueGroup.applyOnlyUiValue(voltageCard, new PropertyValue(voltage));
            ValueGroup.applyOnlyUiValue(currentCard, new PropertyValue(current));
            ValueGroup.applyOnlyUiValue(temperatureCard, new PropertyValue(temperature));
        } else {
            ValueGroup.applyRightText(socCard, getString(R.string.unknown_value_percentage));
            ValueGroup.applyRightText(sohCard, getString(R.string.unknown_value_percentage));
            ValueGroup.applyRightText(voltageCard, getString(R.string.unknown_value_voltage));
            ValueGroup.applyRightText(currentCard, getString(R.string.unknown_value_current));
            ValueGroup.applyRightText(temperatureCard, getString(R.string.unknown_value_celsius));
        }

        // Timestamp mode only applies to the SOC card with its chart row, so basic mode skips it.
        if (socCard != null && !basicMode) {
            socCard.applyTimestampMode(sensorWorking);
        }

        // Type data is hidden while the sensor is not working and shown again when it recovers;
        // without type data, these views keep the visibility they were built with.
        if (hasTypeData) {
            if (separatorView != null) {
                separatorView.setVisibility(sensorWorking ? View.VISIBLE : View.GONE);
            }

            ValueGroup.applyVisible(typeCard, sensorWorking);
            ValueGroup.applyVisible(nominalCapacityCard, sensorWorking);
        }
    }

    /**
     * Inflates the layout, keeps the host as MainActivity and sends the screen event. If getActivity()
     * returns null, no event is sent and basicMode stays false.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_car_battery, container, false);

        cardsLayout = view.findViewById(R.id.fragment_car_battery_layout);

        // The cast requires a MainActivity host; this reference is later used to post UI work from
        // onStateChanged.
        activity = (MainActivity) getActivity();
        if (activity != null) {
            MachApp app = (MachApp) activity.getApplication();
            app.sendScreenEvent(AppConstants.Screen.SCREEN_ENERGY_CAR_BATTERY.name());

            // basicMode is only ever turned on here, and it must be set before onConfigChanged
            // builds the SOC card.
            if (app.getHardwareType() == RetryPolicy.AccessLevel.BASIC) {
                basicMode = true;
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // super.onPause has already removed the state and config listeners; the cards then drop
        // their regime listeners.
        pauseCards(cards);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the old view's cards. The base class clears configApplied, so the next resume
        // rebuilds them against the new layout.
        cards.clear();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();
        // super.onResume has already subscribed and, on the first resume after a view is created,
        // built the cards, so resumeCards reaches them.
        resumeCards(cards);
        if (machHandler != null) {
            // Seeds the cached readings and the display from the handler's current state without
            // waiting for the next change event.
            onStateChanged(null, machHandler.getState2());
        }
    }

    @Override
    public void onStateChanged(Throwable e, Map<String, PropertyValue> states) {
        // Only keys present in this map update their field, so a partial map leaves the other
        // readings unchanged.
        if (states.containsKey("CAR_BATTERY_SENSOR_WORKING")) {
            sensorWorking = states.get("CAR_BATTERY_SENSOR_WORKING")
                    .asEnumStatus().value.equals(DeviceStateValue.ON.value);
            dataChanged = true;

            // The warning icon is posted at once, separately from the value refresh below.
            activity.runOnUiThread(this::updateSocWarning);
        }
        if (states.containsKey("CAR_BATTERY_SOC")) {
            soc = states.get("CAR_BATTERY_SOC").asInteger();
            dataChanged = true;
        }
        if (states.containsKey("CAR_BATTERY_SOH")) {
            soh = states.get("CAR_BATTERY_SOH").asInteger();
            dataChanged = true;
        }
        if (states.containsKey("CAR_BATTERY_CURRENT")) {
            current = states.get("CAR_BATTERY_CURRENT").asDouble();
            dataChanged = true;
        }
        if (states.containsKey("CAR_BATTERY_VOLTAGE")) {
            voltage = states.get("CAR_BATTERY_VOLTAGE").asDouble();
            dataChanged = true;
        }
        if (states.containsKey("CAR_BATTERY_TEMPERATURE")) {
            temperature = states.get("CAR_BATTERY_TEMPERATURE").asInteger();
            dataChanged = true;
        }
        // One refresh covers every key changed in this call, and the flag is cleared right after.
        if (dataChanged) {
            activity.runOnUiThread(this::refreshValues);
        }
        dataChanged = false;

        // refreshValues only toggles visibility of the type and capacity cards; their data arrives
        // here with the error and the raw state map.
        ValueGroup.dispatchValuesFailure(e, states, typeCard);
        ValueGroup.dispatchValuesFailure(e, states, nominalCapacityCard);
    }

    @Override
    public void onConfigChanged(MachineData machineData) {

        // Cards are built once per view. The base class sets configApplied only after this method
        // returns, so a later config change runs only the type check below.
        if (!configApplied) {
            addSocCard(machineData);
            addVoltageCard(machineData);
            addCurrentCard(machineData);
            addSohCard(machineData);
            addTemperatureCard(machineData);
            addTypeCards(machineData);
        }

        // Runs on every config change, not just the first, so type data that appears later still
        // shows an existing separator and enables its visibility handling.
        if (machineData.hasValue("CAR_BATTERY_TYPE")) {
            if (separatorView != null) {
                separatorView.setVisibility(View.VISIBLE);
            }

            hasTypeData = true;
        }
    }

}
