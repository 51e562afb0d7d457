/*
 * Response answering a SetActiveRequest with a SyncResult that is fixed at construction and
 * returned by getReading.
 */
package messages;

import app.devicestore.SyncResult;
import app.message.Response;

import app.messages2.SetActiveRequest;

public class ReadingResponse extends Response {
    private final SyncResult reading;

    public SyncResult getReading() {
        return this.reading;
    }

    public ReadingResponse(SetActiveRequest request, SyncResult reading) {
        super(request);
        this.reading = reading;
    }
}
