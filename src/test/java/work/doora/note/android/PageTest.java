/*
 * Robolectric tests launch MainActivity and drive the hooks it puts on its WebView: the client,
 * the download listener, back presses, render crashes, window insets, resume-time health checks
 * and page-finished injection. Each test checks what comes out, such as started intents, toasts,
 * DownloadManager requests, evaluated scripts and reload or goBack counts. Shared state lives in
 * DooraTestSupport, whose RecordingWebView shadow appends each evaluated script to the static
 * SCRIPTS list. Tests that build their own ActivityController call PrivacyConsent.accept before
 * setup().
 */
package work.doora.note.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static work.doora.note.android.DooraTestSupport.APP_URL;
import static work.doora.note.android.DooraTestSupport.ORIGIN;
import static work.doora.note.android.DooraTestSupport.awaitScript;
import static work.doora.note.android.DooraTestSupport.bridge;
import static work.doora.note.android.DooraTestSupport.idle;
import static work.doora.note.android.DooraTestSupport.launchAccepted;
import static work.doora.note.android.DooraTestSupport.webView;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 9 and 21: what MainActivity does around the page it shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DooraTestSupport.RecordingWebView.class)
public class PageTest {

    /**
     * Builds a main-frame GET request with a user gesture and no headers, so the URL is the only
     * thing that differs between calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void trustedLinksStayInsideOthersGoToAppsOrAreRefused() {
        MainActivity activity = launchAccepted(new Intent());
        WebView web = webView(activity);
        // The client is read back from the shadow, so these tests call the same object
        // MainActivity installed.
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Returning false lets the WebView load a same-origin page itself, and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(web, request(ORIGIN + "/assistant/notes")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Plain http, another https host, and the tel, mailto and sms schemes must each be
        // cancelled in the WebView (true) and passed on as an ACTION_VIEW intent that carries the
        // exact URL.
        for (String url : new String[] {"http://app.notes-host.example/a", "https://elsewhere.example/",
                "tel:10086", "mailto:a@b.example", "sms:10086"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url)));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        // An intent: URL is cancelled but never launched; the user only sees the refusal toast.
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://x#Intent;end")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("暂不支持打开该链接", ShadowToast.getTextOfLatestToast());

        // A load that skipped shouldOverrideUrlLoading is still stopped at page start.
        client.onPageStarted(web, "https://elsewhere.example/page", null);
        assertEquals("https://elsewhere.example/page", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void trustedDownloadsAreEnqueuedUnderTheirNameUntrustedOnesRefused() {
        MainActivity activity = launchAccepted(new Intent());
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        android.webkit.DownloadListener listener = shadowOf(webView(activity)).getDownloadListener();

        // The percent-encoded UTF-8 filename* value must become the request title asserted below.
        listener.onDownloadStart(ORIGIN + "/files/1", "UA", "attachment; filename*=UTF-8''%E7%AC%94%E8%AE%B0.pdf",
                "application/pdf", 10);
        // The quoted filename has its slash and colon replaced by hyphens, so "a/b:c.txt" becomes
        // "a-b-c.txt".
        listener.onDownloadStart(ORIGIN + "/files/2", "UA", "attachment; filename=\"a/b:c.txt\"", "text/plain", 10);
        // With no Content-Disposition header, the title falls back to the last URL path segment,
        // "report.csv".
        listener.onDownloadStart(ORIGIN + "/files/report.csv", "UA", null, "text/csv", 10);
        assertEquals(3, shadowOf(dm).getRequestCount());
        assertEquals("笔记.pdf", shadowOf(shadowOf(dm).getRequest(0)).getTitle().toString());
        assertEquals("a-b-c.txt", shadowOf(shadowOf(dm).getRequest(1)).getTitle().toString());
        assertEquals("report.csv", shadowOf(shadowOf(dm).getRequest(2)).getTitle().toString());
        assertEquals("已开始下载", ShadowToast.getTextOfLatestToast());

        // A download from another host is refused before enqueueing, so the count stays at 3.
        listener.onDownloadStart("https://elsewhere.example/f.zip", "UA", null, "application/zip", 10);
        assertEquals(3, shadowOf(dm).getRequestCount());
        assertEquals("暂不支持下载该文件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesToThePageThenHistoryThenExitsOnASecondPress() throws Exception {
        MainActivity activity = launchAccepted(new Intent());
        WebView web = webView(activity);

        // A back depth of 2 means the page has its own history, so back is handed to the page's
        // __dooraPopBack script.
        bridge(activity, "setBackDepth", 2);
        activity.onBackPressed();
        assertTrue(DooraTestSupport.RecordingWebView.SCRIPTS.get(0).contains("__dooraPopBack"));
        bridge(activity, "setBackDepth", 0);

        // With depth 0, a route under the assistant area still delegates back to the page.
        web.loadUrl(ORIGIN + "/assistant/messages/7");
        DooraTestSupport.RecordingWebView.SCRIPTS.clear();
        activity.onBackPressed();
        assertTrue(DooraTestSupport.RecordingWebView.SCRIPTS.get(0).contains("__dooraPopBack"));

        // Outside the assistant area, with WebView history available, back calls goBack once.
        web.loadUrl(ORIGIN + "/settings");
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // At the assistant root the first press only shows the toast and the second press finishes
        // the activity.
        web.loadUrl(APP_URL);
        activity.onBackPressed();
        assertEquals("再按一次返回键退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitNeedsTheSecondPressWithinTwoSeconds() {
        // Times are in milliseconds. 3001 is 2001 after 1000, so it counts as a new first press.
        // 5001 is exactly 2000 after 3001 and exits. After an exit, 5002 starts over, and reset()
        // also makes 5003 a first press.
        BackPressGuard guard = new BackPressGuard();
        assertFalse(guard.shouldExit(1000));
        assertFalse(guard.shouldExit(3001));
        assertTrue(guard.shouldExit(5001));
        assertFalse(guard.shouldExit(5002));
        guard.reset();
        assertFalse(guard.shouldExit(5003));
        // A trailing slash still counts as the root, and "/assistantx" must not match the
        // "/assistant" prefix.
        assertTrue(BackPressGuard.isAssistantRoot(APP_URL + "/"));
        assertFalse(BackPressGuard.isAssistantArea(ORIGIN + "/assistantx"));
    }

    @Test
    public void renderCrashRecreatesTwiceThenFinishes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent());
        // Consent is accepted before setup so the activity shows the page and not the consent
        // flow. The controller is kept so each recreated instance can be checked.
        PrivacyConsent.accept(org.robolectric.RuntimeEnvironment.getApplication());
        controller.setup();
        RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        };
        // Each of the first two crashes is handled (returns true), shows the reload toast and,
        // after the looper idles, leaves a new activity instance in the controller.
        for (int i = 0; i < 2; i++) {
            MainActivity before = controller.get();
            WebView web = webView(before);
            assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, crash));
            idle();
            assertEquals("页面异常，正在重新加载", ShadowToast.getTextOfLatestToast());
            assertTrue(before != controller.get());
        }
        MainActivity last = controller.get();
        WebView web = webView(last);
        // The third crash finishes the activity and does not recreate it again.
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, crash));
        assertTrue(last.isFinishing());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void insetsReachThePageInCssPixels() throws Exception {
        MainActivity activity = launchAccepted(new Intent());
        View root = activity.findViewById(R.id.root_container);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 150, 0, 0))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 900))
                .build());
        awaitScript("__dooraUpdateSafeArea(50,0)");
        awaitScript("__dooraUpdateKeyboardInset(300)");
        assertEquals("{\"top\":50,\"bottom\":0}", bridge(activity, "getSafeAreaInsetsJson"));
    }

    @Test
    public void deployRefreshReloadsOnlyWhenTheCommitChanges() throws Exception {
        // This is a one-slot array so the server handler lambda can see the commit change made
        // later in the test.
        String[] commit = {"c1"};
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/health", exchange -> {
            byte[] body = ("{\"commit\":\"" + commit[0] + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            hits.incrementAndGet();
        });
        server.start();
        // The page's origin (app_url) is served by this machine's health server.
        int port = server.getAddress().getPort();
        // Every https URL is rerouted to the local plain-http server with its path kept, and other
        // protocols fall back to the defaults. The JVM accepts this factory only once per process.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws java.io.IOException {
                return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
            }
        });
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
            PrivacyConsent.accept(org.robolectric.RuntimeEnvironment.getApplication());
            controller.setup();
            WebView web = webView(controller.get());
            // Setup triggers the first health request and a resume triggers the second. The commit
            // is unchanged, so there is no reload.
            awaitHits(hits, 1);
            controller.pause().resume();
            awaitHits(hits, 2);
            assertEquals(0, shadowOf(web).getReloadInvocations());

            commit[0] = "c2";
            controller.pause().resume();
            // Polls for up to 200 × 25 ms = 5 s, idling the main looper so that a reload posted
            // from the health-check thread can run.
            for (int i = 0; i < 200 && shadowOf(web).getReloadInvocations() == 0; i++) {
                Thread.sleep(25);
                idle();
            }
            assertEquals(1, shadowOf(web).getReloadInvocations());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Waits up to 5 s for the count, then sleeps another 200 ms so an extra request would also be
     * counted. It idles the looper and then requires the exact count.
     */
    private static void awaitHits(AtomicInteger hits, int count) throws InterruptedException {
        for (int i = 0; i < 200 && hits.get() < count; i++) {
            Thread.sleep(25);
        }
        Thread.sleep(200);
        idle();
        assertEquals(count, hits.get());
    }

    @Test
    public void everyLoadInjectsReviewLoginThenShimThenInsets() {
        MainActivity activity = launchAccepted(new Intent());
        WebView web = webView(activity);
        // Clearing first means only the scripts from this onPageFinished call are counted. Exactly
        // four arrive in order: the review flag (null here), the DooraNative shim, then the
        // safe-area and keyboard-inset updates.
        DooraTestSupport.RecordingWebView.SCRIPTS.clear();
        shadowOf(web).getWebViewClient().onPageFinished(web, APP_URL);
        java.util.List<String> scripts = DooraTestSupport.RecordingWebView.SCRIPTS;
        assertEquals(4, scripts.size());
        assertEquals("window.__DOORA_REVIEW__=null;", scripts.get(0));
        assertTrue(scripts.get(1).contains("window.DooraNative = {"));
        assertTrue(scripts.get(2).contains("__dooraUpdateSafeArea("));
        assertTrue(scripts.get(3).contains("__dooraUpdateKeyboardInset("));
    }
}
