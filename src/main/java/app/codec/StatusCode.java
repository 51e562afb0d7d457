/*
 * Names status codes by byte value, with nameOf returning a constant's name or null. Its numbering
 * differs from ResponseCode after 0x02: for example, INCORRECT_CRC is 0x04 here but 0x03 there.
 */
package app.codec;

public enum StatusCode {
    OK((byte) 0x00),
    INCORRECT_MESSAGE_LENGTH((byte) 0x01),
    INVALID_APP_COMMAND((byte) 0x02),
    PAYLOAD_NOT_MATCHING_SPECIFIED_APP_COMMAND((byte) 0x03),
    INCORRECT_CRC((byte) 0x04),
    ERROR_DECODING_MESSAGE_USING_STORED_SECRET((byte) 0x05),
    MEMORY_ERROR((byte) 0x06),
    NOT_IMPLEMENTED((byte) 0x07),
    GENERAL_ERROR((byte) -1);

    public final byte code;

    StatusCode(byte code) {
        this.code = code;
    }

    public static String nameOf(byte code) {
        for (StatusCode statusCode : values()) {
            if (statusCode.code == code) {
                return statusCode.name();
            }
        }
        return null;
    }
}
