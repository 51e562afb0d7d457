/*
 * Response holding a list of values and a list of timestamps, each exposed by its own getter.
 */
package messages;

import java.util.List;

import app.message.Command;
import app.message.Response;

import value.Value;

public class HistoryResponse extends Response {
    private List<Value<?>> items;
    private List<Long> timestamps;

    public List<Long> getTimestamps() {
        return this.timestamps;
    }

    public List<Value<?>> getItems() {
        return this.items;
    }

    /**
     * Passes a null command and assigns neither list, so both getters return null on an object
     * built here.
     */
    protected HistoryResponse() {
        super((Command)null);
    }
}
