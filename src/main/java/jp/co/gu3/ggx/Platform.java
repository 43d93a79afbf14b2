package jp.co.gu3.ggx;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the Android main looper.
 */
public class Platform {
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void runOnMainThread(Runnable action) {
		handler.post(action);
	}
}
