/*
 * Response exposing a status flag; the no-argument constructor passes a null command and leaves
 * the flag false.
 */
package messages;

import app.message.Command;
import app.message.Response;

public class StatusResponse extends Response {
    private boolean status;

    public boolean getStatus() {
        return this.status;
    }

    protected StatusResponse() {
        super((Command)null);
    }
}
