/*
 * Holds the process-wide current activity and a Platform, and routes work to the main or UI thread
 * through them. setCurrentActivity must run first, since both fields start null.
 */
package jp.co.gu3;

import android.app.Activity;

import java.util.concurrent.Semaphore;

import jp.co.gu3.ggx.Platform;

public class Ggx {

	protected static Platform platform = null;
	protected static Activity currentActivity = null;

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public static void runOnMainThread(Runnable action) {
		platform.runOnMainThread(action);
	}

	public static void runOnUiThread(Runnable action) {
		currentActivity.runOnUiThread(action);
	}

	/**
	 * Blocks the caller until task has run on the UI thread. The single permit is taken up front
	 * and the posted wrapper gives it back after task.run, so the second acquire waits for that.
	 */
	public static void runOnUiThreadAndJoin(final Runnable task) throws InterruptedException {
		final Semaphore mutex = new Semaphore(1);

		mutex.acquire();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				task.run();
				mutex.release();
			}
		});

		mutex.acquire();
		mutex.release();
	}

	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
		platform = new Platform();
	}
}
