package work.doora.note.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Test helpers: a WebView shadow that keeps every evaluated script, and calls into the bridge. */
public final class DooraTestSupport {
    static final String ORIGIN = "https://app.notes-host.example";
    static final String APP_URL = ORIGIN + "/assistant";

    private DooraTestSupport() {}

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Launches MainActivity as Android does, after the user has agreed to the privacy terms. */
    static MainActivity launchAccepted(Intent intent) {
        return launchAcceptedController(intent).get();
    }

    static ActivityController<MainActivity> launchAcceptedController(Intent intent) {
        PrivacyConsent.accept(RuntimeEnvironment.getApplication());
        RecordingWebView.SCRIPTS.clear();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls a method of the page-facing bridge object, as the WebView would for the page. Scripts
     * evaluated before the call are dropped.
     */
    static Object bridge(MainActivity activity, String method, Object... args) throws Exception {
        RecordingWebView.SCRIPTS.clear();
        return bridgeKeepingScripts(activity, method, args);
    }

    /** Calls the bridge as bridge() does, and keeps the scripts evaluated before the call. */
    static Object bridgeKeepingScripts(MainActivity activity, String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("__DooraNative");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Waits for background work to post a script that contains fragment, and returns it. */
    static String awaitScript(String fragment) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            idle();
            for (String script : RecordingWebView.SCRIPTS) {
                if (script.contains(fragment)) return script;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no script containing " + fragment + " in " + RecordingWebView.SCRIPTS);
    }
}
