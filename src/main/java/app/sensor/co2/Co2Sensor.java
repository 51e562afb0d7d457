/*
 * Drives a CO2 sensor reached over a LIN bus through a UartCommunicator, keeping the last reading
 * and the alarm level in the inherited lastValues map. readValues polls the sensor with an info
 * frame and decodes the level, mode and fault bits. It then raises the alarm and defect errors,
 * and sends the sensor back to LOW measurement mode when it reports another mode. The alarm level
 * starts at 10000, is replaced by the stored level in initialize and is sent to the sensor on the
 * first poll. writeValue can set it again later, while getValue reads only cached values and never
 * uses the bus.
 */
package app.sensor.co2;

import app.config.ValueConfigs;
import app.config.ValueConfigs.ValueId;
import app.config.ValueConfigs.ValueType;
import app.device4.AbstractDevice;
import app.device4.BusType;
import app.devicestore.DeviceStore;
import app.devicestore.StoreHelper;
import app.protocol.LinFrame;
import codec.BitUtils;
import config.ConfigMap;
import logging3.LoggerFactory;
import transport.UartCommunicator;
import value.Value;

import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Co2Sensor extends AbstractDevice {

    private static final Set<ValueId> SUPPORTED_VALUE_IDS = Collections.unmodifiableSet(
            new HashSet<>(
                    Arrays.asList(
                            ValueId.CARBON_DIOXIDE_VALUE,
                            ValueId.CARBON_DIOXIDE_ALARM_VALUE
                    )
            )
    );

    /**
     * Frame id of the info request that both isConnected2 and readValues send to read the sensor
     * status.
     */
    private final byte commandCode = 0x1F;

    private enum MeasurementMode {
        SLEEP, ACTIVE, LOW, FAILURE, ERROR
    }

    /**
     * Set on the first readValues call, before the write is tried, so the alarm level is pushed to
     * the sensor at most once even if that push fails.
     */
    private boolean alarmStored = false;
    private DeviceStore storage;
    private final UartCommunicator transport;
    private final BusType address;

    private Integer getAlarmValue() {
        return (Integer) lastValues.get(ValueId.CARBON_DIOXIDE_ALARM_VALUE);
    }

    private Integer getCo2Value() {
        return (Integer) lastValues.get(ValueId.CARBON_DIOXIDE_VALUE);
    }

    /**
     * Updates the cached level and the store before sending, so a failed send, which writeCommand
     * turns into a RuntimeException, still leaves the new level cached and stored. For 1000
     * (0x03E8) the frame carries 0xE8 then 0x03 after the 0x20 command byte.
     */
    private boolean writeAlarmValue(int value) {

        updateIntegerValue(value, ValueId.CARBON_DIOXIDE_ALARM_VALUE);
        StoreHelper.writeValueForId(getDeviceType(),
                ValueId.CARBON_DIOXIDE_ALARM_VALUE,
                String.valueOf(value), storage);

        // alarm level as two little-endian bytes, followed by fixed bytes
        byte[] request = {0x20, (byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF),
                (byte) 0xe8, 0x03, 0x3c, 0x00, (byte) 0xFF, (byte) 0xFF};
        return writeCommand(ValueId.CARBON_DIOXIDE_ALARM_VALUE, value, request);
    }

    /**
     * Builds a 0x1D control frame whose first data byte is the mode code and whose other seven
     * data bytes are 0xFF; send failures are only logged, so callers never see them.
     */
    private void setMeasurementMode(MeasurementMode mode) {

        byte mode_byte;
        byte[] data_byte = new byte[8];
        switch (mode) {
            case SLEEP:
                mode_byte = 0x00;
                break;
            case ACTIVE:
                mode_byte = 0x01;
                break;
            case LOW:
                mode_byte = 0x02;
                break;
            case FAILURE:
                mode_byte = 0x03;
                break;
            case ERROR:
                mode_byte = 0x07;
                break;
            default:
                logger.errorArgs("Error setting CO2 sensor measurement mode...unkown mode " + mode.toString());
                return;
        }

        for(int i = 0; i < data_byte.length; ++i) {
            data_byte[i] = (byte) 0xFF;
        }
        data_byte[0] = mode_byte;

        byte[] msg = new byte[9];
        msg[0] = 0x1D;
        System.arraycopy(data_byte, 0, msg, 1, data_byte.length);

        LinFrame frame = new LinFrame(this.address, msg[0],
                Arrays.copyOfRange(msg, 1, msg.length));

        try {
            transport.sendControlFrame(frame);
        } catch (Throwable t) {
            logger.errorArgs("Error setting CO2 sensor measurement mode.", t);
        }
    }

    /**
     * Uses the first array byte as the frame id and the rest as data, and either returns true or
     * throws, wrapping any send failure in a RuntimeException.
     */
    private boolean writeCommand(ValueId valueId, int value, byte[] command) {

        try {
            logger.debug("setting {} to `{}`", valueId, value);
            byte commandCode = command[0];
            LinFrame frame = new LinFrame(this.address, commandCode,
                    Arrays.copyOfRange(command, 1, command.length));
            transport.sendControlFrame(frame);
            return true;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public Co2Sensor(
            UartCommunicator transport,
            BusType address,
            ConfigMap config,
            ConfigMap deviceConfig,
            DeviceStore storage,
            LoggerFactory loggerFactory) {

        super(ValueConfigs.DeviceType.CO2_SENSOR,
                deviceConfig,
                loggerFactory.getLogger(Co2Sensor.class));

        this.storage = storage;
        setPollInterval(60000L);

        this.transport = transport;
        this.address = address;

        lastValues.put(ValueId.CARBON_DIOXIDE_VALUE, 0);
        lastValues.put(ValueId.CARBON_DIOXIDE_ALARM_VALUE, 10000);
    }

    /**
     * Returns a new map holding only the numeric LIN address under "lin", rather than the
     * deviceConfig passed to the constructor.
     */
    @Override
    public ConfigMap getDeviceConfig() {
        ConfigMap configMap = new ConfigMap();
        configMap.put("lin", BusType.toNumber(address));
        return configMap;
    }

    /**
     * Sends the info frame up to twice and reports connected on the first reply with a valid
     * checksum; an exception counts as a failed try.
     */
    @Override
    public boolean isConnected2() {

        for (int i = 0; i < 2; i++) {
            try {
                byte[] result = transport.sendInfoFrame(new LinFrame(this.address, commandCode));
                if(BitUtils.verifyChecksum(result, true)) {
                    return true;
                }
            } catch (Throwable t) { /* ignore */ }
        }
        return false;
    }

    /**
     * Flushes the store and loads any saved alarm level into the cache. With nothing stored the
     * default 10000 stays, and a parse or store error is rethrown as a RuntimeException.
     */
    @Override
    public void initialize() {

        try {
            storage.flush();
            String storedAlarmValue =
                    StoreHelper.readStringForDevice(getDeviceType(),
                            ValueId.CARBON_DIOXIDE_ALARM_VALUE.toString(), storage, logger);
            if (storedAlarmValue != null) {
                int alarmValue = Integer.parseInt(storedAlarmValue);
                updateIntegerValue(alarmValue, ValueId.CARBON_DIOXIDE_ALARM_VALUE);
            }
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Only the alarm level is writable. A nonzero level passes reportError a
     * co2AcceptableLevelLimitReached flag of level > 10000, so 12000 gives true and 1000 false;
     * zero passes true for co2AlarmLevelShouldBeSet. The error is reported before the level is
     * sent.
     */
    @Override
    public boolean writeValue(ValueId valueId, Value<?> value) {

        validateValue(valueId, value);
        int intValue = normalizeValue(value, getConfig(valueId)).intValue();

        switch (valueId) {
            case CARBON_DIOXIDE_ALARM_VALUE:

                if (intValue != 0) {
                    reportError("co2AcceptableLevelLimitReached", null, null,
                            intValue > 10000, storage);
                } else {
                    reportError("co2AlarmLevelShouldBeSet", null, null,
                            true, storage);
                }

                return writeAlarmValue(intValue);
            default:
                throw new IllegalArgumentException(getClass().getSimpleName()
                        + ": valueId: " + valueId + " not supported!");
        }
    }

    /**
     * Answers from cached values only; when the value's config is categorical the cached number
     * becomes a category id through categoryIdAt, otherwise it is returned as a number.
     */
    @Override
    public Value<?> getValue(ValueId valueId) {

        checkValueId(valueId);
        Number number;
        switch (valueId) {
            case CARBON_DIOXIDE_VALUE:
                number = getCo2Value();
                break;
            case CARBON_DIOXIDE_ALARM_VALUE:
                number = getAlarmValue();
                break;
            default:
                    throw new IllegalArgumentException(getClass().getSimpleName()
                            + ": valueId: " + valueId + " not supported!");
        }

        ConfigMap valueConfig = getConfig(valueId);

        if (ValueConfigs.getValueType(valueConfig) == ValueType.CATEGORICAL) {
            String categoryId = categoryIdAt(number.intValue(), valueConfig);
            return new Value<>(categoryId);
        }

        return new Value<>(number);
    }

    @Override
    public Set<ValueId> getChannels() {
        return SUPPORTED_VALUE_IDS;
    }

    /**
     * Because && short-circuits, super.shutdown() runs only when the store shutdown returned true.
     */
    @Override
    public boolean shutdown() {
        return this.storage.shutdown() && super.shutdown();
    }

    /**
     * Makes up to two attempts and returns after the first response that passes the checksum and
     * error-bit checks; if both attempts fail, the cached reading keeps its old value.
     */
    @Override
    protected void readValues() {

        // Pushes the cached alarm level once, so a level loaded by initialize reaches the sensor;
        // a failure here is only logged at debug level.
        if (!this.alarmStored) {
            this.alarmStored = true;
            Integer alarmValue = (Integer) lastValues.get(ValueId.CARBON_DIOXIDE_ALARM_VALUE);
            if (alarmValue == null) alarmValue = 10000;
            try {
                writeAlarmValue(alarmValue);
            } catch (Throwable t) {
                logger.debug("Setting and storing CO2 sensor alarm level failed. " +
                        "Probably due to CO2 sensor not being connected. Error {}.", t);
            }
        }

        for (int i = 0; i < 2; i++) {
            try {
                LinFrame frame = new LinFrame(this.address, commandCode);
                byte[] result = transport.sendInfoFrame(frame);

                // A bad checksum moves on to the next attempt without any log entry.
                if(!BitUtils.verifyChecksum(result, true)) {
                    continue;
                }

                boolean isErrorSet = BitUtils.isBitSet(result[5], 2);
                if (isErrorSet) {
                    logger.warn("Ignoring CO2 sensor result because there was an error in response!");
                    continue;
                }

                // CO2 level is little-endian in bytes 3 and 4, mode bits are in byte 5
                int value = ((result[4] & 0xFF) << 8) | (result[3] & 0xFF);
                // As an example of the decoding above, byte 3 = 0x20 and byte 4 = 0x03 give 0x0320
                // = 800.
                int modeValue = BitUtils.extractBits(result[5], 4, 3);
                MeasurementMode measurementMode = MeasurementMode.SLEEP;

                // Codes outside the switch are logged and left as SLEEP, and any mode other than
                // LOW, including these, triggers a mode-change frame further down in the same
                // poll.
                switch (modeValue) {
                    case 0:
                        measurementMode = MeasurementMode.SLEEP;
                        break;
                    case 1:
                        measurementMode = MeasurementMode.ACTIVE;
                        break;
                    case 2:
                        measurementMode = MeasurementMode.LOW;
                        break;
                    case 3:
                        measurementMode = MeasurementMode.FAILURE;
                        break;
                    case 7:
                        measurementMode = MeasurementMode.ERROR;
                        break;
                    default:
                        logger.warn("Unknown CO2 sensor measurement mode with int value {}", modeValue);
                }

                // With a level of 1000, a reading of 800 reports the alarm flag as false and a
                // reading of 1000 or more reports it as true.
                int acceptableLevel = (Integer) lastValues.get(ValueId.CARBON_DIOXIDE_ALARM_VALUE);

                // A level of 0 is treated as unset, matching writeValue(), so no alarm is raised
                // then. Otherwise the alarm is raised when the reading reaches the level.
                if (acceptableLevel != 0) {
                    reportError("co2AlarmingLevelReached", null, null,
                            acceptableLevel <= value, storage);
                }

                // Reported on every good poll, so a cleared bit 3 also reaches reportError as
                // false.
                reportError("co2SensorDefective", null, null,
                        BitUtils.isBitSet(result[5], 3), storage);

                if(measurementMode != MeasurementMode.LOW) {
                    setMeasurementMode(MeasurementMode.LOW);
                }

                updateIntegerValue(value, ValueId.CARBON_DIOXIDE_VALUE);

                return;
            } catch (Throwable throwable) {

                // An exception on the first attempt is dropped and retried; only a failure on the
                // second attempt is logged, at warn level, with a message chosen by exception
                // type.
                if (i != 1) {
                    continue;
                }

                if (throwable instanceof RequestFailedException ||
                        throwable instanceof MalformedMessageException ||
                        throwable instanceof DeviceTimedoutException) {
                    logger.warn("Error polling CO2 sensor values.",
                            throwable.getMessage());
                } else if (throwable instanceof UartCommunicatorBlockedException) {
                    logger.warn("Error polling CO2 sensor values, because UART is blocked.");
                } else {
                    logger.warn("Error while polling CO2 sensor values.",
                            throwable.getMessage());
                }
            }
        }
    }
}
