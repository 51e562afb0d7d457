/*
 * A Command typed by SensorNameListResponse that carries a list of names.
 */
package app.messages2;

import app.message.Command;

import java.util.List;

import messages.SensorNameListResponse;

public class ListNamesRequest extends Command<SensorNameListResponse> {
    /**
     * Assigned only in the constructor; the getter hands back the same list the caller passed in.
     */
    private List<String> names;

    public ListNamesRequest(List<String> names) {
        this.names = names;
    }

    public List<String> getNames() {
        return names;
    }
}
