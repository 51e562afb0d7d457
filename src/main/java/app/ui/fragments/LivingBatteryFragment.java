/*
 * Builds and keeps current a card showing readings for up to two living batteries, a main one and
 * an additional one. When configuration arrives, onConfigChanged creates a ValueGroup row for each
 * key the MachineData reports and collects them in rows. onStateChanged copies incoming
 * PropertyValues into cached fields and posts UI refreshes through the activity's runOnUiThread. A
 * sensor-working flag per battery decides whether rows show live values or placeholder text, and
 * whether type and capacity rows stay visible. The lifecycle callbacks pause and resume the rows,
 * replay the current state on resume, and empty the row list when the view is destroyed.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.UiMessages;
import com.misarex.app.ui.uiviews.valuerows.ValueGroup;

import codec.RetryPolicy;

import analytics.AppConstants;
import analytics.EtaFormatter;

import machine.data.MachineData;

import app.device3.Motorhome;
import app.device3.PropertyValue;

import app.device.state.DeviceStateValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import misarex.com.machremote.R;

/**
 * Relies on MachFragment for machHandler, getMachHandler, configApplied, pauseCards and
 * resumeCards. Row building in onConfigChanged needs layout, which is set in onCreateView, and
 * state handling needs activity, which is also set there.
 */
public class LivingBatteryFragment extends MachFragment {

    private static String TAG = LivingBatteryFragment.class.getSimpleName();

    /**
     * Margins are converted from dp to pixels once, when the class loads. The small margin of 16dp
     * goes under the SoH and temperature rows, the medium margin of 24dp under the additional
     * capacity row, and the large margin of 30dp under the main capacity row.
     */
    private static final int marginSmall = (int) UiMessages.dpToPx(16);
    private static final int marginMedium = (int) UiMessages.dpToPx(24);
    protected static final int marginLarge = (int) UiMessages.dpToPx(30);

    /**
     * Cached in onCreateView. It is used for toasts and as the target of runOnUiThread in
     * onStateChanged, so state updates are only handled on the UI thread after the view exists.
     */
    private MainActivity activity;

    private LinearLayout layout;

    /**
     * Every ValueGroup built by the add*Row methods is appended here in creation order. The list
     * is handed to pauseCards and resumeCards and emptied in onDestroyView. Separators are added
     * to layout directly and never appear in this list.
     */
    private List<ValueGroup> rows = new ArrayList<>();

    /**
     * Each row field stays null unless its key was present in the config when rows were built. The
     * update methods still pass every field to the static ValueGroup helpers, so those helpers
     * receive null for rows that were never created.
     */
    private ValueGroup batterySoc, batteryVoltage, batteryCurrent, batterySoh, batteryTemperature, batteryType, batteryNominalCapacity;
    private ValueGroup batteryVoltageAdditional, additionalBatteryCurrent, additionalBatterySoh;
    private ValueGroup additionalBatterySoc, additionalBatteryTemperature, additionalBatteryType, additionalBatteryNominalCapacity;

    /**
     * Inflated only when a battery's config has both its TYPE and NOMINAL_CAPACITY keys; otherwise
     * these stay null and the visibility code skips them.
     */
    private View additionalBatterySeparator;
    private View batterySeparator;

    /**
     * These flags are set to true by onConfigChanged when the battery's TYPE key exists. They gate
     * the block in the update methods that shows or hides the separator, type row and capacity row
     * according to the sensor-working flag.
     */
    private boolean hasTypeSeparator = false;
    private boolean hasAdditionalTypeSeparator = false;

    /**
     * These fields hold the latest reading for each main-battery key and stay null until a state
     * map carries that key. updateBatteryValues rewraps all five in new PropertyValue objects on
     * every refresh. As a result, a state that changes one key still redraws the others from their
     * last known values.
     */
    private Double batteryCurrentValue = null;
    private Double batteryVoltageValue = null;
    private Integer batterySocValue = null;
    private Integer batterySohValue = null;
    private Integer batteryTemperatureValue = null;

    private Double additionalBatteryCurrentValue = null;
    private Double additionalBatteryVoltageValue = null;
    private Integer additionalBatterySocValue = null;
    private Integer additionalBatterySohValue = null;
    private Integer additionalBatteryTemperatureValue = null;

    /**
     * Both flags start true, so live values are shown until a *_SENSOR_WORKING state reports
     * something other than ON.
     */
    private boolean batterySensorWorking = true;
    private boolean additionalBatterySensorWorking = true;

    /**
     * Set only in onCreateView, when the app reports BASIC hardware. The SoC rows read it when
     * they are built to decide whether their main row is shown and which constructor flag to pass.
     * updateBatteryValues and updateAdditionalBatteryValues read it again before switching
     * timestamp mode.
     */
    private boolean isBasic = false;

    // Used to debounce onStateChanged update callbacks
    private boolean batteryValuesChanged = false;
    private boolean additionalBatteryValuesChanged = false;

    /**
     * Updated on every onConfigChanged. The main-battery flag starts true, so onStateChanged
     * processes main-battery keys even before any config arrives. The additional-battery flag
     * starts false, so its SoC-gated values are ignored until a config reports
     * ADDITIONAL_LIVING_BATTERY_SOC.
     */
    private AtomicBoolean hasBatterySoc = new AtomicBoolean(true);
    private AtomicBoolean hasAdditionalBatterySoc = new AtomicBoolean(false);

    /**
     * Inflates a row with layout as its parent, so layout must already be set by onCreateView
     * before any add*Row method runs.
     */
    private View createRowView() {
        return ValueGroup.inflateValueGroup(getLayoutInflater(), this.layout);
    }

    // Add Battery current row to the Living Battery landing card
    private void addBatteryCurrentRow(MachineData config) {
        if (config.hasValue("LIVING_BATTERY_CURRENT")) {
            View batteryCurrentView = createRowView();
            batteryCurrent = new ValueGroup(batteryCurrentView, getString(R.string.card_battery_current_title), "LIVING_BATTERY_CURRENT", false);
            batteryCurrent.setResourceFormatter(R.string.formatter_amperes_precise);
            batteryCurrent.setSeparator(false);
            batteryCurrent.resetMarginBottom();
            batteryCurrent.setTextSize(14);
            batteryCurrent.setIconVisibility(View.GONE);
            // resetMainRow followed by applyMainRowState(View.GONE) hides the main row, leaving
            // this as a compact secondary line under the SoC row.
            batteryCurrent.resetMainRow();
            batteryCurrent.applyMainRowState(View.GONE);
            // Each row is given the fragment's machHandler and the same config that caused it to
            // be created before it is stored in rows.
            batteryCurrent.setMotorhome(super.machHandler);
            batteryCurrent.onConfigChanged(config);

            rows.add(batteryCurrent);
        }
    }

    // Add Additional Battery current row to the Living Battery landing card
    private void addAdditionalBatteryCurrentRow(MachineData config) {
        if (config.hasValue("ADDITIONAL_LIVING_BATTERY_CURRENT")) {
            View additionalBatteryCurrentView = createRowView();
            additionalBatteryCurrent = new ValueGroup(additionalBatteryCurrentView, getString(R.string.card_battery_current_title), "ADDITIONAL_LIVING_BATTERY_CURRENT");
            additionalBatteryCurrent.setResourceFormatter(R.string.formatter_amperes_precise);
            additionalBatteryCurrent.setSeparator(false);
            additionalBatteryCurrent.resetMarginBottom();
            additionalBatteryCurrent.setTextSize(14);
            additionalBatteryCurrent.setIconVisibility(View.GONE);
            additionalBatteryCurrent.resetMainRow();
            additionalBatteryCurrent.applyMainRowState(View.GONE);
            additionalBatteryCurrent.setMotorhome(super.machHandler);
            additionalBatteryCurrent.onConfigChanged(config);

            rows.add(additionalBatteryCurrent);
        }
    }

    // Add Battery SoH row to the Living Battery landing card
    private void addBatterySohRow(MachineData config) {
        if (config.hasValue("LIVING_BATTERY_SOH")) {
            View batterySohView = createRowView();
            batterySoh = new ValueGroup(batterySohView, getString(R.string.card_battery_soh_title), "LIVING_BATTERY_SOH", false);
            batterySoh.setResourceFormatter(R.string.formatter_percentage);
            batterySoh.setSeparator(false);
            batterySoh.setMarginBottom(marginSmall);
            batterySoh.setTextSize(14);
            batterySoh.setIconVisibility(View.GONE);
            batterySoh.resetMainRow();
            batterySoh.applyMainRowState(View.GONE);
            batterySoh.resetMarginBottom();
            batterySoh.setMotorhome(super.machHandler);
            batterySoh.onConfigChanged(config);

            rows.add(batterySoh);
        }
    }

    // Add Additional Battery SoH row to the Living Battery landing card
    private void addAdditionalBatterySohRow(MachineData config) {
        if (config.hasValue("ADDITIONAL_LIVING_BATTERY_SOH")) {
            View additionalBatterySohView = createRowView();
            additionalBatterySoh = new ValueGroup(additionalBatterySohView, getString(R.string.card_battery_soh_title), "ADDITIONAL_LIVING_BATTERY_SOH", false);
            additionalBatterySoh.setResourceFormatter(R.string.formatter_percentage);
            additionalBatterySoh.setSeparator(false);
            additionalBatterySoh.setMarginBottom(marginSmall);
            additionalBatterySoh.setTextSize(14);
            additionalBatterySoh.setIconVisibility(View.GONE);
            additionalBatterySoh.resetMainRow();
            additionalBatterySoh.applyMainRowState(View.GONE);
            additionalBatterySoh.resetMarginBottom();
            additionalBatterySoh.setMotorhome(super.machHandler);
            additionalBatterySoh.onConfigChanged(config);

            rows.add(additionalBatterySoh);
        }
    }

    // Add Battery SoC row to the Living Battery landing card
    private void addBatterySocRow(MachineData config) {
        // When the config has no SoC key, batterySoc stays null. hasBatterySoc will then be false,
        // and onStateChanged skips the whole main-battery block.
        if (config.hasValue("LIVING_BATTERY_SOC")) {
            View batterySocView = createRowView();
            String batterySocTitle = getString(R.string.card_battery_living_battery_1_title_two_lines);
            // Besides the SoC key, this row gets the !isBasic flag, the SoC prediction key and a
            // prediction formatter key from EtaFormatter. On BASIC hardware the flag is false and
            // the main row is set to GONE below.
            batterySoc = new ValueGroup(batterySocView, batterySocTitle,
                    "LIVING_BATTERY_SOC",
                    !isBasic,
                    "LIVING_BATTERY_SOC_P",
                    EtaFormatter.electricityPredictionKey("LIVING_BATTERY_SOC_P"));
            batterySoc.setResourceFormatter(R.string.formatter_percentage);
            batterySoc.setSeparator(false);
            batterySoc.resetMarginBottom();
            batterySoc.setIconVisibility(View.GONE);
            batterySoc.resetMainRow();
            batterySoc.applyMainRowState(isBasic ? View.GONE : View.VISIBLE);
            // Tapping the title notification shows the sensor-not-working toast.
            // updateBatterySocState makes that notification visible only while the sensor is not
            // working.
            batterySoc.setTitleNotificationListener(this::showBatterySensorWarning);
            batterySoc.setNotificationBottomMargin(-30);
            batterySoc.setMotorhome(super.machHandler);
            batterySoc.onConfigChanged(config);
            batterySoc.applyGoldTextStyle();
            // The chart is fixed to 0 to 100, matching the percentage formatter used for SoC.
            batterySoc.setChartRange(0.0f, 100.0f);

            rows.add(batterySoc);
        }
    }

    // Add Additional Battery SoC row to the Living Battery landing card
    private void addAdditionalBatterySocRow(MachineData config) {
        if (config.hasValue("ADDITIONAL_LIVING_BATTERY_SOC")) {
            View additionalBatterySocView = createRowView();
            String additionalBatterySocTitle = getString(R.string.card_battery_living_battery_2_title_two_lines);
            additionalBatterySoc = new ValueGroup(additionalBatterySocView, additionalBatterySocTitle,
                    "ADDITIONAL_LIVING_BATTERY_SOC",
                    !isBasic,
                    "ADDITIONAL_LIVING_BATTERY_SOC_P",
                    EtaFormatter.electricityPredictionKey("ADDITIONAL_LIVING_BATTERY_SOC_P"));
            additionalBatterySoc.setResourceFormatter(R.string.formatter_percentage);
            additionalBatterySoc.resetMarginBottom();
            additionalBatterySoc.setIconVisibility(View.GONE);
            additionalBatterySoc.resetMainRow();
            additionalBatterySoc.applyMainRowState(!isBasic ? View.VISIBLE : View.GONE);
            // Hooks the additional battery's title notification to its own toast handler.
            // updateAdditionalBatterySocState shows the notification while the additional sensor
            // is not working.
            additionalBatterySoc.setTitleNotificationListener(this::showAdditionalBatterySensorWarning);
            additionalBatterySoc.setNotificationBottomMargin(-30);
            additionalBatterySoc.setMotorhome(super.machHandler);
            additionalBatterySoc.onConfigChanged(config);
            additionalBatterySoc.applyGoldTextStyle();
            additionalBatterySoc.setChartRange(0.0f, 100.0f);

            rows.add(additionalBatterySoc);
        }
    }

    // Add Battery Temperature row to the Living Battery landing card
    private void addBatteryTemperatureRow(MachineData config) {
        if (config.hasValue("LIVING_BATTERY_TEMPERATURE")) {
            View batteryTemperatureView = createRowView();
            batteryTemperature = new ValueGroup(batteryTemperatureView, getString(R.string.card_battery_temperature), "LIVING_BATTERY_TEMPERATURE", false);
            batteryTemperature.setResourceFormatter(R.string.formatter_celsius_int);
            batteryTemperature.setSeparator(false);
            batteryTemperature.setMarginBottom(marginSmall);
            batteryTemperature.setTextSize(14);
            batteryTemperature.setIconVisibility(View.GONE);
            batteryTemperature.resetMainRow();
            batteryTemperature.applyMainRowState(View.GONE);
            batteryTemperature.setMotorhome(super.machHandler);
            batteryTemperature.onConfigChanged(config);

            rows.add(batteryTemperature);

            // Once the temperature row exists, the handler is asked for a sampling interval of
            // 2000L on the living-space sensor group. The request is skipped when no handler is
            // available yet.
            Motorhome m = getMachHandler();
            if (m != null) {
                m.setSamplingInterval("HELLA_IBS_LIVING_SPACE", null, 2000L);
            }
        }
    }

    // Add Additional Battery Temperature row to the Living Battery landing card
    private void addAdditionalBatteryTemperatureRow(MachineData config) {
        if (config.hasValue("ADDITIONAL_LIVING_BATTERY_TEMPERATURE")) {
            View additionalBatteryTemperatureView = createRowView();
            additionalBatteryTemperature = new ValueGroup(additionalBatteryTemperatureView, getString(R.string.card_battery_temperature), "ADDITIONAL_LIVING_BATTERY_TEMPERATURE", false);
            additionalBatteryTemperature.setResourceFormatter(R.string.formatter_celsius_int);
            additionalBatteryTemperature.setSeparator(false);
            additionalBatteryTemperature.setMarginBottom(marginSmall);
            additionalBatteryTemperature.setTextSize(14);
            additionalBatteryTemperature.setIconVisibility(View.GONE);
            additionalBatteryTemperature.resetMainRow();
            additionalBatteryTemperature.applyMainRowState(View.GONE);
            additionalBatteryTemperature.setMotorhome(super.machHandler);
            additionalBatteryTemperature.onConfigChanged(config);

            rows.add(additionalBatteryTemperature);

            // Same sampling request as the main temperature row, made for the additional-battery
            // sensor group.
            Motorhome m = getMachHandler();
            if (m != null) {
                m.setSamplingInterval("HELLA_IBS_ADDITIONAL_LIVING", null, 2000L);
            }
        }
    }

    // Add Battery Type and nominal capacity rows to the Living Battery landing card
    private void addBatteryTypeRows(MachineData config) {
        // The separator is needed only when both type and capacity will be shown. It is added
        // straight to layout, before the type and capacity rows are created.
        if (config.hasValue("LIVING_BATTERY_TYPE") &&
                config.hasValue("LIVING_BATTERY_NOMINAL_CAPACITY")) {
            batterySeparator = getLayoutInflater().inflate(R.layout.battery_fragment_separator, this.layout, false);
            this.layout.addView(batterySeparator);
        }
        if (config.hasValue("LIVING_BATTERY_TYPE")) {
            View batteryTypeView = createRowView();
            // The type row keeps its main row, since it has no applyMainRowState(GONE) call, and
            // it uses the gold text style at size 16. Its value reaches it only through
            // dispatchValuesFailure in onStateChanged, because no cached field exists for type.
            batteryType = new ValueGroup(batteryTypeView, getString(R.string.card_battery_type_capacity), "LIVING_BATTERY_TYPE", false);
            batteryType.setSeparator(false);
            batteryType.resetMarginBottom();
            batteryType.setTextSize(16);
            batteryType.setIconVisibility(View.GONE);
            batteryType.resetMainRow();
            batteryType.setMotorhome(super.machHandler);
            batteryType.onConfigChanged(config);
            batteryType.applyGoldTextStyle();

            rows.add(batteryType);
        }
        if (config.hasValue("LIVING_BATTERY_NOMINAL_CAPACITY")) {
            View batteryNominalCapacityView = createRowView();
            // The capacity row shows its value through the seekbar suffix text and collapses its
            // main row. Its visibility follows the sensor flag only when hasTypeSeparator is true.
            batteryNominalCapacity = new ValueGroup(batteryNominalCapacityView, getString(R.string.card_battery_type_capacity), "LIVING_BATTERY_NOMINAL_CAPACITY", false);
            batteryNominalCapacity.setSeparator(false);
            batteryNominalCapacity.setSeekbarDegrees(false);
            batteryNominalCapacity.setSeekbarSuffixText(getString(R.string.card_battery_nominal_capacity_formatter));
            batteryNominalCapacity.setMarginBottom(marginLarge);
            batteryNominalCapacity.setTextSize(14);
            batteryNominalCapacity.setIconVisibility(View.GONE);
            batteryNominalCapacity.resetMainRow();
            batteryNominalCapacity.collapseMainRow();
            batteryNominalCapacity.setMotorhome(super.machHandler);
            batteryNominalCapacity.onConfigChanged(config);

            rows.add(batteryNominalCapacity);
        }
    }

    // Add Additional Battery Type row to the Living Battery landing card
    private void addAdditionalBatteryTypeRows(MachineData config) {
        if (config.hasValue("ADDITIONAL_LIVING_BATTERY_TYPE") &&
                config.hasValue("ADDITIONAL_LIVING_BATTERY_NOMINAL_CAPACITY")) {
            additionalBatterySeparator = getLayoutInflater().inflate(R.layout.battery_fragment_separator, layout, false);
            layout.addView(additionalBatterySeparator);
        }
        if (config.hasValue("ADDITIONAL_LIVING_BATTERY_TYPE")) {
            View additionalBatteryTypeView = createRowView();
            additionalBatteryType = new ValueGroup(additionalBatteryTypeView, getString(R.string.card_battery_type_capacity), "ADDITIONAL_LIVING_BATTERY_TYPE", false);
            additionalBatteryType.setSeparator(false);
            additionalBatteryType.resetMarginBottom();
            additionalBatteryType.setTextSize(16);
            additionalBatteryType.setIconVisibility(View.GONE);
            additionalBatteryType.resetMainRow();
            // Unlike the main type row, this one hides its main row with
            // applyMainRowState(View.GONE).
            additionalBatteryType.applyMainRowState(View.GONE);
            additionalBatteryType.setMotorhome(super.machHandler);
            additionalBatteryType.onConfigChanged(config);
            additionalBatteryType.applyGoldTextStyle();

            rows.add(additionalBatteryType);
        }
        if (config.hasValue("ADDITIONAL_LIVING_BATTERY_NOMINAL_CAPACITY")) {
            View additionalBatteryCapacityView = createRowView();
            additionalBatteryNominalCapacity = new ValueGroup(additionalBatteryCapacityView, getString(R.string.card_battery_type_capacity), "ADDITIONAL_LIVING_BATTERY_NOMINAL_CAPACITY", false);
            additionalBatteryNominalCapacity.setSeparator(false);
            additionalBatteryNominalCapacity.setSeekbarDegrees(false);
            additionalBatteryNominalCapacity.setSeekbarSuffixText(getString(R.string.card_battery_nominal_capacity_formatter));
            // The additional capacity row uses the medium bottom margin, while the main capacity
            // row uses the large one.
            additionalBatteryNominalCapacity.setMarginBottom(marginMedium);
            additionalBatteryNominalCapacity.setTextSize(14);
            additionalBatteryNominalCapacity.setIconVisibility(View.GONE);
            additionalBatteryNominalCapacity.resetMainRow();
            additionalBatteryNominalCapacity.collapseMainRow();
            additionalBatteryNominalCapacity.setMotorhome(super.machHandler);
            additionalBatteryNominalCapacity.onConfigChanged(config);

            rows.add(additionalBatteryNominalCapacity);
        }
    }

    // Add Battery Voltage row to the Living Battery landing card
    private void addBatteryVoltageRow(MachineData config) {
        if (config.hasValue("LIVING_BATTERY_VOLTAGE")) {
            View batteryVoltageView = createRowView();
            batteryVoltage = new ValueGroup(batteryVoltageView, getString(R.string.card_battery_voltage_title), "LIVING_BATTERY_VOLTAGE", false);
            batteryVoltage.setResourceFormatter(R.string.formatter_volts_precise);
            batteryVoltage.setSeparator(false);
            batteryVoltage.resetMarginBottom();
            batteryVoltage.setTextSize(14);
            batteryVoltage.setIconVisibility(View.GONE);
            batteryVoltage.resetMainRow();
            batteryVoltage.applyMainRowState(View.GONE);
            batteryVoltage.setMotorhome(super.machHandler);
            batteryVoltage.onConfigChanged(config);

            rows.add(batteryVoltage);
        }
    }

    // Add Additional Battery Voltage row to the Living Battery landing card
    private void addAdditionalBatteryVoltageRow(MachineData config) {
        if (config.hasValue("ADDITIONAL_LIVING_BATTERY_VOLTAGE")) {
            View additionalBatteryVoltageView = createRowView();
            // This row is stored in batteryVoltageAdditional. updateAdditionalBatteryValues uses
            // that field for the additional voltage.
            batteryVoltageAdditional = new ValueGroup(additionalBatteryVoltageView, getString(R.string.card_battery_voltage_title), "ADDITIONAL_LIVING_BATTERY_VOLTAGE");
            batteryVoltageAdditional.setResourceFormatter(R.string.formatter_volts_precise);
            batteryVoltageAdditional.setSeparator(false);
            batteryVoltageAdditional.resetMarginBottom();
            batteryVoltageAdditional.setTextSize(14);
            batteryVoltageAdditional.setIconVisibility(View.GONE);
            batteryVoltageAdditional.resetMainRow();
            batteryVoltageAdditional.applyMainRowState(View.GONE);
            batteryVoltageAdditional.setMotorhome(super.machHandler);
            batteryVoltageAdditional.onConfigChanged(config);

            rows.add(batteryVoltageAdditional);
        }
    }

    /**
     * Fired from the SoC title notification. The clicked view is ignored, and the toast goes
     * through the cached activity.
     */
    private void showBatterySensorWarning(View view) {
        UiMessages.showToast(activity, R.string.batterySensorNotWorking, Toast.LENGTH_LONG);
    }

    private void showAdditionalBatterySensorWarning(View view) {
        UiMessages.showToast(activity, R.string.batterySensorNotWorking, Toast.LENGTH_LONG);

    }

    /**
     * While the sensor is not working, the SoC row shows its warning icon.
     */
    private void updateBatterySocState() {
        // Posted to the UI thread from onStateChanged each time LIVING_BATTERY_SENSOR_WORKING
        // arrives.
        ValueGroup.applyNotificationVisible(batterySoc, !batterySensorWorking);
    }

    /**
     * Runs on the UI thread. While the sensor works, each row shows its cached value; otherwise
     * each shows a fixed "unknown" string for its unit. For example, if a state carries only SOC =
     * 80 while the sensor works, SoC shows 80 and voltage keeps its last cached value. A value
     * never received is passed as a PropertyValue wrapping null.
     */
    private void updateBatteryValues() {
        if (batterySensorWorking) {
            ValueGroup.applyOnlyUiValue(batterySoc, new PropertyValue(batterySocValue));
            ValueGroup.applyOnlyUiValue(batterySoh, new PropertyValue(batterySohValue));
            ValueGroup.applyOnlyUiValue(batteryVoltage, new PropertyValue(batteryVoltageValue));
            ValueGroup.applyOnlyUiValue(batteryCurrent, new PropertyValue(batteryCurrentValue));
            ValueGroup.applyOnlyUiValue(batteryTemperature, new PropertyValue(batteryTemperatureValue));
        } else {
            ValueGroup.applyRightText(batterySoc, getString(R.string.unknown_value_percentage));
            ValueGroup.applyRightText(batterySoh, getString(R.string.unknown_value_percentage));
            ValueGroup.applyRightText(batteryVoltage, getString(R.string.unknown_value_voltage));
            ValueGroup.applyRightText(batteryCurrent, getString(R.string.unknown_value_current));
            ValueGroup.applyRightText(batteryTemperature, getString(R.string.unknown_value_celsius));
        }

        // Timestamp mode follows the sensor flag only for SoC rows built with their main row
        // shown, which is never the case on BASIC hardware.
        if (batterySoc != null && !isBasic) {
            batterySoc.applyTimestampMode(batterySensorWorking);
        }

        // When the sensor stops working, the separator, type row and capacity row are hidden
        // together. They reappear when it reports ON again.
        if (hasTypeSeparator) {
            // main battery type rows
            if (batterySeparator != null)
                batterySeparator.setVisibility(batterySensorWorking ? View.VISIBLE : View.GONE);
            ValueGroup.applyVisible(batteryType, batterySensorWorking);
            ValueGroup.applyVisible(batteryNominalCapacity, batterySensorWorking);
        }
    }

    private void updateAdditionalBatterySocState() {
        // Posted to the UI thread from onStateChanged each time
        // ADDITIONAL_LIVING_BATTERY_SENSOR_WORKING arrives.
        ValueGroup.applyNotificationVisible(additionalBatterySoc, !additionalBatterySensorWorking);
    }

    /**
     * Mirrors updateBatteryValues for the additional battery, using the additional cached fields
     * and rows, including batteryVoltageAdditional for voltage.
     */
    private void updateAdditionalBatteryValues() {
        if (additionalBatterySensorWorking) {
            ValueGroup.applyOnlyUiValue(additionalBatterySoc, new PropertyValue(additionalBatterySocValue));
            ValueGroup.applyOnlyUiValue(additionalBatterySoh, new PropertyValue(additionalBatterySohValue));
            ValueGroup.applyOnlyUiValue(batteryVoltageAdditional, new PropertyValue(additionalBatteryVoltageValue));
            ValueGroup.applyOnlyUiValue(additionalBatteryCurrent, new PropertyValue(additionalBatteryCurrentValue));
            ValueGroup.applyOnlyUiValue(additionalBatteryTemperature, new PropertyValue(additionalBatteryTemperatureValue));
        } else {
            ValueGroup.applyRightText(additionalBatterySoc, getString(R.string.unknown_value_percentage));
            ValueGroup.applyRightText(additionalBatterySoh, getString(R.string.unknown_value_percentage));
            ValueGroup.applyRightText(batteryVoltageAdditional, getString(R.string.unknown_value_voltage));
            ValueGroup.applyRightText(additionalBatteryCurrent, getString(R.string.unknown_value_current));
            ValueGroup.applyRightText(additionalBatteryTemperature, getString(R.string.unknown_value_celsius));
        }

        if (additionalBatterySoc != null && !isBasic) {
            additionalBatterySoc.applyTimestampMode(additionalBatterySensorWorking);
        }

        // Hides or shows the additional separator, type row and capacity row together, based on
        // the additional sensor flag.
        if (hasAdditionalTypeSeparator) {
            // additional battery type devices
            if (additionalBatterySeparator != null)
                additionalBatterySeparator.setVisibility(additionalBatterySensorWorking ? View.VISIBLE : View.GONE);
            ValueGroup.applyVisible(additionalBatteryType, additionalBatterySensorWorking);
            ValueGroup.applyVisible(additionalBatteryNominalCapacity, additionalBatterySensorWorking);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        final View view = inflater.inflate(R.layout.fragment_living_battery, container, false);
        layout = view.findViewById(R.id.fragment_living_battery_layout);
        // The cast assumes the host is MainActivity. activity stays null if the fragment is not
        // attached.
        activity = (MainActivity) getActivity();

        if (activity != null) {
            MachApp app = (MachApp) activity.getApplication();
            app.sendScreenEvent(AppConstants.Screen.SCREEN_ENERGY_LIVING_BATTERY.name());
            // BASIC hardware sets isBasic. The flag is never reset to false here.
            if (app.getHardwareType() == RetryPolicy.AccessLevel.BASIC) {
                isBasic = true;
            }
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hands every built row to MachFragment's pauseCards.
        pauseCards(rows);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Empties the row list along with the destroyed view. The ValueGroup and separator fields
        // keep their references.
        rows.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Resumes the rows first, then replays the handler's full current state with a null error.
        // The cached fields and visible values are rebuilt from that state rather than waiting for
        // the next change.
        resumeCards(rows);
        if (machHandler != null) {
            onStateChanged(null, machHandler.getState2());
        }
    }

    @Override
    public void onStateChanged(Throwable error, Map<String, PropertyValue> values) {
        // The whole main-battery block runs only while the last config reported
        // LIVING_BATTERY_SOC, or before any config, since the flag starts true.
        if (hasBatterySoc.get()) {
            // Update the main battery UI values.
            if (values.containsKey("LIVING_BATTERY_SENSOR_WORKING")) {
                // The sensor counts as working only when the enum status equals
                // DeviceStateValue.ON's value; any other status means not working. The warning
                // icon update is posted right away, and the changed flag also forces a value
                // refresh below, so placeholders replace the numbers.
                this.batterySensorWorking = values.get("LIVING_BATTERY_SENSOR_WORKING").asEnumStatus().value.equals(DeviceStateValue.ON.value);
                this.batteryValuesChanged = true;
                activity.runOnUiThread(() -> {
                    updateBatterySocState();
                });
            }
            if (values.containsKey("LIVING_BATTERY_SOC")) {
                batterySocValue = values.get("LIVING_BATTERY_SOC").asInteger();
                this.batteryValuesChanged = true;
            }
            if (values.containsKey("LIVING_BATTERY_SOH")) {
                batterySohValue = values.get("LIVING_BATTERY_SOH").asInteger();
                this.batteryValuesChanged = true;
            }
            if (values.containsKey("LIVING_BATTERY_CURRENT")) {
                batteryCurrentValue = values.get("LIVING_BATTERY_CURRENT").asDouble();
                this.batteryValuesChanged = true;
            }
            if (values.containsKey("LIVING_BATTERY_VOLTAGE")) {
                batteryVoltageValue = values.get("LIVING_BATTERY_VOLTAGE").asDouble();
                this.batteryValuesChanged = true;
            }
            if (values.containsKey("LIVING_BATTERY_TEMPERATURE")) {
                batteryTemperatureValue = values.get("LIVING_BATTERY_TEMPERATURE").asInteger();
                this.batteryValuesChanged = true;
            }
            // However many keys changed in this map, at most one refresh is posted, and the flag
            // is cleared afterwards. For example, a map with SOC and VOLTAGE sets the flag twice
            // but queues a single updateBatteryValues.
            if (this.batteryValuesChanged) {
                this.activity.runOnUiThread(() -> {
                    updateBatteryValues();
                });
            }
            this.batteryValuesChanged = false;

            // The type and capacity rows have no cached fields. Their data, including failures
            // signalled by error, is passed to them directly through dispatchValuesFailure.
            ValueGroup.dispatchValuesFailure(error, values, batteryType);
            ValueGroup.dispatchValuesFailure(error, values, batteryNominalCapacity);
        }

        // Update the additional battery UI values.
        if (values.containsKey("ADDITIONAL_LIVING_BATTERY_SENSOR_WORKING")) {
            this.additionalBatterySensorWorking = values.get("ADDITIONAL_LIVING_BATTERY_SENSOR_WORKING").asEnumStatus().value.equals(DeviceStateValue.ON.value);
            this.additionalBatteryValuesChanged = true;
            activity.runOnUiThread(() -> {
                updateAdditionalBatterySocState();
            });
        }
        if (hasAdditionalBatterySoc.get()) {
            // These values are read only while the config reports ADDITIONAL_LIVING_BATTERY_SOC.
            if (values.containsKey("ADDITIONAL_LIVING_BATTERY_SOC")) {
                this.additionalBatterySocValue = values.get("ADDITIONAL_LIVING_BATTERY_SOC").asInteger();
                this.additionalBatteryValuesChanged = true;
            }
            if (values.containsKey("ADDITIONAL_LIVING_BATTERY_SOH")) {
                additionalBatterySohValue = values.get("ADDITIONAL_LIVING_BATTERY_SOH").asInteger();
                this.additionalBatteryValuesChanged = true;
            }
            if (values.containsKey("ADDITIONAL_LIVING_BATTERY_CURRENT")) {
                additionalBatteryCurrentValue = values.get("ADDITIONAL_LIVING_BATTERY_CURRENT").asDouble();
                this.additionalBatteryValuesChanged = true;
            }
            if (values.containsKey("ADDITIONAL_LIVING_BATTERY_VOLTAGE")) {
                additionalBatteryVoltageValue = values.get("ADDITIONAL_LIVING_BATTERY_VOLTAGE").asDouble();
                this.additionalBatteryValuesChanged = true;
            }
            if (values.containsKey("ADDITIONAL_LIVING_BATTERY_TEMPERATURE")) {
                additionalBatteryTemperatureValue = values.get("ADDITIONAL_LIVING_BATTERY_TEMPERATURE").asInteger();
                this.additionalBatteryValuesChanged = true;
            }
            // Same single-refresh rule as the main battery: at most one UI post per call, then the
            // flag is cleared.
            if (this.additionalBatteryValuesChanged) {
                this.activity.runOnUiThread(() -> {
                    updateAdditionalBatteryValues();
                });
            }
            this.additionalBatteryValuesChanged = false;

            ValueGroup.dispatchValuesFailure(error, values, additionalBatteryType);
            ValueGroup.dispatchValuesFailure(error, values, additionalBatteryNominalCapacity);
        }
    }

    @Override
    public void onConfigChanged(MachineData newConfig) {
        // The SoC availability flags are refreshed on every config change, even after the rows
        // have been built. This lets onStateChanged start or stop handling each battery
        // immediately.
        hasBatterySoc.set(newConfig.hasValue("LIVING_BATTERY_SOC"));
        hasAdditionalBatterySoc.set(newConfig.hasValue("ADDITIONAL_LIVING_BATTERY_SOC"));

        // Rows are built only while configApplied is false. The call order fixes the order of
        // entries in rows: the main battery first, then the additional one.
        if (!this.configApplied) {
            addBatterySocRow(newConfig);
            addBatteryVoltageRow(newConfig);
            addBatteryCurrentRow(newConfig);
            addBatterySohRow(newConfig);
            addBatteryTemperatureRow(newConfig);
            addBatteryTypeRows(newConfig);

            addAdditionalBatterySocRow(newConfig);
            addAdditionalBatteryVoltageRow(newConfig);
            addAdditionalBatteryCurrentRow(newConfig);
            addAdditionalBatterySohRow(newConfig);
            addAdditionalBatteryTemperatureRow(newConfig);
            addAdditionalBatteryTypeRows(newConfig);
        }

        // The TYPE key alone sets hasTypeSeparator. The separator itself exists only if the
        // capacity key was also present when rows were built, so the null check covers the case
        // where only TYPE was configured.
        if (newConfig.hasValue("LIVING_BATTERY_TYPE")) {
            if (batterySeparator != null) {
                batterySeparator.setVisibility(View.VISIBLE);
            }
            hasTypeSeparator = true;
        }
        // Same rule for the additional battery: the TYPE key sets the flag, and the separator is
        // made visible only if it was inflated.
        if (newConfig.hasValue("ADDITIONAL_LIVING_BATTERY_TYPE")) {
            if (additionalBatterySeparator != null) {
                additionalBatterySeparator.setVisibility(View.VISIBLE);
            }
            hasAdditionalTypeSeparator = true;
        }
    }
}
