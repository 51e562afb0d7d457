/*
 * A DLP command for the board's system module. It is always INFO with the caller's timeout and is
 * sent to the MISCELLANEOUS group. The two-argument form sends no parameters.
 */
package app.protocol;

import app.device4.BusType;
import device.dlp.Command;

/**
 * A command for the board itself, sent over DLP to its system module.
 */
public class SystemCommand extends Request {

    private final Command command;
    private final byte[] payload;

    public SystemCommand(Command command, long timeout) {
        // Parameters default to an empty array, so getPayload never returns null for this form.
        this(command, new byte[0], timeout);
    }

    public SystemCommand(Command command, byte[] params, long timeout) {
        super(Component.SYSTEM, Kind.INFO, timeout);
        this.command = command;
        this.payload = params;
    }

    public Command getCommand() {
        return command;
    }

    public byte[] getPayload() {
        return payload;
    }

    public BusType getGroup() {
        return BusType.MISCELLANEOUS;
    }
}
