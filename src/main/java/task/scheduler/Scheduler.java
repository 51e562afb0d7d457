/*
 * Wraps a one-thread ScheduledThreadPoolExecutor, so tasks never overlap and a long task delays
 * the next one. Every submitted task is wrapped by guarded and recorded in pending, which
 * cancelAll walks. The Cancellable returned for a task cancels just that task. All delays and
 * periods are in milliseconds.
 */
package task.scheduler;

import logging2.LogcatLoggerFactory;
import logging3.Logger2;
import logging3.LoggerFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A scheduler which runs its tasks one after another on its own background thread. UI callers
 * post to the UI thread themselves.
 */
public class Scheduler {

    private final Logger2 logger;
    private final ScheduledThreadPoolExecutor executor;
    private final Set<ScheduledFuture<?>> pending = ConcurrentHashMap.newKeySet();

    public Scheduler() {
        this(new LogcatLoggerFactory());
    }

    public Scheduler(LoggerFactory loggerFactory) {
        this.logger = loggerFactory.getLogger(Scheduler.class);
        // A daemon thread, so a pending task does not keep the JVM alive.
        this.executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "Scheduler");
            t.setDaemon(true);
            return t;
        });
        // Cancelled tasks leave the executor's queue at once instead of waiting out their delay.
        executor.setRemoveOnCancelPolicy(true);
    }

    /**
     * Runs the task once after the delay in milliseconds.
     */
    public Cancellable schedule(Runnable action, long delay) {
        return track(executor.schedule(guarded(action), delay, TimeUnit.MILLISECONDS));
    }

    /**
     * Runs the task after the delay, then again each period after the previous run ended.
     */
    public Cancellable schedule(Runnable action, long delay, long period) {
        return track(executor.scheduleWithFixedDelay(guarded(action), delay, period, TimeUnit.MILLISECONDS));
    }

    /**
     * Runs the task after the delay, then at a fixed rate.
     */
    public Cancellable scheduleAtFixedRate(Runnable action, long delay, long period) {
        return track(executor.scheduleAtFixedRate(guarded(action), delay, period, TimeUnit.MILLISECONDS));
    }

    /**
     * Cancels every task that has not run yet and every repeating one; the scheduler stays usable.
     */
    public void cancelAll() {
        for (ScheduledFuture<?> future : pending) {
            future.cancel(false);
        }
        pending.clear();
    }

    public void shutdown() {
        cancelAll();
        // After shutdownNow the executor rejects new tasks, so this scheduler cannot be reused,
        // unlike after cancelAll.
        executor.shutdownNow();
    }

    private Cancellable track(ScheduledFuture<?> future) {
        // Finished futures are pruned on each new schedule, so the set holds only what may still
        // run plus whatever finished since the last call.
        pending.removeIf(ScheduledFuture::isDone);
        pending.add(future);
        // Returns true when the task has already finished or the cancel went through.
        // cancel(false) lets an execution that is already running complete.
        return () -> future.isDone() || future.cancel(false);
    }

    private Runnable guarded(Runnable action) {
        // An exception is logged, so a repeating task keeps its later runs.
        return () -> {
            try {
                action.run();
            } catch (Throwable t) {
                logger.error("Exception in the scheduled task!", t);
            }
        };
    }
}
