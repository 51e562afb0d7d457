/*
 * Polls an air-conditioning unit on a LIN bus through a UART connection, and writes settings back
 * through methods of the parent class. Each readValues call sends one info frame, checks its
 * checksum and decodes temperatures, fan mode, mode, the manual flag and error state into an
 * integer map and a value map, which it publishes through updateIntegers and updateValues. Failed
 * polls raise errorCount, and once it reaches five, applyFallbackValues resets the status channels
 * and clears valid, which makes writeValue refuse until a later poll succeeds. The update method
 * receives the mains-supply and automatic-climate-control inputs, which decide whether readValues
 * polls at all and whether it sends a heartbeat.
 */
package app.ixlerix;

import codec.BitUtils;
import codec.RetryPolicy;
import app.config.ValueConfigs;
import app.config.ValueConfigs.ValueId;
import app.config.ValueConfigs.ValueType;
import app.device4.BusType;
import app.devicestore.DeviceStore;
import app.log.Severity;
import notification.NotificationType;
import app.protocol.LinFrame;
import util.Pair;

import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import config.ConfigMap;
import logging3.Logger2;
import logging3.LoggerFactory;
import transport.UartCommunicator;
import value.Value;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Ixlerix Air Conditioning Unit Device Implementation
 */
public class IxlerixAcDevice extends IxlerixAirConditioning {

    /**
     * Channels reported by getChannels: a fixed, unmodifiable set of ten ids. The mains supply and
     * climate control ids are not in it, because they are inputs this device receives, not values
     * it reports.
     */
    private static final Set<ValueId> SUPPORTED_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            ValueId.LIVING_MEASURED_TEMPERATURE, ValueId.AIR_CONDITION_TEMPERATURE, ValueId.AIR_CONDITION_FAN_MODE,
            ValueId.AIR_CONDITION_MODE, ValueId.AIR_CONDITION_FLAG_MANUAL_MODE, ValueId.AIR_CONDITION_VALUE, ValueId.AIR_CONDITIONING_NOTIFICATION,
            ValueId.AC_WORKING, ValueId.INSIDE_TEMP_SENSOR_WORKING, ValueId.AIR_CONDITION_ERROR_VALUE)));

    /**
     * Consecutive failed polls. It is reset to 0 after every frame that passes its checksum, and
     * fallback values apply once it reaches 5.
     */
    private int errorCount;
    /**
     * Cleared when fallback values are applied, and writeValue refuses to write while it is false.
     * A poll with a valid checksum sets it back to true.
     */
    private boolean valid;

    /**
     * Starts true so that polling runs before the first mains-supply update arrives. While false,
     * readValues does not touch the bus.
     */
    private boolean mainsSupplyOn;
    /**
     * Starts false, so a heartbeat is sent whenever the manual flag is read as set, until update
     * reports the setting as "on".
     */
    private boolean climateControlOn;

    private final UartCommunicator connection;
    private final BusType linDevice;

    private final Logger2 logger4;

    public IxlerixAcDevice(final UartCommunicator connection, final BusType linDevice, final ConfigMap deviceConfig, final ConfigMap configMap, final DeviceStore deviceManager, final LoggerFactory loggerFactory, final Long pollingIntervalMs) {
        super(connection, linDevice, deviceConfig, configMap, deviceManager, loggerFactory);

        errorCount = 0;
        valid = true;

        mainsSupplyOn = true;
        climateControlOn = false;

        super.setPollInterval(pollingIntervalMs);

        // Registers the two inputs this device listens to. Their values arrive through update
        // rather than being polled.
        super.addValueId(ValueId.MAINS_SUPPLY_VALUE);
        super.addValueId(ValueId.AUTOMATIC_CLIMATE_CONTROL_SETTING);

        this.connection = connection;
        this.linDevice = linDevice;
        this.logger4 = loggerFactory.getLogger(IxlerixAcDevice.class);

        // Seeds cached values before the first poll. The temperature gets the same constant that
        // fallback and modes below 2 write, and the error text starts empty so getValue can cast
        // it to String.
        lastValues.put(ValueId.AIR_CONDITION_TEMPERATURE, -9007199254740991L);
        lastValues.put(ValueId.AIR_CONDITION_FAN_MODE, 0);
        lastValues.put(ValueId.AIR_CONDITION_MODE, 0);
        lastValues.put(ValueId.AIR_CONDITION_FLAG_MANUAL_MODE, 0);
        lastValues.put(ValueId.AIR_CONDITION_VALUE, 0);
        lastValues.put(ValueId.AIR_CONDITIONING_NOTIFICATION, 0);
        lastValues.put(ValueId.AC_WORKING, 1);
        lastValues.put(ValueId.INSIDE_TEMP_SENSOR_WORKING, 1);
        lastValues.put(ValueId.AIR_CONDITION_ERROR_VALUE, "");
    }

    /**
     * The parameter shadows the field and is only compared with 5. For example, a fourth failed
     * poll passes 4 and nothing changes, while a fifth passes 5 and the channels are reset. The
     * measured temperature, the manual flag and the error text are left as they were.
     */
    private void applyFallbackValues(final int errorCount) {
        if (errorCount >= 5) {

            final Map<ValueId, Value<?>> floatMap = new HashMap<>();
            floatMap.put(ValueId.AIR_CONDITION_TEMPERATURE, new Value<>(-9007199254740991L));
            updateValues(floatMap);

            final Map<ValueId, Integer> intMap = new HashMap<>();
            intMap.put(ValueId.AC_WORKING, 0);
            intMap.put(ValueId.INSIDE_TEMP_SENSOR_WORKING, 0);
            intMap.put(ValueId.AIR_CONDITION_FAN_MODE, 0);
            intMap.put(ValueId.AIR_CONDITION_MODE, 0);
            intMap.put(ValueId.AIR_CONDITION_VALUE, 0);
            intMap.put(ValueId.AIR_CONDITIONING_NOTIFICATION, 0);
            updateIntegers(intMap);

            valid = false;
        }
    }

    @Override
    public ConfigMap getDeviceConfig() {
        // Starts with the bus number, then adds version, firmware and model. Each read is tried at
        // most twice, and a key that fails both tries is simply left out.
        final ConfigMap deviceConfig = new ConfigMap();
        deviceConfig.put("lin", BusType.toNumber(linDevice));

        int tries = 0;
        while (tries < 2) {
            try {
                final int modelId = super.getModelId();
                deviceConfig.put("deviceVersion", modelId);
                break;
            } catch (final Throwable throwable) {
                logger4.trace("Error extracting Ixlerix AC version.");
                tries++;
            }
        }

        tries = 0;
        while (tries < 2) {
            try {
                final String firmwareVersion = super.readFirmwareVersion();
                // A null firmware string still ends the retries; it only leaves the key out.
                if (firmwareVersion != null) deviceConfig.put("firmwareVersion", firmwareVersion);
                break;
            } catch (final Throwable throwable) {
                logger4.trace("Error extracting Ixlerix AC firmware version.");
                tries++;
            }
        }

        tries = 0;
        while (tries < 2) {
            try {
                final String modelVersion = super.getModel().toString();
                deviceConfig.put("model", modelVersion);
                break;
            } catch (final Throwable throwable) {
                logger4.trace("Error extracting Ixlerix AC model.");
                tries++;
            }
        }

        return deviceConfig;
    }

    @Override
    public boolean isConnected2() {
        // Two attempts. An exception or a bad checksum moves on to the next attempt, and the
        // result is true only if the checksum is valid and the model query does not throw.
        for (int i = 0; i < 2; i++) {
            try {
                final LinFrame request = new LinFrame(linDevice, (byte) 23);
                final byte[] response = connection.sendInfoFrame(request);
                if (BitUtils.verifyChecksum(response, true)) {
                    // Its result is discarded; if it throws, this attempt counts as failed.
                    super.getModelId();
                    return true;
                }
            } catch (final Throwable ignore) {
            }
        }

        return false;
    }

    @Override
    public boolean writeValue(final ValueId valueId, final Value<?> value) {
        checkValueId(valueId);

        // After five failed polls, no write is attempted. A device-response notification is
        // emitted instead, and the method returns false.
        if (!valid) {
            super.emitEvent("ixlerixHeatersWrongResponsesLimitReached", null, valueId, NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);
            return false;
        } else {
            final ConfigMap valueConfig = getConfig(valueId);

            // Categorical values are sent as the index of the category in the value's config, the
            // inverse of the mapping in getValue.
            if (ValueConfigs.getValueType(valueConfig) == ValueType.CATEGORICAL)
                return super.setValue(valueId, categoryIndexOf(value.asString(), valueConfig));

            final Number newValue = normalizeValue(value, valueConfig);
            // Temperature goes through setTemperature as an int, so a fraction is cut off: 21.7
            // becomes 21.
            if (valueId == ValueId.AIR_CONDITION_TEMPERATURE) return super.setTemperature(newValue.intValue());

            return super.setValue(valueId, newValue);
        }
    }

    @Override
    public Value<?> getValue(final ValueId valueId) {
        checkValueId(valueId);

        // The error text is served from the cache without touching the bus. Every other channel is
        // read through getValue6.
        if (valueId == ValueId.AIR_CONDITION_ERROR_VALUE)
            return new Value<>((String) lastValues.get(valueId));

        final Number modeIndex = super.getValue6(valueId);

        final ConfigMap valueConfig = getConfig(valueId);
        if (ValueConfigs.getValueType(valueConfig) == ValueType.CATEGORICAL) {
            final String categoryId = categoryIdAt(modeIndex.intValue(), valueConfig);
            return new Value<>(categoryId);
        }

        return new Value<>(modeIndex);
    }

    @Override
    public Set<ValueId> getChannels() {
        return SUPPORTED_PROPERTIES;
    }

    @Override
    public void update(final ValueId channelId, final Value<?> value) {
        // Any string other than "on" (ignoring case) turns the flag off, while a null string
        // leaves it unchanged.
        if (channelId == ValueId.MAINS_SUPPLY_VALUE) {
            final String value2 = value.asString();
            if (value2 != null) {
                mainsSupplyOn = value2.equalsIgnoreCase("on");
            }
        } else if (channelId == ValueId.AUTOMATIC_CLIMATE_CONTROL_SETTING) {
            final String value2 = value.asString();
            if (value2 != null) {
                climateControlOn = value2.equalsIgnoreCase("on");
            }
        } else {
            logger4.warn("Received value update for {} which should not be received by this device!", channelId);
        }
    }

    @Override
    public void readValues() {
        // With mains off, passing 5 forces fallback at once, without changing errorCount.
        if (!mainsSupplyOn) {
            logger4.errorArgs("Mains supply is not connected. Will not attempt to send messages to the device.");
            applyFallbackValues(5);
            return;
        }

        try {
            final LinFrame request = new LinFrame(linDevice, (byte) 23);

            final byte[] response = connection.sendInfoFrame(request);
            // A bad checksum counts as a failure, just like the request exceptions below.
            if (BitUtils.verifyChecksum(response, true)) {
                final int statusCode;
                final int acWorking;
                final int insideTemperatureSensorWorking;
                final int acOn;
                final int measuredTemperatureLiving;
                final long currentTemperature;
                final int acFanMode;
                final int modeIndex;
                final int manualModeSet;

                final Map<ValueId, Value<?>> floatMap = new HashMap<>();
                final Map<ValueId, Integer> intMap = new HashMap<>();

                // Both working flags are reported as 1 whenever a frame passes its checksum.
                acWorking = 1;
                intMap.put(ValueId.AC_WORKING, acWorking);

                insideTemperatureSensorWorking = 1;
                intMap.put(ValueId.INSIDE_TEMP_SENSOR_WORKING, insideTemperatureSensorWorking);

                measuredTemperatureLiving = decodeSetTemperature(response);
                floatMap.put(ValueId.LIVING_MEASURED_TEMPERATURE, new Value<>(measuredTemperatureLiving));

                acFanMode = decodeFanMode(response);
                intMap.put(ValueId.AIR_CONDITION_FAN_MODE, acFanMode);

                modeIndex = IxlerixAirConditioning.decodeFanModeIndex(response);
                intMap.put(ValueId.AIR_CONDITION_MODE, modeIndex);

                // Mode index 0 means off; any other index means on.
                if (modeIndex != 0) acOn = 1;
                else acOn = 0;
                intMap.put(ValueId.AIR_CONDITION_VALUE, acOn);

                manualModeSet = IxlerixAirConditioning.isDeviceOn(response);
                intMap.put(ValueId.AIR_CONDITION_FLAG_MANUAL_MODE, manualModeSet);

                logger4.errorArgs("Ixlerix AC: is on? {}, measured temperature {}, fan mode {}, mode {}, " +
                                "manual mode {}",
                        acOn, measuredTemperatureLiving, acFanMode, modeIndex, manualModeSet);

                // For mode index 0 or 1, the temperature channel gets the constant instead of a
                // decoded value. For index 2 or higher, the temperature is decoded from the frame.
                if (modeIndex < 2) floatMap.put(ValueId.AIR_CONDITION_TEMPERATURE, new Value<>(-9007199254740991L));
                else {
                    currentTemperature = IxlerixAirConditioning.decodeCurrentTemperature(response);
                    floatMap.put(ValueId.AIR_CONDITION_TEMPERATURE, new Value<>(currentTemperature));
                    logger4.errorArgs("Ixlerix AC set temperature {}", currentTemperature);
                }

                // If querying the error code throws, no notification entry is put, so that channel
                // keeps its previous value while the others still update.
                if (super.handleErrorFlag(response)) {
                    try {
                        final Pair<Severity, String> errorStatus = super.getErrorCode();
                        if (errorStatus.getSecond() != null) updateString(errorStatus.getSecond(), ValueId.AIR_CONDITION_ERROR_VALUE);
                        else updateString("", ValueId.AIR_CONDITION_ERROR_VALUE);
                        statusCode = errorStatus.getFirst().getLevel();
                        intMap.put(ValueId.AIR_CONDITIONING_NOTIFICATION, statusCode);
                    } catch (final Throwable exception) {
                        logger4.debug("Error checking for errors present on Ixlerix AC Panel.");
                    }

                } else {
                    statusCode = Severity.NONE.getLevel();
                    intMap.put(ValueId.AIR_CONDITIONING_NOTIFICATION, statusCode);
                }

                updateIntegers(intMap);
                updateValues(floatMap);

                // The heartbeat goes out only when the manual flag is 1 and climate control is
                // off. A failed send is only logged and does not affect errorCount.
                if (manualModeSet == 1 && !climateControlOn)
                    try {
                        /* Sending heartbeat message */
                        logger4.debug("Flag manual mode is set and ACC is OFF. Sending heartbeat message now...");
                        connection.sendCommandFrame(super.createFrame(linDevice, model));
                    } catch (final DeviceTimedoutException | UartCommunicatorBlockedException | RequestFailedException |
                                   MalformedMessageException exception) {
                        logger4.trace("Error sending heartbeat message to Ixlerix AC!");
                    }

                // Reached only after a valid checksum. It clears the failure count and re-enables
                // writes.
                errorCount = 0;
                valid = true;
            } else applyFallbackValues(++errorCount);
        } catch (final RequestFailedException | MalformedMessageException | DeviceTimedoutException requestFailedException) {
            // The debug log is written only for the failure counts that RetryPolicy.isPowerOfTwo
            // accepts.
            applyFallbackValues(++errorCount);
            if (RetryPolicy.isPowerOfTwo(errorCount))
                logger4.debug("Polling Ixlerix AC values failed. ", requestFailedException);
        } catch (final UartCommunicatorBlockedException uartCommunicatorBlockedException) {
            // A blocked UART does not count toward errorCount and does not trigger fallback.
            logger4.errorArgs("Error communicating with Ixlerix AC, because UART is blocked.");
        } catch (final Throwable e) {
            logger4.debug("Error while polling Ixlerix AC values.", e);
        }
    }
}
