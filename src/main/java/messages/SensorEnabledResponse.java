/*
 * Response pairing a command with one enabled flag fixed at construction.
 */
package messages;

import app.message.Command;
import app.message.Response;

public class SensorEnabledResponse extends Response {
    private final boolean enabled;

    public SensorEnabledResponse(Command command, boolean enabled) {
        super(command);
        this.enabled = enabled;
    }
}
