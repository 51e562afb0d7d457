/*
 * Controls a roof-top air conditioner over a LIN bus through a UART link. A periodic poll reads
 * the status frame and decodes power, mode, fan speed, sleep, both temperatures and fault bits
 * into lastValues. Every write re-reads the status, copies it into an 8-byte control frame,
 * patches the changed field, sends it, and polls again until the reported value matches. The node
 * address set in the constructor or by isConnected2 selects the status and control frame
 * identifiers, and diagnostic frames read the device and firmware versions. While mains supply is
 * reported off through update, each poll counts as a failure.
 */
package calrilix;

import codec.BitUtils;
import codec.RetryPolicy;
import app.config.ValueConfigs;
import app.device4.AbstractDevice;
import app.device4.BusType;
import app.devicestore.DeviceStore;
import app.protocol.LinFrame;
import config.ConfigList;
import config.ConfigMap;
import logging3.Logger2;
import logging3.LoggerFactory;
import lombok.SneakyThrows;
import mapping.ConditionParser;
import transport.UartCommunicator;
import value.Value;

import com.misarex.lib.mach.devices.error.DeviceException;
import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalrilixAirConditioner extends AbstractDevice {

    /**
     * Receives fault reports from setErrorState and is flushed in initialize; setErrorState skips
     * reporting when it is null.
     */
    private final DeviceStore callback;
    private final UartCommunicator connection;
    private final BusType linBus;
    /**
     * Shared descriptor whose "values" map initDescriptors overwrites with the adjusted mode and
     * fan-mode configs.
     */
    private final ConfigMap deviceDescriptor;

    private final Logger2 logger;

    /**
     * Refers to the same map as fanModeInfo, because addModeBlocking edits and returns the map it
     * is given; getAllowedFanModes takes fan indices from it.
     */
    private ConfigMap rawFanModeInfo;
    private ConfigMap fanModeInfo;
    /**
     * Mode categories, with "heat" removed when heating is unsupported; getAllowedFanModes maps
     * currentMode to a category id through it.
     */
    private ConfigMap modeInfo;

    /**
     * Rebuilt on each successful poll; the first entry, in the order parseErrorFlags checks the
     * bits, becomes AIR_CONDITION_ERROR_VALUE.
     */
    private final ArrayList<String> errors = new ArrayList<>();

    /**
     * Counts consecutive failed polls; handlePollFailure starts writing placeholders at 5, and a
     * successful poll resets it to 0.
     */
    private int failedPollCount = 0;

    private boolean mainsSupplyOn = true;

    /**
     * Refreshed from bit 5 of status byte 4 on every valid poll; it starts true, so the
     * constructor builds the descriptors with "heat" kept.
     */
    private boolean heatingSupported = true;
    /**
     * Ensures the descriptors are rebuilt from the first valid status only once; later changes to
     * heatingSupported do not rebuild them.
     */
    private boolean descriptorsUpdated = false;

    /**
     * Last non-zero target sent through setTargetTemperature; setAcMode, setFanMode and
     * setSleepMode write it back into the control frame so that those changes do not move the
     * target.
     */
    private int setTemperature = 16;
    /**
     * Mode index from the last poll or the last setAcMode call; setFanMode filters fan speeds by
     * it.
     */
    private int currentMode = 0;

    /**
     * Identifiers for node 0x04; the constructor and isConnected2 switch all three together to the
     * 0x05 set.
     */
    private byte statusRequestId = 0x17;
    private byte controlRequestId = 0x08;
    private byte nadAddress = 0x04;

    /**
     * Channels returned by getChannels; MAINS_SUPPLY_VALUE is registered separately in the
     * constructor, so it is not among them.
     */
    private static final Set<ValueConfigs.ValueId> supportedValueIds =
            Collections.unmodifiableSet(
                    new HashSet<>(
                            Arrays.asList(
                                    ValueConfigs.ValueId.AIR_CONDITION_TEMPERATURE,
                                    ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE,
                                    ValueConfigs.ValueId.AIR_CONDITION_VALUE,
                                    ValueConfigs.ValueId.AIR_CONDITION_FAN_MODE,
                                    ValueConfigs.ValueId.AIR_CONDITION_MODE,
                                    ValueConfigs.ValueId.AIR_CONDITION_SLEEP_MODE,
                                    ValueConfigs.ValueId.AC_WORKING,
                                    ValueConfigs.ValueId.AIR_CONDITION_ERROR_VALUE
                            )
                    )
            );

    public CalrilixAirConditioner(UartCommunicator connection,
                                 BusType linBus,
                                 ConfigMap config,
                                 ConfigMap devDescriptor,
                                 DeviceStore callback, LoggerFactory loggerFactory, Long pollInterval) {
        super(ValueConfigs.DeviceType.CALRILIX_AIR_CONDITIONING_ROOFTOP, devDescriptor, loggerFactory.getLogger(CalrilixAirConditioner.class));
        super.setPollInterval(pollInterval);

        // Registers the mains-supply value in addition to the channels; update reacts only to this
        // id.
        super.addValueId(ValueConfigs.ValueId.MAINS_SUPPLY_VALUE);

        this.callback = callback;
        this.connection = connection;
        this.linBus = linBus;
        this.deviceDescriptor = devDescriptor;
        logger = loggerFactory.getLogger(CalrilixAirConditioner.class);

        // Runs before any poll, so it uses the default heatingSupported of true; readValues
        // rebuilds the descriptors once real status arrives.
        initDescriptors();

        // Placeholders until the first poll; the large negative number is the same value
        // readValues writes as target temperature while the unit is off.
        lastValues.put(ValueConfigs.ValueId.AIR_CONDITION_TEMPERATURE, -9007199254740991L);
        lastValues.put(ValueConfigs.ValueId.AIR_CONDITION_VALUE, 0);
        lastValues.put(ValueConfigs.ValueId.AIR_CONDITION_FAN_MODE, 0);
        lastValues.put(ValueConfigs.ValueId.AIR_CONDITION_MODE, 0);
        lastValues.put(ValueConfigs.ValueId.AIR_CONDITION_SLEEP_MODE, 0);
        lastValues.put(ValueConfigs.ValueId.AC_WORKING, 1);
        lastValues.put(ValueConfigs.ValueId.AIR_CONDITION_ERROR_VALUE, "");

        // A numeric "nad" of 0x04 selects the first identifier set and any other number selects
        // the second; a missing or non-numeric entry keeps the field defaults, which equal the
        // 0x04 set.
        if (config.containsKey("nad") && config.get("nad") instanceof Number) {
            if (((Number) config.get("nad")).intValue() == 0x04) {
                this.statusRequestId = 0x17;
                this.controlRequestId = 0x08;
                this.nadAddress = 0x04;
            } else {
                this.statusRequestId = 0x2C;
                this.controlRequestId = 0x2B;
                this.nadAddress = 0x05;
            }
        }
    }

    /**
     * Each setErrorState call reports its fault as set or cleared and collects set ones in errors;
     * byte 8 holds six fault bits (0–5), and bit 0 of byte 9 holds the defrost fault.
     */
    private void parseErrorFlags(byte[] resp) {
        setErrorState("calrilixAcFilterClogError", BitUtils.isBitSet(resp[8], 0));
        setErrorState("calrilixAcInsufficientRefrigerantError", BitUtils.isBitSet(resp[8], 1));
        setErrorState("calrilixAcRoomSensorFaultyError", BitUtils.isBitSet(resp[8], 2));
        setErrorState("calrilixAcIndoorCoilSensorFaultyError", BitUtils.isBitSet(resp[8], 3));
        setErrorState("calrilixAcOutdoorCoilSensorFaultyError", BitUtils.isBitSet(resp[8], 4));
        setErrorState("calrilixAcCompressorOverloadError", BitUtils.isBitSet(resp[8], 5));
        setErrorState("calrilixAcOutdoorDefrostError", BitUtils.isBitSet(resp[9], 0));
    }

    /**
     * Returns null when the status is not 11 bytes long; callers then fail on their first array
     * write, and their catch logs the error and returns false.
     */
    private byte[] buildStatusFrame() throws DeviceTimedoutException, MalformedMessageException, RequestFailedException, UartCommunicatorBlockedException {
        // request info
        LinFrame req = new LinFrame(this.linBus, this.statusRequestId);
        byte[] resp =  connection.sendInfoFrame(req);

        byte modeAndStatus = 0x00;
        byte[] ctrlFrame = null;

        // build command to send to aircon based on current response
        if (resp.length != 11) {
            logger.traceArgs("Calrilix AC response was incorrect. Length: " + resp.length + "instead of 11");
        } else {
            // construct ctrl frame based on current response
            ctrlFrame = new byte[8];
            // Byte 1 starts from the mode nibble in status byte 4, and the fan code is then placed
            // in bits 4–7.
            modeAndStatus = (byte) BitUtils.extractLowBits(resp[4], 4);

            // The decoded fan index is re-encoded as a one-hot code: index 0→8, 1→4, 2→2, 3→1. Raw
            // 0xD therefore decodes to 3 and goes out as 1, and an unknown raw code decodes to 0
            // and goes out as 8.
            int acFanSpeed = decodeFanMode(BitUtils.extractLowBits(resp[5], 4));
            if (acFanSpeed == 0) {
                modeAndStatus = (byte) BitUtils.setBits(modeAndStatus, 4, 4, 8);
            } else if(acFanSpeed == 1) {
                modeAndStatus = (byte) BitUtils.setBits(modeAndStatus, 4, 4, 4);
            } else if (acFanSpeed == 2) {
                modeAndStatus = (byte) BitUtils.setBits(modeAndStatus, 4, 4, 2);
            } else if (acFanSpeed == 3) {
                modeAndStatus = (byte) BitUtils.setBits(modeAndStatus, 4, 4, 1);
            }

            // Control flags are rebuilt from status byte 4: bit 6 (sleep) becomes bit 0, bit 4
            // (on) becomes bit 1, and bit 7 becomes bit 2.
            byte flags = (byte) (BitUtils.isBitSet(resp[4], 6) ? BitUtils.setBit((byte) 0x0, 0) : 0x0);
            flags = (byte) (BitUtils.isBitSet(resp[4], 4) ? BitUtils.setBit(flags, 1) : flags);
            flags = (byte) (BitUtils.isBitSet(resp[4], 7) ? BitUtils.setBit(flags, 2) : flags);
            byte temperatureBeforeTemperatureDown = (byte) BitUtils.extractBits(resp[5], 4, 3);

            // Bytes 0, 2 and 4 carry status bytes 3, 6 (the target temperature readValues reports)
            // and three bits of byte 5 over unchanged, so a write changes only what its setter
            // patches.
            ctrlFrame[0] = (byte) resp[3];
            ctrlFrame[1] = (byte) modeAndStatus;
            ctrlFrame[2] = (byte) resp[6];
            ctrlFrame[3] = (byte) flags;
            ctrlFrame[4] = (byte) temperatureBeforeTemperatureDown;
            ctrlFrame[5] = 0x00;
            ctrlFrame[6] = 0x00;
            ctrlFrame[7] = 0x00;
        }
        return ctrlFrame;
    }

    /**
     * Maps the one-hot mode nibble to a mode index: 0x1→0, 0x2→1, 0x4→2, 0x8→3. 0xB and 0xC give 4
     * when heating is supported and 3 otherwise, and any other nibble falls back to 0.
     */
    private static int decodeMode(int val, boolean isHeatingSupported) {
        if (val == 0x1) {
            return 0;
        } else if (val == 0x2) {
            return 1;
        } else if (val == 0x4) {
            return 2;
        } else if (val == 0x8) {
            return 3;
        } else if (val == 0xB || val == 0xC) {
            if (isHeatingSupported) {
                return 4;
            } else {
                return 3;
            }
        } else {
            return 0;
        }
    }

    /**
     * Maps the fan nibble to a fan index: 0x8→0, 0x4→1, 0x2→2, and 0xB, 0xC or 0xD→3. Any other
     * nibble gives 0.
     */
    private static int decodeFanMode(int val) {
        if (val == 0x8) {
            return 0;
        } else if (val == 0x4) {
            return 1;
        } else if (val == 0x2) {
            return 2;
        } else if (val == 0xD || val == 0xC || val == 0xB) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * The target temperature is read as Number because it may hold either the Long placeholder or
     * an Integer; the other ids are cast to Integer. The error value is handled in getValue and
     * would throw here.
     */
    private Number getStoredValue(ValueConfigs.ValueId valueId) {
        switch (valueId) {
            case AIR_CONDITION_TEMPERATURE:
                return (Number) lastValues.get(valueId);
            case LIVING_MEASURED_TEMPERATURE:
                return (Integer) lastValues.get(valueId);
            case AIR_CONDITION_VALUE:
            case AIR_CONDITION_FAN_MODE:
            case AIR_CONDITION_MODE:
            case AIR_CONDITION_SLEEP_MODE:
            case AC_WORKING:
                return (Integer) lastValues.get(valueId);
            default:
                throw new IllegalArgumentException(getDeviceType() + ": valueId: " + valueId + " not supported!");
        }
    }

    /**
     * Sends the payload on identifier 0x3C, then requests the reply on 0x3D; the two calls must
     * stay in this order, since the reply frame is read only after the request has gone out.
     */
    private byte[] sendDiagnosticRequest(byte[] payload) throws DeviceTimedoutException, MalformedMessageException, RequestFailedException, UartCommunicatorBlockedException {
        LinFrame reqFrame = new LinFrame(this.linBus, (byte)0x3C, payload);
        connection.sendControlFrame(reqFrame);

        LinFrame resFrame = new LinFrame(this.linBus, (byte)0x3D);
        return connection.sendInfoFrame(resFrame);
    }

    /**
     * Changes the passed map itself and returns it. Only the "auto" fan category gets an
     * isBlockedBy entry naming the dry, fan and auto modes; the other categories are copied
     * unchanged and in the same order.
     */
    private ConfigMap addModeBlocking(ConfigMap config) {
        ConfigList categories = (ConfigList) config.get("categories");
        ConfigList outputCategories = new ConfigList();

        for (final Object categoryObject : categories) {

            final ConfigMap category = (ConfigMap) categoryObject;
            final String categoryName = (String) category.get("id");

            final ConfigMap categoryBlocker = new ConfigMap();
            categoryBlocker.put("valueId", ValueConfigs.ValueId.AIR_CONDITION_MODE.toString());

            if (categoryName.equals("auto")) {
                final ConfigList blockers = new ConfigList();
                blockers.add("dry");
                blockers.add("fan");
                blockers.add("auto");
                categoryBlocker.put("keys", blockers);
                category.put("isBlockedBy",categoryBlocker);
            }
            outputCategories.add(category);
        }

        config.put("categories", outputCategories);
        return config;
    }

    /**
     * Builds the fan indices the given mode allows. A category with isBlockedBy is allowed only
     * when the mode's id is absent from its keys. For example, with the mode "dry" the "auto" fan
     * speed is left out, and with "cool" it is kept.
     */
    private List<Integer> getAllowedFanModes(int mode) {
        final List<Integer> allowedModes = new ArrayList<>();

        final String acModeName = AbstractDevice.categoryIdAt(mode, this.modeInfo);
        final ConfigList allowedFanModes = (ConfigList) fanModeInfo.get("categories");

        for (final Object allowedFanModeObject : allowedFanModes) {

            final ConfigMap fanModeObject = (ConfigMap) allowedFanModeObject;
            final String fanModeObjectId = (String) fanModeObject.get("id");
            // Indices come from rawFanModeInfo, so they match the positions that setFanMode and
            // decodeFanMode use.
            final int originalModeIndex = AbstractDevice.categoryIndexOf(fanModeObjectId, this.rawFanModeInfo);

            if (fanModeObject.containsKey("isBlockedBy")) {
                final ConfigMap blocked = (ConfigMap) fanModeObject.get("isBlockedBy");
                final ConfigList whiteList = (ConfigList) blocked.get("keys");

                if (!whiteList.contains(acModeName)) {
                    allowedModes.add(originalModeIndex);
                }
            } else {
                if (!allowedModes.contains(originalModeIndex)) {
                    allowedModes.add(originalModeIndex);
                }
            }
        }
        return allowedModes;
    }

    /**
     * With heating supported the map is returned with the same category list. Otherwise every
     * category whose id is "heat" is dropped, which shifts each later category down by one index.
     */
    private ConfigMap withoutHeatCategory(ConfigMap modeInfo, boolean heatCycleSupported) {
        ConfigList categories = (ConfigList) modeInfo.get("categories");
        ConfigList outputCategories = new ConfigList();

        if (heatCycleSupported) {
            modeInfo.put("categories", categories);
            return modeInfo;
        }

        for (final Object categoryObject : categories) {

            final ConfigMap category = (ConfigMap) categoryObject;
            if (((String) category.get("id")).equals("heat")) {
                continue;
            }
            outputCategories.add(category);
        }
        modeInfo.put("categories", outputCategories);
        return modeInfo;
    }

    private void setErrorState(String calrilixErrorCode, boolean isOccured) {
        if (callback != null) {
            // Passes each fault to reportError whether or not it is set, so a cleared bit is also
            // reported as cleared.
            reportError(calrilixErrorCode, null, ValueConfigs.ValueId.AC_WORKING, isOccured, callback);
        }
        if (isOccured) {
            errors.add(calrilixErrorCode);
        }
    }

    /**
     * Acts only from the fifth consecutive failure onward and then repeats on every further
     * failure, setting the target temperature to the placeholder and the power, fan, mode, sleep
     * and AC_WORKING integers to 0.
     */
    private void handlePollFailure(int failedPollCount) {
        if (failedPollCount >= 5) {

            final Map<ValueConfigs.ValueId, Value<?>> valuesToUpdate =  new HashMap<>();
            valuesToUpdate.put(ValueConfigs.ValueId.AIR_CONDITION_TEMPERATURE, new Value<>(-9007199254740991L));
            updateValues(valuesToUpdate);

            final Map<ValueConfigs.ValueId, Integer> integersToUpdate = new HashMap<>();
            integersToUpdate.put(ValueConfigs.ValueId.AIR_CONDITION_VALUE, 0);
            integersToUpdate.put(ValueConfigs.ValueId.AIR_CONDITION_FAN_MODE, 0);
            integersToUpdate.put(ValueConfigs.ValueId.AIR_CONDITION_MODE, 0);
            integersToUpdate.put(ValueConfigs.ValueId.AIR_CONDITION_SLEEP_MODE, 0);
            integersToUpdate.put(ValueConfigs.ValueId.AC_WORKING, 0);
            updateIntegers(integersToUpdate);
        }
    }

    /**
     * Checks only the two header bytes at positions 4 and 5; readFirmwareVersion reads the version
     * from the three bytes after them.
     */
    private boolean isFirmwareResponse(final byte[] response) {
        return ((response[4] == 0x06) && (response[5] == (byte)0xF2));
    }

    /**
     * Compares bytes 3 to length-2 with the 7-byte template, so only an 11-byte response can
     * match. The final byte, at index 10, is left out of the comparison and is what
     * readDeviceVersion returns.
     */
    private boolean isVersionResponse(final byte[] response, final byte nad) {
        final byte[] templateHeader = new byte[] { nad, 0x06, (byte)0xF2, 0x7A, 0x00, 0x00, 0x20 };
        final byte[] receivedHeader = Arrays.copyOfRange(response, 3, response.length - 1);
        return Arrays.equals(templateHeader, receivedHeader);
    }

    /**
     * Sets the power bit and restores setTemperature into byte 2. Each mode index writes its own
     * mode nibble. Indices 0 and 2 also force fan code 8, as does 3 without heating; index 1, and
     * 3 with heating, keep the current fan.
     */
    private boolean setAcMode(int value) {
        try {
            byte[] ctrlFrame = buildStatusFrame();

            ctrlFrame[3] = (byte) BitUtils.setBit(ctrlFrame[3], 1);
            ctrlFrame[2] = (byte) setTemperature;
            // Recorded before sending, so the fan filtering in a following setFanMode already uses
            // the requested mode even if the unit rejects it.
            currentMode = value;

            if (value == 0) {
                ctrlFrame[1] = (byte) BitUtils.setBits(ctrlFrame[1], 0, 4, 1);
                ctrlFrame[1] = (byte) BitUtils.setBits(ctrlFrame[1], 4, 4, 8);
            } else if (value == 1) {
                ctrlFrame[1] = (byte) BitUtils.setBits(ctrlFrame[1], 0, 4, 2);
            } else if (value == 2) {
                ctrlFrame[1] = (byte) BitUtils.setBits(ctrlFrame[1], 0, 4, 4);
                ctrlFrame[1] = (byte) BitUtils.setBits(ctrlFrame[1], 4, 4, 8);
            } else if (value == 3) {
                if(heatingSupported) {
                    ctrlFrame[1] = (byte) BitUtils.setBits(ctrlFrame[1], 0, 4, 8);
                } else {
                    ctrlFrame[1] = (byte) BitUtils.setBits(ctrlFrame[1], 0, 4, 10);
                    ctrlFrame[1] = (byte) BitUtils.setBits(ctrlFrame[1], 4, 4, 8);
                }
            } else {
                ctrlFrame[1] = (byte) BitUtils.setBits(ctrlFrame[1], 0, 4, 10);
                ctrlFrame[1] = (byte) BitUtils.setBits(ctrlFrame[1], 4, 4, 8);
            }
            return sendControlFrame(ValueConfigs.ValueId.AIR_CONDITION_MODE, value, ctrlFrame);
        } catch (Exception e) {
            logger.error("Error sending Calrilix AC ctrl frame!", e);
        }
        return false;
    }

    private boolean setTargetTemperature(int value) {
        try {
            byte[] ctrlFrame = buildStatusFrame();
            // Zero means switch off: the power bit is cleared and byte 2 keeps the unit's current
            // target. Any other value is stored in setTemperature and also switches the unit on.
            if (value == 0) {
                ctrlFrame[3] = (byte) BitUtils.clearBit(ctrlFrame[3], 1);
            } else {
                setTemperature = value;
                ctrlFrame[2] = (byte) value;
                ctrlFrame[3] = (byte) BitUtils.setBit(ctrlFrame[3], 1);
            }
            return sendControlFrame(ValueConfigs.ValueId.AIR_CONDITION_TEMPERATURE, value, ctrlFrame);
        } catch (Exception e) {
            logger.error("Error sending Calrilix AC ctrl frame!", e);
        }
        return false;
    }

    private boolean setPowerState(int state) {
        try {
            byte[] ctrlFrame = buildStatusFrame();
            // Writes the low bit of state into the power bit; unlike the other setters, it leaves
            // byte 2 at the unit's current target instead of setTemperature.
            ctrlFrame[3] = (byte) BitUtils.setBits(ctrlFrame[3], 1, 1, state);
            return sendControlFrame(ValueConfigs.ValueId.AIR_CONDITION_VALUE, state, ctrlFrame);
        } catch (Exception e) {
            logger.error("Error sending Calrilix AC ctrl frame!", e);
        }
        return false;
    }

    private boolean setFanMode(int fanMode) {
        try {
            byte[] ctrlFrame = buildStatusFrame();

            ctrlFrame[3] = (byte) BitUtils.setBit(ctrlFrame[3], 1);
            ctrlFrame[2] = (byte) setTemperature;

            final List<Integer> allowedModes = getAllowedFanModes(currentMode);

            // prevent from being set to wrong value
            if (allowedModes.contains(fanMode)) {
                if (fanMode == 0) {
                    ctrlFrame[1] = (byte) BitUtils.setBits(ctrlFrame[1], 4, 4, 8);
                } else if (fanMode == 1) {
                    ctrlFrame[1] = (byte) BitUtils.setBits(ctrlFrame[1], 4, 4, 4);
                } else if (fanMode == 2) {
                    ctrlFrame[1] = (byte) BitUtils.setBits(ctrlFrame[1], 4, 4, 2);
                } else {
                    // Index 3 and any higher index both send code 1.
                    ctrlFrame[1] = (byte) BitUtils.setBits(ctrlFrame[1], 4, 4, 1);
                }
            } else {
                ctrlFrame[1] = (byte) BitUtils.setBits(ctrlFrame[1], 4, 4, 8);
            }
            return sendControlFrame(ValueConfigs.ValueId.AIR_CONDITION_FAN_MODE, fanMode, ctrlFrame);
        } catch (Exception e) {
            logger.error("Error sending Calrilix AC ctrl frame!", e);
        }
        return false;
    }

    private boolean setSleepMode(int value) {
        try {
            byte[] ctrlFrame = buildStatusFrame();
            ctrlFrame[2] = (byte) setTemperature;
            ctrlFrame[3] = (byte) BitUtils.setBit(ctrlFrame[3], 1);
            // Bit 0 carries sleep; bit 1 is set just above, so enabling or disabling sleep also
            // switches the unit on.
            ctrlFrame[3] = (byte) BitUtils.setBits(ctrlFrame[3], 0, 1, value);
            return sendControlFrame(ValueConfigs.ValueId.AIR_CONDITION_SLEEP_MODE, value, ctrlFrame);
        } catch (Exception e) {
            logger.error("Error sending Calrilix AC ctrl frame!", e);
        }
        return false;
    }

    /**
     * Makes up to three attempts with the same frame. Each attempt sends, waits 5 s, and polls
     * through readValues, which refreshes lastValues. It then compares the stored integer with the
     * requested one and waits another 2 s on a mismatch, so a failing write blocks for about 21 s.
     * Exceptions are logged per attempt and do not end the loop.
     */
    private boolean sendControlFrame(ValueConfigs.ValueId valueId, int valueToSet, byte[] ctrlFrame) {
        logger.debug("setting {} to `{}`", valueId, valueToSet);
        for (int i = 0; i < 3; i++) {
            try {
                LinFrame req = new LinFrame(this.linBus, this.controlRequestId, ctrlFrame);
                connection.sendControlFrame(req);

                Thread.sleep(5000);
                readValues();

                final int currentValue = ConditionParser.getIntOrZero(valueId,lastValues);
                if (currentValue == valueToSet) {
                    logger.debug("successfully set {} to {}",  valueId, valueToSet);
                    return true;
                }
                Thread.sleep(2000);
            } catch (Throwable t) {
                logger.warn("Error setting new {} value in retry {}", getDeviceType(), i, t);
            }
        }
        logger.info("failed to set value of {}",  valueId);
        return false;
    }

    /**
     * Writes the mode config (without "heat" when unsupported) and the fan-mode config (with the
     * auto blocker) into the descriptor's "values" map; getAllowedFanModes depends on all three
     * fields being set here.
     */
    private void initDescriptors() {
        ValueConfigs.ValueId acModeKey = ValueConfigs.ValueId.AIR_CONDITION_MODE;
        this.modeInfo = withoutHeatCategory(getConfig(acModeKey), heatingSupported);

        final ConfigMap deviceDescriptorValues = (ConfigMap) deviceDescriptor.get("values");
        deviceDescriptorValues.put(acModeKey.toString(), modeInfo);

        final ValueConfigs.ValueId fanSpeedKey = ValueConfigs.ValueId.AIR_CONDITION_FAN_MODE;
        final ConfigMap config = getConfig(fanSpeedKey);
        this.fanModeInfo = addModeBlocking(config);
        deviceDescriptorValues.put(fanSpeedKey.toString(), fanModeInfo);

        this.rawFanModeInfo = config;
    }

    @Override
    public ConfigMap getDeviceConfig() {
        final ConfigMap map = new ConfigMap();
        map.put("lin", BusType.toNumber(this.linBus));
        // The address is masked with 0xFF so it is stored as an unsigned int.
        map.put("nad", this.nadAddress & 0xFF);

        // Up to three attempts; the key is added only if one succeeds, since a failing
        // readDeviceVersion throws.
        for (int i = 0; i < 3; ++i) {
            try {
                int version = readDeviceVersion(this.nadAddress);
                map.put("deviceVersion", version);
                break;
            } catch (Throwable e) {
                logger.trace("Error extracting Calrilix AC version.");
            }
        }

        // A null result (communication error) ends the loop without a retry, while a thrown
        // wrong-header error leads to another attempt.
        for (int i = 0; i < 3; ++i) {
            try {
                final String firmwareVersion = readFirmwareVersion(nadAddress);
                if (firmwareVersion != null) {
                    map.put("firmwareVersion", firmwareVersion);
                }
                break;
            } catch (Throwable e) {
                logger.trace("Error extracting Calrilix AC firmware version.");
            }
        }
        return map;
    }

    @Override
    public boolean isConnected2() {
        for (int i = 0; i < 3; ++i) {
            try {
                LinFrame req = new LinFrame(this.linBus, (byte) 0x17);
                byte[] resp = connection.sendInfoFrame(req);

                if (BitUtils.verifyChecksum(resp, true)) {
                   readDeviceVersion((byte) 0x04);

                    this.statusRequestId = 0x17;
                    this.controlRequestId = 0x08;
                    this.nadAddress = 0x04;

                    return true;
                }
            } catch (Throwable e) {
                continue;
            }
        }

        for (int i = 0; i < 3; ++i) {
            try {
                LinFrame req = new LinFrame(this.linBus, (byte) 0x2C);
                byte[] resp = connection.sendInfoFrame(req);

                if (BitUtils.verifyChecksum(resp, true)) {
                    readDeviceVersion((byte)0x05);

                    this.statusRequestId = 0x2C;
                    this.controlRequestId = 0x2B;
                    this.nadAddress = 0x05;

                    return true;
                }
            } catch (Throwable e) {
               continue;
            }
        }
        return false;
    }

    @SneakyThrows
    public int readDeviceVersion(final byte nad) {
        final byte[] reqBuf = buildDiagnosticFrame((byte) 0x00, nad);

        byte[] respBuf = null;
        try {
            respBuf = sendDiagnosticRequest(reqBuf);
        } catch (DeviceTimedoutException | RequestFailedException | MalformedMessageException e) {
            logger.debug("Error getting diagnostic response from Calrilix AC. Error {}", e);
        } catch (UartCommunicatorBlockedException e) {
            logger.errorArgs("UART is blocked. Cannot get Calrilix AC device version.");
        } catch (Throwable t) {
            logger.error("Error caught getting diagnostic response from Calrilix AC.", t);
        }

        if ((respBuf != null) && isVersionResponse(respBuf, nad)) {
            return (respBuf[10] & 0xFF);
        } else {
            throw new DeviceException("Calrilix AC is not connected!");
        }
    }

    @Override
    public void initialize() {
        // Any failure of the store flush is rethrown wrapped in a RuntimeException, so
        // initialization fails with it.
        super.initialize();
        try {
            callback.flush();
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    @SneakyThrows
    public String readFirmwareVersion(final byte nad) {
        final byte[] reqBuf = buildDiagnosticFrame((byte) 0x20, nad);

        final byte[] respBuf;
        try {
            respBuf = sendDiagnosticRequest(reqBuf);
        } catch (DeviceTimedoutException | RequestFailedException | MalformedMessageException e) {
            logger.debug("Error getting diagnostic response from Calrilix AC.");
            return null;
        } catch (UartCommunicatorBlockedException e) {
            logger.errorArgs("UART is blocked. Cannot get Calrilix AC firmware version.");
            return null;
        } catch (Throwable t) {
            logger.error("Error caught getting diagnostic response from Calrilix AC.", t);
            return null;
        }

        if (!isFirmwareResponse(respBuf)) {
            throw new DeviceException("Calrilix AC is not connected!");
        }
        return (respBuf[6] & 0xFF) + "." + (respBuf[7] & 0xFF) + "." + (respBuf[8] & 0xFF);
    }

    @Override
    public boolean writeValue(ValueConfigs.ValueId valueId, Value<?> valueToSet) {
        final ConfigMap config = getConfig(valueId);
        final int valueToSetNormalized =
                ((ValueConfigs.getValueType(config) == ValueConfigs.ValueType.CATEGORICAL)
                        ? Integer.valueOf(categoryIndexOf(((String) valueToSet.getValue()), config))
                        : normalizeValue(valueToSet, config)).intValue();

        switch (valueId) {
            case AIR_CONDITION_TEMPERATURE:
                return setTargetTemperature(valueToSetNormalized);
            case AIR_CONDITION_VALUE:
                return setPowerState(valueToSetNormalized);
            case AIR_CONDITION_FAN_MODE:
                return setFanMode(valueToSetNormalized);
            case AIR_CONDITION_MODE:
                return setAcMode(valueToSetNormalized);
            case AIR_CONDITION_SLEEP_MODE:
                return setSleepMode(valueToSetNormalized);
            default:
                throw new IllegalArgumentException(getDeviceType() + ": valueId: " + valueId + " not supported!");
        }
    }

    @Override
    public Value<?> getValue(ValueConfigs.ValueId valueId) {
        // The error value is a string and is returned directly; the other ids are numbers and,
        // when categorical, are turned back into category ids.
        checkValueId(valueId);

        if (valueId == ValueConfigs.ValueId.AIR_CONDITION_ERROR_VALUE) {
            return new Value<>((String) lastValues.get(valueId));
        } else {
            final Number storedValue = getStoredValue(valueId);
            final ConfigMap config = getConfig(valueId);
            if (ValueConfigs.getValueType(config) == ValueConfigs.ValueType.CATEGORICAL) {
                String acModeName = AbstractDevice.categoryIdAt(storedValue.intValue(), config);
                return new Value<>(acModeName);
            } else {
                return new Value<>(storedValue);
            }
        }
    }

    @Override
    public Set<ValueConfigs.ValueId> getChannels() {
        return supportedValueIds;
    }

    @Override
    public void update(ValueConfigs.ValueId valueId, Value<?> value) {
        // "on" switches polling back on and any other non-null string counts as off; a null value
        // leaves the flag unchanged.
        if (valueId == ValueConfigs.ValueId.MAINS_SUPPLY_VALUE) {
            final String mainsSupplyStatus = (String) value.getValue();
            if (mainsSupplyStatus != null) {
                mainsSupplyOn = mainsSupplyStatus.equals("on");
            }
        } else {
            logger.warn("Received value update for {} which should not be received by this device!", valueId);
        }
    }

    @Override
    protected void readValues() {
        // With mains off, the bus is not queried and the poll counts as a failure, so the values
        // fall to their placeholders after five polls.
        if (!mainsSupplyOn) {
            this.handlePollFailure(++failedPollCount);
            return;
        }

        try {
            final LinFrame req = new LinFrame(this.linBus, this.statusRequestId);
            final byte[] resp = connection.sendInfoFrame(req);

            if (BitUtils.verifyChecksum(resp, true)) {
                Map<ValueConfigs.ValueId, Value<?>> toUpdate = new HashMap<>();
                Map<ValueConfigs.ValueId, Integer> toUpdateInteger = new HashMap<>();
                toUpdateInteger.put(ValueConfigs.ValueId.AC_WORKING, 1);

                heatingSupported = BitUtils.isBitSet(resp[4], 5);
                if (!descriptorsUpdated) {
                    initDescriptors();
                    descriptorsUpdated = true;
                }

                final boolean isWorking = BitUtils.isBitSet(resp[4], 4);
                final int workingInt = isWorking ? 1 : 0;

                toUpdateInteger.put(ValueConfigs.ValueId.AIR_CONDITION_VALUE, workingInt);

                final int raw = resp[7] & 0xFF;
                // Temperature is (raw − 80) / 2, truncated toward zero: a raw value of 131 gives
                // 25.5, reported as 25, and 70 gives −5.
                final int temp = (int) (((raw - 80) / 2.0));

                toUpdate.put(ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE, new Value<>(temp));

                final int mode = decodeMode(BitUtils.extractLowBits(resp[4], 4), heatingSupported);
                toUpdateInteger.put(ValueConfigs.ValueId.AIR_CONDITION_MODE, mode);
                currentMode = mode;

                final int fanSpeed = decodeFanMode(BitUtils.extractLowBits(resp[5], 4));
                toUpdateInteger.put(ValueConfigs.ValueId.AIR_CONDITION_FAN_MODE, fanSpeed);

                final int sleepModeInt = BitUtils.isBitSet(resp[4], 6) ? 1 : 0;
                toUpdateInteger.put(ValueConfigs.ValueId.AIR_CONDITION_SLEEP_MODE, sleepModeInt);

                logger.errorArgs("Calrilix AC: is on? {}, measured temperature {}, fan speed {}, mode {}", isWorking, temp, fanSpeed, mode);

                // While the unit is off, the target is reported as the placeholder. Otherwise
                // status byte 6 is clamped to 16–30, so 35 is reported as 30 and 10 as 16.
                if (!isWorking){
                    toUpdate.put(ValueConfigs.ValueId.AIR_CONDITION_TEMPERATURE, new Value<>(-9007199254740991L));
                } else {
                    int acTemperature = resp[6] & 0xFF;
                    if (acTemperature > 30) {
                        acTemperature = 30;
                    } else if (acTemperature < 16) {
                        acTemperature = 16;
                    }
                    toUpdate.put(ValueConfigs.ValueId.AIR_CONDITION_TEMPERATURE, new Value<>((int) acTemperature));
                    logger.errorArgs("Calrilix AC set temperature {}", acTemperature);
                }

                // Clearing first makes errors hold only the faults set in this response.
                errors.clear();
                parseErrorFlags(resp);

                if (!errors.isEmpty()) {
                    toUpdate.put(ValueConfigs.ValueId.AIR_CONDITION_ERROR_VALUE, new Value<>(errors.get(0)));
                } else {
                    toUpdate.put(ValueConfigs.ValueId.AIR_CONDITION_ERROR_VALUE, new Value<>(""));
                }

                updateIntegers(toUpdateInteger);
                updateValues(toUpdate);
                failedPollCount = 0;
            } else {
                this.handlePollFailure(++failedPollCount);
            }
        } catch (RequestFailedException | MalformedMessageException | DeviceTimedoutException e) {
            // Timeouts, failed requests and malformed messages count toward the failure limit, and
            // the log is thinned to the counts RetryPolicy.isPowerOfTwo accepts. A blocked UART
            // and other errors do not change the counter.
            this.handlePollFailure(++failedPollCount);
            if (RetryPolicy.isPowerOfTwo(failedPollCount)) {
                logger.debug("Polling Calrilix AC values failed. ", e);
            }
        } catch (UartCommunicatorBlockedException e) {
            logger.errorArgs("Error communicating with Calrilix AC, because UART is blocked.");
        } catch (Throwable t) {
            logger.debug("Error while polling Calrilix AC values.", t);
        }
    }

    /**
     * Request payload for node nad with pid in the fourth byte; readDeviceVersion uses 0x00 and
     * readFirmwareVersion 0x20, and the bytes after pid are fixed.
     */
    private byte[] buildDiagnosticFrame(final byte pid, final byte nad) {
        return new byte[] { nad, 0x06, (byte)0xB2, pid, 0x7A, 0x00, 0x00, 0x20 };
    }
}
