/*
 * Schedules one-shot and fixed-rate runnables on a ScheduledThreadPoolExecutor with a fixed core
 * thread count and returns Cancellable handles over the futures. Each runnable is wrapped so its
 * exceptions are logged rather than escaping, which also keeps a failing fixed-rate task
 * rescheduled. The wrapper also maintains a count of running tasks under a lock. When starts find
 * every thread busy for 100, 1000, 10000 and so on in a row, an info message is logged.
 */
package task.scheduler;

import logging3.Logger2;
import logging3.LoggerFactory;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A scheduler which executes the runnables in separate threads.
 */
public class MultiThreadScheduler {

	private int threadCount;
	/**
	 * Counts task starts in a row that made the running count reach threadCount; any other start
	 * resets it to 0.
	 */
	private long consecutiveFull;
	private int activeTasks;
	private String name;
	private Logger2 logger;
	private final Object lock = new Object();

	private ScheduledThreadPoolExecutor executor;

	/**
	 * Creates a scheduler with the selected number of threads.
	 *
	 * @param threadCount number of threads
	 */
	public MultiThreadScheduler(String id, int threadCount, LoggerFactory loggerFactory) {
		this.name = id;
		this.executor = new ScheduledThreadPoolExecutor(threadCount, new MultiThreadFactory());
		this.threadCount = threadCount;
		this.activeTasks = 0;
		this.consecutiveFull = 0;
		this.logger = loggerFactory.getLogger(MultiThreadScheduler.class);
		// after shutdown, delayed and periodic tasks are dropped; cancelled tasks are removed from
		// the queue immediately
		executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		executor.setRemoveOnCancelPolicy(true);
	}

	private void onTaskFinished() {
		synchronized (lock) {
			activeTasks--;
		}
		logger.traceArgs("finished task");
	}

	private void onTaskStarted() {
		final int tasks;
		synchronized (lock) {
			tasks = ++activeTasks;
			// Only a start that makes the count exactly equal to threadCount counts as full.
			if (tasks == threadCount) {
				consecutiveFull++;
				if (consecutiveFull >= 100) {
					final double log = Math.log10(consecutiveFull);
					// log10 is a whole number only at powers of ten, so with the 100 floor the
					// message appears at 100, 1000, 10000 and so on, not on every full start.
					if (log == Math.floor(log)) {
						logger.info("The MultiThreadScheduler with id {} is full for {} consecutive tasks! Consider increasing the thread count.", name, consecutiveFull);
					}
				}
			} else {
				consecutiveFull = 0;
			}
		}
		logger.traceArgs("task scheduled, concurrent tasks: {}", tasks);
	}

	/**
	 * Schedules a task to run on a worker thread after the given delay.
	 *
	 * @param action the task to execute
	 * @param delay  delay in milliseconds
	 * @return an object which can be used to try to cancel the execution
	 */
	public Cancellable schedule(Runnable action, long delay) {
		final ScheduledFuture f = executor.schedule(new ScheduledTask(action), delay, TimeUnit.MILLISECONDS);
		return new ScheduledCancellable(f);
	}

	public Cancellable scheduleAtFixedRate(Runnable action, long delay, long period) {
		logger.traceArgs("scheduling task after {}ms with period {}ms", delay, period);
		final ScheduledFuture future = executor.scheduleAtFixedRate(new ScheduledTask(action), delay, period, TimeUnit.MILLISECONDS);
		return new ScheduledCancellable(future);
	}

	public boolean shutdownAndAwait() {
		try {
			executor.shutdown();
			return executor.awaitTermination(10_000, TimeUnit.MILLISECONDS);
		} catch (Throwable e) {
			logger.error("Error shutting down MultiThreadScheduler!", e);
		}
		return false;
	}

	private class ScheduledCancellable implements Cancellable {
		private ScheduledFuture<?> future;

		public ScheduledCancellable(ScheduledFuture<?> future) {
			this.future = future;
		}

		@Override
		public boolean cancel() {
			// A finished or already cancelled future returns true, even if the task already ran.
			// Otherwise cancel(false) lets a running execution finish and only prevents later
			// runs, and the remove-on-cancel policy takes the task out of the queue.
			if (future.isDone()) {
				return true;
			}
			return future.cancel(false);
		}
	}

	private class ScheduledTask implements Runnable {
		private Runnable task;

		public ScheduledTask(Runnable task) {
			this.task = task;
		}

		@Override
		public void run() {
			onTaskStarted();
			try {
				task.run();
			} catch (Throwable t) {
				logger.error("Exception in the scheduled task!", t);
			}
			// Reached after a throw too, since the catch takes every Throwable, so activeTasks
			// goes back down for each start.
			onTaskFinished();
		}
	}

	private class MultiThreadFactory implements ThreadFactory {
		private AtomicInteger threadCounter = new AtomicInteger(0);

		@Override
		public Thread newThread(Runnable r) {
			final int idx = threadCounter.incrementAndGet();
			// threadCounter counts live threads: it rises here and falls when a thread ends. A new
			// thread can therefore reuse the number of one that ended; with threads 1 and 2 alive,
			// if 2 ends, the next thread is named 2 again.
			Thread t = new Thread(() -> runTracked(idx, r));
			t.setName("MultiThreadSchedulerThread-" + idx);
			return t;
		}

		private void runTracked(int index, Runnable r) {
			logger.debug("current number of threads: {}", index);
			try {
				r.run();
			} catch (Throwable t) {
				logger.error("Uncaught exception on MultiThreadExecutor!", t);
			}
			final int count = threadCounter.decrementAndGet();
			logger.debug("thread finished. number of threads: {}", count);
		}
	}

}
