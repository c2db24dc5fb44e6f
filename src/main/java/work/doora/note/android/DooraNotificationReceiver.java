/*
 * Receives the alarm broadcast set up by DooraNotifications.schedule, rebuilds the notification
 * arguments from the intent extras, and hands them to DooraNotifications.show.
 */
package work.doora.note.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** AlarmManager 在 triggerTime 到点后触发，投递一条本地通知。 */
public class DooraNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        // Only the ACTION_SHOW broadcast is handled. schedule sets no delivery id extra, so that
        // argument arrives as null.
        if (!DooraNotifications.ACTION_SHOW.equals(intent.getAction())) return;
        DooraNotifications.show(
                context,
                intent.getStringExtra(DooraNotifications.EXTRA_TITLE),
                intent.getStringExtra(DooraNotifications.EXTRA_BODY),
                intent.getStringExtra(DooraNotifications.EXTRA_CHANNEL),
                intent.getStringExtra(DooraNotifications.EXTRA_TAG),
                intent.getStringExtra(DooraNotifications.EXTRA_DEEP_LINK),
                intent.getStringExtra(DooraNotifications.EXTRA_DELIVERY_ID)
        );
    }
}
