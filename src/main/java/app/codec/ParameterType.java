/*
 * Assigns one-byte codes to parameter types; there is no reverse lookup.
 */
package app.codec;

public enum ParameterType {
    NOTIFICATION_TYPE((byte) 0x01),
    PARAMETER_TYPE_STRING((byte) 0x02);

    public final byte code;

    ParameterType(byte code){
        this.code = code;
    }
}
