/*
 * Fixed request with no payload: component ACCELEROMETER, kind INFO, command
 * GET_ACCELEROMETER_VALUE, flags 0 and the MISCELLANEOUS bus group, the same for every instance.
 */
package app.protocol;

import app.device4.BusType;
import device.dlp.Command;

/**
 * Reads the board's accelerometer.
 */
public class AccelerometerRequest extends Request {

    public AccelerometerRequest() {
        super(Component.ACCELEROMETER, Kind.INFO, null);
    }

    public Command getCommand() {
        return Command.GET_ACCELEROMETER_VALUE;
    }

    public byte getFlags() {
        return 0;
    }

    public BusType getGroup() {
        return BusType.MISCELLANEOUS;
    }
}
