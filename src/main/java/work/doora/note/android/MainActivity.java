/*
 * Runs a web app inside a full-screen WebView and gives its pages native features through a
 * JavaScript bridge object registered as window.__DooraNative. onCreate sets up the window, the
 * WebView and the voice recorder, then loads the first page only after privacy consent, unless a
 * saved WebView state is restored. Bridge calls hop to the UI thread and store pending state: the
 * permission kind, one continuation, calendar arguments, and the pick mode with its limit.
 * onRequestPermissionsResult or onActivityResult later picks that state up. Every answer goes back
 * through evalJs, which calls a one-shot window.__doora* handler and then deletes it. Navigation
 * stays on https trusted hosts, and other links go to external apps.
 */
package work.doora.note.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  private static final String TAG = "DooraNote";
  /**
   * REQ_RUNTIME is used for every permission request, so onRequestPermissionsResult can't tell
   * them apart by code. REQ_PICK is shared by the camera, gallery and file pickers, which are told
   * apart by nativePickMode instead.
   */
  private static final int REQ_RUNTIME = 1001;
  private static final int REQ_PICK = 1002;
  /**
   * These mode values tell onActivityResult which pick is in flight. That decides the result
   * limit, how the result is delivered, and which page error handler gets a failure.
   */
  private static final int NATIVE_NONE = 0;
  private static final int NATIVE_CAMERA = 1;
  private static final int NATIVE_GALLERY = 2;
  private static final int NATIVE_FILE = 3;
  /**
   * The longest bitmap side, in pixels, after downscaling in uriToJpegDataUrl. A 4000x3000 photo,
   * for example, is scaled to 1600x1200.
   */
  private static final int MAX_IMAGE_EDGE = 1600;
  /**
   * Sent to the page's location promise when neither location permission is held or a location
   * prompt is denied.
   */
  private static final String LOCATION_NOT_GRANTED_JSON =
      "{\"ok\":false,\"code\":\"location_not_granted\"}";

  private WebView webView;
  private VoiceRecorder voiceRecorder;
  private String bridgeShimJs;
  /**
   * Set by requestPermission, getCurrentLocation and beginVoiceRecording. resolvePermission reads
   * it to also reject the voice or location promise on a denial, then clears it.
   */
  private String pendingPermissionKind;
  /** WebView 内 history 返回栈深度（由 H5 上报），页面开始加载时归零 */
  private volatile int webBackDepth = 0;

  /** 应用内两次返回退出守卫 */
  private final BackPressGuard backPressGuard = new BackPressGuard();
  /**
   * Holds one continuation for the running permission prompt. A second ensurePermissions call made
   * before the result arrives replaces it, so only the latest continuation can run.
   */
  private Runnable pendingAfterPermission;
  /**
   * The calendar arguments are kept here across the permission prompt. If a value is still
   * non-null when a denial arrives, the page gets a false result for that calendar call.
   */
  private String pendingCalendarSyncJson;
  private String pendingCalendarDeleteId;
  /**
   * The FileProvider URI the camera app writes into. onActivityResult uses it when the result
   * intent carries no data, and it is saved with instance state.
   */
  private Uri cameraOutputUri;

  /**
   * Stays NATIVE_NONE unless a pick is pending. It is reset before the result is handled, so each
   * pick is answered at most once.
   */
  private int nativePickMode = NATIVE_NONE;

  /**
   * Kept between 1 and MAX_PICK_IMAGES by pickImage, and set back to 1 after every pick result.
   */
  private int galleryPickMax = 1;
  /**
   * Built on the first trustedHosts call and reused after that.
   */
  private Set<String> trustedHostCache;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restores the pick state so that a camera or picker result arriving after recreation is still
    // routed to the right handler.
    if (savedInstanceState != null) {
      nativePickMode = savedInstanceState.getInt("nativePickMode", NATIVE_NONE);
      cameraOutputUri = savedInstanceState.getParcelable("cameraOutputUri");
      galleryPickMax = savedInstanceState.getInt("galleryPickMax", 1);
    }
    // The window draws under the system bars. The insets are not applied as view padding;
    // setupSafeAreaInsets passes them to the page as CSS values.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      getWindow().setNavigationBarContrastEnforced(false);
      getWindow().setStatusBarContrastEnforced(false);
    }

    // Dark status and navigation bar icons are used in light mode, and light icons when the system
    // is in night mode.
    boolean nightMode = isSystemNightMode();
    WindowInsetsControllerCompat controller =
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    if (controller != null) {
      controller.setAppearanceLightStatusBars(!nightMode);
      controller.setAppearanceLightNavigationBars(!nightMode);
    }

    setContentView(R.layout.activity_main);
    DooraNotifications.ensureChannels(this);
    View root = findViewById(R.id.root_container);
    webView = findViewById(R.id.webview);
    webView.setBackgroundColor(
        getResources().getColor(R.color.doora_window_background, getTheme()));
    setupSafeAreaInsets(root, webView);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    settings.setSupportZoom(false);
    // The page may not load mixed content or read file: or content: URLs. Web contents debugging
    // is turned off for every WebView in the process.
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    WebView.setWebContentsDebuggingEnabled(false);
    webView.setHapticFeedbackEnabled(false);

    String ua = settings.getUserAgentString();
    // Appends the app marker and version name to the default user agent, so the server can tell
    // requests from this shell.
    settings.setUserAgentString(ua + " DooraNoteAndroid/" + BuildConfig.VERSION_NAME);

    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);
    // First-party cookies keep the login session. Third-party cookies are turned off for this
    // WebView.
    cookieManager.setAcceptThirdPartyCookies(webView, false);

    // Every public @JavascriptInterface method of DooraNativeBridge becomes callable from the
    // page. The shim text is read once here and injected again after each finished page load.
    webView.addJavascriptInterface(new DooraNativeBridge(), "__DooraNative");
    bridgeShimJs = readAssetUtf8("doora-bridge-shim.js");
    // Each listener callback answers a promise handler that the page stored on window, and deletes
    // it before calling it so it runs once.
    voiceRecorder = new VoiceRecorder(new VoiceRecorder.Listener() {
      @Override
      public void onReady() {
        // Resolves the start promise and also deletes the matching reject handler, so a later
        // deliverVoiceError finds none for this start.
        evalJs("try{var r=window.__dooraStartRecRes;delete window.__dooraStartRecRes;"
            + "var j=window.__dooraStartRecRej;delete window.__dooraStartRecRej;if(r)r();}catch(e){}");
      }

      @Override
      public void onStopped(String pcmBase64, long durationMs) {
        try {
          JSONObject payload = new JSONObject();
          payload.put("pcmBase64", pcmBase64);
          payload.put("durationMs", durationMs);
          payload.put("asrText", "");
          // Turns the JSON into the body of a single-quoted JS literal given to JSON.parse.
          // Backslashes are doubled first so that later escapes aren't doubled again. For example,
          // a"b is written by JSONObject as "a\"b", becomes "a\\"b" in the script source, and
          // JSON.parse reads a"b again.
          String json = payload.toString()
              .replace("\\", "\\\\")
              .replace("'", "\\'")
              .replace("\n", "\\n")
              .replace("\r", "\\r");
          evalJs("try{var r=window.__dooraStopRecRes;delete window.__dooraStopRecRes;"
              + "if(r)r(JSON.parse('" + json + "'));}catch(e){}");
        } catch (Exception ex) {
          // A failure while building the payload is reported through the start-recording rejection
          // handler.
          deliverVoiceError("录音失败");
        }
      }

      @Override
      public void onError(String message) {
        deliverVoiceError(message);
      }

      @Override
      public void onCancelled() {
        evalJs("try{var r=window.__dooraCancelRecRes;delete window.__dooraCancelRecRes;if(r)r();}catch(e){}");
      }
    });
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request == null ? null : request.getUrl();
        if (uri == null) {
          return false;
        }
        String url = uri.toString();
        if (isTrustedUrl(url)) {
          return false;
        }
        openExternally(uri);
        return true;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A new document starts with no reported history depth. The page reports it again through
        // setBackDepth.
        webBackDepth = 0;
        // A second check for loads that reach the WebView without going through
        // shouldOverrideUrlLoading. about: pages are let through; anything else untrusted is
        // stopped and opened outside the app.
        if (url != null && !url.startsWith("about:") && !isTrustedUrl(url)) {
          Log.w(TAG, "blocked navigation outside trusted host");
          view.stopLoading();
          openExternally(Uri.parse(url));
        }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // Window state is lost on every navigation, so the shim and current insets are injected
        // after each finished load.
        injectBridgeShim();
      }

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        /*
         * 渲染进程退出时不让整个应用崩溃：返回 true 表示已处理，
         * 最多重建 Activity 两次，之后直接结束。
         */
        Log.e(TAG, "webview render process gone, crashed=" + (detail != null && detail.didCrash()));
        // renderCrashCount is static and only ever incremented here. It therefore counts crashes
        // across recreations within one process: the first two recreate the activity and the third
        // finishes it.
        if (renderCrashCount >= 2) {
          finish();
          return true;
        }
        renderCrashCount++;
        // This flag makes onSaveInstanceState skip saving the WebView state. restoreState then
        // returns null in the new instance, which loads its page fresh.
        renderCrashRecovered = true;
        Toast.makeText(MainActivity.this, R.string.web_render_crashed, Toast.LENGTH_SHORT).show();
        recreate();
        return true;
      }
    });

    /*
     * 系统 DownloadManager（通知栏下载进度），带会话 Cookie 与 User-Agent。
     */
    webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
        startSystemDownload(url, userAgent, contentDisposition, mimetype));

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onPermissionRequest(PermissionRequest request) {
        /*
         * 拒绝 H5 的媒体权限请求；录音由原生 Bridge 完成。
         */
        request.deny();
      }
    });

    // restoreState returns null when the bundle has no WebView state. A successful restore returns
    // early, skipping the consent check and the deep link.
    if (savedInstanceState != null && webView.restoreState(savedInstanceState) != null) {
      return;
    }
    startAfterConsent();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls see this intent. Before consent is accepted, nothing
    // is loaded and the intent waits for loadInitialPage.
    setIntent(intent);
    if (!PrivacyConsent.isAccepted(this)) {
      return;
    }
    openDeepLink(resolveDeepLink(intent));
  }

  /** deep_link 优先，其次 delivery_id */
  private String resolveDeepLink(Intent intent) {
    if (intent == null) {
      return "";
    }
    // The notifications' extra key is tried first, then the literal "deep_link" key. A link is
    // trimmed, but a blank string is returned as is.
    String link = intent.getStringExtra(DooraNotifications.EXTRA_DEEP_LINK);
    if (link == null || link.isEmpty()) {
      link = intent.getStringExtra("deep_link");
    }
    if (link != null && !link.isEmpty()) {
      return link.trim();
    }
    String deliveryId = intent.getStringExtra(DooraNotifications.EXTRA_DELIVERY_ID);
    if (deliveryId == null || deliveryId.isEmpty()) {
      deliveryId = intent.getStringExtra("delivery_id");
    }
    if (deliveryId != null && !deliveryId.isEmpty()) {
      // A delivery id is turned into a message path, so "42" gives "/assistant/messages/42".
      return "/assistant/messages/" + deliveryId.trim();
    }
    return "";
  }

  private String absoluteDeepLink(String link) {
    if (link.startsWith("http://") || link.startsWith("https://")) {
      return link;
    }
    String base = getString(R.string.app_url);
    int assistantIndex = base.indexOf("/assistant");
    if (assistantIndex > 0) {
      base = base.substring(0, assistantIndex);
    }
    return link.startsWith("/") ? base + link : base + "/" + link;
  }

  private void startAfterConsent() {
    if (!PrivacyConsent.isAccepted(this)) {
      showPrivacyConsentDialog();
      return;
    }
    loadInitialPage();
  }

  /**
   * An untrusted deep link does not stop the launch. The app falls back to app_url instead.
   */
  private void loadInitialPage() {
    if (webView == null) {
      return;
    }
    String deepLink = resolveDeepLink(getIntent());
    String initialUrl = deepLink.isEmpty() ? getString(R.string.app_url) : absoluteDeepLink(deepLink);
    if (!isTrustedUrl(initialUrl)) {
      Log.w(TAG, "initial deep link rejected: outside trusted host");
      initialUrl = getString(R.string.app_url);
    }
    webView.loadUrl(initialUrl);
  }

  private void showPrivacyConsentDialog() {
    // consentDialog blocks a second dialog. Because the dialog is not cancelable, only one of its
    // two buttons can close it.
    if (isFinishing() || consentDialog != null) {
      return;
    }
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.privacy_consent_title)
        .setMessage(buildPrivacyConsentMessage())
        .setCancelable(false)
        .setPositiveButton(R.string.privacy_consent_agree, (d, which) -> {
          consentDialog = null;
          // Consent is stored before loading, so onNewIntent and onResume see it as accepted from
          // then on.
          PrivacyConsent.accept(this);
          loadInitialPage();
        })
        .setNegativeButton(R.string.privacy_consent_decline, (d, which) -> {
          consentDialog = null;
          finish();
        })
        .create();
    // The message view needs LinkMovementMethod for the ClickableSpans to react to taps. It can
    // only be found once the dialog is shown.
    dialog.setOnShowListener(d -> {
      TextView message = dialog.findViewById(android.R.id.message);
      if (message != null) {
        message.setMovementMethod(LinkMovementMethod.getInstance());
      }
    });
    consentDialog = dialog;
    dialog.show();
  }

  private CharSequence buildPrivacyConsentMessage() {
    String text = getString(R.string.privacy_consent_body);
    SpannableString spannable = new SpannableString(text);
    // Each label is linked only where its text appears in the body string.
    addLegalLink(spannable, text, getString(R.string.privacy_terms_name), legalUrl("terms"));
    addLegalLink(spannable, text, getString(R.string.privacy_policy_name), legalUrl("privacy"));
    return spannable;
  }

  private void addLegalLink(SpannableString spannable, String text, String label, String url) {
    // Only the first occurrence of the label becomes a link. If the label is not found, the text
    // is left plain.
    int start = text.indexOf(label);
    if (start < 0) {
      return;
    }
    int end = start + label.length();
    spannable.setSpan(new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        // An empty URL shows the unsupported-link toast and does not open LegalWebActivity.
        if (url.isEmpty()) {
          Toast.makeText(MainActivity.this, R.string.link_unsupported, Toast.LENGTH_SHORT).show();
          return;
        }
        Intent intent = new Intent(MainActivity.this, LegalWebActivity.class);
        intent.putExtra(LegalWebActivity.EXTRA_URL, url);
        intent.putExtra(LegalWebActivity.EXTRA_TITLE, label);
        startActivity(intent);
      }
    }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  /**
   * Uses the same origin rule as absoluteDeepLink. For example, "terms" gives origin +
   * "/legal/terms".
   */
  private String legalUrl(String path) {
    String base = getString(R.string.app_url);
    int assistantIndex = base.indexOf("/assistant");
    String origin = assistantIndex > 0 ? base.substring(0, assistantIndex) : base;
    return origin + "/legal/" + path;
  }

  /**
   * Requires the https scheme and an exact host match, ignoring case. Subdomains of a trusted host
   * don't match, and an empty URL or a parse error counts as untrusted.
   */
  private boolean isTrustedUrl(String url) {
    if (url == null || url.isEmpty()) {
      return false;
    }
    try {
      Uri uri = Uri.parse(url);
      if (!"https".equalsIgnoreCase(uri.getScheme())) {
        return false;
      }
      String host = uri.getHost();
      return host != null && trustedHosts().contains(host.toLowerCase(Locale.ROOT));
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Holds the host of app_url plus one fixed extra host. An entry is skipped if it parses to no
   * host.
   */
  private Set<String> trustedHosts() {
    Set<String> cached = trustedHostCache;
    if (cached != null) {
      return cached;
    }
    Set<String> hosts = new HashSet<>();
    for (String base : new String[] {
        getString(R.string.app_url),
        "https://app.notes-host.example"
    }) {
      try {
        String host = Uri.parse(base).getHost();
        if (host != null && !host.isEmpty()) {
          hosts.add(host.toLowerCase(Locale.ROOT));
        }
      } catch (Exception ignored) {
      }
    }
    trustedHostCache = hosts;
    return hosts;
  }

  /**
   * Only http, https, tel, mailto and sms are handed to other apps, and any other scheme just
   * shows a toast. CATEGORY_BROWSABLE limits the targets to activities that accept browsable
   * links, and FLAG_ACTIVITY_NEW_TASK starts them in their own task.
   */
  private void openExternally(Uri uri) {
    if (uri == null) {
      return;
    }
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    if (!"http".equals(scheme)
        && !"https".equals(scheme)
        && !"tel".equals(scheme)
        && !"mailto".equals(scheme)
        && !"sms".equals(scheme)) {
      Log.w(TAG, "unsupported link scheme blocked: " + scheme);
      Toast.makeText(this, R.string.link_unsupported, Toast.LENGTH_SHORT).show();
      return;
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } catch (Exception e) {
      Log.w(TAG, "open external link failed: " + scheme, e);
      Toast.makeText(this, R.string.link_unsupported, Toast.LENGTH_SHORT).show();
    }
  }

  /** Content-Disposition 中的 filename*（UTF-8）与 filename */
  private static final Pattern FILENAME_STAR_RE =
      Pattern.compile("filename\\*\\s*=\\s*(?:UTF-8|utf-8)?''([^;]+)");
  /**
   * FILENAME_STAR_RE matches the extended form, with the charset optional:
   * filename*=UTF-8''my%20note.pdf gives my%20note.pdf before decoding. FILENAME_RE takes a plain
   * value with or without quotes: filename="a.pdf" gives a.pdf.
   */
  private static final Pattern FILENAME_RE =
      Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?");

  private void startSystemDownload(
      String url, String userAgent, String contentDisposition, String mimetype) {
    // Null or blank URLs are ignored without any message.
    if (url == null || url.trim().isEmpty()) {
      return;
    }
    Uri uri = Uri.parse(url.trim());
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    // isTrustedUrl already demands https, so http downloads are rejected here as well. Only the
    // path is logged.
    if ((!"http".equals(scheme) && !"https".equals(scheme)) || !isTrustedUrl(uri.toString())) {
      Log.w(TAG, "download blocked path=" + uri.getPath());
      Toast.makeText(this, R.string.download_unsupported, Toast.LENGTH_SHORT).show();
      return;
    }
    /*
     * 文件名解析顺序：
     * 1) Content-Disposition filename*（UTF-8）
     * 2) Content-Disposition filename=
     * 3) URL 末段
     */
    String fileName = downloadFileName(uri, contentDisposition);
    try {
      DownloadManager.Request request = new DownloadManager.Request(uri);
      CookieManager cookieManager = CookieManager.getInstance();
      // DownloadManager does its own HTTP requests, so the WebView's cookies for this URL and the
      // page's user agent are added by hand for sessions that need a login.
      String cookies = cookieManager.getCookie(uri.toString());
      if (cookies != null && !cookies.isEmpty()) {
        request.addRequestHeader("Cookie", cookies);
      }
      if (userAgent != null && !userAgent.isEmpty()) {
        request.addRequestHeader("User-Agent", userAgent);
      }
      if (mimetype != null && !mimetype.isEmpty()) {
        request.setMimeType(mimetype);
      }
      request.setTitle(fileName);
      request.setNotificationVisibility(
          DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
      // If the public Downloads folder can't be used, the file goes to this app's external
      // Downloads directory under the same name.
      try {
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
      } catch (Exception e) {
        Log.w(TAG, "public downloads unavailable, fallback to app dir", e);
        request.setDestinationInExternalFilesDir(
            this, Environment.DIRECTORY_DOWNLOADS, fileName);
      }
      DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
      // Without a DownloadManager, a failure toast is shown and nothing is queued.
      if (dm == null) {
        Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
        return;
      }
      dm.enqueue(request);
      Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show();
      Log.i(TAG, "download enqueued name=" + fileName);
    } catch (Exception e) {
      Log.w(TAG, "download enqueue failed", e);
      Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Tries the percent-decoded extended name first, then the plain name, then the last URL segment,
   * then "download.bin". A decode error clears the name, so the next source is tried.
   */
  private static String downloadFileName(Uri uri, String contentDisposition) {
    String disposition = contentDisposition == null ? "" : contentDisposition;
    String fileName = "";
    Matcher starMatcher = FILENAME_STAR_RE.matcher(disposition);
    if (starMatcher.find()) {
      try {
        fileName = URLDecoder.decode(starMatcher.group(1).trim().replace("\"", ""), "UTF-8");
      } catch (Exception ignored) {
        fileName = "";
      }
    }
    if (fileName.isEmpty()) {
      Matcher matcher = FILENAME_RE.matcher(disposition);
      if (matcher.find()) {
        fileName = matcher.group(1).trim();
      }
    }
    if (fileName.isEmpty()) {
      String last = uri.getLastPathSegment();
      fileName = last != null && !last.isEmpty() ? last : "download.bin";
    }
    // Replaces each path separator, reserved character or control whitespace with "-". For
    // example, "a:b/c.txt" becomes "a-b-c.txt".
    fileName = fileName.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "-").trim();
    // Names that end up empty, "." or ".." are replaced with a fixed default name, so the name
    // can't step out of the target folder.
    if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
      return "doora-note-download";
    }
    return fileName;
  }

  /**
   * Uses the same origin rule as legalUrl, with "/login" appended.
   */
  private String loginUrl() {
    String base = getString(R.string.app_url);
    int assistantIndex = base.indexOf("/assistant");
    String origin = assistantIndex > 0 ? base.substring(0, assistantIndex) : base;
    return origin + "/login";
  }

  /**
   * Resolves the link like absoluteDeepLink does. Unlike loadInitialPage, an untrusted result is
   * dropped and the current page stays.
   */
  private void openDeepLink(String link) {
    if (link == null || link.isEmpty() || webView == null) return;
    String absolute;
    if (link.startsWith("http://") || link.startsWith("https://")) {
      absolute = link;
    } else {
      String base = getString(R.string.app_url);
      int assistantIndex = base.indexOf("/assistant");
      if (assistantIndex > 0) {
        base = base.substring(0, assistantIndex);
      }
      absolute = link.startsWith("/") ? base + link : base + "/" + link;
    }
    if (!isTrustedUrl(absolute)) {
      Log.w(TAG, "deep link rejected: outside trusted host");
      return;
    }
    webView.loadUrl(absolute);
  }

  private boolean isSystemNightMode() {
    // Masking uiMode leaves only the night bits. "Undefined" counts as not night.
    int mode = getResources().getConfiguration().uiMode
        & Configuration.UI_MODE_NIGHT_MASK;
    return mode == Configuration.UI_MODE_NIGHT_YES;
  }

  /**
   * 根布局不消费 inset，把刘海/状态栏与键盘 inset 转成 CSS 变量注入 WebView。
   */
  private void setupSafeAreaInsets(View root, WebView web) {
    // Neither view gets padding. The page draws under the system bars and uses the CSS values that
    // pushSafeAreaToWeb sends.
    root.setPadding(0, 0, 0, 0);
    web.setPadding(0, 0, 0, 0);
    // Pushes a first value from the status bar dimension before the first inset callback arrives.
    applyTopSafeAreaToWeb(getStatusBarHeightFallback());
    ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
      int top = insets.getInsets(
          WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()).top;
      // The top inset covers both the system bars and a display cutout, but is never smaller than
      // the status bar dimension.
      applyTopSafeAreaToWeb(Math.max(top, getStatusBarHeightFallback()));
      int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
      applyKeyboardInsetToWeb(imeBottom);
      // The insets are returned unchanged, so child views also receive them.
      return insets;
    });
    ViewCompat.requestApplyInsets(root);
  }

  private void applyTopSafeAreaToWeb(int topPx) {
    // safeBottomCssPx is always set to 0 here. The keyboard inset is sent separately through
    // applyKeyboardInsetToWeb.
    safeTopCssPx = physicalPxToCssPx(topPx);
    safeBottomCssPx = 0;
    pushSafeAreaToWeb();
  }

  /**
   * Converts device pixels to CSS pixels by dividing by the display density and rounding. For
   * example, 84 px at density 2.625 gives 32, and zero or negative input gives 0.
   */
  private int physicalPxToCssPx(int physicalPx) {
    if (physicalPx <= 0) {
      return 0;
    }
    float density = getResources().getDisplayMetrics().density;
    if (density <= 0f) {
      return physicalPx;
    }
    return Math.round(physicalPx / density);
  }

  /** inset 偏小或为 0 时以系统状态栏高度兜底 */
  private int getStatusBarHeightFallback() {
    try {
      // Looks up the platform's status_bar_height dimension by name. If it is missing or the
      // lookup fails, the fallback is 0.
      int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
      if (id > 0) {
        return getResources().getDimensionPixelSize(id);
      }
    } catch (Exception ignored) {
    }
    return 0;
  }

  /**
   * Calls the page's __dooraUpdateSafeArea if it exists. Otherwise it writes --da-safe-top and
   * --da-safe-bottom directly on the root element. The try/catch keeps page errors inside the
   * page.
   */
  private void pushSafeAreaToWeb() {
    String js =
        "try{"
            + "if(window.__dooraUpdateSafeArea){window.__dooraUpdateSafeArea("
            + safeTopCssPx
            + ","
            + safeBottomCssPx
            + ");}"
            + "else if(document.documentElement){"
            + "document.documentElement.style.setProperty('--da-safe-top','"
            + safeTopCssPx
            + "px');"
            + "document.documentElement.style.setProperty('--da-safe-bottom','"
            + safeBottomCssPx
            + "px');"
            + "}"
            + "}catch(e){}";
    evalJs(js);
  }

  private void applyKeyboardInsetToWeb(int bottomPx) {
    int keyboardCssPx = physicalPxToCssPx(bottomPx);
    // Unchanged values are skipped, so repeated inset dispatches don't run the script again.
    if (keyboardCssPx == keyboardInsetCssPx) {
      return;
    }
    keyboardInsetCssPx = keyboardCssPx;
    pushKeyboardInsetToWeb();
  }

  private void pushKeyboardInsetToWeb() {
    String js =
        "try{"
            + "if(window.__dooraUpdateKeyboardInset){window.__dooraUpdateKeyboardInset("
            + keyboardInsetCssPx
            + ");}"
            + "}catch(e){}";
    evalJs(js);
  }

  /**
   * Always answers the generic permission promise. On a denial it also rejects the voice start or
   * answers the location request, according to pendingPermissionKind.
   */
  private void resolvePermission(boolean granted) {
    evalJs("try{var r=window.__dooraPermResolve;delete window.__dooraPermResolve;if(r)r("
        + granted + ");}catch(e){}");
    if (!granted && "microphone".equals(pendingPermissionKind)) {
      deliverVoiceError("未获得麦克风权限");
    }
    // A denied location also answers the pending location request.
    if (!granted && "location".equals(pendingPermissionKind)) {
      deliverLocationJson(LOCATION_NOT_GRANTED_JSON);
    }
    pendingPermissionKind = null;
  }

  /**
   * JSONObject.quote wraps the JSON text in a JS string literal. The page receives a string, not
   * an object.
   */
  private void deliverLocationJson(String json) {
    evalJs("try{var r=window.__dooraLocResolve;delete window.__dooraLocResolve;if(r)r("
        + JSONObject.quote(json) + ");}catch(e){}");
  }

  private void deliverCalendarSyncResult(boolean ok) {
    evalJs("try{var r=window.__dooraSyncCalResolve;delete window.__dooraSyncCalResolve;if(r)r("
        + ok + ");}catch(e){}");
  }

  private void deliverCalendarDeleteResult(boolean ok) {
    evalJs("try{var r=window.__dooraDelCalResolve;delete window.__dooraDelCalResolve;if(r)r("
        + ok + ");}catch(e){}");
  }

  /**
   * The error goes to the start-recording reject handler, which is deleted once used. The message
   * is quoted as a JS string for new Error.
   */
  private void deliverVoiceError(String message) {
    evalJs("try{var j=window.__dooraStartRecRej;delete window.__dooraStartRecRej;if(j)j(new Error("
        + JSONObject.quote(message) + "));}catch(e){}");
  }

  /**
   * If every permission is already granted, the continuation runs at once. Otherwise only the
   * missing permissions are requested, and the continuation waits in pendingAfterPermission.
   */
  private void ensurePermissions(String[] perms, Runnable afterGranted) {
    List<String> missing = new ArrayList<>();
    for (String perm : perms) {
      if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
        missing.add(perm);
      }
    }
    if (missing.isEmpty()) {
      afterGranted.run();
      return;
    }
    pendingAfterPermission = afterGranted;
    requestPermissions(missing.toArray(new String[0]), REQ_RUNTIME);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != REQ_RUNTIME) {
      return;
    }
    // All requested permissions must be granted. An empty result array, which the system gives
    // when the request is interrupted, counts as a denial.
    boolean ok = grantResults.length > 0;
    for (int result : grantResults) {
      if (result != PackageManager.PERMISSION_GRANTED) {
        ok = false;
        break;
      }
    }
    // The continuation is taken and cleared before it runs, so it runs at most once.
    Runnable next = pendingAfterPermission;
    pendingAfterPermission = null;
    if (ok && next != null) {
      next.run();
    } else {
      // A denial answers every kind of pending request: the generic promise, any pending calendar
      // call, and a pending camera capture through the image error handler.
      resolvePermission(false);
      if (pendingCalendarSyncJson != null) {
        pendingCalendarSyncJson = null;
        deliverCalendarSyncResult(false);
      }
      if (pendingCalendarDeleteId != null) {
        pendingCalendarDeleteId = null;
        deliverCalendarDeleteResult(false);
      }
      if (nativePickMode != NATIVE_NONE) {
        nativePickMode = NATIVE_NONE;
        deliverNativeImageError("未获得所需权限");
      }
    }
  }

  /**
   * Opens an ACTION_GET_CONTENT chooser for the given MIME type. It returns false if the launch
   * throws, so the caller can reset its pick state.
   */
  private boolean openGalleryPicker(String mimeType, boolean allowMultiple) {
    try {
      Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
      pick.addCategory(Intent.CATEGORY_OPENABLE);
      pick.setType(mimeType);
      pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
      startActivityForResult(Intent.createChooser(pick, "选择"), REQ_PICK);
      return true;
    } catch (Exception e) {
      Log.e(TAG, "gallery open failed", e);
      return false;
    }
  }

  /** @return 错误原因；成功返回 null */
  private String openCameraCaptureOrReason() {
    // Creates an empty file under cache/camera, named with a timestamp, for the camera to fill.
    // Each failing step returns its own message instead of launching.
    File dir = new File(getCacheDir(), "camera");
    if (!dir.exists() && !dir.mkdirs()) {
      return "无法创建缓存目录";
    }
    File photo = new File(dir, "capture_" + System.currentTimeMillis() + ".jpg");
    try {
      // The create step only fails if createNewFile returned false and the file still doesn't
      // exist.
      if (!photo.createNewFile() && !photo.exists()) {
        return "无法创建照片文件";
      }
    } catch (Exception e) {
      return "无法创建照片文件";
    }
    Uri uri;
    try {
      uri = FileProvider.getUriForFile(
          this, getPackageName() + ".fileprovider", photo);
    } catch (Exception e) {
      return "FileProvider 失败";
    }
    // Set before launching so that onActivityResult, or a recreated instance, can find the photo.
    // It is cleared again if the launch fails.
    cameraOutputUri = uri;
    Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
    capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    // Besides the ClipData, a read and write grant is given to every activity that resolves the
    // capture intent, so whichever camera app handles it can write to the URI.
    capture.setClipData(ClipData.newUri(getContentResolver(), "DooraNotePhoto", uri));
    List<ResolveInfo> apps = getPackageManager().queryIntentActivities(
        capture, PackageManager.MATCH_DEFAULT_ONLY);
    for (ResolveInfo info : apps) {
      if (info.activityInfo != null) {
        grantUriPermission(info.activityInfo.packageName, uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      }
    }
    try {
      startActivityForResult(capture, REQ_PICK);
      return null;
    } catch (Exception e) {
      cameraOutputUri = null;
      return "无法打开相机";
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != REQ_PICK) {
      return;
    }
    // The mode is read and reset first, so each result is routed only once. A cancelled or failed
    // result sends nothing to the page.
    int mode = nativePickMode;
    nativePickMode = NATIVE_NONE;
    if (resultCode != RESULT_OK) {
      cameraOutputUri = null;
      return;
    }
    List<Uri> uris = new ArrayList<>();
    // Only a gallery pick can return more than one item.
    int maxPick = mode == NATIVE_GALLERY ? galleryPickMax : 1;
    boolean overLimit = false;
    if (data != null && data.getClipData() != null) {
      ClipData clip = data.getClipData();
      // Items beyond the limit are dropped and overLimit is set. For example, with a limit of 3
      // and 5 selected, the first 3 are kept and overLimit is true.
      overLimit = mode == NATIVE_GALLERY && clip.getItemCount() > maxPick;
      for (int i = 0; i < clip.getItemCount() && uris.size() < maxPick; i++) {
        Uri uri = clip.getItemAt(i).getUri();
        if (uri != null) {
          uris.add(uri);
        }
      }
    } else {
      // A single result uses the intent's data URI. If that is missing, as with a camera that
      // wrote to EXTRA_OUTPUT, the stored camera URI is used.
      Uri uri = (data != null && data.getData() != null) ? data.getData() : cameraOutputUri;
      if (uri != null) {
        uris.add(uri);
      }
    }
    cameraOutputUri = null;
    galleryPickMax = 1;
    if (uris.isEmpty()) {
      if (mode == NATIVE_FILE) {
        deliverNativeFileError("未选择文件");
      } else {
        deliverNativeImageError(mode == NATIVE_CAMERA ? "拍照失败" : "未选择图片");
      }
      return;
    }
    // A file pick sends its first URI. An image pick sends one image through the single-image path
    // and several through the batch path.
    if (mode == NATIVE_FILE) {
      deliverNativeFile(uris.get(0));
    } else if (uris.size() == 1) {
      deliverNativeImage(uris.get(0), overLimit, maxPick);
    } else {
      deliverNativeImages(uris, overLimit, maxPick);
    }
  }

  private void deliverNativeImage(Uri uri) {
    deliverNativeImage(uri, false, MAX_PICK_IMAGES);
  }

  /**
   * Decoding and re-encoding run on their own thread, and evalJs moves the script back to the main
   * thread. When overLimit is true with a limit of 3, the options argument is
   * ",{overLimit:true,max:3}".
   */
  private void deliverNativeImage(Uri uri, boolean overLimit, int maxCount) {
    new Thread(() -> {
      try {
        String dataUrl = uriToJpegDataUrl(uri);
        if (dataUrl == null) {
          runOnUiThread(() -> deliverNativeImageError("图片读取失败"));
          return;
        }
        String opts = overLimit ? ",{overLimit:true,max:" + Math.max(1, maxCount) + "}" : "";
        String js = "(function(){try{var fn=window.__dooraNativeImage;"
            + "if(typeof fn==='function')fn(" + JSONObject.quote(dataUrl) + opts + ");"
            + "}catch(e){}})();";
        evalJs(js);
      } catch (Exception e) {
        Log.e(TAG, "deliverNativeImage", e);
        runOnUiThread(() -> deliverNativeImageError("图片处理失败"));
      }
    }, "doora-image").start();
  }

  private void deliverNativeImages(List<Uri> uris) {
    deliverNativeImages(uris, false, MAX_PICK_IMAGES);
  }

  /**
   * Images that can't be read are skipped, and an error is reported only when none could be read.
   * If the page has no batch handler, the single-image handler gets the result, but only when
   * exactly one image was read.
   */
  private void deliverNativeImages(List<Uri> uris, boolean overLimit, int maxCount) {
    new Thread(() -> {
      try {
        JSONArray arr = new JSONArray();
        for (Uri uri : uris) {
          String dataUrl = uriToJpegDataUrl(uri);
          if (dataUrl != null) {
            arr.put(dataUrl);
          }
        }
        if (arr.length() == 0) {
          runOnUiThread(() -> deliverNativeImageError("图片读取失败"));
          return;
        }
        String json = arr.toString();
        String opts = overLimit ? ",{overLimit:true,max:" + Math.max(1, maxCount) + "}" : "";
        String js = "(function(){try{var fn=window.__dooraNativeImageBatch;"
            + "if(typeof fn==='function'){fn(" + json + opts + ");return;}"
            + "var one=window.__dooraNativeImage;"
            + "if(typeof one==='function'&&" + json + ".length===1){one("
            + JSONObject.quote(arr.getString(0)) + ");}"
            + "}catch(e){}})();";
        evalJs(js);
      } catch (Exception e) {
        Log.e(TAG, "deliverNativeImages", e);
        runOnUiThread(() -> deliverNativeImageError("图片处理失败"));
      }
    }, "doora-image-batch").start();
  }

  /**
   * Runs on its own thread. The MIME type defaults to application/octet-stream, the whole file is
   * read into memory as base64, and the payload is escaped the same way as the voice result before
   * JSON.parse.
   */
  private void deliverNativeFile(Uri uri) {
    new Thread(() -> {
      try {
        String name = queryDisplayName(uri);
        String mime = getContentResolver().getType(uri);
        if (mime == null || mime.isEmpty()) {
          mime = "application/octet-stream";
        }
        String dataUrl = uriToDataUrl(uri, mime);
        if (dataUrl == null) {
          runOnUiThread(() -> deliverNativeFileError("文件读取失败"));
          return;
        }
        JSONObject payload = new JSONObject();
        payload.put("fileName", name);
        payload.put("dataUrl", dataUrl);
        String json = payload.toString()
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r");
        String js = "(function(){try{var fn=window.__dooraNativeFile;"
            + "if(typeof fn==='function')fn(JSON.parse('" + json + "'));"
            + "}catch(e){}})();";
        evalJs(js);
      } catch (Exception e) {
        Log.e(TAG, "deliverNativeFile", e);
        runOnUiThread(() -> deliverNativeFileError("文件处理失败"));
      }
    }, "doora-file").start();
  }

  /**
   * Uses the provider's DISPLAY_NAME column. A missing column, a blank value or a query failure
   * gives the fixed default name.
   */
  private String queryDisplayName(Uri uri) {
    String name = "附件";
    try (Cursor cursor = getContentResolver().query(
        uri, null, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (idx >= 0) {
          name = cursor.getString(idx);
        }
      }
    } catch (Exception ignored) {
    }
    return name == null || name.trim().isEmpty() ? "附件" : name.trim();
  }

  /**
   * Reads the whole stream into memory, stopping when read returns 0 or -1. It returns null when
   * the resolver gives no stream.
   */
  private String uriToDataUrl(Uri uri, String mime) throws Exception {
    try (InputStream in = getContentResolver().openInputStream(uri)) {
      if (in == null) {
        return null;
      }
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      int read;
      while ((read = in.read(chunk)) > 0) {
        buf.write(chunk, 0, read);
      }
      return "data:" + mime + ";base64," + Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP);
    }
  }

  /**
   * The image is decoded at full size, then scaled so its longest edge is MAX_IMAGE_EDGE. For
   * example, 3000x4000 uses scale 0.4 and becomes 1200x1600. Returns null if the stream or the
   * decode fails.
   */
  private String uriToJpegDataUrl(Uri uri) throws Exception {
    try (InputStream in = getContentResolver().openInputStream(uri)) {
      if (in == null) {
        return null;
      }
      Bitmap src = BitmapFactory.decodeStream(in);
      if (src == null) {
        return null;
      }
      int w = src.getWidth();
      int h = src.getHeight();
      if (Math.max(w, h) > MAX_IMAGE_EDGE) {
        float scale = MAX_IMAGE_EDGE / (float) Math.max(w, h);
        int nw = Math.round(w * scale);
        int nh = Math.round(h * scale);
        src = Bitmap.createScaledBitmap(src, nw, nh, true);
      }
      // Re-encoding drops the EXIF orientation tag, so its rotation is applied to the pixels.
      int orientation;
      // The first stream was used up by the decode, so the EXIF data is read from a second stream
      // of the same URI.
      try (InputStream exifIn = getContentResolver().openInputStream(uri)) {
        orientation = exifIn == null ? ExifInterface.ORIENTATION_NORMAL
            : new ExifInterface(exifIn).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      }
      // Only the 90, 180 and 270 degree tags rotate the image. Every other orientation value,
      // including mirrored ones, is treated as 0.
      int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
          : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
          : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
      if (degrees != 0) {
        Matrix rotate = new Matrix();
        rotate.postRotate(degrees);
        src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), rotate, true);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Encodes the image as JPEG at quality 85. The bitmap is recycled only after compress has
      // finished with it.
      src.compress(Bitmap.CompressFormat.JPEG, 85, out);
      src.recycle();
      return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
  }

  /**
   * Both error helpers call their handler only if the page defined it as a function. The message
   * is passed as a quoted JS string.
   */
  private void deliverNativeImageError(String message) {
    evalJs("(function(){try{var fn=window.__dooraNativeImageError;"
        + "if(typeof fn==='function')fn(" + JSONObject.quote(message) + ");}catch(e){}})();");
  }

  private void deliverNativeFileError(String message) {
    evalJs("(function(){try{var fn=window.__dooraNativeFileError;"
        + "if(typeof fn==='function')fn(" + JSONObject.quote(message) + ");}catch(e){}})();");
  }

  private void injectBridgeShim() {
    // If the asset couldn't be read, the shim is empty and nothing is injected on this load.
    if (webView == null || bridgeShimJs == null || bridgeShimJs.isEmpty()) {
      return;
    }
    /* 先注入审核登录脚本，再注入原生 Bridge shim。 */
    webView.evaluateJavascript(reviewLoginScript(), null);
    webView.evaluateJavascript(bridgeShimJs, null);
    // Sends the current top inset and keyboard inset to the freshly loaded page.
    pushSafeAreaToWeb();
    pushKeyboardInsetToWeb();
  }

  /**
   * 审核演示账号脚本：账号为空时注入 window.__DOORA_REVIEW__ = null。
   */
  private String reviewLoginScript() {
    // Both values are trimmed. A blank phone gives null whatever the code is.
    String phone = ReviewLoginConfig.PHONE.trim();
    String code = ReviewLoginConfig.CODE.trim();
    if (phone.isEmpty()) {
      return "window.__DOORA_REVIEW__=null;";
    }
    return "window.__DOORA_REVIEW__={phone:" + jsStringLiteral(phone)
        + ",code:" + jsStringLiteral(code) + "};";
  }

  /**
   * Produces a single-quoted JS literal, and null gives ''. For example, it's becomes 'it\'s'.
   * U+2028 and U+2029 are escaped because older JavaScript engines treat them as line breaks
   * inside string literals.
   */
  private static String jsStringLiteral(String value) {
    String escaped = value == null ? "" : value;
    escaped = escaped.replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\u2028", "\\u2028")
        .replace("\u2029", "\\u2029");
    return "'" + escaped + "'";
  }

  /**
   * Can be called from any thread; calls off the main looper are posted to the UI thread. The null
   * check sits inside the posted block because the WebView may have been destroyed by the time it
   * runs.
   */
  private void evalJs(String js) {
    if (js == null) {
      return;
    }
    if (Looper.myLooper() != Looper.getMainLooper()) {
      runOnUiThread(() -> {
        if (webView != null) {
          webView.evaluateJavascript(js, null);
        }
      });
      return;
    }
    if (webView != null) {
      webView.evaluateJavascript(js, null);
    }
  }

  /**
   * Reads the asset in 4 KB chunks and decodes it as UTF-8 only once all of it has been read.
   */
  private String readAssetUtf8(String name) {
    /*
     * 读取随 APK 分发的 asset 文本（UTF-8），失败返回空串。
     */
    try (InputStream in = getAssets().open(name);
        ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[4096];
      int read;
      while ((read = in.read(chunk)) > 0) {
        buf.write(chunk, 0, read);
      }
      return buf.toString("UTF-8");
    } catch (Exception e) {
      Log.e(TAG, "read asset " + name, e);
      return "";
    }
  }

  /**
   * "medium" gives a 36 ms pulse and any other value gives 18 ms, at the default amplitude.
   */
  private void playHaptic(String intensity) {
    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    if (vibrator == null || !vibrator.hasVibrator()) {
      return;
    }
    long duration = "medium".equals(intensity) ? 36L : 18L;
    vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
  }

  /**
   * The WebView calls these methods on its own bridge thread. Most of them post their work to the
   * UI thread, where the pending fields are also set. getSafeAreaInsetsJson and setBackDepth
   * answer directly instead.
   */
  private final class DooraNativeBridge {
    /**
     * Known kinds ask for their runtime permissions and resolve true once granted. Notifications
     * on versions before 13 resolve true at once, and unknown kinds resolve false.
     */
    @JavascriptInterface
    public void requestPermission(String kind) {
      runOnUiThread(() -> {
        pendingPermissionKind = kind;
        if ("microphone".equals(kind)) {
          ensurePermissions(
              new String[] { Manifest.permission.RECORD_AUDIO },
              () -> resolvePermission(true));
          return;
        }
        if ("camera".equals(kind)) {
          ensurePermissions(
              new String[] { Manifest.permission.CAMERA },
              () -> resolvePermission(true));
          return;
        }
        if ("location".equals(kind)) {
          ensurePermissions(
              new String[] {
                  Manifest.permission.ACCESS_FINE_LOCATION,
                  Manifest.permission.ACCESS_COARSE_LOCATION
              },
              () -> resolvePermission(true));
          return;
        }
        if ("notification".equals(kind)) {
          // POST_NOTIFICATIONS is a runtime permission only from API 33 onward.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ensurePermissions(
                new String[] { Manifest.permission.POST_NOTIFICATIONS },
                () -> resolvePermission(true));
          } else {
            resolvePermission(true);
          }
          return;
        }
        if ("calendar".equals(kind)) {
          ensurePermissions(
              new String[] {
                  Manifest.permission.READ_CALENDAR,
                  Manifest.permission.WRITE_CALENDAR
              },
              () -> resolvePermission(true));
          return;
        }
        resolvePermission(false);
      });
    }

    /** 仅读取系统缓存的最近定位，不申请权限、不发起新的定位 */
    @JavascriptInterface
    public void peekLastLocation() {
      runOnUiThread(() -> {
        boolean fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        boolean coarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        // Without any location permission, the fixed not-granted JSON is returned and no prompt is
        // shown.
        if (!fine && !coarse) {
          deliverLocationJson(LOCATION_NOT_GRANTED_JSON);
          return;
        }
        deliverLocationJson(readLastKnownLocationJson());
      });
    }

    /**
     * Asks for location permission if needed, then returns the last location the system already
     * has, without starting a new fix.
     */
    @JavascriptInterface
    public void getCurrentLocation() {
      runOnUiThread(() -> {
        // Marks the prompt as the location's, so a denial also answers the location promise.
        pendingPermissionKind = "location";
        ensurePermissions(
            new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            },
            () -> deliverLocationJson(readLastKnownLocationJson()));
      });
    }

    /**
     * GPS is tried only when fine location is granted, and otherwise the network provider's cached
     * location is used. A result looks like
     * {"ok":true,"lng":…,"lat":…,"accuracyM":…,"capturedAtMs":…}. Having no location gives
     * location_unavailable, and an exception gives location_failed.
     */
    private String readLastKnownLocationJson() {
      try {
        LocationManager locationManager =
            (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        boolean coarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        Location last = null;
        if (locationManager != null && (fine || coarse)) {
          if (fine) {
            last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
          }
          if (last == null) {
            last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
          }
        }
        JSONObject payload = new JSONObject();
        if (last == null) {
          payload.put("ok", false);
          payload.put("code", "location_unavailable");
          payload.put("detail", "");
        } else {
          payload.put("ok", true);
          payload.put("lng", last.getLongitude());
          payload.put("lat", last.getLatitude());
          payload.put("accuracyM", last.getAccuracy());
          payload.put("capturedAtMs", last.getTime());
        }
        return payload.toString();
      } catch (Exception e) {
        Log.e(TAG, "getCurrentLocation failed", e);
        return "{\"ok\":false,\"code\":\"location_failed\"}";
      }
    }

    /**
     * The JSON waits in pendingCalendarSyncJson during the permission prompt. It is taken and
     * cleared before the worker thread runs, and the result goes back on the UI thread.
     */
    @JavascriptInterface
    public void syncCalendarEvent(String eventJson) {
      runOnUiThread(() -> {
        pendingCalendarSyncJson = eventJson;
        ensurePermissions(
            new String[] {
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR
            },
            () -> {
              String json = pendingCalendarSyncJson;
              pendingCalendarSyncJson = null;
              new Thread(() -> {
                boolean ok = CalendarBridge.syncCalendarEvent(MainActivity.this, json);
                runOnUiThread(() -> deliverCalendarSyncResult(ok));
              }, "doora-calendar-sync").start();
            });
      });
    }

    /**
     * Works like syncCalendarEvent, with the event id kept in pendingCalendarDeleteId.
     */
    @JavascriptInterface
    public void deleteCalendarEvent(String eventId) {
      runOnUiThread(() -> {
        pendingCalendarDeleteId = eventId;
        ensurePermissions(
            new String[] {
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR
            },
            () -> {
              String id = pendingCalendarDeleteId;
              pendingCalendarDeleteId = null;
              new Thread(() -> {
                boolean ok = CalendarBridge.deleteCalendarEvent(MainActivity.this, id);
                runOnUiThread(() -> deliverCalendarDeleteResult(ok));
              }, "doora-calendar-delete").start();
            });
      });
    }

    /**
     * 取得麦克风权限后开始原生录音；结果经 VoiceRecorder 回调交给 H5。
     */
    @JavascriptInterface
    public void beginVoiceRecording() {
      runOnUiThread(() -> {
        // Marks the prompt as the microphone's, so a denial also rejects the start promise.
        pendingPermissionKind = "microphone";
        // Success is signalled later by the recorder's onReady callback, not here.
        ensurePermissions(
          new String[] { Manifest.permission.RECORD_AUDIO },
          () -> {
            if (voiceRecorder != null) {
              voiceRecorder.start();
            }
          });
      });
    }

    /**
     * The result comes back through the recorder's onStopped or onError callbacks.
     */
    @JavascriptInterface
    public void finishVoiceRecording() {
      runOnUiThread(() -> {
        if (voiceRecorder != null) {
          voiceRecorder.stop();
        }
      });
    }

    @JavascriptInterface
    public void cancelVoiceRecording() {
      runOnUiThread(() -> {
        if (voiceRecorder != null) {
          voiceRecorder.cancel();
        }
      });
    }

    /**
     * The mode is set before the permission prompt, so a denial is reported through the image
     * error handler.
     */
    @JavascriptInterface
    public void takePhoto() {
      runOnUiThread(() -> {
        nativePickMode = NATIVE_CAMERA;
        ensurePermissions(
            new String[] { Manifest.permission.CAMERA },
            () -> {
              String error = openCameraCaptureOrReason();
              if (error != null) {
                nativePickMode = NATIVE_NONE;
                deliverNativeImageError(error);
              }
            });
      });
    }

    @JavascriptInterface
    public void pickImage() {
      pickImage(MAX_PICK_IMAGES);
    }

    /**
     * The count is clamped to 1 to MAX_PICK_IMAGES, so 0 becomes 1 and 10 becomes 3. No permission
     * is requested because ACTION_GET_CONTENT returns granted URIs.
     */
    @JavascriptInterface
    public void pickImage(int maxCount) {
      runOnUiThread(() -> {
        nativePickMode = NATIVE_GALLERY;
        galleryPickMax = Math.max(1, Math.min(maxCount, MAX_PICK_IMAGES));
        // Multiple selection is allowed only when more than one image may be returned.
        if (!openGalleryPicker("image/*", galleryPickMax > 1)) {
          nativePickMode = NATIVE_NONE;
          galleryPickMax = 1;
          deliverNativeImageError("无法打开相册");
        }
      });
    }

    /**
     * A file pick always returns a single item.
     */
    @JavascriptInterface
    public void pickFile() {
      runOnUiThread(() -> {
        nativePickMode = NATIVE_FILE;
        if (!openGalleryPicker("*/*", false)) {
          nativePickMode = NATIVE_NONE;
          deliverNativeFileError("无法打开文件选择");
        }
      });
    }

    @JavascriptInterface
    public void triggerHaptic(String intensity) {
      runOnUiThread(() -> playHaptic(intensity));
    }

    /**
     * 退出账号：清 Cookie 后回到登录页。
     */
    @JavascriptInterface
    public void signOut() {
      runOnUiThread(() -> {
        // Cookies are cleared and flushed before the login page loads, so the login page is
        // fetched without the old session.
        try {
          CookieManager cookieManager = CookieManager.getInstance();
          cookieManager.removeAllCookies(null);
          cookieManager.flush();
        } catch (Exception ex) {
          Log.w(TAG, "signOut: clear cookies failed", ex);
        }
        try {
          webView.loadUrl(loginUrl());
        } catch (Exception ex) {
          Log.w(TAG, "signOut: load login failed", ex);
        }
      });
    }

    /**
     * 系统原生分享面板（Android ACTION_SEND）。
     */
    @JavascriptInterface
    public void shareLink(String title, String url) {
      runOnUiThread(() -> {
        // A null or empty URL shares nothing. A non-empty title is passed as the subject.
        String shareText = url != null ? url : "";
        if (shareText.isEmpty()) {
          return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (title != null && !title.isEmpty()) {
          send.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        send.putExtra(Intent.EXTRA_TEXT, shareText);
        try {
          startActivity(Intent.createChooser(send, "分享"));
        } catch (Exception ex) {
          Log.w(TAG, "shareLink failed", ex);
        }
      });
    }

    /**
     * 同步返回当前 SafeArea（CSS px）。
     */
    @JavascriptInterface
    public String getSafeAreaInsetsJson() {
      // Runs on the bridge thread and reads the last values pushed to the page.
      try {
        JSONObject o = new JSONObject();
        o.put("top", safeTopCssPx);
        o.put("bottom", safeBottomCssPx);
        return o.toString();
      } catch (Exception ex) {
        return "{\"top\":0,\"bottom\":0}";
      }
    }

    /** WebView 内可返回的会话堆栈深度，供系统返回分层处理 */
    @JavascriptInterface
    public void setBackDepth(int depth) {
      // Negative depths are clamped to 0. The field is volatile because it is written on the
      // bridge thread and read in onBackPressed.
      webBackDepth = Math.max(0, depth);
    }

    /**
     * 异步获取原生推送 token，回调 window.__dooraPushTokenResolve(token)。
     */
    @JavascriptInterface
    public void getPushToken() {
      // Fetching the token runs on a separate thread. A null token reaches the page as an empty
      // string through jsStringLiteral.
      new Thread(() -> {
        String token = DooraPushRegistration.getToken(getApplicationContext());
        evalJs("try{var r=window.__dooraPushTokenResolve;delete window.__dooraPushTokenResolve;"
            + "if(r)r(" + jsStringLiteral(token) + ");}catch(e){}");
      }, "doora-push-token").start();
    }

    /**
     * The collected JSON reaches the page as a string literal, and the page has to parse it
     * itself.
     */
    @JavascriptInterface
    public void getPushTokens() {
      new Thread(() -> {
        String json = DooraPushProviders.collectJson(getApplicationContext());
        evalJs("try{var r=window.__dooraPushTokensResolve;delete window.__dooraPushTokensResolve;"
            + "if(r)r(" + jsStringLiteral(json) + ");}catch(e){}");
      }, "doora-push-tokens").start();
    }

    /** 本地预约通知；结果回调 window.__dooraNotifyResolve */
    @JavascriptInterface
    public void scheduleNotification(String payloadJson) {
      // Scheduling runs on the UI thread, and the page gets true or false as the result.
      runOnUiThread(() -> {
        boolean ok = DooraNotifications.schedule(MainActivity.this, payloadJson);
        evalJs("try{var r=window.__dooraNotifyResolve;delete window.__dooraNotifyResolve;"
            + "if(r)r(" + (ok ? "true" : "false") + ");}catch(e){}");
      });
    }
  }

  /**
   * The upper bound for a gallery pick, and the limit passed by the overloads that take no count.
   */
  private static final int MAX_PICK_IMAGES = 3;

  /**
   * Static, so it keeps counting through recreate() as long as the process lives.
   */
  private static int renderCrashCount = 0;
  private boolean renderCrashRecovered = false;
  /**
   * The last values sent to the page, also returned as they are by getSafeAreaInsetsJson.
   */
  private int safeTopCssPx = 0;

  private int safeBottomCssPx = 0;

  /** 键盘底边 inset CSS px */

  private int keyboardInsetCssPx = 0;

  private AlertDialog consentDialog;

  /**
   * WebView state isn't saved after a render crash, so the recreated activity starts clean. The
   * pick state is always saved.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if (webView != null && !renderCrashRecovered) {
      webView.saveState(outState);
    }
    // A camera or picker still open when the activity is recreated returns to the new instance.
    outState.putInt("nativePickMode", nativePickMode);
    outState.putParcelable("cameraOutputUri", cameraOutputUri);
    outState.putInt("galleryPickMax", galleryPickMax);
    super.onSaveInstanceState(outState);
  }

  /**
   * Flushing cookies keeps the session on disk in case the process is killed while paused.
   */
  @Override
  protected void onPause() {
    CookieManager.getInstance().flush();
    if (webView != null) {
      webView.onPause();
    }
    super.onPause();
  }

  /**
   * After consent, WebDeployRefresh may reload the page when the activity resumes.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if (webView != null) {
      webView.onResume();
      if (PrivacyConsent.isAccepted(this)) {
        WebDeployRefresh.maybeReloadOnResume(this, webView, getString(R.string.app_url));
      }
    }
  }

  /**
   * Cancels any recording. The field is cleared before destroy, so runnables still queued by
   * evalJs find null and skip.
   */
  @Override
  protected void onDestroy() {
    if (voiceRecorder != null) {
      voiceRecorder.cancel();
    }
    if (webView != null) {
      WebView w = webView;
      webView = null;
      w.destroy();
    }
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    if (webView == null) {
      exitOrWarn();
      return;
    }
    // The current URL decides layers 2 and 3. A press that is handled by going back resets the
    // exit guard, so exiting takes two presses in a row at the last layer.
    String webUrl = webView.getUrl();
    /* 1) H5 上报了可返回深度：交给 H5 回退 */
    if (webBackDepth > 0) {
      backPressGuard.reset();
      evalJs(
          "(function(){"
              + "var n=window.__dooraPopBack?window.__dooraPopBack():false;"
              + "if(n){return;}"
              + "var h=window.__dooraBackToChat;"
              + "if(typeof h==='function'&&h()){return;}"
              + "})()");
      return;
    }
    /* 2) URL 在助手域但不是 /assistant 主列表：补一层 H5 回退（兼容 SPA 内路由） */
    if (BackPressGuard.isAssistantArea(webUrl)
        && !BackPressGuard.isAssistantRoot(webUrl)) {
      backPressGuard.reset();
      evalJs(
          "(function(){"
              + "var n=window.__dooraPopBack?window.__dooraPopBack():false;"
              + "if(n){return;}"
              + "var h=window.__dooraBackToChat;"
              + "if(typeof h==='function'&&h()){return;}"
              + "})()");
      return;
    }
    /* 3) 不在助手域且 WebView 栈内可回退：走 WebView 历史返回 */
    if (!BackPressGuard.isAssistantArea(webUrl) && webView.canGoBack()) {
      backPressGuard.reset();
      webView.goBack();
      return;
    }
    /* 4) 其余情况：两次返回确认后退出 */
    exitOrWarn();
  }

  /** 应用内两次返回退出；首次仅提示（不关闭 WebView） */
  private void exitOrWarn() {
    // Exits when BackPressGuard.shouldExit accepts the current time. Otherwise the press only
    // shows the confirmation toast.
    if (backPressGuard.shouldExit(System.currentTimeMillis())) {
      super.onBackPressed();
      return;
    }
    Toast.makeText(
        this, "再按一次返回键退出应用", Toast.LENGTH_SHORT)
        .show();
  }
}
