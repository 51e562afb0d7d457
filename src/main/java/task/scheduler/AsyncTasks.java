package task.scheduler;

import app.callback2.Callback;
import com.misarex.lib.misc.utils.misc.exceptions.AsyncTimeoutException;
import com.misarex.lib.misc.utils.misc.exceptions.CompositeException;
import logging3.Logger2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import util.Pair;

/**
 * Collection of static utility methods and classes to work with concurrently run tasks
 */
public class AsyncTasks {

    /**
     * Every helper here expects a job to report through the listener once. A job that never
     * reports stalls SequentialQueue and LatestOnlyRunner for good, makes awaitAll time out and
     * leaves the collect methods without a callback.
     */
    public interface AsyncJob<Res> {
        void execute(Callback<Res> listener);
    }

    public interface ValueConsumer<T> {
        void accept(T value);
    }

    public interface Transformer<Arg, Result> {
        Result apply(Arg arg);
    }

    // == QUEUE EXECUTOR ==

    /**
     * Submits jobs for asynchronous execution.
     * Executes jobs sequentially in the order of submission.
     * Calls the callback set for the job in the same execution context as the job is executed on.
     * @param <T> the type returned by the jobs when executed
     */
    public static class SequentialQueue<T> {
        /**
         * Once set, enqueue drops new jobs without calling their callbacks; nothing resets it.
         */
        private boolean closed;
        private SequentialQueue<T>.QueueRunner running;
        private LinkedList<Pair<AsyncJob<T>, Callback<T>>> pending;
        private final Object lock = new Object();
        private Logger2 logger;

        public SequentialQueue(Logger2 logger) {
            this.logger = logger;
            pending = new LinkedList<>();
            running = null;
            closed = false;
        }

        /**
         * Called from a finished job's callback, on that job's thread. Clearing running first
         * leaves the queue idle when nothing is pending, so the next enqueue starts its job right
         * away.
         */
        private void runNext() {
            final Callback<T> callback;
            synchronized (lock) {
                running = null;
                if (pending.isEmpty()) {
                    return;
                }
                final Pair<AsyncJob<T>, Callback<T>> request = pending.removeFirst();
                running = new QueueRunner(request.getFirst());
                callback = request.getSecond();
            }
            // The job starts outside the lock so other threads can enqueue while it runs.
            running.execute(callback);
        }

        /**
         * Starts the head job only when nothing runs; otherwise the job waits for runNext.
         */
        private void startIfIdle() {
            final Callback<T> callback;
            synchronized (lock) {
                if (running != null) {
                    return;
                }
                if (pending.isEmpty()) {
                    return;
                }
                final Pair<AsyncJob<T>, Callback<T>> request = pending.removeFirst();
                running = new QueueRunner(request.getFirst());
                callback = request.getSecond();
            }
            running.execute(callback);
        }

        public void enqueue(AsyncJob<T> job, Callback<T> callback) {
            synchronized (lock) {
                if (closed) {
                    return;
                }
                pending.addLast(new Pair<>(job, callback));
            }
            startIfIdle();
        }

        /**
         * Drops waiting jobs without calling their callbacks. A running job is not stopped and its
         * callback still fires. Always returns true.
         */
        public boolean close() {
            synchronized (lock) {
                closed = true;
                pending.clear();
            }
            return true;
        }

        /**
         * Executes the wrapped job and, once it has finished, runs the next job in the queue.
         */
        private class QueueRunner implements AsyncJob<T> {
            private AsyncJob<T> task;

            public QueueRunner(AsyncJob<T> task) {
                this.task = task;
            }

            @Override
            public void execute(Callback<T> listener) {
                task.execute(new Callback<T>() {
                    @Override
                    public void onSuccess(T value) {
                        // Listener exceptions are logged and swallowed so runNext is still reached
                        // and the queue keeps moving.
                        try {
                            listener.onSuccess(value);
                        } catch (Throwable t) {
                            logger.error("Exception in SequentialQueue!", t);
                        }
                        runNext();
                    }

                    @Override
                    public void onError(Throwable t) {
                        try {
                            listener.onError(t);
                        } catch (Throwable t2) {
                            logger.error("Exception on SequentialQueue!", t2);
                        }
                        runNext();
                    }
                });
            }
        }
    }

    // == DELAYED EXECUTION ==

    /**
     * Executes an action after a delay. Also supports restarting the execution, so it is delayed
     * further.
     */
    public static class DelayedExecution {
        private Scheduler scheduler;
        private Cancellable handle;
        /**
         * -1 while idle. Each restart moves it to the current time without touching the scheduled
         * timer.
         */
        private long startTime;
        private long delayMs;
        private Runnable action;
        private Logger2 log;
        private final Object lock = new Object();

        public DelayedExecution(Runnable action, long delayMs, Scheduler scheduler, Logger2 log) {
            this.action = action;
            this.delayMs = delayMs;
            this.scheduler = scheduler;
            this.log = log;
            startTime = -1;
        }

        private void schedule(long remainingMs) {
            handle = scheduler.schedule(() -> runIfDue(remainingMs), remainingMs);
        }

        /**
         * A timer that fires early after a restart reschedules for the rest of the delay. Example:
         * delayMs 1000, restarts at t=0 and t=600. The timer fires at 1000 with elapsed 400 and
         * reschedules for 600; it fires again at 1600 with elapsed 1000 and runs the action.
         */
        private void runIfDue(long remainingMs) {
            final long now = System.currentTimeMillis();
            final long elapsed = now - startTime;

            if (elapsed >= remainingMs) {
                synchronized (lock) {
                    // Cleared before the action runs so a restart() from inside the action
                    // schedules a fresh run.
                    handle = null;
                    startTime = -1;
                }
                try {
                    action.run();
                } catch (Throwable t) {
                    log.error("Exception while executing task!", t);
                }
            } else {
                synchronized (lock) {
                    // handle is null when cancel() ran in the meantime, so the timer is not
                    // renewed.
                    if (handle != null) {
                        schedule(delayMs - elapsed);
                    }
                }
            }
        }

        /**
         * Cancels a running execution if it exists. Once cancelled the timer isn't going to restart
         * until {@link #restart()} is called.
         */
        public void cancel() {
            // Does not reset startTime; restart() sets it anyway.
            synchronized (lock) {
                if (handle != null) {
                    log.traceArgs("cancelling execute after delay");
                    handle.cancel();
                    handle = null;
                }
            }
        }

        /**
         * Restarts the running timer if it is running. Otherwise it starts it.
         */
        public void restart() {
            synchronized (lock) {
                startTime = System.currentTimeMillis();
                if (handle == null) {
                    schedule(delayMs);
                }
            }
        }
    }

    // == SERVICE EXECUTION ==

    /**
     * Runs one job at a time. While a job is running, only the most recently submitted job is kept
     * and run after it.
     */
    public static class LatestOnlyRunner<T> {
        private final Object lock = new Object();
        /**
         * null while idle; submit runs a job directly only then.
         */
        private AsyncJob<T> running = null;
        private AsyncJob<T> pending = null;
        /**
         * Each submit while busy overwrites the waiting job. The replaced job never runs and its
         * callback is never called.
         */
        private Callback<T> pendingCallback;

        private void runTask(AsyncJob<T> task, Callback<T> callback) {
            // A job may pass an exception thrown by onSuccess on to onError; the next job still
            // starts only once.
            final AtomicBoolean finished = new AtomicBoolean(false);
            task.execute(new Callback<T>() {
                @Override
                public void onSuccess(T value) {
                    try {
                        callback.onSuccess(value);
                    } finally {
                        if (!finished.getAndSet(true)) {
                            runPending();
                        }
                    }
                }

                @Override
                public void onError(Throwable t) {
                    try {
                        callback.onError(t);
                    } finally {
                        if (!finished.getAndSet(true)) {
                            runPending();
                        }
                    }
                }
            });
        }

        private void runPending() {
            final AsyncJob<T> task;
            final Callback<T> callback;
            synchronized (lock) {
                task = pending;
                // Becomes null when nothing was waiting, which marks the runner idle.
                running = task;
                callback = pendingCallback;
                pending = null;
                pendingCallback = null;
            }
            if (task != null) {
                runTask(task, callback);
            }
        }

        /**
         * The dropped job's callback is never called; the running job is unaffected.
         */
        public void clearPending() {
            synchronized (lock) {
                pending = null;
            }
        }

        public void submit(AsyncJob<T> task, Callback<T> callback) {
            synchronized (lock) {
                if (running != null) {
                    pending = task;
                    pendingCallback = callback;
                    return;
                }
                running = task;
            }
            runTask(task, callback);
        }

        /**
         * Only drops the waiting job; the running job completes and reports. Always returns true.
         */
        public boolean cancel() {
            clearPending();
            return true;
        }
    }

    // == ORDER-INDEPENDENT COLLECTION ==

    /**
     * Runs all tasks in parallel and waits up to 30 seconds for them to finish.
     * @param tasks the tasks to run
     * @param <Res> the result type of the tasks
     * @return the results in the order of the tasks
     * @throws AsyncTimeoutException if some tasks did not finish in time
     * @throws CompositeException if any of the tasks failed
     */
    public static <Res> List<Res> awaitAll(List<AsyncJob<Res>> tasks) {
        // Blocks the calling thread for up to 30 seconds. An empty list gives a zero latch and
        // returns an empty list at once.
        final int totalTasks = tasks.size();
        List<Res> result = new ArrayList<>(totalTasks);
        List<Throwable> callbackErrors = new ArrayList<>();
        for (int i = 0; i < totalTasks; i++) {
            // Pre-filled with nulls so results can be set by index in any completion order.
            result.add(null);
        }
        final Object lock = new Object();
        CountDownLatch latch = new CountDownLatch(totalTasks);
        boolean TIMEOUT_VALUE_NOT_YET_PROCESSED = false;
        boolean[] mcount = {TIMEOUT_VALUE_NOT_YET_PROCESSED};
        for (int i = 0; i < tasks.size(); i++) {
            int index = i;
            tasks.get(i).execute(new Callback<Res>() {
                @Override
                public void onSuccess(Res value) {
                    if (mcount[0]) {
                        return;
                    }
                    synchronized (lock) {
                        result.set(index, value);
                    }
                    latch.countDown();
                }

                @Override
                public void onError(Throwable t) {
                    synchronized (lock) {
                        callbackErrors.add(t);
                    }
                    // Failures count down too, so the latch reaches zero once every task has
                    // reported, whether it succeeded or failed.
                    latch.countDown();
                }
            });
        }
        try {
            latch.await(30_000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        long count = latch.getCount();
        if (count > 0) {
            // count is the number of tasks that had not reported. Example: 5 tasks with 3 reported
            // gives "2 tasks failed to finish!". The timeout is thrown even if errors were
            // collected.
            throw new AsyncTimeoutException(count + " tasks failed to finish!");
        }
        if (!callbackErrors.isEmpty()) {
            // Carries every failure, not only the first.
            throw new CompositeException(callbackErrors);
        }
        return result;
    }

    /**
     * Executes the input tasks in parallel, collects the return values in task order, and runs the
     * callback with them. The listener is called only once: on success when all tasks have
     * succeeded, or on error with the first error that was observed. An exception thrown by the
     * success handler is passed to the listener's onError.
     * @param tasks list of calls
     * @param listener success: list of results; error: the first error that was observed
     * @param <T>      return type of the called methods
     */
    public static <T> void collectAll(List<AsyncJob<T>> tasks, Callback<List<T>> listener) {
        // Reported synchronously, before collectAll returns.
        if (tasks.isEmpty()) {
            listener.onSuccess(new ArrayList<>());
            return;
        }
        final int totalCalls = tasks.size();
        final List<T> result = new ArrayList<>(totalCalls);
        // Pre-filled so each task writes its own slot regardless of completion order.
        for (int i = 0; i < totalCalls; i++) {
            result.add(null);
        }
        final Object lock = new Object();
        int[] calls = {0};
        boolean[] complete = {false};
        for (int i = 0; i < tasks.size(); i++) {
            AsyncJob<T> task = tasks.get(i);
            int index = i;
            task.execute(new Callback<T>() {
                @Override
                public void onSuccess(T value) {
                    result.set(index, value);
                    boolean callbackOk = false;
                    synchronized (lock) {
                        if (complete[0]) {
                            return;
                        } else if (++calls[0] == totalCalls) {
                            complete[0] = true;
                            callbackOk = true;
                        }
                    }
                    if (callbackOk) {
                        try {
                            listener.onSuccess(result);
                        } catch (Throwable t) {
                            // In this case the listener also gets onError after its own onSuccess
                            // threw.
                            listener.onError(t);
                        }
                    }
                }

                @Override
                public void onError(Throwable t) {
                    synchronized (lock) {
                        // The first failure wins; later failures and successes are ignored. The
                        // remaining tasks are not stopped and keep running.
                        if (complete[0]) {
                            return;
                        } else {
                            complete[0] = true;
                        }
                    }
                    listener.onError(t);
                }
            });
        }
    }

    // == COLLECTIONS WITH AWAITED ORDER

    /**
     * Runs the given asynchronous tasks one after another and collects their results in order.
     * Stops at the first task that fails and reports its error.
     *
     * @param <T>      the result type of the tasks
     * @param tasks    the tasks to execute
     * @param callback called with the collected results or the first error
     */
    public static <T> void collectInOrder(List<AsyncJob<T>> tasks, Callback<List<T>> callback) {
        // check for empty lists
        if (tasks.isEmpty()) {
            callback.onSuccess(new ArrayList<>());
            return;
        }
        // Tasks run one at a time, each only after the previous one succeeded, so appending keeps
        // task order. The first failure ends the run and the collected results are not reported.
        final int totalTasks = tasks.size();
        // collects the values from the tasks
        List<T> result = new ArrayList<>(totalTasks);
        // Holds the collector so each step callback can start the next task.
        Object[] step = new Object[1];
        ValueConsumer<Integer> runNext =
                new SequentialCollector(tasks, result, totalTasks, callback, step);
        step[0] = runNext;
        runNext.accept(0);
    }

    /**
     * Runs the given set of functions, returning a tuple of values. The first value in the tuple
     * indicates whether the next function can be called. The first value must be a Boolean.
     * If it is true and there are more values, then it runs the next function in the list.
     * @param functions the functions to run in order
     * @param callback  called with the collected second values or the first error
     * @param <T>       the type of the collected values
     */
    public static <T> void collectUntilFalse(List<AsyncJob<Pair<Boolean, T>>> functions, Callback<List<T>> callback) {
        if (functions.isEmpty()) {
            callback.onSuccess(new ArrayList<>());
            return;
        }
        // Includes the value of the job that returned false. Example: three functions where the
        // second returns (false, x) give the callback [v1, x], and the third never runs.
        List<T> result = new ArrayList<>();
        int totalJobs = functions.size();
        Object[] step = new Object[1];
        ValueConsumer<Integer> runNext = new ConditionalCollector(functions, result, totalJobs, callback, step);
        step[0] = runNext;
        runNext.accept(0);
    }

}
