/*
 * Reads and writes the system text clipboard for callers off the UI thread: each method posts a
 * task to the activity's UI thread and blocks until that task notifies it. A read comes back
 * through the shared static text field.
 */
package jp.co.gu3.plugins;

import android.app.Activity;
import android.content.Context;
import android.text.ClipboardManager;

public class Clipboard {
	static String text;

	@SuppressWarnings("deprecation")
	public static String getText(final Activity currentActivity) {
		Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (this)
				{
					ClipboardManager clipboard = (ClipboardManager) currentActivity
							.getSystemService(Context.CLIPBOARD_SERVICE);
					CharSequence str = clipboard.getText();
					if (str == null)
					{
						text = "";
					} else
					{
						text = str.toString();
					}
					notify();
				}
			}
		};

		text = "";

		// Block until the UI thread has read the clipboard
		synchronized (task)
		{
			// Posting while holding the task's lock means the UI thread cannot notify before wait
			// releases that lock, so the signal is not missed.
			currentActivity.runOnUiThread(task);
			try
			{
				// An interrupted wait is swallowed, and text may then still hold the empty string.
				task.wait();
			} catch (Exception e)
			{
			}
		}

		return text;
	}

	@SuppressWarnings("deprecation")
	public static void setText(final Activity currentActivity,
			final String newText) {
		Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (this)
				{
					ClipboardManager clipboard = (ClipboardManager) currentActivity
							.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(newText);
					notify();
				}
			}
		};

		text = "";
		// Block until the UI thread has written the clipboard
		synchronized (task)
		{
			currentActivity.runOnUiThread(task);
			try
			{
				task.wait();
			} catch (Exception e)
			{
			}
		}
	}
}
