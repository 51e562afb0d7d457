/*
 * Builds the two 1-Wire queries for one port. The constructor picks the command: without an
 * address it lists the connected sensors, with an address it reads that sensor. Both are INFO with
 * the default timeout.
 */
package app.protocol;

import app.device4.BusType;
import device.dlp.Command;

/**
 * Asks a 1-Wire port for its connected sensors, or one sensor (by address) for its value.
 */
public class OneWireRequest extends Request {

    private final BusType port;
    private final Command command;
    private final byte[] payload;

    public OneWireRequest(BusType port) {
        super(Component.ONE_WIRE, Kind.INFO, null);
        this.port = port;
        this.command = Command.GET_ONE_WIRE_CONNECTED_SENSORS;
        // Listing sensors sends no payload, so this is empty rather than null.
        this.payload = new byte[0];
    }

    public OneWireRequest(BusType port, byte[] address) {
        super(Component.ONE_WIRE, Kind.INFO, null);
        this.port = port;
        this.command = Command.GET_ONE_WIRE_SENSOR_VALUE;
        // The address array is stored as passed and sent as the payload.
        this.payload = address;
    }

    public Command getCommand() {
        return command;
    }

    public byte[] getPayload() {
        return payload;
    }

    public BusType getGroup() {
        return port;
    }
}
