/*
 * Wraps a ThreadPoolExecutor that has at most one worker thread and a bounded FIFO queue, so
 * runnables run one at a time in submission order. The constructors chain down to one that picks
 * what a full queue does, dropping the oldest queued task by default. An inner subclass records
 * the worker's thread id around each task for getCurrentThreadId.
 */
package task.scheduler;

import app.logging2.LoggerProvider;
import logging3.Logger2;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs one job at a time on a single worker thread. By default, when the queue is full the oldest
 * queued task is discarded.
 */
public class BoundedExecutor {
    private final ThreadPoolExecutor executor;
    private final Logger2 logger;
    /**
     * 0 before any task, the worker's id while a task runs, and -1 after one finishes.
     */
    private long currentThreadId;
    private String currentThreadName;

    public enum QueueFullPolicy {
        DISCARD_OLDEST,
        THROW_EXCEPTION
    }

    public BoundedExecutor(long waitInSeconds) {
        // With Integer.MAX_VALUE as capacity the queue effectively never fills.
        this(waitInSeconds, Integer.MAX_VALUE);
    }

    public BoundedExecutor(long waitInSeconds, int tasks) {
        this(waitInSeconds, tasks, new LoggerProvider().getLogger(BoundedExecutor.class));
    }

    private BoundedExecutor(long waitInSeconds, int tasks, Logger2 logger) {
        this(waitInSeconds, tasks, logger, "SThread");
    }

    public BoundedExecutor(long waitInSeconds, int tasks, QueueFullPolicy queueFullPolicy, Logger2 logger) {
        this(waitInSeconds, tasks, new NamedThreadFactory("SThread"), queueFullPolicy, logger);
    }

    public BoundedExecutor(long waitInSeconds, int tasks, Logger2 logger, String idPrefix) {
        this(waitInSeconds, tasks, logger, new NamedThreadFactory(idPrefix));
    }

    private BoundedExecutor(long waitInSeconds, int tasks, Logger2 logger, ThreadFactory threadFactory) {
        this(waitInSeconds, tasks, threadFactory, QueueFullPolicy.DISCARD_OLDEST, logger);
    }

    private BoundedExecutor(long waitInSeconds, int tasks, ThreadFactory threadFactory, QueueFullPolicy queueFullPolicy, Logger2 logger) {
        RejectedExecutionHandler rejectionPolicy;
        switch (queueFullPolicy) {
            case DISCARD_OLDEST:
                // A full queue drops its oldest waiting task and retries the new one. For example,
                // with capacity 2 and A, B waiting behind a running task, submitting C discards A.
                rejectionPolicy = new ThreadPoolExecutor.DiscardOldestPolicy();
                break;
            case THROW_EXCEPTION:
                // A full queue makes execute throw RejectedExecutionException to the caller.
                rejectionPolicy = new ThreadPoolExecutor.AbortPolicy();
                break;
            default:
                throw new IllegalArgumentException("Invalid QueueFullPolicy: " + queueFullPolicy);
        }
        // With core size 0, each task first goes to the queue, and a worker is started only when
        // none is alive. That worker exits after waitInSeconds idle. Since the maximum is 1, a
        // full queue leads straight to the rejection policy.
        this.executor = new LoggingThreadPoolExecutor(0, 1, waitInSeconds, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(tasks), threadFactory, rejectionPolicy);
        this.logger = logger;
    }

    public void clearQueue() {
        executor.getQueue().clear();
    }

    /**
     * Executes a task asynchronously on the executor service.
     *
     * @param action the task to execute
     */
    public void execute(Runnable action) {
        executor.execute(action);
    }

    public long getCurrentThreadId() {
        return currentThreadId;
    }

    public boolean shutdownAndAwait() {
        try {
            executor.shutdown();
            // Queued tasks still run after shutdown. The method returns false if they do not all
            // finish within 5 seconds or the wait is interrupted.
            return executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            logger.error("Shutdown interrupted!", e);
        }
        return false;
    }

    private class LoggingThreadPoolExecutor extends ThreadPoolExecutor {
        public LoggingThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            logger.traceArgs("After execute called, on thread {}, ID: {}. Resetting thread ID", currentThreadName, currentThreadId);
            currentThreadId = -1;
            currentThreadName = null;
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            currentThreadId = t.getId();
            currentThreadName = t.getName();
            logger.traceArgs("Before execute called, thread {}, ID: {}", currentThreadName, currentThreadId);
            super.beforeExecute(t, r);
        }
    }

    private static class NamedThreadFactory implements ThreadFactory {

        private String prefix;
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        NamedThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            // A worker recreated after an idle timeout gets the next number, e.g. SThread-2.
            return new Thread(r, prefix + "-" + threadCounter.getAndIncrement());
        }
    }
}
