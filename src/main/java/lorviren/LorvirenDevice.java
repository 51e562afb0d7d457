/*
 * Polls two LIN info frames per cycle and publishes battery, tank, switch and temperature values
 * through the base class's updateIntegers and updateValues. Options from the bus config decide
 * which sensors are read and seed lastValues. getDeviceConfig probes the hardware to produce those
 * same option keys and adds the version strings. One failure counter, shared by both frames, is
 * reset by any good frame. From the fifth failure on, markValuesUnavailable zeroes the switch
 * states and sensor-working flags. Battery voltages are republished only after they move by at
 * least 0.15 V.
 */
package lorviren;

import app.protocol.LinFrame;

import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import java.util.HashMap;
import java.util.Map;

import codec.BatteryMath;
import codec.BitUtils;
import app.config.ValueConfigs;
import app.config.ValueConfigs.ValueId;
import app.device4.AbstractDevice;
import app.device4.BusType;
import config.ConfigMap;
import app.devicestore.DeviceStoreFactory;
import logging3.LoggerFactory;
import transport.UartCommunicator;
import value.Value;

public class LorvirenDevice extends AbstractLorvirenDevice {
    /**
     * These four presence flags default to true and are overwritten only when the bus config holds
     * the matching key. A false flag stops that sensor from being read at all.
     */
    private boolean livingTempSensorPresent = true;
    private boolean outsideTempSensorPresent = true;
    private boolean carBatteryVoltagePresent = true;
    private boolean livingBatteryVoltagePresent = true;
    /**
     * -1.0 guarantees that the first reading is published, since decoded voltages are never
     * negative: 0.0 already differs by 1.0.
     */
    private double livingBatteryVoltage = -1.0;
    private double carBatteryVoltage = -1.0;
    /**
     * Counts failures since the last frame with a valid checksum. Either poll frame can increase
     * or reset it.
     */
    private int pollFailures = 0;

    /**
     * These copies are kept because the superclass's bus and communicator fields are private.
     */
    private final BusType lin;
    private final UartCommunicator transport;

    /**
     * Config keys have the form "contains_" plus the channel name, and their values are cast to
     * Boolean, so a value of another type throws ClassCastException. lastValues is seeded directly
     * so that the first read-back and getValue calls find entries: switches start at 0 and the
     * sensor flags mirror the presence options.
     */
    public LorvirenDevice(
            UartCommunicator transport, BusType lin, ConfigMap devicesContainedOnBusConfig,
            ConfigMap deviceConfig, DeviceStoreFactory deviceStoreFactory, LoggerFactory loggingFactory,
            Long pollIntervalMs) {
        super(transport, lin, deviceConfig, deviceStoreFactory, loggingFactory);
        super.setPollInterval(pollIntervalMs);
        this.transport = transport;
        this.lin = lin;

        if (devicesContainedOnBusConfig.containsKey("contains_LIVING_MEASURED_TEMPERATURE")) {
            livingTempSensorPresent =
                    (Boolean) devicesContainedOnBusConfig.get("contains_LIVING_MEASURED_TEMPERATURE");
        }
        if (devicesContainedOnBusConfig.containsKey("contains_OUTSIDE_MEASURED_TEMPERATURE")) {
            outsideTempSensorPresent =
                    (Boolean) devicesContainedOnBusConfig.get("contains_OUTSIDE_MEASURED_TEMPERATURE");
        }
        if (devicesContainedOnBusConfig.containsKey("contains_LIVING_BATTERY_VOLTAGE")) {
            livingBatteryVoltagePresent =
                    (Boolean) devicesContainedOnBusConfig.get("contains_LIVING_BATTERY_VOLTAGE");
        }
        if (devicesContainedOnBusConfig.containsKey("contains_CAR_BATTERY_VOLTAGE")) {
            carBatteryVoltagePresent =
                    (Boolean) devicesContainedOnBusConfig.get("contains_CAR_BATTERY_VOLTAGE");
        }
        lastValues.put(ValueId.MAINS_SUPPLY_VALUE, 0);
        lastValues.put(ValueId.PANEL_VALUE, 0);
        lastValues.put(ValueId.WATER_PUMP_VALUE, 0);
        lastValues.put(ValueId.OUTSIDE_TEMP_SENSOR_WORKING, outsideTempSensorPresent ? 1 : 0);
        lastValues.put(ValueId.INSIDE_TEMP_SENSOR_WORKING, livingTempSensorPresent ? 1 : 0);
        lastValues.put(ValueId.CAR_BATTERY_INSTALLED, carBatteryVoltagePresent ? 1 : 0);
        lastValues.put(ValueId.LIVING_BATTERY_INSTALLED, livingBatteryVoltagePresent ? 1 : 0);
    }

    /**
     * Does nothing for counts below 5. Each failing call from then on repeats the zeroing. Only
     * the flags of configured sensors are zeroed, while temperatures, levels and voltages keep
     * their last values.
     */
    private void markValuesUnavailable(int failCount) {
        if (failCount >= 5) {
            Map<ValueId, Integer> values = new HashMap<>();
            if (livingTempSensorPresent) {
                values.put(ValueId.INSIDE_TEMP_SENSOR_WORKING, 0);
            }
            if (outsideTempSensorPresent) {
                values.put(ValueId.OUTSIDE_TEMP_SENSOR_WORKING, 0);
            }
            values.put(ValueId.PANEL_VALUE, 0);
            values.put(ValueId.MAINS_SUPPLY_VALUE, 0);
            values.put(ValueId.WATER_PUMP_VALUE, 0);
            updateIntegers(values);
        }
    }

    /**
     * Keys are only ever added with false, which matches the constructor treating a missing key as
     * present. The output can therefore be fed back in as the bus config.
     */
    @Override
    public ConfigMap getDeviceConfig() {
        ConfigMap deviceConfigMap = new ConfigMap();

        deviceConfigMap.put("lin", BusType.toNumber(lin));

        // An attempt ends the loop whenever no exception is thrown, even if the checksum fails, so
        // only exceptions lead to the second try. A bad checksum leaves the keys absent, which
        // means present.
        for (int i = 0; i < 2; ++i) {
            try {
                // test if battery voltages are present
                LinFrame battery1Request = new LinFrame(lin, (byte) 0x3B);
                byte[] response = transport.sendInfoFrame(battery1Request);
                if (BitUtils.verifyChecksum(response, true)) {
                    if (!isLivingBatteryInstalled(response)) {
                        deviceConfigMap.put("contains_" + ValueId.LIVING_BATTERY_VOLTAGE, false);
                        deviceConfigMap.put("contains_" + ValueId.LIVING_BATTERY_SOC, false);
                    }
                    if (!isCarBatteryInstalled(response)) {
                        deviceConfigMap.put("contains_" + ValueId.CAR_BATTERY_VOLTAGE, false);
                        deviceConfigMap.put("contains_" + ValueId.CAR_BATTERY_SOC, false);
                    }
                }
                break;
            } catch (Throwable t) {
                logger.error("Error extracting device config from Lorviren EBL.", t);
            }
        }

        // The same retry rule applies here, on the frame that carries the temperature bytes.
        for (int i = 0; i < 2; ++i) {
            try {
                // test if temperature sensors are present
                LinFrame deviceConfigRequest = new LinFrame(lin, (byte) 0x04);
                byte[] response = transport.sendInfoFrame(deviceConfigRequest);
                if (BitUtils.verifyChecksum(response, true)) {
                    if (!isOutsideTemperatureConnected(response)) {
                        deviceConfigMap.put("contains_" + ValueId.OUTSIDE_MEASURED_TEMPERATURE, false);
                    }
                    if (!isLivingTemperatureConnected(response)) {
                        deviceConfigMap.put("contains_" + ValueId.LIVING_MEASURED_TEMPERATURE, false);
                    }
                }
                break;
            } catch (Throwable t) {
                logger.error("Error extracting device config from Lorviren EBL.", t);
            }
        }
        // getDeviceVersion throws when there is no valid reply, which triggers one retry. After a
        // success the version is cached, so later calls cost no bus traffic.
        for (int i = 0; i < 2; ++i) {
            try {
                // send diagnostic request to get electroblock device version
                deviceConfigMap.put("deviceVersion", getDeviceVersion());
                break;
            } catch (Throwable t) {
                logger.errorArgs("Error extracting Lorviren EBL version.");
            }
        }
        // A null result comes from communication errors and ends the loop without a key. Only a
        // thrown DeviceException, from a reply of the wrong shape, leads to the retry.
        for (int i = 0; i < 2; ++i) {
            try {
                // send diagnostic request to get firmware version
                String firmwareVersion = getFirmwareVersion();
                if (firmwareVersion != null) {
                    deviceConfigMap.put("firmwareVersion", firmwareVersion);
                }
                break;
            } catch (Throwable t) {
                logger.errorArgs("Error extracting Lorviren EBL firmware version.");
            }
        }
        return deviceConfigMap;
    }

    /**
     * An attempt succeeds only if the checksum is valid and getDeviceVersion does not throw. Once
     * the version is cached, only the checksum matters. All errors are swallowed silently and the
     * next attempt is made.
     */
    @Override
    public boolean isConnected2() {
        for (int i = 0; i < 2; ++i) {
            try {
                LinFrame request = new LinFrame(lin, (byte) 0x3B);
                byte[] response = transport.sendInfoFrame(request);
                if (BitUtils.verifyChecksum(response, true)) {
                    // also check if we have a valid device version, else the device is not really responding
                    getDeviceVersion();
                    return true;
                }
            } catch (Throwable t) {
            }
        }
        return false;
    }

    /**
     * Categorical values are turned into their category index; other values pass through as
     * numbers. Either way setValue accepts only PANEL_VALUE.
     */
    @Override
    public boolean writeValue(ValueId valueId, Value<?> value) {
        validateValue(valueId, value);
        ConfigMap config = getConfig(valueId);
        if (ValueConfigs.getValueType(config) == ValueConfigs.ValueType.CATEGORICAL) {
            return setValue(valueId, AbstractDevice.categoryIndexOf(value.asString(), config));
        } else {
            return setValue(valueId, (Number) value.getValue());
        }
    }

    /**
     * The reverse of writeValue: the cached number is mapped back to a category id for categorical
     * channels.
     */
    @Override
    public Value<?> getValue(ValueId valueId) {
        checkValueId(valueId);
        Number intValue = getCachedValue(valueId);
        ConfigMap config = getConfig(valueId);
        if (ValueConfigs.getValueType(config) == ValueConfigs.ValueType.CATEGORICAL) {
            String categoryId = AbstractDevice.categoryIdAt(intValue.intValue(), config);
            return new Value<>(categoryId);
        } else {
            return new Value<>(intValue);
        }
    }

    /**
     * Both frames are read inside one try. An exception on either frame therefore skips both map
     * updates, including data already decoded from the first frame.
     */
    @Override
    protected void readValues() {
        try {
            LinFrame request = new LinFrame(lin, (byte) 0x3B);
            byte[] response = transport.sendInfoFrame(request);
            Map<ValueId, Integer> integerValues = new HashMap<>();
            Map<ValueId, Value<?>> values = new HashMap<>();
            if (BitUtils.verifyChecksum(response, true)) {
                if (carBatteryVoltagePresent) {
                    boolean installed = isCarBatteryInstalled(response);
                    integerValues.put(ValueId.CAR_BATTERY_INSTALLED, installed ? 1 : 0);
                    if (installed) {
                        double voltage = parseCarBatteryVoltage(response);
                        // For example, a last published 12.6 V and a new 12.7 V differ by less
                        // than 0.15, so nothing is published. 12.8 V would be published. The state
                        // of charge is only recomputed together with a published voltage.
                        if (Math.abs(carBatteryVoltage - voltage) >= 0.15) {
                            carBatteryVoltage = voltage;
                            values.put(ValueId.CAR_BATTERY_VOLTAGE, new Value<>(voltage));
                            int soc = BatteryMath.voltageToPercent(voltage);
                            values.put(ValueId.CAR_BATTERY_SOC, new Value<>(soc));
                        }
                    }
                }

                if (livingBatteryVoltagePresent) {
                    boolean installed = isLivingBatteryInstalled(response);
                    integerValues.put(ValueId.LIVING_BATTERY_INSTALLED, installed ? 1 : 0);
                    if (installed) {
                        double voltage = parseLivingBatteryVoltage(response);
                        if (Math.abs(livingBatteryVoltage - voltage) >= 0.15) {
                            livingBatteryVoltage = voltage;
                            values.put(ValueId.LIVING_BATTERY_VOLTAGE, new Value<>(voltage));
                            int soc = BatteryMath.voltageToPercent(livingBatteryVoltage);
                            values.put(ValueId.LIVING_BATTERY_SOC, new Value<>(soc));
                        }
                    }
                }

                // Tank levels are published on every good frame, with no change threshold.
                int freshWaterLevel = parseFreshWaterLevel(response);
                values.put(ValueId.FRESH_WATER_LEVEL, new Value<>(freshWaterLevel));

                int wasteWaterLevel = parseWasteWaterLevel(response);
                values.put(ValueId.WASTE_WATER_LEVEL, new Value<>(wasteWaterLevel));

                int panelOn = isPanelOn(response);
                integerValues.put(ValueId.PANEL_VALUE, panelOn);

                int mainsSupplyOn = isMainsSupplyOn(response);
                integerValues.put(ValueId.MAINS_SUPPLY_VALUE, mainsSupplyOn);

                int waterPumpOn = isWaterPumpOn(response);
                integerValues.put(ValueId.WATER_PUMP_VALUE, waterPumpOn);

                // reset the failure counter after a successful response
                pollFailures = 0;
            } else {
                // response was not isOk
                ++pollFailures;
                // A bad checksum counts as a failure just like an exception does, but the second
                // frame is still requested.
                markValuesUnavailable(pollFailures);
            }

            // This frame is sent whatever the result of the first frame, and it reuses the same
            // counter.
            request = new LinFrame(lin, (byte) 0x04);
            response = transport.sendInfoFrame(request);
            if (BitUtils.verifyChecksum(response, true)) {
                if (livingTempSensorPresent) { // if sensor not present don't even try to read the config value
                    boolean livingTemperatureSensorWorking = isLivingTemperatureConnected(response);
                    integerValues.put(ValueId.INSIDE_TEMP_SENSOR_WORKING, livingTemperatureSensorWorking ? 1 : 0);
                    if (livingTemperatureSensorWorking) {
                        int temperature = parseLivingTemperature(response);
                        // Readings outside -40 to 100 are dropped, so the previously published
                        // temperature stays. The sensor-working flag above is still published.
                        if (temperature >= -40 && temperature <= 100) {
                            values.put(ValueId.LIVING_MEASURED_TEMPERATURE, new Value<>(temperature));
                        }
                    }
                }

                if (outsideTempSensorPresent) { // if sensor not present don't even try to read the config value
                    boolean outsideTemperatureSensorWorking = isOutsideTemperatureConnected(response);
                    integerValues.put(ValueId.OUTSIDE_TEMP_SENSOR_WORKING, outsideTemperatureSensorWorking ? 1 : 0);
                    if (outsideTemperatureSensorWorking) {
                        int temperature = parseOutsideTemperature(response);
                        if (temperature >= -40 && temperature <= 100) {
                            values.put(ValueId.OUTSIDE_MEASURED_TEMPERATURE, new Value<>(temperature));
                        }
                    }
                }
                // reset the failure counter after a successful response
                pollFailures = 0;
            } else {
                // response was not isOk
                ++pollFailures;
                markValuesUnavailable(pollFailures);
            }
            // Integers are published before values. If both checksums failed, both maps are empty,
            // and any zeroing has already been done by markValuesUnavailable.
            updateIntegers(integerValues);
            updateValues(values);
        } catch (RequestFailedException | MalformedMessageException | DeviceTimedoutException e) {
            ++pollFailures;
            logger.warn("Error polling values from Lorviren EBL.", e.getMessage());
            markValuesUnavailable(pollFailures);
        } catch (UartCommunicatorBlockedException e) {
            logger.warn("Error communicating with Lorviren EBL, because UART is blocked.");
        } catch (Throwable t) {
            logger.warn("Error while polling Lorviren EBL values.", t.getMessage());
        }
    }

}
