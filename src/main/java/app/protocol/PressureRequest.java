/*
 * A fixed pressure read: INFO with the default timeout, the GET_PRESSURE_VALUE command and zero
 * flags, sent to the MISCELLANEOUS group.
 */
package app.protocol;

import app.device4.BusType;
import device.dlp.Command;

/**
 * Reads the board's pressure sensor.
 */
public class PressureRequest extends Request {

    public PressureRequest() {
        super(Component.PRESSURE, Kind.INFO, null);
    }

    public Command getCommand() {
        return Command.GET_PRESSURE_VALUE;
    }

    public byte getFlags() {
        return 0;
    }

    public BusType getGroup() {
        return BusType.MISCELLANEOUS;
    }
}
