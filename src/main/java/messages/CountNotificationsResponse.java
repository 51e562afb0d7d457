/*
 * Response answering a RefreshRequest with a count; toString prints it, so a count of 3 gives
 * CountNotificationsResponse{count=3}.
 */
package messages;

import app.message.Response;

import app.messages2.RefreshRequest;

public class CountNotificationsResponse extends Response {
    private int count;

    public int getCount() {
        return this.count;
    }

    @Override
    public String toString() {
        return "CountNotificationsResponse{count=" + this.count + "}";
    }

    public CountNotificationsResponse(RefreshRequest request, int count) {
        super(request);
        this.count = count;
    }
}
