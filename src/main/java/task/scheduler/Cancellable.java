package task.scheduler;

/**
 * An operation which can be cancelled.
 */
public interface Cancellable {
    /**
     * Tries to cancel the operation.
     *
     * @return true if the cancellation request was processed successfully, false otherwise
     */
    boolean cancel();
}
