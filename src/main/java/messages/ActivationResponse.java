/*
 * Response answering a FetchNamesRequest with one active flag fixed at construction and read
 * through getActive.
 */
package messages;

import app.message.Response;

import app.messages2.FetchNamesRequest;

public class ActivationResponse extends Response {
    private final boolean active;

    public boolean getActive() {
        return this.active;
    }

    public ActivationResponse(FetchNamesRequest command, boolean active) {
        super(command);
        this.active = active;
    }
}
