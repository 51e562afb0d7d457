/*
 * Maps each DLP command to the single ASCII byte sent for it, and derives the byte expected at the
 * head of its data reply.
 */
package device.dlp;

/**
 * DLP commands: the byte after '$' in a request, and the byte the board puts after '$' in its
 * data reply. Codes are printable letters so they never clash with the framing bytes; a reply
 * uses the lower-case letter of its request.
 */
public enum Command {
    WRITE_LIN('A'),
    READ_LIN('B'),
    GET_LIN_BAUD_RATE('C'),
    SET_LIN_BAUD_RATE('D'),
    SET_DIGITAL_OUTPUT_VALUE('F'),
    SET_DIGITAL_OUTPUT_VALUE_SINGLE('G'),
    GET_DIGITAL_OUTPUT_VALUE('H'),
    GET_ONE_WIRE_SENSOR_VALUE('I'),
    GET_ONE_WIRE_CONNECTED_SENSORS('J'),
    GET_ACCELEROMETER_VALUE('L'),
    GET_PRESSURE_VALUE('M'),
    GET_ANALOG_INPUT_VALUE('N'),
    WBUS_REQUEST('P'),
    WBUS_SET_VALUE('Q'),
    WBUS_READ_ERRORS('R'),
    WBUS_IS_CONNECTED('S'),
    WBUS_GET_STATUS_INFO('U');

    private final byte code;

    Command(char code) {
        // The char-to-byte cast keeps the low eight bits, which hold an ASCII letter whole.
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }

    public byte getResponseCode() {
        // Lower-cases the request letter, e.g. READ_LIN sends 'B' and expects 'b', and
        // WBUS_GET_STATUS_INFO sends 'U' and expects 'u'.
        return (byte) Character.toLowerCase((char) code);
    }
}
