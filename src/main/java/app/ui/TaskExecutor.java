/*
 * Hands each body to a BoundedExecutor inside a wrapper that catches any Throwable, logs it with
 * this executor's name and passes it to callback.onError. onSuccess is never called from here, so
 * the callback hears only of failures.
 */
package app.ui;

import app.callback2.Callback;
import logging3.Logger2;
import logging3.LoggerFactory;
import task.scheduler.BoundedExecutor;

/**
 * Runs controller tasks on a BoundedExecutor; a task that throws reports the error to its
 * callback instead of losing it on the worker thread.
 */
public class TaskExecutor {

    private final String name;
    private final BoundedExecutor executor;
    private final Logger2 log;

    public TaskExecutor(String name, BoundedExecutor executor, LoggerFactory loggerFactory) {
        this.name = name;
        this.executor = executor;
        this.log = loggerFactory.getLogger(TaskExecutor.class);
    }

    public void execute(Runnable body, Callback callback) {
        executor.execute(() -> {
            try {
                // Errors are caught as well as exceptions, because the catch takes Throwable.
                body.run();
            } catch (Throwable t) {
                log.error("Task of " + name + " failed", t);
                callback.onError(t);
            }
        });
    }
}
