/*
 * Drives a water heater over a LIN bus through a UART communicator. Each poll in readValues
 * requests info frame 0x38, checks its checksum and decodes temperature, energy source, working
 * flag, fault code, mains flag and temperature level into the inherited lastValues map. writeValue
 * turns a categorical value into an index and builds an 8-byte control payload for frame 0x37.
 * sendWithRetry then resends it and re-polls until the stored value matches. The device version
 * comes from a diagnostic request on 0x3C and a response on 0x3D, and is cached once read.
 * currentMode is shared state: readValues and setEnergySource write it, and setTemperatureLevel
 * reads it to build byte 2 of its payload.
 */
package eldenix;

import app.protocol.LinFrame;

import com.misarex.lib.mach.devices.error.DeviceException;
import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import app.config.ValueConfigs;
import app.device4.AbstractDevice;
import app.device4.BusType;
import app.devicestore.DeviceStore;
import codec.BitUtils;
import config.ConfigMap;
import logging3.Logger2;
import logging3.LoggerFactory;
import lombok.SneakyThrows;
import mapping.ConditionParser;
import transport.UartCommunicator;
import value.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents the Whale water heater. Values are decoded from the info LIN frame; the device
 * version is read from a diagnostic response.
 */
public class WhaleWaterHeater extends AbstractDevice {

    /**
     * Fixed set of the six value ids this device exposes, returned as-is by getChannels; it is
     * wrapped unmodifiable so callers cannot alter it.
     */
    private final static Set<ValueConfigs.ValueId> supportedValueIds;

    /**
     * Fault keys found active by the last updateFaults call; cleared at the start of each decode,
     * and readValues publishes only its first entry.
     */
    private final ArrayList<String> activeFaults;
    private final UartCommunicator communicator;
    private final BusType linConnection;
    private final ValueConfigs.DeviceType deviceType3;
    private final Logger2 logger8;
    private final DeviceStore observer;
    /**
     * Null until readDeviceVersion gets a valid response; after that it is returned directly, so
     * the diagnostic exchange is not repeated.
     */
    private Integer cachedVersion = null;
    /**
     * Count of consecutive failed polls; reset to 0 by any poll with a valid checksum and passed
     * to handlePollFailure on each failure.
     */
    private int pollFailures;
    /**
     * Last known mode; readValues sets it from the decoded frame, setEnergySource sets it before
     * sending, and setTemperatureLevel reads it.
     */
    private HeaterMode currentMode;
    /**
     * Chooses which info-frame layout readValues decodes the mode from; set only in the
     * constructor.
     */
    private boolean versionAtLeast3;

    static {
        supportedValueIds = Collections.unmodifiableSet(
                new HashSet<>(Arrays.asList(new ValueConfigs.ValueId[]{ValueConfigs.ValueId.MAINS_SUPPLY_VALUE,
                                                                       ValueConfigs.ValueId.WATER_HEATER_TEMPERATURE,
                                                                       ValueConfigs.ValueId.WATER_HEATER_ENERGY_SOURCE,
                                                                       ValueConfigs.ValueId.WATER_HEATER_MEASURED_TEMPERATURE,
                                                                       ValueConfigs.ValueId.WATER_HEATER_WORKING,
                                                                       ValueConfigs.ValueId.WATER_HEATER_ERROR_VALUE}))
                                  );
    }

    /**
     * Config-derived state is set here; lastValues is seeded so getValue has a value to return
     * before the first successful poll.
     */
    public WhaleWaterHeater(UartCommunicator communicator, BusType linConnection, ConfigMap info, ConfigMap config, DeviceStore observer, LoggerFactory loggerFactory, ValueConfigs.DeviceType deviceType3, Long pollInterval) {
        super(deviceType3, config, loggerFactory.getLogger(WhaleWaterHeater.class));
        this.activeFaults = new ArrayList<>();
        this.pollFailures = 0;
        this.currentMode = HeaterMode.OFF;
        this.versionAtLeast3 = false;

        setPollInterval(pollInterval);

        this.communicator = communicator;
        this.linConnection = linConnection;
        this.deviceType3 = deviceType3;

        logger8 = loggerFactory.getLogger(WhaleWaterHeater.class);
        this.observer = observer;

        if (info.containsKey("deviceVersion")) {
            // The deviceVersion entry must be a Number or the cast throws; for example 3 or 4
            // gives true and 1 or 2 gives false, and a missing key leaves it false.
            this.versionAtLeast3 = ((Number) info.get("deviceVersion")).intValue() >= 3;
        }

        lastValues.put(ValueConfigs.ValueId.WATER_HEATER_TEMPERATURE, 0);
        lastValues.put(ValueConfigs.ValueId.MAINS_SUPPLY_VALUE, 0);
        lastValues.put(ValueConfigs.ValueId.WATER_HEATER_ENERGY_SOURCE, 0);
        // WORKING starts at 1, the same value readValues stores when the working bit is clear.
        lastValues.put(ValueConfigs.ValueId.WATER_HEATER_WORKING, 1);
        // The error value is a String, unlike the other seeds, because getValue casts it to
        // String.
        lastValues.put(ValueConfigs.ValueId.WATER_HEATER_ERROR_VALUE, "");
    }

    /**
     * Maps the fault code to fault keys, calling setFault for every key on each decode so a key
     * that is no longer active is reported as inactive. The code sets tell apart, so at most one
     * key becomes active; for example code 7 activates only the gas-supply key, and codes 0 and 11
     * to 14 activate none.
     */
    private void updateFaults(int code) {
        this.activeFaults.clear();

        setFault("whaleWaterHeaterInadequateGasSupply", code == 1 || code == 7);
        setFault("whaleWaterHeaterOverheatProtection", code == 2 || code == 3);
        setFault("whaleWaterHeaterInadequateSupplyVoltage", code == 4);
        setFault("whaleWaterHeaterFlueBlockage", code == 5);
        setFault("whaleWaterHeaterInternalFault", code == 6 || code == 8 || code == 9 || code == 10);
        setFault("whaleWaterHeaterMultipleFaults", code == 15);
    }

    /**
     * Fixed 8-byte diagnostic request sent as frame 0x3C by readDeviceVersion; a new array is
     * built on each call.
     */
    private static byte[] diagnosticPayload() {
        return new byte[]
                {0x37, 0x06, (byte) 0xB2, 0x00, 0x53, 0x4d, 0x57, 0x43};
    }


    /**
     * Returns a new all-zero 8-byte array on each call, because callers write bytes 0 to 2 into
     * it.
     */
    private byte[] emptyPayload() {
        return new byte[]
                {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    }

    /**
     * SneakyThrows lets the checked DeviceException escape unchecked. Communication errors are
     * only logged and leave response null, so they end in that DeviceException too. The version is
     * cached only on success, so a failed call is retried in full next time.
     */
    @SneakyThrows
    private int readDeviceVersion() {
        // query
        if (cachedVersion != null) {
            return cachedVersion;
        }
        byte[] response = null;

        byte[] messagePayload = diagnosticPayload();
        LinFrame linFrame;

        try {
            linFrame = new LinFrame(linConnection, (byte) 0x3C, messagePayload);
            communicator.sendControlFrame(linFrame);
            linFrame = new LinFrame(linConnection, (byte) 0x3D);
            response = communicator.sendInfoFrame(linFrame);
        } catch (DeviceTimedoutException | MalformedMessageException | RequestFailedException e) {
            logger8.debug("Error getting diagnostic response from Whale water heater. Error {}", e);
        } catch (UartCommunicatorBlockedException e) {
            logger8.errorArgs(
                    "Cannot send info frame to Whale water heater, because UART is blocked.");
        }

        // A valid reply must hold the seven expected bytes at indices 3 to 9, which fixes its
        // length at 11 bytes.
        if (response == null || !isValidVersionResponse(response)) {
            throw new DeviceException("Whale water heater is not connected!");
        }

        // Byte 10 is read unsigned, so 0x03 gives 3 and 0xFF gives 255 rather than -1.
        cachedVersion = (int) response[10] & 0xFF;

        return cachedVersion;
    }

    /**
     * Bit 4 is gas and bits 0 to 2 are EL1 to EL3. When more than one EL bit is set, the lowest
     * wins: 0x12 (bits 1 and 4) gives GAS_EL2, and 0x05 (bits 0 and 2) gives EL1. The final EL3
     * return is reached only with gas clear and bit 2 the sole EL bit set, since all-clear is
     * handled first.
     */
    private HeaterMode decodeEnergySource(byte energySourceByte) {

        boolean isGasOn = isGasActive(energySourceByte);
        boolean isEL1On = isEl1Active(energySourceByte);
        boolean isEL2On = isEl2Active(energySourceByte);
        boolean isEL3On = isEl3Active(energySourceByte);

        if (!isGasOn && !isEL1On && !isEL2On && !isEL3On) {
            return HeaterMode.OFF;
        } else if (isGasOn) {
            if (isEL1On) {
                return HeaterMode.GAS_EL1;
            } else if (isEL2On) {
                return HeaterMode.GAS_EL2;
            } else if (isEL3On) {
                return HeaterMode.GAS_EL3;
            }
            return HeaterMode.GAS;
        } else {
            if (isEL1On) {
                return HeaterMode.EL1;
            } else if (isEL2On) {
                return HeaterMode.EL2;
            }
            return HeaterMode.EL3;
        }
    }

    private int extractErrorCode(byte errorByte) {
        // Passes byte 8 with width 4; updateFaults reads the result as a code up to 15.
        return BitUtils.extractLowBits(errorByte, 4);
    }

    /**
     * Only the integer-valued ids are served here; the error value is a String and is handled by
     * getValue before this is called. The Integer cast requires the stored value to be an Integer.
     */
    private Number getRawValue(ValueConfigs.ValueId valueId) {
        switch (valueId) {
            case WATER_HEATER_MEASURED_TEMPERATURE:
            case WATER_HEATER_TEMPERATURE:
            case MAINS_SUPPLY_VALUE:
            case WATER_HEATER_ENERGY_SOURCE:
            case WATER_HEATER_WORKING: {
                return (Integer) lastValues.get(valueId);
            }
            default:
                throw new IllegalArgumentException(this.getClass().getSimpleName()
                                                   + ": valueId: " + valueId + " not supported!");
        }
    }

    private int decodeTemperature(byte[] msg) {
        // Bytes 3 (low) and 4 (high) form an unsigned 16-bit value, for example 0x3A and 0x0B give
        // 0x0B3A = 2874.
        int value = ((msg[4] & 0xFF) << 8) | (msg[3] & 0xFF);
        // A raw zero is reported as 0 rather than run through the offset, which would give -273.
        if (value == 0) {
            return 0;
        }
        value -= 2730;
        // Continuing the example, 2874 - 2730 = 144, and 144 * 0.1 = 14.4 rounds to 14; Math.round
        // returns a long, hence the cast.
        return (int) Math.round(value * 0.1);
    }

    /**
     * Gives the two bytes placed at payload bytes 0 and 1. Levels 0 and 1 share a pair, and any
     * level other than 0, 1 or 2, including negative ones, gets the level-3 pair.
     */
    private byte[] buildTemperatureCommand(int level) {
        switch (level) {
            case 2:
                return new byte[]{(byte) 0xD0, 0x0C};
            case 1:
            case 0:
                return new byte[]{(byte) 0xA4, 0x0B};
            default:
                return new byte[]{0x7A, 0x0D}; // level 3, default
        }
    }

    /**
     * When an observer is present, each call reports the key against WATER_HEATER_WORKING with its
     * active flag, whether true or false; only active keys are added to activeFaults.
     */
    private void setFault(String faultKey, boolean active) {
        if (observer != null) {
            reportError(faultKey, null, ValueConfigs.ValueId.WATER_HEATER_WORKING, active, observer);
        }
        if (active) {
            activeFaults.add(faultKey);
        }
    }

    // Resets the values after repeated poll failures
    private void handlePollFailure(int failures) {
        // The check runs on every failure, so from the fifth consecutive failure onward each
        // further failure zeroes the values again. Measured temperature and the error string are
        // left unchanged.
        if (failures >= 5) {
            HashMap<ValueConfigs.ValueId, Integer> updates = new HashMap<>();
            updates.put(ValueConfigs.ValueId.WATER_HEATER_TEMPERATURE, 0);
            updates.put(ValueConfigs.ValueId.MAINS_SUPPLY_VALUE, 0);
            updates.put(ValueConfigs.ValueId.WATER_HEATER_ENERGY_SOURCE, 0);
            updates.put(ValueConfigs.ValueId.WATER_HEATER_WORKING, 0);
            updateIntegers(updates);
        }
    }

    private static boolean isEl1Active(byte b) {
        return BitUtils.isBitSet(b, 0);
    }

    private static boolean isEl2Active(byte b) {
        return BitUtils.isBitSet(b, 1);
    }

    private static boolean isEl3Active(byte b) {
        return BitUtils.isBitSet(b, 2);
    }

    /**
     * Bit 7 of byte 10; readValues stores it inverted, 0 when set and 1 when clear.
     */
    private static boolean isWorking(byte[] data) {
        return BitUtils.isBitSet(data[10], 7);
    }

    private static boolean isGasActive(byte b) {
        return BitUtils.isBitSet(b, 4);
    }

    private static boolean isValidVersionResponse(byte[] data) {
        byte[] expectedInfo = new byte[]{0x37, 0x06, (byte) 0xF2, 0x53, 0x4d, 0x57, 0x43};
        // Drops bytes 0 to 2 and the last byte; a response shorter than 4 bytes makes copyOfRange
        // throw, and the caller catches that only as far as its own callers do.
        byte[] infoMessage = Arrays.copyOfRange(data, 3, data.length - 1);

        return Arrays.equals(expectedInfo, infoMessage);
    }


    /**
     * energySource is a category index compared against HeaterMode codes; byte 2 uses the same bit
     * layout decodeEnergySource reads, for example GAS_EL3 sets bits 2 and 4 (0x14). currentMode
     * changes before the send, so it holds the requested mode even when the write is not
     * confirmed. A code matching no branch, OFF included, leaves byte 2 zero and currentMode
     * unchanged.
     */
    private synchronized boolean setEnergySource(int energySource) {
        byte[] commandPayload;

        try {
            commandPayload = emptyPayload();

            if (energySource == HeaterMode.GAS.getCode()) {
                currentMode = HeaterMode.GAS;
                commandPayload[2] = BitUtils.setBit(commandPayload[2], 4);
            } else if (energySource == HeaterMode.EL1.getCode()) {
                currentMode = HeaterMode.EL1;
                commandPayload[2] = BitUtils.setBit(commandPayload[2], 0);
            } else if (energySource == HeaterMode.EL2.getCode()) {
                currentMode = HeaterMode.EL2;
                commandPayload[2] = BitUtils.setBit(commandPayload[2], 1);
            } else if (energySource == HeaterMode.EL3.getCode()) {
                currentMode = HeaterMode.EL3;
                commandPayload[2] = BitUtils.setBit(commandPayload[2], 2);
            } else if (energySource == HeaterMode.GAS_EL1.getCode()) {
                currentMode = HeaterMode.GAS_EL1;
                commandPayload[2] = BitUtils.setBit(commandPayload[2], 0);
                commandPayload[2] = BitUtils.setBit(commandPayload[2], 4);
            } else if (energySource == HeaterMode.GAS_EL2.getCode()) {
                currentMode = HeaterMode.GAS_EL2;
                commandPayload[2] = BitUtils.setBit(commandPayload[2], 1);
                commandPayload[2] = BitUtils.setBit(commandPayload[2], 4);
            } else if (energySource == HeaterMode.GAS_EL3.getCode()) {
                currentMode = HeaterMode.GAS_EL3;
                commandPayload[2] = BitUtils.setBit(commandPayload[2], 2);
                commandPayload[2] = BitUtils.setBit(commandPayload[2], 4);
            }

            // Bytes 0 and 1 always carry the level-0 pair from buildTemperatureCommand.
            byte[] tempCmd = buildTemperatureCommand(0);
            commandPayload[0] = tempCmd[0];
            commandPayload[1] = tempCmd[1];

            // Before version 3, non-plain heaters report the mode code minus one (OFF stays 0).
            int expectedValue = energySource;
            // Mirrors how readValues stores the mode before version 3; for example GAS_EL1 (code
            // 5) on a non-plain heater is expected to read back as 4.
            if (!versionAtLeast3 && deviceType3 != ValueConfigs.DeviceType.WHALE_WATER_HEATER
                && energySource != HeaterMode.OFF.getCode()) {
                expectedValue = energySource - 1;
            }
            return sendWithRetry(ValueConfigs.ValueId.WATER_HEATER_ENERGY_SOURCE, expectedValue, commandPayload);
        } catch (Throwable e) {
            logger8.error("Error constructing command message for Whale heater.", e);
            return false;
        }
    }

    /**
     * Each attempt sends the payload on frame 0x37, waits 4000 ms, then calls readValues to
     * refresh lastValues and compares the stored value. It returns true on the first match and
     * false after three misses, blocking for about 12 s at worst. It runs under the caller's
     * monitor. Any exception, including an interrupt during the sleep, is wrapped in a
     * RuntimeException.
     */
    private boolean sendWithRetry(ValueConfigs.ValueId valueId, int expectedValue, byte[] commandPayload) {
        int retries = 3;
        long writeRetryMilliseconds = 4000; // ms

        try {
            LinFrame linFrame;
            logger8.debug("setting {} to `{}` with wait interval {} and total retries {}", valueId, expectedValue, writeRetryMilliseconds, retries);
            for (int retryN = 0; retryN < retries; retryN++) {
                logger8.traceArgs("retryN: {}", retryN);

                linFrame = new LinFrame(linConnection, (byte) 0x37, commandPayload);
                communicator.sendControlFrame(linFrame);
                Thread.sleep(writeRetryMilliseconds);

                readValues();
                int currentVal = ConditionParser.getIntOrZero(valueId, lastValues);
                if (currentVal == expectedValue) {
                    logger8.debug("successfully set {} to {}", valueId, expectedValue);
                    return true;
                }
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }

        logger8.info("failed to set value of {}", valueId);
        return false;
    }

    /**
     * temperature is the category index. Level 0 sends byte 2 as zero. Otherwise byte 2 is built
     * from currentMode with EL1 on bit 1, EL2 on bit 2, EL3 on bit 3, and bit 4 for any gas mode
     * and for OFF. For example, GAS_EL2 at level 2 sends D0 0C 14.
     */
    private synchronized boolean setTemperatureLevel(int temperature) {
        byte[] commandPayload;
        byte[] tempCmd = buildTemperatureCommand(temperature);

        try {
            commandPayload = emptyPayload();
            commandPayload[0] = tempCmd[0];
            commandPayload[1] = tempCmd[1];
            if (temperature == 0) {
                commandPayload[2] = (byte) 0x00;
            } else {
                if (currentMode == HeaterMode.EL1 || currentMode == HeaterMode.GAS_EL1) {
                    commandPayload[2] = BitUtils.setBit(commandPayload[2], 1);
                }
                if (currentMode == HeaterMode.EL2 || currentMode == HeaterMode.GAS_EL2) {
                    commandPayload[2] = BitUtils.setBit(commandPayload[2], 2);
                }
                if (currentMode == HeaterMode.EL3 || currentMode == HeaterMode.GAS_EL3) {
                    commandPayload[2] = BitUtils.setBit(commandPayload[2], 3);
                }
                if (currentMode == HeaterMode.GAS
                    || currentMode == HeaterMode.GAS_EL1
                    || currentMode == HeaterMode.GAS_EL2
                    || currentMode == HeaterMode.GAS_EL3) {
                    commandPayload[2] = BitUtils.setBit(commandPayload[2], 4);
                }
                if (currentMode == HeaterMode.OFF) {
                    commandPayload[2] = BitUtils.setBit(commandPayload[2], 4);
                }
            }
            // The readback compares against the level readValues derives from byte 6, which ranges
            // from 0 to 3.
            return sendWithRetry(ValueConfigs.ValueId.WATER_HEATER_TEMPERATURE, temperature, commandPayload);
        } catch (Throwable e) {
            logger8.error("Error constructing command message for Whale heater.", e);
            return false;
        }
    }

    /**
     * Always holds the LIN bus number and holds deviceVersion only if one of two reads succeeds.
     * When both fail the key is absent, and a device built from this config decodes with the
     * pre-version-3 layout.
     */
    @Override
    public ConfigMap getDeviceConfig() {
        ConfigMap configMap = new ConfigMap();

        configMap.put("lin", BusType.toNumber(linConnection));
        int triesLeft = 2;
        while (triesLeft > 0) {
            --triesLeft;
            try {
                configMap.put("deviceVersion", readDeviceVersion());
                break;
            } catch (Throwable e) {
                logger8.trace("Error extracting Whale water heater version.");
            }
        }
        return configMap;
    }

    /**
     * Up to two tries; a try counts only if the 0x38 frame passes its checksum, and then that try
     * ends the loop whatever the version. The electric type accepts versions 2 and 4, and any
     * other type accepts 1 and 3. Exceptions, including version read failures, just move on to the
     * next try.
     */
    @Override
    public boolean isConnected2() {
        boolean connected = false;
        byte[] response = null;
        int triesLeft = 2;
        LinFrame linFrame;

        while (triesLeft > 0) {
            --triesLeft;
            try {
                linFrame = new LinFrame(linConnection, (byte) 0x38);
                response = communicator.sendInfoFrame(linFrame);

                if (BitUtils.verifyChecksum(response, true)) {
                    // Confirm via the device version that the heater is of this device type
                    // (electric or gas).
                    int version = readDeviceVersion();
                    if (deviceType3 == ValueConfigs.DeviceType.WHALE_WATER_HEATER_ELECTRICITY) {
                        connected = version == 2 || version == 4;
                    } else {
                        connected = version == 1 || version == 3;
                    }
                    break;
                }
            } catch (Throwable ignore) {
            }
        }
        return connected;
    }

    @Override
    public void initialize() {
        super.initialize();
        try {
            this.observer.flush();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only categorical energy source and temperature can be written; the category name becomes its
     * index in the config. Any other id or value type throws after validation.
     */
    @Override
    public boolean writeValue(ValueConfigs.ValueId valueId, Value<?> value) {
        validateValue(valueId, value);
        ConfigMap config = getConfig(valueId);
        if (ValueConfigs.getValueType(config) == ValueConfigs.ValueType.CATEGORICAL) {
            int valueIndex = AbstractDevice.categoryIndexOf(value.asString(), config);
            if (valueId == ValueConfigs.ValueId.WATER_HEATER_ENERGY_SOURCE) {
                return setEnergySource(valueIndex);
            } else if (valueId == ValueConfigs.ValueId.WATER_HEATER_TEMPERATURE) {
                return setTemperatureLevel(valueIndex);
            }
        }
        throw new IllegalArgumentException(this.getClass().getSimpleName()
                                           + ": valueId: " + valueId + " not supported!");
    }

    /**
     * The error value is returned as its stored string. Categorical ids turn the stored integer
     * into a category id through the config, and all others return the raw number.
     */
    @Override
    public Value<?> getValue(ValueConfigs.ValueId valueId) {
        checkValueId(valueId);

        if (valueId == ValueConfigs.ValueId.WATER_HEATER_ERROR_VALUE) {
            return new Value<>((String) lastValues.get(valueId));
        }

        ConfigMap config = getConfig(valueId);
        if (ValueConfigs.getValueType(config) == ValueConfigs.ValueType.CATEGORICAL) {
            int valueCode = getRawValue(valueId).intValue();
            String categoryName = AbstractDevice.categoryIdAt(valueCode, config);
            return new Value<>(categoryName);
        }
        return new Value<>(getRawValue(valueId));
    }

    @Override
    public Set<ValueConfigs.ValueId> getChannels() {
        return supportedValueIds;
    }

    /**
     * Polls the info frame and stores every decoded value in one updateIntegers batch at the end,
     * except measured temperature and the error string, which are written as they are decoded. The
     * send-with-retry path calls this too, so writes and polls share the failure counter.
     */
    @Override
    protected void readValues() {
        try {
            // Read last info frame sent on the LIN bus
            LinFrame linFrame = new LinFrame(linConnection, (byte) 0x38);
            byte[] payload = communicator.sendInfoFrame(linFrame);

            // A bad checksum counts as a failed poll and leaves every stored value as it was.
            if (!BitUtils.verifyChecksum(payload, true)) {
                handlePollFailure(++pollFailures);
                return;
            }

            pollFailures = 0;

            boolean isTempNull = lastValues.get(ValueConfigs.ValueId.WATER_HEATER_MEASURED_TEMPERATURE) == null;
            // When bytes 3, 4 and 7 are all zero, or no measured temperature is stored yet, an
            // all-zero control frame goes out on 0x37; its failure is only logged and decoding
            // goes on.
            if ((payload[3] == 0 && payload[4] == 0 && payload[7] == 0) || isTempNull) {
                try {
                    byte[] syncPayload = emptyPayload();
                    linFrame = new LinFrame(linConnection, (byte) 0x37, syncPayload);
                    communicator.sendControlFrame(linFrame);
                } catch (Throwable e) {
                    logger8.error("Error sending sync frame to the Whale water heater!", e);
                }
            }

            int value = decodeTemperature(payload);
            updateIntegerValue(value, ValueConfigs.ValueId.WATER_HEATER_MEASURED_TEMPERATURE);

            HashMap<ValueConfigs.ValueId, Integer> updates = new HashMap<>();

            // From version 3, byte 9 holds a two-bit supply field and a two-bit mode field. Supply
            // 0 with mode 0 gives OFF, any supply with mode 0 gives GAS, and modes 1, 2 and 3 give
            // EL1, EL2 and EL3. This branch never yields a combined GAS_EL mode and does not add
            // the energy source to the batch.
            if (versionAtLeast3) {
                int supply = BitUtils.extractLowBits(payload[9], 2);
                int mode = BitUtils.extractBits(payload[9], 2, 2);
                if (supply == 0 && mode == 0) {
                    currentMode = HeaterMode.OFF;
                } else if (supply >= 1) {
                    if (mode == 0) {
                        currentMode = HeaterMode.GAS;
                    } else if (mode == 1) {
                        currentMode = HeaterMode.EL1;
                    } else if (mode == 2) {
                        currentMode = HeaterMode.EL2;
                    } else {
                        currentMode = HeaterMode.EL3;
                    }
                } else {
                    if (mode == 1) {
                        currentMode = HeaterMode.EL1;
                    } else if (mode == 2) {
                        currentMode = HeaterMode.EL2;
                    } else {
                        currentMode = HeaterMode.EL3;
                    }
                }
            } else {
                // Before version 3, the mode comes from byte 5. The plain type always stores 0,
                // and other types store the code minus one, so EL2 (3) is stored as 2, while GAS
                // (1) and OFF both store 0.
                currentMode = decodeEnergySource(payload[5]);
                if (deviceType3 == ValueConfigs.DeviceType.WHALE_WATER_HEATER) {
                    updates.put(ValueConfigs.ValueId.WATER_HEATER_ENERGY_SOURCE, 0);
                } else {
                    if (currentMode == HeaterMode.OFF) {
                        // off
                        updates.put(ValueConfigs.ValueId.WATER_HEATER_ENERGY_SOURCE, 0);
                    } else {
                        updates.put(ValueConfigs.ValueId.WATER_HEATER_ENERGY_SOURCE, currentMode.code - 1);
                    }
                }
            }

            if (isWorking(payload)) {
                updates.put(ValueConfigs.ValueId.WATER_HEATER_WORKING, 0);
            } else {
                updates.put(ValueConfigs.ValueId.WATER_HEATER_WORKING, 1);
            }

            // Only the first active fault key is published; with no active fault the error value
            // goes back to an empty string.
            updateFaults(extractErrorCode(payload[8]));
            if (!activeFaults.isEmpty()) {
                updateString(activeFaults.get(0), ValueConfigs.ValueId.WATER_HEATER_ERROR_VALUE);
            } else {
                updateString("", ValueConfigs.ValueId.WATER_HEATER_ERROR_VALUE);
            }

            // Bit 0 of byte 10 gives mains as 1 or 0.
            boolean mains = BitUtils.isBitSet(payload[10], 0);
            updates.put(ValueConfigs.ValueId.MAINS_SUPPLY_VALUE, mains ? 1 : 0);

            // In byte 6, bit 0 means level 3, bit 1 level 2 and bit 2 level 1; the highest set
            // level wins below.
            boolean level3 = BitUtils.isBitSet(payload[6], 0);
            boolean level2 = BitUtils.isBitSet(payload[6], 1);
            boolean level1 = BitUtils.isBitSet(payload[6], 2);

            boolean el3Fault = BitUtils.isBitSet(payload[10], 5);
            boolean el2Fault = BitUtils.isBitSet(payload[10], 4);
            boolean el1Fault = BitUtils.isBitSet(payload[10], 3);
            boolean gasFault = BitUtils.isBitSet(payload[10], 2);

            // Before version 3 the level is always reported; from version 3, OFF forces level 0.
            boolean isActiveOrStandby = true;
            if (versionAtLeast3) {
                isActiveOrStandby = currentMode != HeaterMode.OFF;
                logger8.debug("Whale heater, isActiveOrStandby: {}", isActiveOrStandby);
            }

            if (level3 && isActiveOrStandby) {
                updates.put(ValueConfigs.ValueId.WATER_HEATER_TEMPERATURE, 3);
            } else if (level2 && isActiveOrStandby) {
                updates.put(ValueConfigs.ValueId.WATER_HEATER_TEMPERATURE, 2);
            } else if (level1 && isActiveOrStandby) {
                updates.put(ValueConfigs.ValueId.WATER_HEATER_TEMPERATURE, 1);
            } else {
                updates.put(ValueConfigs.ValueId.WATER_HEATER_TEMPERATURE, 0);
            }

            updateIntegers(updates);
        } catch (RequestFailedException | MalformedMessageException | DeviceTimedoutException e) {
            logger8.warn("Error: Whale water heater info frame request failed, malformed or device timed out", e.getMessage());
            // Request failures count toward the reset threshold. A blocked UART is not counted,
            // and any other error is only logged.
            handlePollFailure(++pollFailures);
        } catch (UartCommunicatorBlockedException e) {
            logger8.debug("Error polling Whale Water heater values, because UART is blocked.");
        } catch (Throwable e) {
            logger8.warn("Error while polling values of Whale Water heater.", e.getMessage());
        }
    }

    // Enums describing current water heater state
    // Needed for tracking heater mode.
    enum HeaterMode {
        OFF(0),
        GAS(1),
        EL1(2),
        EL2(3),
        EL3(4),
        GAS_EL1(5),
        GAS_EL2(6),
        GAS_EL3(7);

        /**
         * Code used as the category index by setEnergySource and, minus one, as the stored energy
         * source before version 3.
         */
        private final int code;

        HeaterMode(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
