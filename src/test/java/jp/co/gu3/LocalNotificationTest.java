/*
 * Checks LocalNotification end to end under Robolectric: show posts through NotificationManager,
 * schedule and scheduleWithRepeat set AlarmManager alarms, firing an alarm leads to a shown
 * notification, and ProxyReceiver forwards a broadcast the same way. Each test builds a fresh
 * HostActivity and reads notifications and alarms through their shadows. describe flattens title,
 * text, ticker, color and icon into one string so a single assertion covers them all.
 */
package jp.co.gu3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.DayOfWeek;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import jp.co.gu3.receiver.ProxyReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import game.HostActivity;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private Activity activity;
    private NotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private Notification onlyNotification() {
        // Fails on zero or on two or more notifications, which is how the replace-per-category and
        // receiver tests show exactly one.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private static String describe(Notification n) {
        // color and icon are printed in hex; tickerText is joined as text.
        return n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getString(Notification.EXTRA_TEXT) + "|" + n.tickerText
                + "|" + Integer.toHexString(n.color) + "|" + Integer.toHexString(n.icon);
    }

    @Test
    public void showPostsOneNotificationPerCategory() {
        LocalNotification.createNotification("Stamina full", "Stamina", "stamina").show();
        assertEquals("punkww|Stamina full|Stamina|ff3366cc|7f020001", describe(onlyNotification()));

        // Same category again: the count stays one and the text is the new one, so the earlier
        // notification was replaced.
        LocalNotification.createNotification("Stamina full again", "Stamina", "stamina").show();
        assertEquals("punkww|Stamina full again|Stamina|ff3366cc|7f020001", describe(onlyNotification()));

        // A different category adds a second notification instead of replacing.
        LocalNotification.createNotification("Event", "Event", "event").show();
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void scheduledAlarmReachesTheReceiverWhichShowsIt() throws Exception {
        LocalNotification notification = LocalNotification.createNotification("Come back", "Ticker", "comeback");
        long before = System.currentTimeMillis();
        notification.schedule(60);
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // schedule takes seconds: the trigger must be 60000 ms after some moment between before
        // and the check.
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);

        notification.schedule(2030, 1, 2, 3, 4, 5);
        // Scheduling again for the same notification replaces the earlier alarm rather than adding
        // one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarm = alarms.peekNextScheduledAlarm();
        // The date is read as UTC with a 1-based month, here 2030-01-02T03:04:05Z; dividing both
        // sides by 1000 compares whole seconds.
        assertEquals(ZonedDateTime.of(2030, 1, 2, 3, 4, 5, 0, ZoneOffset.UTC).toInstant().toEpochMilli() / 1000, alarm.triggerAtTime / 1000);

        alarms.fireAlarm(alarm);
        // Firing sends the alarm's pending broadcast; the idle delivers it, and the shown
        // notification carries the scheduled fields.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("punkww|Come back|Ticker|ff3366cc|7f020001", describe(onlyNotification()));
    }

    @Test
    public void weeklySlotsAreScheduledAndCancelledWithTheOneShot() {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        // getDayOfWeek runs Monday 1 to Sunday 7; % 7 maps that to Sunday 0 through Saturday 6,
        // e.g. Sunday gives today 0 and tomorrow 1.
        int today = now.getDayOfWeek().getValue() % 7;
        int tomorrow = (today + 1) % 7;
        LocalNotification notification = LocalNotification.createNotification("Weekly", "Weekly", "weekly");
        notification.schedule(60);
        // One bit per weekday: today 3 and tomorrow 4 give (1 << 3) | (1 << 4) = 24; hour, minute
        // and second 0 mean midnight UTC.
        notification.scheduleWithRepeat(0, 0, 0, (1 << today) | (1 << tomorrow));

        List<String> expected = new ArrayList<String>();
        for (int day : new int[] {today, tomorrow}) {
            ZonedDateTime slot = now.toLocalDate().atStartOfDay(ZoneOffset.UTC)
                    .with(TemporalAdjusters.nextOrSame(DayOfWeek.of(day == 0 ? 7 : day)));
            // Today's midnight is already past, so its slot moves a week on; tomorrow's stays next
            // day.
            if (!slot.isAfter(now)) slot = slot.plusWeeks(1);
            // Each slot should carry type weekly:WEEK:<day>, its trigger in seconds and an
            // interval of 604800000 ms, one week.
            expected.add("weekly:WEEK:" + day + " " + slot.toInstant().toEpochMilli() / 1000 + " " + 7 * 24 * 3600 * 1000L);
        }
        List<String> scheduled = new ArrayList<String>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The one-shot alarm has interval 0, so only the repeating slots are compared.
            if (alarm.interval > 0) {
                // The slot name is read from the type of the intent inside the alarm's
                // PendingIntent.
                Intent intent = shadowOf(alarm.operation).getSavedIntent();
                scheduled.add(intent.getType() + " " + alarm.triggerAtTime / 1000 + " " + alarm.interval);
            }
        }
        // Both lists are sorted so the comparison does not depend on the order alarms are returned
        // in.
        scheduled.sort(null);
        expected.sort(null);
        assertEquals(expected, scheduled);
        // Three alarms: the one-shot plus the two weekly slots.
        assertEquals(3, alarms.getScheduledAlarms().size());

        // Cancelling the category removes all three, the one-shot and the repeating slots.
        LocalNotification.cancelNotifications("weekly");
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void proxyReceiverForwardsToTheReceiversInItsMetaData() {
        // The extras are the ones LocalNotificationReceiver reads; ClassName must resolve through
        // Class.forName or nothing is shown, and the type becomes the category.
        Intent intent = new Intent(activity, ProxyReceiver.class)
                .putExtra("ClassName", HostActivity.class.getName())
                .putExtra("Ticker", "Proxied")
                .putExtra("ContentTitle", "punkww")
                .putExtra("ContentText", "Through the proxy")
                .putExtra("SmallIconId", 0x7f020001)
                .putExtra("LargeIconId", 0x7f020001)
                .putExtra("BackgroundColor", 0xff3366cc)
                .setType("proxied");
        activity.sendBroadcast(intent);
        // Idling delivers the broadcast, and the proxied notification is the only one shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("punkww|Through the proxy|Proxied|ff3366cc|7f020001", describe(onlyNotification()));
    }
}
