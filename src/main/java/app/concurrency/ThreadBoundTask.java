package app.concurrency;

import app.callback2.Callback;

import com.misarex.lib.misc.utils.misc.exceptions.InvalidEventQueueException;

/**
 * Runs a task only on the thread whose ID the {@link TaskContext} provides.
 *
 * <p>Errors thrown by the task are passed to the {@link TaskContext} and, if one is given, to the error
 * handler callback.</p>
 */
public class ThreadBoundTask implements Runnable {

    private Runnable task;
    private TaskContext context;
    private Callback<?> errorHandler;

    public ThreadBoundTask(Runnable task, TaskContext context) {
        this(task, context, null);
    }

    public ThreadBoundTask(Runnable task, TaskContext context, Callback<?> errorHandler) {
        this.task = task;
        this.context = context;
        this.errorHandler = errorHandler;
    }

    /**
     * Reports to the context first, then to the optional handler; an error thrown by the handler
     * also goes to the context. If reporting itself throws, the failure is printed, so nothing
     * escapes run().
     */
    private void handleError(Throwable e) {
        try {
            context.handleError(e);
            if (errorHandler != null) {
                try {
                    errorHandler.onError(e);
                } catch (Throwable ex) {
                    context.handleError(ex);
                }
            }
        } catch (Throwable ex) {
            System.out.println("DANGER: Unexpected exception when handling error in MachTask! Investigate " +
                    "immediately!");
            ex.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {

            // Checked before the task runs, so a task on the wrong thread never executes and the
            // mismatch is reported like any task error.
            if (Thread.currentThread().getId() != context.getThreadId())
                throw new InvalidEventQueueException("Task executed on thread '" + Thread.currentThread()
                        .getId() + "' instead of '" + context.getThreadId() + "'! Are components " +
                        "correctly linked?");

            task.run();

        } catch (Throwable e) {
            handleError(e);
        }
    }
}
