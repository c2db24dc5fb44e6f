/*
 * Covers the app's notification paths: the bridge's push-token calls, a local notification
 * scheduled through the bridge and fired by AlarmManager, and FCM data messages handed straight to
 * DooraMessagingService.onMessageReceived. Each notification's content intent is relaunched into
 * MainActivity to check the page it opens. Tag, id and channel rules are read back through the
 * shadowed NotificationManager, and the last test shows that without POST_NOTIFICATIONS neither
 * notifications nor channels are created.
 */
package work.doora.note.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static work.doora.note.android.DooraTestSupport.ORIGIN;
import static work.doora.note.android.DooraTestSupport.awaitScript;
import static work.doora.note.android.DooraTestSupport.bridge;
import static work.doora.note.android.DooraTestSupport.grant;
import static work.doora.note.android.DooraTestSupport.launchAccepted;
import static work.doora.note.android.DooraTestSupport.webView;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 18 to 20: push tokens, local notifications through the alarm, FCM messages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DooraTestSupport.RecordingWebView.class)
public class NotificationsTest {

    /**
     * Shadow of the application's NotificationManager, which the service and the alarm path post
     * through.
     */
    private static ShadowNotificationManager notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Builds an FCM data message from alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static RemoteMessage message(String... keyValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) {
            builder.addData(keyValues[i], keyValues[i + 1]);
        }
        return builder.build();
    }

    @Test
    public void pushTokensAreEmptyWithoutPushConfig() throws Exception {
        MainActivity activity = launchAccepted(new Intent());
        bridge(activity, "getPushToken");
        // Without push configuration the single token resolves to an empty string and the token
        // list to an empty JSON array.
        awaitScript("__dooraPushTokenResolve;if(r)r('')");
        bridge(activity, "getPushTokens");
        awaitScript("__dooraPushTokensResolve;if(r)r('[]')");
    }

    @Test
    public void scheduledNotificationFiresOnTheRemindChannelAndOpensItsLink() throws Exception {
        // Granted before launch so posting the notification is allowed when the alarm fires.
        grant(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launchAccepted(new Intent());
        // One minute ahead, so the trigger time is in the future.
        long at = System.currentTimeMillis() + 60_000L;
        bridge(activity, "scheduleNotification", "{\"id\":7,\"title\":\"喝水\",\"content\":\"该喝水了\","
                + "\"deepLink\":\"/assistant/messages/9\",\"triggerTime\":" + at + "}");
        awaitScript("__dooraNotifyResolve;if(r)r(true)");
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm is set for exactly the requested trigger time.
        assertEquals(at, alarm.getTriggerAtMs());

        // The alarm is allowed to fire while the device is idle.
        assertTrue(alarm.isAllowWhileIdle());
        // Firing the alarm's PendingIntent stands in for the alarm going off; idling then runs the
        // work it posts.
        alarm.operation.send();
        DooraTestSupport.idle();
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals(DooraNotifications.CHANNEL_REMIND, shown.getChannelId());
        assertEquals("喝水", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("该喝水了", shown.extras.getString(Notification.EXTRA_TEXT));

        // The content intent targets MainActivity, and launching with it loads the scheduled deep
        // link under the app origin.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ORIGIN + "/assistant/messages/9", shadowOf(webView(launchAccepted(open))).getLastLoadedUrl());

        // A trigger time of 1000 ms after the epoch is long past, and with no title the scheduling
        // call resolves false.
        bridge(activity, "scheduleNotification", "{\"id\":8,\"triggerTime\":1000}");
        awaitScript("__dooraNotifyResolve;if(r)r(false)");
    }

    @Test
    public void pushMessageShowsOnItsChannelAndOpensTheDeliveredMessage() {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        DooraMessagingService service = Robolectric.setupService(DooraMessagingService.class);
        // Kind care with push policy high: the kind decides the channel here.
        service.onMessageReceived(message("title", "关心一下", "body", "今天怎么样", "kind", "care",
                "push_policy", "high", "delivery_id", "d1"));
        // Notifications are posted with the delivery id as tag and the absolute value of its
        // hashCode as id.
        Notification care = notifications().getNotification("d1", Math.abs("d1".hashCode()));
        assertEquals(DooraNotifications.CHANNEL_CARE, care.getChannelId());
        Intent open = shadowOf(care.contentIntent).getSavedIntent();
        // The care notification opens the delivered message's page, built from its delivery id.
        assertEquals(ORIGIN + "/assistant/messages/d1", shadowOf(webView(launchAccepted(open))).getLastLoadedUrl());

        // Both messages share merge key m, so the second replaces the first instead of adding a
        // third notification.
        service.onMessageReceived(message("body", "1", "push_policy", "high", "merge_key", "m", "delivery_id", "d2"));
        service.onMessageReceived(message("body", "2", "merge_key", "m", "delivery_id", "d3",
                "deep_link", "/assistant/messages/x"));
        // Two in total: the care notification and the single merged one.
        assertEquals(2, notifications().size());
        // A merged notification is tagged with its merge key rather than its delivery id.
        Notification merged = notifications().getNotification("m", Math.abs("m".hashCode()));
        // The merged notification shows the newer body.
        assertEquals("2", merged.extras.getString(Notification.EXTRA_TEXT));
        // The second message has no kind and no push policy, so it lands on the default channel.
        assertEquals(DooraNotifications.CHANNEL_DEFAULT, merged.getChannelId());
        // With no title in the message, the app's default title is shown.
        assertEquals("朵然记", merged.extras.getString(Notification.EXTRA_TITLE));
        // An empty first argument with high as the second gives the remind channel.
        assertEquals(DooraNotifications.CHANNEL_REMIND, DooraNotifications.channelFor("", "high"));
        // The first argument is matched after trimming and ignoring case, so " Remind " still
        // gives the remind channel.
        assertEquals(DooraNotifications.CHANNEL_REMIND, DooraNotifications.channelFor(" Remind ", ""));
    }

    @Test
    public void nothingIsShownWithoutNotificationPermission() {
        // POST_NOTIFICATIONS is not granted in this test.
        DooraMessagingService service = Robolectric.setupService(DooraMessagingService.class);
        service.onMessageReceived(message("title", "t", "body", "b", "delivery_id", "d9"));
        assertEquals(0, notifications().size());
        // No channel is created either when the permission is missing.
        assertTrue(notifications().getNotificationChannels().isEmpty());
    }
}
