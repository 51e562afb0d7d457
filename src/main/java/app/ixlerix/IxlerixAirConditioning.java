/*
 * Drives an air conditioning unit over a LIN bus through a UART communicator and keeps its
 * configured modes in line with what the unit supports. The constructor trims the AC mode and fan
 * mode categories in the shared device config to match the configured model string. The unit's
 * model code is found by sending diagnostic probe frames. Each setter follows the same order: read
 * the current 11-byte state, rewrite it into a 9-byte control message, send it, then poll readings
 * until the target value reads back. valueCache holds the last requested mode, fan mode and
 * temperature, so switching the unit back on restores them.
 */
package app.ixlerix;

import app.protocol.LinFrame;

import com.misarex.lib.mach.devices.error.DeviceException;
import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import app.device4.AbstractDevice;
import app.device4.BusType;
import app.log.Severity;
import app.config.ValueConfigs;
import app.devicestore.DeviceStore;
import codec.BitUtils;
import codec.HexUtil;
import util.Pair;
import config.ConfigList;
import config.ConfigMap;
import logging3.Logger2;
import logging3.LoggerFactory;
import mapping.ConditionParser;
import notification.NotificationType;
import transport.UartCommunicator;
import value.Value;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class IxlerixAirConditioning extends AbstractDevice {
    /**
     * Model name used to filter the config categories; it is "AventaComfort" unless the overrides
     * map carries a "model" entry. It is independent of the model code detected over the bus.
     */
    protected String model = "AventaComfort";
    /**
     * Caches the detected model code as an int once getModelId has run; nothing in this class
     * clears it.
     */
    protected Integer cachedModelId = null;
    /**
     * Static, so every instance shares the last reported panel code; getErrorCode uses it to tell
     * a repeated code from a new one.
     */
    private static int lastErrorCode = 0;
    private final DeviceStore resource;
    private final UartCommunicator frameSender;
    private final BusType uart;
    private final Logger2 logger3;
    /**
     * Mode categories after model filtering; getAvailableModes resolves a mode index to its id
     * through this map.
     */
    private ConfigMap modeConfig;
    private ConfigMap fanModeConfig;
    /**
     * Refers to the same map object as fanModeConfig, because filterFanCategories writes into its
     * argument and returns it.
     */
    private ConfigMap fanModeBaseConfig;
    /**
     * Last values requested by callers, not values read from the unit; setAcMode and
     * setTemperature fall back on them when turning the unit on.
     */
    private ConcurrentHashMap<ValueConfigs.ValueId, Object> valueCache = new ConcurrentHashMap<>();
    /**
     * Model code from detectModel, filled lazily by the first caller that needs it and then reused
     * by getModel, getModelId, readFirmwareVersion and getErrorCode.
     */
    private Byte cachedModel = null;

    /**
     * First byte of every diagnostic request and of the reply probeModel expects.
     */
    private byte deviceId = 3;

    /**
     * Filters the mode and fan mode categories for the configured model and writes them back into
     * config's "values" map, so later readers of that config see only the supported entries. An
     * unknown model name makes filterFanCategories throw, which aborts construction.
     */
    public IxlerixAirConditioning(UartCommunicator frameSender, BusType uart, ConfigMap overrides, ConfigMap config, DeviceStore resource, LoggerFactory loggerFactory) {
        super(ValueConfigs.DeviceType.IXLERIX_AIR_CONDITIONING, config, loggerFactory.getLogger(IxlerixAirConditioning.class));
        this.resource = resource;
        this.frameSender = frameSender;
        this.uart = uart;
        this.logger3 = loggerFactory.getLogger(IxlerixAirConditioning.class);

        if(overrides.containsKey("model")){
            this.model = (String) overrides.get("model");
        }

        // The nested map is changed in place; no copy is made.
        ConfigMap values = (ConfigMap) config.get("values");

        // Filter AC modes to only add available modes to the MASH config
        ValueConfigs.ValueId aircon_mode = ValueConfigs.ValueId.AIR_CONDITION_MODE;
        ConfigMap acModesMap = getConfig(aircon_mode);
        ConfigMap testAc = filterModeCategories(model, acModesMap);
        values.put(aircon_mode.toString(), testAc);
        modeConfig = testAc;

        // Filter Fan modes to only add available modes to the MASH config
        ValueConfigs.ValueId aircon_fan_mode = ValueConfigs.ValueId.AIR_CONDITION_FAN_MODE;
        ConfigMap fanModesMap = getConfig(aircon_fan_mode);
        ConfigMap testFan = filterFanCategories(model, fanModesMap);
        values.put(aircon_fan_mode.toString(), testFan);
        fanModeConfig = testFan;
        // Both fan fields end up pointing at the already filtered map, so index lookups in
        // getAvailableModes run against the same list.
        fanModeBaseConfig = fanModesMap;

        // Defaults used before any setter has run: temperature 16, mode index 2 and fan index 0.
        // getCachedMode and getCachedFanMode unbox these, so the entries must stay present.
        valueCache.put(ValueConfigs.ValueId.AIR_CONDITION_TEMPERATURE, 16);
        valueCache.put(aircon_mode, 2);
        valueCache.put(aircon_fan_mode, 0);
    }

    /**
     * Wraps the current control state in a LIN frame. Byte 0 of the readAcState message (always 8)
     * becomes the frame id, and the other eight bytes become the payload.
     */
    public LinFrame createFrame(BusType bus, String model){
        byte[] data = readAcState(model);
        byte command = data[0];
        data = Arrays.copyOfRange(data, 1, data.length);
        LinFrame frame = new LinFrame(bus, (byte) command, data);
        return frame;
    }

    /**
     * Runs detection on first use, then maps the cached code to the enum: 0 Comfort, 4 Eco, 6
     * Compact, 7 CompactPlus, 1 SaphirCompact, 5 SaphirComfortRc. The enum's declaration order
     * does not follow these codes.
     */
    public IxlerixAirConditioning.Model getModel() throws DeviceException {
        if (cachedModel == null) {
            cachedModel = detectModel();
        }

        if (cachedModel == 0) return Model.AventaComfort;
        if (cachedModel == 4) return Model.AventaEco;
        if (cachedModel == 6) return Model.AventaCompact;
        if (cachedModel == 7) return Model.AventaCompactPlus;
        if (cachedModel == 1) return Model.SaphirCompact;
        if (cachedModel == 5) return Model.SaphirComfortRc;

        // Reached only when the cached code matches none of the six values above.
        throw new DeviceException("Ixlerix AC is not connected!");
    }

    /**
     * Unlike getModel, this returns the raw code, for example 6 for an Aventa Compact, and caches
     * it a second time as an Integer.
     */
    public int getModelId() throws DeviceException {
        if (cachedModelId != null) {
            return cachedModelId;
        } else {
            if (cachedModel == null) {
                cachedModel = detectModel();
            }

            cachedModelId = (int) cachedModel;
            return cachedModelId;
        }
    }

    /**
     * Probes candidates in a fixed order, one diagnostic round trip each. An unconnected unit
     * therefore costs six failed requests before this throws. The first code that returns the
     * expected reply wins.
     */
    public byte detectModel() throws DeviceException {
        if (isAventaComfort()) return 0x00;
        if (isAventaEco()) return 0x04;
        if (isAventaCompact()) return 0x06;
        if (isAventaCompactPlus()) return 0x07;
        if (isSaphirCompact()) return 0x01;
        if (isSaphirComfortRc()) return 0x05;
        throw new DeviceException("Ixlerix AC is not connected!");
    }

    /**
     * Returns null on any communication failure instead of throwing. Only a failed model detection
     * escapes as a DeviceException.
     */
    public String readFirmwareVersion() throws DeviceException {
        logger3.info("getFirmwareVersion");
        if (cachedModel == null) {
            cachedModel = detectModel();
        }

        // Through the overload chain this yields an 8-byte request with deviceId in byte 0, 0x20
        // in byte 3, the model code in byte 6 and 0x0c in byte 7.
        byte[] req = buildFrame(cachedModel, (byte) 0x20);
        byte[] msg;
        try {
            msg = sendDiagnostic(req);
        } catch (DeviceTimedoutException | MalformedMessageException | RequestFailedException e) {
            logger3.debug("Error getting diagnostic response from Ixlerix.");
            return null;
        } catch (UartCommunicatorBlockedException e) {
            logger3.errorArgs("Uart is blocked. Cannot get Ixlerix diagnostic response.");
            return null;
        } catch (Throwable e) {
            logger3.error("Error caught getting diagnostic response from Ixlerix AC.", e);
            return null;
        }
        // Reply bytes 6 to 8 are taken as unsigned parts, so bytes 1, 2 and 3 give "1.2.3".
        int major = msg[6] & 0xFF;
        int minor = msg[7] & 0xFF;
        int revision = msg[8] & 0xFF;
        return major + "." + minor + "." + revision;
    }

    /**
     * Each is* probe sends the model code in byte 6 of the request and expects the same code back
     * at the matching position of the reply.
     */
    private boolean isAventaComfort() {
        byte dataFrame[] = buildProbeFrame((byte)0x00);
        byte response = 0x00;
        return probeModel(dataFrame, response);
    }

    private boolean isAventaEco() {
        byte dataFrame[] = buildProbeFrame((byte)0x04);
        byte response = 0x04;
        return probeModel(dataFrame, response);
    }

    private boolean isSaphirCompact() {
        byte dataFrame[] = buildProbeFrame((byte)0x01);
        byte response = 0x01;
        return probeModel(dataFrame, response);
    }
    private boolean isSaphirComfortRc() {
        byte dataFrame[] = buildProbeFrame((byte)0x05);
        byte response = 0x05;
        return probeModel(dataFrame, response);
    }

    private boolean isAventaCompact() {
        byte dataFrame[] = buildProbeFrame((byte)0x06);
        byte response = 0x06;
        return probeModel(dataFrame, response);
    }

    private boolean isAventaCompactPlus() {
        byte dataFrame[] = buildProbeFrame((byte)0x07);
        byte response = 0x07;
        return probeModel(dataFrame, response);
    }

    /**
     * Every exception counts as "not this model" and returns false, so detectModel can move on to
     * the next candidate.
     */
    private boolean probeModel(byte[] frame, byte expected) {
        // Compared against reply bytes 3 up to, but not including, the last byte. A match
        // therefore needs an 11-byte reply, since 11 minus 3 minus 1 gives these 7 bytes.
        byte[] expectedMsg = {deviceId, 0x06, (byte)0xF2, 0x17, 0x46, expected, 0x0C};
        byte[] response;
        try {
            response = sendDiagnostic(frame);
        } catch (DeviceTimedoutException e) {
            logger3.info("Ixlerix AC timed out: {}!", e.getMessage());
            return false;
        } catch (MalformedMessageException e) {
            logger3.info("Ixlerix AC malformed message: {}!", e.getMessage());
            return false;
        } catch (RequestFailedException e) {
            logger3.info("Ixlerix AC request failed!: {}",e .getMessage());
            return false;
        } catch (UartCommunicatorBlockedException e) {
            logger3.errorArgs("Uart is blocked. Cannot get Ixlerix diagnostic response.");
            return false;
        } catch (Throwable e) {
            logger3.error("Error caught getting diagnostic response from Ixlerix AC.", e);
            return false;
        }
        // The final reply byte is dropped and not checked.
        byte model[] = Arrays.copyOfRange(response, 3, response.length-1);
        return Arrays.equals(expectedMsg, model);
    }

    /**
     * Checks the same two marker bytes (0x06 and 0xF2 at indexes 4 and 5) that probeModel expects
     * in its reply.
     */
    private static boolean isValidResponse(byte[] response) {
        return response[4] == 0x06 && response[5] == (byte) 0xF2;
    }

    /**
     * Builds the 8-byte diagnostic payload that sendDiagnostic sends in a 0x3c frame. Note the
     * order: the data argument lands in byte 3 and cmd in byte 6.
     */
    private byte[] buildFrame(byte id, byte cmd, byte en, byte data) {
        logger3.debug("creating diagnostic info message");
        byte[] msg = new byte[8];
        msg[0] = (byte) id;
        msg[1] = 6;
        msg[2] = (byte) 0xB2;
        msg[3] = (byte) data;
        msg[4] = (byte) 0x17;
        msg[5] = 0x46;
        msg[6] = (byte) cmd;
        msg[7] = (byte) en;
        return msg;
    }

    /**
     * Fills the en byte with 0x0c, the same value probeModel expects in the last compared reply
     * byte.
     */
    private byte[] buildFrame(byte id, byte cmd, byte data) {
        return buildFrame(id, cmd, (byte) 0x0c, data);
    }

    /**
     * Fills the id byte with deviceId; every diagnostic request in this class goes through this
     * overload.
     */
    private byte[] buildFrame(byte cmd, byte data) {
        return buildFrame(deviceId, cmd, data);
    }

    /**
     * Takes bit 5 of byte 8 as the error flag, as BitUtils numbers it, and reports its current
     * state against the AC mode value whether it is set or clear.
     */
    public boolean handleErrorFlag(byte[] currentValues) {
        boolean error = BitUtils.isBitSet(currentValues[8], 5);
        reportError("ixlerixAirConditioningError", null, ValueConfigs.ValueId.AIR_CONDITION_MODE, error, resource);
        return error;
    }

    /**
     * Bit 4 of byte 8 gives 1 for on and 0 for off.
     */
    public static int isDeviceOn(byte[] currentValues) {
        return BitUtils.isBitSet(currentValues[8], 4) ? 1 : 0;
    }

    // writes the value into the upper nibble of byte 2
    public byte withChecksum(byte[] currentValues, int mode) {
        // Returns the new byte without storing it; callers assign the result to index 2
        // themselves.
        return (byte) BitUtils.setBits(currentValues[2], 4, 4, mode);
    }

    /**
     * Inverts the withTemperature scale (byte = 74 + 10 × (°C − 16)) using integer division. For
     * example 134 gives (134 − 74) / 10 + 16 = 22. A zero byte decodes to 16.
     */
    public static int decodeSetTemperature(byte[] currentValues) {
        int temp = currentValues[3] & 0xFF;
        // The zero branch only skips the scaling, so 0 still comes out as 16 after the addition
        // below.
        if (temp == 0) {
            temp = 0;
        } else {
            temp -= 74;
            temp /= 10;
        }
        temp += 16;
        return temp;
    }

    /**
     * Same scale as decodeSetTemperature, but it reads index 5 of the raw info reply, the byte
     * that readAcState copies into index 1 of the control message.
     */
    public static int decodeCurrentTemperature(byte[] currentValues) {
        int temp = currentValues[5] & 0xFF;
        if (temp == 0) {
            temp = 0;
        } else {
            temp -= 74;
            temp /= 10;
        }
        temp += 16;
        return temp;
    }

    /**
     * Decodes the mode nibble that withModeBits writes: nibble 0 gives index 0, 4 gives 1, 5 gives
     * 2 and 6 gives 3. Any other nibble, including 7 written for mode 4, gives 4. So the result is
     * an AC mode index, not a fan index.
     */
    public static int decodeFanModeIndex(byte[] currentValues) {
        int msg = extractNibble(currentValues[8]);
        int value = 4;
        if (msg == 0x00) value = 0;
        else if (msg == 0x04) value = 1;
        else if (msg == 0x05) value = 2;
        else if (msg == 0x06) value = 3;

        return value;
    }

    /**
     * Reverses fanSpeedToByte on index 7 of the info reply: 0x71 to 0x73 give 0 to 2, and any
     * other byte counts as 3.
     */
    public static int decodeFanMode(byte[] currentValues) {
        int msg = currentValues[7] & 0xFF;
        int value = 0;

        if (msg == 0x71) value = 0;
        else if (msg == 0x72) value = 1;
        else if (msg == 0x73) value = 2;
        else value = 3;

        return value;
    }

    // the mode is stored in the lower nibble
    public static byte withModeBits(byte currentValues, int mode) {
        // Mode indexes 1 to 4 become nibbles 4 to 7. Index 0 and any out-of-range index write 0,
        // so an unknown mode is sent as off.
        switch (mode) {
            case 4:
                currentValues = (byte) BitUtils.setBits(currentValues, 0, 4, 7);
                break;

            case 3:
                currentValues = (byte) BitUtils.setBits(currentValues, 0, 4, 6);
                break;

            case 2:
                currentValues = (byte) BitUtils.setBits(currentValues, 0, 4, 5);
                break;

            case 1:
                currentValues = (byte) BitUtils.setBits(currentValues, 0, 4, 4);
                break;

            default:
                currentValues = (byte) BitUtils.setBits(currentValues, 0, 4, 0);
                break;
        }

        return currentValues;
    }

    /**
     * Takes the four low bits, the same field withModeBits fills.
     */
    private static int extractNibble(byte currentValue) {
        return BitUtils.extractLowBits(currentValue, 4);
    }

    /**
     * Maps the fan mode index to its frame byte; every index above 2 maps to 0x74.
     */
    private byte fanSpeedToByte(int speed) {
        // For indexes 0 to 2 this is the inverse of decodeFanMode; a negative index also falls
        // through to 0x74.
        if (speed == 0) {
            return (byte)0x71;
        } else if (1 == speed) {
            return (byte) 0x72;
        } else if (2 == speed) {
            return (byte) 0x73;
        }
        return (byte) 0x74;
    }

    /**
     * Writes the encoded setpoint into index 1 and returns the same array it was given. A
     * temperature outside 16..31 leaves index 1 unchanged, but index 2 is still overwritten.
     */
    public static byte[] withTemperature(int temp, byte[] currentValues) {
        if (16 == temp) {
            currentValues[1] = 74;
        } else if (17 == temp) {
            currentValues[1] = 84;
        } else if (18 == temp) {
            currentValues[1] = 94;
        } else if (19 == temp) {
            currentValues[1] = 104;
        } else if (20 == temp) {
            currentValues[1] = 114;
        } else if (21 == temp) {
            currentValues[1] = 124;
        } else if (22 == temp) {
            currentValues[1] = (byte) 134;
        } else if (23 == temp) {
            currentValues[1] = (byte) 144;
        } else if (24 == temp) {
            currentValues[1] = (byte) 154;
        } else if (25 == temp) {
            currentValues[1] = (byte) 164;
        } else if (26 == temp) {
            currentValues[1] = (byte) 174;
        } else if (27 == temp) {
            currentValues[1] = (byte) 184;
        } else if (28 == temp) {
            currentValues[1] = (byte) 194;
        } else if (29 == temp) {
            currentValues[1] = (byte) 204;
        } else if (30 == temp) {
            currentValues[1] = (byte) 214;
        } else if (31 == temp) {
            currentValues[1] = (byte) 224;
        }

        // This also replaces the nibble that withChecksum just set, so in every path that sets a
        // temperature, byte 2 ends up as 0x0b.
        currentValues[2] = 0x0b;

        return currentValues;
    }

    /**
     * Requests the info frame (0x17) from the air conditioning device and returns
     * the answer, or null if it is not valid.
     *
     * 0x71 (113)                     Off
     * 0x72 (114) > 0x74 (116)        Different fan speed
     */
    private byte[] requestInfoFrame() {
        // The reply comes back in the raw info layout (mode bits at index 8, fan byte at 7,
        // temperature at 5), not the 9-byte control layout.
        byte[] msg = null;
        try {
            LinFrame infoFrame = new LinFrame(uart, (byte) 0x17);
            msg = frameSender.sendInfoFrame(infoFrame);

            // A reply that fails the checksum falls through to the null return below.
            if (BitUtils.verifyChecksum(msg, true))
                return msg;
        } catch (Throwable e) {
            // If verifyChecksum itself throws, the reply already received is returned without
            // being verified; if sending failed, msg is still null.
            logger3.error("Error while sending Ixlerix AC info frame!", e);
            return msg;
        }

        return null;
    }

    /**
     * Works on a copy, so the caller's list is left as it was. An entry is dropped when its "id"
     * equals any of the given names.
     */
    private ConfigList removeCategories(ConfigList oldList, String[] itemsToRemove) {
        ConfigList newList = new ConfigList();
        newList.addAll(oldList);

        // Loops over the original list so that removals from the copy do not disturb the
        // iteration.
        for (Object object : oldList) {
            String category = (String) ((ConfigMap) object).get("id");
            for (String item : itemsToRemove) {
                if (category.equals(item)) {
                    newList.remove(object);
                }
            }
        }

        return newList;
    }

    /**
     * Filter the MASH config for AC modes to only contain modes supported by the physical AC unit
     */
    private ConfigMap filterModeCategories(String model, ConfigMap config) {
        // Drops "heat" for Compact and Eco, and "heat" plus "auto" for SaphirCompact and
        // CompactPlus. The given map is updated in place and also returned.
        ConfigList categories = (ConfigList) config.get("categories");
        ConfigList newList;

        switch (model) {
            case "AventaCompact":
            case "AventaEco":
                newList = removeCategories(categories, new String[]{"heat"});
                break;

            case "SaphirCompact":
            case "AventaCompactPlus":
                newList = removeCategories(categories, new String[]{"heat", "auto"});
                break;

            // AventaComfort, SaphirComfortRc and any unknown name keep every category; an unknown
            // name is only rejected later by filterFanCategories.
            default:
                logger3.traceArgs("Getting valid AC modes... all valid AC modes are already in the config! Returning original config.");
                return config;
        }

        config.put("categories", newList);

        return config;
    }

    /**
     * Filter the MASH config for AC Fan modes to only contain Fan modes supported by the physical AC unit in each AC mode
     */
    private ConfigMap filterFanCategories(String model, ConfigMap config) {
        // Adds an "isBlockedBy" rule to each restricted fan category, listing the AC mode ids
        // under which that fan mode may not be chosen. The category maps are changed in place and
        // then collected into a new list.
        ConfigList categories = (ConfigList) config.get("categories");
        ConfigList newList = new ConfigList();

        // For example, AventaComfort blocks "night" under off, fan, heat and auto, and "mid" under
        // heat. SaphirCompact blocks "mid" under fan instead.
        switch (model) {
            case "AventaComfort":
                for (Object o : categories) {
                    ConfigMap category = (ConfigMap) o;
                    String modeId = (String) category.get("id");
                    ConfigMap keyMap = new ConfigMap();
                    keyMap.put("valueId", ValueConfigs.ValueId.AIR_CONDITION_MODE.toString());
                    if (modeId.equals("night")) {
                        ConfigList keys = new ConfigList();
                        keys.add("off");
                        keys.add("fan");
                        keys.add("heat");
                        keys.add("auto");
                        keyMap.put("keys", keys);
                        category.put("isBlockedBy", keyMap);
                    } else if (modeId.equals("mid")) {
                        ConfigList keys = new ConfigList();
                        keys.add("heat");
                        keyMap.put("keys", keys);
                        category.put("isBlockedBy", keyMap);
                    }
                    // Every category is kept, whether or not a rule was added, so the rules
                    // restrict choices without removing entries.
                    newList.add(category);
                }
                break;

            case "AventaCompact":
            case "AventaEco":
            case "AventaCompactPlus":
                for (Object o : categories) {
                    ConfigMap category = (ConfigMap) o;
                    String modeId = (String) category.get("id");
                    ConfigMap keyMap = new ConfigMap();
                    keyMap.put("valueId", ValueConfigs.ValueId.AIR_CONDITION_MODE.toString());
                    if (modeId.equals("night")) {
                        ConfigList keys = new ConfigList();
                        keys.add("off");
                        keys.add("fan");
                        keyMap.put("keys", keys);
                        category.put("isBlockedBy", keyMap);
                    }
                    newList.add(category);
                }
                break;

            case "SaphirCompact":
                for (Object o : categories) {
                    ConfigMap category = (ConfigMap) o;
                    String modeId = (String) category.get("id");
                    ConfigMap keyMap = new ConfigMap();
                    keyMap.put("valueId", ValueConfigs.ValueId.AIR_CONDITION_MODE.toString());
                    if (modeId.equals("night")) {
                        ConfigList keys = new ConfigList();
                        keys.add("off");
                        keys.add("fan");
                        keyMap.put("keys", keys);
                        category.put("isBlockedBy", keyMap);
                    } else if (modeId.equals("mid")) {
                        ConfigList keys = new ConfigList();
                        keys.add("fan");
                        keyMap.put("keys", keys);
                        category.put("isBlockedBy", keyMap);
                    }
                    newList.add(category);
                }
                break;

            case "SaphirComfortRc":
                for (Object o : categories) {
                    ConfigMap category = (ConfigMap) o;
                    String modeId = (String) category.get("id");
                    ConfigMap keyMap = new ConfigMap();
                    keyMap.put("valueId", ValueConfigs.ValueId.AIR_CONDITION_MODE.toString());
                    if (modeId.equals("night")) {
                        ConfigList keys = new ConfigList();
                        keys.add("off");
                        keys.add("fan");
                        keys.add("heat");
                        keys.add("auto");
                        keyMap.put("keys", keys);
                        category.put("isBlockedBy", keyMap);
                    }
                    newList.add(category);
                }
                break;

            // A model outside the five handled names stops construction here.
            default:
                throw new IllegalArgumentException("Cannot retrieve AC modes and Fan modes, because model " + model + " is not on the list!");
        }

        config.put("categories", newList);

        return config;
    }

    /**
     * Returns the base-config indexes of fan modes allowed under the given AC mode index. A
     * category with no rule is always allowed; one with a rule is allowed only when the mode's id
     * is not in its blocked keys.
     */
    private List<Integer> getAvailableModes(int mode) {

        List<Integer> list = new ArrayList<>();
        // Maps the numeric mode to its category id through the filtered mode config, for example
        // an index that resolves to "heat".
        String modeName = categoryIdAt(mode, modeConfig);
        ConfigList categories = (ConfigList) fanModeConfig.get("categories");
        for (Object o : categories) {
            ConfigMap category = (ConfigMap) o;
            String id = (String) category.get("id");
            // Uses the index in the fan config, so results compare directly with the fan values
            // stored in valueCache.
            int index = categoryIndexOf(id, fanModeBaseConfig);
            if (category.containsKey("isBlockedBy")) {
                ConfigMap isBlockedBy = (ConfigMap) category.get("isBlockedBy");
                ConfigList list1 = (ConfigList) isBlockedBy.get("keys");
                if (!list1.contains(modeName)) {
                    list.add(index);
                }
            } else {
                if (!list.contains(index)) list.add(index);
            }
        }

        return list;
    }

    /**
     * Zero switches the unit off. Any other value turns it on again in the last requested mode,
     * which setAcMode(0) never overwrites.
     */
    private boolean setAcValue(int value) {
        int acMode = 0;
        if (value != 0) acMode = getCachedMode();
        return setAcMode(acMode);
    }

    private Integer getCachedMode() {
        return (Integer) valueCache.get(ValueConfigs.ValueId.AIR_CONDITION_MODE);
    }

    private Integer getCachedFanMode() {
        return (Integer) valueCache.get(ValueConfigs.ValueId.AIR_CONDITION_FAN_MODE);
    }

    public Integer getCachedTemperature() {
        return (Integer) valueCache.get(ValueConfigs.ValueId.AIR_CONDITION_TEMPERATURE);
    }

    /**
     * Synchronized with the other setters so their read-modify-send cycles do not interleave.
     * Returns false if the state read fails, on any exception, or when the mode does not read back
     * within the retries.
     */
    private synchronized boolean setAcMode(int newMode) {
        try {
            // current device state
            byte[] data = readAcState(model);
            if (data != null) {
                logger3.debug("Current Ixlerix AC msg: " + HexUtil.toHexString(data));

                // Byte 2 gets 0 in its upper nibble; if a temperature is applied below,
                // withTemperature replaces it with 0x0b.
                data[2] = withChecksum(data, 0);

                // calculate new mode
                byte mode = withModeBits(data[4], newMode);
                // Index 4 holds info reply byte 8, so the mode lands in the same nibble
                // decodeFanModeIndex reads back.
                data[4] = mode;
                int fanMode = 0;
                // Off always sends fan byte 0x71. For other modes the last chosen fan speed is
                // kept only if the new mode allows it.
                if (newMode != 0) {
                    fanMode = getCachedFanMode();
                    List<Integer> availableModes = getAvailableModes(newMode);
                    if (availableModes.contains(fanMode)) {
                        data[3] = fanSpeedToByte(fanMode);
                    } else {
                        data[3] = (byte) 0x71; // Default back to Fan Speed 'Off'
                    }

                    // Mode index 1 is sent without a temperature; indexes 2 and above apply the
                    // cached setpoint.
                    if (newMode > 1) {
                        int currentTemperature = getCachedTemperature();
                        data = withTemperature(currentTemperature, data);
                    }
                } else {
                    data[3] = (byte) 0x71; // Set Fan Speed to 'off'
                }

                logger3.debug("New Ixlerix AC msg for setting AC mode: " + HexUtil.toHexString(data));
                // Off is never cached, so switching the unit on again restores the earlier mode.
                if (newMode != 0) {
                    cacheValue(newMode, ValueConfigs.ValueId.AIR_CONDITION_MODE);
                }

                // Success depends on the AC mode reading equal to newMode after a refresh, with up
                // to 3 attempts and 2000 ms between them.
                return sendWithRetry(ValueConfigs.ValueId.AIR_CONDITION_MODE, newMode, data, 2000, 3);
            }
        } catch (Throwable e) {
            logger3.error("Error sending Ixlerix Air Conditioning ctrl frame!", e);
        }

        return false;

    }

    /**
     * Sends a command to the air conditioning device to set the fan mode to the
     * specified fan mode level. If the device is currently off, it will be turned
     * on before setting the fan mode.
     */
    private synchronized boolean setFanMode(int fanMode) {
        // Reads the state twice: readAcState supplies the bytes to modify, and the checksummed
        // info frame supplies the live mode and temperature. If either read fails, it returns
        // false.
        try {
            byte[] currentValues = readAcState(model);
            if (currentValues == null) return false;

            logger3.debug("Current Ixlerix AC msg: " + HexUtil.toHexString(currentValues));

            // The fan mode is checked against the mode reported by the unit, not against the
            // cached mode.
            byte[] data = requestInfoFrame();
            if (data == null) return false;

            currentValues[2] = withChecksum(currentValues, 0);
            // decodeFanModeIndex returns the AC mode index here; its value 4 covers nibbles it
            // does not list.
            List<Integer> availableModes = getAvailableModes(decodeFanModeIndex(data));
            if (availableModes.contains(fanMode)) {
                currentValues[3] = fanSpeedToByte(fanMode);

                // turn the device on with the current temperature
                if (decodeFanModeIndex(data) == 0) {
                    // Nibble 5 is the value withModeBits uses for mode index 2. The measured room
                    // temperature from info byte 5 then becomes the setpoint.
                    currentValues[4] = (byte) BitUtils.setBits(currentValues[4], 0, 4, 5);
                    int currentTemperature = decodeCurrentTemperature(data);
                    currentValues = withTemperature(currentTemperature, currentValues);
                }

                logger3.debug("Newq Ixlerix AC msg for setting fan speed: " + HexUtil.toHexString(currentValues));

                ValueConfigs.ValueId fanMode2 = ValueConfigs.ValueId.AIR_CONDITION_FAN_MODE;
                // The requested fan mode is cached before sending, so it is kept even if every
                // retry fails.
                cacheValue(fanMode, fanMode2);
                return sendWithRetry(fanMode2, fanMode, currentValues, 2000, 3);
            } else {
                // A fan mode blocked under the current AC mode sends nothing; it emits a
                // notification and returns false.
                emitEvent("fanModeNotAvailableWithAirconMode", null, null, NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);
            }
        } catch (Throwable e) {
            logger3.error("Error sending Ixlerix Air Conditioning ctrl frame!", e);
        }
        return false;
    }

    /**
     * Zero turns the unit off through setAcMode. Any other value is cached first, so a failed send
     * still changes what later mode changes apply.
     */
    public synchronized boolean setTemperature(int newtemp) {
        if (newtemp == 0) { // Turn off AC
            logger3.traceArgs("Setting AC temperature to 0. Turning AC off.");
            return setAcMode(0);
        }

        ValueConfigs.ValueId temperature = ValueConfigs.ValueId.AIR_CONDITION_TEMPERATURE;
        cacheValue(newtemp, temperature);

        try {
            // current device state
            byte[] data = readAcState(model);
            if (data != null) {
                logger3.debug("Current Ixlerix AC msg: " + HexUtil.toHexString(data));
                data[2] = withChecksum(data, 0);

                data = withTemperature(newtemp, data);
                // getMode unboxes the last reading. If no mode has been read yet, this throws, the
                // catch below logs it, and the method returns false.
                int currentMode = getMode();
                int cachedMode = getCachedMode();
                // Mode index 1 carries no temperature in setAcMode, so setting one here switches
                // the unit to index 2. Otherwise an unit reading as off is turned on in its cached
                // mode.
                if (1 == cachedMode) {
                    data[4] = withModeBits(data[4], 2);
                } else if (currentMode == 0) {
                    data[4] = withModeBits(data[4], cachedMode);
                }

                byte[] info = requestInfoFrame();
                if (info == null) return false;

                // The current fan byte from the info frame is passed through decodeFanMode and
                // fanSpeedToByte. Bytes 0x71 to 0x73 are kept as they are; any other byte is sent
                // as 0x74.
                data[3] = (byte) fanSpeedToByte(decodeFanMode(info));

                logger3.debug("New message for setting AC temperature: " + HexUtil.toHexString(data));
                return sendWithRetry(temperature, newtemp, data, 2000, 3);
            }
        } catch (Throwable e) {
            logger3.error("Error sending Ixlerix Air Conditioning ctrl frame!", e);
        }

        return false;
    }

    /**
     * Reads the stored reading as a Long, unlike the other getters, which cast to Integer.
     */
    public Long getTemperature() {
        return (Long) lastValues.get(ValueConfigs.ValueId.AIR_CONDITION_TEMPERATURE);
    }

    public Integer isAcWorking() {
        return (Integer) lastValues.get(ValueConfigs.ValueId.AC_WORKING);
    }

    public Integer isInsideTempSensorWorking() {
        return (Integer) lastValues.get(ValueConfigs.ValueId.INSIDE_TEMP_SENSOR_WORKING);
    }

    public Integer getFlagManualMode() {
        return (Integer) lastValues.get(ValueConfigs.ValueId.AIR_CONDITION_FLAG_MANUAL_MODE);
    }

    public Integer getAirconditioningNotification() {
        return (Integer) lastValues.get(ValueConfigs.ValueId.AIR_CONDITIONING_NOTIFICATION);
    }

    /**
     * Maps each readable value id to its getter; any other id throws IllegalArgumentException.
     */
    public Number getValue6(ValueConfigs.ValueId valueId) {
        switch (valueId) {
            case AC_WORKING:
                return isAcWorking();
            case INSIDE_TEMP_SENSOR_WORKING:
                return isInsideTempSensorWorking();
            case AIR_CONDITIONING_NOTIFICATION:
                return getAirconditioningNotification();
            case AIR_CONDITION_FLAG_MANUAL_MODE:
                return getFlagManualMode();
            case AIR_CONDITION_VALUE:
                return getAirConditionValue();
            case AIR_CONDITION_TEMPERATURE:
                return getTemperature();
            case AIR_CONDITION_MODE:
                return getMode();
            case AIR_CONDITION_FAN_MODE:
                return getFanModeValue();
            case LIVING_MEASURED_TEMPERATURE:
                return getLivingTemperature();

            default:
                break;
        }
        throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
    }

    public Integer getAirConditionValue() {
        return (Integer) lastValues.get(ValueConfigs.ValueId.AIR_CONDITION_VALUE);
    }

    public Integer getMode() {
        return (Integer) lastValues.get(ValueConfigs.ValueId.AIR_CONDITION_MODE);
    }

    public Integer getLivingTemperature() {
        return (Integer) lastValues.get(ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE);
    }

    /**
     * Only AC value, mode and fan mode can be written here; temperature goes through
     * setTemperature. Any other id throws IllegalArgumentException.
     */
    public boolean setValue(ValueConfigs.ValueId valueId, Number newValue) {
        int newValue2 = newValue.intValue();

        switch (valueId) {
            case AIR_CONDITION_VALUE:
                return setAcValue(newValue2);
            case AIR_CONDITION_MODE:
                return setAcMode(newValue2);
            case AIR_CONDITION_FAN_MODE:
                return setFanMode(newValue2);
            default:
                break;
        }

        throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
    }

    public Integer getFanModeValue() {
        return (Integer) lastValues.get(ValueConfigs.ValueId.AIR_CONDITION_FAN_MODE);
    }

    /**
     * SneakyThrows lets the checked exceptions from sendInfoFrame escape without being declared.
     * Only a reply that is not exactly 11 bytes long returns null.
     */
    @SneakyThrows
    public byte[] readAcState(String model) {
        LinFrame deviceInfo = new LinFrame(uart, (byte) 0x17);
        byte[] data = frameSender.sendInfoFrame(deviceInfo);
        if (data.length != 11) {
            logger3.traceArgs("Ixlerix response was incorrect. Length: " + data.length + "instead of 11");
            return null;
        }
        // Only AventaComfort passes on reply byte 9; other models send 0 in that slot.
        byte modeByte = (byte)0;
        if("AventaComfort".equals(model)){
            modeByte = data[9];
        }
        // Control layout: index 0 is frame id 8, indexes 1 to 4 copy reply bytes 5 to 8
        // (temperature, byte 6, fan byte, mode byte), and indexes 5, 6 and 8 are 0xFF.
        byte[] msg  = new byte[]{8, data[5], data[6], data[7], data[8], (byte)-1, (byte)-1, modeByte, (byte)-1};
        return msg;
    }

    /**
     * Each attempt sends the frame, waits, refreshes lastValues through readValues, and compares
     * the target reading. With delay 2000 and 3 retries, a total failure takes about 9 seconds of
     * sleeping.
     */
    public boolean sendWithRetry(ValueConfigs.ValueId target, int newValue, byte data[], long delay, int retries) {
        logger3.debug("setting {} to `{}`", target, newValue);
        for (int i = 0; i < retries; i++) {
            try {
                // data[0] becomes the frame id and the rest the payload, the same split
                // createFrame uses.
                byte[] msgData = Arrays.copyOfRange(data, 1, data.length);
                LinFrame frame = new LinFrame(uart, data[0], msgData);
                // Each attempt sends the control frame twice in a row.
                for (int j = 0; j < 2; j++) {
                    frameSender.sendControlFrame(frame);
                }

                Thread.sleep(1000);

                readValues();
                // A missing reading counts as 0, so a request for 0, such as switching off, passes
                // whenever the value is absent.
                int setValue = ConditionParser.getIntOrZero(target, lastValues);
                if (setValue == newValue) {
                    logger3.debug("successfully set {} to {}", target, newValue);
                    return true;
                }

                // Skipped when an attempt throws, so the next retry then starts without this wait.
                Thread.sleep(delay);
            } catch (Throwable e) {
                logger3.warn("Error setting new {} value in retry {}", getDeviceType(), i, e);
            }
        }

        logger3.info("failed to set value of {}", target);
        return false;
    }

    /**
     * After the base initialisation, flushes the device store and rethrows any failure unchecked.
     */
    @Override
    public void initialize() {
        super.initialize();
        try {
            resource.flush();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Requests the panel code with diagnostic data byte 0x23. A nonzero reply byte 8 is the code,
     * and reply byte 7 below 10 makes it a warning instead of an error. Every failure returns
     * Severity.NONE.
     */
    public Pair<Severity, String> getErrorCode() {
        try {
            if (cachedModel == null) {
                cachedModel = detectModel();
            }

            // Same layout as the firmware request, with 0x23 in byte 3 instead of 0x20.
            byte[] req = buildFrame(cachedModel, (byte) 0x23);
            byte[] msg = sendDiagnostic(req);

            if (isValidResponse(msg)) {
                int ac7b = msg[7] & 0xFF;
                int ac8b = msg[8] & 0xFF;

                // A zero code returns NONE but leaves lastErrorCode as it was, so a code that
                // comes back later is still treated as a repeat.
                if (ac8b != 0) {
                    List<String> params = new ArrayList<>();
                    params.add(String.valueOf(ac8b));
                    if (ac7b < 10) {
                        // The flag passed is true when the code equals the last reported one. For
                        // example, bytes 3 and 12 give warning code 12 and set lastErrorCode to
                        // 12.
                        reportError("ixlerixACPanelWarningCode", params, ValueConfigs.ValueId.AIR_CONDITION_VALUE, ac8b == lastErrorCode, resource);
                        lastErrorCode = ac8b;
                        return new Pair<>(Severity.WARNING, "ixlerixACPanelWarningCode" + ac8b);
                    }
                    reportError("ixlerixACPanelErrorCode", params, ValueConfigs.ValueId.AIR_CONDITION_VALUE, ac8b == lastErrorCode, resource);
                    lastErrorCode = ac8b;
                    return new Pair<>(Severity.ERROR, "ixlerixACPanelErrorCode" + ac8b);
                }
            } else {
                logger3.trace("Error while retrieving Ixlerix AC error code. Response message was not correct: " + HexUtil.toHexString(msg));
            }

        } catch (Exception e) {
            logger3.error("Error retrieving Ixlerix AC error code. Exception: ", e);
        }
        return new Pair<>(Severity.NONE, null);
    }

    /**
     * Writes only when the value differs from the stored one; a null entry also counts as
     * different.
     */
    public void cacheValue(int newValue, ValueConfigs.ValueId target) {
        if (!(Integer.valueOf(newValue).equals(valueCache.get(target)))) {
            valueCache.put(target, newValue);
        }
    }

    /**
     * Runs the diagnostic exchange in two steps: the request goes out in frame 0x3c, and the reply
     * is then read with frame 0x3d. The order matters because the reply belongs to the request
     * just sent.
     */
    private byte[] sendDiagnostic(byte[] msg) throws DeviceTimedoutException, MalformedMessageException, RequestFailedException, UartCommunicatorBlockedException {
        logger3.debug("getting diagnostic response from Ixlerix");
        LinFrame send = new LinFrame(uart, (byte) 0x3c, msg); // 60 MasterRequest
        frameSender.sendControlFrame(send);
        LinFrame request = new LinFrame(uart, (byte) 0x3d); // 61 SlaveResponse
        return frameSender.sendInfoFrame(request);
    }

    /**
     * Places the model code in the cmd position, byte 6, and 0x00 in byte 3.
     */
    private byte[] buildProbeFrame(byte modelCode) {
        return buildFrame(modelCode, (byte)0x00);
    }

    /**
     * Hands plain integer readings to the base class store that the getters read from.
     */
    public void setValues(Map<ValueConfigs.ValueId, Integer> vals) {
        updateIntegers(vals);
    }

    /**
     * Same as setValues, but for typed Value readings.
     */
    public void setValues2(Map<ValueConfigs.ValueId, Value<?>> valMap) {
        updateValues(valMap);
    }

    /**
     * Declaration order is not the order of the bus codes; getModel maps the codes explicitly.
     */
    public enum Model {
        AventaComfort, AventaEco, SaphirCompact, SaphirComfortRc, AventaCompact, AventaCompactPlus
    }
}
