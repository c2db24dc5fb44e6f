/*
 * Sets up Firebase once from a JSON config compiled into BuildConfig, then fetches the messaging
 * token on demand. ensureInitialized is synchronized and keeps its first outcome in initTried and
 * initOk, so later calls return that outcome without parsing again, even after a failure. getToken
 * runs the initialization first and then blocks the calling thread on Tasks.await for up to 15
 * seconds. Every failure path returns false or an empty string instead of throwing.
 */
package work.doora.note.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class DooraPushRegistration {
    private static final String TAG = "DooraNote";
    private static final long TOKEN_TIMEOUT_SECONDS = 15;

    /**
     * Set before the config is parsed, so a missing config or a thrown exception is never retried
     * during this process.
     */
    private static boolean initTried;
    private static boolean initOk;

    private DooraPushRegistration() {}

    static synchronized boolean ensureInitialized(Context context) {
        if (initTried) {
            return initOk;
        }
        initTried = true;
        String json = BuildConfig.DOORA_PUSH_CONFIG_JSON;
        if (TextUtils.isEmpty(json) || json.trim().isEmpty()) {
            Log.w(TAG, "native_push disabled: BuildConfig.DOORA_PUSH_CONFIG_JSON empty");
            return false;
        }
        try {
            JSONObject obj = new JSONObject(json);
            // firstNonEmpty prefers the first key: if mobilesdk_app_id is "" and google_app_id is
            // set, the second one is used.
            String appId = firstNonEmpty(obj.optString("mobilesdk_app_id"), obj.optString("google_app_id"));
            String apiKey = firstNonEmpty(obj.optString("api_key"), obj.optString("google_api_key"));
            String projectId = obj.optString("project_id");
            String sender = firstNonEmpty(obj.optString("gcm_defaultSenderId"), obj.optString("project_number"));
            // Only the app id and sender id are required; projectId may be empty and the API key
            // is set only when present.
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(sender)) {
                Log.w(TAG, "native_push disabled: config missing mobilesdk_app_id / gcm_defaultSenderId");
                return false;
            }

            FirebaseOptions.Builder builder = new FirebaseOptions.Builder()
                    .setApplicationId(appId)
                    .setGcmSenderId(sender)
                    .setProjectId(projectId);
            if (!TextUtils.isEmpty(apiKey)) {
                builder.setApiKey(apiKey);
            }

            // If any FirebaseApp already exists, the default instance is reused and these options
            // are not applied. getInstance throws when no default app is among them, and the catch
            // then records the failure.
            FirebaseApp app = FirebaseApp.getApps(context).isEmpty()
                    ? null
                    : FirebaseApp.getInstance();
            if (app == null) {
                FirebaseApp.initializeApp(context, builder.build());
            }
            initOk = true;
            Log.i(TAG, "native_push firebase initialized project=" + projectId);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "native_push init failed: " + e.getMessage());
            initOk = false;
            return false;
        }
    }

    /**
     * Callers only ever get a trimmed token or "", for a null context, failed init, timeout or any
     * exception alike.
     */
    static String getToken(Context context) {
        if (context == null || !ensureInitialized(context)) {
            return "";
        }
        try {
            String token = Tasks.await(
                    FirebaseMessaging.getInstance().getToken(),
                    TOKEN_TIMEOUT_SECONDS,
                    TimeUnit.SECONDS);
            return token == null ? "" : token.trim();
        } catch (Exception e) {
            Log.w(TAG, "native_push getToken failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * Only the token's length is logged, never its value.
     */
    static void onTokenRefreshed(String token) {
        Log.i(TAG, "native_push token refreshed len=" + (token == null ? 0 : token.length()));
    }

    /**
     * Returns a if it is non-empty, else b, else ""; null inputs count as empty, so the result is
     * never null.
     */
    private static String firstNonEmpty(String a, String b) {
        if (!TextUtils.isEmpty(a)) return a;
        if (!TextUtils.isEmpty(b)) return b;
        return "";
    }
}
