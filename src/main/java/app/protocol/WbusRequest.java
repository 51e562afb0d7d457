/*
 * Packs a W-Bus message into one payload that is sent with the WBUS_REQUEST command. It is always
 * INFO with the caller's timeout, so the board's answer completes it.
 */
package app.protocol;

import device.dlp.Command;

/**
 * A raw W-Bus message (address, command, parameters) that the board puts on its W-Bus and whose
 * answer it returns.
 */
public class WbusRequest extends Request {

    private final byte[] payload;

    public WbusRequest(byte address, byte command, long timeout) {
        this(address, command, new byte[0], timeout);
    }

    public WbusRequest(byte address, byte command, byte[] params, long timeout) {
        super(Component.WBUS, Kind.INFO, timeout);
        // Two header bytes precede the parameters. For example, address 1, command 2 and params
        // {3, 4} give the payload {1, 2, 3, 4}.
        payload = new byte[params.length + 2];
        payload[0] = address;
        payload[1] = command;
        // The parameters are copied, so later changes to the caller's array do not reach the
        // payload.
        System.arraycopy(params, 0, payload, 2, params.length);
    }

    public Command getCommand() {
        return Command.WBUS_REQUEST;
    }

    /**
     * Address, command, then the parameters.
     */
    public byte[] getPayload() {
        return payload;
    }
}
