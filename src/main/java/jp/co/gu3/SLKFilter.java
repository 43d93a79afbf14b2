/*
 * Bundles a tag pattern, the writer and sender it feeds, and a level threshold that callers can
 * read and change. logWithObject turns a log call into an SLKLog stamped with the logger's app,
 * environment and device names and its current date.
 */
package jp.co.gu3;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import jp.co.gu3.storage.SLKStorage;

public class SLKFilter {

	private String identifier = UUID.randomUUID().toString();
	private String tagPattern;
	private SLKLogger logger;
	private SLKStorage storage;
	private SLKLogWriter writer;
	private SLKLogSender sender;
	private int logLevelThreshold;

	public SLKFilter(
			SLKLogger logger,
			String originalTagPattern,
			SLKLogWriter writer,
			SLKLogSender sender,
			int threshold) {
		this.tagPattern = originalTagPattern;
		this.logger = logger;
		this.writer = writer;
		this.sender = sender;
		this.logLevelThreshold = threshold;
	}

	public int getLogLevelThreshold() {
		return logLevelThreshold;
	}

	public SLKLogSender getSender() {
		return sender;
	}

	public String getTagPattern() {
		return tagPattern;
	}

	public SLKLogWriter getWriter() {
		return writer;
	}

	public SLKLog logWithObject(
			Map<String, String> paramDic,
			String tag,
			String message,
			int level,
			String description) {
		// Joins the names with dots: app "game", env "dev", device "d1" and tag "battle" give the
		// tag game.dev.d1.battle.
		String objTag = String.format("%s.%s.%s.%s",
				logger.getAppName(),
				logger.getEnvName(),
				logger.getDeviceName(),
				tag);
		Date date = logger.getCurrentDate();
		return new SLKLog(objTag, date, level, description, paramDic);
	}

	public void setLogLevelThreshold(int logLevelThreshold) {
		this.logLevelThreshold = logLevelThreshold;
	}

}
