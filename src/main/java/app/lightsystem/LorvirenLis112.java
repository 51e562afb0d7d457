/*
 * Drives a light system on a LIN bus with ten dimmable light groups, four memory flags, an
 * internal-lights switch and a switch-off button. readValues polls the status frame and unpacks
 * ten 6-bit brightness fields from answer bytes 3..10. It scales each field by 0.8333 and stores
 * the results in the shared lastValues cache, and an optional extended frame sets three limit
 * flags that clamp writes to groups 1, 4 and 7. Writes go from writeValue through setValue, which
 * either re-encodes one group's bits into the current status bytes and confirms the result by
 * polling, or sends a single bit on the control frame. isConnected2 picks the bus the device
 * answers on, and initialize writes a changed bus back into the stored driver config.
 */
package app.lightsystem;

import com.misarex.lib.mach.devices.error.DeviceException;
import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import codec.BitUtils;
import app.callback2.Callback;
import config.ConfigList;
import config.ConfigMap;
import app.device4.AbstractDevice;
import app.device4.BusType;
import logging3.LoggerFactory;
import lombok.SneakyThrows;
import mapping.ConditionParser;
import app.message.Response;
import messages.OptionalFlagResponse;
import messages.SensorArrayResponse;
import app.protocol.LinFrame;
import app.messages2.ResetRequest;
import app.messages2.SetSettingRequest;
import transport.UartCommunicator;
import value.Value;
import app.config.ValueConfigs;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.config.ValueConfigs.ValueType;

import static app.config.ValueConfigs.ValueId.*;

public class LorvirenLis112 extends AbstractDevice {

    // a light group without a reading is reported as -MAX_SAFE_INTEGER
    private static final long MAX_SAFE_INTEGER = 9007199254740991L;

    /**
     * Returned unchanged by getChannels; setValue has a case for each of these sixteen ids and
     * throws IllegalArgumentException for any other.
     */
    private static final Set<ValueId> supportedValues = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(
                    LIGHT_GROUP_INTERNAL_LIGHTS,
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
                    LIGHT_SYSTEM_MEMORY_1,
                    LIGHT_SYSTEM_MEMORY_2,
                    LIGHT_SYSTEM_MEMORY_3,
                    LIGHT_SYSTEM_MEMORY_4,
                    LIGHT_SYSTEM_SWITCH_OFF_BUTTON
            )
        )
    );

    /**
     * Frame id for the eight-byte brightness command that setBrightness and storeSceneAndSwitchOff
     * send through writeAndVerify.
     */
    private final byte lightFrameId;
    /**
     * Frame id for the single-bit commands from setFlag and switchOffInternalLights.
     */
    private final byte controlFrameId;
    /**
     * Polled by readValues, by readStatusFrame before each brightness write, and on both buses by
     * isConnected2.
     */
    private final byte statusFrameId;
    /**
     * Only polled when hasExtendedStatus is true; bits 0..2 of its byte 3 feed the three limit
     * flags.
     */
    private final byte extendedStatusFrameId;
    private final boolean hasExtendedStatus;

    private final UartCommunicator transport;
    /**
     * Bus given at construction, kept so initialize can tell whether isConnected2 moved linBus and
     * the stored config needs updating.
     */
    private final BusType initialLinBus;

    /**
     * Set by readValues from the extended status frame; when true, setValue snaps writes to group
     * 1 (limit1), group 4 (limit2) or group 7 (limit3) to 0 or 50. They stay false without an
     * extended status frame.
     */
    private boolean limit1Active = false;
    private boolean limit2Active = false;
    private boolean limit3Active = false;

    /**
     * Counts consecutive polls lost to transport errors; it is reset to 0 only when a status frame
     * passes its checksum.
     */
    private int pollErrorCount = 0;
    /**
     * Bus used for every frame; isConnected2 may switch it to whichever bus answered with device
     * version 1.
     */
    private BusType linBus;

    public LorvirenLis112(UartCommunicator transport,
                         BusType linBus,
                         ConfigMap config,
                         ConfigMap configs,
                         LoggerFactory loggerFactory,
                         byte lightFrameId,
                         byte controlFrameId,
                         byte statusFrameId,
                         byte extendedStatusFrameId,
                         boolean hasExtendedStatus, Long pollInterval) {
        // The poll interval goes to the base class before any field is set, and the device type
        // passed here is what initialize later matches against driver names.
        super(DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_112, configs, loggerFactory.getLogger(LorvirenLis112.class));
        super.setPollInterval(pollInterval);

        this.lightFrameId = lightFrameId;
        this.controlFrameId = controlFrameId;
        this.statusFrameId = statusFrameId;
        this.extendedStatusFrameId = extendedStatusFrameId;
        this.hasExtendedStatus = hasExtendedStatus;
        this.transport = transport;
        this.linBus = linBus;
        this.initialLinBus = linBus;
        // Seeds the cache so getValue works before the first poll: Integer 0 for the flags, and
        // the Long sentinel for the groups. getCachedValue's casts depend on these boxed types.
        this.lastValues.put(LIGHT_GROUP_INTERNAL_LIGHTS, 0);
        this.lastValues.put(LIGHT_SYSTEM_MEMORY_1, 0);
        this.lastValues.put(LIGHT_SYSTEM_MEMORY_2, 0);
        this.lastValues.put(LIGHT_SYSTEM_MEMORY_3, 0);
        this.lastValues.put(LIGHT_SYSTEM_MEMORY_4, 0);
        this.lastValues.put(LIGHT_SYSTEM_SWITCH_OFF_BUTTON, 0);

        this.lastValues.put(LIGHT_GROUP_1_BRIGHTNESS, -MAX_SAFE_INTEGER);
        this.lastValues.put(LIGHT_GROUP_2_BRIGHTNESS, -MAX_SAFE_INTEGER);
        this.lastValues.put(LIGHT_GROUP_3_BRIGHTNESS, -MAX_SAFE_INTEGER);
        this.lastValues.put(LIGHT_GROUP_4_BRIGHTNESS, -MAX_SAFE_INTEGER);
        this.lastValues.put(LIGHT_GROUP_5_BRIGHTNESS, -MAX_SAFE_INTEGER);
        this.lastValues.put(LIGHT_GROUP_6_BRIGHTNESS, -MAX_SAFE_INTEGER);
        this.lastValues.put(LIGHT_GROUP_7_BRIGHTNESS, -MAX_SAFE_INTEGER);
        this.lastValues.put(LIGHT_GROUP_8_BRIGHTNESS, -MAX_SAFE_INTEGER);
        this.lastValues.put(LIGHT_GROUP_9_BRIGHTNESS, -MAX_SAFE_INTEGER);
        this.lastValues.put(LIGHT_GROUP_10_BRIGHTNESS, -MAX_SAFE_INTEGER);
    }

    /**
     * Copies length1 bits of byte1, starting at offset1, into the low bits of result, then the low
     * length2 bits of byte2 above them, so a field split over two bytes is rebuilt in order. For
     * group 2, bits 6..7 of byte 3 become bits 0..1, and bits 0..3 of byte 4 become bits 2..5.
     */
    private long decodeBrightness(Byte byte1, int offset1, int length1,
                                  Byte byte2, int length2) {
        byte result = 0;
        int i = 0;
        for (int b1 = offset1; b1 < offset1 + length1; b1++) {
            result = BitUtils.isBitSet(byte1, b1) ? BitUtils.setBit(result, i) : BitUtils.clearBit(result, i);
            i++;
        }
        if (byte2 != null) {
            for (int b2 = 0; b2 < length2; b2++) {
                result = BitUtils.isBitSet(byte2, b2) ? BitUtils.setBit(result, i) : BitUtils.clearBit(result, i);
                i++;
            }
        }
        // A raw 0 means no reading and maps to the sentinel. Any other value is scaled by 0.8333
        // and rounded: raw 60 gives 49.998, rounded to 50, and raw 63 (six bits set) gives 52.
        int unSigned = result & 0xFF;
        return unSigned != 0 ? Math.round(unSigned * 0.8333) : -MAX_SAFE_INTEGER;
    }

    /**
     * Drops the first three bytes of an 11-byte answer, so index 0 of the returned array is answer
     * byte 3, the first brightness byte in readValues; the offsets in setValue index into this
     * 8-byte array. Any other length returns null, which makes setBrightness and
     * storeSceneAndSwitchOff throw inside their catch and return false.
     */
    private byte[] readStatusFrame() throws DeviceTimedoutException, RequestFailedException,
            MalformedMessageException, UartCommunicatorBlockedException {
        LinFrame requestFrame = new LinFrame(linBus, statusFrameId);
        byte[] answer = transport.sendInfoFrame(requestFrame);
        if (answer.length != 11) {
            logger.traceArgs("Lorviren response was incorrect. Length: " + answer.length + "instead of 11");
            answer = null;
        } else {
            answer = new byte[]{
                    answer[3],
                    answer[4],
                    answer[5],
                    answer[6],
                    answer[7],
                    answer[8],
                    answer[9],
                    answer[10]
            };
        }
        return answer;
    }

    /**
     * Template for control-frame commands: bytes 0 and 1 are zero so setControlBit and
     * switchOffInternalLights set exactly one bit, and bytes 2..7 are all 0xFF.
     */
    private byte[] buildStatusRequest() {
        return new byte[]{0x0, 0x0, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    }

    /**
     * Sends the request on LIN frame 0x3C, the diagnostic master request frame in the LIN
     * standard, waits 100 ms, then sends a header on 0x3D and returns the device's answer.
     * Transport failures of either frame reach the caller.
     */
    private byte[] sendDiagnosticRequest(BusType linBus, byte[] request) throws DeviceTimedoutException,
            RequestFailedException, MalformedMessageException, UartCommunicatorBlockedException {
        LinFrame sendFrame = new LinFrame(linBus, (byte) 0x3c, request);
        transport.sendControlFrame(sendFrame);
        // An interrupted sleep is ignored and the response is fetched at once.
        try {
            Thread.sleep(100);
        } catch (Exception e1) {

        }
        LinFrame rxFrame = new LinFrame(linBus, (byte) 0x3d);
        return transport.sendInfoFrame(rxFrame);
    }

    /**
     * after three failed polls in a row, reset all light groups to "no value" and mark the internal lights as off
     */
    private void handlePollFailure(int errorCount) {
        // The count is not reset here, so every failure from the third onward repeats this reset
        // until a status frame passes its checksum in readValues.
        if (errorCount >= 3) {
            Map<ValueId, Value<?>> updatedValues = new HashMap<>();
            updatedValues.put(ValueId.LIGHT_GROUP_1_BRIGHTNESS, new Value<>(-MAX_SAFE_INTEGER));
            updatedValues.put(ValueId.LIGHT_GROUP_2_BRIGHTNESS, new Value<>(-MAX_SAFE_INTEGER));
            updatedValues.put(ValueId.LIGHT_GROUP_3_BRIGHTNESS, new Value<>(-MAX_SAFE_INTEGER));
            updatedValues.put(ValueId.LIGHT_GROUP_4_BRIGHTNESS, new Value<>(-MAX_SAFE_INTEGER));
            updatedValues.put(ValueId.LIGHT_GROUP_5_BRIGHTNESS, new Value<>(-MAX_SAFE_INTEGER));
            updatedValues.put(ValueId.LIGHT_GROUP_6_BRIGHTNESS, new Value<>(-MAX_SAFE_INTEGER));
            updatedValues.put(ValueId.LIGHT_GROUP_7_BRIGHTNESS, new Value<>(-MAX_SAFE_INTEGER));
            updatedValues.put(ValueId.LIGHT_GROUP_8_BRIGHTNESS, new Value<>(-MAX_SAFE_INTEGER));
            updatedValues.put(ValueId.LIGHT_GROUP_9_BRIGHTNESS, new Value<>(-MAX_SAFE_INTEGER));
            updatedValues.put(ValueId.LIGHT_GROUP_10_BRIGHTNESS, new Value<>(-MAX_SAFE_INTEGER));
            updateValues(updatedValues);
            // Reports internal lights as 0, the same value readValues derives when groups 1..9 all
            // lack a reading.
            updateInteger(0, ValueId.LIGHT_GROUP_INTERNAL_LIGHTS);
        }
    }

    /**
     * check for a firmware version read response
     */
    private boolean isFirmwareResponse(final byte[] response) {
        // Only bytes 4 and 5 are checked; readFirmwareVersion then reads bytes 6..8 as the
        // version.
        return (response[4] == 6) && (response[5] == (byte) 0xF2);
    }

    /**
     * check for a device version read response
     */
    private boolean isVersionResponse(final byte[] response) {
        // Compares bytes 3 up to but excluding the last with a fixed 7-byte pattern, so only an
        // 11-byte response can match; byte 10, which readDeviceVersion returns, is not compared.
        return Arrays.equals(new byte[]{0x30, 0x06, (byte) 0xF2, 0x19, 0x05, 0x02, 0x1B}, Arrays.copyOfRange(response, 3, response.length - 1));
    }

    /**
     * Inverse of decodeBrightness: writes the low bits of brightness into length1 bits of
     * answer[offset1] from offset1Bit, then the next bits into the low length2 bits of
     * answer[offset2], leaving every other bit as read. It changes answer in place and returns it.
     */
    private byte[] encodeBrightness(int brightness,
                                    byte[] answer,
                                    Integer offset1,
                                    int offset1Bit,
                                    int length1,
                                    Integer offset2,
                                    int length2) {
        // 60 is the wire value after setBrightness divides by 0.8333, so requests up to 50 are
        // encoded: 50 / 0.8333 = 60.0024, rounded to 60. A request of 51 gives 61, and the array
        // is returned unchanged.
        if (brightness <= 60) {
            byte data = (byte) brightness;
            byte result1 = answer[offset1];
            int i = 0;
            for (int b1 = offset1Bit; b1 < offset1Bit + length1; b1++) {
                result1 = BitUtils.isBitSet(data, i) ? BitUtils.setBit(result1, b1)
                        : BitUtils.clearBit(result1, b1);
                i++;
            }
            answer[offset1] = result1;
            if (offset2 == null) {
                return answer;
            }
            byte result2 = answer[offset2];
            for (int b2 = 0; b2 < length2; b2++) {
                result2 = BitUtils.isBitSet(data, i) ? BitUtils.setBit(result2, b2)
                        : BitUtils.clearBit(result2, b2);
                i++;
            }
            answer[offset2] = result2;
        }
        return answer;
    }

    /**
     * A value of 0 sets the bit in byte 0, and any other value sets it in byte 1. Bits are only
     * ever set here; the zeroed template supplies the cleared state. For example, memory 3 with
     * value 0 sets bit 2 of byte 0.
     */
    private byte[] setControlBit(int value, int bit, byte[] command) {
        if (value == 0) {
            command[0] = BitUtils.setBit(command[0], bit);
        } else {
            command[1] = BitUtils.setBit(command[1], bit);
        }
        return command;
    }

    /**
     * Sends without reading any answer; only timeouts and malformed-message errors are logged and
     * turned into false.
     */
    private boolean sendControlFrame(byte[] command) {
        try {
            LinFrame txFrame = new LinFrame(linBus, controlFrameId, command);
            transport.sendControlFrame(txFrame);
            return true;
        } catch (DeviceTimedoutException | MalformedMessageException e) {
            logger.error("Error sending control frame to Lorviren light system. Error ", e);
            return false;
        }

    }

    /**
     * Reads the current status bytes so other groups sharing a byte keep their present bits, then
     * writes this group's field and sends all 8 bytes on the light frame. writeAndVerify checks
     * the requested brightness rather than the corrected one, because readValues scales back by
     * 0.8333. Any failure returns false.
     */
    private boolean setBrightness(ValueId valueId, int brightness,
                                  Integer offset1,
                                  int offset1Bit,
                                  int length1,
                                  Integer offset2,
                                  int length2) {
        try {
            byte[] currentSwitches = readStatusFrame();
            // Zero stays zero. For example, 25 becomes round(30.0012) = 30 on the wire, which
            // reads back as round(24.999) = 25.
            int brightnessCorrected = (brightness != 0) ? (int) Math.round(brightness / 0.8333) : brightness;
            byte[] command = encodeBrightness(brightnessCorrected, currentSwitches, offset1, offset1Bit, length1, offset2, length2);
            return writeAndVerify(valueId, lightFrameId, brightness, command);
        } catch (Throwable t) {
            logger.warn("Error setting brightness of {} to {}", valueId, brightness);
        }
        return false;
    }

    /**
     * Each call uses a fresh template, so a flag command carries only the one bit set by
     * setControlBit and none of the current state.
     */
    private boolean setFlag(int value, int bit) {
        byte[] command = setControlBit(value, bit, buildStatusRequest());
        return sendControlFrame(command);
    }

    /**
     * Makes up to three attempts: send, wait 1 s, poll through readValues and compare the cached
     * value for valueId with the requested value. A match returns true at once, and a mismatch
     * waits another 2 s before resending. Exceptions, including an interrupted sleep, are logged
     * and use up an attempt. Because readValues catches its own errors, a failed poll leaves the
     * old cached value to compare against.
     */
    private boolean writeAndVerify(ValueId valueId, byte frameId, int value, byte[] command) {
        logger.debug("setting {} to `{}`", valueId, value);

        for (int i = 0; i < 3; i++) {
            try {
                LinFrame txFrame = new LinFrame(linBus, frameId, command);
                transport.sendControlFrame(txFrame);
                Thread.sleep(1000);
                readValues();
                if (ConditionParser.getIntOrZero(valueId, lastValues) == value) {
                    logger.debug("successfully set {} to {}", valueId, value);
                    return true;
                }
                Thread.sleep(2000);
            } catch (Throwable t) {
                logger.warn("Error setting new {} value in retry {}", getDeviceType(), i, t);
            }
        }

        logger.info("failed to set value of {}", valueId);
        return false;
    }

    /**
     * Each brightness case gives the group's place in the 8-byte status layout: byte index, start
     * bit and width in the first byte, then the byte and width of the spill-over, or null when the
     * field fits in one byte. Memory flags, internal lights and the switch-off button become
     * control-frame bits.
     */
    private boolean setValue(ValueId valueId, Number number) {
        final int zeroOffset = 0;
        switch (valueId) {
            case LIGHT_GROUP_1_BRIGHTNESS: {
                int brightness = number.intValue();
                // With the limit on, requests below 25 become 0 and all others become 50, so 80 is
                // sent as 50 and 10 as 0. Groups 4 and 7 use the same clamp with their own flags.
                if (limit1Active) {
                    brightness = (brightness < 25) ? 0 : 50;
                }
                return setBrightness(valueId, brightness, 0, 0, 6, null, zeroOffset);
            }
            case LIGHT_GROUP_2_BRIGHTNESS:
                return setBrightness(valueId, number.intValue(), 0, 6, 2, 1, 4);
            case LIGHT_GROUP_3_BRIGHTNESS:
                return setBrightness(valueId, number.intValue(), 1, 4, 4, 2, 2);
            case LIGHT_GROUP_4_BRIGHTNESS: {
                int brightness = number.intValue();
                if (limit2Active) {
                    brightness = (brightness < 25) ? 0 : 50;
                }
                return setBrightness(valueId, brightness, 2, 2, 6, null, zeroOffset);
            }
            case LIGHT_GROUP_5_BRIGHTNESS:
                return setBrightness(valueId, number.intValue(), 3, 0, 6, null, zeroOffset);
            case LIGHT_GROUP_6_BRIGHTNESS:
                return setBrightness(valueId, number.intValue(), 3, 6, 2, 4, 4);
            case LIGHT_GROUP_7_BRIGHTNESS: {
                int brightness = number.intValue();
                if (limit3Active) {
                    brightness = (brightness < 25) ? 0 : 50;
                }
                return setBrightness(valueId, brightness, 4, 4, 4, 5, 2);
            }
            case LIGHT_GROUP_8_BRIGHTNESS:
                return setBrightness(valueId, number.intValue(), 5, 2, 6, null, zeroOffset);
            case LIGHT_GROUP_9_BRIGHTNESS:
                return setBrightness(valueId, number.intValue(), 6, 0, 6, null, zeroOffset);
            case LIGHT_GROUP_10_BRIGHTNESS:
                return setBrightness(valueId, number.intValue(), 6, 6, 2, 7, 4);

            // Memory n uses bit n−1; the written value chooses byte 0 (value 0) or byte 1 (any
            // other value) in setControlBit.
            case LIGHT_SYSTEM_MEMORY_1:
                return setFlag(number.intValue(), 0);
            case LIGHT_SYSTEM_MEMORY_2:
                return setFlag(number.intValue(), 1);
            case LIGHT_SYSTEM_MEMORY_3:
                return setFlag(number.intValue(), 2);
            case LIGHT_SYSTEM_MEMORY_4:
                return setFlag(number.intValue(), 3);
            case LIGHT_GROUP_INTERNAL_LIGHTS:
                // Switching on sets bit 4 of byte 1; any value other than 1 stores the scene and
                // switches off.
                if (number.intValue() == 1) {
                    return setFlag(1, 4);
                } else {
                    return storeSceneAndSwitchOff();
                }
            case LIGHT_SYSTEM_SWITCH_OFF_BUTTON:
                return switchOffInternalLights();
            default:
                throw new IllegalArgumentException(this.getDeviceType() + ": valueId: " + valueId + " not supported!");
        }
    }

    /**
     * Clears status bytes 0..5, which hold groups 1..8, and then bits 0..5 of byte 6 (group 9);
     * group 10's bits in bytes 6 and 7 stay as read. The store flag (bit 4 of byte 0) is sent
     * first, and the light frame only if that send succeeded. The light frame is then verified
     * against internal lights reading 0.
     */
    private boolean storeSceneAndSwitchOff() {
        boolean success;
        try {
            byte[] currentSwitches = readStatusFrame();
            currentSwitches[0] = 0;
            currentSwitches[1] = 0;
            currentSwitches[2] = 0;
            currentSwitches[3] = 0;
            currentSwitches[4] = 0;
            currentSwitches[5] = 0;
            byte[] command = encodeBrightness(0, currentSwitches, 6, 0, 6, null, 0);
            logger.debug("Storing current light scene HS and switching OFF all internal lights.");
            success = setFlag(0, 4); // store the current light scene
            success = success && writeAndVerify(ValueId.LIGHT_GROUP_INTERNAL_LIGHTS, lightFrameId, 0, command);
            return success;
        } catch (Throwable t) {
            logger.warn("Error setting brightness of {} to {}", LIGHT_GROUP_INTERNAL_LIGHTS, 0, t);
        }
        return false;
    }

    /**
     * Sets bit 5 of byte 1 on the control frame without reading the status or verifying, so the
     * result only tells whether the frame was sent.
     */
    private boolean switchOffInternalLights() {
        byte[] command = buildStatusRequest();
        command[1] = BitUtils.setBit(command[1], 5);

        return sendControlFrame(command);
    }

    /**
     * Each version read gets up to two tries, and a failed read leaves its key out rather than
     * failing the call. A null firmware string also leaves its key out but ends the retries. The
     * ten group flags are put in unconditionally.
     */
    @Override
    public ConfigMap getDeviceConfig() {
        ConfigMap deviceConfig = new ConfigMap();
        // Stores the bus in use now, which may differ from the constructor's after isConnected2.
        deviceConfig.put("lin", BusType.toNumber(linBus));

        for (int i = 0; i < 2; i++) {
            try {
                int deviceVersion = readDeviceVersion(linBus);
                deviceConfig.put("deviceVersion", deviceVersion);
                break;
            } catch (Throwable t2) {
                logger.trace("Error extracting Lorviren LIS112 version.");
            }
        }
        for (int i = 0; i < 2; i++) {
            try {
                final String firmwareVersion = readFirmwareVersion(linBus);

                if (firmwareVersion != null) {
                    deviceConfig.put("firmwareVersion", firmwareVersion);
                }
                break;
            } catch (Throwable t2) {
                logger.trace("Error extracting Lorviren LIS112 firmware version.");
            }
        }
        deviceConfig.put("contains_LIGHT_GROUP_1_BRIGHTNESS", true);
        deviceConfig.put("contains_LIGHT_GROUP_2_BRIGHTNESS", true);
        deviceConfig.put("contains_LIGHT_GROUP_3_BRIGHTNESS", true);
        deviceConfig.put("contains_LIGHT_GROUP_4_BRIGHTNESS", true);
        deviceConfig.put("contains_LIGHT_GROUP_5_BRIGHTNESS", true);
        deviceConfig.put("contains_LIGHT_GROUP_6_BRIGHTNESS", true);
        deviceConfig.put("contains_LIGHT_GROUP_7_BRIGHTNESS", true);
        deviceConfig.put("contains_LIGHT_GROUP_8_BRIGHTNESS", true);
        deviceConfig.put("contains_LIGHT_GROUP_9_BRIGHTNESS", true);
        deviceConfig.put("contains_LIGHT_GROUP_10_BRIGHTNESS", true);

        return deviceConfig;
    }

    @Override
    public boolean isConnected2() {
        // probe both LIN buses, up to two rounds
        for (int i = 0; i < 2; i++) {
            try {
                // Within a round, LIN_1 is tried before LIN_2, and the first bus whose status
                // frame passes its checksum decides the result. The result is true only if that
                // bus reports device version 1, which also moves linBus there. Any other version
                // returns false without trying the second bus, while a thrown error moves on to
                // the next bus or round.
                LinFrame txFrame = new LinFrame(BusType.LIN_1, statusFrameId);
                byte[] response = transport.sendInfoFrame(txFrame);
                if (BitUtils.verifyChecksum(response, true)) {
                    boolean connected = readDeviceVersion(BusType.LIN_1) == 1;
                    if (connected) {
                        linBus = BusType.LIN_1;
                    }
                    return connected;
                }
            } catch (Throwable t) {
            }
            try {
                LinFrame txFrame = new LinFrame(BusType.LIN_2, statusFrameId);
                byte[] response = transport.sendInfoFrame(txFrame);
                if (BitUtils.verifyChecksum(response, true)) {
                    boolean connected = readDeviceVersion(BusType.LIN_2) == 1;
                    if (connected) {
                        linBus = BusType.LIN_2;
                    }
                    return connected;
                }
            } catch (Throwable t) {
            }
        }

        // give up
        return false;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Probing happens after the base initialization; only a successful probe on a bus other
        // than the constructor's starts the config update.
        if (this.isConnected2() && linBus != initialLinBus) {
            // the device answered on another LIN bus: store that bus in the driver config
            ResetRequest msg = new ResetRequest();
            // The first callback receives the driver list and finds the first entry named after
            // this device type. It puts the current bus number under "lin" in that entry's config
            // and sends the whole entry back as a SetSettingRequest; the return stops the scan
            // there. An entry whose parts can't be cast is logged and skipped.
            this.notifyStateChanged(msg, new Callback<Response>() {
                @Override
                public void onSuccess(Response response) {
                    ConfigList drivers = ((SensorArrayResponse) response).getSensors();
                    logger.debug("Received config drivers response: {}", drivers);
                    for (int j = 0; j < drivers.size(); j++) {
                        ConfigMap driver = (ConfigMap) drivers.get(j);
                        try {
                            if (driver.containsKey("driver") && driver.containsKey("config")) {
                                final String driverName = (String) driver.get("driver");
                                ConfigMap driverConfig = (ConfigMap) driver.get("config");
                                if (DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_112.toString().equals(driverName)) {
                                    driverConfig.put("lin", BusType.toNumber(linBus));
                                    driver.put("config", driverConfig);
                                    notifyStateChanged(new SetSettingRequest(driverName, driver), new Callback<Response>() {
                                        @Override
                                        public void onSuccess(Response response) {
                                            boolean success = ((OptionalFlagResponse) response).getFlag();
                                            logger.debug("Config update for {} finished with result {}", driverName, success);
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            logger.warn("Error updating config for device {}", deviceType, throwable);
                                        }
                                    });
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            logger.trace("Error extracting LIS112A configuration.");
                        }
                    }

                }
                @Override
                public void onError(Throwable error) {
                    logger.error("Error fetching connected driver config.", error);
                }
            });
        }
    }

    @Override
    public boolean writeValue(ValueId valueId, Value<?> value) {
        validateValue(valueId, value);
        ConfigMap sensor = getConfig(valueId);
        if (ValueConfigs.getValueType(sensor) == ValueType.CATEGORICAL) {
            return setValue(valueId, categoryIndexOf(value.asString(), sensor));
        } else {
            Number actualValue = normalizeValue(value, sensor);
            return setValue(valueId, actualValue);
        }
    }

    /**
     * The casts rely on the boxed types in lastValues: Long for the ten groups and Integer for the
     * rest, as the constructor seeds them. Any other type under a key makes this throw
     * ClassCastException.
     */
    Number getCachedValue(ValueId valueId) {
        Number number;
        switch (valueId) {
            case LIGHT_GROUP_1_BRIGHTNESS:
            case LIGHT_GROUP_2_BRIGHTNESS:
            case LIGHT_GROUP_3_BRIGHTNESS:
            case LIGHT_GROUP_4_BRIGHTNESS:
            case LIGHT_GROUP_5_BRIGHTNESS:
            case LIGHT_GROUP_6_BRIGHTNESS:
            case LIGHT_GROUP_7_BRIGHTNESS:
            case LIGHT_GROUP_8_BRIGHTNESS:
            case LIGHT_GROUP_9_BRIGHTNESS:
            case LIGHT_GROUP_10_BRIGHTNESS:
                number = (Long) lastValues.get(valueId);
                break;
            default:
                number = (Integer) lastValues.get(valueId);
                break;
        }
        return number;
    }

    @SneakyThrows
    public int readDeviceVersion(BusType linBus) {
        byte[] msg = buildVersionRequest((byte) 0x00);
        byte[] result;
        try {
            result = sendDiagnosticRequest(linBus, msg);
        } catch (DeviceTimedoutException | RequestFailedException | MalformedMessageException e) {
            logger.debug("Error getting diagnostic response from Lorviren light system. Error {}", e);
            result = null;
        } catch (UartCommunicatorBlockedException e) {
            logger.errorArgs("UART is blocked. Cannot get Lorviren device version.");
            result = null;
        } catch (Throwable e) {
            logger.error("Error caught getting diagnostic response from Lorviren light system.", e);
            result = null;
        }
        if (result == null || !isVersionResponse(result)) {
            throw new DeviceException("Lorviren Light system is not connected!");
        }
        int version = (result[10] & 0xff);
        return version;
    }

    @SneakyThrows
    public String readFirmwareVersion(BusType linBus) {
        byte[] msg = buildVersionRequest((byte) 0x20);
        byte[] result;
        try {
            result = sendDiagnosticRequest(linBus, msg);
        } catch (DeviceTimedoutException | RequestFailedException | MalformedMessageException e) {
            logger.debug("Error getting diagnostic response from Lorviren light system. Error {}", e);
            result = null;
        } catch (UartCommunicatorBlockedException e) {
            logger.errorArgs("UART is blocked. Cannot get Lorviren firmware version.");
            result = null;
        } catch (Throwable e) {
            logger.error("Error caught getting diagnostic response from Lorviren light system.", e);
            result = null;
        }
        if (result == null || !isFirmwareResponse(result)) {
            throw new DeviceException("Lorviren Light system is not connected!");
        }
        String version = (result[6] & 0xff) + "." + (result[7] & 0xff) + "." + (result[8] & 0xff);
        return version;
    }

    @Override
    public Value<?> getValue(ValueId valueId) {
        checkValueId(valueId);
        Number number = getCachedValue(valueId);
        ConfigMap sensor = getConfig(valueId);
        if (ValueConfigs.getValueType(sensor) == ValueType.CATEGORICAL) {
            String categoryId = categoryIdAt(number.intValue(), sensor);
            return new Value<>(categoryId);
        } else {
            return new Value<>(number);
        }
    }

    @Override
    public Set<ValueId> getChannels() {
        return supportedValues;
    }

    @Override
    protected void readValues() {
        try {
            Map<ValueId, Value<?>> updatedValues = new HashMap<>();
            Map<ValueId, Integer> updatedInt = new HashMap<>();

            LinFrame request = new LinFrame(linBus, statusFrameId);
            byte[] answer = transport.sendInfoFrame(request);
            // A failed checksum skips the update without counting an error, so the cache and
            // pollErrorCount keep their values.
            if (BitUtils.verifyChecksum(answer, true)) {
                pollErrorCount = 0;
                // Offsets follow the 11-byte answer: groups occupy bytes 3..10 as six-bit fields,
                // some split over two bytes. This is the same layout setValue uses, where its
                // index 0 means byte 3 here.
                long group1 = decodeBrightness(answer[3], 0, 6, null, 0);
                long group2 = decodeBrightness(answer[3], 6, 2, answer[4], 4);
                long group3 = decodeBrightness(answer[4], 4, 4, answer[5], 2);
                long group4 = decodeBrightness(answer[5], 2, 6, null, 0);
                long group5 = decodeBrightness(answer[6], 0, 6, null, 0);
                long group6 = decodeBrightness(answer[6], 6, 2, answer[7], 4);
                long group7 = decodeBrightness(answer[7], 4, 4, answer[8], 2);
                long group8 = decodeBrightness(answer[8], 2, 6, null, 0);
                long group9 = decodeBrightness(answer[9], 0, 6, null, 0);
                long group10 = decodeBrightness(answer[9], 6, 2, answer[10], 4);
                updatedValues.put(LIGHT_GROUP_1_BRIGHTNESS, new Value<>(group1));
                updatedValues.put(LIGHT_GROUP_2_BRIGHTNESS, new Value<>(group2));
                updatedValues.put(LIGHT_GROUP_3_BRIGHTNESS, new Value<>(group3));
                updatedValues.put(LIGHT_GROUP_4_BRIGHTNESS, new Value<>(group4));
                updatedValues.put(LIGHT_GROUP_5_BRIGHTNESS, new Value<>(group5));
                updatedValues.put(LIGHT_GROUP_6_BRIGHTNESS, new Value<>(group6));
                updatedValues.put(LIGHT_GROUP_7_BRIGHTNESS, new Value<>(group7));
                updatedValues.put(LIGHT_GROUP_8_BRIGHTNESS, new Value<>(group8));
                updatedValues.put(LIGHT_GROUP_9_BRIGHTNESS, new Value<>(group9));
                updatedValues.put(LIGHT_GROUP_10_BRIGHTNESS, new Value<>(group10));
                // Group 10 is not part of this test, so internal lights read 1 when any of groups
                // 1..9 has a reading and 0 otherwise.
                boolean allOff = group1 == -MAX_SAFE_INTEGER && group2 == -MAX_SAFE_INTEGER && group3 == -MAX_SAFE_INTEGER &&
                        group4 == -MAX_SAFE_INTEGER && group5 == -MAX_SAFE_INTEGER && group6 == -MAX_SAFE_INTEGER &&
                        group7 == -MAX_SAFE_INTEGER && group8 == -MAX_SAFE_INTEGER && group9 == -MAX_SAFE_INTEGER;
                updatedInt.put(LIGHT_GROUP_INTERNAL_LIGHTS, allOff ? 0 : 1);
                updateValues(updatedValues);
                updateIntegers(updatedInt);

            }
            // Runs even if the status checksum failed; a failed extended checksum keeps the
            // previous limit flags.
            if (hasExtendedStatus) {
                LinFrame request2 = new LinFrame(linBus, extendedStatusFrameId);
                byte[] answer2 = transport.sendInfoFrame(request2);
                if (BitUtils.verifyChecksum(answer2, true)) {
                    limit1Active = BitUtils.isBitSet(answer2[3], 0);
                    limit2Active = BitUtils.isBitSet(answer2[3], 1);
                    limit3Active = BitUtils.isBitSet(answer2[3], 2);
                }
            }
        } catch (RequestFailedException | MalformedMessageException | DeviceTimedoutException e) {
            // Only these transport errors count toward the three-failure reset; a blocked UART and
            // other errors are logged without changing the count.
            logger.warn("Error polling values from Lorviren LIS112.", e.getMessage());
            pollErrorCount++;
            handlePollFailure(pollErrorCount);
        } catch (UartCommunicatorBlockedException e) {
            logger.errorArgs("Error communicating with Lorviren LIS112, because UART is blocked.");
        } catch (Throwable t) {
            logger.warn("Error while polling Lorviren LIS112 values.", t.getMessage());
        }
    }

    private byte[] buildVersionRequest(byte command) {
        return new byte[]{0x30, 0x06, (byte) 0xB2, command, 0x19, 0x05, 0x02, 0x1B};
    }
}
