/*
 * Static entry point that holds a single SLKLogger and forwards calls to it. initialize must run
 * first; every other forwarding method checks for the logger, logs an error and does nothing if it
 * is missing. postLog calls are validated here and dropped when logging was disabled at
 * initialization because no server URL was given.
 */
package jp.co.gu3;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SendLogKit {

    // 初期化
    public static void initialize(String appName, String envName, String deviceID, String serverURL) {
        SLKDebug.d("initialize appName: " + appName + " envName: " + envName + " deviceID: " + deviceID + " serverURL: " + serverURL);

        if (logger != null) {
            SLKDebug.w(SendLogKit.class.getSimpleName(), "SendLogKit has already been initialized.");
        }

        if (appName == null || appName.isEmpty()) {
            SLKDebug.w("appName is Null");
        }

        if (envName == null || envName.isEmpty()) {
            SLKDebug.w("envName is Null");
        }

        // serverURL が nullの場合は動かさない
        if (serverURL == null || serverURL.isEmpty()) {
            SLKDebug.d("Log Off");
            SendLogKit.logEnable = false;
        }

        // Takes the application context from the current activity, so an activity must be
        // available when initializing.
        Context context = getCurrentActivity().getApplicationContext();

        SendLogKit.logger = new SLKLogger(context, appName, envName, deviceID, serverURL);
    }

    /**
     * Returns false and logs an error instead of throwing when initialize has not run.
     */
    private static boolean checkIfSLKHasInitialized() {
        if (SendLogKit.logger == null) {
            SLKDebug.e("Not Initialized");
            return false;
        }
        return true;
    }

    public static void addTagSetting(String tag) {
        SLKDebug.d("addTagSetting: " + tag);
        if (checkIfSLKHasInitialized()) {
            logger.addTagSetting(tag);
        }
    }

    public static void addTagSetting(String tag, int bufferLimit, double interval, int retryMax, int logLevelThreshold) {
        SLKDebug.d("addTagSetting: " + tag
                + " bufferLimit: "
                + String.valueOf(bufferLimit)
                + " interval: "
                + String.valueOf(interval)
                + " retryMax: "
                + String.valueOf(retryMax)
                + " logLevelThreshold: "
                + String.valueOf(logLevelThreshold));

        if (checkIfSLKHasInitialized()) {
            logger.addTagSetting(tag, bufferLimit, interval, retryMax, logLevelThreshold);
        }
    }

    // 保存してあるログファイルをすべて削除
    public static void clear() {
        if (checkIfSLKHasInitialized()) {
            logger.clear();
        }
    }

    // bg直前
    public static void didEnterBackGround() {
        if (checkIfSLKHasInitialized()) {
            logger.didEnterBackGround();
        }
    }

    public static Activity getCurrentActivity() {
        // Activityを取得する
        return Ggx.getCurrentActivity();
    }

    public static boolean getDebugSendLogEnable() {
        return debugSendLogEnable;
    }

    /**
     * Levels are ordered; a filter accepts a log whose level is greater than or equal to its
     * threshold, so LL_DEBUG (0) as a threshold accepts all five.
     */
    public static final int LL_DEBUG = 0;
    public static final int LL_INFO = 1;
    public static final int LL_WARNING = 2;
    public static final int LL_ERROR = 3;
    public static final int LL_CRITICAL = 4;

    public static boolean isLogEnable() {
        return logEnable;
    }

    /**
     * Wraps the text under the key "message".
     */
    public static void postLog(String userInfo, String tag, int logLevel) {
        postLog("message", userInfo, tag ,logLevel);
    }

    public static void postLog(String key, String userInfo, String tag, int logLevel) {
        SLKDebug.d("PostLog: userInfo: " + userInfo + " tag: " + tag + " logLevel: " + String.valueOf(logLevel));
        if (checkIfSLKHasInitialized()) {
            // Checks run in order key, userInfo, tag, then logEnable; the first failing one is
            // logged and the log is dropped.
            if (key == null || key.isEmpty()) {
                SLKDebug.d("key is Null");
            } else if (userInfo == null || userInfo.isEmpty()) {
                SLKDebug.d("UserInfo is Null");
            } else if (tag == null || tag.isEmpty()) {
                SLKDebug.d("tag is Null");
            }else if (!logEnable) {
                SLKDebug.d("Disabled Log Now, Can't Post Log.");
            } else {
                // The single entry is posted through the map overload, which repeats the userInfo,
                // tag and logEnable checks.
                Map<String, String>  data = new HashMap<>();
                data.put(key, userInfo);
                SendLogKit.postLog(data, tag, logLevel);
            }
        }
    }

    public static void postLog(Map<String, String> userInfo, String tag, int logLevel) {
        SLKDebug.d("PostLog: userInfo: " + userInfo + " tag: " + tag + " logLevel: " + String.valueOf(logLevel));
        if (checkIfSLKHasInitialized()) {
            // An empty map is rejected just like null.
            if (userInfo == null || userInfo.isEmpty()) {
                SLKDebug.d("UserInfo is Null");
            } else if (tag == null || tag.isEmpty()) {
                SLKDebug.d("tag is Null");
            }else if (!logEnable) {
                SLKDebug.d("Disabled Log Now, Can't Post Log.");
            } else {
                logger.postLog(userInfo, tag, logLevel);
            }
        }
    }

    public static void setDebugSendLogEnable(boolean debugSendLogEnable) {
        SLKDebug.d("debugSendLogEnable: " + String.valueOf(debugSendLogEnable));
        SendLogKit.debugSendLogEnable = debugSendLogEnable;
    }

    public static void setDeviceID(String deviceID) {
        SLKDebug.d("setDeviceID: " + deviceID);
        if (checkIfSLKHasInitialized()) {
            logger.setDeviceID(deviceID);
        }
    }

    public static void setLogLevelThreshold(String tag, int logLevelThreshold) {
        if (checkIfSLKHasInitialized()) {
            logger.setLogLevelThreshold(tag, logLevelThreshold);
        }
    }

    public static void shutdown() {
        SLKDebug.d("shutdown");
        if (!checkIfSLKHasInitialized()) {
            return;
        }
    }

    public static void willEnterForeGround() {
        if (checkIfSLKHasInitialized()) {
            logger.willEnterForeGround();
        }
    }


    private static SLKLogger logger;

    /**
     * Starts true and is set to false only by initialize with a null or empty server URL.
     */
    private static boolean logEnable = true;

    /**
     * Stored and returned here, with no effect on the postLog paths in this class.
     */
    private static boolean debugSendLogEnable = true;

    public static class NotInitializedException extends IllegalStateException {
    }

}
