/*
 * Builds, schedules and shows local notifications for the current Ggx activity. createNotification
 * fills title, icons and color from static defaults, which are read once from manifest meta-data
 * or app resources and then cached. The schedule methods pack those values as extras into a
 * broadcast PendingIntent for LocalNotificationReceiver and register it with AlarmManager. They
 * use the category as the intent type, so alarms of one category replace and cancel each other.
 * show posts the notification directly, with an ID derived from the category.
 */
package jp.co.gu3;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;

public class LocalNotification {
	public static final String LOCALNOTIFICATION_LARGE_ICON_META_KEY = "jp.co.gu3.LocalNotification.large_icon";
	public static final String LOCALNOTIFICATION_SMALL_ICON_META_KEY = "jp.co.gu3.LocalNotification.small_icon";
	public static final String LOCALNOTIFICATION_COLOR_META_KEY = "jp.co.gu3.LocalNotification.color";

	/**
	 * Static caches where 0 or null means not yet resolved, so each getter looks its value up
	 * again until it stores a non-zero or non-null result.
	 */
	static int sLargeIconId = 0;
	static int sSmallIconId = 0;
	static int sBackgroundColor = 0;
	static String sTitle = null;

	Class<?> mTarget;
	Context mSender;

	String mContentTitle;
	String mContentText;
	String mTicker;
	int mLargeIconId;
	int mSmallIconId;
	String mCategory;
	int mBackgroundColor;

	public LocalNotification(
			Context sender,
			Class<?> target,
			int largeIconId,
			int smallIconId,
			int backgroundColor,
			String contentTitle,
			String contentText,
			String ticker,
			String category)
	{
		mSender = sender;
		mTarget = target;
		mContentTitle = contentTitle;
		mContentText = contentText;
		mTicker = ticker;
		mCategory = category;
		mLargeIconId = largeIconId;
		mSmallIconId = smallIconId;
		mBackgroundColor = backgroundColor;
	}

	/**
	 * PendingIntent matching compares the intent type. Setting the type to the plain category,
	 * then to each category:WEEK:0 through 6, rebuilds the intents that schedule and
	 * scheduleWithRepeat registered, so all eight possible alarms are cancelled.
	 */
	public static void cancelNotifications(String category) {
		Context context = Ggx.getCurrentActivity();
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		intent.setType(category);
		alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intent, 0));

		for(int x=0;x<7;x++){
			intent.setType(category + ":WEEK:" + x);
			alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intent, 0));
		}
	}

	public static LocalNotification createNotification(String text, String ticker, String category) {
		Class<?> target = Ggx.getCurrentActivity().getClass();
		return new LocalNotification(Ggx.getCurrentActivity(), target,
				getLargeIcon(), getSmallIcon(), getColor(), getTitle(),
				text, ticker, category);
	}

	static int getColor() {
		if (sBackgroundColor == 0) {
			int colorId = getMetaData(LOCALNOTIFICATION_COLOR_META_KEY);
			if (colorId == 0) {
				// With no color meta-data, a fixed ARGB value is used; because it is non-zero, it
				// is cached like a configured color.
				sBackgroundColor = 0xff808080;
			} else {
				sBackgroundColor = ContextCompat.getColor(Ggx.getCurrentActivity(), colorId);
			}
		}
		return sBackgroundColor;
	}

	static int getLargeIcon() {
		if (sLargeIconId == 0) {
			sLargeIconId = getMetaData(LOCALNOTIFICATION_LARGE_ICON_META_KEY);
			// Without the meta-data entry, falls back to the drawable named app_icon. If that is
			// also absent, getIdentifier yields 0 and the lookup repeats on the next call.
			if (sLargeIconId == 0) {
				Activity activity = Ggx.getCurrentActivity();
				final String packageName = activity.getPackageName();
				sLargeIconId = activity.getResources().getIdentifier("app_icon", "drawable", packageName);
			}
		}
		return sLargeIconId;
	}

	/**
	 * Returns the integer stored under key in the application's manifest meta-data. It returns 0
	 * when there is no meta-data, no such key, or the package lookup fails, and callers treat 0 as
	 * unset.
	 */
	static int getMetaData(String key) {
		int resultId = 0;
		Activity activity = Ggx.getCurrentActivity();
		PackageManager manager = activity.getPackageManager();

		try {
			ApplicationInfo info = manager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				if (info.metaData.containsKey(key)) {
					resultId = info.metaData.getInt(key);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		return resultId;
	}

	static int getSmallIcon() {
		if (sSmallIconId == 0) {
			sSmallIconId = getMetaData(LOCALNOTIFICATION_SMALL_ICON_META_KEY);
			if (sSmallIconId == 0) {
				Activity activity = Ggx.getCurrentActivity();
				final String packageName = activity.getPackageName();
				sSmallIconId = activity.getResources().getIdentifier("app_icon", "drawable", packageName);
			}
		}
		return sSmallIconId;
	}

	static String getTitle() {
		if (sTitle == null) {
			Activity activity = Ggx.getCurrentActivity();
			sTitle = activity.getString(activity.getResources().getIdentifier("app_name", "string", activity.getPackageName()));
		}
		return sTitle;
	}

	private void schedule(Calendar date, String category) {
		schedule(date, category, false);
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT gives one PendingIntent per category type.
	 * Scheduling again for the same category overwrites its extras, and AlarmManager replaces the
	 * earlier alarm for it.
	 */
	private void schedule(Calendar date, String category, boolean repeat){
		Intent intent = new Intent(mSender, LocalNotificationReceiver.class);

		intent.putExtra("ClassName", mTarget.getCanonicalName());
		intent.putExtra("Ticker", mTicker);
		intent.putExtra("ContentTitle", mContentTitle);
		intent.putExtra("ContentText", mContentText);
		intent.putExtra("LargeIconId", mLargeIconId);
		intent.putExtra("SmallIconId", mSmallIconId);
		intent.putExtra("BackgroundColor", mBackgroundColor);

		intent.setType(category);

		PendingIntent sender = PendingIntent.getBroadcast(
				mSender,
				0,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager)mSender.getSystemService(Context.ALARM_SERVICE);

		if (repeat) {
			// The interval 1000*60*60*24*7 is 604,800,000 ms, exactly one week; RTC_WAKEUP wakes
			// the device at that wall-clock time.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), 1000 * 60 * 60 * 24 * 7, sender);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), sender);
		}

	}

	public void schedule(int afterSeconds) {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.SECOND, afterSeconds);
		schedule(date, mCategory);
	}

	public void schedule(
			int year,
			int month,
			int day,
			int hourOfDay,
			int minute,
			int second){
		// Fields are read in UTC, and month is 1-based: month 1 becomes Calendar month 0.
		Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		date.set(year, month - 1, day, hourOfDay, minute, second);
		schedule(date, mCategory);
	}

	public void scheduleWithRepeat(
			int hourOfDay,
			int minute,
			int second,
			int weekFlags){
		// Bit n of weekFlags stands for weekday n counted from Sunday as 0 (DAY_OF_WEEK minus
		// SUNDAY), with times in UTC. Each set bit gets its own weekly alarm, starting on the next
		// matching day. Example: today is Wednesday (dayOfWeek 3) and weekFlags is 1 (Sunday
		// only). Only x = 4 gives index (3+4)%7 = 0, so the alarm starts four days ahead.
		Calendar base = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		int year = base.get(Calendar.YEAR);
		int month = base.get(Calendar.MONTH);
		int day = base.get(Calendar.DAY_OF_MONTH);

		Calendar today = (Calendar) base.clone();
		today.set(year, month, day, hourOfDay, minute, second);
		int dayOfWeek = today.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;

		for (int x = 0; x < 7; x++) {
			int index = (dayOfWeek + x) % 7;
			if ((weekFlags & (1 << index)) > 0) {
				Calendar date = (Calendar) today.clone();
				date.add(Calendar.DATE, x);
				// A flagged day that is today but whose time is at or before now has its first
				// firing moved a week later.
				if (date.compareTo(base) <= 0) {
					date.add(Calendar.DATE, 7);
				}
				schedule(date, mCategory + ":WEEK:" + index, true);
			}
		}
	}

	public void show(){
		Intent intent = new Intent(mSender, mTarget);
		PendingIntent target = PendingIntent.getActivity(mSender, 0, intent, 0);
		Bitmap icon = BitmapFactory.decodeResource(mSender.getResources(), mLargeIconId);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mSender);

		builder.setContentIntent(target);
		builder.setSmallIcon(mSmallIconId);
		builder.setTicker(mTicker);
		builder.setContentTitle(mContentTitle);
		builder.setContentText(mContentText);
		builder.setLargeIcon(icon);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		builder.setColor(mBackgroundColor);

		try {
			// Hashes the category and takes the first four bytes, big-endian, as the notification
			// ID. Showing again for the same category therefore replaces the earlier notification
			// instead of adding one.
			MessageDigest messageDigest = MessageDigest.getInstance("SHA");
			messageDigest.update(mCategory.getBytes());
			byte[] hash = messageDigest.digest();
			int notifyId = ((hash[0] << 24) | ((hash[1] & 0xff) << 16) | ((hash[2] & 0xff) << 8) | (hash[3] & 0xff));

			NotificationManager manager = (NotificationManager)mSender.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(notifyId, builder.build());

		} catch (NoSuchAlgorithmException e) {}
	}
}
