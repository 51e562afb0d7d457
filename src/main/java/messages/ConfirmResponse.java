/*
 * Response answering a SelectRequest with one confirmed flag fixed at construction and read
 * through getConfirmed.
 */
package messages;

import app.message.Response;

import app.messages2.SelectRequest;

public class ConfirmResponse extends Response {
    private final boolean confirmed;

    public boolean getConfirmed() {
        return this.confirmed;
    }

    public ConfirmResponse(SelectRequest command, boolean confirmed) {
        super(command);
        this.confirmed = confirmed;
    }
}
