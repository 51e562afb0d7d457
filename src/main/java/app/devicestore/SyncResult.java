package app.devicestore;

/**
 * Immutable pair of the stored row's id, kept under the name timestamp, and a completeness flag
 * for one fetch.
 */
public class SyncResult {
    private final long timestamp;
    private final boolean complete;

    public SyncResult(long timestamp, boolean complete) {
        this.timestamp = timestamp;
        this.complete = complete;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isComplete() {
        return complete;
    }
}
