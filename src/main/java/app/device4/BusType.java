/*
 * Maps bus kinds to the one-byte interface codes sent with device frames, and converts between the
 * numeric "lin" configuration entry and the three LIN buses.
 */
package app.device4;

import config.ConfigMap;

public enum BusType {
    LIN_1((byte) 0x00),
    LIN_2((byte) 0x01),
    LIN_3((byte) 0x02),
    MISCELLANEOUS((byte) 0x03),
    DIGITAL_OUTPUT((byte) 0x05),
    BLUETOOTH_LOW_ENERGY((byte) 0x06),
    ONE_WIRE_1((byte) 0x07),
    ONE_WIRE_2((byte) 0x08),
    WBUS((byte) 0x09);

    private final byte code;

    private BusType(byte code) {
        this.code = code;
    }

    /**
     * Only a numeric "lin" entry of 1, 2 or 3 selects a LIN bus; a missing or non-numeric entry,
     * or another number such as 4, keeps defaultValue. Number.intValue truncates, so 2.7 selects
     * LIN_2.
     */
    public static BusType fromConfig(ConfigMap config, BusType defaultValue) {
        BusType output = defaultValue;
        if(config.containsKey("lin") && config.get("lin") instanceof Number) {
            final int code = ((Number)config.get("lin")).intValue();
            switch (code) {
                case 1:
                    output = LIN_1;
                    break;
                case 2:
                    output = LIN_2;
                    break;
                case 3:
                    output = LIN_3;
                    break;
            }
        }
        return output;
    }

    public static Number toNumber(BusType biType) {
        switch (biType) {
            case LIN_1: return 1;
            case LIN_2: return 2;
            case LIN_3: return 3;
        }
        return 1;
    }

    public byte getCode() {
        return this.code;
    }
}
