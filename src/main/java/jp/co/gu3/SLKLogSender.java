/*
 * Base class for uploading stored logs: subclasses implement send(JSONArray, AsyncResult) and
 * report success or failure through the callback. initialize, or the four-argument constructor,
 * supplies logger, tag pattern, interval and retry count. start then creates the
 * RetryableTaskRunner that calls flush; flushTask exists only after start, so resume, suspend and
 * flushSync need start first. Each flush hands the work to the logger's executor.
 */
package jp.co.gu3;

import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

import jp.co.gu3.async.AsyncResult;
import jp.co.gu3.internal.RetryableTaskRunner;
import jp.co.gu3.storage.Records;
import jp.co.gu3.storage.SLKStorage;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SLKLogSender {
	protected ScheduledExecutorService executor;
	protected String identifier;
	protected int maxRetryCount;
	protected RetryableTaskRunner flushTask;
	protected SLKLogger logger;
	protected double flushInterval;
	protected String tagPattern;
	protected SLKStorage logStore;

	public SLKLogSender()
	{
		;
	}

	public SLKLogSender(SLKLogger logger, String tag, double interval, int maxRetryCount)
	{
		initialize(logger, tag, interval, maxRetryCount);
	}

	private long getRecordCountFromStorage() {
		return logStore.getCount(tagPattern);
	}

	private Records getRecordsFromStorage() {
		SLKDebug.d("getRecordsFromStorage " + tagPattern);
		// Passes 1 where the writer passes its logLimit.
		return logStore.select(tagPattern, 1);
	}

	public void flush() {
		executor.execute(new Runnable() {
			public void run() {
				SLKLogSender.this.flushSync();
			}
		});
	}

	/**
	 * Takes records for the tag pattern and, with none, resets the runner. Otherwise it sends
	 * them. On success it deletes exactly those records and calls continueProc; on failure it
	 * leaves them stored and calls retryLater, so they are selected again later.
	 */
	public void flushSync() {
		SLKDebug.d("Send");

		final Records records = getRecordsFromStorage();
		if (records.isEmpty()) {
			flushTask.reset();
		} else {
			// debug
			final long dbLogCount = getRecordCountFromStorage();
			JSONArray jsonLogs = records.getJsonLogs();
			final long remain = dbLogCount - jsonLogs.length();
			SLKDebug.d("Records " + String.valueOf(dbLogCount) + " JsonLogs "
					+ String.valueOf(jsonLogs.length()) + " Remain Records: "
					+ String.valueOf(remain));

			final String tag = tagPattern;

			send(jsonLogs, new AsyncResult() {
				public void fail() {
					SLKDebug.d("Send Failed " + tag);

					flushTask.retryLater();
				}

				public void success() {
					SLKDebug.d("success 1 " + tag);

					logStore.delete(records, tag);
					flushTask.continueProc();

					SLKDebug.d("success 2 " + tag);
				}
			});
		}
	}

	public void initialize(SLKLogger logger, String tag, double interval, int maxRetryCount) {
		this.identifier = UUID.randomUUID().toString();
		this.tagPattern = tag;
		this.logger = logger;
		this.flushInterval = interval;
		this.maxRetryCount = maxRetryCount;
		this.logStore = logger.getLogStore();
		this.executor = logger.getExecutor();
	}

	public void resume() {
		flushTask.tryToStart();
	}

	public abstract void send(JSONArray logs, AsyncResult result);
	public void send(JSONObject log) {
		;
	}

	public void start() {
		flushTask = new RetryableTaskRunner(new Runnable() {
			public void run() {
				SLKLogSender.this.flush();
			}
		}, 1000, (int)(flushInterval * 1000), maxRetryCount, executor);
		flushTask.tryToStart();
	}

	public void suspend() {
		flushTask.reset();
	}
}
