package jp.co.gu3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the alarm that LocalNotification.schedule sets and shows the notification its extras
 * describe. The intent's type is the category.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Class<?> target;
		try {
			target = Class.forName(intent.getStringExtra("ClassName"));
		} catch (ClassNotFoundException e) {
			Log.e("LocalNotification", String.valueOf(e.getMessage()));
			return;
		}

		new LocalNotification(context, target,
				intent.getIntExtra("LargeIconId", 0),
				intent.getIntExtra("SmallIconId", 0),
				intent.getIntExtra("BackgroundColor", 0),
				intent.getStringExtra("ContentTitle"),
				intent.getStringExtra("ContentText"),
				intent.getStringExtra("Ticker"),
				intent.getType()).show();
	}
}
