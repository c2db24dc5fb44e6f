/*
 * Creates the app's three notification channels and posts notifications, either right away or
 * later through AlarmManager. show is the single posting path. It clamps text, checks permission,
 * ensures the channels exist, and builds a tap intent that opens MainActivity with the deep link
 * and delivery id. It then posts under a (tag, id) pair derived from the tag. schedule stores the
 * same arguments as broadcast extras, and DooraNotificationReceiver feeds them back into show when
 * the alarm fires.
 */
package work.doora.note.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 通知中心。
 *
 * - 三个语义通道 + 权限门控 + 即时通知；
 * - 本地定时通知经 AlarmManager 到点投递。
 *
 * 设计约束：
 * - 提醒通道为高重要度（带振动），关怀、默认通道为默认重要度。
 * - 同一 tag 重复投递会覆盖（更新同一条通知）；未给 tag 时用带时间戳的唯一 tag 新增一条。
 * - 权限未授（Android 13+ POST_NOTIFICATIONS）时静默跳过并返回 false。
 */
final class DooraNotifications {
    /**
     * Channel ids are persisted by the system once created, so renaming one leaves the old channel
     * on installed devices.
     */
    static final String CHANNEL_REMIND = "doora_remind";
    static final String CHANNEL_CARE = "doora_care";
    static final String CHANNEL_DEFAULT = "doora_default";
    /**
     * Action and extra keys are shared between schedule, DooraNotificationReceiver, and the
     * MainActivity tap intent.
     */
    static final String ACTION_SHOW = "work.doora.note.android.SHOW_NOTIFICATION";
    static final String EXTRA_TITLE = "doora_title";
    static final String EXTRA_BODY = "doora_body";
    static final String EXTRA_CHANNEL = "doora_channel";
    static final String EXTRA_TAG = "doora_tag";
    static final String EXTRA_DEEP_LINK = "doora_deep_link";
    static final String EXTRA_DELIVERY_ID = "doora_delivery_id";

    private static final String TAG = "DooraNote";
    /**
     * Title and body limits are applied by clamp, which appends an ellipsis after cutting.
     */
    private static final int MAX_TITLE = 80;
    private static final int MAX_BODY = 200;

    private DooraNotifications() {}

    /** 幂等创建语义通道（须在通知投递前调用）。 */
    static void ensureChannels(Context ctx) {
        // Calling createNotificationChannel with an existing id updates only its name and
        // description. An importance change made here does not reach channels that are already
        // installed.
        if (ctx == null) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        createChannel(nm, ctx, CHANNEL_REMIND, R.string.notify_channel_remind, NotificationManager.IMPORTANCE_HIGH);
        createChannel(nm, ctx, CHANNEL_CARE, R.string.notify_channel_care, NotificationManager.IMPORTANCE_DEFAULT);
        createChannel(nm, ctx, CHANNEL_DEFAULT, R.string.notify_channel_default, NotificationManager.IMPORTANCE_DEFAULT);
    }

    private static void createChannel(NotificationManager nm, Context ctx, String id, int nameRes, int importance) {
        String name = ctx.getString(nameRes);
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(name);
        // Only the reminder channel is created at high importance, so it is the only one that
        // vibrates.
        channel.enableVibration(importance >= NotificationManager.IMPORTANCE_HIGH);
        nm.createNotificationChannel(channel);
    }

    /** 是否具备投递通知的权限（Android 13+ 须运行时授权；低版本以系统开关为准）。 */
    static boolean canPost(Context ctx) {
        if (ctx == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    }

    /** 按推送语义/优先级映射通知通道（高优也提升到提醒通道）。 */
    static String channelFor(String kind, String pushPolicy) {
        // kind is trimmed and lower-cased, but pushPolicy must be exactly "high". For example,
        // kind "Care" maps to the care channel, while policy "HIGH" with an unknown kind maps to
        // the default channel.
        String normalizedKind = kind == null ? "" : kind.trim().toLowerCase(Locale.ROOT);
        if ("remind".equals(normalizedKind)) return CHANNEL_REMIND;
        if ("care".equals(normalizedKind)) return CHANNEL_CARE;
        if ("high".equals(pushPolicy)) return CHANNEL_REMIND;
        return CHANNEL_DEFAULT;
    }

    /**
     * 统一投递入口（即时与定时共用）。
     * @return 是否已投递（无权限或投递被拒时返回 false）
     */
    static boolean show(Context ctx, String title, String body, String channelId,
                        String tag, String deepLink, String deliveryId) {
        if (ctx == null) return false;
        String t = clamp(TextUtils.isEmpty(title) ? "朵然记" : title, MAX_TITLE);
        // Clamping runs before the emptiness test, so a body made only of newlines or spaces also
        // gets the fallback text.
        String b = clamp(body == null ? "" : body, MAX_BODY);
        if (TextUtils.isEmpty(b)) b = "点开看看";
        // The permission check comes before any channel or intent work, so a denied app returns
        // false without side effects.
        if (!canPost(ctx)) {
            Log.w(TAG, "native_push skip: notification permission not granted");
            return false;
        }
        ensureChannels(ctx);
        String channel = TextUtils.isEmpty(channelId) ? CHANNEL_DEFAULT : channelId;
        // A missing tag becomes a timestamped one, so the notification is added instead of
        // replacing another. The same tag always gives the same numeric id, and notify keys on
        // both values, so re-posting a tag updates that notification.
        String safeTag = TextUtils.isEmpty(tag) ? ("doora_" + System.currentTimeMillis()) : tag;
        int id = Math.abs(safeTag.hashCode());

        Intent open = new Intent(ctx, MainActivity.class);
        // These flags bring an existing MainActivity to the top instead of stacking another copy;
        // the extras then arrive through its new-intent path.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!TextUtils.isEmpty(deepLink)) {
            open.putExtra(EXTRA_DEEP_LINK, deepLink);
        }
        if (!TextUtils.isEmpty(deliveryId)) {
            open.putExtra(EXTRA_DELIVERY_ID, deliveryId);
        }
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The id is used as the request code, which keeps PendingIntents for different tags apart,
        // because extras don't distinguish them. FLAG_UPDATE_CURRENT refreshes the extras when a
        // tag is reused.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, open, piFlags);

        Notification n = new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(t)
                .setContentText(b)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(b))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(CHANNEL_REMIND.equals(channel)
                        ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(CHANNEL_REMIND.equals(channel)
                        ? NotificationCompat.CATEGORY_REMINDER : NotificationCompat.CATEGORY_MESSAGE)
                .build();
        try {
            // notify can still throw SecurityException if permission is revoked between the check
            // and the post; that case returns false.
            NotificationManagerCompat.from(ctx).notify(safeTag, id, n);
        } catch (SecurityException se) {
            Log.w(TAG, "native_push notify denied: " + se.getMessage());
            return false;
        }
        Log.i(TAG, "native_push shown channel=" + channel + " tag=" + safeTag);
        return true;
    }

    /** 定时投递：把一条本地通知调度到 triggerTime（到点由 {@link DooraNotificationReceiver} 投递）。 */
    static boolean schedule(Context ctx, String json) {
        // Reads triggerTime, title, content, deepLink, and id from JSON. Only future trigger times
        // are accepted. The tag "local_" plus id (for example id 42 gives "local_42"), or plus the
        // deepLink hash when id is 0, also sets the broadcast request code. Scheduling the same
        // tag again therefore gives an equal PendingIntent, and the new alarm replaces the old
        // one.
        if (ctx == null || TextUtils.isEmpty(json)) return false;
        try {
            JSONObject o = new JSONObject(json);
            long triggerTime = o.optLong("triggerTime", 0L);
            if (triggerTime <= System.currentTimeMillis()) {
                Log.w(TAG, "native_notify skip: triggerTime in the past");
                return false;
            }
            String title = o.optString("title", "朵然记");
            String content = o.optString("content", "");
            String deepLink = o.optString("deepLink", "");
            int id = o.optInt("id", 0);
            String tag = "local_" + (id != 0 ? id : Math.abs(deepLink.hashCode()));

            Intent intent = new Intent(ctx, DooraNotificationReceiver.class);
            intent.setAction(ACTION_SHOW);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_BODY, content);
            // Every scheduled notification uses the reminder channel, whatever the payload says.
            intent.putExtra(EXTRA_CHANNEL, CHANNEL_REMIND);
            intent.putExtra(EXTRA_TAG, tag);
            intent.putExtra(EXTRA_DEEP_LINK, deepLink);
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(ctx, Math.abs(tag.hashCode()), intent, piFlags);

            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // The alarm is inexact, so delivery may come later than triggerTime.
            if (am == null) return false;
            // 非精确闹钟，允许在 Doze 空闲状态下投递。
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pi);
            Log.i(TAG, "native_notify scheduled tag=" + tag + " at=" + triggerTime);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "native_notify schedule failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Line breaks become spaces and the text is trimmed. Text longer than max is cut to max chars
     * plus "…", so the result can be max + 1 long; an 85-char title becomes 80 chars and the
     * ellipsis.
     */
    private static String clamp(String s, int max) {
        String v = s == null ? "" : s.replace('\n', ' ').replace('\r', ' ').trim();
        return v.length() <= max ? v : v.substring(0, max) + "…";
    }
}
