/*
 * Captures at construction every argument that EnergyFragment.bindGasSensorRowsFrom takes, so that
 * call can be passed around as a Runnable and made whenever run() is invoked. The binder itself
 * holds no logic; all behaviour lives in the static method it forwards to.
 */
package app.ui.fragments;

import android.app.Activity;

import com.misarex.app.ui.uiviews.valuerows.ValueGroup;

import java.util.Map;

// Runnable that forwards its captured rows and keys to EnergyFragment.bindGasSensorRowsFrom.
public final class DeferredRowBinder implements Runnable {
    /**
     * Passed as the first argument, because the target method is static and takes the fragment
     * explicitly.
     */
    public final EnergyFragment energyFragment;
    public final ValueGroup gasBottleLevelRow;
    /**
     * These flags are copied when the binder is built, so later changes to the caller's own flags
     * do not reach run().
     */
    public final boolean showBottleLevel;
    public final boolean showBottleHeight;
    public final boolean showBottleWeight;
    public final boolean showSensor;
    /**
     * Kept by reference, like the rows. The field cannot be reassigned, but changes to the map's
     * entries made before run() are seen by the binding. Being a raw Map, its key and value types
     * are not checked at compile time.
     */
    public final Map sensorValues;
    public final ValueGroup gasBottleHeightRow;
    public final ValueGroup gasBottleLevelPredictionRow;
    /**
     * Each key is tied to its row only by its position in the argument list, not by any check in
     * this class.
     */
    public final String bottleLevelKey;
    public final ValueGroup gasBottleWeightRow;
    public final String bottleWeightKey;
    public final ValueGroup gasSensorTypeRow;
    public final String sensorTypeKey;
    public final ValueGroup gasSensorMeasurementQualityRow;
    public final String sensorQualityKey;
    public final ValueGroup gasSensorBatteryLevelRow;
    public final String batteryLevelKey;
    public final String backupSensorKey;
    public final ValueGroup gasBottleLevelBackupRow;
    public final boolean hasMainsSupply;
    public final String backupTypeKey;
    public final String backupHeightKey;
    public final Activity activity;
    public final ValueGroup gasSensorUpdateTimeRow;
    public final String updateTimeKey;
    public final ValueGroup gasSensorTypeBackupRow;

    /**
     * The field list, the parameter list and the argument list in run() all follow one order.
     * Adding or removing a value means changing all three together with bindGasSensorRowsFrom.
     */
    public DeferredRowBinder(
            EnergyFragment energyFragment,
            ValueGroup gasBottleLevelRow,
            boolean showBottleLevel,
            boolean showBottleHeight,
            boolean showBottleWeight,
            boolean showSensor,
            Map sensorValues,
            ValueGroup gasBottleHeightRow,
            ValueGroup gasBottleLevelPredictionRow,
            String bottleLevelKey,
            ValueGroup gasBottleWeightRow,
            String bottleWeightKey,
            ValueGroup gasSensorTypeRow,
            String sensorTypeKey,
            ValueGroup gasSensorMeasurementQualityRow,
            String sensorQualityKey,
            ValueGroup gasSensorBatteryLevelRow,
            String batteryLevelKey,
            String backupSensorKey,
            ValueGroup gasBottleLevelBackupRow,
            boolean hasMainsSupply,
            String backupTypeKey,
            String backupHeightKey,
            Activity activity,
            ValueGroup gasSensorUpdateTimeRow,
            String updateTimeKey,
            ValueGroup gasSensorTypeBackupRow
    ) {
        this.energyFragment = energyFragment;
        this.gasBottleLevelRow = gasBottleLevelRow;
        this.showBottleLevel = showBottleLevel;
        this.showBottleHeight = showBottleHeight;
        this.showBottleWeight = showBottleWeight;
        this.showSensor = showSensor;
        this.sensorValues = sensorValues;
        this.gasBottleHeightRow = gasBottleHeightRow;
        this.gasBottleLevelPredictionRow = gasBottleLevelPredictionRow;
        this.bottleLevelKey = bottleLevelKey;
        this.gasBottleWeightRow = gasBottleWeightRow;
        this.bottleWeightKey = bottleWeightKey;
        this.gasSensorTypeRow = gasSensorTypeRow;
        this.sensorTypeKey = sensorTypeKey;
        this.gasSensorMeasurementQualityRow = gasSensorMeasurementQualityRow;
        this.sensorQualityKey = sensorQualityKey;
        this.gasSensorBatteryLevelRow = gasSensorBatteryLevelRow;
        this.batteryLevelKey = batteryLevelKey;
        this.backupSensorKey = backupSensorKey;
        this.gasBottleLevelBackupRow = gasBottleLevelBackupRow;
        this.hasMainsSupply = hasMainsSupply;
        this.backupTypeKey = backupTypeKey;
        this.backupHeightKey = backupHeightKey;
        this.activity = activity;
        this.gasSensorUpdateTimeRow = gasSensorUpdateTimeRow;
        this.updateTimeKey = updateTimeKey;
        this.gasSensorTypeBackupRow = gasSensorTypeBackupRow;
    }

    /**
     * Adds no checks of its own: the binding runs on whatever thread calls run(), with the values
     * exactly as captured.
     */
    @Override
    public final void run() {
        // The arguments must match bindGasSensorRowsFrom's parameter order exactly. Many
        // neighbouring parameters share a type (ValueGroup, String, boolean), so two swapped
        // values would still compile and bind the wrong row or key.
        EnergyFragment.bindGasSensorRowsFrom(
                energyFragment,
                gasBottleLevelRow,
                showBottleLevel,
                showBottleHeight,
                showBottleWeight,
                showSensor,
                sensorValues,
                gasBottleHeightRow,
                gasBottleLevelPredictionRow,
                bottleLevelKey,
                gasBottleWeightRow,
                bottleWeightKey,
                gasSensorTypeRow,
                sensorTypeKey,
                gasSensorMeasurementQualityRow,
                sensorQualityKey,
                gasSensorBatteryLevelRow,
                batteryLevelKey,
                backupSensorKey,
                gasBottleLevelBackupRow,
                hasMainsSupply,
                backupTypeKey,
                backupHeightKey,
                activity,
                gasSensorUpdateTimeRow,
                updateTimeKey,
                gasSensorTypeBackupRow
        );
    }
}
