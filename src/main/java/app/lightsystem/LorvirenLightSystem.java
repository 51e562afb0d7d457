/*
 * Drives a light system of up to three modules over a LIN bus through a UART communicator, turning
 * bus frames into brightness, memory and switch values and back. Polling in readValues asks each
 * enabled module for an 11-byte status response, unpacks four 6-bit brightness fields from bytes 3
 * to 5, scales them to percent in valueCache and derives a combined internal-lights flag and an
 * external brightness before passing them to the inherited updateValues and updateIntegers. Writes
 * enter through writeValue and setValueById, which either patch one field of a freshly read status
 * payload and resend it until a re-poll shows the new value, or send fixed command frames with a
 * single bit set. isConnected2 probes each module on both buses and rewrites the three enabled
 * flags and the shared lin field, which status polls, control frames and the version reads in
 * getDeviceConfig then use.
 */
package app.lightsystem;

import com.misarex.lib.mach.devices.error.DeviceException;
import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import codec.BitUtils;
import app.config.ValueConfigs;
import app.device4.AbstractDevice;
import app.device4.BusType;
import app.protocol.LinFrame;
import config.ConfigMap;
import logging3.LoggerFactory;
import lombok.SneakyThrows;
import mapping.ConditionParser;
import transport.UartCommunicator;
import value.Value;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Each of the three modules owns four brightness groups and four memory values: module 0 has
 * groups and memories 1 to 4, module 1 has 5 to 8 and module 2 has 9 to 12, and the fourth group
 * of each module is the one combined into the external brightness.
 */
public class LorvirenLightSystem extends AbstractDevice{

    /**
     * Fixed set of 27 ids that getChannels returns whatever modules are enabled: the two combined
     * values, twelve brightness groups, twelve memories and the switch-off button.
     */
    private final static Set<ValueConfigs.ValueId> SUPPORTED_VALUES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(ValueConfigs.ValueId.LIGHT_GROUP_INTERNAL_LIGHTS,
                    ValueConfigs.ValueId.LIGHT_GROUP_EXTERNAL_LIGHTS_BRIGHTNESS,
                    ValueConfigs.ValueId.LIGHT_GROUP_1_BRIGHTNESS,
                    ValueConfigs.ValueId.LIGHT_GROUP_2_BRIGHTNESS,
                    ValueConfigs.ValueId.LIGHT_GROUP_3_BRIGHTNESS,
                    ValueConfigs.ValueId.LIGHT_GROUP_4_BRIGHTNESS,
                    ValueConfigs.ValueId.LIGHT_GROUP_5_BRIGHTNESS,
                    ValueConfigs.ValueId.LIGHT_GROUP_6_BRIGHTNESS,
                    ValueConfigs.ValueId.LIGHT_GROUP_7_BRIGHTNESS,
                    ValueConfigs.ValueId.LIGHT_GROUP_8_BRIGHTNESS,
                    ValueConfigs.ValueId.LIGHT_GROUP_9_BRIGHTNESS,
                    ValueConfigs.ValueId.LIGHT_GROUP_10_BRIGHTNESS,
                    ValueConfigs.ValueId.LIGHT_GROUP_11_BRIGHTNESS,
                    ValueConfigs.ValueId.LIGHT_GROUP_12_BRIGHTNESS,
                    ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_1,
                    ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_2,
                    ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_3,
                    ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_4,
                    ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_5,
                    ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_6,
                    ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_7,
                    ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_8,
                    ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_9,
                    ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_10,
                    ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_11,
                    ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_12,
                    ValueConfigs.ValueId.LIGHT_SYSTEM_SWITCH_OFF_BUTTON)));
    /**
     * The enabled flags start true, may be overridden by contains_ keys in the constructor and are
     * overwritten by each isConnected2 call; a disabled module is skipped when polling and counts
     * as success in commands sent to all modules.
     */
    private boolean module0Enabled = true;
    private boolean module1Enabled = true;
    private boolean module2Enabled = true;

    /**
     * Brightness values of the current poll keyed by id, cleared at the start of each readValues,
     * so an entry exists only for a module that answered with a valid checksum in that poll.
     */
    private final HashMap<ValueConfigs.ValueId, Value<?>> valueCache = new HashMap<>();
    /**
     * Channel bytes are passed as the frame id for control frames and address bytes as the frame
     * id for status info frames; frameBytesFor pairs them per module.
     */
    private final byte module0Channel;
    private final byte module1Channel;
    private final byte module2Channel;
    private final byte module0Address;
    private final byte module1Address;
    private final byte module2Address;
    private final UartCommunicator communicator;
    /**
     * Single bus shared by all three modules; detectLin replaces it whenever a module answers, so
     * after isConnected2 it holds the bus of the last module found in the order 0, 1, 2.
     */
    private BusType lin;

    /**
     * Only stores the module bytes and the bus; no bus traffic happens here, so lin keeps the
     * caller's choice until isConnected2 runs detection.
     */
    public LorvirenLightSystem(UartCommunicator communicator,
                              BusType lin,
                              ConfigMap deviceConfig,
                              ConfigMap mappedValues,
                              LoggerFactory loggerFactory,
                              byte module0Channel,
                              byte module1Channel,
                              byte module2Channel,
                              byte module0Address,
                              byte module1Address,
                              byte module2Address,
                              Long pollInterval) {

        super(ValueConfigs.DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_104, mappedValues, loggerFactory.getLogger(LorvirenLightSystem.class));
        this.setPollInterval(pollInterval);
        this.module0Channel = module0Channel;
        this.module1Channel = module1Channel;
        this.module2Channel = module2Channel;
        this.module0Address = module0Address;
        this.module1Address = module1Address;
        this.module2Address = module2Address;
        this.communicator = communicator;
        this.lin = lin;

        // These contains_ keys are the ones getDeviceConfig writes, so a config saved from it
        // restores the flags, with groups 1, 5 and 9 standing for modules 0, 1 and 2. A present
        // key must hold a Boolean, otherwise the cast throws ClassCastException.
        if (deviceConfig.containsKey("contains_" + ValueConfigs.ValueId.LIGHT_GROUP_1_BRIGHTNESS.toString())) {
            module0Enabled = (boolean) deviceConfig.get("contains_" + ValueConfigs.ValueId.LIGHT_GROUP_1_BRIGHTNESS.toString());
        }

        if (deviceConfig.containsKey("contains_" + ValueConfigs.ValueId.LIGHT_GROUP_5_BRIGHTNESS.toString())) {
            module1Enabled = (boolean) deviceConfig.get("contains_" + ValueConfigs.ValueId.LIGHT_GROUP_5_BRIGHTNESS.toString());
        }

        if (deviceConfig.containsKey("contains_" + ValueConfigs.ValueId.LIGHT_GROUP_9_BRIGHTNESS.toString())) {
            module2Enabled = (boolean) deviceConfig.get("contains_" + ValueConfigs.ValueId.LIGHT_GROUP_9_BRIGHTNESS.toString());
        }

        // default Values
        lastValues.put(ValueConfigs.ValueId.LIGHT_GROUP_INTERNAL_LIGHTS, 0);
        // The external brightness starts at the same sentinel decodeBrightness returns for a raw
        // 0, stored as a Long because defaultValue casts brightness ids to Long while the other
        // seeded ids are read back as Integer.
        lastValues.put(ValueConfigs.ValueId.LIGHT_GROUP_EXTERNAL_LIGHTS_BRIGHTNESS, -9007199254740991L);

        // Memories and the switch-off button start at Integer 0; the twelve group brightness ids
        // are not seeded here.
        lastValues.put(ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_1, 0);
        lastValues.put(ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_2, 0);
        lastValues.put(ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_3, 0);
        lastValues.put(ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_4, 0);

        lastValues.put(ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_5, 0);
        lastValues.put(ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_6, 0);
        lastValues.put(ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_7, 0);
        lastValues.put(ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_8, 0);

        lastValues.put(ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_9, 0);
        lastValues.put(ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_10, 0);
        lastValues.put(ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_11, 0);
        lastValues.put(ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_12, 0);
        lastValues.put(ValueConfigs.ValueId.LIGHT_SYSTEM_SWITCH_OFF_BUTTON, 0);
    }

    /**
     * Assembles one field bit by bit: bitsN bits of byteN from startbitN up become the low bits of
     * the result, then the low bitsNextByte bits of byteNplus1 follow above them. Example for the
     * second group: byte 3 bits 6 and 7 as 1, 0 and byte 4 bits 0 to 3 as 1, 1, 0, 0 give raw 1 +
     * 4 + 8 = 13, returned as round(13 × 0.8333) = 11.
     */
    private long decodeBrightness(final Byte byteN, final int startbitN, final int bitsN, final Byte byteNplus1, final int bitsNextByte) {

        // brightness starts at 0 and each visited bit is written, so positions above the total
        // width stay clear; every call here uses six bits in total, keeping the raw value within 0
        // to 63.
        byte brightness = 0;

        int t = 0;
        for (int i = startbitN; i < bitsN + startbitN; i++) {
            if (BitUtils.isBitSet(byteN, i)) {
                brightness = BitUtils.setBit(brightness, t);
            } else {
                brightness = BitUtils.clearBit(brightness, t);
            }
            t++;
        }
        // A null second byte skips the continuation, which is how the first and fourth groups,
        // each lying inside one byte, are decoded.
        if (byteNplus1 != null)
            for (int i = 0; i < bitsNextByte; i++) {
                if (BitUtils.isBitSet(byteNplus1, i)) {
                    brightness = BitUtils.setBit(brightness, t);
                } else {
                    brightness = BitUtils.clearBit(brightness, t);
                }
                t++;
            }

        // Masking with 0x00ff reads the byte as unsigned; with six bits the raw value is at most
        // 63, so the largest result is round(63 × 0.8333) = 52.
        int intBrightnessOfGroup = (0x00ff & brightness);

        // Scale the raw value by 0.8333; a raw 0 is reported as no value
        return intBrightnessOfGroup != 0 ? Math.round(intBrightnessOfGroup * 0.8333) : -9007199254740991L;
    }

    /**
     * Try to detect if this {@link LorvirenLightSystem} module is connected on LIN 1 or LIN 2.
     *
     * Requests the status frame of the module on each bus and, if the response is valid,
     * verifies the device version through the diagnostic layer. The bus on which the module
     * was found is stored.
     *
     * @param diagnosticFrame diagnostic address of the module
     * @param address address of the {@link LorvirenLightSystem} device
     */
    private boolean detectLin(byte diagnosticFrame, byte address) {

        // A status response on LIN 1 whose checksum verifies ends the search with the version
        // check's answer, without trying LIN 2; a failed checksum or any throwable, including the
        // DeviceException readDeviceVersion raises, falls through to LIN 2, and the pair is
        // attempted twice before false is returned.
        for (int i = 0; i < 2; i++){

            try {
                LinFrame request = new LinFrame(BusType.LIN_1, address);
                byte[] response = communicator.sendInfoFrame(request);
                // readDeviceVersion must return exactly 1 for the module to count as connected;
                // any other version number reports it as absent.
                if (BitUtils.verifyChecksum(response, true)) {
                    boolean connected = readDeviceVersion(BusType.LIN_1, diagnosticFrame) == 1;
                    if (connected) {
                        // lin changes only on success, so a module that is not found leaves the
                        // bus chosen by earlier detections in place.
                        lin = BusType.LIN_1;
                    }
                    return connected;
                }
            } catch (Throwable ignored) {
                // try LIN2
            }

            try {
                LinFrame request = new LinFrame(BusType.LIN_2, address);
                byte[] response = communicator.sendInfoFrame(request);
                if (BitUtils.verifyChecksum(response, true)) {
                    boolean connected = readDeviceVersion(BusType.LIN_2, diagnosticFrame) == 1;
                    if (connected) {
                        lin = BusType.LIN_2;
                    }
                    return connected;
                }
            } catch (Throwable ignored) {
            }

        }

        return false;
    }

    /**
     * Returns an 8-byte control payload whose bytes 0 to 2 are status bytes 3 to 5 and whose other
     * five bytes are zero, or null when the response is not 11 bytes long; the checksum is not
     * checked here. Callers patch this payload and send it back, so its bytes 0 to 2 carry the
     * same brightness fields pollValues decodes from bytes 3 to 5.
     */
    private byte[] requestStatus(byte address) throws DeviceTimedoutException, MalformedMessageException, RequestFailedException, UartCommunicatorBlockedException {
        final LinFrame request = new LinFrame(lin, address);
        final byte[] response = communicator.sendInfoFrame(request);
        byte[] statusValue;

        if (response.length != 11) {
            logger.warn("Lorviren response was incorrect. Length: " + response.length + "instead of 11");
            statusValue = null;
        } else {
            statusValue = new byte[]{response[3], response[4], response[5], Byte.valueOf("00000000", 2), Byte.valueOf("00000000", 2),
                    Byte.valueOf("00000000", 2), Byte.valueOf("00000000", 2), Byte.valueOf("00000000", 2)};
        }

        return statusValue;
    }

    /**
     * Polls one module and caches its four decoded brightness values; a disabled module causes no
     * traffic, a bad checksum leaves its ids out of the cache, and every throwable is logged and
     * swallowed so one failing module does not stop the poll of the others.
     */
    private void pollValues(final boolean moduleAvailable, byte address, ValueConfigs.ValueId[] groupValues) {
        if (!moduleAvailable)
            return;
        try {
            final LinFrame request = new LinFrame(lin, address);
            final byte[] response = communicator.sendInfoFrame(request);
            if (BitUtils.verifyChecksum(response, true)) {
                // Layout of the 24 bits: first group bits 0 to 5 of byte 3, second group bits 6
                // and 7 of byte 3 plus bits 0 to 3 of byte 4, third group bits 4 to 7 of byte 4
                // plus bits 0 and 1 of byte 5, fourth group bits 2 to 7 of byte 5.
                long b00 = decodeBrightness(response[3], 0, 6, null, 0);
                long b01 = decodeBrightness(response[3], 6, 2, response[4], 4);
                long b02 = decodeBrightness(response[4], 4, 4, response[5], 2);
                long b03 = decodeBrightness(response[5], 2, 6, null, 0);

                // groupValues must hold at least four ids in group order; each cached Value holds
                // a Long, either a percentage or the sentinel.
                valueCache.put(groupValues[0], new Value<>(b00));
                valueCache.put(groupValues[1], new Value<>(b01));
                valueCache.put(groupValues[2], new Value<>(b02));
                valueCache.put(groupValues[3], new Value<>(b03));
            }
        } catch (RequestFailedException | MalformedMessageException | DeviceTimedoutException e) {
            logger.errorArgs("Error polling values from Lorviren LIS104.", e.getMessage());
        } catch (UartCommunicatorBlockedException e) {
            logger.info("Error communicating with Lorviren LIS104, because UART is blocked.");
        } catch (Throwable e) {
            logger.errorArgs("Error while polling Lorviren LIS104 values.", e.getMessage());
        }
    }

    /**
     * Reads the last published value from the inherited lastValues, not the cache or the device.
     * The cast must match the type stored for the id: Integer for internal lights, memories and
     * the default branch, which covers the switch-off button, and Long for brightness ids,
     * otherwise ClassCastException; a missing entry casts to null.
     */
    private Number defaultValue(final ValueConfigs.ValueId valueId) {
        return switch (valueId) {
            case LIGHT_GROUP_INTERNAL_LIGHTS,
                 LIGHT_SYSTEM_MEMORY_1,
                 LIGHT_SYSTEM_MEMORY_2,
                 LIGHT_SYSTEM_MEMORY_3,
                 LIGHT_SYSTEM_MEMORY_4,
                 LIGHT_SYSTEM_MEMORY_5,
                 LIGHT_SYSTEM_MEMORY_6,
                 LIGHT_SYSTEM_MEMORY_7,
                 LIGHT_SYSTEM_MEMORY_8,
                 LIGHT_SYSTEM_MEMORY_9,
                 LIGHT_SYSTEM_MEMORY_10,
                 LIGHT_SYSTEM_MEMORY_11,
                 LIGHT_SYSTEM_MEMORY_12 -> (Integer) lastValues.get(valueId);
            case LIGHT_GROUP_EXTERNAL_LIGHTS_BRIGHTNESS,
                    LIGHT_GROUP_1_BRIGHTNESS,
                    LIGHT_GROUP_2_BRIGHTNESS,
                    LIGHT_GROUP_3_BRIGHTNESS,
                    LIGHT_GROUP_4_BRIGHTNESS,
                    LIGHT_GROUP_5_BRIGHTNESS,
                    LIGHT_GROUP_6_BRIGHTNESS,
                    LIGHT_GROUP_7_BRIGHTNESS,
                    LIGHT_GROUP_8_BRIGHTNESS,
                    LIGHT_GROUP_9_BRIGHTNESS,
                    LIGHT_GROUP_10_BRIGHTNESS,
                    LIGHT_GROUP_11_BRIGHTNESS,
                    LIGHT_GROUP_12_BRIGHTNESS -> (Long) lastValues.get(valueId);
            default -> (Integer) lastValues.get(valueId);
        };
    }

    /**
     * Sends the payload as a control frame with id 0x3C, waits 100 ms and fetches the reply with
     * an info frame on id 0x3D. Both frames use the bus passed in rather than the field, so
     * detection can probe either bus; an interrupted sleep is ignored and the read still happens.
     */
    private byte[] sendDiagnostic(BusType lin,
                                  byte[] data) throws DeviceTimedoutException, MalformedMessageException, RequestFailedException, UartCommunicatorBlockedException {

        LinFrame diagnosticRequest = new LinFrame(lin, (byte) 0x3C, data);

        communicator.sendControlFrame(diagnosticRequest);

        try {
            Thread.sleep(100);
        } catch (Exception ignored) { }

        LinFrame diagnosticRead = new LinFrame(lin, (byte) 0x3D);
        return communicator.sendInfoFrame(diagnosticRead);
    }

    /**
     * @return Max brightness of the external light groups (4, 8 and 12) of the enabled modules,
     * or -9007199254740991 if none is known
     */
    private long maxExternalBrightness() {

        // A module's external group counts only if the module is enabled and the current poll
        // cached it; otherwise it contributes the sentinel, which is below any scaled value.
        // Example: 42, absent and 10 give 42, and three absent groups give the sentinel.
        try {
            long mod0Darkening = module0Enabled && valueCache.containsKey(ValueConfigs.ValueId.LIGHT_GROUP_4_BRIGHTNESS) ? valueCache.get(ValueConfigs.ValueId.LIGHT_GROUP_4_BRIGHTNESS).asLong() : -9007199254740991L;
            long mod1Darkening = module1Enabled && valueCache.containsKey(ValueConfigs.ValueId.LIGHT_GROUP_8_BRIGHTNESS) ? valueCache.get(ValueConfigs.ValueId.LIGHT_GROUP_8_BRIGHTNESS).asLong() : -9007199254740991L;
            long mod2Darkening = module2Enabled && valueCache.containsKey(ValueConfigs.ValueId.LIGHT_GROUP_12_BRIGHTNESS) ? valueCache.get(ValueConfigs.ValueId.LIGHT_GROUP_12_BRIGHTNESS).asLong() : -9007199254740991L;

            return Math.max(Math.max(mod0Darkening, mod1Darkening), mod2Darkening);

        } catch (NullPointerException e) {
            logger.error("Error checking if external lights brightness", e);
        }

        return -9007199254740991L;
    }

    /**
     * Returns {address, channel} of the module owning the id; setBrightness uses both bytes while
     * setSceneBit receives only the channel.
     */
    private byte[] frameBytesFor(final ValueConfigs.ValueId valueId) {
        return switch (valueId) {
            case LIGHT_GROUP_4_BRIGHTNESS,
                    LIGHT_GROUP_3_BRIGHTNESS,
                    LIGHT_GROUP_2_BRIGHTNESS,
                    LIGHT_GROUP_1_BRIGHTNESS,
                    LIGHT_SYSTEM_MEMORY_4,
                    LIGHT_SYSTEM_MEMORY_3,
                    LIGHT_SYSTEM_MEMORY_2,
                    LIGHT_SYSTEM_MEMORY_1 -> new byte[]{module0Address, module0Channel};
            case LIGHT_GROUP_8_BRIGHTNESS,
                    LIGHT_GROUP_7_BRIGHTNESS,
                    LIGHT_GROUP_6_BRIGHTNESS,
                    LIGHT_GROUP_5_BRIGHTNESS,
                    LIGHT_SYSTEM_MEMORY_8,
                    LIGHT_SYSTEM_MEMORY_7,
                    LIGHT_SYSTEM_MEMORY_6,
                    LIGHT_SYSTEM_MEMORY_5 -> new byte[]{module1Address, module1Channel};
            case LIGHT_GROUP_12_BRIGHTNESS,
                    LIGHT_GROUP_11_BRIGHTNESS,
                    LIGHT_GROUP_10_BRIGHTNESS,
                    LIGHT_GROUP_9_BRIGHTNESS,
                    LIGHT_SYSTEM_MEMORY_12,
                    LIGHT_SYSTEM_MEMORY_11,
                    LIGHT_SYSTEM_MEMORY_10,
                    LIGHT_SYSTEM_MEMORY_9 -> new byte[]{module2Address, module2Channel};
            // Ids owned by no module, such as internal lights and the switch-off button, fall to
            // module 0's pair.
            default -> new byte[]{module0Address, module0Channel};
        };
    }

    /**
     * Adds the supported values and the device and firmware versions to the given config map.
     *
     * @param moduleAvailable if the module is available
     * @param address         diagnostic address of the {@link LorvirenLightSystem} module
     * @param config          config map
     * @param valueIds        valueIds
     */
    private ConfigMap addSupportedValues(final boolean moduleAvailable,
                                         byte address,
                                         ConfigMap config,
                                         ValueConfigs.ValueId[] valueIds) {
        // A flag is written for each id even when the module is unavailable, so the config reports
        // false for an absent module's groups and memories instead of omitting them.
        for (int i = 0; i < valueIds.length; i++) {
            config.put("contains_" + valueIds[i].toString(), moduleAvailable);
        }
        if(!moduleAvailable)
            return config;

        // Skipped when an earlier call already stored a version, so the first available module in
        // call order supplies it; a thrown DeviceException for a bad reply leads to one more try.
        if(!config.containsKey("deviceVersion")) {
            for (int j = 0; j < 2; j++) {
                try {
                    int device = readDeviceVersion(this.lin, address);
                    config.put("deviceVersion", device);
                    break;
                } catch (Throwable e) {
                    logger.info("Error extracting Lorviren LIS104 version.");
                }
            }
        }
        if(!config.containsKey("firmwareVersion")) {
            for (int j = 0; j < 2; j++) {
                try {
                    final String fw = readFirmwareVersion(this.lin, address);
                    // Any call that does not throw ends the loop, while a reply not recognised as
                    // firmware throws and gets one more try.
                    if (fw != null) config.put("firmwareVersion", fw);
                    break;
                } catch (Throwable e) {
                    logger.info("Error extracting Lorviren LIS104 firmware version.");
                }
            }
        }
        return config;
    }

    /**
     * Builds the frame that switches off the internal lights from the current status frame.
     */
    private byte[] offCommandFrame(byte ADDR) {
        // Clears payload bytes 0 and 1 and bits 0 and 1 of byte 2, zeroing the first three groups'
        // fields while the fourth group in bits 2 to 7 of byte 2 keeps its value. If requestStatus
        // returns null the first write throws, and the catch logs it and returns null, which
        // storeSceneAndSwitchOff counts as failure.
        final byte[] frame;
        try {
            frame = requestStatus(ADDR);
            frame[0] = Byte.valueOf("00000000", 2);
            frame[1] = Byte.valueOf("00000000", 2);
            frame[2] &= ~(3);
            return frame;
        } catch (Throwable e) {
            logger.error("Error getting internalOffCmdMsg", e);
            return null;
        }
    }

    /**
     * Looks only at bytes 4 and 5, so a reply shorter than six bytes throws
     * ArrayIndexOutOfBoundsException; readFirmwareVersion calls this outside its try, so that
     * throw reaches its caller.
     */
    private boolean isFirmwareResponse(byte[] response) {
        return response[4] == (byte) 0x06 && response[5] == (byte) 0xF2;
    }

    /**
     * A module counts as off when each of its three internal groups is absent from the cache or
     * holds the sentinel; groupValues needs at least three entries. Example: sentinel, absent and
     * 12 give false. A disabled module, or a NullPointerException while reading the cache, reports
     * true.
     */
    private boolean allInternalOff(boolean moduleEnabled, ValueConfigs.ValueId[] groupValues) {
        if(!moduleEnabled)
            return true;
        try {
            boolean off = valueCache.containsKey(groupValues[0]) ? valueCache.get(groupValues[0]).asLong() == -9007199254740991L : true;

            if (valueCache.containsKey(groupValues[1])) off &= valueCache.get(groupValues[1]).asLong() == -9007199254740991L;

            if (valueCache.containsKey(groupValues[2])) off &= valueCache.get(groupValues[2]).asLong() == -9007199254740991L;

            return off;
        } catch (NullPointerException e) {
            logger.error("Error checking if internal lights are all OFF", e);
        }
        return true;
    }

    /**
     * The compared window is bytes 3 to length minus 2 and must equal the seven expected bytes, so
     * only an 11-byte reply can match; byte 10, which readDeviceVersion returns, lies outside it.
     * A reply shorter than four bytes makes copyOfRange throw.
     */
    private boolean isVersionResponse(byte diag_address, byte[] response) {
        byte[] expected = new byte[]{diag_address, 0x06, (byte) 0xF2, 0x19, 0x05, 0x01, 0x1B};
        // check just middle of the response and omit first 3 bytes and last byte
        return Arrays.equals(expected, Arrays.copyOfRange(response, 3, response.length - 1));
    }

    /**
     * Inverse of decodeBrightness: the low bits of the raw value go to bits startbitN onward of
     * currentFrame[valueN], the next bits to the low bitsNextByte bits of
     * currentFrame[valueNplus1], and all other bits of both bytes are kept. The array is modified
     * in place and returned.
     */
    private byte[] encodeBrightnessFrame(final int brightnessPercentage,
            byte[] currentFrame,
            final Integer valueN,
            final int startbitN,
            final int bitsN,
            final Integer valueNplus1,
            final int bitsNextByte) {

        // A raw value above 60 returns the frame untouched, so the write that follows sends the
        // status as read.
        if (brightnessPercentage > 60) {
            return currentFrame;
        }
        byte b = (byte) brightnessPercentage;
        int t = 0;
        byte temp = currentFrame[valueN];

        // Example for the second group (byte 0 from bit 6, two bits, then byte 1, four bits) with
        // raw 13: bits 1, 0 of 13 go to byte 0 bits 6 and 7, and bits 1, 1, 0, 0 to byte 1 bits 0
        // to 3.
        for (int i = startbitN; i < startbitN + bitsN; i++) {
            if (BitUtils.isBitSet(b, t)) {
                temp = BitUtils.setBit(temp, i);
            } else {
                temp = BitUtils.clearBit(temp, i);
            }
            t++;
        }
        currentFrame[valueN] = temp;

        if (valueNplus1 == null) {
            return currentFrame;
        }

        temp = currentFrame[valueNplus1];
        for (int i = 0; i < bitsNextByte; i++) {
            if (BitUtils.isBitSet(b, t)) {
                temp = BitUtils.setBit(temp, i);
            } else {
                temp = BitUtils.clearBit(temp, i);
            }
            t++;
        }
        currentFrame[valueNplus1] = temp;
        return currentFrame;
    }

    /**
     * Sets bit channel of payload byte 3 when normalize is 0 and of byte 4 otherwise; nothing is
     * cleared, which is why callers start from a frame with bytes 3 and 4 at zero. Example: memory
     * 2 written as 1 sets bit 1 of byte 4.
     */
    private byte[] setBitOnFrame(int normalize, int channel, byte[] frame) {
        if (normalize == 0) {
            frame[3] = BitUtils.setBit(frame[3], channel);
        } else {
            frame[4] = BitUtils.setBit(frame[4], channel);
        }
        return frame;
    }

    /**
     * Sends the control frame with bit 4 of byte 4 set to all enabled modules and reads the values again.
     *
     * @return whether the action was successful
     */
    private boolean switchAllOff() {
        // Bytes 0 to 2 are 255 rather than a copy of the status, and the same array goes to each
        // enabled module's channel since nothing modifies it; disabled modules count as success.
        byte[] frame = new byte[]{(byte) 255, (byte) 255, (byte) 255, Byte.valueOf("00000000", 2), Byte.valueOf("00000000", 2), Byte.valueOf("00000000", 2), Byte.valueOf("00000000", 2), Byte.valueOf("00000000", 2)};
        frame[4] = BitUtils.setBit(frame[4], 4);

        boolean m0 = true;
        boolean m1 = true;
        boolean m2 = true;

        if (module0Enabled) m0 = sendControlFrame(module0Channel, frame);

        if (module1Enabled) m1 = sendControlFrame(module1Channel, frame);

        if (module2Enabled) m2 = sendControlFrame(module2Channel, frame);

        boolean success = m0 & m1 & m2;

        try {
            // Give the device time to process the request
            Thread.sleep(1000);
        } catch (Throwable ignored) {
        }
        // The one-second pause and re-poll make lastValues reflect the new state before returning;
        // the result depends only on the sends, not on what the poll reads.
        readValues();

        return success;
    }

    /**
     * Sends the given control frame.
     *
     * @return whether the action was successful
     */
    private boolean sendControlFrame(byte address, byte[] frame) {
        // Returns false only for a timeout or malformed message; every caller in this class passes
        // a channel byte as address.
        try {
            LinFrame controlFrame = new LinFrame(lin, address, frame);
            communicator.sendControlFrame(controlFrame);
            return true;
        } catch (DeviceTimedoutException | MalformedMessageException e) {
            logger.error("Error sending control frame to Lorviren light system. Error ", e);
            return false;
        }
    }

    /**
     * Sets the new brightness value and tries and verify the value was set.
     *
     * @return whether the action was successful
     */
    private boolean setBrightness(ValueConfigs.ValueId valueId, byte address, byte channel, int brightnessPercentage, Integer valueN, int startbitN, int bitsN, Integer valueNplus1, int bitsNextByte) {

        try {
            final byte[] currentFrame = requestStatus(address);
            // Scale the percentage back to the raw value; raw values above 60 are not written
            int journalBrightness = brightnessPercentage != 0 ? (int) Math.round((brightnessPercentage / 0.8333)) : brightnessPercentage;
            // Example: 50 % becomes round(50 / 0.8333) = 60, which polls back as round(60 ×
            // 0.8333) = 50, so the check in writeAndVerify can match; 51 % becomes 61 and leaves
            // the field as read. A null status makes encodeBrightnessFrame throw, which the catch
            // reports as failure.
            byte[] newFrame = encodeBrightnessFrame(journalBrightness, currentFrame, valueN, startbitN, bitsN, valueNplus1, bitsNextByte);
            return writeAndVerify(valueId, channel, brightnessPercentage, newFrame);
        } catch (Throwable e) {
            logger.errorArgs("Error setting brightness of {} to {}", valueId, brightnessPercentage);
            return false;
        }
    }

    /**
     * Sets the brightness of the external light groups (4, 8 and 12) of all enabled modules.
     *
     * @return whether the action was successful
     */
    private boolean setExternalBrightness(final int brightnessPercentage) {
        boolean m0;
        boolean m1;
        boolean m2;
        try {

            // All three fourth groups sit in the same field, payload byte 2 bits 2 to 7, so only
            // the module bytes change; each enabled module runs its own write-and-verify cycle in
            // turn, and disabled modules count as success.
            if (module0Enabled)
                m0 = setBrightness(ValueConfigs.ValueId.LIGHT_GROUP_4_BRIGHTNESS,
                        module0Address,
                        module0Channel,
                        brightnessPercentage,
                        2,
                        2,
                        6,
                        null,
                        0);
            else m0 = true;

            if (module1Enabled)
                m1 = setBrightness(ValueConfigs.ValueId.LIGHT_GROUP_8_BRIGHTNESS,
                        module1Address,
                        module1Channel,
                        brightnessPercentage,
                        2,
                        2,
                        6,
                        null,
                        0);
            else m1 = true;

            if (module2Enabled)
                m2 = setBrightness(ValueConfigs.ValueId.LIGHT_GROUP_12_BRIGHTNESS,
                        module2Address,
                        module2Channel,
                        brightnessPercentage,
                        2,
                        2,
                        6,
                        null,
                        0);
            else m2 = true;

            return m0 & m1 & m2;

        } catch (Throwable e) {
            logger.errorArgs("Error setting brightness of external lights to {}", 0, e);
        }
        return false;
    }

    /**
     * Set the scene bit
     *
     * @return whether the action was successful
     */
    private boolean setSceneBit(final byte address, final int scene, final int channel) {
        // A fresh frame is built on each call because setBitOnFrame modifies it in place; bytes 0
        // to 2 are 255 as in the other command frames.
        final byte[] currentFrame = new byte[]{(byte) 255, (byte) 255, (byte) 255, Byte.valueOf("00000000", 2),
                Byte.valueOf("00000000", 2), Byte.valueOf("00000000", 2), Byte.valueOf("00000000", 2), Byte.valueOf("00000000", 2)};
        byte[] frame = setBitOnFrame(scene, channel, currentFrame);
        return sendControlFrame(address, frame);
    }

    /**
     * Sets the new frame and verifies that value has been set.
     */
    private boolean writeAndVerify(ValueConfigs.ValueId valueId, byte address, int brightnessPercentage, byte[] newFrame) {
        logger.debug("setting {} to `{}`", valueId, brightnessPercentage);
        // Up to three attempts: send, wait 1 s, re-poll all modules, then compare the value of
        // valueId read from lastValues through ConditionParser.getIntOrZero with the requested
        // percentage; a mismatch waits 2 s more before the next send. A throwing attempt is logged
        // and retried, so the worst case blocks for about 9 s.
        for (int i = 0; i < 3; i++) {
            try {
                LinFrame controlFrame = new LinFrame(lin, address, newFrame);
                communicator.sendControlFrame(controlFrame);
                // Give the device time to process the request
                Thread.sleep(1000);
                readValues();

                int newValue = ConditionParser.getIntOrZero(valueId, lastValues);
                if (newValue == brightnessPercentage) {
                    logger.debug("successfully set {} to {}", valueId, brightnessPercentage);
                    return true;
                }
                Thread.sleep(2000);
            } catch (Throwable e) {
                logger.errorArgs("Error setting new {} value in retry {}", getDeviceType(), i, e);
            }
        }
        logger.errorArgs("failed to set value of {}", valueId);
        return false;
    }

    /**
     * Sets the value for the given {@link ValueConfigs.ValueId} on the device.
     *
     * @param valueId ValueId from driver
     * @param value   new value
     * @return whether the action was successful
     */
    private boolean setValueById(final ValueConfigs.ValueId valueId, final Number value) {
        // The bit layout passed to setBrightness (byte, start bit, width, next byte, next width)
        // is shared by the groups in the same position of each module, and frameBytesFor supplies
        // that module's address and channel.
        byte[] f = frameBytesFor(valueId);
        return switch (valueId) {
            case LIGHT_GROUP_INTERNAL_LIGHTS -> {
                // A value of 1 sends the switch-all-off command; any other value stores the scene
                // and switches the internal groups off.
                if (value.intValue() == 1) yield switchAllOff();
                else yield storeSceneAndSwitchOff();
            }
            case LIGHT_GROUP_4_BRIGHTNESS,
                    LIGHT_GROUP_8_BRIGHTNESS,
                    LIGHT_GROUP_12_BRIGHTNESS -> setBrightness(valueId, f[0], f[1], value.intValue(), 2, 2, 6, null, 0);
            case LIGHT_GROUP_3_BRIGHTNESS,
                    LIGHT_GROUP_7_BRIGHTNESS,
                    LIGHT_GROUP_11_BRIGHTNESS -> setBrightness(valueId, f[0], f[1], value.intValue(), 1, 4, 4, 2, 2);
            case LIGHT_GROUP_2_BRIGHTNESS,
                    LIGHT_GROUP_6_BRIGHTNESS,
                    LIGHT_GROUP_10_BRIGHTNESS -> setBrightness(valueId, f[0], f[1], value.intValue(), 0, 6, 2, 1, 4);
            case LIGHT_GROUP_1_BRIGHTNESS,
                    LIGHT_GROUP_5_BRIGHTNESS,
                    LIGHT_GROUP_9_BRIGHTNESS -> setBrightness(valueId, f[0], f[1], value.intValue(), 0, 0, 6, null, 0);
            case LIGHT_GROUP_EXTERNAL_LIGHTS_BRIGHTNESS -> setExternalBrightness(value.intValue());
            // Memory n of a module sets bit n-1 of byte 3 when the written value is 0 and of byte
            // 4 otherwise.
            case LIGHT_SYSTEM_MEMORY_1, LIGHT_SYSTEM_MEMORY_5, LIGHT_SYSTEM_MEMORY_9 -> setSceneBit(f[1], value.intValue(), 0);
            case LIGHT_SYSTEM_MEMORY_2, LIGHT_SYSTEM_MEMORY_6, LIGHT_SYSTEM_MEMORY_10 -> setSceneBit(f[1], value.intValue(), 1);
            case LIGHT_SYSTEM_MEMORY_3, LIGHT_SYSTEM_MEMORY_7, LIGHT_SYSTEM_MEMORY_11 -> setSceneBit(f[1], value.intValue(), 2);
            case LIGHT_SYSTEM_MEMORY_4, LIGHT_SYSTEM_MEMORY_8, LIGHT_SYSTEM_MEMORY_12 -> setSceneBit(f[1], value.intValue(), 3);
            case LIGHT_SYSTEM_SWITCH_OFF_BUTTON -> switchOffExternalLights();
            // Ids outside the 27 supported ones reach this branch and throw
            // IllegalArgumentException.
            default ->
                    throw new IllegalArgumentException(getDeviceType() + ": valueId: " + valueId + " not supported!");
        };
    }

    /**
     * Stores the current light scene and switches off the internal lights of all enabled modules.
     *
     * @return whether the action was successful
     */
    private boolean storeSceneAndSwitchOff() {
        boolean m0;
        boolean m1;
        boolean m2;
        try {
            byte[] internalOffCmdMsg;

            // For each enabled module the off frame is built from its current status first, then
            // the frame with bit 4 of byte 3 is sent and the off frame after it, both on the
            // module's channel.
            if (module0Enabled) {
                // A null frame means the status could not be read: the module is marked failed and
                // nothing is sent to it.
                internalOffCmdMsg = offCommandFrame(module0Address);
                m0 = internalOffCmdMsg != null;
                if (internalOffCmdMsg != null) {
                    logger.debug("module0: Storing current light scene HS and switching OFF all internal lights.");
                    m0 &= setSceneBit(module0Channel, 0, 4);
                    m0 &= sendControlFrame(module0Channel, internalOffCmdMsg);
                }
            } else {
                m0 = true;
            }

            if (module1Enabled) {
                internalOffCmdMsg = offCommandFrame(module1Address);
                m1 = internalOffCmdMsg != null;
                if (internalOffCmdMsg != null) {
                    logger.debug("module1: Storing current light scene HS and switching OFF all internal lights.");
                    m1 &= setSceneBit(module1Channel, 0, 4);
                    m1 &= sendControlFrame(module1Channel, internalOffCmdMsg);
                }
            } else {
                m1 = true;
            }
            if (module2Enabled) {
                internalOffCmdMsg = offCommandFrame(module2Address);
                m2 = internalOffCmdMsg != null;
                if (internalOffCmdMsg != null) {
                    logger.debug("module2: Storing current light scene HS and switching OFF all internal lights.");
                    m2 = setSceneBit(module2Channel, 0, 4);
                    m2 &= sendControlFrame(module2Channel, internalOffCmdMsg);
                }
            } else {
                m2 = true;
            }

            boolean success = m0 & m1 & m2;
            try {
                // Give the device time to process the request
                Thread.sleep(1000);
            } catch (Throwable ignored) {
            }

            // The re-poll after the pause lets lastValues show the new internal-lights state;
            // success reflects only the sends.
            readValues();

            return success;

        } catch (Throwable e) {
            logger.errorArgs("Error setting brightness of {} to {}", ValueConfigs.ValueId.LIGHT_GROUP_INTERNAL_LIGHTS, 0, e);
        }
        return false;
    }

    /**
     * Sends the control frame with bit 5 of byte 4 set to all enabled modules.
     *
     * @return whether the action was successful
     */
    private boolean switchOffExternalLights() {
        final byte[] frame = new byte[]{(byte) 255, (byte) 255, (byte) 255, Byte.valueOf("00000000", 2),
                Byte.valueOf("00000000", 2), Byte.valueOf("00000000", 2), Byte.valueOf("00000000", 2), Byte.valueOf("00000000", 2)};
        // Bit 5 of byte 4 sets this command apart from switchAllOff, which uses bit 4; nothing is
        // re-polled afterwards, so the new state appears with the next regular poll.
        frame[4] = BitUtils.setBit(frame[4], 5);

        boolean m0;
        boolean m1;
        boolean m2;

        if (module0Enabled) m0 = sendControlFrame(module0Channel, frame);
        else m0 = true;

        if (module1Enabled) m1 = sendControlFrame(module1Channel, frame);
        else m1 = true;

        if (module2Enabled) m2 = sendControlFrame(module2Channel, frame);
        else m2 = true;

        return m0 & m1 & m2;
    }

    @Override
    public ConfigMap getDeviceConfig() {
        // A new map is built on each call, with the bus stored as the number BusType.toNumber
        // gives.
        ConfigMap config = new ConfigMap();

        config.put("lin", BusType.toNumber(lin));

        // 0x20, 0x21 and 0x22 are the diagnostic addresses isConnected2 also probes for modules 0,
        // 1 and 2; the version reads inside use the lin field, so calling this before isConnected2
        // uses the constructor's bus.
        config = addSupportedValues(this.module0Enabled,
                (byte)0x20,
                config,
                new ValueConfigs.ValueId[]{ValueConfigs.ValueId.LIGHT_GROUP_1_BRIGHTNESS,
                        ValueConfigs.ValueId.LIGHT_GROUP_2_BRIGHTNESS,
                        ValueConfigs.ValueId.LIGHT_GROUP_3_BRIGHTNESS,
                        ValueConfigs.ValueId.LIGHT_GROUP_4_BRIGHTNESS,
                        ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_1,
                        ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_2,
                        ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_3,
                        ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_4});
        config = addSupportedValues(this.module1Enabled,
                (byte)0x21,
                config,
                new ValueConfigs.ValueId[]{ValueConfigs.ValueId.LIGHT_GROUP_5_BRIGHTNESS,
                        ValueConfigs.ValueId.LIGHT_GROUP_6_BRIGHTNESS,
                        ValueConfigs.ValueId.LIGHT_GROUP_7_BRIGHTNESS,
                        ValueConfigs.ValueId.LIGHT_GROUP_8_BRIGHTNESS,
                        ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_5,
                        ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_6,
                        ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_7,
                        ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_8});

        return addSupportedValues(this.module2Enabled,
                (byte)0x22,
                config,
                new ValueConfigs.ValueId[]{ValueConfigs.ValueId.LIGHT_GROUP_9_BRIGHTNESS,
                        ValueConfigs.ValueId.LIGHT_GROUP_10_BRIGHTNESS,
                        ValueConfigs.ValueId.LIGHT_GROUP_11_BRIGHTNESS,
                        ValueConfigs.ValueId.LIGHT_GROUP_12_BRIGHTNESS,
                        ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_9,
                        ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_10,
                        ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_11,
                        ValueConfigs.ValueId.LIGHT_SYSTEM_MEMORY_12});
    }

    @Override
    public boolean isConnected2() {
        // Note that the detection method also stores the LIN bus on which a module was detected
        this.module0Enabled = detectLin((byte)0x20, this.module0Address);
        // Detection runs modules 0, 1, 2 in order and each success may replace lin, so with
        // modules on both buses the field ends on the bus of the last one found; the flags from
        // the constructor config are replaced here.
        this.module1Enabled = detectLin((byte)0x21, this.module1Address);
        this.module2Enabled = detectLin((byte)0x22, this.module2Address);

        // True when at least one module answered; the new flags now decide which modules are
        // polled and commanded.
        return module0Enabled || module1Enabled || module2Enabled;
    }

    @SneakyThrows
    public int readDeviceVersion(BusType lin,
                                 byte address){
        byte[] response;
        try {
            // The two version reads differ only in this payload byte: 0x00 here and 0x20 in
            // readFirmwareVersion.
            byte[] payload = diagnosticRequest(address, (byte)0x00);
            response = sendDiagnostic(lin,
                    payload);
        } catch (DeviceTimedoutException | RequestFailedException | MalformedMessageException e) {
            logger.debug("Error getting diagnostic response from Lorviren light system. Error {}", e);
            response = null;
        } catch (UartCommunicatorBlockedException e) {
            logger.info("UART is blocked. Cannot get Lorviren device version.");
            response = null;
        } catch (Throwable e) {
            logger.error("Error caught getting diagnostic response from Lorviren light system.", e);
            response = null;
        }

        // Each communication failure is logged by kind and folded into a null response, so callers
        // see a DeviceException for a missing or unmatched reply, thrown without a throws clause
        // through SneakyThrows.
        if (response == null || !isVersionResponse(address, response)){
            throw new DeviceException("Lorviren Light system is not connected!");
        }

        // The version is byte 10 read unsigned; detectLin treats a result of 1 as a connected
        // module.
        return response[10] & 0xFF;
    }

    @SneakyThrows
    public String readFirmwareVersion(BusType lin,
                                      byte address){
        byte[] response;
        try {
            byte[] payload = diagnosticRequest(address, (byte)0x20);
            response = sendDiagnostic(lin,
                    payload);
        } catch (DeviceTimedoutException | RequestFailedException | MalformedMessageException e) {
            logger.debug("Error getting diagnostic response from Lorviren light system. Error {}", e);
            response = null;
        } catch (UartCommunicatorBlockedException e) {
            logger.info("UART is blocked. Cannot get Lorviren firmware version.");
            response = null;
        } catch (Throwable e) {
            logger.error("Error caught getting diagnostic response from Lorviren light system.", e);
            response = null;
        }

        if (response == null || !isFirmwareResponse(response)) {
            throw new DeviceException("Lorviren Light system is not connected!");
        }

        // Bytes 6, 7 and 8 are read unsigned, so bytes 1, 4 and 0 give "1.4.0" and 0xFF gives 255
        // rather than -1.
        final int firmwareMajor = response[6] & 0xFF;
        final int firmwareMinor = response[7] & 0xFF;
        final int firmwareBuild = response[8] & 0xFF;

        return firmwareMajor + "." + firmwareMinor + "." + firmwareBuild;
    }

    @Override
    public boolean writeValue(ValueConfigs.ValueId valueId,
                            Value<?> value) {
        // Categorical values are passed to setValueById as their category index and others as the
        // normalised number, both from inherited helpers.
        validateValue(valueId, value);
        final ConfigMap valueConfig = getConfig(valueId);
        if (ValueConfigs.getValueType(valueConfig) == ValueConfigs.ValueType.CATEGORICAL){
            return setValueById(valueId, categoryIndexOf(value.asString(), valueConfig));
        }
        return setValueById(valueId, normalizeValue(value, valueConfig));
    }

    @Override
    public Value<?> getValue(ValueConfigs.ValueId valueId) {
        // Reads lastValues through defaultValue, not the device; for a categorical id the stored
        // integer is turned into a category id by categoryIdAt.
        checkValueId(valueId);
        final Number defaultValue = defaultValue(valueId);
        final ConfigMap valueConfig = getConfig(valueId);
        if (ValueConfigs.getValueType(valueConfig) == ValueConfigs.ValueType.CATEGORICAL){
            final String categoryId = categoryIdAt(defaultValue.intValue(), valueConfig);
            return new Value<>(categoryId);
        }
        return new Value<>(defaultValue);
    }

    @Override
    public Set<ValueConfigs.ValueId> getChannels() {
        return SUPPORTED_VALUES;
    }

    @Override
    protected void readValues() {
        try {
            // Clearing first means a module that fails this poll leaves no stale brightness
            // behind, so the derived values below see its groups as absent.
            valueCache.clear();
            HashMap<ValueConfigs.ValueId, Integer> intValues = new HashMap<>();

            pollValues(this.module0Enabled,
                    this.module0Address,
                    new ValueConfigs.ValueId[]{
                        ValueConfigs.ValueId.LIGHT_GROUP_1_BRIGHTNESS,
                        ValueConfigs.ValueId.LIGHT_GROUP_2_BRIGHTNESS,
                        ValueConfigs.ValueId.LIGHT_GROUP_3_BRIGHTNESS,
                        ValueConfigs.ValueId.LIGHT_GROUP_4_BRIGHTNESS
                    });
            pollValues(this.module1Enabled,
                    this.module1Address,
                    new ValueConfigs.ValueId[]{
                            ValueConfigs.ValueId.LIGHT_GROUP_5_BRIGHTNESS,
                            ValueConfigs.ValueId.LIGHT_GROUP_6_BRIGHTNESS,
                            ValueConfigs.ValueId.LIGHT_GROUP_7_BRIGHTNESS,
                            ValueConfigs.ValueId.LIGHT_GROUP_8_BRIGHTNESS
                    });
            pollValues(this.module2Enabled,
                    this.module2Address,
                    new ValueConfigs.ValueId[]{
                            ValueConfigs.ValueId.LIGHT_GROUP_9_BRIGHTNESS,
                            ValueConfigs.ValueId.LIGHT_GROUP_10_BRIGHTNESS,
                            ValueConfigs.ValueId.LIGHT_GROUP_11_BRIGHTNESS,
                            ValueConfigs.ValueId.LIGHT_GROUP_12_BRIGHTNESS
                    });

            // When no module produced data nothing is published and lastValues keep their previous
            // contents.
            if (!valueCache.isEmpty()) {
                boolean module0Off = this.module0Enabled ? allInternalOff(true, new ValueConfigs.ValueId[]{ValueConfigs.ValueId.LIGHT_GROUP_1_BRIGHTNESS,
                        ValueConfigs.ValueId.LIGHT_GROUP_2_BRIGHTNESS,
                        ValueConfigs.ValueId.LIGHT_GROUP_3_BRIGHTNESS}) : true;
                boolean module1Off = this.module1Enabled ? allInternalOff(true, new ValueConfigs.ValueId[]{ValueConfigs.ValueId.LIGHT_GROUP_5_BRIGHTNESS,
                        ValueConfigs.ValueId.LIGHT_GROUP_6_BRIGHTNESS,
                        ValueConfigs.ValueId.LIGHT_GROUP_7_BRIGHTNESS}) : true;
                boolean module2Off = this.module2Enabled ? allInternalOff(true, new ValueConfigs.ValueId[]{ValueConfigs.ValueId.LIGHT_GROUP_9_BRIGHTNESS,
                        ValueConfigs.ValueId.LIGHT_GROUP_10_BRIGHTNESS,
                        ValueConfigs.ValueId.LIGHT_GROUP_11_BRIGHTNESS}) : true;

                module0Off &= module1Off;
                module0Off &= module2Off;

                // Internal lights are 0 when every enabled module's groups 1 to 3 are off and 1
                // otherwise. Example: module 0 at sentinel values and module 1 group 6 at 20 give
                // 1.
                intValues.put(ValueConfigs.ValueId.LIGHT_GROUP_INTERNAL_LIGHTS, module0Off ? 0 : 1);

                // The combined external value goes into the cache so updateValues publishes it
                // with the group values, while the internal-lights flag goes through
                // updateIntegers.
                long external_light_max_brightness = maxExternalBrightness();
                valueCache.put(ValueConfigs.ValueId.LIGHT_GROUP_EXTERNAL_LIGHTS_BRIGHTNESS, new Value<>(external_light_max_brightness));

                updateValues(valueCache);
                updateIntegers(intValues);
            }
        } catch (Throwable e) {
            logger.error("Error while polling Lorviren LIS104 values.", e);
        }
    }

    /**
     * Builds the 8-byte payload for sendDiagnostic: TxD, 0x06, 0xB2, NAD and four fixed bytes;
     * isVersionResponse expects the reply to echo TxD, then 0x06, 0xF2 and the same four bytes.
     */
    private byte[] diagnosticRequest(byte TxD,
                                     byte NAD)  {
        // Diagnostics request to modules
        return new byte[] {TxD, 0x06, (byte) 0xB2, NAD, 0x19, 0x05, 0x01, 0x1B};
    }
}
