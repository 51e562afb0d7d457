/*
 * Drives an air-conditioning unit on a LIN bus through a UartCommunicator. It probes the model
 * with diagnostic exchanges on frames 60 and 61, reads state from frame 23, and writes state by
 * sending an edited copy of that state back as frame 8. The setters for mode, fan, temperature,
 * eco, inverter and light each read frame 23, take its eight payload bytes, change the bits for
 * one setting and pass the payload to setValueWithRetry. That method sends the payload, waits,
 * calls readValues and compares lastValues with the requested number. Requested temperature, mode
 * and fan mode are kept in cachedValues so that setAirConditionValue can switch the unit back on
 * with them.
 */
package app.alberio;

import app.protocol.LinFrame;

import com.misarex.lib.mach.devices.error.DeviceException;
import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import codec.BitUtils;
import app.config.ValueConfigs;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.config.ValueConfigs.ValueType;
import app.device4.AbstractDevice;
import app.device4.BusType;
import app.devicestore.DeviceStore;
import app.devicestore.DeviceStoreFactory;
import config.ConfigMap;
import logging3.Logger2;
import logging3.LoggerFactory;
import lombok.SneakyThrows;
import mapping.ConditionParser;
import transport.UartCommunicator;
import value.Value;

abstract class AlberioAc extends AbstractDevice {
    /**
     * Opened under the name alberio_ac; this class only flushes it, in initialize.
     */
    private final DeviceStore resource;
    private final UartCommunicator transport;
    /**
     * Bus identifier passed to every LinFrame this class builds.
     */
    private final BusType device;

    private final Logger2 logger;

    // first byte of a diagnostic request frame
    private byte nodeAddress = (byte) 16;

    // last requested values, used to restore the AC state when it is switched on
    private ConcurrentHashMap<ValueId, Object> cachedValues = new ConcurrentHashMap<>();

    /**
     * detectModel returns FreshJet or FreshWell and throws when neither probe succeeds.
     */
    public enum FreshMode {
        FreshWell,
        FreshJet,
        FreshJetFJX
    }

    AlberioAc(UartCommunicator transport, BusType device, DeviceType deviceType, ConfigMap configMap, DeviceStoreFactory deviceStoreFactory, LoggerFactory loggerFactory) {
        super(deviceType, configMap, loggerFactory.getLogger(AlberioAc.class));
        this.resource = deviceStoreFactory.open("alberio_ac");
        this.transport = transport;
        this.device = device;
        this.logger = loggerFactory.getLogger(AlberioAc.class);


        // Seeding all three keys means the getters used by setAirConditionValue never return null,
        // so unboxing there cannot fail even before any value has been written.
        this.cachedValues.put(ValueId.AIR_CONDITION_TEMPERATURE, 16);
        this.cachedValues.put(ValueId.AIR_CONDITION_MODE, 0);
        this.cachedValues.put(ValueId.AIR_CONDITION_FAN_MODE, 1);
    }

    /**
     * Returns the number last recorded in the inherited lastValues map and sends nothing on the
     * bus. The map must hold an Integer for the first group of ids and a Long for temperature and
     * light, or the cast throws ClassCastException. A missing entry yields null, and any other id
     * throws IllegalArgumentException.
     */
    Number readValue(ValueId valueId) {
        switch (valueId) {
            case AC_WORKING:
            case INSIDE_TEMP_SENSOR_WORKING:
            case AIR_CONDITION_FAN_MODE:
            case AIR_CONDITION_MODE:
            case AIR_CONDITION_COMPRESSOR_VALUE:
            case AIR_CONDITION_VALUE:
            case AIR_CONDITION_INVERTER_VALUE:
            case AIR_CONDITION_ECO_MODE_VALUE:
            case LIVING_MEASURED_TEMPERATURE:
                return (Integer) this.lastValues.get(valueId);
            case AIR_CONDITION_TEMPERATURE:
            case AIR_CONDITION_LIGHT_VALUE:
                return (Long) this.lastValues.get(valueId);
            default:
                throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
        }
    }

    @SneakyThrows
    public FreshMode detectModel() {
        if (isFreshJet()) {
            return FreshMode.FreshJet;
        }
        if (isFreshWell()) {
            return FreshMode.FreshWell;
        }
        throw new DeviceException("Alberio AC si not connected!");
    }

    private boolean isFreshJet() {
        return verifyResponse(buildDiagnosticRequest((byte) 4), (byte) 4);
    }

    private boolean isFreshWell() {
        return verifyResponse(buildDiagnosticRequest((byte) 5), (byte) 5);
    }

    /**
     * The request goes out as control frame 60, then frame 61 is polled and its reply is returned
     * raw, with no checksum check. Exceptions from either step reach verifyResponse.
     */
    private byte[] sendDiagnosticRequest(byte[] request) throws Exception {
        LinFrame linFrame = new LinFrame(this.device, (byte) 60, request);
        this.transport.sendControlFrame(linFrame);
        LinFrame linFrame2 = new LinFrame(this.device, (byte) 61);
        return this.transport.sendInfoFrame(linFrame2);
    }

    /**
     * Returns the full frame-23 reply only when BitUtils.verifyChecksum accepts it, and null
     * otherwise. If sendInfoFrame throws, response is still null and null is returned. If the
     * checksum call itself throws, the received bytes come back unchecked.
     */
    private byte[] readInfoFrame() {
        byte[] result = null;
        byte[] response = null;
        try {
            LinFrame linFrame = new LinFrame(this.device, (byte) 23);
            response = this.transport.sendInfoFrame(linFrame);
            if (BitUtils.verifyChecksum(response, true)) {
                return response;
            }
        } catch (Throwable e) {
            this.logger.error("Error while sending Alberio info frame!", e);
            result = response;
        }
        return result;
    }

    /**
     * Eight bytes that start with nodeAddress and carry the probe byte at index 6; the other bytes
     * are fixed.
     */
    private byte[] buildDiagnosticRequest(byte b) {
        return new byte[]{this.nodeAddress, (byte) 6, (byte) -78, (byte) 0, (byte) 52, (byte) 18, b, (byte) 0};
    }

    /**
     * Every exchange failure, from a timeout to a blocked UART, is logged and turns into false, so
     * detectModel moves on to the next probe. On a reply, the bytes from index 3 up to but not
     * including the last byte are compared with expected. A reply shorter than four bytes makes
     * copyOfRange throw outside the try.
     */
    private boolean verifyResponse(byte[] request, byte b) {
        byte[] response;
        byte[] expected = new byte[0];
        try {
            response = sendDiagnosticRequest(request);
        } catch (DeviceTimedoutException e) {
            this.logger.debug("Error receiving diagnostic response from Alberio AC. Error {}", e);
            return false;
        } catch (MalformedMessageException e2) {
            this.logger.debug("Error receiving diagnostic response from Alberio AC. Error {}", e2);
            return false;
        } catch (RequestFailedException e3) {
            this.logger.debug("Error receiving diagnostic response from Alberio AC. Error {}", e3);
            return false;
        } catch (UartCommunicatorBlockedException e4) {
            this.logger.errorArgs("Uart is blocked. Cannot get Alberio diagnostic response.");
            return false;
        } catch (Throwable e5) {
            this.logger.error("Error caught getting diagnostic response from Alberio AC.", e5);
            return false;
        }
        return Arrays.equals(expected, Arrays.copyOfRange(response, 3, response.length - 1));
    }

    /**
     * Reads the same frame 23 as readInfoFrame but skips the checksum, demands exactly 11 bytes
     * and returns a new array of the bytes at offsets 3 to 10. Payload index k is therefore reply
     * index k + 3: payload[0] is the byte isAcOn reads and payload[1] the one decodeTemperature
     * reads. A wrong length or any exception gives null.
     */
    private byte[] readStatusFrame() {
        byte[] result = null;
        try {
            LinFrame linFrame = new LinFrame(this.device, (byte) 23);
            byte[] response = this.transport.sendInfoFrame(linFrame);
            if (response.length != 11) {
                this.logger.traceArgs("Alberio response was incorrect. Length: " + response.length + "instead of 11");
            } else {
                result = Arrays.copyOfRange(response, 3, 11);
            }
        } catch (Throwable e) {
            this.logger.error("Error while sending Alberio ctrl frame!", e);
        }
        return result;
    }

    /**
     * Sets and then clears bit 2 of payload byte 7 in two writes. Each write reads the status
     * again, so the second starts from the state left by the first. Neither write is confirmed.
     */
    void resetState() {
        setPowerOff(2);
        setPowerOn(2);
    }

    /**
     * Sends once, without setValueWithRetry or a read-back; a null status read sends nothing.
     */
    private void setPowerOn(int bitPos) {
        byte[] extract = readStatusFrame();
        try {
            if (extract != null) {
                extract[7] = BitUtils.clearBit(extract[7], bitPos);
                LinFrame linFrame = new LinFrame(this.device, (byte) 8, extract);
                this.transport.sendControlFrame(linFrame);
            }
        } catch (Throwable e) {
            this.logger.error("Error while sending Alberio ctrl frame!", e);
        }
    }

    private void setPowerOff(int bitPos) {
        byte[] extract = readStatusFrame();
        try {
            if (extract != null) {
                extract[7] = BitUtils.setBit(extract[7], bitPos);
                LinFrame linFrame = new LinFrame(this.device, (byte) 8, extract);
                this.transport.sendControlFrame(linFrame);
            }
        } catch (Throwable e) {
            this.logger.error("Error while sending Alberio ctrl frame!", e);
        }
    }

    /**
     * Only 1 sets bit 0 of byte 5; any other number clears it. setValueWithRetry still waits for
     * that same number to be read back.
     */
    boolean setEcoMode(int ecoMode) {
        try {
            byte[] extract = readStatusFrame();
            if (extract != null) {
                extract[7] = BitUtils.clearBit(BitUtils.clearBit(extract[7], 0), 1);
                if (ecoMode == 1) {
                    extract[5] = BitUtils.setBit(extract[5], 0);
                } else {
                    extract[5] = BitUtils.clearBit(extract[5], 0);
                }
                return setValueWithRetry(ValueId.AIR_CONDITION_ECO_MODE_VALUE, ecoMode, extract, 1000, 3);
            }
        } catch (Throwable e) {
            this.logger.error("Error while sending Alberio ctrl frame!", e);
        }
        return false;
    }

    /**
     * Bits 4 and 5 of byte 7 are exclusive: 0 sets bit 4 and clears bit 5, and any other number
     * does the reverse. Bits 0 and 1 of byte 7 stay as read.
     */
    private boolean setInverterValue(int i) {
        try {
            byte[] extract = readStatusFrame();
            if (extract != null) {
                if (i == 0) {
                    extract[7] = BitUtils.clearBit(BitUtils.setBit(extract[7], 4), 5);
                } else {
                    extract[7] = BitUtils.clearBit(BitUtils.setBit(extract[7], 5), 4);
                }
                return setValueWithRetry(ValueId.AIR_CONDITION_INVERTER_VALUE, i, extract, 1000, 3);
            }
        } catch (Throwable e) {
            this.logger.error("Error while sending Alberio ctrl frame!", e);
        }
        return false;
    }

    /**
     * Bit 6 of byte 0 carries on or off. For a non-zero level, level minus one goes into byte 5
     * through BitUtils.setBits with 3 and 5; for example, light value 3 writes 2. For 0, byte 5
     * keeps its bits.
     */
    private boolean setLightValue(int i) {
        try {
            byte[] extract = readStatusFrame();
            if (extract != null) {
                extract[7] = BitUtils.clearBit(extract[7], 0);
                extract[7] = BitUtils.clearBit(extract[7], 1);
                if (i == 0) {
                    extract[0] = BitUtils.clearBit(extract[0], 6);
                } else {
                    extract[0] = BitUtils.setBit(extract[0], 6);
                }
                if (i != 0) {
                    extract[5] = (byte) BitUtils.setBits(extract[5], 3, 5, i - 1);
                }
                return setValueWithRetry(ValueId.AIR_CONDITION_LIGHT_VALUE, i, extract, 1000, 3);
            }
        } catch (Throwable e) {
            this.logger.error("Error while sending Alberio ctrl frame!", e);
        }
        return false;
    }

    /**
     * 0 switches the unit off through setTemperature(0) alone. Any other value replays the cached
     * temperature, fan mode and mode, in that order. Each setter reads the status again, so later
     * writes build on earlier ones.
     */
    private boolean setAirConditionValue(int i) {
        if (i == 0) {
            return setTemperature(0);
        }
        // all three are applied, even if one of them fails
        boolean temperatureSet = setTemperature(getTemperatureValue());
        boolean fanModeSet = setFanMode(getFanModeValue());
        boolean modeSet = setMode(getModeValue());
        return temperatureSet && fanModeSet && modeSet;
    }

    public static int getCompressorFlag(byte size) {
        return BitUtils.extractLowBits(size, 6);
    }

    /**
     * Returns true without writing or caching when the info frame shows the unit on with this fan
     * mode already. Otherwise the value is cached before the write, so setAirConditionValue reuses
     * it even when the write fails. A null info frame returns false and caches nothing.
     */
    private boolean setFanMode(int input) {
        byte[] extract = readInfoFrame();
        if (extract != null) {
            if (1 == isAcOn(extract) && input == decodeFanMode(extract)) {
                return true;
            }
            ValueId valueId = ValueId.AIR_CONDITION_FAN_MODE;
            cacheValue(input, valueId);
            try {
                byte[] data = readStatusFrame();
                if (data != null) {
                    data[7] = BitUtils.clearBit(BitUtils.clearBit(data[7], 0), 1);
                    // Bit 7 of payload byte 0 is the bit isAcOn reads, so changing the fan also
                    // switches the unit on.
                    data[0] = BitUtils.setBit(BitUtils.setBit(data[0], 2), 7);
                    // Fan mode goes into bits 2 and 3 of byte 1, which decodeFanMode reads as
                    // reply byte 4. 0 clears both bits, 1 sets bit 2, 2 sets bit 3, and 3 or any
                    // other number sets both.
                    if (input == 0) {
                        data[1] = BitUtils.clearBit(BitUtils.clearBit(data[1], 2), 3);
                    } else if (input == 1) {
                        data[1] = BitUtils.clearBit(BitUtils.setBit(data[1], 2), 3);
                    } else if (input == 2) {
                        data[1] = BitUtils.setBit(BitUtils.clearBit(data[1], 2), 3);
                    } else {
                        data[1] = BitUtils.setBit(BitUtils.setBit(data[1], 2), 3);
                    }
                    return setValueWithRetry(valueId, input, data, 1000, 3);
                }
            } catch (Throwable e) {
                this.logger.error("Error while sending Alberio ctrl frame!", e);
            }
        }
        return false;
    }

    /**
     * The early exit works as in setFanMode, but here the value is cached only after a payload is
     * built. A failed status read therefore leaves the cache unchanged.
     */
    private boolean setMode(int value) {
        byte[] extract = readInfoFrame();
        if (extract != null) {
            if (1 == isAcOn(extract) && value == decodeMode(extract)) {
                return true;
            }
            try {
                byte[] data = readStatusFrame();
                if (data != null) {
                    data[7] = BitUtils.clearBit(BitUtils.clearBit(data[7], 0), 1);
                    data[0] = BitUtils.setBit(data[0], 2);
                    byte firstByte = BitUtils.setBit(data[0], 7);
                    data[0] = firstByte;
                    byte secondByte = BitUtils.clearBit(BitUtils.clearBit(data[1], 0), 1);
                    byte newFirstByte;
                    // 0 clears bit 1 of byte 0 and any other value sets it. In byte 1, 2 sets bit
                    // 0, 3 sets bit 1, 4 sets both, and 0 or 1 leave both clear.
                    if (value == 0) {
                        newFirstByte = BitUtils.clearBit(firstByte, 1);
                    } else {
                        newFirstByte = BitUtils.setBit(firstByte, 1);
                    }
                    if (value == 4) {
                        secondByte = BitUtils.setBit(BitUtils.setBit(secondByte, 0), 1);
                    } else if (value == 3) {
                        secondByte = BitUtils.setBit(secondByte, 1);
                    } else if (value == 2) {
                        secondByte = BitUtils.setBit(secondByte, 0);
                    }
                    // This is the bit setEcoMode writes, so every mode change also clears eco
                    // mode.
                    byte sixthByte = BitUtils.clearBit(data[5], 0);
                    data[0] = newFirstByte;
                    data[1] = secondByte;
                    data[5] = sixthByte;
                    ValueId valueId = ValueId.AIR_CONDITION_MODE;
                    cacheValue(value, valueId);
                    return setValueWithRetry(valueId, value, data, 1000, 3);
                }
            } catch (Throwable e) {
                this.logger.error("Error while sending Alberio ctrl frame!", e);
            }
        }
        return false;
    }

    private boolean setTemperature(int temperature) {
        byte[] extract = readInfoFrame();
        if (extract != null) {
            if (1 == isAcOn(extract) && temperature == decodeTemperature(extract)) {
                return true;
            }
            ValueId valueId = ValueId.AIR_CONDITION_TEMPERATURE;
            // 0 switches the unit off; the temperature to switch on with stays
            if (temperature != 0) {
                cacheValue(temperature, valueId);
            }
            try {
                byte[] data = readStatusFrame();
                if (data != null) {
                    data[7] = BitUtils.clearBit(BitUtils.clearBit(data[7], 0), 1);
                    byte firstByte = BitUtils.setBit(data[0], 2);
                    data[0] = firstByte;
                    // 0 clears the on flag and leaves the temperature bits alone. Any other value
                    // sets the flag and writes temperature minus 16 into byte 1; for example, 22
                    // is written as 6, and decodeTemperature reads back 6 + 16 = 22.
                    if (temperature == 0) {
                        data[0] = BitUtils.clearBit(firstByte, 7);
                    } else {
                        data[0] = BitUtils.setBit(firstByte, 7);
                        data[1] = (byte) BitUtils.setBits(data[1], 4, 4, temperature - 16);
                    }
                    return setValueWithRetry(valueId, temperature, data, 1000, 3);
                }
            } catch (Throwable e) {
                this.logger.error("Error while sending Alberio ctrl frame!", e);
            }
        }
        return false;
    }

    /**
     * Converts the value to the raw number applyValue expects. For a categorical config, the
     * value's string goes through categoryIndexOf; otherwise normalizeValue converts it. getValue
     * applies the reverse mapping.
     */
    @Override
    public boolean writeValue(ValueId valueId, Value<?> value) {
        validateValue(valueId, value);
        ConfigMap config = getConfig(valueId);
        if (ValueConfigs.getValueType(config) == ValueType.CATEGORICAL) {
            return applyValue(valueId, AbstractDevice.categoryIndexOf(value.asString(), config));
        }
        return applyValue(valueId, AbstractDevice.normalizeValue(value, config));
    }

    /**
     * Read-only ids such as AC_WORKING or LIVING_MEASURED_TEMPERATURE throw here. Number.intValue
     * truncates any fractional part.
     */
    protected boolean applyValue(ValueId valueId, Number value) {
        switch (valueId) {
            case AIR_CONDITION_MODE:
                return setMode(value.intValue());
            case AIR_CONDITION_FAN_MODE:
                return setFanMode(value.intValue());
            case AIR_CONDITION_ECO_MODE_VALUE:
                return setEcoMode(value.intValue());
            case AIR_CONDITION_INVERTER_VALUE:
                return setInverterValue(value.intValue());
            case AIR_CONDITION_TEMPERATURE:
                return setTemperature(value.intValue());
            case AIR_CONDITION_VALUE:
                return setAirConditionValue(value.intValue());
            case AIR_CONDITION_LIGHT_VALUE:
                return setLightValue(value.intValue());
            default:
                throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
        }
    }

    public static int decodeTemperature(byte[] data) {
        return BitUtils.extractLowBits(data[4], 4) + 16;
    }

    int decodeFanMode(byte[] data) {
        return BitUtils.extractBits(data[4], 2, 2);
    }

    /**
     * Bit 1 of byte 3 is the high bit over the low two bits of byte 4, and any non-zero result
     * loses 3. All three bits set gives 7, which becomes mode 4; low 1 plus the high bit gives 5,
     * which becomes 2; the high bit alone gives 4, which becomes 1. Without the high bit, low 2
     * gives -1.
     */
    int decodeMode(byte[] data) {
        byte highBit = (byte) (data[3] >> 1 & 1);
        int mode = (byte) (data[4] & 3) | highBit << 2;
        return mode > 0 ? mode - 3 : mode;
    }

    /**
     * Takes the full 11-byte reply from readInfoFrame, not the 8-byte payload. Bit 7 of byte 3 is
     * the bit the setters set in payload byte 0 to switch the unit on.
     */
    public static int isAcOn(byte[] in) {
        if (BitUtils.isBitSet(in[3], 7)) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns a boolean, unlike the 1-or-0 readers below.
     */
    boolean isInsideSensorOk(byte[] in) {
        return BitUtils.isBitSet(in[10], 0);
    }

    int isCompressorRunning(byte[] in) {
        if (BitUtils.isBitSet(in[8], 0)) {
            return 1;
        }
        return 0;
    }

    int isEcoMode(byte[] in) {
        if (BitUtils.isBitSet(in[8], 1)) {
            return 1;
        }
        return 0;
    }

    int isSensorWorking(byte[] in) {
        if (BitUtils.isBitSet(in[9], 0)) {
            return 1;
        }
        return 0;
    }

    /**
     * Each attempt sends c as frame 8, sleeps a fixed second, calls readValues and compares
     * ConditionParser.getIntOrZero on lastValues with value; sleepMs is waited only after a
     * mismatch. With the callers' 1000 ms and 3 retries, a failing write takes about six seconds
     * plus bus time. An exception, including an interrupted sleep, is logged and the next attempt
     * starts at once. A failure inside disableCibus is only logged, and the result stays true.
     */
    protected boolean setValueWithRetry(ValueId valueId, int value, byte[] c, long sleepMs, int retries) {
        logger.debug("setting {} to `{}`", valueId, Integer.valueOf(value));
        for (int i = 0; i < retries; i++) {
            try {
                LinFrame linFrame = new LinFrame(this.device, (byte) 8, c);
                this.transport.sendControlFrame(linFrame);
                Thread.sleep(1000);
                readValues();
                if (ConditionParser.getIntOrZero(valueId, this.lastValues) == value) {
                    logger.debug("successfully set {} to {}", valueId, Integer.valueOf(value));
                    try {
                        disableCibus(c);
                    } catch (Throwable th) {
                        logger.warn("Error disabling CIBUS comm after successful set of {} to {}", valueId, Integer.valueOf(value));
                    }
                    return true;
                }
                Thread.sleep(sleepMs);
            } catch (Throwable th2) {
                logger.warn("Error setting new {} value in retry {}", new Object[]{getDeviceType(), Integer.valueOf(i), th2});
            }
        }
        logger.info("failed to set value of {}", valueId);
        return false;
    }

    /**
     * Edits the caller's array in place, then sends it once more as frame 8.
     */
    private void disableCibus(byte[] data) throws Exception {
        data[7] = BitUtils.clearBit(BitUtils.setBit(data[7], 1), 0);
        LinFrame linFrame = new LinFrame(this.device, (byte) 8, data);
        transport.sendControlFrame(linFrame);
    }

    /**
     * The key follows the value in the arguments; the entry is written only when the boxed value
     * differs.
     */
    private void cacheValue(int value, ValueId index) {
        if (!Integer.valueOf(value).equals(this.cachedValues.get(index))) {
            this.cachedValues.put(index, value);
        }
    }

    /**
     * Reads the recorded number through readValue, so nothing goes on the bus. For a categorical
     * config, the number is turned back into the category id at that index.
     */
    @Override
    public Value<?> getValue(ValueId id) {
        checkValueId(id);
        Number value = readValue(id);
        ConfigMap config = getConfig(id);
        if (ValueConfigs.getValueType(config) == ValueType.CATEGORICAL) {
            return new Value<>(AbstractDevice.categoryIdAt(value.intValue(), config));
        }
        return new Value<>(value);
    }

    /**
     * A flush failure aborts initialization as a RuntimeException that wraps the cause.
     */
    @Override
    public void initialize() {
        super.initialize();
        try {
            this.resource.flush();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The Integer cast holds because the constructor and cacheValue only ever put Integer values.
     */
    private Integer getTemperatureValue() {
        return (Integer) this.cachedValues.get(ValueId.AIR_CONDITION_TEMPERATURE);
    }

    private Integer getModeValue() {
        return (Integer) this.cachedValues.get(ValueId.AIR_CONDITION_MODE);
    }

    private Integer getFanModeValue() {
        return (Integer) this.cachedValues.get(ValueId.AIR_CONDITION_FAN_MODE);
    }
}
