/*
 * Enumerates the message types with one-byte codes; fromCode scans the constants and returns null
 * for an unknown code.
 */
package app.codec;

public enum MessageType {

    DEVICE_ERROR((byte) 0x01),
    DEVICE_RESPONSE((byte) 0x02),
    SYSTEM_ERROR((byte) 0x03),
    POWER_MODE((byte) 0x04),;

    public final byte code;

    MessageType(byte code) {
        this.code = code;
    }

    public static MessageType fromCode(byte code) {
        for (MessageType messageType : values()) {
            if (messageType.code == code) {
                return messageType;
            }
        }
        return null;
    }
}
