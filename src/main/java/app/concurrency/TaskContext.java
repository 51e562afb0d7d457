package app.concurrency;

/**
 * Provides an method to handle errors and one to provide the target threads' ID for {@link ThreadBoundTask}.
 *
 * See {@link ThreadBoundTask}'s description for details.
 */
public interface TaskContext {
    /**
     * Receives every error from a task, its thread check and its error handler.
     */
    void handleError(Throwable e);
    /**
     * Compared with Thread.currentThread().getId() before each task runs.
     */
    long getThreadId();
}
