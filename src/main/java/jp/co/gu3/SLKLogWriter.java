/*
 * Buffers log objects in memory, stores them in SLKStorage under the tag pattern, then resumes the
 * sender so the stored logs get uploaded. emitLog queues a log and starts the write runner; the
 * runner calls write, which runs writeSync on the logger's executor. writeTask is created only in
 * start, so emitLog, resume and suspend need start called first.
 */
package jp.co.gu3;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;

import jp.co.gu3.internal.RetryableTaskRunner;
import jp.co.gu3.storage.Records;
import jp.co.gu3.storage.SLKStorage;

import org.json.JSONArray;
import org.json.JSONObject;

public class SLKLogWriter {
	protected SLKLogSender sender;
	protected ScheduledExecutorService executor;
	protected String identifier;
	protected int maxRetryCount;
	protected RetryableTaskRunner writeTask;
	protected SLKLogger logger;
	/**
	 * A concurrent queue, so emitLog can add from any thread while writeSync drains it.
	 */
	protected ConcurrentLinkedQueue<JSONObject> buffer;
	protected double writeInterval;
	protected int logLimit;
	protected String tagPattern;
	protected SLKStorage logStore;

	public SLKLogWriter() {
		buffer = new ConcurrentLinkedQueue<JSONObject>();
	}

	public SLKLogWriter(SLKLogger logger, String tag, int logLimit, double interval, int maxRetryCount, SLKLogSender sender) {
		buffer = new ConcurrentLinkedQueue<JSONObject>();
		initialize(logger, tag, logLimit, interval, maxRetryCount, sender);
	}

	private long getRecordCountFromStorage() {
		return logStore.getCount(tagPattern);
	}

	private Records getRecordsFromStorage() {
		SLKDebug.d("getRecordsFromStorage " + tagPattern + " " + String.valueOf(logLimit));
		return logStore.select(tagPattern, logLimit);
	}

	public void emitLog(JSONObject log) {
		buffer.add(log);
		writeTask.tryToStart();
	}

	public void initialize(SLKLogger logger, String tag, int logLimit, double interval, int maxRetryCount, SLKLogSender sender) {
		this.identifier = UUID.randomUUID().toString();
		this.tagPattern = tag;
		this.logger = logger;
		this.logLimit = logLimit;
		this.writeInterval = interval;
		this.maxRetryCount = maxRetryCount;
		this.logStore = logger.getLogStore();
		this.sender = sender;
		this.executor = logger.getExecutor();
	}

	protected void reloadLogStore() {
		;
	}

	public void resume() {
		writeTask.tryToStart();
	}

	public void start() {
		// Both the first delay and the repeat period are writeInterval seconds in ms.
		int interval = (int) (writeInterval * 1000);
		writeTask = new RetryableTaskRunner(new Runnable() {
			public void run() {
				SLKLogWriter.this.write();
			}
		}, interval, interval, maxRetryCount, executor);
		writeTask.tryToStart();
	}

	public void suspend() {
		writeTask.reset();
	}

	public void write() {
		executor.execute(new Runnable() {
			public void run() {
				SLKLogWriter.this.writeSync();
			}
		});
	}

	/**
	 * With nothing buffered, the runner resets. Otherwise the buffer is drained in chunks of up to
	 * logLimit, each inserted by its own task on the executor, so inserts can finish after
	 * sender.resume. Example: 25 buffered with logLimit 10 gives chunks of 10, 10 and 5. Locking
	 * on buffer keeps two writeSync runs from draining at once; emitLog does not take the lock.
	 */
	public void writeSync() {
		SLKDebug.d("Write");

		if (buffer.isEmpty()) {
			writeTask.reset();
		} else {
			synchronized(buffer) {
				for (Iterator<JSONObject> it = buffer.iterator(); it.hasNext(); ) {
					long logCount = Math.min(buffer.size(), logLimit);
					SLKDebug.d("write buffer count " + String.valueOf(buffer.size()) + " logCount " + String.valueOf(logCount));

					final JSONArray jsonLogs = new JSONArray();
					for (int x = 0; x < logCount; x++) {
						jsonLogs.put(it.next());
						it.remove();
					}

					final String pattern = tagPattern;
					executor.execute(new Runnable() {
						public void run() {
							logStore.insert(pattern, jsonLogs);
						}
					});
				}
				sender.resume();
			}
		}
	}
}
