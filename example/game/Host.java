/*
 * The start: plays the game's part. It starts the stand-in servers, builds the game's activity and
 * calls the plug-in as the game's scripts do, then runs the main looper until the native side has
 * its results. Run with: mvn -q test -Dtest=Host
 */
package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import jp.co.gu3.AdSupport;
import jp.co.gu3.LocalNotification;
import jp.co.gu3.SendLogKit;
import jp.co.gu3.gacct.Client;
import jp.co.gu3.media.VideoPlayer;
import jp.co.gu3.payment.InAppBillingActivity;
import jp.co.gu3.payment.PaymentKit;
import jp.co.gu3.plugins.Clipboard;
import jp.co.gu3.social.SocialKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import servers.LogCollector;
import servers.PaymentServer;

/**
 * The class runs under the Robolectric runner, where work posted to the main looper runs only when
 * the test idles that looper, which is why the session below calls idle() or runUntil after steps
 * that post work.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

    /** Runs the main looper until done holds, for at most millis; returns done. */
    public static boolean runUntil(long millis, BooleanSupplier done) {
        // The deadline is fixed once; with millis 5000 the loop stops about 5 s after the call
        // even if done never holds.
        long end = System.currentTimeMillis() + millis;
        // done is checked before each pass, so a condition that already holds returns at once
        // without sleeping.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass drains the main looper, so callbacks that worker threads and sender tasks
            // post to it get to run.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The 20 ms pause lets other threads (HTTP sends, the clipboard worker) make
                // progress and post more work between drains.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; the final drain and check below still run.
                break;
            }
        }
        // A last drain runs work posted during the final sleep before done is read; the result
        // says whether done held in time, which Host ignores and DeviceTest asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    static void print(String line) {
        System.out.println("host: " + line);
    }

    /**
     * One pass over the plug-in in the order a game would call it, ending with waits for the
     * asynchronous results and then shutdown.
     */
    @Test
    public void start() throws Exception {
        LogCollector collector = new LogCollector(0);
        PaymentServer paymentServer = new PaymentServer(0);
        print("log collector at " + collector.url("punkww.logs") + ", payment server at " + paymentServer.url("/"));

        // setup() takes HostActivity through create, start and resume, so its onCreate hands the
        // activity to Ggx, VideoPlayer and SocialKit before any call below that starts activities
        // or adds views.
        Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        print("HostActivity resumed");

        SendLogKit.initialize("punkww", "dev", "device-0001", collector.url("punkww.logs"));
        // The tag settings are added before the first post, so the settings are already in place
        // when the game.* and ui.* logs arrive.
        SendLogKit.addTagSetting("game.**", 5, 0.5, 3, SendLogKit.LL_DEBUG);
        SendLogKit.addTagSetting("ui.*");
        SendLogKit.postLog("stage 1 cleared", "game.stage", SendLogKit.LL_INFO);
        SendLogKit.postLog("score", "12800", "game.score", SendLogKit.LL_INFO);
        Map<String, String> tap = new HashMap<String, String>();
        tap.put("button", "shop");
        SendLogKit.postLog(tap, "ui.tap", SendLogKit.LL_DEBUG);
        print("SendLogKit initialized, tags game.** and ui.* set, three logs posted");

        PaymentKit.initWithResourceId("string/public_key");
        PaymentKit.queryInventory(new String[] {"gem_100"});
        PaymentKit.startPayment("gem_100", "payload-1");
        // The runner records started activities instead of launching them; this pops the intent
        // startPayment started from the current activity, and the next line reads it, so it
        // expects one to be there.
        Intent started = shadowOf(activity).getNextStartedActivity();
        print("startPayment started " + started.getComponent().getClassName() + " for " + started.getStringExtra("productId"));
        // The billing activity is built from that intent by hand, and pause, stop and destroy
        // follow without any result set, so the purchase flow is closed unfinished.
        ActivityController<InAppBillingActivity> billing = Robolectric.buildActivity(InAppBillingActivity.class, started).setup();
        billing.pause().stop().destroy();
        print("InAppBillingActivity closed without a result");

        Client.setUserAgent("punkww/1.0 (Android)");
        // Main-thread work queued so far is drained before the three senders are created.
        shadowOf(Looper.getMainLooper()).idle();
        // Each Client send runs a sender task; its outcome comes back through the NativeSide
        // shadow for that sender, which the wait near the end looks for.
        Client.sendAge(1, paymentServer.url("/age"), "game-key", 2008, 4, 1);
        Client.sendChargeLimit(1, paymentServer.url("/charge_limit"), "game-key", "JPY", new double[] {120, 4800, 9800});
        Client.sendVerify(1, paymentServer.url("/verify"), "game-key", "JPY", "gem_100", "JPY", 120, "{\"orderId\":\"GPA.1\"}", "c2lnbmF0dXJl");

        LocalNotification notification = LocalNotification.createNotification("Your stamina is full", "Stamina", "stamina");
        notification.show();
        // The delay is in seconds: 60 gives an alarm about 60000 ms ahead, as
        // LocalNotificationTest checks.
        notification.schedule(60);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // triggerAtTime is in epoch milliseconds, so it can be turned straight into a Date.
        print("notification shown, and an alarm set for " + new Date(alarms.peekNextScheduledAlarm().triggerAtTime));

        print("AdSupport.isAdvertisingTrackingEnabled() = " + AdSupport.isAdvertisingTrackingEnabled());
        print("AdSupport.getAdvertisingIdentifier() = " + AdSupport.getAdvertisingIdentifier());
        print("AdSupport.getAndroidId() = " + AdSupport.getAndroidId());

        final AtomicReference<String> pasted = new AtomicReference<String>();
        // The clipboard is used from a worker while runUntil keeps the main looper turning; pasted
        // stays null if the worker has not finished within 5 s.
        Thread worker = new Thread(() -> {
            Clipboard.setText(activity, "friend code 4242");
            pasted.set(Clipboard.getText(activity));
        });
        worker.start();
        runUntil(5000, () -> !worker.isAlive());
        print("Clipboard.getText() = " + pasted.get());

        SocialKit.Share.send(1, "I cleared stage 1!");

        VideoPlayer player = new VideoPlayer(1L);
        player.loadAsset("opening");
        player.play();
        // Drained after play so the player's view is in the content view before the children are
        // counted, and again after detach to see it removed.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        print("VideoPlayer shown: content holds " + content.getChildCount() + " view(s)");
        player.detach();
        shadowOf(Looper.getMainLooper()).idle();
        print("VideoPlayer detached: content holds " + content.getChildCount() + " view(s)");

        // Waits up to 15 s for each sender to report; the class prefix matches both onSucceeded
        // and onFailure lines, so either outcome ends the wait.
        runUntil(15000, () -> !NativeSide.callsOf("AgeSender.").isEmpty()
                && !NativeSide.callsOf("ChargeLimitSender.").isEmpty()
                && !NativeSide.callsOf("VerifySender.").isEmpty());
        // Also waits for the collector to hold the posted ui.tap log and a paymentkit.gacct
        // record, a tag this test never posts itself.
        runUntil(15000, () -> collector.records.toString().contains("ui.tap")
                && collector.records.toString().contains("paymentkit.gacct"));

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // "android.title" and "android.text" are the extras keys Notification.EXTRA_TITLE and
        // EXTRA_TEXT name.
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            print("notification posted: " + posted.getNotification().extras.getString("android.title")
                    + " / " + posted.getNotification().extras.getString("android.text"));
        }
        print("log records received: " + collector.records.size());
        print("native calls: " + NativeSide.calls.size());

        SendLogKit.didEnterBackGround();
        PaymentKit.dispose();
        // The servers are stopped only after the plug-in calls above, so nothing they still send
        // finds them gone.
        collector.stop();
        paymentServer.stop();
        print("servers stopped");
    }
}
