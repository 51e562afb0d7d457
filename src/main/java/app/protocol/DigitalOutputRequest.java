/*
 * Describes one digital-output operation for the board. The read command is sent as an INFO
 * request and every other command as CONTROL. The flags and reserved bytes pass through unchanged
 * for the encoder to read back.
 */
package app.protocol;

import app.device4.BusType;
import device.dlp.Command;

/**
 * Sets or reads the board's digital outputs.
 */
public class DigitalOutputRequest extends Request {

    private final Command command;
    private final byte flags;
    private final byte reserved;

    public DigitalOutputRequest(Command command, byte flags, byte reserved) {
        // Only GET_DIGITAL_OUTPUT_VALUE makes this INFO, so isValid is true only for the read. No
        // timeout is given, so the communicator's default applies.
        super(Component.DIGITAL_OUTPUT, command == Command.GET_DIGITAL_OUTPUT_VALUE ? Kind.INFO : Kind.CONTROL, null);
        this.command = command;
        this.flags = flags;
        this.reserved = reserved;
    }

    public Command getCommand() {
        return command;
    }

    public byte getFlags() {
        return flags;
    }

    public byte getReserved() {
        return reserved;
    }

    public BusType getGroup() {
        return BusType.DIGITAL_OUTPUT;
    }
}
