/*
 * Checks the device-facing plug-in calls under Robolectric: Ggx's main-thread helpers, AdSupport's
 * id reads, Clipboard from a worker thread, and SocialKit.Share's per-place intents with their
 * native callbacks. setUp builds a fresh HostActivity, whose onCreate hands it to the plug-in, and
 * empties NativeSide.calls so each test sees only its own callbacks. onWorker pairs a worker
 * thread with Host.runUntil, so a call that waits for the main thread can finish.
 */
package jp.co.gu3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.gu3.plugins.Clipboard;
import jp.co.gu3.social.SocialKit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import game.Host;
import game.HostActivity;
import game.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The list is static and shared by every test in the run; without this the exact-list
        // assertion in the share test would also see earlier tests' calls.
        NativeSide.calls.clear();
    }

    /** Runs the action on a worker thread while the main looper runs. */
    private void onWorker(Runnable action) {
        Thread worker = new Thread(action);
        worker.start();
        // Fails if the worker is still alive after 5 s, e.g. when it waits on main-thread work
        // that never ran.
        assertTrue(Host.runUntil(5000, () -> !worker.isAlive()));
    }

    @Test
    public void ggxRunsActionsOnTheMainThread() {
        AtomicReference<Thread> ranOn = new AtomicReference<Thread>();
        Ggx.runOnMainThread(() -> ranOn.set(Thread.currentThread()));
        // runOnMainThread only posts, even when called from the main thread, so nothing has run
        // before the looper is idled.
        assertNull(ranOn.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper().getThread(), ranOn.get());

        AtomicBoolean ran = new AtomicBoolean();
        AtomicBoolean ranBeforeReturn = new AtomicBoolean();
        onWorker(() -> {
            try {
                // Called from the worker, this blocks until the action has run on the main looper;
                // reading ran right after the return proves the action finished before it
                // returned, and it can only finish because runUntil turns the looper.
                Ggx.runOnUiThreadAndJoin(() -> ran.set(Looper.myLooper() == Looper.getMainLooper()));
                ranBeforeReturn.set(ran.get());
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(ranBeforeReturn.get());
    }

    @Test
    public void adSupportReadsTheDeviceIds() {
        String id = AdSupport.getAdvertisingIdentifier();
        // Throws if the id is not in UUID form; the second read must give the same value.
        UUID.fromString(id);
        assertEquals(id, AdSupport.getAdvertisingIdentifier());
        assertTrue(AdSupport.isAdvertisingTrackingEnabled());

        // commit writes the limit flag synchronously, so the very next read sees tracking as
        // disabled.
        activity.getSharedPreferences(AdvertisingIdClient.PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean(AdvertisingIdClient.KEY_LIMIT_AD_TRACKING, true).commit();
        assertFalse(AdSupport.isAdvertisingTrackingEnabled());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", AdSupport.getAndroidId());
    }

    @Test
    public void clipboardTextRoundTripsFromAWorker() {
        AtomicReference<String> empty = new AtomicReference<String>();
        AtomicReference<String> pasted = new AtomicReference<String>();
        onWorker(() -> {
            empty.set(Clipboard.getText(activity));
            Clipboard.setText(activity, "friend code 4242");
            pasted.set(Clipboard.getText(activity));
        });
        // An empty clipboard reads back as "", not null.
        assertEquals("", empty.get());
        assertEquals("friend code 4242", pasted.get());
    }

    @Test
    public void shareStartsEachAppOrReportsItMissing() {
        SocialKit.Share.send(0, "hi there");
        // Place 0 starts an ACTION_SEND intent aimed at one app package, with the text as
        // EXTRA_TEXT.
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, facebook.getAction());
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals("hi there", facebook.getStringExtra(Intent.EXTRA_TEXT));

        SocialKit.Share.send(1, "hi");
        assertEquals("http://twitter.com/share?text=hi", shadowOf(activity).getNextStartedActivity().getDataString());
        SocialKit.Share.send(2, "hi");
        assertEquals("line://msg/text/hi", shadowOf(activity).getNextStartedActivity().getDataString());
        // Place 1 carries the text as a query parameter and place 2 as the last path segment;
        // reading "%", "&", "#" and "/" back decoded shows they were encoded, so none splits the
        // URI.
        SocialKit.Share.send(1, "50% off & more #sale");
        assertEquals("50% off & more #sale", shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("text"));
        SocialKit.Share.send(2, "1/2 off & more #sale");
        assertEquals("1/2 off & more #sale", shadowOf(activity).getNextStartedActivity().getData().getLastPathSegment());

        // Places 3 and 4 start nothing and, as the list below shows, report nothing.
        SocialKit.Share.send(3, "hi");
        SocialKit.Share.send(4, "hi");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // From here a startActivity whose intent resolves to no activity fails, so place 2 now
        // reports notInstalled instead of onSucceeded.
        shadowOf(activity.getApplication()).checkActivities(true);
        SocialKit.Share.send(2, "hi");
        // One onSucceeded per started intent, in call order, then the single notInstalled.
        assertEquals(Arrays.asList("SocialKit.Share.onSucceeded(0)", "SocialKit.Share.onSucceeded(1)",
                "SocialKit.Share.onSucceeded(2)",
                "SocialKit.Share.onSucceeded(1)", "SocialKit.Share.onSucceeded(2)", "SocialKit.Share.notInstalled(2)"), NativeSide.calls);
    }
}
