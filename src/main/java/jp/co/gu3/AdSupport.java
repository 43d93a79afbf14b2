/*
 * Reads advertising identifiers for the activity held by Ggx. Each Google Play services lookup
 * runs on a new single-thread executor while the caller blocks on the Future, because that client
 * must not be called on the main thread. Any caught failure gives a neutral result (false or null)
 * instead of an exception. getAndroidId reads the system setting directly on the calling thread.
 */
package jp.co.gu3;

import android.app.Activity;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AdSupport {

	public static Activity getCurrentActivity() {
		return Ggx.getCurrentActivity();
	}

	/**
	 * Returns true only when the lookup succeeds and limit-ad-tracking is off. Every failure path,
	 * including interruption while waiting, leaves the initial false.
	 */
	public static boolean isAdvertisingTrackingEnabled() {
		final Activity activity = getCurrentActivity();
		final ExecutorService service = Executors.newSingleThreadExecutor();
		Boolean enabled = false;
		try {
			Future<Boolean> future = service.submit(new Callable<Boolean>() {

				@Override
				public Boolean call() {
					try {
						AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(activity);
						return !info.isLimitAdTrackingEnabled();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (GooglePlayServicesRepairableException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (GooglePlayServicesNotAvailableException e) {
						e.printStackTrace();
					}
					return false;
				}

			});

			try {
				enabled = future.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		} finally {
			// Shutting down in finally lets the worker thread end even when get fails.
			if (service != null)
				service.shutdown();
		}
		return enabled;
	}

	/**
	 * Same pattern as isAdvertisingTrackingEnabled, but yields the ID string, or null when Play
	 * services is missing, unreachable or fails.
	 */
	public static String getAdvertisingIdentifier() {
		final Activity activity = getCurrentActivity();
		final ExecutorService service = Executors.newSingleThreadExecutor();
		String uuid = null;
		try {
			Future<String> future = service.submit(new Callable<String>() {

				@Override
				public String call() {
					try {
						AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(activity);
						return info.getId();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (GooglePlayServicesRepairableException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (GooglePlayServicesNotAvailableException e) {
						e.printStackTrace();
					}
					return null;
				}

			});

			try {
				uuid = future.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		} finally {
			if (service != null)
				service.shutdown();
		}
		return uuid;
	}

	/**
	 * Needs a current activity set through Ggx; with none, getting the content resolver throws a
	 * NullPointerException.
	 */
	public static String getAndroidId() {
		Activity activity = getCurrentActivity();
		return Settings.Secure.getString(activity.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

}
