package jp.co.gu3.internal;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task on the executor after delay ms, then every interval ms, until reset. Each failure
 * reported through retryLater leaves the next scheduled run as the retry; past maxRetryCount
 * failures in a row the runner stops as reset does.
 */
public class RetryableTaskRunner {
	private final Runnable task;
	private final int delay;
	private final int interval;
	private final int maxRetryCount;
	private final ScheduledExecutorService executor;
	private ScheduledFuture<?> future = null;
	private int retryCount = 0;

	public RetryableTaskRunner(Runnable task, int delay, int interval, int maxRetryCount, ScheduledExecutorService executor) {
		this.task = task;
		this.delay = delay;
		this.interval = interval;
		this.maxRetryCount = maxRetryCount;
		this.executor = executor;
	}

	public synchronized void tryToStart() {
		if (future == null) {
			future = executor.scheduleWithFixedDelay(task, delay, interval, TimeUnit.MILLISECONDS);
		}
	}

	public synchronized void reset() {
		if (future != null) {
			future.cancel(false);
			future = null;
		}
		retryCount = 0;
	}

	public synchronized void retryLater() {
		if (++retryCount > maxRetryCount) {
			reset();
		}
	}

	public synchronized void continueProc() {
		retryCount = 0;
	}
}
