/*
 * Reloads the app's WebView when the server reports a different deploy commit than the last one
 * seen. On resume, the page URL's scheme and authority become an /api/health URL, which a
 * background thread fetches and parses for a "commit" field. The first commit seen is only stored;
 * a later, different commit is stored and triggers a reload posted to the WebView. Any failure,
 * such as no health URL, a non-200 status, bad JSON or an empty commit, leaves both the stored
 * value and the page unchanged.
 */
package work.doora.note.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class WebDeployRefresh {
    private static final String TAG = "DooraNote";
    private static final String PREF = "doora_web_deploy";
    private static final String KEY_COMMIT = "last_commit";

    private WebDeployRefresh() {}

    static String healthUrlFromPageUrl(String pageUrl) {
        // file: and content: pages, and empty or null URLs, yield null, and the caller then skips
        // the check.
        if (pageUrl == null || pageUrl.isEmpty() || pageUrl.startsWith("file:") || pageUrl.startsWith("content:")) {
            return null;
        }
        try {
            Uri u = Uri.parse(pageUrl);
            String scheme = u.getScheme();
            String host = u.getEncodedAuthority();
            if (scheme == null || host == null || host.isEmpty()) return null;
            return new Uri.Builder()
                    .scheme(scheme)
                    .encodedAuthority(host)
                    .path("/api/health")
                    .build()
                    .toString();
        } catch (Exception e) {
            return null;
        }
    }

    static void maybeReloadOnResume(final Context context, final WebView webView, final String pageUrl) {
        if (context == null || webView == null) return;
        final String healthUrl = healthUrlFromPageUrl(pageUrl);
        if (healthUrl == null) return;
        new Thread(() -> {
            String commit = fetchHealthCommit(healthUrl);
            if (commit == null || commit.isEmpty()) return;
            SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            String previous = sp.getString(KEY_COMMIT, null);
            // No stored value means this is the first check: the commit becomes the baseline and
            // no reload happens.
            if (previous == null) {
                sp.edit().putString(KEY_COMMIT, commit).apply();
                return;
            }
            if (!previous.equals(commit)) {
                // The new commit is saved before the reload is posted, so one deploy change causes
                // one reload.
                sp.edit().putString(KEY_COMMIT, commit).apply();
                // The reload runs through post on the view's UI thread, not on this background
                // thread.
                webView.post(() -> {
                    try {
                        webView.reload();
                    } catch (Exception e) {
                        Log.w(TAG, "web deploy reload failed", e);
                    }
                });
            }
        }, "doora-web-deploy").start();
    }

    private static String fetchHealthCommit(String healthUrl) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(healthUrl).openConnection();
            // Connect and read each time out after 8 s; a timeout lands in the catch and returns
            // null.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            // Any status other than 200, redirects included, counts as no data.
            if (conn.getResponseCode() != 200) return null;
            try (InputStream in = conn.getInputStream();
                 BufferedReader reader = new BufferedReader(
                         new InputStreamReader(in, StandardCharsets.UTF_8))) {
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, which does not change how the JSON
                    // object parses.
                    body.append(line);
                }
                JSONObject json = new JSONObject(body.toString());
                String commit = json.optString("commit", "");
                // An empty or missing commit becomes null, which the caller treats the same as a
                // failed fetch.
                return commit.isEmpty() ? null : commit;
            }
        } catch (Exception e) {
            Log.w(TAG, "health fetch failed: " + healthUrl, e);
            return null;
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (conn != null) conn.disconnect();
        }
    }
}
