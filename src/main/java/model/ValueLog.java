/*
 * A plain holder for one logged value change: final timestamp, controller id, key and value text,
 * plus a public id that defaults to 0.
 */
package model;

/**
 * Row of value_logs: one value change of a controller, queued until the upload succeeds. The key
 * is stored in the value_id column. id is 0 until the row has been read back from the table.
 */
public class ValueLog {
    public long id;
    private final long timestamp;
    private final String machId;
    private final String key;
    /**
     * The value is held as text, whatever its type on the controller.
     */
    private final String value;

    public ValueLog(long timestamp, String machId, String key, String value) {
        this.timestamp = timestamp;
        this.machId = machId;
        this.key = key;
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getMachId() {
        return machId;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
