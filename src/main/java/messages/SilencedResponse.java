/*
 * Response answering a TimestampedRequest with one silenced flag fixed at construction and read
 * through getSilenced.
 */
package messages;

import app.message.Response;

import app.messages2.TimestampedRequest;

public class SilencedResponse extends Response {
    private final boolean silenced;

    public boolean getSilenced() {
        return this.silenced;
    }

    public SilencedResponse(TimestampedRequest command, boolean silenced) {
        super(command);
        this.silenced = silenced;
    }
}
