/*
 * Writes JSON-described events into the Android calendar provider and removes them again. Each
 * record id that is non-empty and not all digits is mapped to a provider event id in private
 * SharedPreferences. A sync first tries to update the mapped event; if there is no mapping or no
 * row was updated, it finds or creates a local calendar, inserts the event, and stores the new
 * mapping. Reminders are replaced after every successful write. Ids that fail the record-key test
 * are never mapped, so every sync of such an id inserts a new event and a delete does nothing.
 */
package work.doora.note.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 日程原生日历写入桥接（WebView -> CalendarContract）。
 *
 * - 优先使用固定专用日历，避免污染用户个人日历；
 * - 使用内部 id -> calendar event id 映射，支持改时间与删除；
 * - 同步失败返回 false + Logcat。
 */
final class CalendarBridge {
    private static final String TAG = "DooraNote";
    private static final String PREFS = "doora_native_calendar";
    /**
     * Preference keys are this prefix plus the record id, for example "event_abc" for id "abc".
     */
    private static final String PREF_PREFIX = "event_";
    /**
     * Thirty minutes, used when endTime is missing or not after startTime; for example startTime
     * 1,000,000 with endTime 0 becomes endTime 2,800,000.
     */
    private static final long DEFAULT_DURATION_MS = 30 * 60 * 1000L;
    private static final int MAX_TITLE = 128;
    /**
     * Caps the reminder lead time at 10080 minutes (seven days).
     */
    private static final int MAX_REMINDER_MINUTES = 10080;

    private static final String CALENDAR_NAME = "doora_note";
    private static final String CALENDAR_DISPLAY_NAME = "朵然";
    private static final String ACCOUNT_NAME = "Doora";
    private static final String ACCOUNT_TYPE = CalendarContract.ACCOUNT_TYPE_LOCAL;
    private static final int CALENDAR_COLOR = 0xFF3F6F5B;

    private CalendarBridge() {}

    static boolean syncCalendarEvent(Context ctx, String json) {
        if (ctx == null || TextUtils.isEmpty(json)) return false;
        try {
            JSONObject payload = new JSONObject(json);
            long startTime = payload.optLong("startTime", 0L);
            // A missing or non-numeric startTime reads as 0 and is rejected, because the provider
            // needs a start instant in epoch milliseconds.
            if (startTime <= 0L) {
                Log.w(TAG, "native_calendar skip: startTime missing");
                return false;
            }
            long endTime = payload.optLong("endTime", 0L);
            if (endTime <= startTime) endTime = startTime + DEFAULT_DURATION_MS;
            // An empty id is allowed; the event is still written, but it gets no mapping and can't
            // be updated or deleted later.
            String id = payload.optString("id", "");
            String title = clipTitle(payload.optString("title", ""));
            String location = payload.optString("location", "").trim();
            // Zero or negative means no reminder. applyReminder still clears any existing
            // reminders for the event.
            int reminderBefore = payload.optInt("reminderMinutesBefore", 0);
            ContentResolver cr = ctx.getContentResolver();

            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.DTSTART, startTime);
            values.put(CalendarContract.Events.DTEND, endTime);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            values.put(CalendarContract.Events.ALL_DAY, 0);
            values.put(CalendarContract.Events.DESCRIPTION, "来自朵然");
            values.put(CalendarContract.Events.EVENT_LOCATION, location);

            // The update values carry no CALENDAR_ID, so an updated event stays in whatever
            // calendar it was first inserted into.
            long existingEventId = mappedEventId(ctx, id);
            if (existingEventId > 0L) {
                Uri existingUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, existingEventId);
                int updated = cr.update(existingUri, values, null, null);
                if (updated > 0) {
                    applyReminder(cr, existingEventId, reminderBefore);
                    Log.i(TAG, "native_calendar update ok id=" + id + " eventId=" + existingEventId);
                    return true;
                }
                // Zero updated rows means the mapped event no longer exists in the provider. The
                // stale mapping is dropped and control falls through to a fresh insert.
                clearMapping(ctx, id);
            }

            long calendarId = ensureCalendarId(cr);
            if (calendarId <= 0L) {
                Log.e(TAG, "native_calendar no writable calendar id=" + id);
                return false;
            }
            // The calendar id is added only on the insert path, after ensureCalendarId has
            // produced a positive id.
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            Uri inserted = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            if (inserted == null) {
                Log.e(TAG, "native_calendar insert returned null id=" + id);
                return false;
            }
            // The provider returns the new event's URI, and its last path segment is the event id
            // that gets stored in the mapping.
            long eventId = ContentUris.parseId(inserted);
            applyReminder(cr, eventId, reminderBefore);
            saveMapping(ctx, id, eventId);
            Log.i(TAG, "native_calendar insert ok id=" + id + " eventId=" + eventId);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "native_calendar sync failed", e);
            return false;
        }
    }

    static boolean deleteCalendarEvent(Context ctx, String id) {
        if (ctx == null) return false;
        // Returning true tells the caller there is nothing to undo, since such ids are never
        // mapped.
        if (!isRecordKey(id)) return true; // 非 record key（空或纯数字）无需处理
        long eventId = mappedEventId(ctx, id);
        if (eventId <= 0L) return true; // 本机无映射记录，无需再删
        try {
            ContentResolver cr = ctx.getContentResolver();
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
            // The number of deleted rows is ignored, so the mapping is cleared even when the event
            // was already gone.
            cr.delete(uri, null, null);
            clearMapping(ctx, id);
            Log.i(TAG, "native_calendar delete ok id=" + id + " eventId=" + eventId);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "native_calendar delete failed id=" + id, e);
            return false;
        }
    }

    /**
     * Finds a target calendar in three steps. It looks up the app's own local account first, then
     * tries to create that calendar through a sync-adapter URI, and finally falls back to any
     * visible writable calendar. It returns 0 when all three steps fail.
     */
    private static long ensureCalendarId(ContentResolver cr) {
        long existing = queryCalendarId(cr, ACCOUNT_NAME, ACCOUNT_TYPE);
        if (existing > 0L) return existing;

        try {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
            values.put(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE);
            values.put(CalendarContract.Calendars.NAME, CALENDAR_NAME);
            values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDAR_DISPLAY_NAME);
            values.put(CalendarContract.Calendars.CALENDAR_COLOR, CALENDAR_COLOR);
            values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
            values.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
            values.put(CalendarContract.Calendars.VISIBLE, 1);
            values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
            values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
            // The provider accepts a new calendar only from a sync adapter of its account.
            Uri syncAdapterUri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE)
                    .build();
            Uri uri = cr.insert(syncAdapterUri, values);
            if (uri != null) {
                long created = ContentUris.parseId(uri);
                if (created > 0L) {
                    Log.i(TAG, "native_calendar created local calendar id=" + created);
                    return created;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "native_calendar create local calendar failed, fallback", e);
        }

        long fallback = writableCalendarId(cr);
        if (fallback > 0L) {
            Log.w(TAG, "native_calendar fallback calendar id=" + fallback);
        }
        return fallback;
    }

    /**
     * Returns the _ID of the first calendar matching the account name and type, or 0 when there is
     * none or the query fails.
     */
    private static long queryCalendarId(ContentResolver cr, String accountName, String accountType) {
        String selection = CalendarContract.Calendars.ACCOUNT_NAME + "=? AND "
                + CalendarContract.Calendars.ACCOUNT_TYPE + "=?";
        String[] args = new String[]{accountName, accountType};
        try (Cursor cursor = cr.query(
                CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                selection,
                args,
                null
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "native_calendar query calendar failed", e);
        }
        return 0L;
    }

    /**
     * Picks a visible calendar whose access level is at least contributor, sorting IS_PRIMARY
     * descending so that a primary calendar comes first. Returns 0 when there is none.
     */
    private static long writableCalendarId(ContentResolver cr) {
        String selection = CalendarContract.Calendars.VISIBLE + "=1 AND "
                + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=?";
        String[] args = new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)};
        try (Cursor cursor = cr.query(
                CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                selection,
                args,
                CalendarContract.Calendars.IS_PRIMARY + " DESC"
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "native_calendar query writable calendar failed", e);
        }
        return 0L;
    }

    /**
     * Deletes every reminder for the event before inserting one, so repeated syncs replace the
     * reminder rather than stacking them. A request of 20000 minutes is stored as 10080. Failures
     * are only logged and do not change the sync result.
     */
    private static void applyReminder(ContentResolver cr, long eventId, int reminderBefore) {
        if (eventId <= 0L) return;
        try {
            String where = CalendarContract.Reminders.EVENT_ID + "=?";
            String[] args = new String[]{String.valueOf(eventId)};
            cr.delete(CalendarContract.Reminders.CONTENT_URI, where, args);
            if (reminderBefore <= 0) return;

            int minutes = Math.min(reminderBefore, MAX_REMINDER_MINUTES);
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Reminders.EVENT_ID, eventId);
            values.put(CalendarContract.Reminders.MINUTES, minutes);
            values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
        } catch (Exception e) {
            Log.w(TAG, "native_calendar reminder failed eventId=" + eventId, e);
        }
    }

    /**
     * Trims the title and replaces a blank title with a placeholder. It then cuts the title to 128
     * UTF-16 chars.
     */
    private static String clipTitle(String raw) {
        String title = raw == null ? "" : raw.trim();
        if (title.isEmpty()) title = "未命名日程";
        if (title.length() > MAX_TITLE) title = title.substring(0, MAX_TITLE);
        return title;
    }

    /**
     * Only non-empty ids that contain a non-digit count: "abc123" passes, while "123" and "" do
     * not.
     */
    private static boolean isRecordKey(String id) {
        if (TextUtils.isEmpty(id)) return false;
        return !TextUtils.isDigitsOnly(id);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static long mappedEventId(Context ctx, String id) {
        if (!isRecordKey(id)) return 0L;
        return prefs(ctx).getLong(PREF_PREFIX + id, 0L);
    }

    private static void saveMapping(Context ctx, String id, long eventId) {
        if (!isRecordKey(id) || eventId <= 0L) return;
        // apply() writes in the background; the in-memory value is visible to the next prefs(ctx)
        // read at once.
        prefs(ctx).edit().putLong(PREF_PREFIX + id, eventId).apply();
    }

    private static void clearMapping(Context ctx, String id) {
        if (!isRecordKey(id)) return;
        prefs(ctx).edit().remove(PREF_PREFIX + id).apply();
    }
}
