/*
 * Lists the bus types with their one-byte codes; a static map built when the enum loads turns a
 * code back into its type.
 */
package app.codec;

import java.util.HashMap;
import java.util.Map;

public enum BusType {
    LIN1((byte) 0x01),
    LIN2((byte) 0x02),
    WBUS((byte) 0x03),
    CAN((byte) 0x04);

    private static final Map<Byte, BusType> BY_CODE = new HashMap<>();

    static {
        for (BusType busType : values()) {
            BY_CODE.put(busType.code, busType);
        }
    }

    public final byte code;

    BusType(byte code) {
        this.code = code;
    }

    /**
     * Returns null for a code that has no type.
     */
    public static BusType fromCode(byte code) {
        return BY_CODE.get(code);
    }
}
