/*
 * Keeps a registry of push token sources keyed by channel name and gathers their tokens into one
 * JSON array string. The static initializer registers FcmPushProvider before any caller can read
 * the registry. collectJson asks each registered provider in turn whether it is available and for
 * a token. It skips any that are unavailable, return an empty token, or throw.
 */
package work.doora.note.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App 侧推送通道探测注册表。
 *
 * 当前只注册 FCM。
 */
final class DooraPushProviders {
    private static final String TAG = "DooraNote";

    /**
     * Insertion order is kept, so channels() and collectJson list providers in registration order.
     * Registering a second provider with the same channel replaces the first in place.
     */
    private static final Map<String, PushTokenProvider> REGISTRY = new LinkedHashMap<>();

    interface PushTokenProvider {
        String channel();

        /** 通道能力是否就绪。 */
        boolean isAvailable(Context ctx);

        /** 拉取推送 token；异常由调用方吞掉。 */
        String fetchToken(Context ctx);
    }

    static {
        registerDefaults();
    }

    private DooraPushProviders() {}

    private static void registerDefaults() {
        register(new FcmPushProvider());
    }

    static synchronized void register(PushTokenProvider provider) {
        // Providers with an empty channel name are ignored, because the name is the registry key
        // and the JSON "channel" value.
        if (provider == null || TextUtils.isEmpty(provider.channel())) return;
        REGISTRY.put(provider.channel(), provider);
    }

    static List<String> channels() {
        return new ArrayList<>(REGISTRY.keySet());
    }

    /** 输出 `[{channel,token}, ...]`；不可用或失败的 provider 自动跳过。 */
    static String collectJson(Context ctx) {
        JSONArray arr = new JSONArray();
        for (PushTokenProvider p : REGISTRY.values()) {
            // Throwable is caught so that one failing provider, even with an Error, does not stop
            // the others from being collected.
            try {
                if (!p.isAvailable(ctx)) continue;
                String token = p.fetchToken(ctx);
                if (TextUtils.isEmpty(token)) {
                    Log.w(TAG, "native_push provider returned empty token: " + p.channel());
                    continue;
                }
                JSONObject o = new JSONObject();
                o.put("channel", p.channel());
                o.put("token", token.trim());
                arr.put(o);
            } catch (Throwable t) {
                Log.w(TAG, "native_push provider failed: " + p.channel() + " " + t);
            }
        }
        Log.i(TAG, "native_push collected channels=" + arr.length() + " of " + REGISTRY.size());
        // When no provider yields a token, the result is the empty array "[]".
        return arr.toString();
    }
}
