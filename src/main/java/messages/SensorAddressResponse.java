/*
 * Response pairing a command with one address string fixed at construction.
 */
package messages;

import app.message.Command;
import app.message.Response;

public class SensorAddressResponse extends Response {
    private final String address;

    public SensorAddressResponse(Command command, String address) {
        super(command);
        this.address = address;
    }
}
