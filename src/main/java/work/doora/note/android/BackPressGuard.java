/*
 * Decides whether a URL lies on the /assistant page or anywhere under it, and tracks the
 * press-twice-to-exit window for the back key. The two URL checks are static and keep no state.
 * Each instance holds only the time of the last unconfirmed press.
 */
package work.doora.note.android;

import java.net.URI;

/**
 * 判定 Android 返回键相关的 URL 区域，并维护连按退出确认的时间窗口。
 *
 * <p>{@link #shouldExit(long)} 维护连按退出确认的时间窗口；任何消费回退的分支都应调用 {@link #reset()}。
 */
final class BackPressGuard {

    static final long EXIT_WINDOW_MS = 2000L;

    /**
     * Long.MIN_VALUE is the "no pending press" marker, which also keeps now minus lastBackAt from
     * being computed against it.
     */
    private long lastBackAt = Long.MIN_VALUE;

    /** 当前 URL 是否正好在 /assistant 主页。 */
    static boolean isAssistantRoot(String url) {
        if (url == null) return false;
        try {
            String path = URI.create(url).getPath();
            return "/assistant".equals(path) || "/assistant/".equals(path);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** 当前 URL 是否在 /assistant 区域内。 */
    static boolean isAssistantArea(String url) {
        if (url == null) return false;
        try {
            String path = URI.create(url).getPath();
            if (path == null) return false;
            return "/assistant".equals(path) || path.startsWith("/assistant/");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * 处理一次返回动作，决定是否真退出（连按在 {@link #EXIT_WINDOW_MS} 内才退出）。
     */
    boolean shouldExit(long now) {
        // A clock that moved backwards gives a negative gap and counts as a fresh first press.
        // Example: a press at 1000 then one at 2500 gives a gap of 1500, so the app exits; a
        // second press at 3500 instead becomes the new first press.
        boolean should = lastBackAt != Long.MIN_VALUE
                && (now - lastBackAt) >= 0
                && (now - lastBackAt) <= EXIT_WINDOW_MS;
        if (should) {
            reset();
        } else {
            lastBackAt = now;
        }
        return should;
    }

    void reset() {
        lastBackAt = Long.MIN_VALUE;
    }
}
