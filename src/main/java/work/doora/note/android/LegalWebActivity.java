/*
 * Shows one HTTPS page in a WebView built in code, with a back label and an optional title above
 * it. onCreate reads the URL and title from the intent extras, finishes at once unless the URL is
 * https with a host, and then assembles the layout and loads the page. The same isHttps check
 * decides in-page navigation, so only https links load. Back steps through the WebView history
 * before closing, and onDestroy destroys the WebView.
 */
package work.doora.note.android;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LegalWebActivity extends Activity {

    private static final String TAG = "DooraNote";
    /**
     * Keys that callers put on the starting Intent.
     */
    static final String EXTRA_URL = "extra_url";
    static final String EXTRA_TITLE = "extra_title";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_URL);
        String title = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_TITLE);
        // Runs before any view is built, so a rejected URL leaves webView null; onBackPressed and
        // onDestroy both allow for that.
        if (!isHttps(url)) {
            Log.w(TAG, "legal page rejected");
            finish();
            return;
        }

        // One color covers the status bar, navigation bar, root and WebView background, so the
        // edges match the page area.
        final int chrome = getResources().getColor(R.color.doora_window_background, getTheme());
        getWindow().setStatusBarColor(chrome);
        getWindow().setNavigationBarColor(chrome);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(chrome);

        TextView back = new TextView(this);
        back.setText(getString(R.string.legal_back));
        back.setTextSize(15);
        back.setPadding(dp(20), dp(12), dp(20), dp(12));
        // The label closes the activity directly and skips the WebView history that the system
        // back button walks.
        back.setOnClickListener(v -> finish());
        root.addView(back, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        if (title != null && !title.isEmpty()) {
            TextView titleView = new TextView(this);
            titleView.setText(title);
            titleView.setTextSize(18);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setPadding(dp(20), 0, dp(20), dp(8));
            root.addView(titleView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        // Pages may run scripts and use DOM storage, but file: and content: URLs are unreadable
        // and http resources are never loaded into the https page.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setBackgroundColor(chrome);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String next = request.getUrl() == null ? null : request.getUrl().toString();
                // Returning true cancels the navigation, so https links load here and anything
                // else (http, mailto, custom schemes) does nothing.
                return !isHttps(next);
            }
        });
        // A height of 0 with weight 1 lets the WebView fill whatever space the back label and
        // title leave.
        root.addView(webView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);
        webView.loadUrl(url);
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Converts dp to pixels: dp(20) at density 2.75 gives round(55.0) = 55 px.
     */
    private int dp(int value) {
        return Math.round(value * density());
    }

    private static boolean isHttps(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            Uri uri = Uri.parse(url);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
