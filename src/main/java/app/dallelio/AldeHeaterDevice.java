/*
 * Polls an Alde heater over LIN: readValues sends one info frame request, checks the reply's
 * checksum and decodes it into an integer map and a Value map, which it passes to updateIntegers
 * and updateValues. The constructor fixes which sensors and heaters are decoded, using contains_
 * flags in the device config; getDeviceConfig writes these flags as false for features the heater
 * reports missing. readValues and handleRepeatedFailures share a count of consecutive failed
 * polls. From the tenth failure on, each further failure publishes reset values and raises a
 * notification, and the next good reply resets the count and clears the notification.
 */
package app.dallelio;

import app.protocol.LinFrame;

import app.device4.BusType;

import codec.BitUtils;

import config.ConfigMap;

import app.devicestore.DeviceStoreFactory;

import logging3.LoggerFactory;

import app.log.Severity;

import app.config.ValueConfigs;

import transport.UartCommunicator;

import value.Value;

import codec.RetryPolicy;

import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import java.util.HashMap;

/**
 * Common device logic for Alde heaters read over LIN bus.
 */
public abstract class AldeHeaterDevice extends AbstractAldeHeater {

    /**
     * readValues and getDeviceConfig use these directly to build the info frame request and send
     * it.
     */
    private final BusType connection;
    private final UartCommunicator communicator;
    /**
     * Counts consecutive failed polls. It rises on a bad checksum or on a request, format or
     * timeout error, and each good reply resets it to 0. A blocked UART or any other error leaves
     * it unchanged.
     */
    private int wrongResponseCount = 0;
    /**
     * Feature flags, each true unless the device config says otherwise. They are set only in the
     * constructor and decide which sensors and heaters readValues decodes and
     * handleRepeatedFailures resets.
     */
    private boolean hasInsideTempSensor = true;
    private boolean hasBedTempSensor = true;
    private boolean hasOutsideTempSensor = true;
    private boolean hasAutomaticClimateControl = true;
    private boolean hasBedHeater = true;
    private boolean hasAirHeater = true;

    /**
     * The Alde Heater device is LIN slave that provides information over LIN bus.
     *  @param deviceType the device type
     * @param uartCommunicator provider of UART
     * @param busType          bus at which device listens
     * @param initialConfig    initial configuration of device
     * @param deviceConfig     config of device - most probably generated during detection
     */
    public AldeHeaterDevice(ValueConfigs.DeviceType deviceType, UartCommunicator uartCommunicator, BusType busType, ConfigMap deviceConfig, ConfigMap initialConfig, DeviceStoreFactory deviceStoreFactory, LoggerFactory loggerFactory, Long pollInterval) {
        super(uartCommunicator, busType, deviceType, initialConfig, deviceStoreFactory, loggerFactory);
        super.setPollInterval(pollInterval);
        this.connection = busType;
        this.communicator = uartCommunicator;
        // A flag is overwritten only when its key exists. A non-Boolean value makes the cast throw
        // ClassCastException, and a stored null throws NullPointerException on unboxing. The keys
        // have the form getDeviceConfig writes: contains_ plus a value ID.
        if(deviceConfig.containsKey("contains_LIVING_MEASURED_TEMPERATURE")){
            hasInsideTempSensor = (Boolean)deviceConfig.get("contains_LIVING_MEASURED_TEMPERATURE");
        }
        if(deviceConfig.containsKey("contains_ACTUAL_TEMPERATURE_BED_SENSOR")){
            hasBedTempSensor = (Boolean)deviceConfig.get("contains_ACTUAL_TEMPERATURE_BED_SENSOR");
        }
        if(deviceConfig.containsKey("contains_OUTSIDE_MEASURED_TEMPERATURE")){
            hasOutsideTempSensor = (Boolean)deviceConfig.get("contains_OUTSIDE_MEASURED_TEMPERATURE");
        }
        if(deviceConfig.containsKey("contains_AIR_HEATER_TEMPERATURE")){
            hasAirHeater = (Boolean)deviceConfig.get("contains_AIR_HEATER_TEMPERATURE");
        }
        if(deviceConfig.containsKey("contains_WANTED_TEMPERATURE_BED")){
            hasBedHeater = (Boolean)deviceConfig.get("contains_WANTED_TEMPERATURE_BED");
        }
        if(deviceConfig.containsKey("contains_AUTOMATIC_CLIMATE_CONTROL_SETTING")){
            hasAutomaticClimateControl = (Boolean)deviceConfig.get("contains_AUTOMATIC_CLIMATE_CONTROL_SETTING");
        }
        // Seeds the base class's lastValues with the configured flags, so the working states have
        // a value before the first poll. The water heater starts at 0 and becomes 1 only after a
        // reply passes its checksum.
        lastValues.put(ValueConfigs.ValueId.INSIDE_TEMP_SENSOR_WORKING, hasInsideTempSensor ? 1 : 0);
        lastValues.put(ValueConfigs.ValueId.BED_TEMP_SENSOR_WORKING,    hasBedTempSensor ? 1 : 0);
        lastValues.put(ValueConfigs.ValueId.OUTSIDE_TEMP_SENSOR_WORKING, hasOutsideTempSensor ? 1 : 0);
        lastValues.put(ValueConfigs.ValueId.AIR_HEATER_WORKING, hasAirHeater ? 1 : 0);
        lastValues.put(ValueConfigs.ValueId.BED_HEATER_WORKING, hasBedHeater ? 1 : 0);
        lastValues.put(ValueConfigs.ValueId.ACC_WORKING, hasAutomaticClimateControl ? 1 : 0);
        lastValues.put(ValueConfigs.ValueId.WATER_HEATER_WORKING, 0);
    }

    /**
     * Does nothing below 10 failures. At 10, and again on every later failure, it publishes reset
     * values and raises the limit notification.
     */
    private void handleRepeatedFailures(int failureCount) {
        if (failureCount >= 10) {
            HashMap<ValueConfigs.ValueId, Integer> integerHashMap = new HashMap<>();
            HashMap<ValueConfigs.ValueId, Value<?>> map = new HashMap<>();
            integerHashMap.put(ValueConfigs.ValueId.WATER_HEATER_WORKING, 0);
            // Working flags are zeroed only for features the device has; absent features already
            // hold 0 from the constructor.
            if (hasAutomaticClimateControl) integerHashMap.put(ValueConfigs.ValueId.ACC_WORKING, 0);
            if (hasAirHeater) integerHashMap.put(ValueConfigs.ValueId.AIR_HEATER_WORKING, 0);
            if (hasBedHeater) integerHashMap.put(ValueConfigs.ValueId.BED_HEATER_WORKING, 0);
            if (hasBedTempSensor) integerHashMap.put(ValueConfigs.ValueId.BED_TEMP_SENSOR_WORKING, 0);
            if (hasInsideTempSensor) integerHashMap.put(ValueConfigs.ValueId.INSIDE_TEMP_SENSOR_WORKING, 0);
            if (hasOutsideTempSensor) integerHashMap.put(ValueConfigs.ValueId.OUTSIDE_TEMP_SENSOR_WORKING, 0);

            // Unlike the flags, these readings are reset regardless of configuration: measured
            // temperatures go to 0 and the two set temperatures go to 5.
            map.put(ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE, new Value<>(0));
            map.put(ValueConfigs.ValueId.ACTUAL_TEMPERATURE_BED_SENSOR, new Value<>(0));
            map.put(ValueConfigs.ValueId.OUTSIDE_MEASURED_TEMPERATURE, new Value<>(0));
            map.put(ValueConfigs.ValueId.AIR_HEATER_TEMPERATURE, new Value<>(5));
            map.put(ValueConfigs.ValueId.WANTED_TEMPERATURE_BED, new Value<>(5));

            integerHashMap.put(ValueConfigs.ValueId.ENERGY_SOURCE, 0);
            integerHashMap.put(ValueConfigs.ValueId.AUTOMATIC_CLIMATE_CONTROL_SETTING, 0);

            integerHashMap.put(ValueConfigs.ValueId.AIR_HEATER_VALUE, 0);
            integerHashMap.put(ValueConfigs.ValueId.ENERGY_SOURCE_PRIORITY_SETTING, 0);
            integerHashMap.put(ValueConfigs.ValueId.WATER_HEATER_TEMPERATURE, 0);
            integerHashMap.put(ValueConfigs.ValueId.ALDE_PANEL_VALUE, 0);

            updateIntegers(integerHashMap);
            updateValues(map);

            // Passing true raises the notification; readValues passes false after a good reply to
            // clear it.
            publishNotification("aldeHeatersWrongResponsesLimitReached", null, null, true);
        }
    }

    /**
     * Builds the config the constructor reads. It holds the LIN bus number, a false contains_
     * entry for each feature the heater reports missing, and then the version and model.
     */
    @Override
    public ConfigMap getDeviceConfig() {
        ConfigMap result = new ConfigMap();
        result.put("lin", BusType.toNumber(connection));
        // At most two attempts. The loop ends after the first attempt that throws nothing, even if
        // its checksum failed, so a second request is sent only after an exception.
        for (int i = 0; i < 2; ++i) {
            try {
                byte address = (byte) 0b00011011;
                LinFrame request = new LinFrame(connection, address);

                byte[] response = communicator.sendInfoFrame(request);
                if (BitUtils.verifyChecksum(response, true)) {
                    // Only missing features get an entry; for a working feature the constructor
                    // keeps its default of true.
                    if(!isSofaSensorWorking(response)){
                        result.put("contains_" + ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE.toString(), false);
                    }
                    if(!isBedSensorWorking(response)){
                        result.put("contains_" + ValueConfigs.ValueId.ACTUAL_TEMPERATURE_BED_SENSOR.toString(), false);
                    }
                    if(!isOutdoorSensorWorking(response)){
                        result.put("contains_" + ValueConfigs.ValueId.OUTSIDE_MEASURED_TEMPERATURE.toString(), false);
                    }

                    if(!isSofaHeaterInstalled(response)){
                        result.put("contains_" + ValueConfigs.ValueId.AIR_HEATER_TEMPERATURE.toString(), false);
                    }
                    if(!isBedHeaterInstalled(response)){
                        result.put("contains_" + ValueConfigs.ValueId.WANTED_TEMPERATURE_BED.toString(), false);
                    }
                    // The climate control check looks only at the byte at index 8, and a missing
                    // unit marks both its setting and its range as absent.
                    if(!isAcInstalled(response[8])){
                        result.put("contains_" + ValueConfigs.ValueId.AUTOMATIC_CLIMATE_CONTROL_SETTING.toString(), false);
                        result.put("contains_" + ValueConfigs.ValueId.AUTOMATIC_CLIMATE_CONTROL_RANGE.toString(), false);
                    }
                }
                // Runs even when the checksum failed. The model follows detectedType as
                // getHeaterVersion leaves it: 1 gives 3020_HE, 2 gives 3030, 3 gives 3030_Plus,
                // and any other value adds no model key.
                result.put("deviceVersion", getHeaterVersion());
                if (detectedType == 1) {
                    result.put("model", "3020_HE");
                }
                else if (detectedType == 2) {
                    result.put("model", "3030");
                }
                else if(detectedType == 3){
                    result.put("model", "3030_Plus");
                }
                // only retry after an error
                break;
            } catch (Throwable e) {
                // If both attempts throw, the result holds the bus number plus any entries the
                // failing attempts had already added.
                logger.error("Error extracting device config from Alde heaters.", e);
            }
        }
        return result;
    }

    /**
     * One poll. On a valid checksum it decodes each configured feature, then the energy source,
     * priority, panel value, water temperature and severity, and publishes both maps.
     */
    @Override
    protected void readValues() {
        try {
            byte address = (byte) 0b00011011;
            LinFrame request = new LinFrame(connection, address);

            byte[] response = communicator.sendInfoFrame(request);
            if (BitUtils.verifyChecksum(response, true)) {

                HashMap<ValueConfigs.ValueId, Integer> integerHashMap = new HashMap<>();
                HashMap<ValueConfigs.ValueId, Value<?>> map = new HashMap<>();
                integerHashMap.put(ValueConfigs.ValueId.WATER_HEATER_WORKING, 1);

                // Byte 8 of the response feeds the climate control, auto mode, panel, priority and
                // severity decoders.
                byte responseByte = response[8];

                // For a configured sensor the working flag is always published, but its
                // temperature only while the sensor reports working; a failed sensor adds no
                // temperature entry.
                if(hasInsideTempSensor) {
                    boolean sofaWorking = isSofaSensorWorking(response);
                    integerHashMap.put(ValueConfigs.ValueId.INSIDE_TEMP_SENSOR_WORKING, sofaWorking ? 1 : 0);
                    if (sofaWorking) {
                        int insideTemp = getSofaTemperature(response);
                        map.put(ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE, new Value<>(insideTemp));
                    }
                }

                if(hasBedTempSensor) {
                    boolean bedWorking = isBedSensorWorking(response);
                    integerHashMap.put(ValueConfigs.ValueId.BED_TEMP_SENSOR_WORKING, bedWorking ? 1 : 0);
                    if (bedWorking) {
                        int bedTemp = getBedTemperature(response);
                        map.put(ValueConfigs.ValueId.ACTUAL_TEMPERATURE_BED_SENSOR, new Value<>(bedTemp));
                    }
                }

                if(hasOutsideTempSensor) {
                    boolean outdoorWorking = isOutdoorSensorWorking(response);
                    integerHashMap.put(ValueConfigs.ValueId.OUTSIDE_TEMP_SENSOR_WORKING, outdoorWorking ? 1 : 0);
                    if (outdoorWorking) {
                        int outdoorTemp = getOutdoorTemperature(response);
                        map.put(ValueConfigs.ValueId.OUTSIDE_MEASURED_TEMPERATURE, new Value<>(outdoorTemp));
                    }
                }

                // Heaters follow the same pattern: a configured heater always gets its installed
                // flag, and gets its set temperature only when it is installed.
                if (hasAirHeater) {
                    boolean sofaHeaterInstalled = isSofaHeaterInstalled(response);
                    integerHashMap.put(ValueConfigs.ValueId.AIR_HEATER_WORKING, sofaHeaterInstalled ? 1 : 0);
                    if (sofaHeaterInstalled) {
                        int sofaHeaterSetTemperature = getSofaHeaterTemperature(response);
                        map.put(ValueConfigs.ValueId.AIR_HEATER_TEMPERATURE, new Value<>(sofaHeaterSetTemperature));
                        logger.info("Alde heater set temperature (sofa) {}", sofaHeaterSetTemperature);
                    }
                }

                if (hasBedHeater) {
                    boolean bedHeaterInstalled = isBedHeaterInstalled(response);
                    integerHashMap.put(ValueConfigs.ValueId.BED_HEATER_WORKING, bedHeaterInstalled ? 1 : 0);
                    if (bedHeaterInstalled) {
                        int bedHeaterSetTemperature = getBedHeaterTemperature(response);
                        map.put(ValueConfigs.ValueId.WANTED_TEMPERATURE_BED, new Value<>(bedHeaterSetTemperature));
                        logger.info("Alde heater set temperature (bed) {}", bedHeaterSetTemperature);
                    }
                }

                if (hasAutomaticClimateControl) {
                    boolean isAcInstalled = isAcInstalled(responseByte);
                    integerHashMap.put(ValueConfigs.ValueId.ACC_WORKING, isAcInstalled ? 1 : 0);
                }

                // calc the energy source
                int airHeaterOn = isAirHeaterOn(response);
                int errorCode = getHeaterErrorCode(response);

                int energySource;
                // Packs both readings into one number. Off with no error gives 0, and on with no
                // error gives 1. Off with error 2 gives 3, and on (1) with error 2 gives 1 + 2 + 3
                // = 6.
                if (airHeaterOn == 0 && errorCode == 0) {
                    energySource = 0;
                }
                else if (airHeaterOn == 1 && errorCode == 0) {
                    energySource = 1;
                }
                else if (airHeaterOn == 0) {
                    energySource = errorCode + 1;
                }
                else {
                    energySource = airHeaterOn + errorCode + 3;
                }


                // update value
                integerHashMap.put(ValueConfigs.ValueId.ENERGY_SOURCE, energySource);
                logger.info("Air heater energy source {}", energySource);

                int priorityEnergySource = isBurnerActive(response);
                integerHashMap.put(ValueConfigs.ValueId.ENERGY_SOURCE_PRIORITY_SETTING, priorityEnergySource);
                logger.info("Air heater priority energy source {}", priorityEnergySource);

                // update also the gas state
                if (energySource != 0) {
                    // A nonzero energy source is copied into gasState. With source 0, gasState is
                    // 2 when the priority reading is 0 and 1 otherwise.
                    gasState = energySource;
                } else if (priorityEnergySource == 0) {
                    gasState = 2;
                } else {
                    gasState = 1;
                }

                int aldeAutoMode = isHeaterOn(responseByte);
                integerHashMap.put(ValueConfigs.ValueId.AUTOMATIC_CLIMATE_CONTROL_SETTING, aldeAutoMode);

                int aldePanelValue = updatePanelErrors(responseByte);
                integerHashMap.put(ValueConfigs.ValueId.ALDE_PANEL_VALUE, aldePanelValue);

                // The air heater counts as on only when the panel value is 1 and either auto mode
                // is 1 or the energy source is nonzero. For example, panel 1 with auto mode 0 and
                // source 0 gives 0.
                int airHeaterValue = (aldePanelValue == 1 && (aldeAutoMode == 1 || energySource != 0)) ? 1 : 0;
                integerHashMap.put(ValueConfigs.ValueId.AIR_HEATER_VALUE, airHeaterValue);

                // the water temperature is only read while the panel value is 1
                int aldeWaterTemperature = (aldePanelValue == 1) ? getPrioritySetting(responseByte) : 0;
                integerHashMap.put(ValueConfigs.ValueId.WATER_HEATER_TEMPERATURE, aldeWaterTemperature);

                logger.info("Alde heater: is on? {}, energy source {}, priority {}, water set temperature {}, auto mode {}, panel value {}", airHeaterValue, energySource, priorityEnergySource, aldeWaterTemperature, aldeAutoMode, aldePanelValue);

                Severity severity = getSeverity(responseByte);
                integerHashMap.put(ValueConfigs.ValueId.HEATER_NOTIFICATION, severity.getLevel());

                // reset wrong responses count and clear the notification
                wrongResponseCount = 0;
                // The notification is cleared on every good reply, even when none was raised.
                publishNotification("aldeHeatersWrongResponsesLimitReached", null, null, false);

                updateIntegers(integerHashMap);
                updateValues(map);
            } else {
                // A bad checksum counts as a failure but is not logged.
                ++wrongResponseCount;
                handleRepeatedFailures(wrongResponseCount);
            }

        }
        catch (RequestFailedException | MalformedMessageException | DeviceTimedoutException e) {
            ++wrongResponseCount;
            handleRepeatedFailures(wrongResponseCount);
            // The error is counted first. A warning is then logged only for counts that
            // RetryPolicy.isPowerOfTwo accepts, so fewer warnings appear as failures continue.
            if (RetryPolicy.isPowerOfTwo(wrongResponseCount)) {
                logger.warn("Error polling Alde heater values. ", e.getMessage());
            }

        }
        catch (UartCommunicatorBlockedException e) {
            // UART is blocked, only log it
            logger.info("Error polling Alde heater values, because UART is blocked.");
        }
        catch (Throwable e) {
            // Any other error is logged each time but does not count toward the failure limit.
            logger.warn("Error while polling values of Alde heater.", e.getMessage());
        }
    }


}
