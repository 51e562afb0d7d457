/*
 * Maps each application command to the one-byte code that CommandFramer writes into a frame, and
 * turns a received code back into its command. fromCode scans every constant in declaration order
 * and returns null for a byte with no match, so callers must handle null.
 */
package app.codec;

public enum AppCommand {

    START_DEVICE_SCANNER((byte) 0x01),
    GET_DETECTED_DEVICES((byte) 0x02),
    CHECK_DEVICE_CONNECTED((byte) 0x03),
    GET_DETECTED_VALUEIDS((byte) 0x04),
    GET_ALL_DEVICE_VALUES((byte) 0x05),
    GET_DEVICE_VALUE_FOR_VALUEID((byte) 0x06),
    SET_DEVICE_VALUE_FOR_VALUEID((byte) 0x07),
    SET_DETECTED_DEVICES((byte) 0x08),
    SYSTEM_RESET((byte) 0x09),
    VALUE_CHANGE_EVENT((byte) 0x0B),
    COUNT_NOTIFICATIONS((byte) 0x0C),
    GET_NOTIFICATIONS((byte) 0x0D),
    DISMISS_NOTIFICATIONS((byte) 0x0E),
    NOTIFICATION_CHANGE_EVENT((byte) 0x0F),
    SEND_INFO_FRAME_TO_DEVICE((byte) 0x10),
    SEND_CONTROL_FRAME_TO_DEVICE((byte) 0x11),
    SET_CAN_FILTER((byte) 0x17),
    FACTORY_RESET((byte) 0x18),
    INTERNAL_RESET((byte) 0x19),
    EXECUTE_PING_AND_RETURN_RESPONSE((byte) 0x20),
    SEND_CUSTOM_AT_COMMAND_AND_RETURN_RESPONSE((byte) 0x21),
    DIRECT_READ_DATA_FROM_FLASH((byte) 0x30),
    DIRECT_WRITE_DATA_TO_FLASH((byte) 0x31),
    GET_SHARED_SECRET((byte) 0x32),
    GET_PRODUCTION_DATE((byte) 0x33),
    GET_HARDWARE_TYPE((byte) 0x34),
    GET_USE_CASE((byte) 0x35),
    SET_SHARED_SECRET((byte) 0x36),
    SET_PRODUCTION_DATE((byte) 0x37),
    SET_HARDWARE_TYPE((byte) 0x38),
    SET_USE_CASE((byte) 0x39),
    GET_PRODUCTION_TEST_RESULTS((byte) 0x3A),
    SET_PRODUCTION_TEST_RESULTS((byte) 0x3B),;

    /**
     * Wire value for the command. Codes are unique but not contiguous: for example, nothing uses
     * 0x0A or 0x12 through 0x16.
     */
    public final byte code;

    AppCommand(byte code) {
        this.code = code;
    }

    /**
     * Linear search over values(), which builds a new array on every call, so each lookup costs
     * one array copy.
     */
    public static AppCommand fromCode(byte code) {
        for (AppCommand appCommand : values()) {
            if (appCommand.code == code) {
                return appCommand;
            }
        }
        return null;
    }
}
