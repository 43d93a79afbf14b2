/*
 * Routes tagged key/value logs to per-tag pipelines: each registered tag pattern gets a filter
 * holding a log writer and a fluentd sender, and postLog sends a log to every filter whose pattern
 * matches its tag and whose level threshold it meets. matchesTag compares dot-separated segments
 * and supports a trailing "*" or "**" wildcard, capturing the segments that matched it. Writers
 * and senders are started on registration, suspended on background and resumed on foreground. One
 * single-thread scheduled executor and one file-backed store are created per logger and exposed to
 * collaborators through getters.
 */
package jp.co.gu3;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import jp.co.gu3.storage.SLKFileStorage;
import jp.co.gu3.storage.SLKStorage;

import org.json.JSONObject;

public class SLKLogger {

    /**
     * Defaults applied by the one-argument addTagSetting: flush after 5 buffered logs or every 5.0
     * seconds, with up to 3 retries.
     */
    private final int SLKBufferedOutputDefaultLogLimit = 5; // ログの数
    private final double SLKBufferedOutputDefaultFlushInterval = 5.0d; // 秒
    private final int SLKBufferedOutputDefaultMaxRetryCount = 3; // リトライ最大回数
    private final String SLKDefaultDeviceName = "client";

    public SLKLogger(Context context, String appName, String envName, String deviceID, String serverURL)
    {
        this.appName = appName;
        this.envName = envName;
        this.deviceName = this.SLKDefaultDeviceName;
        this.deviceID = deviceID;
        this.serverURL = serverURL;
        // A single low-priority thread, so tasks scheduled on this executor run one at a time and
        // never in parallel.
        this.executor =
                Executors.newScheduledThreadPool(1, new BackgroundThreadFactory());
        this.logStore = new SLKFileStorage(context);
        this.filters = new ArrayList<>();
    }

    /**
     * Returns a success with a null capture on an exact match, a success capturing the wildcard
     * part on a trailing "*" or "**" match, and a failure otherwise.
     */
    public static SLKTagCheckingResult matchesTag(String tag, String targetTagPattern)
    {
        // An exact string match wins before any wildcard parsing, so pattern "a.*" matches tag
        // "a.*" with no captured string.
        if(tag.equals(targetTagPattern)) {
            return SLKTagCheckingResult.successResult();
        }

        boolean match = true;

        String[] splittedTagPattern = targetTagPattern.split("\\.");
        String[] splittedTag = tag.split("\\.");

        SLKDebug.d("Tag: " + tag + " Pattern: " + targetTagPattern);

        SLKDebug.d(String.valueOf(splittedTagPattern.length - 1));

        if (splittedTagPattern == null) {
            SLKDebug.e("patternElements is null");
        }
        if (splittedTag == null) {
            SLKDebug.e("tagElements is null");
        }

        // Only the last pattern segment can act as a wildcard; a "*" or "**" in an earlier
        // position is compared literally against the tag segment.
        String wildCard = splittedTagPattern[splittedTagPattern.length - 1];

        // "**" matches one or more prefix-aligned tags of any depth, including the bare prefix
        // itself.
        if (wildCard.equals("**")) {
            for (int i = 0; i < splittedTagPattern.length - 1; ++i) {
                String pattern = splittedTagPattern[i];

                // The length guard rejects tags shorter than the fixed prefix, e.g. tag "myapp"
                // against "myapp.a.**".
                if (i >= splittedTag.length || !splittedTag[i].equals(pattern)) {
                    match = false;
                    break;
                }

                match = true;
            }

            // Trace: pattern "myapp.**" and tag "myapp.a.b" give prefix size 1 and backTagSize 2,
            // so the capture is "a.b"; tag "myapp" gives backTagSize 0 and captures "". A bare
            // "**" pattern skips the loop and captures the whole tag.
            if (match) {
                int backTagPatternSize = splittedTagPattern.length - 1;
                int backTagSize = splittedTag.length - backTagPatternSize;

                // **に一致した部分を取り出し
                String backTag = "";
                if (backTagSize > 0) {
                    StringBuilder builder = new StringBuilder();

                    for (int i = backTagPatternSize; i < splittedTag.length; ++i) {
                        builder.append(splittedTag[i]).append(".");
                    }

                    // Drops the trailing "." appended after the last segment.
                    backTag = builder.substring(0, builder.length() - 1);
                }

                return SLKTagCheckingResult.successResultWithCapturedString(backTag);
            }
        } else if (wildCard.equals("*") && splittedTag.length == splittedTagPattern.length) {
            for (int i = 0; i < splittedTagPattern.length - 1; ++i) {
                String pattern = splittedTagPattern[i];

                if (!splittedTag[i].equals(pattern)) {
                    match = false;
                    break;
                }

                match = true;
            }

            if (match) {
                return SLKTagCheckingResult.successResultWithCapturedString(splittedTag[splittedTag.length - 1]);
            }
        }

        return SLKTagCheckingResult.failureResult();
    }

    public void addTagSetting(String tag) {
        int bufferLimit = SLKBufferedOutputDefaultLogLimit;
        double interval = SLKBufferedOutputDefaultFlushInterval;
        int retryMax = SLKBufferedOutputDefaultMaxRetryCount;
        int logLevelThreshold = SendLogKit.LL_DEBUG;
        this.addTagSetting(tag, bufferLimit, interval, retryMax, logLevelThreshold);
    }

    /**
     * Builds the sender first because the writer is constructed with it, then wraps both in a
     * filter carrying the tag pattern and threshold.
     */
    public void addTagSetting(String tag, int bufferLimit, double interval, int retryMax, int logLevelThreshold) {
        SLKDebug.d("addTagSetting: " + tag
                + " bufferLimit: "
                + String.valueOf(bufferLimit)
                + " interval: "
                + String.valueOf(interval)
                + " retryMax: "
                + String.valueOf(retryMax)
                + " logLevelThreshold: "
                + String.valueOf(logLevelThreshold));

        SLKfluentdSender sender = new SLKfluentdSender(this, tag, interval, retryMax);
        if (sender == null) {
            SLKDebug.e("Sender Create Error");
        }

        SLKLogWriter writer =
                new SLKLogWriter(this, tag, bufferLimit, interval, retryMax, sender);
        if (writer == null) {
            SLKDebug.e("Writer Create Error");
        }

        SLKFilter filter = new SLKFilter(this, tag, writer, sender, logLevelThreshold);
        if (filter == null) {
            SLKDebug.e("Filter Create Error");
        }

        // Writer and sender are started before the filter becomes visible to postLog.
        filter.getWriter().start();
        filter.getSender().start();

        // No duplicate check: registering the same pattern twice yields two filters, and each
        // matching log is then emitted to both.
        filters.add(filter);
    }

    // 保存してあるログファイルをすべて削除
    public void clear() {
        logStore.clear();
    }

    // bg直前
    public void didEnterBackGround() {
        SLKDebug.d("didEnterBackGround");
        // Each filter's writer is suspended before its sender.
        for (SLKFilter filter : filters) {
            // writer, senderを止める
            filter.getWriter().suspend();
            filter.getSender().suspend();
        }
    }

    public String getAppName() {
        return appName;
    }

    public Date getCurrentDate() {
        return new Date();
    }

    public String getDeviceID() {
        return deviceID;
    }
    public String getDeviceName() {
        return deviceName;
    }

    public String getEnvName() {
        return envName;
    }

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public SLKStorage getLogStore() {
        return logStore;
    }

    public String getServerURL() {
        return serverURL;
    }

    /**
     * Every matching filter gets its own log, so a tag covered by overlapping patterns is emitted
     * once per filter; a tag matching none is only warned about.
     */
    public void postLog(Map<String, String> userInfo, String tag, int logLevel) {
        SLKDebug.d("[PostLog] userInfo: " + userInfo + " tag: " + tag + " logLevel: " + String.valueOf(logLevel));
        boolean matched = false;
        for (SLKFilter filter : filters) {
            String targetTagPattern = filter.getTagPattern();
            SLKTagCheckingResult result = matchesTag(tag, targetTagPattern);
            SLKDebug.d("[PostLog] Tag: " + tag + " Pattern: " + targetTagPattern + " result: " + String.valueOf(result.getMatched()));
            if (result.getMatched()) {
                // A log passes when its level is at least the threshold, e.g. threshold LL_WARNING
                // (2) skips LL_INFO (1) but keeps LL_ERROR (3).
                if (filter.getLogLevelThreshold() > logLevel) {
                    SLKDebug.d("Log Skip by LogLevelThreshold " + filter.getLogLevelThreshold() + " > " + logLevel);
                    continue;
                }
                // The "*"/"**" capture from matchesTag is handed to the filter along with the
                // current deviceID, so a later setDeviceID affects only logs posted afterwards.
                SLKLog sendLog = filter.logWithObject(userInfo, tag, result.getCapturedString(), logLevel, this.deviceID);
                JSONObject logWithData = this.serializeLog(sendLog);
                SLKLogWriter writer = filter.getWriter();
                writer.emitLog(logWithData);
                matched = true;
            }
        }

        if (!matched) {
            SLKDebug.w(tag + " is not matching filter");
        }
    }

    public JSONObject serializeLog(SLKLog log) {
        return log.toJSONObject();
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    /**
     * Filters are chosen by exact pattern string, not wildcard matching: "myapp.a.event" does not
     * change a filter registered as "myapp.a.*".
     */
    public void setLogLevelThreshold(String tag, int logLevel) {
        SLKDebug.d("setLogLevelThreshold tag: " + tag + " logLevel: " + String.valueOf(logLevel));

        for (SLKFilter filter : this.filters) {
            if (filter.getTagPattern().equals(tag)) {
                filter.setLogLevelThreshold(logLevel);
            }
        }
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public void willEnterForeGround() {
        SLKDebug.d("willEnterForeGround");
        // Mirrors didEnterBackGround, resuming each writer and then its sender.
        for (SLKFilter filter : this.filters) {
            filter.getWriter().resume();
            filter.getSender().resume();
        }
    }


    private String appName;
    private String envName;
    private String deviceName;
    private String deviceID;
    private String serverURL;
    private final ScheduledExecutorService executor;
    private SLKStorage logStore;
    private List<SLKFilter> filters;

    /**
     * Names every executor thread "SLK" and gives it minimum priority.
     */
    static class BackgroundThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "SLK");
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    }
}
