/*
 * Names the response codes by byte value; nameOf returns the constant's name for a code, or null
 * when none matches.
 */
package app.codec;

public enum ResponseCode {

    OK((byte) 0x00),
    INCORRECT_MESSAGE_LENGTH((byte) 0x01),
    INVALID_APP_COMMAND((byte) 0x02),
    INCORRECT_CRC((byte) 0x03),
    MISSING_ENCODED_L2_MESSAGE((byte) 0x04),
    ERROR_DECODING_L2_MESSAGE((byte) 0x05),
    MISSING_SHARED_SECRET((byte) 0x06),
    HMAC_SIGNATURE_MISMATCH((byte) 0x07),
    MEMORY_ALLOCATION_ERROR((byte) 0x08),
    /**
     * As a signed Java byte, 0xFF is -1, the same value that StatusCode.GENERAL_ERROR uses.
     */
    GENERAL_ERROR((byte) 0xFF),
    ;

    public final byte code;

    ResponseCode(byte code) {
        this.code = code;
    }

    public static String nameOf(byte code) {
        for (ResponseCode responseCode : values()) {
            if (responseCode.code == code) {
                return responseCode.name();
            }
        }
        return null;
    }
}
