/*
 * Receives Firebase Cloud Messaging callbacks. Refreshed tokens are handed to
 * DooraPushRegistration. Incoming messages are turned into a local notification through
 * DooraNotifications: the channel comes from the data fields kind and push_policy, and the
 * notification tag comes from merge_key or delivery_id. The outcome is logged.
 */
package work.doora.note.android;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Firebase messaging service.
 *
 * - Receives FCM data and visible notification payloads.
 * - Builds local notifications with deep link and delivery id extras.
 */
public class DooraMessagingService extends FirebaseMessagingService {
    private static final String TAG = "DooraNote";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        DooraPushRegistration.onTokenRefreshed(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String, String> data = message.getData();
        RemoteMessage.Notification visible = message.getNotification();
        // A visible notification block takes precedence; otherwise title and body come from the
        // data map, and either may be null, which show replaces with defaults.
        String title = visible != null ? visible.getTitle() : data.get("title");
        String body = visible != null ? visible.getBody() : data.get("body");
        String kind = value(data, "kind");
        String pushPolicy = value(data, "push_policy");
        String deliveryId = value(data, "delivery_id");
        String deepLink = value(data, "deep_link");
        String mergeKey = value(data, "merge_key");
        // Messages sharing a merge_key reuse one tag and replace each other on screen. With
        // neither field set, the tag is empty and show generates a unique one.
        String tag = TextUtils.isEmpty(mergeKey) ? deliveryId : mergeKey;

        String channel = DooraNotifications.channelFor(kind, pushPolicy);
        boolean shown = DooraNotifications.show(
                this,
                title,
                body,
                channel,
                tag,
                deepLink,
                deliveryId
        );
        Log.i(TAG, "native_push received delivery=" + deliveryId
                + " kind=" + kind + " shown=" + shown);
    }

    /**
     * Missing keys become an empty string and values are trimmed, so " remind " in kind still
     * selects the reminder channel.
     */
    private static String value(Map<String, String> data, String key) {
        String raw = data == null ? null : data.get(key);
        return raw == null ? "" : raw.trim();
    }
}
