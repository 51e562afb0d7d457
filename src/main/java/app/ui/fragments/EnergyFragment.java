/*
 * Builds the energy screen. On configuration it creates one ValueGroup row per supported key:
 * primary and backup gas sensors, car battery, living batteries, solar panel, mains and engine
 * relay. On each state update it merges the incoming values into a cache and pushes them to those
 * rows. Gas sensor blocks are driven by bindSensorRows, run once with each key array. The car and
 * living batteries follow working flags, and the living figures combine a main and an additional
 * sensor. Most view changes go through Activity.runOnUiThread and are skipped when the activity is
 * null or finishing.
 */
package app.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.misarex.app.MachApp;
import com.misarex.app.ui.activity.MainActivity;
import com.misarex.app.ui.uiviews.CardTitleView;
import com.misarex.app.ui.uiviews.UiMessages;
import com.misarex.app.ui.uiviews.UpperBarIconsPresenter;
import com.misarex.app.ui.uiviews.valuerows.ValueGroup;

import app.device3.PropertyValue;

import app.device.state.DeviceStateValue;

import machine.data.MachineData;

import codec.RetryPolicy;

import analytics.AppConstants;
import analytics.EtaFormatter;

import misarex.com.machremote.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lifecycle order matters. onCreateView sets cardContainer, mainActivity, the presenter and the
 * formatter, and onConfigChanged needs all of them to build rows. onStateChanged only reaches rows
 * that onConfigChanged has built, and row fields stay null until then. onResume replays the
 * handler's current state through onStateChanged so rows catch up after a pause.
 */
public class EnergyFragment extends MachFragment {

    private static final String TAG = EnergyFragment.class.getSimpleName();

    /**
     * Bottom margin of 16 dp, converted to pixels once when the class loads. onConfigChanged gives
     * it to the last row of a gas or battery block.
     */
    private static final int ROW_MARGIN = (int) UiMessages.dpToPx(16);

    /**
     * Parent passed to createRowView when inflating each row layout. It is assigned in
     * onCreateView, so no row can be built before that call.
     */
    private LinearLayout cardContainer;

    /**
     * Primary gas sensor keys. bindSensorRows reads them by position: 0 registered, 1 level, 2
     * battery, 3 update time, 4 level height, 7 status, 8 level prediction, 9 product version, 10
     * manufacturer mode, 11 sensor type, 12 pitch, 13 roll, 16 measurement quality. An edit must
     * keep all 17 slots in this order and change backupSensorKeys the same way. Every entry also
     * counts in the any-key check of bindSensorRows.
     */
    private final String[] sensorKeys = {
            "REGISTERED_GAS_SENSOR",
            "GAS_BOTTLE_LEVEL",
            "GAS_SENSOR_BATTERY_LEVEL",
            "GAS_SENSOR_UPDATE_TIME",
            "GAS_BOTTLE_LEVEL_HEIGHT",
            "GAS_BOTTLE_WEIGHT",
            "GAS_BOTTLE_HEIGHT",
            "GAS_SENSOR_MEASUREMENT_STATUS",
            "GAS_BOTTLE_LEVEL_P",
            "GAS_SENSOR_PRODUCT_VERSION",
            "GAS_SENSOR_MANUFACTURER_MODE",
            "GAS_SENSOR_TYPE",
            "GAS_SENSOR_PITCH_VALUE",
            "GAS_SENSOR_ROLL_VALUE",
            "GAS_SENSOR_PITCH_CALIBRATION_VALUE",
            "GAS_SENSOR_ROLL_CALIBRATION_VALUE",
            "GAS_SENSOR_MEASUREMENT_QUALITY"
    };
    /**
     * Same 17 slots in the same order as sensorKeys, for the backup sensor. Slot 8 puts the _P
     * suffix after BACKUP, the same key onConfigChanged uses for
     * gasBottleLevelBackupPredictionRow.
     */
    private final String[] backupSensorKeys = {
            "REGISTERED_GAS_SENSOR_BACKUP",
            "GAS_BOTTLE_LEVEL_BACKUP",
            "GAS_SENSOR_BATTERY_LEVEL_BACKUP",
            "GAS_SENSOR_UPDATE_TIME_BACKUP",
            "GAS_BOTTLE_LEVEL_HEIGHT_BACKUP",
            "GAS_BOTTLE_WEIGHT_BACKUP",
            "GAS_BOTTLE_HEIGHT_BACKUP",
            "GAS_SENSOR_MEASUREMENT_STATUS_BACKUP",
            "GAS_BOTTLE_LEVEL_BACKUP_P",
            "GAS_SENSOR_PRODUCT_VERSION_BACKUP",
            "GAS_SENSOR_MANUFACTURER_MODE_BACKUP",
            "GAS_SENSOR_TYPE_BACKUP",
            "GAS_SENSOR_PITCH_VALUE_BACKUP",
            "GAS_SENSOR_ROLL_VALUE_BACKUP",
            "GAS_SENSOR_PITCH_CALIBRATION_VALUE_BACKUP",
            "GAS_SENSOR_ROLL_CALIBRATION_VALUE_BACKUP",
            "GAS_SENSOR_MEASUREMENT_QUALITY_BACKUP"
    };

    /**
     * Rows handed to dispatchDataUpdate, pauseCards and resumeCards. Only rows added in
     * onConfigChanged appear here: gas height or weight, the car, living, solar, mains and engine
     * rows. The gas level, prediction, battery level, level height, type, quality, version, mode
     * and update time rows are therefore refreshed only through bindSensorRows and
     * updateTimestampRow.
     */
    private final List<ValueGroup> rows = new ArrayList<>();

    /**
     * Set once, on the first configuration, from whether the config has a bottle height key. It
     * decides whether the height row or the weight row is bound and shown for that sensor,
     * matching the row onConfigChanged built.
     */
    private final AtomicBoolean gasBottleHeightPresent = new AtomicBoolean(false);
    private final AtomicBoolean gasBottleHeightBackupPresent = new AtomicBoolean(false);

    /**
     * Formats remaining-time values in setTimeRemaining. It is created in onCreateView, so
     * setTimeRemaining must not run before that.
     */
    private ValueGroup.PredictionFormatter valueFormatter;
    /**
     * Host activity cast in onCreateView. It supplies strings, toasts and theme drawables, and it
     * stays set even when getActivity() later returns null.
     */
    private MainActivity mainActivity;

    /**
     * Posted by updateLivingSohRows only after a null check on the row. It follows
     * livingSohSupported, which onConfigChanged refreshes on every configuration, so the row hides
     * when the config drops LIVING_BATTERY_SOH.
     */
    private void updateLivingSohVisibility() {
        livingBatterySohRow.setVisible(livingSohSupported);
    }

    /**
     * Click handler for the car SOC row's title notification icon. updateCarBatteryRowState shows
     * that icon only while carBatteryWorking is false.
     */
    private void onCarBatteryTitleClick(View view) {
        UiMessages.showShortToast(mainActivity, R.string.batterySensorNotWorking);
    }

    /**
     * Static, so it can be passed as a method reference to the chart button listener. The view's
     * context must be a MainActivity, or the cast throws ClassCastException.
     */
    private static void openCarBatteryDetails(View view) {
        MainActivity main = (MainActivity) view.getContext();
        main.switchFragment2("CarBatteryFragment");
    }

    /**
     * Runs on the UI thread. A false working flag turns the title notification icon on, and a true
     * flag turns it off.
     */
    private void updateCarBatteryRowState() {
        ValueGroup.applyNotificationVisible(carBatterySocRow, !carBatteryWorking.get());
    }

    /**
     * Click handler for the living SOC row's notification icon. setLivingSocWarningVisible
     * controls when that icon is shown.
     */
    private void onLivingBatteryTitleClick(View view) {
        UiMessages.showShortToast(mainActivity, R.string.batterySensorNotWorking);
    }

    /**
     * Chart button handler of the living SOC row; like the car version, it needs a MainActivity
     * context.
     */
    private static void openLivingBatteryDetails(View view) {
        MainActivity main = (MainActivity) view.getContext();
        main.switchFragment2("LivingBatteryFragment");
    }

    /**
     * Runs on the UI thread with the merged cache, so all four car rows are redrawn from the
     * latest known values, not only this update's keys. With the sensor not working, each row gets
     * the unknown placeholder for its unit (percent, volts, amperes) instead of a value. Example:
     * SOC 80 cached and the sensor off shows unknown_value_percentage, not 80.
     */
    private void updateCarBatteryValues(Map<String, PropertyValue> values) {
        if (carBatteryWorking.get()) {
            ValueGroup.dispatchValuesFailure(null, values, carBatterySocRow);
            ValueGroup.dispatchValuesFailure(null, values, carBatterySohRow);
            ValueGroup.dispatchValuesFailure(null, values, carBatteryVoltageRow);
            ValueGroup.dispatchValuesFailure(null, values, carBatteryCurrentRow);
        } else {
            ValueGroup.applyRightText(carBatterySocRow, getString(R.string.unknown_value_percentage));
            ValueGroup.applyRightText(carBatterySohRow, getString(R.string.unknown_value_percentage));
            ValueGroup.applyRightText(carBatteryVoltageRow, getString(R.string.unknown_value_voltage));
            ValueGroup.applyRightText(carBatteryCurrentRow, getString(R.string.unknown_value_current));
        }
    }

    /**
     * serverValues is the current update and values the merged cache. A working-flag change
     * repaints the icon. That change, or any of the four car value keys in this update, marks the
     * block changed, and then all four rows are rebuilt from the cache. Example: an update with
     * only CAR_BATTERY_VOLTAGE posts updateCarBatteryValues; an update with only living keys posts
     * nothing here.
     */
    private void updateCarBatteryState(Map<String, PropertyValue> serverValues, Map<String, PropertyValue> values) {
        if (serverValues.containsKey("CAR_BATTERY_SENSOR_WORKING")) {
            final String working = serverValues.get("CAR_BATTERY_SENSOR_WORKING").asEnumStatus().value;
            // Compares the enum status text with ON. Any other status counts as not working.
            carBatteryWorking.set(working.equals(DeviceStateValue.ON.value));
            carBatteryChanged = true;
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(this::updateCarBatteryRowState);
            }
        }
        if (serverValues.containsKey("CAR_BATTERY_SOC")
                || serverValues.containsKey("CAR_BATTERY_SOH")
                || serverValues.containsKey("CAR_BATTERY_CURRENT")
                || serverValues.containsKey("CAR_BATTERY_VOLTAGE")) {
            carBatteryChanged = true;
        }
        if (carBatteryChanged) {
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(() -> updateCarBatteryValues(values));
            }
        }
        // Cleared at the end of each call, so the flag only ever covers the update being
        // processed.
        carBatteryChanged = false;
    }

    /**
     * Sets the same visibility on two rows and skips either one when null. bindSensorRows uses it
     * to show the sensor type and measurement quality rows only for the matching sensor type.
     */
    private static void setRowsVisible(ValueGroup firstRow, boolean visible, ValueGroup secondRow) {
        if (firstRow != null) {
            firstRow.setVisible(visible);
        }
        if (secondRow != null) {
            secondRow.setVisible(visible);
        }
    }

    /**
     * Runs on the UI thread when the registered key arrives; visible is true when the registered
     * string is non-empty. The measurement quality row also needs mopekaSensor. The update time
     * and sensor type rows change only when the last config lists their keys and otherwise keep
     * their state. Only one of the height and weight rows is touched, chosen by
     * bottleHeightPresent.
     */
    private void setSensorRowsVisibility(ValueGroup levelRow, boolean visible, ValueGroup levelPredictionRow, ValueGroup batteryLevelRow, ValueGroup levelHeightRow, ValueGroup versionRow, ValueGroup modeRow, ValueGroup measurementQualityRow, boolean mopekaSensor, String updateTimeKey, ValueGroup updateTimeRow, String sensorTypeKey, ValueGroup sensorTypeRow, boolean bottleHeightPresent, ValueGroup heightRow, ValueGroup weightRow) {
        ValueGroup.applyVisible(levelRow, visible);
        ValueGroup.applyVisible(levelPredictionRow, visible);
        ValueGroup.applyVisible(batteryLevelRow, visible);
        ValueGroup.applyVisible(levelHeightRow, visible);
        ValueGroup.applyVisible(versionRow, visible);
        ValueGroup.applyVisible(modeRow, visible);
        ValueGroup.applyVisible(measurementQualityRow, mopekaSensor && visible);
        // mainRoomUpUpperLevelSensorTypes stays null until the first onConfigChanged, so both
        // checks fall through before that.
        if (mainRoomUpUpperLevelSensorTypes != null && mainRoomUpUpperLevelSensorTypes.hasValue(updateTimeKey)) {
            ValueGroup.applyVisible(updateTimeRow, visible);
        }
        if (mainRoomUpUpperLevelSensorTypes != null && mainRoomUpUpperLevelSensorTypes.hasValue(sensorTypeKey)) {
            ValueGroup.applyVisible(sensorTypeRow, visible);
        }
        if (bottleHeightPresent) {
            ValueGroup.applyVisible(heightRow, visible);
        } else {
            ValueGroup.applyVisible(weightRow, visible);
        }
    }

    /**
     * Handler for the level row's notification icon. The error toast wins if both flags are set,
     * and with neither flag a click shows nothing. bindSensorRows derives both from one status
     * value, so at most one of them is true.
     */
    private void showGasSensorStatusError(boolean showErrorToast, boolean showNotAvailableToast, View view) {
        if (showErrorToast) {
            UiMessages.showToast(mainActivity, R.string.gas_sensor_status_error, Toast.LENGTH_LONG);
        } else if (showNotAvailableToast) {
            UiMessages.showToast(mainActivity, R.string.gas_sensor_status_not_available, Toast.LENGTH_LONG);
        }
    }

    /**
     * Runs on the UI thread and fills one gas block from the merged cache. Each optional value
     * falls back when its key is absent. Prediction, mode, version, battery level, angles and
     * quality fall back to empty_sensor_value, level height to unknown_value_distance_cm, and
     * level to unknown_value_percentage. The angle and quality rows are filled only when
     * mopekaSensor is true.
     */
    private void bindGasSensorRows(ValueGroup levelRow, boolean hasValueLevel, boolean errorToast, boolean notAvailableToast, boolean bottleHeightPresent, Map<String, PropertyValue> values, ValueGroup heightRow, ValueGroup weightRow, String levelPredictionKey, ValueGroup levelPredictionRow, String manufacturerModeKey, ValueGroup modeRow, String productVersionKey, ValueGroup versionRow, String levelHeightKey, ValueGroup levelHeightRow, String levelKey, String batteryKey, ValueGroup batteryLevelRow, boolean mopekaSensor, String pitchKey, String rollKey, Activity activity, ValueGroup sensorTypeRow, String measurementQualityKey, ValueGroup measurementQualityRow) {
        if (levelRow != null) {
            // hasValueLevel is true only for a NORMAL or missing status, so any other status shows
            // the icon.
            ValueGroup.applyNotificationVisible(levelRow, !hasValueLevel);
            // Each bind sets the listener again with that bind's toast flags, so a click reflects
            // the status of the latest bind.
            levelRow.setTitleNotificationListener(v -> showGasSensorStatusError(errorToast, notAvailableToast, v));
        }

        // Bottle height or bottle weight
        if (bottleHeightPresent) {
            // Only the row matching bottleHeightPresent gets values. When the config chose height,
            // the weight row for this sensor was never built, and the reverse holds too.
            ValueGroup.dispatchValuesFailure(null, values, heightRow);
        } else {
            ValueGroup.dispatchValuesFailure(null, values, weightRow);
        }

        // Level prediction
        if (values.containsKey(levelPredictionKey)) {
            // The prediction is read as a long and passed to setTimeRemaining. A formatter result
            // that is an empty string leaves the row holding a null value.
            setTimeRemaining(values.get(levelPredictionKey).asLong(), levelPredictionRow);
        } else {
            ValueGroup.applyRightText(levelPredictionRow, getString(R.string.empty_sensor_value));
        }

        // Manufacturer mode
        if (values.containsKey(manufacturerModeKey)) {
            ValueGroup.dispatchValuesFailure(null, values, modeRow);
        } else {
            ValueGroup.applyRightText(modeRow, getString(R.string.empty_sensor_value));
        }

        // Product version
        if (values.containsKey(productVersionKey)) {
            ValueGroup.dispatchValuesFailure(null, values, versionRow);
        } else {
            ValueGroup.applyRightText(versionRow, getString(R.string.empty_sensor_value));
        }

        // Level height
        if (values.containsKey(levelHeightKey)) {
            ValueGroup.dispatchValuesFailure(null, values, levelHeightRow);
        } else {
            ValueGroup.applyRightText(levelHeightRow, getString(R.string.unknown_value_distance_cm));
        }

        // Bottle level
        if (values.containsKey(levelKey)) {
            // The level row gets its value by passing the cache with a null error; without the key
            // it shows the unknown percentage text.
            ValueGroup.dispatchValuesFailure(null, values, levelRow);
        } else {
            ValueGroup.applyRightText(levelRow, getString(R.string.unknown_value_percentage));
        }

        // Gas sensor battery level
        if (values.containsKey(batteryKey)) {
            // The battery percentage is shown as a word, not a number. Example: 60 gives
            // battery_medium and 20 gives battery_low. A null text, returned when the activity is
            // gone or finishing, leaves the row unchanged.
            String batteryText = batteryLevelText(values.get(batteryKey).asInteger());
            if (batteryText != null) {
                ValueGroup.applyRightText(batteryLevelRow, batteryText);
            }
        } else {
            ValueGroup.applyRightText(batteryLevelRow, getString(R.string.empty_sensor_value));
        }

        // Sensor angles and measurement quality (Mopeka sensors only)
        if (mopekaSensor) {
            // Pitch and roll are read as doubles. Both must be present, or the angle row shows the
            // placeholder.
            Double x = null, y = null;
            if (values.containsKey(pitchKey)) {
                x = values.get(pitchKey).asDouble();
            }
            if (values.containsKey(rollKey)) {
                y = values.get(rollKey).asDouble();
            }
            if (x != null && y != null) {
                // Example: pitch 1.5 and roll -0.3 give "x: " plus 1.5 through formatter_degrees,
                // then ", y: " plus -0.3 through the same pattern. The text goes to the row built
                // with the sensor type key and the angle title.
                String angle = "x: " + String.format(activity.getString(R.string.formatter_degrees), x)
                        + ", y: " + String.format(activity.getString(R.string.formatter_degrees), y);
                ValueGroup.applyRightText(sensorTypeRow, angle);
            } else {
                ValueGroup.applyRightText(sensorTypeRow, getString(R.string.empty_sensor_value));
            }
            if (values.containsKey(measurementQualityKey)) {
                ValueGroup.dispatchValuesFailure(null, values, measurementQualityRow);
            } else {
                ValueGroup.applyRightText(measurementQualityRow, getString(R.string.empty_sensor_value));
            }
        }
    }

    /**
     * Treats a null value, a null long and 0 alike as no timestamp and shows the placeholder.
     * Otherwise the long is read as epoch milliseconds by java.util.Date and formatted with the
     * formatter_time_2 pattern in the default locale. A new SimpleDateFormat per call means no
     * instance is shared, and that class is not thread-safe.
     */
    private void setTimestampText(PropertyValue value, ValueGroup row) {
        if (value != null && value.asLong() != null && value.asLong() != 0L) {
            row.setValueText(new SimpleDateFormat(mainActivity.getString(R.string.formatter_time_2), Locale.getDefault()).format(new Date(value.asLong())));
        } else {
            row.setValueText(mainActivity.getString(R.string.empty_sensor_value));
        }
    }

    /**
     * Posted by updateLivingBatteryState with the warning decision for the living SOC row.
     */
    private void setLivingSocWarningVisible(boolean visible) {
        ValueGroup.applyNotificationVisible(livingBatterySocRow, visible);
    }

    /**
     * Runs on the UI thread and puts unit-specific unknown placeholders in all four living rows.
     * The cached readings stay as they are.
     */
    private void showLivingSocUnknown() {
        ValueGroup.applyRightText(livingBatterySocRow, getString(R.string.unknown_value_percentage));
        ValueGroup.applyRightText(livingBatterySohRow, getString(R.string.unknown_value_percentage));
        ValueGroup.applyRightText(livingBatteryVoltageRow, getString(R.string.unknown_value_voltage));
        ValueGroup.applyRightText(livingBatteryCurrentRow, getString(R.string.unknown_value_current));
    }

    /**
     * The working flags are updated before the four row updates run because those updates store
     * the value of a non-working battery as null. The rows are first only cached with post set to
     * false, and a single post follows once both flags are known. If both SOC keys are supported,
     * applyNotificationVisible gets true when either sensor is down, but values are replaced by unknown
     * placeholders only when both are down. Example: main working at 80 % and additional down
     * gives the SOC row 80, not an average with a stale value. If only one SOC key is supported,
     * any supported sensor that is not working switches both flags on.
     */
    private void updateLivingBatteryState(Map<String, PropertyValue> values) {
        // Each working flag changes only when its key is in this update. A missing key keeps the
        // previous flag, and both start as true.
        if (values.containsKey("LIVING_BATTERY_SENSOR_WORKING")) {
            final boolean main_working = values.get("LIVING_BATTERY_SENSOR_WORKING").asEnumStatus().value.equals(DeviceStateValue.ON.value);
            livingBatteryWorking.set(main_working);
            livingBatteryChanged = true;
        }
        if (values.containsKey("ADDITIONAL_LIVING_BATTERY_SENSOR_WORKING")) {
            final boolean additional_working = values.get("ADDITIONAL_LIVING_BATTERY_SENSOR_WORKING").asEnumStatus().value.equals(DeviceStateValue.ON.value);
            additionalLivingBatteryWorking.set(additional_working);
            livingBatteryChanged = true;
        }
        // post is false, so these calls only cache the filtered readings and set
        // livingBatteryChanged when a value key arrived; nothing is drawn yet. The flags above
        // must already be set, because the caching drops readings from sensors marked not working.
        updateLivingSocRows(values, false);
        updateLivingVoltageRows(values, false);
        updateLivingCurrentRows(values, false);
        updateLivingSohRows(values, false);
        if (livingBatteryChanged) {
            final boolean soc_values_tmp;
            final boolean show_unknown_soc;
            if (additionalLivingSocSupported.get() && livingSocSupported.get()) {
                final boolean living_working = livingBatteryWorking.get();
                final boolean additional_living_working = additionalLivingBatteryWorking.get();
                soc_values_tmp = !living_working || !additional_living_working;
                show_unknown_soc = !living_working && !additional_living_working;
            } else {
                if ((livingSocSupported.get() && !livingBatteryWorking.get()) ||
                        (additionalLivingSocSupported.get() && !additionalLivingBatteryWorking.get())) {
                    show_unknown_soc = true;
                } else {
                    show_unknown_soc = false;
                }
                soc_values_tmp = show_unknown_soc;
            }
            // The warning icon decision is posted before the values, both through runOnUiThread,
            // so the icon and the numbers come from the same flag state.
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                final boolean show = soc_values_tmp;
                activity.runOnUiThread(() -> setLivingSocWarningVisible(show));
            }
            if (show_unknown_soc) {
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(this::showLivingSocUnknown);
                }
            } else {
                // Passes the cached fields back through the update methods with post true, so each
                // reading is filtered again by the current flags and one value per row is posted.
                // A sensor marked not working has its cached value set to null here. That value
                // stays null after the sensor works again, until a fresh reading for that key
                // arrives.
                updateLivingCurrent(livingCurrent, additionalLivingCurrent, true);
                updateLivingVoltage(livingVoltage, additionalLivingVoltage, true);
                updateLivingSoc(livingSoc, additionalLivingSoc, true);
                updateLivingSoh(livingSoh, additionalLivingSoh, true);
            }
        }
        // Cleared so the next update starts unchanged. The car path resets its own flag the same
        // way.
        livingBatteryChanged = false;
    }

    /**
     * A null value becomes the empty placeholder text. Otherwise the value is wrapped in a new
     * PropertyValue and handed to the row, whose configured formatter decides the display.
     */
    private void setRowValue(Object value, ValueGroup row) {
        if (value != null) {
            row.setValue(new PropertyValue(value));
        } else {
            row.setRightText(getString(R.string.empty_sensor_value));
        }
    }

    /**
     * Skips rows the config never built and posts the write to the UI thread. Nothing is posted
     * when the activity is null or finishing, so that value is lost until the next change.
     */
    private void postRowValue(ValueGroup row, Object value) {
        if (row == null) {
            return;
        }
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> setRowValue(value, row));
        }
    }

    /**
     * Inflates one row layout with cardContainer as parent. It needs onCreateView to have run,
     * since cardContainer is null before that.
     */
    private View createRowView() {
        return ValueGroup.inflateValueGroup(getLayoutInflater(), cardContainer);
    }

    /**
     * Averages the values present. Two values give their mean, one is returned as it is, and none
     * gives null, which setRowValue turns into the placeholder. Example: 12.8 and 13.0 give 12.9;
     * 12.8 and null give 12.8.
     */
    private Double averageDouble(Double a, Double b) {
        if (a != null && b != null) {
            return (a + b) / 2;
        } else if (a != null) {
            return a;
        } else if (b != null) {
            return b;
        }
        return null;
    }

    /**
     * Same rule as averageDouble, but integer division truncates toward zero. Example: 81 and 80
     * give 161 / 2 = 80, not 80.5.
     */
    private Integer averageInteger(Integer a, Integer b) {
        if (a != null && b != null) {
            return (a + b) / 2;
        } else if (a != null) {
            return a;
        } else if (b != null) {
            return b;
        }
        return null;
    }

    /**
     * Caches each current only while its sensor's working flag is true and stores null otherwise,
     * so a down sensor drops out of the shown figure. With post false, nothing is drawn.
     */
    private void updateLivingCurrent(Double current, Double additionalCurrent, boolean post) {
        livingCurrent = livingBatteryWorking.get() ? current : null;
        additionalLivingCurrent = additionalLivingBatteryWorking.get() ? additionalCurrent : null;
        if (post) {
            // Currents of both batteries add up
            final Double value;
            // Example: 5.0 and -2.0 give 3.0. 5.0 with the other null gives 5.0. Both null posts
            // null, which shows as the empty placeholder.
            if (livingCurrent != null && additionalLivingCurrent != null) {
                value = livingCurrent + additionalLivingCurrent;
            } else if (livingCurrent != null) {
                value = livingCurrent;
            } else if (additionalLivingCurrent != null) {
                value = additionalLivingCurrent;
            } else {
                value = null;
            }
            postRowValue(livingBatteryCurrentRow, value);
        }
    }

    /**
     * Filters by the working flags like updateLivingCurrent, but posts the truncated mean.
     * Example: main 80 and additional 75 give 77; main 80 with the additional sensor down gives
     * 80.
     */
    private void updateLivingSoc(Integer soc, Integer additionalSoc, boolean post) {
        livingSoc = livingBatteryWorking.get() ? soc : null;
        additionalLivingSoc = additionalLivingBatteryWorking.get() ? additionalSoc : null;
        if (post) {
            final Integer value = averageInteger(livingSoc, additionalLivingSoc);
            postRowValue(livingBatterySocRow, value);
        }
    }

    /**
     * SOH follows the SOC rule: it is filtered by the working flags and shown as the truncated
     * mean of what is left.
     */
    private void updateLivingSoh(Integer soh, Integer additionalSoh, boolean post) {
        livingSoh = livingBatteryWorking.get() ? soh : null;
        additionalLivingSoh = additionalLivingBatteryWorking.get() ? additionalSoh : null;
        if (post) {
            final Integer value = averageInteger(livingSoh, additionalLivingSoh);
            postRowValue(livingBatterySohRow, value);
        }
    }

    /**
     * Voltage uses the same filter but is shown as a real mean through averageDouble. Example:
     * 12.6 and 12.8 give 12.7.
     */
    private void updateLivingVoltage(Double voltage, Double additionalVoltage, boolean post) {
        livingVoltage = livingBatteryWorking.get() ? voltage : null;
        additionalLivingVoltage = additionalLivingBatteryWorking.get() ? additionalVoltage : null;
        if (post) {
            final Double value = averageDouble(livingVoltage, additionalLivingVoltage);
            postRowValue(livingBatteryVoltageRow, value);
        }
    }

    /**
     * Binds one gas block; onStateChanged calls it once for the primary keys and once for the
     * backup keys. This update (serverValues) decides what happens, while row contents are read
     * from the merged cache (values). sensorRegistered is the flag onStateChanged keeps from the
     * last registered string seen. All row parameters may be null when the config lacked their
     * keys.
     */
    private void bindSensorRows(Map<String, PropertyValue> serverValues, boolean sensorRegistered, boolean gasBottleHeightPresent, String[] keys, Map<String, PropertyValue> values, ValueGroup levelRow, ValueGroup weightRow, ValueGroup heightRow, ValueGroup levelPredictionRow, ValueGroup batteryLevelRow, ValueGroup levelHeightRow, ValueGroup updateTimeRow, ValueGroup versionRow, ValueGroup modeRow, ValueGroup sensorTypeRow, ValueGroup measurementQualityRow) {
        // The positions must match the slot layout of sensorKeys and backupSensorKeys.
        final String key_registered = keys[0];
        final String key_level = keys[1];
        final String key_battery = keys[2];
        final String key_time = keys[3];
        final String key_level_height = keys[4];
        final String key_weight = keys[5];
        final String key_height = keys[6];
        final String key_status = keys[7];
        final String key_level_prediction = keys[8];
        final String key_product_version = keys[9];
        final String key_manufacturer_mode = keys[10];
        final String key_sensor_type = keys[11];

        final String key_pitch = keys[12];
        final String key_roll = keys[13];
        final String key_pitch_calibration = keys[14];
        final String key_roll_calibration = keys[15];
        final String key_measurement_quality = keys[16];

        // Only keys in this update count. An update without any of the 17 keys therefore binds no
        // values, even though the cache still holds older ones.
        boolean anySensorValue = false;
        for (String key : keys) {
            if (serverValues.containsKey(key)) {
                anySensorValue = true;
                break;
            }
        }

        // The sensor type is read from the cache and compared, ignoring case, with one fixed type
        // name. Only that type shows the angle and measurement quality rows, and any other or
        // missing type hides them.
        final boolean mopekaSensor;
        if (values.containsKey(key_sensor_type)) {
            mopekaSensor = "mopeka_pro".equalsIgnoreCase(values.get(key_sensor_type).asString());
        } else {
            mopekaSensor = false;
        }
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // Posted on every call, even for updates without gas keys, so the two rows track the
            // cached type.
            activity.runOnUiThread(() -> {
                setRowsVisible(sensorTypeRow, mopekaSensor, measurementQualityRow);
            });
        }

        // When this update carries the registered key, the block's visibility follows whether the
        // string is non-empty. It is posted after the call above, so its choice for the sensor
        // type row wins when both run in one update.
        if (serverValues.containsKey(key_registered)) {
            final String registered = serverValues.get(key_registered).asString();
            final boolean hasRegisteredValue = registered != null && !registered.isEmpty();
            if (activity != null && !activity.isFinishing()) {
                final boolean show_level_sensor = hasRegisteredValue;
                final boolean show_mopeka = mopekaSensor;
                activity.runOnUiThread(() -> {
                    setSensorRowsVisibility(levelRow, show_level_sensor, levelPredictionRow, batteryLevelRow, levelHeightRow, versionRow, modeRow, measurementQualityRow, show_mopeka, key_time, updateTimeRow, key_sensor_type, sensorTypeRow, gasBottleHeightPresent, heightRow, weightRow);
                });
            }
        }

        // Values are bound only for a registered sensor and an update that carries at least one of
        // its keys.
        if (sensorRegistered && anySensorValue) {
            final boolean showErrorToast;
            final boolean showGasSensorStatusNotAvailableToast;
            final boolean hasValueLevel;
            // A missing status counts as normal: no icon and no toast. Example: ERROR shows the
            // icon and the error toast on click, NOT_AVAILABLE shows the icon and the
            // not-available toast, and any other non-NORMAL status shows the icon with no toast.
            if (values.containsKey(key_status)) {
                final DeviceStateValue status = DeviceStateValue.fromValue(values.get(key_status).asString());
                hasValueLevel = status == DeviceStateValue.NORMAL;
                showErrorToast = status == DeviceStateValue.ERROR;
                showGasSensorStatusNotAvailableToast = status == DeviceStateValue.NOT_AVAILABLE;
            } else {
                hasValueLevel = true;
                showErrorToast = false;
                showGasSensorStatusNotAvailableToast = false;
            }

            // The timestamp is set outside bindGasSensorRows; updateTimestampRow posts its own UI
            // work when the key is cached.
            updateTimestampRow(values, key_time, updateTimeRow);

            if (activity != null && !activity.isFinishing()) {
                // The lambda gets the shared cache map itself, not a copy, so it reads the map as
                // it stands when the post runs.
                activity.runOnUiThread(() -> bindGasSensorRows(levelRow, hasValueLevel, showErrorToast, showGasSensorStatusNotAvailableToast, gasBottleHeightPresent, values, heightRow, weightRow, key_level_prediction, levelPredictionRow, key_manufacturer_mode, modeRow, key_product_version, versionRow, key_level_height, levelHeightRow, key_level, key_battery, batteryLevelRow, mopekaSensor, key_pitch, key_roll, activity, sensorTypeRow, key_measurement_quality, measurementQualityRow));
            }
        }
    }

    /**
     * With the key absent, the placeholder is set on the calling thread; with it present,
     * setTimestampText is posted to the UI thread. A null row returns at once.
     */
    private void updateTimestampRow(Map<String, PropertyValue> values, String key, ValueGroup row) {
        if (row == null) {
            return;
        }
        if (values.containsKey(key)) {
            final PropertyValue stamp = values.get(key);
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(() -> setTimestampText(stamp, row));
            }
        } else {
            row.setValueText(mainActivity.getString(R.string.empty_sensor_value));
        }
    }

    /**
     * Visibility is posted before the support check, so the row also hides when SOH is
     * unsupported. Each key updates its own slot and passes the other cached slot unchanged. post
     * comes in as false from updateLivingBatteryState, so nothing is drawn here.
     */
    private void updateLivingSohRows(Map<String, PropertyValue> values, boolean post) {
        if (livingBatterySohRow != null) {
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(this::updateLivingSohVisibility);
            }
        }
        if (!livingSohSupported) {
            return;
        }
        if (values.containsKey("LIVING_BATTERY_SOH")) {
            updateLivingSoh(values.get("LIVING_BATTERY_SOH").asInteger(), additionalLivingSoh, post);
            livingBatteryChanged = true;
        }
        if (values.containsKey("ADDITIONAL_LIVING_BATTERY_SOH")) {
            final Integer additionalSohValue = values.get("ADDITIONAL_LIVING_BATTERY_SOH").asInteger();
            updateLivingSoh(livingSoh, additionalSohValue, post);
            livingBatteryChanged = true;
        }
    }

    /**
     * Shows the row only when the last config listed LIVING_BATTERY_CURRENT. It is called only
     * after a null check.
     */
    private void updateLivingCurrentVisibility() {
        livingBatteryCurrentRow.setVisible(livingCurrentSupported);
    }

    /**
     * Same shape as updateLivingSohRows, for the two current keys. The order matters: the main key
     * is cached first, so the additional key's call passes the fresh main value on.
     */
    private void updateLivingCurrentRows(Map<String, PropertyValue> values, boolean post) {
        if (livingBatteryCurrentRow != null) {
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(this::updateLivingCurrentVisibility);
            }
        }
        if (!livingCurrentSupported) {
            return;
        }
        if (values.containsKey("LIVING_BATTERY_CURRENT")) {
            final Double currentValue = values.get("LIVING_BATTERY_CURRENT").asDouble();
            updateLivingCurrent(currentValue, additionalLivingCurrent, post);
            livingBatteryChanged = true;
        }
        if (values.containsKey("ADDITIONAL_LIVING_BATTERY_CURRENT")) {
            final Double currentValue = values.get("ADDITIONAL_LIVING_BATTERY_CURRENT").asDouble();
            updateLivingCurrent(livingCurrent, currentValue, post);
            livingBatteryChanged = true;
        }
    }

    /**
     * No support check or visibility step here, unlike SOH and current: a voltage key in any
     * update is cached and marks the block changed.
     */
    private void updateLivingVoltageRows(Map<String, PropertyValue> values, boolean post) {
        if (values.containsKey("LIVING_BATTERY_VOLTAGE")) {
            updateLivingVoltage(values.get("LIVING_BATTERY_VOLTAGE").asDouble(), additionalLivingVoltage, post);
            livingBatteryChanged = true;
        }
        if (values.containsKey("ADDITIONAL_LIVING_BATTERY_VOLTAGE")) {
            final Double currentValue = values.get("ADDITIONAL_LIVING_BATTERY_VOLTAGE").asDouble();
            updateLivingVoltage(livingVoltage, currentValue, post);
            livingBatteryChanged = true;
        }
    }

    /**
     * SOC keys are cached without a support check. The support flags only affect how
     * updateLivingBatteryState chooses the warning and unknown cases.
     */
    private void updateLivingSocRows(Map<String, PropertyValue> values, boolean post) {
        if (values.containsKey("LIVING_BATTERY_SOC")) {
            updateLivingSoc(values.get("LIVING_BATTERY_SOC").asInteger(), additionalLivingSoc, post);
            livingBatteryChanged = true;
        }
        if (values.containsKey("ADDITIONAL_LIVING_BATTERY_SOC")) {
            final Integer socValue = values.get("ADDITIONAL_LIVING_BATTERY_SOC").asInteger();
            updateLivingSoc(livingSoc, socValue, post);
            livingBatteryChanged = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // The container is inflated without attaching; the framework adds the returned view.
        View view = inflater.inflate(R.layout.fragment_energy, container, false);
        cardContainer = view.findViewById(R.id.fragment_energy_linear_layout);
        // getActivity() may be null here, which is why the block below is guarded.
        mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            MachApp app = (MachApp) mainActivity.getApplication();
            app.sendScreenEvent(AppConstants.Screen.SCREEN_ENERGY.name());
            // basicMode is only ever set here and only to true, so once the hardware reports BASIC
            // it stays on for this fragment instance. That turns off mains updates and hides the
            // prediction rows.
            if (app.getHardwareType() == RetryPolicy.AccessLevel.BASIC) {
                basicMode = true;
            }
        }
        // The presenter works on the inflated view. It receives every state and config update
        // before the rows do.
        mainCardsManager = new UpperBarIconsPresenter((MachApp) mainActivity.getApplication(), view);
        valueFormatter = new EtaFormatter(mainActivity);
        CardTitleView ctv = view.findViewById(R.id.fragment_energy_ctv);
        ctv.setIconVisibility(View.GONE);
        ctv.resetTitleMargin();
        return view;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
        // Pauses only the listed rows; the gas detail rows are not in the list.
        pauseCards(rows);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Empties the list so pauseCards and resumeCards no longer reach rows of the destroyed
        // view. The row fields themselves keep their references.
        rows.clear();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Resumes the listed rows, then replays the handler's current state with a null error so
        // values missed while paused are shown. It is skipped when machHandler is null.
        resumeCards(rows);
        if (machHandler != null) {
            onStateChanged(null, machHandler.getState2());
        }
    }

    @Override
    public void onStateChanged(Throwable error, Map<String, PropertyValue> values) {
        // Merged first, so the car and gas paths below read this update's values together with
        // older ones. The newest value wins for each key.
        latestSensorValues.putAll(values);
        mainCardsManager.onStateChanged(error, values);
        // The presenter and the listed rows get the raw update before any of the battery and gas
        // logic runs.
        dispatchDataUpdate(error, values, rows);
        // The car path gets both maps; the living path works from this update's keys and its own
        // cached fields.
        updateCarBatteryState(values, latestSensorValues);
        updateLivingBatteryState(values);
        if (!basicMode) {
            // Mains and prediction handling is skipped entirely in basic mode.
            updateMainsState(values);
        }
        if (values.containsKey("REGISTERED_GAS_SENSOR")) {
            final String sensor = values.get("REGISTERED_GAS_SENSOR").asString();
            // A null or empty string marks the sensor as not registered. An update without the key
            // keeps the last flag, and the flag is refreshed before binding so a sensor registered
            // in this same update is bound at once.
            registeredGasSensor = sensor != null && !sensor.isEmpty();
        }
        // The height-or-weight choice comes from the flag fixed at the first configuration.
        bindSensorRows(values, registeredGasSensor, gasBottleHeightPresent.get(), sensorKeys, latestSensorValues, gasBottleLevelRow, gasBottleWeightRow, gasBottleHeightRow, gasBottleLevelPredictionRow, gasSensorBatteryLevelRow, gasBottleLevelHeightRow, gasSensorUpdateTimeRow, productVersionRow, manufacturerModeRow, gasSensorTypeRow, gasSensorMeasurementQualityRow);
        if (values.containsKey("REGISTERED_GAS_SENSOR_BACKUP")) {
            final String sensor = values.get("REGISTERED_GAS_SENSOR_BACKUP").asString();
            registeredGasSensorBackup = sensor != null && !sensor.isEmpty();
        }
        bindSensorRows(values, registeredGasSensorBackup, gasBottleHeightBackupPresent.get(), backupSensorKeys, latestSensorValues, gasBottleLevelBackupRow, gasBottleWeightBackupRow, gasBottleHeightBackupRow, gasBottleLevelBackupPredictionRow, gasSensorBatteryLevelBackupRow, gasBottleLevelHeightBackupRow, gasSensorUpdateTimeBackupRow, productVersionBackupRow, manufacturerModeBackupRow, gasSensorTypeBackupRow, gasSensorMeasurementQualityBackupRow);
    }

    @Override
    public void onConfigChanged(MachineData sensorValues) {
        // Stored config, read by setSensorRowsVisibility and for the vehicle type below.
        mainRoomUpUpperLevelSensorTypes = sensorValues;
        // The support flags and the presenter are refreshed on every configuration call, even
        // after the rows exist.
        livingSocSupported.set(sensorValues.hasValue("LIVING_BATTERY_SOC"));
        additionalLivingSocSupported.set(sensorValues.hasValue("ADDITIONAL_LIVING_BATTERY_SOC"));
        livingSohSupported = sensorValues.hasValue("LIVING_BATTERY_SOH");
        livingCurrentSupported = sensorValues.hasValue("LIVING_BATTERY_CURRENT");
        mainCardsManager.onConfigChanged(sensorValues);
        // Rows are built only while configApplied is false. Each row is created only when the
        // config has its key, in a fixed order, and margins are adjusted against rows built
        // earlier.
        if (!configApplied) {
            gasBottleHeightPresent.set(sensorValues.hasValue("GAS_BOTTLE_HEIGHT"));
            gasBottleHeightBackupPresent.set(sensorValues.hasValue("GAS_BOTTLE_HEIGHT_BACKUP"));

            if (sensorValues.hasValue("GAS_BOTTLE_LEVEL")) {
                // The fourth constructor argument is true here only outside basic mode, as for the
                // mains and engine rows; the car and living SOC rows always pass true.
                gasBottleLevelRow = new ValueGroup(createRowView(), getString(R.string.card_energy_gas_title), "GAS_BOTTLE_LEVEL", !basicMode);
                gasBottleLevelRow.setImageDrawable(R.attr.icon_gas_bottle);
                gasBottleLevelRow.setResourceFormatter(R.string.formatter_percentage);
                gasBottleLevelRow.setPredictionFormatter(new EtaFormatter(mainActivity));
                gasBottleLevelRow.setMotorhome(machHandler);
                gasBottleLevelRow.onConfigChanged(sensorValues);
                gasBottleLevelRow.applySemiBold();
                gasBottleLevelRow.setChartRange(0, 100);
            }
            // In basic mode the prediction row is built but hidden. Otherwise the level row's
            // bottom margin is reset, and the prediction row drops its icon, separator and larger
            // text.
            if (sensorValues.hasValue("GAS_BOTTLE_LEVEL_P")) {
                gasBottleLevelPredictionRow = new ValueGroup(createRowView(), getString(R.string.card_battery_soc_prediction), "GAS_BOTTLE_LEVEL_P", false);
                if (basicMode) {
                    gasBottleLevelPredictionRow.setVisible(false);
                } else {
                    if (gasBottleLevelRow != null) {
                        gasBottleLevelRow.resetMarginBottom();
                    }
                    gasBottleLevelPredictionRow.setImageDrawable(null);
                    gasBottleLevelPredictionRow.setSeparator(false);
                    gasBottleLevelPredictionRow.setTextSize(14f);
                }
                gasBottleLevelPredictionRow.setMotorhome(machHandler);
                gasBottleLevelPredictionRow.onConfigChanged(sensorValues);
            }
            if (sensorValues.hasValue("GAS_SENSOR_BATTERY_LEVEL")) {
                gasSensorBatteryLevelRow = new ValueGroup(createRowView(), getString(R.string.card_energy_gas_battery_level), "GAS_SENSOR_BATTERY_LEVEL", false);
                // Resets the bottom margin of the nearest existing row above it: the prediction
                // row if built, else the level row.
                if (gasBottleLevelPredictionRow != null) {
                    gasBottleLevelPredictionRow.resetMarginBottom();
                } else if (gasBottleLevelRow != null) {
                    gasBottleLevelRow.resetMarginBottom();
                }
                gasSensorBatteryLevelRow.resetMarginBottom();
                gasSensorBatteryLevelRow.setResourceFormatter(R.string.formatter_percentage);
                gasSensorBatteryLevelRow.setSeparator(false);
                gasSensorBatteryLevelRow.setImageDrawable(null);
                gasSensorBatteryLevelRow.setTextSize(14f);
                gasSensorBatteryLevelRow.resetMarginBottom();
                gasSensorBatteryLevelRow.setMotorhome(machHandler);
                gasSensorBatteryLevelRow.onConfigChanged(sensorValues);
            }
            if (sensorValues.hasValue("GAS_BOTTLE_LEVEL_HEIGHT")) {
                gasBottleLevelHeightRow = new ValueGroup(createRowView(), getString(R.string.card_energy_gas_height), "GAS_BOTTLE_LEVEL_HEIGHT", false);
                gasBottleLevelHeightRow.setResourceFormatter(R.string.formatter_cm);
                gasBottleLevelHeightRow.setSeparator(false);
                gasBottleLevelHeightRow.setImageDrawable(null);
                gasBottleLevelHeightRow.setTextSize(14f);
                gasBottleLevelHeightRow.resetMarginBottom();
                gasBottleLevelHeightRow.setMotorhome(machHandler);
                gasBottleLevelHeightRow.onConfigChanged(sensorValues);
            }
            if (sensorValues.hasValue("GAS_SENSOR_TYPE")) {
                // shows a Mopeka sensor's angles; starts hidden, as bindSensorRows shows it
                gasSensorTypeRow = new ValueGroup(createRowView(), getString(R.string.gas_sensor_angle), "GAS_SENSOR_TYPE", false);
                gasSensorTypeRow.setSeparator(false);
                gasSensorTypeRow.setImageDrawable(null);
                gasSensorTypeRow.setTextSize(14f);
                gasSensorTypeRow.resetMarginBottom();
                gasSensorTypeRow.setVisible(false);
            }
            // Starts hidden like the type row; bindSensorRows shows it only for the matching
            // sensor type.
            if (sensorValues.hasValue("GAS_SENSOR_MEASUREMENT_QUALITY")) {
                gasSensorMeasurementQualityRow = new ValueGroup(createRowView(), getString(R.string.gas_sensor_measurement_quality), "GAS_SENSOR_MEASUREMENT_QUALITY", false);
                gasSensorMeasurementQualityRow.setSeparator(false);
                gasSensorMeasurementQualityRow.setImageDrawable(null);
                gasSensorMeasurementQualityRow.setTextSize(14f);
                gasSensorMeasurementQualityRow.resetMarginBottom();
                gasSensorMeasurementQualityRow.setMotorhome(machHandler);
                gasSensorMeasurementQualityRow.onConfigChanged(sensorValues);
                gasSensorMeasurementQualityRow.setVisible(false);
            }
            if (sensorValues.hasValue("GAS_SENSOR_PRODUCT_VERSION")) {
                productVersionRow = new ValueGroup(createRowView(), getString(R.string.product_version), "GAS_SENSOR_PRODUCT_VERSION", false);
                productVersionRow.setSeparator(false);
                productVersionRow.setImageDrawable(null);
                productVersionRow.setTextSize(14f);
                productVersionRow.resetMarginBottom();
                productVersionRow.setMotorhome(machHandler);
                productVersionRow.onConfigChanged(sensorValues);
            }
            if (sensorValues.hasValue("GAS_SENSOR_MANUFACTURER_MODE")) {
                manufacturerModeRow = new ValueGroup(createRowView(), getString(R.string.manufacturer_mode), "GAS_SENSOR_MANUFACTURER_MODE", false);
                manufacturerModeRow.setSeparator(false);
                manufacturerModeRow.setImageDrawable(null);
                manufacturerModeRow.setTextSize(14f);
                manufacturerModeRow.resetMarginBottom();
                manufacturerModeRow.setMotorhome(machHandler);
                manufacturerModeRow.onConfigChanged(sensorValues);
            }
            // The update time row keeps its default margin here; the height or weight branch below
            // sets it.
            if (sensorValues.hasValue("GAS_SENSOR_UPDATE_TIME")) {
                gasSensorUpdateTimeRow = new ValueGroup(createRowView(), getString(R.string.gas_sensor_level_update_time), "GAS_SENSOR_UPDATE_TIME", false);
                gasSensorUpdateTimeRow.setResourceFormatter(R.string.formatter_time);
                gasSensorUpdateTimeRow.setSeparator(false);
                gasSensorUpdateTimeRow.setImageDrawable(null);
                gasSensorUpdateTimeRow.setTextSize(14f);
                gasSensorUpdateTimeRow.setMotorhome(machHandler);
                gasSensorUpdateTimeRow.onConfigChanged(sensorValues);
            }
            // Height and weight rule each other out: height wins when both keys are present,
            // matching gasBottleHeightPresent. Only this row of the gas block joins rows, so it
            // also gets dispatchDataUpdate, pause and resume.
            if (sensorValues.hasValue("GAS_BOTTLE_HEIGHT")) {
                gasBottleHeightRow = new ValueGroup(createRowView(), getString(R.string.card_energy_gas_bottle_height), "GAS_BOTTLE_HEIGHT", false);
                gasBottleHeightRow.setSeekbarDegrees(false);
                gasBottleHeightRow.setSeekbarSuffixText(getString(R.string.formatter_cm_text));
                gasBottleHeightRow.setSeparator(false);
                gasBottleHeightRow.setImageDrawable(null);
                gasBottleHeightRow.resetMainRow();
                gasBottleHeightRow.setIconVisibility(View.GONE);
                if (basicMode) {
                    gasBottleHeightRow.applyMainRowState(View.GONE);
                }
                gasBottleHeightRow.setMotorhome(machHandler);
                gasBottleHeightRow.onConfigChanged(sensorValues);
                gasBottleHeightRow.applySemiBold();
                rows.add(gasBottleHeightRow);
                // With height chosen, the update time row gets the full ROW_MARGIN; with weight
                // chosen, its margin is reset instead.
                if (gasSensorUpdateTimeRow != null) {
                    gasSensorUpdateTimeRow.setMarginBottom(ROW_MARGIN);
                }
            } else if (sensorValues.hasValue("GAS_BOTTLE_WEIGHT")) {
                gasBottleWeightRow = new ValueGroup(createRowView(), getString(R.string.card_energy_gas_bottle_weight), "GAS_BOTTLE_WEIGHT", false);
                gasBottleWeightRow.setSeparator(false);
                gasBottleWeightRow.setImageDrawable(null);
                gasBottleWeightRow.setTitleAsInfo(true);
                if (basicMode) {
                    gasBottleWeightRow.applyMainRowState(View.GONE);
                }
                gasBottleWeightRow.setMotorhome(machHandler);
                gasBottleWeightRow.onConfigChanged(sensorValues);
                gasBottleWeightRow.applySemiBold();
                rows.add(gasBottleWeightRow);
                if (gasSensorUpdateTimeRow != null) {
                    gasSensorUpdateTimeRow.resetMarginBottom();
                }
            }
            // The backup block repeats the primary block step for step with the _BACKUP keys, and
            // its rows are kept in the separate backup fields.
            if (sensorValues.hasValue("GAS_BOTTLE_LEVEL_BACKUP")) {
                gasBottleLevelBackupRow = new ValueGroup(createRowView(), getString(R.string.card_energy_backup_gas_title), "GAS_BOTTLE_LEVEL_BACKUP", !basicMode);
                gasBottleLevelBackupRow.setImageDrawable(R.attr.icon_gas_bottle);
                gasBottleLevelBackupRow.setResourceFormatter(R.string.formatter_percentage);
                gasBottleLevelBackupRow.setPredictionFormatter(new EtaFormatter(mainActivity));
                gasBottleLevelBackupRow.setMotorhome(machHandler);
                gasBottleLevelBackupRow.onConfigChanged(sensorValues);
                gasBottleLevelBackupRow.applySemiBold();
                gasBottleLevelBackupRow.setChartRange(0, 100);
            }
            if (sensorValues.hasValue("GAS_BOTTLE_LEVEL_BACKUP_P")) {
                gasBottleLevelBackupPredictionRow = new ValueGroup(createRowView(), getString(R.string.card_battery_soc_prediction), "GAS_BOTTLE_LEVEL_BACKUP_P", false);

                if (basicMode) {
                    gasBottleLevelBackupPredictionRow.setVisible(false);
                } else {
                    if (gasBottleLevelBackupRow != null) {
                        gasBottleLevelBackupRow.resetMarginBottom();
                    }
                    gasBottleLevelBackupPredictionRow.setImageDrawable(null);
                    gasBottleLevelBackupPredictionRow.setSeparator(false);
                    gasBottleLevelBackupPredictionRow.setTextSize(14f);
                }
                gasBottleLevelBackupPredictionRow.setMotorhome(machHandler);
                gasBottleLevelBackupPredictionRow.onConfigChanged(sensorValues);
            }
            // Resets the margin of the backup prediction row if built, else the backup level row,
            // as in the primary block.
            if (sensorValues.hasValue("GAS_SENSOR_BATTERY_LEVEL_BACKUP")) {
                gasSensorBatteryLevelBackupRow = new ValueGroup(createRowView(), getString(R.string.card_energy_gas_battery_level), "GAS_SENSOR_BATTERY_LEVEL_BACKUP", false);
                if (gasBottleLevelBackupPredictionRow != null) {
                    gasBottleLevelBackupPredictionRow.resetMarginBottom();
                } else if (gasBottleLevelBackupRow != null) {
                    gasBottleLevelBackupRow.resetMarginBottom();
                }
                gasSensorBatteryLevelBackupRow.setResourceFormatter(R.string.formatter_percentage);
                gasSensorBatteryLevelBackupRow.resetMarginBottom();
                gasSensorBatteryLevelBackupRow.setSeparator(false);
                gasSensorBatteryLevelBackupRow.setImageDrawable(null);
                gasSensorBatteryLevelBackupRow.setTextSize(14f);
                gasSensorBatteryLevelBackupRow.setMotorhome(machHandler);
                gasSensorBatteryLevelBackupRow.onConfigChanged(sensorValues);
            }
            if (sensorValues.hasValue("GAS_BOTTLE_LEVEL_HEIGHT_BACKUP")) {
                gasBottleLevelHeightBackupRow = new ValueGroup(createRowView(), getString(R.string.card_energy_gas_height), "GAS_BOTTLE_LEVEL_HEIGHT_BACKUP", false);
                gasBottleLevelHeightBackupRow.setResourceFormatter(R.string.formatter_cm);
                gasBottleLevelHeightBackupRow.setSeparator(false);
                gasBottleLevelHeightBackupRow.setImageDrawable(null);
                gasBottleLevelHeightBackupRow.setTextSize(14f);
                gasBottleLevelHeightBackupRow.resetMarginBottom();
                gasBottleLevelHeightBackupRow.setMotorhome(machHandler);
                gasBottleLevelHeightBackupRow.onConfigChanged(sensorValues);
            }
            if (sensorValues.hasValue("GAS_SENSOR_TYPE_BACKUP")) {
                // shows a Mopeka sensor's angles; starts hidden, as bindSensorRows shows it
                gasSensorTypeBackupRow = new ValueGroup(createRowView(), getString(R.string.gas_sensor_angle), "GAS_SENSOR_TYPE_BACKUP", false);
                gasSensorTypeBackupRow.setSeparator(false);
                gasSensorTypeBackupRow.setImageDrawable(null);
                gasSensorTypeBackupRow.setTextSize(14f);
                gasSensorTypeBackupRow.resetMarginBottom();
                gasSensorTypeBackupRow.setVisible(false);
            }
            if (sensorValues.hasValue("GAS_SENSOR_MEASUREMENT_QUALITY_BACKUP")) {
                gasSensorMeasurementQualityBackupRow = new ValueGroup(createRowView(), getString(R.string.gas_sensor_measurement_quality), "GAS_SENSOR_MEASUREMENT_QUALITY_BACKUP", false);
                gasSensorMeasurementQualityBackupRow.setSeparator(false);
                gasSensorMeasurementQualityBackupRow.setImageDrawable(null);
                gasSensorMeasurementQualityBackupRow.setTextSize(14f);
                gasSensorMeasurementQualityBackupRow.resetMarginBottom();
                gasSensorMeasurementQualityBackupRow.setMotorhome(machHandler);
                gasSensorMeasurementQualityBackupRow.onConfigChanged(sensorValues);
                gasSensorMeasurementQualityBackupRow.setVisible(false);
            }
            if (sensorValues.hasValue("GAS_SENSOR_PRODUCT_VERSION_BACKUP")) {
                productVersionBackupRow = new ValueGroup(createRowView(), getString(R.string.product_version), "GAS_SENSOR_PRODUCT_VERSION_BACKUP", false);
                productVersionBackupRow.setSeparator(false);
                productVersionBackupRow.setImageDrawable(null);
                productVersionBackupRow.setTextSize(14f);
                productVersionBackupRow.resetMarginBottom();
                productVersionBackupRow.setMotorhome(machHandler);
                productVersionBackupRow.onConfigChanged(sensorValues);
            }
            if (sensorValues.hasValue("GAS_SENSOR_MANUFACTURER_MODE_BACKUP")) {
                manufacturerModeBackupRow = new ValueGroup(createRowView(), getString(R.string.manufacturer_mode), "GAS_SENSOR_MANUFACTURER_MODE_BACKUP", false);
                manufacturerModeBackupRow.setSeparator(false);
                manufacturerModeBackupRow.setImageDrawable(null);
                manufacturerModeBackupRow.setTextSize(14f);
                manufacturerModeBackupRow.resetMarginBottom();
                manufacturerModeBackupRow.setMotorhome(machHandler);
                manufacturerModeBackupRow.onConfigChanged(sensorValues);
            }
            if (sensorValues.hasValue("GAS_SENSOR_UPDATE_TIME_BACKUP")) {
                gasSensorUpdateTimeBackupRow = new ValueGroup(createRowView(), getString(R.string.gas_sensor_level_update_time), "GAS_SENSOR_UPDATE_TIME_BACKUP", false);
                gasSensorUpdateTimeBackupRow.setResourceFormatter(R.string.formatter_time);
                gasSensorUpdateTimeBackupRow.setSeparator(false);
                gasSensorUpdateTimeBackupRow.setImageDrawable(null);
                gasSensorUpdateTimeBackupRow.setTextSize(14f);
                gasSensorUpdateTimeBackupRow.setMotorhome(machHandler);
                gasSensorUpdateTimeBackupRow.onConfigChanged(sensorValues);
            }
            // Same exclusive choice as the primary block, and it matches
            // gasBottleHeightBackupPresent.
            if (sensorValues.hasValue("GAS_BOTTLE_HEIGHT_BACKUP")) {
                gasBottleHeightBackupRow = new ValueGroup(createRowView(), getString(R.string.card_energy_gas_bottle_height), "GAS_BOTTLE_HEIGHT_BACKUP", false);
                gasBottleHeightBackupRow.setSeekbarDegrees(false);
                gasBottleHeightBackupRow.setSeekbarSuffixText(getString(R.string.formatter_cm_text));
                gasBottleHeightBackupRow.setSeparator(false);
                gasBottleHeightBackupRow.setImageDrawable(null);
                gasBottleHeightBackupRow.resetMainRow();
                gasBottleHeightBackupRow.setIconVisibility(View.GONE);
                if (basicMode) {
                    gasBottleHeightBackupRow.applyMainRowState(View.GONE);
                }
                gasBottleHeightBackupRow.setMotorhome(machHandler);
                gasBottleHeightBackupRow.onConfigChanged(sensorValues);
                gasBottleHeightBackupRow.applySemiBold();
                rows.add(gasBottleHeightBackupRow);
                if (gasSensorUpdateTimeBackupRow != null) {
                    gasSensorUpdateTimeBackupRow.setMarginBottom(ROW_MARGIN);
                }
            } else if (sensorValues.hasValue("GAS_BOTTLE_WEIGHT_BACKUP")) {
                gasBottleWeightBackupRow = new ValueGroup(createRowView(), getString(R.string.card_energy_gas_bottle_weight), "GAS_BOTTLE_WEIGHT_BACKUP", false);
                gasBottleWeightBackupRow.setImageDrawable(null);
                gasBottleWeightBackupRow.setTitleAsInfo(true);
                gasBottleWeightBackupRow.setSeparator(false);
                gasBottleWeightBackupRow.setMotorhome(machHandler);
                gasBottleWeightBackupRow.onConfigChanged(sensorValues);
                gasBottleWeightBackupRow.applySemiBold();
                rows.add(gasBottleWeightBackupRow);
                if (gasSensorUpdateTimeBackupRow != null) {
                    gasSensorUpdateTimeBackupRow.resetMarginBottom();
                }
            }

            // Title row of the car block. Its notification icon opens the not-working toast, and
            // its chart toggle button gets the go-to icon and a listener that switches to the car
            // battery details fragment.
            if (sensorValues.hasValue("CAR_BATTERY_SOC")) {
                final View batteryTitleRowView = createRowView();
                carBatterySocRow = new ValueGroup(batteryTitleRowView, getString(R.string.card_battery_car_battery_title), "CAR_BATTERY_SOC", true);
                carBatterySocRow.setImageDrawable(R.attr.icon_battery_car);
                carBatterySocRow.setResourceFormatter(R.string.formatter_percentage);
                carBatterySocRow.setPredictionFormatter(new EtaFormatter(getActivity()));
                carBatterySocRow.resetMarginBottom();
                carBatterySocRow.setTitleNotificationListener(this::onCarBatteryTitleClick);
                final ImageView chartBtn = batteryTitleRowView.findViewById(R.id.chart_toggle_btn);
                chartBtn.setImageDrawable(UiMessages.getThemeDrawable(mainActivity, R.attr.icon_goto));
                carBatterySocRow.setChartButtonListener(EnergyFragment::openCarBatteryDetails);
                carBatterySocRow.setMotorhome(machHandler);
                carBatterySocRow.onConfigChanged(sensorValues);
                carBatterySocRow.applySemiBold();
                rows.add(carBatterySocRow);
            }
            // The car detail rows all join rows, so they also get values through
            // dispatchDataUpdate as well as through updateCarBatteryValues.
            if (sensorValues.hasValue("CAR_BATTERY_VOLTAGE")) {
                carBatteryVoltageRow = new ValueGroup(createRowView(), getString(R.string.card_battery_voltage_title), "CAR_BATTERY_VOLTAGE", false);
                carBatteryVoltageRow.setImageDrawable(null);
                carBatteryVoltageRow.setResourceFormatter(R.string.formatter_volts);
                carBatteryVoltageRow.setSeparator(false);
                carBatteryVoltageRow.resetMarginBottom();
                carBatteryVoltageRow.setTextSize(14f);
                carBatteryVoltageRow.setMotorhome(machHandler);
                carBatteryVoltageRow.onConfigChanged(sensorValues);
                rows.add(carBatteryVoltageRow);
            }
            if (sensorValues.hasValue("CAR_BATTERY_CURRENT")) {
                carBatteryCurrentRow = new ValueGroup(createRowView(), getString(R.string.card_battery_current_title), "CAR_BATTERY_CURRENT", false);
                carBatteryCurrentRow.setImageDrawable(null);
                carBatteryCurrentRow.setResourceFormatter(R.string.formatter_amperes);
                carBatteryCurrentRow.setSeparator(false);
                carBatteryCurrentRow.resetMarginBottom();
                carBatteryCurrentRow.setTextSize(14f);
                carBatteryCurrentRow.setMotorhome(machHandler);
                carBatteryCurrentRow.onConfigChanged(sensorValues);
                rows.add(carBatteryCurrentRow);
            }
            if (sensorValues.hasValue("CAR_BATTERY_SOH")) {
                carBatterySohRow = new ValueGroup(createRowView(), getString(R.string.card_battery_soh_title), "CAR_BATTERY_SOH", false);
                carBatterySohRow.setImageDrawable(null);
                carBatterySohRow.setResourceFormatter(R.string.formatter_percentage);
                carBatterySohRow.setSeparator(false);
                carBatterySohRow.setTextSize(14f);
                carBatterySohRow.setMotorhome(machHandler);
                carBatterySohRow.onConfigChanged(sensorValues);
                rows.add(carBatterySohRow);
            }
            // Title row of the living block, wired like the car title row but to the living
            // details fragment.
            if (sensorValues.hasValue("LIVING_BATTERY_SOC")) {
                final View batteryTitleRowView = createRowView();
                livingBatterySocRow = new ValueGroup(batteryTitleRowView, getString(R.string.card_battery_living_battery_title), "LIVING_BATTERY_SOC", true);
                livingBatterySocRow.setImageDrawable(R.attr.icon_battery_living);
                livingBatterySocRow.setResourceFormatter(R.string.formatter_percentage);
                livingBatterySocRow.setPredictionFormatter(new EtaFormatter(getActivity()));
                livingBatterySocRow.resetMarginBottom();
                livingBatterySocRow.setTitleNotificationListener(this::onLivingBatteryTitleClick);
                final ImageView chartBtn = batteryTitleRowView.findViewById(R.id.chart_toggle_btn);
                chartBtn.setImageDrawable(UiMessages.getThemeDrawable(mainActivity, R.attr.icon_goto));
                livingBatterySocRow.setChartButtonListener(EnergyFragment::openLivingBatteryDetails);
                livingBatterySocRow.setMotorhome(machHandler);
                livingBatterySocRow.onConfigChanged(sensorValues);
                livingBatterySocRow.applySemiBold();
                rows.add(livingBatterySocRow);
            }
            if (sensorValues.hasValue("LIVING_BATTERY_VOLTAGE")) {
                livingBatteryVoltageRow = new ValueGroup(createRowView(), getString(R.string.card_battery_voltage_title), "LIVING_BATTERY_VOLTAGE", false);
                livingBatteryVoltageRow.setImageDrawable(null);
                livingBatteryVoltageRow.setResourceFormatter(R.string.formatter_volts);
                livingBatteryVoltageRow.setSeparator(false);
                livingBatteryVoltageRow.resetMarginBottom();
                livingBatteryVoltageRow.setTextSize(14f);
                livingBatteryVoltageRow.setMotorhome(machHandler);
                livingBatteryVoltageRow.onConfigChanged(sensorValues);
                rows.add(livingBatteryVoltageRow);
            }
            if (sensorValues.hasValue("LIVING_BATTERY_CURRENT")) {
                livingBatteryCurrentRow = new ValueGroup(createRowView(), getString(R.string.card_battery_current_title), "LIVING_BATTERY_CURRENT", false);
                livingBatteryCurrentRow.setImageDrawable(null);
                livingBatteryCurrentRow.setResourceFormatter(R.string.formatter_amperes);
                livingBatteryCurrentRow.setSeparator(false);
                livingBatteryCurrentRow.resetMarginBottom();
                livingBatteryCurrentRow.setTextSize(14f);
                livingBatteryCurrentRow.setMotorhome(machHandler);
                livingBatteryCurrentRow.onConfigChanged(sensorValues);
                rows.add(livingBatteryCurrentRow);
            }
            // The SOH row is built whenever the config has the key; updateLivingSohVisibility may
            // still hide it later.
            if (sensorValues.hasValue("LIVING_BATTERY_SOH")) {
                livingBatterySohRow = new ValueGroup(createRowView(), getString(R.string.card_battery_soh_title), "LIVING_BATTERY_SOH", false);
                livingBatterySohRow.setImageDrawable(null);
                livingBatterySohRow.setResourceFormatter(R.string.formatter_percentage);
                livingBatterySohRow.setSeparator(false);
                livingBatterySohRow.setTextSize(14f);
                livingBatterySohRow.setMotorhome(machHandler);
                livingBatterySohRow.onConfigChanged(sensorValues);
                rows.add(livingBatterySohRow);
            }
            // In basic mode it is built hidden; otherwise the SOH row's margin is reset. It is
            // listed in rows either way, and updateMainsState writes its value.
            if (sensorValues.hasValue("LIVING_BATTERY_SOC_P")) {
                livingBatterySocPredictionRow = new ValueGroup(createRowView(), getString(R.string.card_battery_soc_prediction), "LIVING_BATTERY_SOC_P", false);
                if (basicMode) {
                    livingBatterySocPredictionRow.setVisible(false);
                } else {
                    if (livingBatterySohRow != null) {
                        livingBatterySohRow.resetMarginBottom();
                    }
                    livingBatterySocPredictionRow.setImageDrawable(null);
                    livingBatterySocPredictionRow.setSeparator(false);
                    livingBatterySocPredictionRow.setTextSize(14f);
                    livingBatterySocPredictionRow.setMotorhome(machHandler);
                }
                livingBatterySocPredictionRow.setMotorhome(machHandler);
                livingBatterySocPredictionRow.onConfigChanged(sensorValues);
                rows.add(livingBatterySocPredictionRow);
            }
            // The solar, mains and engine rows are kept only in rows, not in fields, so they
            // change only through dispatchDataUpdate.
            if (sensorValues.hasValue("SOLAR_PANEL_POWER_STATE")) {
                View view = createRowView();
                ValueGroup stateRow = new ValueGroup(view, getString(R.string.solar_panel), "SOLAR_PANEL_POWER_STATE", false);
                stateRow.setImageDrawable(R.attr.icon_solar_cell);
                stateRow.resetMarginBottom();
                stateRow.setMotorhome(machHandler);
                stateRow.onConfigChanged(sensorValues);
                stateRow.applySemiBold();
                rows.add(stateRow);
            }
            if (sensorValues.hasValue("SOLAR_PANEL_POWER")) {
                ValueGroup powerRow = new ValueGroup(createRowView(), getString(R.string.card_battery_power_title), "SOLAR_PANEL_POWER", false);
                powerRow.setResourceFormatter(R.string.formatter_watts_precise);
                powerRow.setImageDrawable(null);
                powerRow.setSeparator(false);
                powerRow.setTextSize(14f);
                powerRow.setMotorhome(machHandler);
                powerRow.onConfigChanged(sensorValues);
                powerRow.resetMarginBottom();
                rows.add(powerRow);
            }
            if (sensorValues.hasValue("SOLAR_PANEL_CURRENT")) {
                ValueGroup currentRow = new ValueGroup(createRowView(), getString(R.string.card_battery_current_title), "SOLAR_PANEL_CURRENT", false);
                currentRow.setImageDrawable(null);
                currentRow.setResourceFormatter(R.string.formatter_amperes_precise);
                currentRow.setSeparator(false);
                currentRow.resetMarginBottom();
                currentRow.setTextSize(14f);
                currentRow.setMotorhome(machHandler);
                currentRow.onConfigChanged(sensorValues);
                rows.add(currentRow);
            }
            if (sensorValues.hasValue("SOLAR_PANEL_CHARGING_PHASE")) {
                ValueGroup phaseRow = new ValueGroup(createRowView(), getString(R.string.charging_phase), "SOLAR_PANEL_CHARGING_PHASE", false);
                phaseRow.setImageDrawable(null);
                phaseRow.setSeparator(false);
                phaseRow.resetMarginBottom();
                phaseRow.setTextSize(14f);
                phaseRow.setMotorhome(machHandler);
                phaseRow.onConfigChanged(sensorValues);
                rows.add(phaseRow);
            }
            if (sensorValues.hasValue("SOLAR_PANEL_REDUCED_POWER_STATE")) {
                ValueGroup reducedRow = new ValueGroup(createRowView(), getString(R.string.reduced_power_state), "SOLAR_PANEL_REDUCED_POWER_STATE", false);
                reducedRow.setImageDrawable(null);
                reducedRow.setSeparator(false);
                reducedRow.setTextSize(14f);
                reducedRow.setMotorhome(machHandler);
                reducedRow.onConfigChanged(sensorValues);
                rows.add(reducedRow);
            }
            if (sensorValues.hasValue("MAINS_SUPPLY_VALUE")) {
                final ValueGroup mainsRow = new ValueGroup(createRowView(), getString(R.string.card_energy_mains_title), "MAINS_SUPPLY_VALUE", !basicMode);
                mainsRow.setImageDrawable(R.attr.icon_mains_supply);
                mainsRow.setMotorhome(machHandler);
                mainsRow.onConfigChanged(sensorValues);
                mainsRow.applySemiBold();
                rows.add(mainsRow);
            }
            // The vehicle type comes from the config stored at the top of this call, so it is
            // never null here.
            final AppConstants.VehicleType vehicle = mainRoomUpUpperLevelSensorTypes.getVehicleType();
            final boolean caravan = AppConstants.VehicleType.CARAVAN == vehicle;
            // Caravans have no engine relay row
            if (sensorValues.hasValue("ENGINE_RELAY_VALUE") && !caravan) {
                final ValueGroup engineRow = new ValueGroup(createRowView(), getString(R.string.card_battery_engine_title), "ENGINE_RELAY_VALUE", !basicMode);
                engineRow.setImageDrawable(R.attr.icon_engine_relay);
                engineRow.applyChartTimestamp(true);
                engineRow.setMotorhome(machHandler);
                engineRow.onConfigChanged(sensorValues);
                engineRow.applySemiBold();
                rows.add(engineRow);
            }
        }

        // Runs on every configuration call, not just the first. Outside basic mode, a gas
        // prediction row gets the inherited defaultMargin when the config has no registered key
        // for that sensor.
        if (!basicMode) {
            if (!sensorValues.hasValue("REGISTERED_GAS_SENSOR") && gasBottleLevelPredictionRow != null) {
                gasBottleLevelPredictionRow.setMarginBottom(defaultMargin);
            }
            if (!sensorValues.hasValue("REGISTERED_GAS_SENSOR_BACKUP") && gasBottleLevelBackupPredictionRow != null) {
                gasBottleLevelBackupPredictionRow.setMarginBottom(defaultMargin);
            }
        } else {
            // Basic mode hides all three prediction rows again. It then gives ROW_MARGIN to the
            // last living detail row present: SOH if configured, else current, else voltage.
            // Example: a config with voltage and current but no SOH puts the margin on the current
            // row.
            ValueGroup.applyVisible(livingBatterySocPredictionRow, false);
            ValueGroup.applyVisible(gasBottleLevelPredictionRow, false);
            ValueGroup.applyVisible(gasBottleLevelBackupPredictionRow, false);
            if (!sensorValues.hasValue("LIVING_BATTERY_SOH")
                    && !sensorValues.hasValue("LIVING_BATTERY_CURRENT")
                    && livingBatteryVoltageRow != null) {
                livingBatteryVoltageRow.setMarginBottom(ROW_MARGIN);
            } else if (!sensorValues.hasValue("LIVING_BATTERY_SOH")
                    && livingBatteryCurrentRow != null) {
                livingBatteryCurrentRow.setMarginBottom(ROW_MARGIN);
            } else if (livingBatterySohRow != null) {
                livingBatterySohRow.setMarginBottom(ROW_MARGIN);
            }
        }
        // Same chain for the car block in every mode. Example: only CAR_BATTERY_VOLTAGE configured
        // puts the margin on the voltage row; with SOH configured it goes on the SOH row.
        if (!sensorValues.hasValue("CAR_BATTERY_SOH")
                && !sensorValues.hasValue("CAR_BATTERY_CURRENT")
                && carBatteryVoltageRow != null) {
            carBatteryVoltageRow.setMarginBottom(ROW_MARGIN);
        } else if (!sensorValues.hasValue("CAR_BATTERY_SOH")
                && carBatteryCurrentRow != null) {
            carBatteryCurrentRow.setMarginBottom(ROW_MARGIN);
        } else if (carBatterySohRow != null) {
            carBatterySohRow.setMarginBottom(ROW_MARGIN);
        }
    }

    private ValueGroup gasBottleLevelHeightRow;
    private ValueGroup productVersionRow;
    private ValueGroup manufacturerModeRow;
    private ValueGroup gasSensorTypeRow;
    private ValueGroup gasSensorMeasurementQualityRow;
    private ValueGroup gasBottleLevelBackupRow;
    private ValueGroup gasBottleHeightBackupRow;
    private ValueGroup gasBottleLevelBackupPredictionRow;
    private ValueGroup gasBottleWeightBackupRow;
    private ValueGroup gasSensorUpdateTimeBackupRow;
    private ValueGroup gasSensorBatteryLevelBackupRow;
    private ValueGroup gasBottleLevelHeightBackupRow;
    private ValueGroup productVersionBackupRow;
    private ValueGroup manufacturerModeBackupRow;
    private ValueGroup gasSensorTypeBackupRow;
    private ValueGroup gasSensorMeasurementQualityBackupRow;
    private ValueGroup carBatterySocRow;
    private ValueGroup carBatteryVoltageRow;
    private ValueGroup carBatteryCurrentRow;
    private ValueGroup carBatterySohRow;
    private ValueGroup livingBatterySocRow;
    private ValueGroup livingBatteryVoltageRow;
    private ValueGroup livingBatteryCurrentRow;
    private ValueGroup livingBatterySohRow;
    private ValueGroup livingBatterySocPredictionRow;
    /**
     * Created in onCreateView and fed every state and config update.
     */
    private UpperBarIconsPresenter mainCardsManager;
    private ValueGroup gasBottleLevelRow;
    private ValueGroup gasBottleHeightRow;
    private ValueGroup gasBottleLevelPredictionRow;
    private ValueGroup gasBottleWeightRow;
    private ValueGroup gasSensorBatteryLevelRow;
    private ValueGroup gasSensorUpdateTimeRow;

    /**
     * Cached living readings, one pair per quantity for the main and additional sensor. They are
     * written only by the update methods, which store null for a sensor whose working flag is
     * false, and they are read back when updateLivingBatteryState posts.
     */
    private Double livingCurrent = null;
    private Double additionalLivingCurrent = null;
    private Double livingVoltage = null;
    private Double additionalLivingVoltage = null;
    private Integer livingSoc = null;
    private Integer additionalLivingSoc = null;
    private Integer livingSoh = null;
    private Integer additionalLivingSoh = null;
    /**
     * Refreshed on each configuration. While false, the SOH or current update methods return after
     * posting the row's visibility.
     */
    private boolean livingSohSupported = false;
    private boolean livingCurrentSupported = false;
    /**
     * Set during one state update and cleared at its end.
     */
    private boolean carBatteryChanged = false;
    private boolean livingBatteryChanged = false;
    /**
     * Start as true, so values are shown until a working key reports otherwise.
     */
    private final AtomicBoolean carBatteryWorking = new AtomicBoolean(true);
    private final AtomicBoolean livingBatteryWorking = new AtomicBoolean(true);
    private final AtomicBoolean additionalLivingBatteryWorking = new AtomicBoolean(true);
    /**
     * The main SOC starts as supported and the additional one as not, until the first
     * configuration sets both from the config keys.
     */
    private final AtomicBoolean livingSocSupported = new AtomicBoolean(true);
    private final AtomicBoolean additionalLivingSocSupported = new AtomicBoolean(false);
    /**
     * Follow the last registered string seen for each sensor; they are false until one arrives.
     */
    private boolean registeredGasSensor = false;
    private boolean registeredGasSensorBackup = false;
    /**
     * Every key received so far, with the newest value winning. onDestroyView leaves this map
     * untouched, so a rebuilt view still binds the old values.
     */
    private final Map<String, PropertyValue> latestSensorValues = new HashMap<>();

    /**
     * Last configuration; null until the first onConfigChanged, which guards the checks in
     * setSensorRowsVisibility.
     */
    private MachineData mainRoomUpUpperLevelSensorTypes = null;
    private boolean basicMode = false;
    /**
     * Inputs to updateMainsState, kept across calls because each key may arrive in a different
     * update.
     */
    private boolean mainsSupplyOn = false;
    private int livingBatterySocValue = 0;
    private Long livingBatteryTimeRemaining = null;

    /**
     * Each of the three inputs changes only when its key arrives, and then the prediction row is
     * rewritten every time. Example: mains ON with SOC 97 clears the prediction; SOC 95, or mains
     * off, shows the last stored remaining time.
     */
    private void updateMainsState(Map<String, PropertyValue> values) {
        if (values.containsKey("MAINS_SUPPLY_VALUE")) {
            // Compares the status with ON by identity; any other status counts as off.
            mainsSupplyOn = values.get("MAINS_SUPPLY_VALUE").asEnumStatus() == DeviceStateValue.ON;
        }
        if (values.containsKey("LIVING_BATTERY_SOC")) {
            livingBatterySocValue = values.get("LIVING_BATTERY_SOC").asInteger();
        }
        if (values.containsKey("LIVING_BATTERY_SOC_P")) {
            livingBatteryTimeRemaining = values.get("LIVING_BATTERY_SOC_P").asLong();
        }
        // No time prediction while charging from mains with an almost full battery
        if (mainsSupplyOn && livingBatterySocValue > 95) {
            setTimeRemaining(null, livingBatterySocPredictionRow);
        } else {
            setTimeRemaining(livingBatteryTimeRemaining, livingBatterySocPredictionRow);
        }
    }

    /**
     * Thresholds: 0 to 25 is low, 26 to 75 medium, above 75 high. Example: 25 gives low, 26
     * medium, 76 high. Returns null when the activity is null or finishing, and callers then leave
     * the row unchanged.
     */
    private String batteryLevelText(int percentage) {
        final FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            if (percentage <= 25) {
                return activity.getString(R.string.battery_low);
            }
            if (percentage <= 75) {
                return activity.getString(R.string.battery_medium);
            }
            return activity.getString(R.string.battery_high);
        }
        return null;
    }

    /**
     * Formats the time with valueFormatter, null included, and stores an empty result as a
     * PropertyValue wrapping null. For a null row, only the formatting runs. valueFormatter must
     * be set, so this needs onCreateView first.
     */
    private void setTimeRemaining(Long time, ValueGroup row) {
        final String result;
        final String formatted = valueFormatter.format(null, new PropertyValue(time));
        if (!formatted.isEmpty()) {
            result = formatted;
        } else {
            result = null;
        }
        if (row != null) {
            row.setValue(new PropertyValue(result));
        }
    }
}
