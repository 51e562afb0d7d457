/*
 * Polls a battery sensor over a LIN bus and exposes its readings as device values. Each readValues
 * call reads the measurement frame and decodes voltage, current and temperature from fixed byte
 * positions. Every fifth call, while the sensor counts as working, it also reads health, battery
 * type and nominal capacity. Type and capacity are read and written by sending a request on frame
 * 60 and then reading the reply on frame 61, and writeValue reports success only if the value read
 * back equals the one requested. Results are cached in the inherited lastValues map, which
 * getValue reads without touching the bus.
 */
package app.hella;

import codec.BatteryMath;
import codec.BitUtils;
import codec.RetryPolicy;
import codec.HexUtil;

import app.config.ValueConfigs;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.config.ValueConfigs.ValueType;

import com.misarex.lib.mach.devices.error.CRCErrorException;
import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import config.ConfigMap;

import logging3.LoggerFactory;

import app.device4.AbstractDevice;
import app.device4.BusType;

import app.devicestore.DeviceStore;
import app.devicestore.DeviceStoreFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.protocol.LinFrame;

import transport.UartCommunicator;

import value.Value;

public class HellaIbsSensor extends AbstractDevice {

    /**
     * Voltages at or below this are neither published nor remembered as the last voltage, so the
     * SOC derived from them is held back as well.
     */
    private final static Double VOLTAGE_THRESHOLD = 10.0;
    /**
     * The fixed channel set returned by getChannels; getValue and writeValue switch over these
     * same ids.
     */
    private final static Set<ValueId> SUPPORTED_IDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new ValueId[]{
            ValueId.HELLA_BATTERY_CURRENT,
            ValueId.HELLA_BATTERY_VOLTAGE,
            ValueId.HELLA_BATTERY_TEMPERATURE,
            ValueId.HELLA_BATTERY_SOC,
            ValueId.HELLA_BATTERY_SOH,
            ValueId.HELLA_BATTERY_NOMINAL_CAPACITY,
            ValueId.HELLA_BATTERY_TYPE,
            ValueId.HELLA_BATTERY_SENSOR_WORKING
    })));

    /**
     * Key passed to reportError for the not-working error, built from the device id and the
     * sensor-working id's name.
     */
    private final String sensorId;
    /**
     * Store opened under "hella_ibs"; it is flushed in initialize and handed to every reportError
     * call.
     */
    private final DeviceStore connection;
    private final UartCommunicator communicator;
    private final ConfigMap descriptor;
    private final BusType linDevice;

    /**
     * Last published voltage; starting at -1 means the first reading above the threshold differs
     * by far more than 0.025 and is always published.
     */
    private double lastVoltage = -1;
    /**
     * Last published current; a new reading is published only when it differs from this by 0.025 A
     * or more.
     */
    private double lastCurrent = -1;
    /**
     * Consecutive failed measurement polls; only a valid checksum resets it, so it keeps growing
     * past 3 while the sensor stays silent.
     */
    private int errorCount = 0;
    /**
     * Number of readValues calls so far; it starts at zero, so the slower reads run on the first
     * call.
     */
    private int pollCount = 0;

    public HellaIbsSensor(UartCommunicator communicator, String deviceId, BusType linDevice,
                          ConfigMap descriptor, ConfigMap config, DeviceStoreFactory deviceStoreFactory, LoggerFactory loggerFactory) {
        super(DeviceType.HELLA_IBS_12V_200X, config, loggerFactory.getLogger(HellaIbsSensor.class));
        setPollInterval(10_000);
        sensorId = deviceId + "_" + ValueId.HELLA_BATTERY_SENSOR_WORKING.toString();
        connection = deviceStoreFactory.open("hella_ibs");
        this.communicator = communicator;
        this.descriptor = descriptor;
        this.linDevice = linDevice;

        // Defaults that stand until the first successful reads: marking the sensor working lets
        // the first readValues call run the slower reads, and type 0 and capacity 100 are reported
        // until the sensor answers.
        lastValues.put(ValueId.HELLA_BATTERY_SENSOR_WORKING, 1);
        lastValues.put(ValueId.HELLA_BATTERY_TYPE, 0);
        lastValues.put(ValueId.HELLA_BATTERY_NOMINAL_CAPACITY, 100);
        // Logs the measurement and health frame ids, 34 and 37, in hex as "22" and "25".
        logger.info("creating Hella sensor with valueFrameId `{}` and stateFrameId `{}`", Integer.toHexString(34), Integer.toHexString(37));
    }

    // current in A, stored as 24-bit value in bytes 3..5 with an offset of 2000000 mA
    private static double parseCurrent(byte[] data) {
        // Each byte is masked with 255 to undo sign extension before it is shifted into place,
        // with byte 3 as the lowest byte.
        int d3 = data[3] & 255;
        int d4 = (data[4] & 255) << 8;
        int d5 = (data[5] & 255) << 16;
        // Example: raw 2,005,000 gives (2,005,000 - 2,000,000) / 1000 = 5.0 A, while raw 1,990,000
        // gives -10.0 A.
        return ((d5 | d4 | d3) - 2000000) / 1000.0;
    }

    // temperature in C, stored as 9-bit half-degree value with an offset of 40
    private static int parseTemperature(byte[] data) {
        int d8 = data[8] & 255;
        // Only bit 0 of byte 9 is used, giving a raw value from 0 to 511.
        int d9 = (data[9] & 1) << 8;
        // Integer division drops the half degree: raw 170 gives 85 - 40 = 45 C, and raw 171 also
        // gives 45 C; the range is -40 to 215 C.
        return ((d9 | d8) / 2) - 40;
    }

    // voltage in V, stored in mV in bytes 6..7
    private static double parseVoltage(byte[] data) {
        int d6 = data[6] & 255;
        int d7 = (data[7] & 255) << 8;
        // Little-endian millivolts: raw 12600 gives 12.6 V, and the largest raw value, 65535,
        // gives 65.535 V.
        return (d7 | d6) / 1000.0;
    }

    private byte[] buildCapacityWrite(int capacity) {
        // The capacity fills byte 4 with its low 8 bits only, so 300 is sent as 44.
        return new byte[]{1, 3, -75, 57, (byte) (capacity), -1, -1, -1};
    }

    private byte[] buildCapacityRead() {
        return new byte[]{1, 6, -78, 57, -1, 127, -1, -1};
    }

    /**
     * Maps the category index to the sensor's code: 0 to 10, 1 to 30 and 2 to 20; any other index
     * falls back to 30, the same code as index 1. readBatteryType reverses this mapping.
     */
    private byte[] buildTypeWrite(int type) {
        int listType = 30;
        switch (type) {
            case 0:
                listType = 10;
                break;
            case 1:
                break;
            case 2:
                listType = 20;
                break;
            default:
                logger.warn("Wrong battery type {}, setting to AGM.");
                break;
        }
        return new byte[]{1, 3, -75, 58, (byte) listType, -1, -1, -1};
    }

    private byte[] buildTypeRead() {
        return new byte[]{1, 6, -78, 58, -1, 127, -1, -1};
    }

    /**
     * Send failures are only logged and the result comes from the read-back; an invalid type such
     * as 5 is written as code 30, reads back as 1 and returns false.
     */
    private boolean writeBatteryType(int type) {
        byte[] data = buildTypeWrite(type);
        try {
            LinFrame setFrame = new LinFrame(linDevice, (byte) 60, data);
            communicator.sendControlFrame(setFrame);
            LinFrame setAckFrame = new LinFrame(linDevice, (byte) 61);
            communicator.sendInfoFrame(setAckFrame);
        } catch (Throwable e) {
            logger.errorArgs("Error sending diagnostic frame {}. Error {}", HexUtil.toHexString(data), e);
        }
        // If this read fails, the cached type stays unchanged, so the comparison uses the previous
        // value.
        readBatteryType();
        return ((Integer) lastValues.get(ValueId.HELLA_BATTERY_TYPE)) == type;
    }

    /**
     * Works like writeBatteryType. Because readNominalCapacity reads a single unsigned byte, a
     * capacity above 255 never compares equal and returns false.
     */
    private boolean writeNominalCapacity(int capacity) {
        byte[] data = buildCapacityWrite(capacity);
        try {
            LinFrame setFrame = new LinFrame(linDevice, (byte) 60, data);
            communicator.sendControlFrame(setFrame);
            LinFrame ackFrame = new LinFrame(linDevice, (byte) 61);
            communicator.sendInfoFrame(ackFrame);
        } catch (Throwable e) {
            logger.errorArgs("Error sending diagnostic frame {}. Error {}", HexUtil.toHexString(data), e);
        }
        readNominalCapacity();
        return ((Integer) lastValues.get(ValueId.HELLA_BATTERY_NOMINAL_CAPACITY)) == capacity;
    }

    /**
     * A failed checksum here is ignored without logging, and unlike the measurement poll, no
     * outcome of this method changes errorCount.
     */
    private void pollHealth() {
        try {
            LinFrame infoFrame = new LinFrame(this.linDevice, (byte) 37, (byte) 6);
            byte[] data = this.communicator.sendInfoFrame(infoFrame);
            if (BitUtils.verifyChecksum(data, true)) {
                // Byte 4 holds twice the health percentage: raw 190 gives 95.
                int soh = (data[4] & 255) / 2;
                logger.debug("Health: {}%", soh);
                this.updateIntegerValue(soh, ValueId.HELLA_BATTERY_SOH);
            }
        } catch (UartCommunicatorBlockedException e) {
            logger.debug("Cannot poll Hella values, because UART is blocked.");
        } catch (DeviceTimedoutException timedoutException) {
            logger.info("Timeout exception while polling Hella values from LIN.");
        } catch (RequestFailedException | MalformedMessageException requestFailedException) {
            logger.error("Error updating battery status.", (Throwable) requestFailedException);
        } catch (Throwable throwable) {
            logger.error("Error while retrieving state of Hella IBS.", throwable);
        }
    }

    private void readBatteryType() {
        byte[] data = buildTypeRead();
        try {
            LinFrame ackFrame = new LinFrame(linDevice, (byte) 60, data);
            communicator.sendControlFrame(ackFrame);
            LinFrame ackLinFrame = new LinFrame(linDevice, (byte) 61);
            byte[] ack = communicator.sendInfoFrame(ackLinFrame);
            // Codes other than 10, 20 and 30 leave the cached type unchanged.
            int map = ack[6];
            int type = -1;
            if (map == 10) {
                type = 0;
            } else if (map == 30) {
                type = 1;
            } else if (map == 20) {
                type = 2;
            }
            if (type != -1) {
                updateInteger(type, ValueId.HELLA_BATTERY_TYPE);
            }
        } catch (RequestFailedException | DeviceTimedoutException | MalformedMessageException e) {
            logger.error("Error sending diagnostic frame to Hella battery!", e);
        } catch (UartCommunicatorBlockedException e) {
            logger.debug("Cannot poll Hella values, because UART is blocked.");
        } catch (Throwable e) {
            logger.error("Error while retrieving state of Hella IBS.", e);
        }
    }

    private void pollVoltageCurrent() {
        int sensorWorking = 0;
        try {
            LinFrame infoFrame = new LinFrame(linDevice, (byte) 34, (byte) 7);
            byte[] data = communicator.sendInfoFrame(infoFrame);
            // A valid checksum clears the failure count; an invalid one is thrown as a
            // CRCErrorException so that it is counted with the other failures below.
            if (BitUtils.verifyChecksum(data, true)) {
                errorCount = 0;
                Map<ValueId, Value<?>> values = new HashMap<>();
                double voltage = parseVoltage(data);
                // Both tests must pass: with a last published voltage of 12.60 V, a reading of
                // 12.61 V is not published. SOC is recomputed only along with a published voltage.
                if (Math.abs(lastVoltage - voltage) >= 0.025 && voltage > VOLTAGE_THRESHOLD) {
                    lastVoltage = voltage;
                    values.put(ValueId.HELLA_BATTERY_VOLTAGE, new Value<>(voltage));
                    int soc = BatteryMath.voltageToPercent(lastVoltage);
                    values.put(ValueId.HELLA_BATTERY_SOC, new Value<>(soc));
                }
                double current = parseCurrent(data);
                if (Math.abs(lastCurrent - current) >= 0.025) {
                    lastCurrent = current;
                    values.put(ValueId.HELLA_BATTERY_CURRENT, new Value<>(current));
                }
                int temp = parseTemperature(data);
                // Temperature is published on every valid poll, with no change filter.
                values.put(ValueId.HELLA_BATTERY_TEMPERATURE, new Value<>(temp));
                logger.debug("Voltage: {}V, Current: {}A, Temperature: {}C", voltage, current, temp);
                // The map holds only the changed values, so a poll with steady voltage and current
                // sends only the temperature.
                updateValues(values);
            } else {
                throw new CRCErrorException("CRC Error in response from Hella sensor");
            }
        } catch (CRCErrorException crcErrorException) {
            errorCount++;
            logger.errorArgs(crcErrorException.getMessage());
        } catch (DeviceTimedoutException timedoutException) {
            errorCount++;
            logger.info("Timeout exception while polling Hella values from LIN.");
        } catch (RequestFailedException | MalformedMessageException requestFailedException) {
            errorCount++;
            logger.errorArgs("Error sending info frame: {} on LIN: {}.", RetryPolicy.formatByte((byte) 34, true), deviceType, requestFailedException.getCause());
        } catch (UartCommunicatorBlockedException e) {
            logger.debug("Cannot poll Hella values, because UART is blocked.");
        } catch (Throwable throwable) {
            logger.error("Error while retrieving state of Hella IBS.", throwable);
        }
        // the working state only changes after a success or after three failures in a row
        if (errorCount != 0 && errorCount < 3) {
            return;
        }
        // With errorCount at 0 the sensor is reported working. From the third consecutive failure
        // on, each failing poll reports it not working again.
        if (errorCount < 3) {
            sensorWorking = 1;
        }
        updateInteger(sensorWorking, ValueId.HELLA_BATTERY_SENSOR_WORKING);
        // The flag is true exactly when sensorWorking is 0, which raises the not-working error; a
        // working report passes false.
        reportError(sensorId, "batterySensorNotWorking", null, ValueId.HELLA_BATTERY_SENSOR_WORKING, (sensorWorking ^ 1) != 0, connection);
    }

    private void readNominalCapacity() {
        byte[] data = buildCapacityRead();
        try {
            LinFrame capacityFrame = new LinFrame(linDevice, (byte) 60, data);
            communicator.sendControlFrame(capacityFrame);
            LinFrame readCapacityFrame = new LinFrame(linDevice, (byte) 61);
            byte[] capacityResponse = communicator.sendInfoFrame(readCapacityFrame);
            // Read as one unsigned byte, so a read-back capacity ranges from 0 to 255.
            int capacity = capacityResponse[6] & 255;
            updateIntegerValue(capacity, ValueId.HELLA_BATTERY_NOMINAL_CAPACITY);
        } catch (RequestFailedException | DeviceTimedoutException | MalformedMessageException e) {
            logger.error("Error sending diagnostic frame to Hella battery!", e);
        } catch (UartCommunicatorBlockedException e) {
            logger.debug("Cannot poll Hella values, because UART is blocked.");
        } catch (Throwable e) {
            logger.error("Error while retrieving state of Hella IBS.", e);
        }
    }

    @Override
    public ConfigMap getDeviceConfig() {
        return descriptor;
    }

    @Override
    public boolean isConnected2() {
        for (int i = 0; i < 2; i++) {
            try {
                LinFrame infoFrame = new LinFrame(linDevice, (byte) 34, (byte) 7);
                byte[] data = communicator.sendInfoFrame(infoFrame);
                if (BitUtils.verifyChecksum(data, true)) {
                    return true;
                }
            } catch (Throwable e) {
                // try once more
            }
        }
        return false;
    }

    @Override
    public void initialize() {
        super.initialize();
        try {
            connection.flush();
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    @Override
    public boolean writeValue(ValueId valueId, Value<?> value) {
        validateValue(valueId, value);
        ConfigMap config = getConfig(valueId);
        int normalizedValue = (ValueConfigs.getValueType(config) == ValueType.CATEGORICAL ? Integer.valueOf(categoryIndexOf(value.asString(), config)) : normalizeValue(value, config)).intValue();
        switch (valueId) {
            case HELLA_BATTERY_NOMINAL_CAPACITY:
                return writeNominalCapacity(normalizedValue);
            case HELLA_BATTERY_TYPE:
                return writeBatteryType(normalizedValue);
            default:
                throw new IllegalArgumentException(getDeviceType() + ": valueId: " + valueId + " not supported!");
        }
    }

    @Override
    public Value<?> getValue(ValueId valueId) {
        checkValueId(valueId);
        switch (valueId) {
            case HELLA_BATTERY_CURRENT:
            case HELLA_BATTERY_VOLTAGE:
                return new Value<>((Double) this.lastValues.get(valueId));
            case HELLA_BATTERY_SOC:
            case HELLA_BATTERY_SOH:
            case HELLA_BATTERY_TEMPERATURE:
            case HELLA_BATTERY_NOMINAL_CAPACITY:
                return new Value<>((Integer) this.lastValues.get(valueId));
            case HELLA_BATTERY_SENSOR_WORKING:
            case HELLA_BATTERY_TYPE:
                return new Value<>(AbstractDevice.categoryIdAt((Integer) this.lastValues.get(valueId), this.getConfig(valueId)));
            default:
                throw new IllegalArgumentException(this.getDeviceType() + ": valueId: " + valueId + " not supported!");
        }
    }

    @Override
    public Set<ValueId> getChannels() {
        return SUPPORTED_IDS;
    }

    @Override
    public void readValues() {
        pollVoltageCurrent();
        // poll the other values at one fifth of the poll rate
        Integer sensorWorking = (Integer) lastValues.get(ValueId.HELLA_BATTERY_SENSOR_WORKING);
        // pollCount grows on every call, even while the sensor is down, so the slower reads run on
        // calls 0, 5, 10 and so on, but only when the sensor is working at that moment.
        if (sensorWorking != null && sensorWorking == 1 && pollCount % 5 == 0) {
            pollHealth();
            readBatteryType();
            readNominalCapacity();
        }
        pollCount += 1;
    }
}
