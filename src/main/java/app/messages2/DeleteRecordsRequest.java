/*
 * A Command typed by SensorConfigResponse that carries a list of record ids.
 */
package app.messages2;

import app.message.Command;

import java.util.List;

import messages.SensorConfigResponse;

public class DeleteRecordsRequest extends Command<SensorConfigResponse> {
    private final List<Long> ids;

    public DeleteRecordsRequest(List<Long> ids) {
        this.ids = ids;
    }

    /**
     * Returns the same list the caller passed in, so later changes to that list show through here.
     */
    public List<Long> getIds() {
        return ids;
    }
}
