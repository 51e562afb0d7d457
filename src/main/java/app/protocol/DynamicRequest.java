/*
 * A fixed analog-input read: always INFO with the default timeout and the GET_ANALOG_INPUT_VALUE
 * command, sent to the MISCELLANEOUS group with the caller's flags.
 */
package app.protocol;

import app.device4.BusType;
import device.dlp.Command;

/**
 * Reads the board's analog inputs.
 */
public class DynamicRequest extends Request {

    private final byte flags;

    public DynamicRequest(byte flags) {
        super(Component.ANALOG_INPUT, Kind.INFO, null);
        this.flags = flags;
    }

    public Command getCommand() {
        return Command.GET_ANALOG_INPUT_VALUE;
    }

    public byte getFlags() {
        return flags;
    }

    public BusType getGroup() {
        return BusType.MISCELLANEOUS;
    }
}
