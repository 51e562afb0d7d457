/*
 * Translates between the app's JSON objects and the compact byte payloads of a device protocol,
 * using name-to-number tables read from a JSON configuration. loadConfig must run first: it fills
 * the paired name-to-id and id-to-name maps that the id-based encode and parse methods use to turn
 * names into numbers and back. constructMachConfiguration2 builds the configuration for each value
 * of a set of devices and records each value's config type in valueConfigTypes. getValueConfig
 * reads value configs from machConfig, which must be supplied through setMachConfig, and
 * encodeSetValueRequest and parseValues need both. Many lookup failures are logged and reported to
 * Crashlytics, after which the method either skips the record or throws.
 */
package app.codec;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.misarex.lib.mach.devices.error.RequestFailedException;

import codec.BitUtils;
import codec.HexUtil;
import logging3.Logger2;
import lombok.SneakyThrows;
import notification.NotificationType;
import util.Pair;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MachConfigCodec {

    /**
     * Source JSON read only by loadConfig. The constructor stores it without parsing, so every map
     * below stays empty until loadConfig runs.
     */
    private final JSONObject rawConfig;
    private final Logger2 logger;

    public MachConfigCodec(JSONObject rawConfig, Logger2 logger) {
        this.rawConfig = rawConfig;
        this.logger = logger;
    }

    /**
     * Set from the config's version field by loadConfig. It is only used in the unsupported-driver
     * error text of constructMachConfiguration2.
     */
    public Integer version;

    /**
     * Value configurations read by getValueConfig. It must hold a values array of objects with id
     * and config, the shape constructMachConfiguration2 returns. It stays null until setMachConfig
     * is called, and getValueConfig dereferences it without a check.
     */
    public JSONObject machConfig;

    /**
     * Maps a command name to its JSON description, merged from every object in the appCommands
     * array. A name that appears in two objects keeps the later one.
     */
    public final ConcurrentHashMap<String, JSONObject> appCommands = new ConcurrentHashMap<>();
    /**
     * Each name/id table below is filled by loadConfig as two maps kept in step, one per
     * direction. If two names share an id, the reverse map keeps whichever name was put last.
     */
    public final ConcurrentHashMap<String, Integer> deviceIds = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, String> deviceNamesById = new ConcurrentHashMap<>();

    public final ConcurrentHashMap<String, Integer> driverIds = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, String> driverNamesById = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Integer> valueIds = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, String> valueNamesById = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Integer> notificationIds = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, String> notificationNamesById = new ConcurrentHashMap<>();
    /**
     * Maps a value name to the type name it was configured with (such as FLOAT_16_100). It is
     * written by constructMachConfiguration2 and read by the float branch of parseValues to choose
     * the divisor.
     */
    public final ConcurrentHashMap<String, String> valueConfigTypes = new ConcurrentHashMap<>();
    /**
     * Type name/number pairs from the types section. parseValueIds only accepts a record whose
     * type number appears in typeNames.
     */
    private final ConcurrentHashMap<String, Integer> typeIds = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, String> typeNames = new ConcurrentHashMap<>();

    private final ArrayList<String> categories = new ArrayList<>();
    /**
     * Value names that have a driver priority list in valueDriverPriorities.
     * constructMachConfiguration2 checks them when several drivers supply the same value.
     */
    private final ArrayList<String> priorityValueIds = new ArrayList<>();

    /**
     * These start as empty objects and are replaced wholesale by loadConfig. typeConfigs maps a
     * type name to its settings, and driverConfigs maps a driver name to its table of value name
     * to type name.
     */
    private JSONObject typeConfigs = new JSONObject();
    private JSONObject driverConfigs = new JSONObject();
    private JSONObject deviceErrors = new JSONObject();
    /**
     * Maps a value name to an ordered array of driver names. The first listed driver that is
     * actually present wins.
     */
    private JSONObject valueDriverPriorities = new JSONObject();


    /**
     * Must be called before getValueConfig, encodeSetValueRequest or parseValues. The object is
     * stored as given, not copied.
     */
    public void setMachConfig(JSONObject machConfig) {
        this.machConfig = machConfig;
    }

    /**
     * Reads each section of rawConfig into the fields above, in a fixed order. A missing section
     * or a non-Integer id throws through SneakyThrows and leaves the later sections unread.
     * Calling it twice overwrites map entries but appends duplicates to categories and
     * priorityValueIds.
     */
    @SneakyThrows
    public void loadConfig() {
        version = rawConfig.getInt("version");
        // appCommands is an array of objects, and every key of every object becomes one command
        // entry.
        JSONArray appCommandsJson = (JSONArray) rawConfig.get("appCommands");
        for (int i = 0; i < appCommandsJson.length(); i++) {
            JSONObject appCommand = appCommandsJson.getJSONObject(i);
            Iterator<String> keys = appCommand.keys();

            while (keys.hasNext()) {
                String appCommandStr = keys.next();
                JSONObject appCommandJson = (JSONObject) appCommand.get(appCommandStr);
                appCommands.put(appCommandStr, appCommandJson);
            }
        }
        JSONObject deviceIds = (JSONObject) rawConfig.get("deviceIds");
        Iterator<String> deviceKeys = deviceIds.keys();

        while (deviceKeys.hasNext()) {
            String deviceIdStr = deviceKeys.next();
            // The cast needs the id to be stored as an Integer in the parsed JSON; otherwise a
            // ClassCastException ends loading.
            Integer deviceId = (Integer) deviceIds.get(deviceIdStr);
            this.deviceIds.put(deviceIdStr, deviceId);
            deviceNamesById.put(deviceId, deviceIdStr);
        }

        JSONObject driverIds = (JSONObject) rawConfig.get("driverIds");
        Iterator<String> driverKeys = driverIds.keys();

        while (driverKeys.hasNext()) {
            String driverIdStr = driverKeys.next();
            Integer driverId = (Integer) driverIds.get(driverIdStr);
            this.driverIds.put(driverIdStr, driverId);
            driverNamesById.put(driverId, driverIdStr);
        }

        JSONObject valueIds = (JSONObject) rawConfig.get("valueIds");
        Iterator<String> valueKeys = valueIds.keys();

        while (valueKeys.hasNext()) {
            String valueIdStr = valueKeys.next();
            Integer valueId = (Integer) valueIds.get(valueIdStr);
            this.valueIds.put(valueIdStr, valueId);
            valueNamesById.put(valueId, valueIdStr);
        }

        JSONObject types = (JSONObject) rawConfig.get("types");
        Iterator<String> typesKeys = types.keys();

        while (typesKeys.hasNext()) {
            String typeIdStr = typesKeys.next();
            Integer typeId = (Integer) types.get(typeIdStr);
            this.typeIds.put(typeIdStr, typeId);
            typeNames.put(typeId, typeIdStr);
        }

        JSONArray categories = (JSONArray) rawConfig.get("categories");

        for (int i = 0; i < categories.length(); i++) {
            String category = categories.getString(i);
            this.categories.add(category);
        }

        // The config key names differ from the field names: typesConfigs feeds typeConfigs and
        // config feeds driverConfigs.
        typeConfigs = (JSONObject) rawConfig.get("typesConfigs");
        driverConfigs = (JSONObject) rawConfig.get("config");
        deviceErrors = (JSONObject) rawConfig.get("deviceErrors");

        valueDriverPriorities = (JSONObject) rawConfig.get("valueIdDriverIdPriorities");
        // Only the keys are copied into priorityValueIds. The ordered driver lists stay in
        // valueDriverPriorities for constructMachConfiguration2.
        Iterator<String> prioritizedValueIds = valueDriverPriorities.keys();

        while (prioritizedValueIds.hasNext()) {
            priorityValueIds.add(prioritizedValueIds.next());
        }

        JSONObject notifications = (JSONObject) rawConfig.get("notifications");
        Iterator<String> notificationIdsIterator = notifications.keys();

        while (notificationIdsIterator.hasNext()) {
            String notificationStr = notificationIdsIterator.next();
            Integer notificationId = (Integer) notifications.get(notificationStr);
            notificationIds.put(notificationStr, notificationId);
            notificationNamesById.put(notificationId, notificationStr);
        }
    }

    /**
     * Decodes a device config blob, as embedded in a parseDevices record, into JSON; it is the
     * inverse of encodeDeviceConfig. Text properties become strings under the property name. A
     * contains record becomes a boolean under the property name followed by the value name.
     * Records with unknown key codes are skipped, but an unknown value id inside a contains record
     * throws.
     */
    @SneakyThrows
    private JSONObject parseDeviceConfig(byte[] payloadBytes) {
        JSONObject deviceConfig = new JSONObject();

        ByteBuffer buf = ByteBuffer.wrap(payloadBytes);

        // Read the key and value messages one at a time.
        while (buf.remaining() > 0) {
            // | configLength uint8 | configKeyId uint8 | value []byte |

            int configLength = buf.get() & 0xff;

            // A zero or oversized length consumes only that one length byte, so the next byte is
            // read as a new length.
            if (configLength == 0 || buf.remaining() < configLength) {
                logger.trace("Invalid config: length is zero or exceeds remaining bytes");
                continue;
            }

            byte configKeyId = buf.get();
            // The length counts the key byte, so the value is one byte shorter. For example,
            // length 4 leaves three value bytes after the key.
            int configValueLength = configLength - 1;

            byte[] configValue = new byte[configValueLength];
            buf.get(configValue);

            DeviceProperty key = DeviceProperty.fromCode(configKeyId);

            if (key == null) {
                logger.warn("Invalid config key value {}", configKeyId);
                continue;
            }

            switch (key) {
                case TYPE:
                case MODEL:
                case FIRMWARE_VERSION:
                case DEVICE_VERSION:
                case LIN:
                case NAD:
                    // Text is decoded with the platform default charset.
                    deviceConfig.put(key.name, new String(configValue));
                    break;
                case CONTAINS_:
                    if (configValue.length < 3) {
                        logger.warn("Invalid config value length {} for key {}", configValue.length, configKeyId);
                        break;
                    }

                    // Two bytes give the numeric value id, resolved through valueNamesById, and
                    // the third byte is the flag, true only when it equals 1. Any bytes beyond the
                    // third are ignored.
                    int configValueInt = BitUtils.toUnsignedShort(configValue[0], configValue[1]);
                    String containsValueId = valueNamesById.get(configValueInt);

                    if (containsValueId == null) {
                        throw new IllegalStateException("Error extracting ValueId from integer " + configValueInt);
                    }

                    boolean containsValue = configValue[2] == 1;

                    deviceConfig.put(key.name + containsValueId, containsValue);
                    break;
                default:
                    logger.warn("Invalid config key value {}.", configKeyId);
                    break;
            }
        }

        return deviceConfig;
    }

    /**
     * Builds the byte form that parseDeviceConfig reads: for each key, a length byte (value length
     * plus one for the key byte), the key code, then the value. Text properties are written as
     * UTF-8, and a key that embeds the contains name carries a two-byte value id and a 0/1 flag.
     * Keys unknown to DeviceProperty.fromName are logged and left out. Record order follows the
     * JSON object's key order.
     */
    @SneakyThrows
    public byte[] encodeDeviceConfig(JSONObject deviceConfig) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Iterator<String> configKeys = deviceConfig.keys();

        while (configKeys.hasNext()) {
            String currentKey = configKeys.next();
            DeviceProperty key = DeviceProperty.fromName(currentKey);

            if (key == null) {
                logger.warn("Invalid config key value {}", currentKey);
                continue;
            }

            Byte keyId = null;
            byte[] valueBytes = null;

            switch (key) {
                case TYPE:
                case MODEL:
                case FIRMWARE_VERSION:
                case DEVICE_VERSION:
                case LIN:
                case NAD:
                    String rawValue = (String) deviceConfig.get(currentKey);
                    keyId = key.code;
                    valueBytes = rawValue.getBytes(StandardCharsets.UTF_8);
                    break;
                default:
                    if (currentKey.contains(DeviceProperty.CONTAINS_.name)) {
                        // split treats the contains name as a regular expression. Element 1 is the
                        // text after its first occurrence, so the property name followed by speed
                        // yields speed.
                        String containsValueString = currentKey.split(DeviceProperty.CONTAINS_.name)[1];
                        Integer containsValueId = valueIds.get(containsValueString);

                        keyId = DeviceProperty.CONTAINS_.code;

                        if (containsValueId == null) {
                            throw new IllegalStateException("Error extracting ValueId from String " + containsValueString);
                        }

                        byte[] containsIdBytes = BitUtils.shortToBytes(containsValueId);
                        boolean containsFlag = deviceConfig.getBoolean(currentKey);
                        // Three value bytes, so the length byte written below is 4.
                        valueBytes = new byte[]{containsIdBytes[0], containsIdBytes[1], (byte) (containsFlag ? 1 : 0)};
                    } else {
                        logger.warn("Invalid config key value {}.", currentKey);
                    }
                    break;
            }

            // Reached for a default-branch key without the contains name. Such a key is dropped
            // rather than written with no value.
            if (valueBytes == null) {
                logger.warn("valueBytes[] null when parsing key {} and value {}", currentKey, deviceConfig.get(currentKey));
                continue;
            }

            // | len byte | keyId byte | value []byte |
            outputStream.write(valueBytes.length + 1);
            outputStream.write(keyId);
            outputStream.write(valueBytes);
        }

        return outputStream.toByteArray();
    }

    /**
     * Maps input.driver to its numeric id and returns the bytes BitUtils.shortToBytes produces. An
     * unknown name is logged, reported to Crashlytics and thrown as IllegalArgumentException.
     */
    @SneakyThrows
    public byte[] encodeDriverId(JSONObject input) {
        String driver = (String) input.get("driver");
        Integer driverIntegerValue = driverIds.get(driver);

        if (driverIntegerValue == null) {
            String err = "Error getting integer value for " + driver + ", because it is not yet supported in driverIds";
            logger.trace(err);
            FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException(err));
            throw new IllegalArgumentException(err);
        }

        return BitUtils.shortToBytes(driverIntegerValue);
    }

    /**
     * Requires exactly two bytes, read as an unsigned 16-bit count. Any other length is reported
     * to Crashlytics as IllegalArgumentException but thrown to the caller as
     * RequestFailedException.
     */
    @SneakyThrows
    public JSONObject parseNotificationCount(byte[] payload) {
        if (payload.length != 2) {
            String err = "Error parsing count notifications event. Length should be 2, but is " + payload.length;
            logger.trace(err);
            FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException(err));
            throw new RequestFailedException(err);
        }

        int count = BitUtils.toUnsignedShort(payload[0], payload[1]);

        JSONObject json = new JSONObject();
        json.put("count", count);

        return json;
    }

    /**
     * Splits a response into its first byte, turned into a BusType, and the rest, returned as a
     * string built from HexUtil.convertBytes. At least one payload byte is required, so a
     * single-byte response throws.
     */
    @SneakyThrows
    public JSONObject parseHardwareInterfaceResponse(byte[] response) {
        if (response.length < 2) {
            throw new IllegalStateException("Incorrect response, should be at least 2 bytes! Response: "
                    + HexUtil.toHexString(response));
        }

        // | hardwareInterface byte | payload []byte |
        BusType hardwareInterface = BusType.fromCode(response[0]);
        // The payload is everything after the first byte; a 5-byte response yields 4 payload
        // bytes.
        int payloadLength = response.length - 1;
        byte[] payload = new byte[payloadLength];
        System.arraycopy(response, 1, payload, 0, payloadLength);

        JSONObject json = new JSONObject();
        json.put("hardwareInterface", hardwareInterface);
        json.put("payload", new String(HexUtil.convertBytes(payload)));

        return json;
    }

    /**
     * Follows the same lookup-and-encode pattern as encodeDriverId, but against valueIds and the
     * valueId field.
     */
    @SneakyThrows
    public byte[] encodeValueId(JSONObject input) {
        String valueId = (String) input.get("valueId");
        Integer valueIntegerValue = valueIds.get(valueId);

        if (valueIntegerValue == null) {
            String err = "Error getting new value for " + valueId + ", because it is not yet supported in valueIds";
            logger.trace(err);
            FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException(err));
            throw new IllegalArgumentException(err);
        }

        return BitUtils.shortToBytes(valueIntegerValue);
    }

    /**
     * Places the start address as four bytes from HexUtil.toBytes at the front, followed by the
     * bytes string encoded in the default charset.
     */
    @SneakyThrows
    public byte[] encodeMemoryWrite(JSONObject input) {
        JSONObject request = (JSONObject) input.get("payload");
        long startAddress = request.getLong("startAddress");
        byte[] bytes = (request.getString("bytes")).getBytes();

        byte[] result = new byte[bytes.length + 5];

        // The address passes through a double, which is exact for any value that fits in four
        // bytes.
        byte[] startAddressBytes = HexUtil.toBytes((double) startAddress, 4);
        System.arraycopy(startAddressBytes, 0, result, 0, 4);
        System.arraycopy(bytes, 0, result, 4, bytes.length);

        return result;
    }

    /**
     * Produces six bytes: four address bytes, then the byte count as a big-endian 16-bit number.
     * For example, bytes 300 puts 0x01 then 0x2C in the last two places. Counts above 65535 keep
     * only their low 16 bits.
     */
    @SneakyThrows
    public byte[] encodeMemoryRead(JSONObject input) {
        JSONObject request = (JSONObject) input.get("payload");
        long startAddress = request.getLong("startAddress");
        int numBytes = request.getInt("bytes");

        byte[] result = new byte[6];

        byte[] startAddressBytes = HexUtil.toBytes((double) startAddress, 4);
        System.arraycopy(startAddressBytes, 0, result, 0, 4);

        result[4] = (byte) (numBytes >> 8);
        result[5] = (byte) numBytes;

        return result;
    }

    /**
     * Concatenates each numeric id in params.ids as two bytes, without checking it against
     * valueIds. Three ids give six bytes, and an empty array gives an empty payload.
     */
    @SneakyThrows
    public byte[] encodeGetValues(JSONObject input) {
        JSONObject params = input.getJSONObject("params");
        JSONArray requestJson = params.getJSONArray("ids");

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        for (int i = 0; i < requestJson.length(); ++i) {
            // getLong followed by intValue keeps the low 32 bits before shortToBytes writes the
            // id.
            Integer valueId = Long.valueOf(requestJson.getLong(i)).intValue();
            byte[] valueBytes = BitUtils.shortToBytes(valueId);
            outputStream.write(valueBytes);
        }
        return outputStream.toByteArray();
    }

    /**
     * For each entry of request.device.devices, writes one device-id byte, the driver id and the
     * config length as two bytes each, then the encodeDeviceConfig bytes. Devices whose id or
     * driver name is unknown are reported and skipped, so the output can hold fewer devices than
     * the input.
     */
    @SneakyThrows
    public byte[] encodeSetDevices(JSONObject input) {
        JSONObject params = (JSONObject) input.get("request");
        JSONObject devicesJson = (JSONObject) params.get("device");
        JSONArray devices = (JSONArray) devicesJson.get("devices");

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        for (int i = 0; i < devices.length(); i++) {
            JSONObject deviceJson = (JSONObject) devices.get(i);
            String deviceIdStr = deviceJson.getString("id");
            String driverIdStr = deviceJson.getString("driver");
            JSONObject config = deviceJson.getJSONObject("config");

            Integer deviceId = deviceIds.get(deviceIdStr);
            Integer driverId = driverIds.get(driverIdStr);

            if (deviceId == null || driverId == null) {
                String err = "Error extracting deviceId or driverId for " + deviceIdStr + " and " + driverIdStr;
                logger.trace(err);
                FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException(err));
                continue;
            }

            byte[] config1 = encodeDeviceConfig(config);
            int lengthOfConfig = config1.length;
            // Only the low eight bits of the device id are written.
            outputStream.write((byte) deviceId.intValue());
            outputStream.write(BitUtils.shortToBytes(driverId));
            outputStream.write(BitUtils.shortToBytes(lengthOfConfig));
            outputStream.write(config1);
        }

        return outputStream.toByteArray();
    }

    /**
     * Encodes only the first element of the request array: two value-id bytes, followed by the
     * value encoded according to the type in the value's config from getValueConfig, so machConfig
     * must be set. An unknown value name throws IllegalArgumentException. A value that yields no
     * bytes, from an unknown type or no matching category, throws IllegalStateException.
     */
    @SneakyThrows
    public byte[] encodeSetValueRequest(JSONObject input) {
        JSONArray request = (JSONArray) input.get("request");
        JSONObject request0 = request.getJSONObject(0);

        String valueId = (String) request0.get("valueId");

        Integer valueIdInt = valueIds.get(valueId);

        if (valueIdInt == null) {
            String err = "Error setting new value for " + valueId + ", because it is not yet supported in valueIds";
            logger.trace(err);
            FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException(err));
            throw new IllegalArgumentException(err);
        }

        byte[] valueBytes = null;
        JSONObject config = getValueConfig(valueId);
        String type = config.getString("type").toLowerCase();

        switch (type) {
            case "integer": {
                Number valueNumber = (Number) request0.get("value");
                // check if this is an offState, then send 0
                long valueLong = valueNumber.longValue();
                // This one sentinel is sent as a single zero byte regardless of the configured
                // width. parseValues turns a zero back into Long.MIN_VALUE for offState values.
                if (valueLong == -9007199254740991L) {
                    valueBytes = new byte[]{0};
                    break;
                }

                // Width defaults to two bytes, and a config bytes field overrides it; bytes 4
                // makes the value four bytes long.
                int numBytes = 2;

                if (config.has("bytes")) {
                    numBytes = ((Integer) config.get("bytes")).intValue();
                }

                valueBytes = BitUtils.intToBytes(valueNumber.intValue(), numBytes);
                logger.errorArgs("integer valueBytes to be sent: {} of size {}", HexUtil.toHexString(valueBytes), valueBytes.length);
                break;
            }
            case "float": {
                // The cast requires the value to be a Double object; an Integer here throws
                // ClassCastException.
                Double valueNumber = (Double) request0.get("value");
                int numBytes = 2;
                if (config.has("bytes")) {
                    numBytes = config.getInt("bytes");
                }
                // The width defaults to two bytes as for integers, and HexUtil.toBytes turns the
                // double into that many bytes.
                valueBytes = HexUtil.toBytes(valueNumber, numBytes);
                break;
            }
            case "string": {
                String valueString = (String) request0.get("value");

                // Length byte + length bytes
                byte[] stringBytes = valueString.getBytes(StandardCharsets.UTF_8);
                // For example, "abc" becomes 03 61 62 63. The length byte keeps only the low eight
                // bits of the UTF-8 length.
                valueBytes = new byte[stringBytes.length + 1];
                valueBytes[0] = (byte) stringBytes.length;
                System.arraycopy(stringBytes, 0, valueBytes, 1, stringBytes.length);

                break;
            }
            case "categorical": {
                String categoryStr = (String) request0.get("value");
                JSONArray categories = config.getJSONArray("categories");

                // Index
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject category = categories.getJSONObject(i);
                    if (category.getString("id").equalsIgnoreCase(categoryStr)) {
                        // The index in the categories array is sent as one byte, matched
                        // case-insensitively. There is no break, so the last matching id wins;
                        // categories off and on with value ON give 01.
                        valueBytes = new byte[]{(byte) (i)};
                    }
                }
                break;
            }
            default:
                logger.trace("Invalid config type: " + type);
        }

        if (valueBytes == null) {
            String err = "Failure converting value of " + valueId + " to bytes! Value config type: " + type;
            logger.trace(err);
            FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException(err));
            throw new IllegalStateException(err);
        }

        logger.debug("constructSetValueRequest() called with valueBytes: {}", HexUtil.toHexString(valueBytes));

        // The value ID takes 2 bytes.
        byte[] valueIDBytes = BitUtils.shortToBytes(valueIdInt);

        // The copy below assumes shortToBytes returned exactly two bytes, which are placed before
        // the value bytes.
        byte[] request_ = new byte[valueIDBytes.length + valueBytes.length];
        request_[0] = valueIDBytes[0];
        request_[1] = valueIDBytes[1];
        System.arraycopy(valueBytes, 0, request_, 2, valueBytes.length);
        logger.debug("constructSetValueRequest() whole request: {}", HexUtil.toHexString(request_));
        return request_;
    }

    /**
     * Searches machConfig.values linearly for the entry whose id equals valueId exactly and
     * returns its config, or null when none matches. An entry without id or config throws.
     */
    @SneakyThrows
    public JSONObject getValueConfig(String valueId) {
        JSONArray values = machConfig.getJSONArray("values");
        for (int i = 0; i < values.length(); i++) {
            JSONObject item = values.getJSONObject(i);
            if (item.getString("id").equals(valueId))
                return (JSONObject) item.get("config");
        }
        return null;
    }

    /**
     * Decodes a stream of notification records into an object with type notifications and a
     * notifications array. Each message has id, messageParams and possibly messageKey and type.
     * Header fields are read as signed shorts in ByteBuffer's default big-endian order. A record
     * whose params exceed the remaining bytes ends parsing, and records already decoded are kept.
     */
    @SneakyThrows
    public JSONObject parseNotifications(byte[] payloadBytes) {
        JSONArray messagesArray = new JSONArray();

        ByteBuffer byteBufferPayload = ByteBuffer.wrap(payloadBytes);

        // Read the notifications one at a time.
        // | uid uint16 | defId uint16 | paramsLen uint16 | params []byte |
        while (byteBufferPayload.remaining() >= 6) {
            Long uid = ((Number) byteBufferPayload.getShort()).longValue();
            int defId = ((Number) byteBufferPayload.getShort()).intValue();
            int paramsLen = ((Number) byteBufferPayload.getShort()).intValue();

            if (byteBufferPayload.remaining() < paramsLen) {
                logger.trace("Invalid payload: paramsLen exceeds remaining bytes");
                break;
            }

            long messageId = uid;
            // An unknown defId leaves messageKey null. org.json's put with a null value stores
            // nothing, so that message has no messageKey.
            String messageKey = notificationNamesById.get(defId);
            JSONArray messageParams = new JSONArray();
            JSONObject message = new JSONObject();

            message.put("id", messageId);
            message.put("messageKey", messageKey);

            // With no params, no bytes are consumed and messageParams stays empty.
            if (paramsLen == 0) {
                logger.debug("empty params for notification {}", messageKey);
            } else {
                byte[] arrayPayloadBytes = new byte[paramsLen];
                byteBufferPayload.get(arrayPayloadBytes);
                ByteBuffer byteBufferParams = ByteBuffer.wrap(arrayPayloadBytes);

                // Read the params one at a time.
                // | paramLength byte | paramIdId byte | value []byte |
                while (byteBufferParams.remaining() > 0) {
                    int paramLength = byteBufferParams.get() & 0xff;

                    // As in parseDeviceConfig, a bad length consumes only its own byte, and
                    // parsing resumes at the next byte.
                    if (paramLength == 0 || byteBufferParams.remaining() < paramLength) {
                        logger.trace("Invalid params: length is zero or exceeds remaining bytes");
                        continue;
                    }

                    // We parse a parameter here.
                    byte paramIdId = byteBufferParams.get();
                    int parameterLength = paramLength - 1;

                    byte[] parameter = new byte[parameterLength];
                    byteBufferParams.get(parameter);

                    // A type parameter sets message.type from its first byte, and later type
                    // parameters overwrite earlier ones. String parameters are appended in arrival
                    // order. Any other parameter id is consumed and ignored.
                    if (paramIdId == ParameterType.NOTIFICATION_TYPE.code) {
                        if (parameter.length < 1) {
                            logger.trace("Invalid params: notification type parameter is empty");
                            continue;
                        }

                        MessageType notificationTypeValue = MessageType.fromCode(parameter[0]);

                        if (notificationTypeValue == null) {
                            logger.trace("notificationTypeValue is null for " + parameter[0]);
                            continue;
                        }

                        switch (notificationTypeValue) {
                            case DEVICE_ERROR:
                                message.put("type", NotificationType.NOTIFICATION_TYPE_DEVICE_ERROR.name());
                                break;
                            case DEVICE_RESPONSE:
                                message.put("type", NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE.name());
                                break;
                            case SYSTEM_ERROR:
                                message.put("type", NotificationType.NOTIFICATION_TYPE_SYSERR.name());
                                break;
                            case POWER_MODE:
                                message.put("type", NotificationType.NOTIFICATION_TYPE_POWER_MODE.name());
                                break;
                            default:
                                logger.warn("notificationTypeValue {} not supported!", notificationTypeValue);
                                break;
                        }
                    } else if (paramIdId == ParameterType.PARAMETER_TYPE_STRING.code) {
                        messageParams.put(new String(parameter));
                    }
                }
            }

            message.put("messageParams", messageParams);
            messagesArray.put(message);
        }

        JSONObject out = new JSONObject();
        out.put("type", "notifications");
        out.put("notifications", messagesArray);

        return out;
    }

    /**
     * Decodes device records (four header bytes, then the config) into an object with a devices
     * array of id, driver and config entries, with configs decoded by parseDeviceConfig. The
     * config is consumed before the names are checked, so a record with an unknown device or
     * driver is skipped without losing the position of the next record.
     */
    @SneakyThrows
    public JSONObject parseDevices(byte[] payloadBytes) {
        JSONArray outputDevices = new JSONArray();

        ByteBuffer byteBuffer = ByteBuffer.wrap(payloadBytes);

        // Read the devices one at a time.
        // | deviceIdId uint8 | driverIdId uint8 | configLen uint16 | device config [] |
        while (byteBuffer.remaining() >= 4) {
            byte deviceIdId = byteBuffer.get();
            byte driverIdId = byteBuffer.get();
            // configLen is read as a signed short. The remaining-bytes check ends parsing when it
            // exceeds what is left.
            int configLen = ((Number) byteBuffer.getShort()).intValue();

            // The driver lookup key is built from both header bytes through
            // BitUtils.toUnsignedShort. The device lookup below uses the first byte alone, masked
            // to 0-255.
            int driverIdInt = BitUtils.toUnsignedShort(deviceIdId, driverIdId);

            if (byteBuffer.remaining() < configLen) {
                logger.trace("Invalid payload: configLen exceeds remaining bytes");
                break;
            }

            JSONObject deviceConfig = new JSONObject();

            if (configLen == 0) { // device without config
                logger.debug("empty config for driverId {}", driverIdInt);
            } else {
                byte[] configBytes = new byte[configLen];
                byteBuffer.get(configBytes);
                deviceConfig = parseDeviceConfig(configBytes);
            }

            int deviceIdInt = deviceIdId & 0xff;
            String deviceId = this.deviceNamesById.get(deviceIdInt);

            if (deviceId == null) {
                String err = "Missing deviceId for integer key " + deviceIdInt;
                logger.trace(err);
                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(err));
                continue;
            }

            String driverId = this.driverNamesById.get(driverIdInt);

            if (driverId == null) {
                String err = "Missing driverId for integer key " + driverIdInt;
                logger.trace(err);
                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(err));
                continue;
            }
            logger.debug("adding deviceId {}, driverId {} and config {}", deviceId, driverId, deviceConfig.toString());
            JSONObject device = new JSONObject();

            device.put("id", deviceId);
            device.put("driver", driverId);
            device.put("config", deviceConfig);

            outputDevices.put(device);
        }

        JSONObject out = new JSONObject();
        out.put("devices", outputDevices);

        return out;
    }

    /**
     * Reads six-byte records and returns a valueIds array with the value name of each record whose
     * device, driver, value and type numbers all resolve. Any unresolved number skips the record
     * after a Crashlytics report. Fewer than six leftover bytes are ignored.
     */
    @SneakyThrows
    public JSONObject parseValueIds(byte[] payloadBytes) {
        JSONArray outputValueIds = new JSONArray();

        logger.debug("received payload: " + HexUtil.toHexString(payloadBytes));
        ByteBuffer byteBuffer = ByteBuffer.wrap(payloadBytes);

        // Read the values one at a time.
        // | deviceIdId uint8 | driverIdId uint8 | valueIdId uint16 | typeIdId uint16 |
        while (byteBuffer.remaining() >= 6) {
            byte deviceIdId = byteBuffer.get();
            byte driverIdId = byteBuffer.get();
            byte valueIdIdOne = byteBuffer.get();
            byte valueIdIdTwo = byteBuffer.get();
            int valueIdInt = BitUtils.toUnsignedShort(valueIdIdOne, valueIdIdTwo);

            byte typeIdIdOne = byteBuffer.get();
            byte typeIdIdTwo = byteBuffer.get();
            int typeIdInt = BitUtils.toUnsignedShort(typeIdIdOne, typeIdIdTwo);

            // As in parseDevices, the driver key combines the device and driver bytes.
            int driverIdInt = BitUtils.toUnsignedShort(deviceIdId, driverIdId);

            logger.debug("driverIdInt: " + driverIdInt);
            logger.debug("valueIdInt: " + valueIdInt);
            logger.debug("typeIdInt: " + typeIdInt);

            // Device numbers are taken unsigned from the first byte, so 0xFF gives 255.
            int deviceIdInt = deviceIdId & 0xff;
            String deviceId = this.deviceNamesById.get(deviceIdInt);

            if (deviceId == null) {
                String err = "Missing deviceId for integer key " + deviceIdInt;
                logger.trace(err);
                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(err));
                continue;
            }

            String driverId = this.driverNamesById.get(driverIdInt);

            if (driverId == null) {
                String err = "Missing driverId for integer key " + driverIdInt;
                logger.trace(err);
                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(err));
                continue;
            }

            String valueId = this.valueNamesById.get(valueIdInt);

            if (valueId == null) {
                String err = "Missing valueId for integer key " + valueIdInt;
                logger.trace(err);
                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(err));
                continue;
            }

            String typeId = this.typeNames.get(typeIdInt);

            if (typeId == null) {
                String err = "Missing type for integer key " + typeIdInt;
                logger.trace(err);
                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(err));
                continue;
            }

            outputValueIds.put(valueId);
        }

        JSONObject out = new JSONObject();
        out.put("valueIds", outputValueIds);

        return out;
    }

    /**
     * Decodes value records into an object with type values and a values array of device and
     * status entries, where device holds the value name. Each record needs a known value number, a
     * config found by getValueConfig and a supported type; otherwise it is skipped. The type field
     * read from the payload is only logged, and decoding follows the configured type.
     */
    @SneakyThrows
    public JSONObject parseValues(byte[] payloadBytes) {
        JSONArray values = new JSONArray();

        ByteBuffer byteBuffer = ByteBuffer.wrap(payloadBytes);
        // Read the values one at a time.
        // | valueId uint16 | type uint16 | valueLength uint8 | value [] |
        while (byteBuffer.remaining() >= 5) {
            int valueIdShort = byteBuffer.getShort();
            int type = byteBuffer.getShort();

            int valueLength = byteBuffer.get() & 0xff;

            if (byteBuffer.remaining() < valueLength) {
                logger.trace("Invalid payload: valueLength exceeds remaining bytes");
                break;
            }

            byte[] value = new byte[valueLength];
            byteBuffer.get(value);

            logger.debug("------------------------------------------------");
            logger.debug("valueIdShort: " + valueIdShort);
            logger.debug("type: " + HexUtil.toHexString(BitUtils.shortToBytes(type)));
            logger.debug("valueLength: " + valueLength);

            String valueId = this.valueNamesById.get(valueIdShort);

            logger.debug("valueId: " + valueId);

            if (valueId == null) {
                String err = "No valueId in configuration for short value " + valueIdShort;
                logger.trace(err);
                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(err));
                continue;
            }

            JSONObject valueConfig = getValueConfig(valueId);

            if (valueConfig == null) {
                String err = "Missing device in devices.json file containing ValueId " + valueId;
                logger.trace(err);
                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(err));
                continue;
            }

            JSONObject valueOut = new JSONObject();
            valueOut.put("device", valueId);

            String valueType = valueConfig.getString("type").toLowerCase();

            switch (valueType) {
                case "string": {
                    valueOut.put("status", new String(value));
                    values.put(valueOut);
                    logger.debug("value (string): " + valueOut.get("status"));
                    break;
                }
                case "categorical": {
                    JSONArray categories = valueConfig.getJSONArray("categories");
                    if (value.length < 1) {
                        logger.trace("Invalid categorical value for valueId " + valueId + ": value is empty");
                        break;
                    }
                    // The first value byte, read signed, is the category index. For example, 01
                    // with categories off and on gives status on, mirroring encodeSetValueRequest.
                    int valueAsByte = (int) value[0];
                    logger.debug("value as byte: " + valueAsByte + ", categories: " + categories);
                    for (int i = 0; i < categories.length(); i++) {
                        if (valueAsByte == i) {
                            JSONObject category = categories.getJSONObject(i);
                            String categoryString = category.getString("id");
                            logger.debug("adding status to json: " + categoryString);
                            valueOut.put("status", categoryString);
                            values.put(valueOut);
                            break;
                        }
                    }
                    logger.debug("value (categorical): " + valueOut.get("status"));
                    break;
                }
                case "float": {
                    int numBytes = 2;

                    if (valueConfig.has("bytes")) {
                        numBytes = ((Integer) valueConfig.get("bytes")).intValue();
                    }

                    if (numBytes < 0 || value.length < numBytes) {
                        logger.trace("Invalid float value for valueId " + valueId + ": expected " + numBytes + " bytes, got " + value.length);
                        break;
                    }

                    // Bytes beyond the configured width are dropped, and the first numBytes are
                    // joined big-endian into a whole number. For example, 01 F4 gives 500, which
                    // FLOAT_16_100 turns into 5.0.
                    int numStatusBytes = 0;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    for (int i = 0; i < numBytes; i++) {
                        bos.write(value[i]);
                    }
                    value = bos.toByteArray();
                    for (int v : value) {
                        numStatusBytes = (numStatusBytes << 8) | (v & 0xFF);
                    }

                    double floatFinal = numStatusBytes;

                    // Needs constructMachConfiguration2 to have recorded this value's config type;
                    // without it, the value is left out of the result. Type names not listed below
                    // keep the raw whole number.
                    if (!valueConfigTypes.containsKey(valueId)) {
                        logger.trace("valueIdConfigType doesnt contain valueId " + valueId);
                        break;
                    }

                    String configType = valueConfigTypes.get(valueId).toUpperCase();
                    switch (configType) {
                        case "FLOAT_16_100_DEFAULT_640_WRITABLE":
                        case "FLOAT_16_100_DEFAULT_100_WRITABLE":
                        case "FLOAT_16_100":
                            floatFinal = floatFinal / 100;
                            break;
                        case "FLOAT_16_1000":
                            floatFinal = floatFinal / 1000;
                            break;
                        case "FLOAT_16_10":
                            floatFinal = floatFinal / 10;
                            break;
                        case "FLOAT_24_10000000":
                        case "FLOAT_32_10000000":
                            floatFinal = floatFinal / 10000000;
                            break;

                    }

                    valueOut.put("status", floatFinal);
                    values.put(valueOut);
                    logger.debug("value (float): " + valueOut.get("status"));
                    break;
                }
                case "integer": {
                    int valueResult = HexUtil.bytesToInt(value);
                    // With offState set in the config, a raw 0 is reported as Long.MIN_VALUE, the
                    // counterpart of the zero byte encodeSetValueRequest sends for its sentinel.
                    if (valueConfig.has("offState") && valueConfig.getBoolean("offState") && valueResult == 0) {
                        valueOut.put("status", Long.MIN_VALUE);
                    } else {
                        valueOut.put("status", valueResult);
                    }
                    values.put(valueOut);
                    logger.debug("value (integer): " + valueOut.get("status"));
                    break;
                }
                default:
                    logger.trace("Received error type for valueId " + valueId + "! Type: " + type);
                    break;
            }
        }

        JSONObject parsed = new JSONObject();
        parsed.put("type", "values");
        parsed.put("values", values);

        return parsed;
    }

    /**
     * Reads only the first byte: successes is a one-element array, true when that byte is 1. An
     * empty payload throws.
     */
    @SneakyThrows
    public JSONObject parseSuccesses(byte[] payload) {
        if (payload.length < 1) {
            throw new IllegalStateException("Incorrect response, should be at least 1 byte!");
        }

        JSONArray successes = new JSONArray();
        successes.put(payload[0] == 1);

        JSONObject json = new JSONObject();
        json.put("successes", successes);

        return json;
    }

    /**
     * Builds the value configuration for the given devices. For each device whose driver appears
     * in the config section, every value name in that driver's table gets a copy of its type
     * settings plus id, type and configType fields. When several drivers supply one value,
     * valueDriverPriorities decides which copy is kept; otherwise the first driver in device order
     * wins. The result holds machId, upper-cased releaseType, values and the drivers as devices,
     * and valueConfigTypes is updated as a side effect.
     */
    @SneakyThrows
    public JSONObject constructMachConfiguration2(String machId, String releaseType, JSONObject devices) {

        logger.debug("constructMachConfiguration() called for machId {}, release type: {}", machId, releaseType);

        String machineId = machId;
        JSONObject out = new JSONObject();
        out.put("machId", machineId);
        out.put("releaseType", releaseType.toUpperCase());

        JSONObject confDrivers = this.driverConfigs;
        JSONObject confTypes = this.typeConfigs;
        JSONArray devs = (JSONArray) devices.get("devices");

        JSONArray outConfigValuesArray = new JSONArray();
        JSONArray outConfigDevicesArray = new JSONArray();
        HashMap<String, ArrayList<Pair<String, JSONObject>>> valueIdPairs = new HashMap<>();

        for (int i = 0; i < devs.length(); i++) {
            JSONObject dev = (JSONObject) devs.get(i);
            String driverid = (String) dev.get("driver");
            String deviceId = (String) dev.get("id");
            // The driver name is listed even when the driver is unsupported and contributes no
            // values.
            outConfigDevicesArray.put(driverid);
            logger.traceArgs("constructMachConfiguration() deviceId: {}, driverid: {}", deviceId, driverid);

            if (!confDrivers.has(driverid)) { // validate driver id
                String err = "driverId " + driverid + " not supported in HW-LTE1 drivers version " + this.version;
                logger.trace(err);
                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(err));
            } else {
                JSONObject confDriverConfig = confDrivers.getJSONObject(driverid); // driver config
                Iterator<String> driverConfigKeys = confDriverConfig.keys();

                while (driverConfigKeys.hasNext()) {
                    String currentKey = driverConfigKeys.next();
                    String headerValue = ((String) confDriverConfig.get(currentKey)); // returns type
                    JSONObject typeJson = confTypes.getJSONObject(headerValue);
                    // The type settings are copied through a string round trip, so the puts below
                    // change only this value's object and not the shared typeConfigs entry or
                    // copies made for other drivers.
                    JSONObject value = new JSONObject(typeJson.toString());

                    String type;

                    // The JSON type is picked by the first substring found in the type name,
                    // checked in this order; FLOAT_16_100 gives float. A name matching none gets
                    // an empty type, which neither encodeSetValueRequest nor parseValues decodes.
                    if (headerValue.contains("INTEGER")) {
                        type = "integer";
                    } else if (headerValue.contains("FLOAT")) {
                        type = "float";
                    } else if (headerValue.contains("STRING")) {
                        type = "string";
                    } else if (headerValue.contains("CATEGORICAL")) {
                        type = "categorical";
                        // Categories are stored as plain strings in the type settings but
                        // rewritten as objects with an id, the form that encodeSetValueRequest and
                        // parseValues read.
                        JSONArray categoryArray = new JSONArray();
                        JSONArray localCategories = value.getJSONArray("categories");
                        for (int i1 = 0; i1 < localCategories.length(); i1++) {
                            String catId = (String) localCategories.get(i1);
                            JSONObject category = new JSONObject();
                            category.put("id", catId);
                            categoryArray.put(category);
                        }
                        value.put("categories", categoryArray);
                    } else {
                        type = "";
                    }

                    value.put("id", currentKey);
                    value.put("type", type);

                    value.put("configType", headerValue);

                    // Pairs are grouped per value name in device order, so index 0 holds the first
                    // device's driver.
                    if (valueIdPairs.containsKey(currentKey)) {
                        ArrayList<Pair<String, JSONObject>> pairList = valueIdPairs.get(currentKey);

                        if (pairList == null) {
                            pairList = new ArrayList<>();
                        }

                        pairList.add(new Pair<>(driverid, value));
                        valueIdPairs.put(currentKey, pairList);
                    } else {
                        ArrayList<Pair<String, JSONObject>> pairList = new ArrayList<>();
                        pairList.add(new Pair<>(driverid, value));
                        valueIdPairs.put(currentKey, pairList);
                    }
                }
            }
        }

        // create array of values from valueIdPairs list
        // it is possible that there will be valueId that is present several times with different driverIds (types)
        Set<String> valueIdPairKeys = valueIdPairs.keySet();
        // HashMap key order is not defined, so the order of the values array is not tied to device
        // order.
        for (String currentKey : valueIdPairKeys) {

            ArrayList<Pair<String, JSONObject>> pairList = valueIdPairs.get(currentKey);

            if (pairList == null) {
                logger.warn("Error iterating over valueIdPairs: entry for key {} is null!", currentKey);
                continue;
            }

            // useFirst stays true unless a prioritized driver's copy is written, so each value
            // name is output exactly once.
            boolean useFirst = true;

            // enters only if there are several driverIds for one valueId
            if (pairList.size() > 1) {
                // check prioritized list of driver ids for current value
                if (priorityValueIds.contains(currentKey)) {
                    ArrayList<String> driverIds = new ArrayList<>();
                    for (int i = 0; i < pairList.size(); i++) {
                        driverIds.add(pairList.get(i).getFirst());
                    }
                    JSONArray idPriorities = valueDriverPriorities.getJSONArray(currentKey);
                    String firstDriverId = null;

                    // The first driver in the priority list that also supplied this value wins;
                    // priorities B then A with suppliers A and B picks B.
                    for (int i = 0; i < idPriorities.length(); i++) {
                        String driverIdFromPriorities = idPriorities.getString(i);

                        if (driverIds.contains(driverIdFromPriorities)) {
                            firstDriverId = driverIdFromPriorities;
                            break;
                        }
                    }

                    // If no listed driver supplied the value, the first pair is used instead.
                    if (firstDriverId != null) {
                        Pair<String, JSONObject> firstPair = null;
                        for (int i = 0; i < pairList.size(); i++) {
                            Pair<String, JSONObject> pair = pairList.get(i);
                            if (pair.getFirst().equals(firstDriverId)) {
                                firstPair = pair;
                                break;
                            }
                        }

                        if (firstPair != null) {
                            logger.debug("Using prioritized driverId {} for valueId {}", firstPair.getFirst(), currentKey);
                            JSONObject valueObject = new JSONObject();
                            valueObject.put("id", currentKey);
                            valueObject.put("config", firstPair.getSecond());
                            outConfigValuesArray.put(valueObject);
                            // The chosen copy's configType is what parseValues later uses to scale
                            // float readings.
                            valueConfigTypes.put(currentKey, firstPair.getSecond().getString("configType"));
                            useFirst = false;
                        } else {
                            logger.warn("Error extracting pair for firstDriverId {}. Will use first ValueId entered.", firstDriverId);
                        }
                    } else {
                        logger.warn("Missing prioritization value (driverId) for {}! None of the driverIds {} present. Will use first ValueId entered.", currentKey, driverIds);
                    }
                } else {
                    logger.debug("No entry for prioritization of ValueId {}! Will use first ValueId entered.", currentKey);
                }
            }

            if (useFirst) {
                Pair<String, JSONObject> firstPair = pairList.get(0);
                JSONObject firstValueObject = new JSONObject();
                firstValueObject.put("id", currentKey);
                firstValueObject.put("config", firstPair.getSecond());
                outConfigValuesArray.put(firstValueObject);

                valueConfigTypes.put(currentKey, firstPair.getSecond().getString("configType"));
            }
        }

        out.put("values", outConfigValuesArray);
        out.put("devices", outConfigDevicesArray);

        logger.debug("constructMachConfiguration() result: {}", out);
        return out;
    }
}
