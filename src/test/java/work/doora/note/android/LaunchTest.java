/*
 * Checks how MainActivity opens: a first launch shows the privacy consent dialog and loads nothing
 * until it is accepted, acceptance is stored by PrivacyConsent so later launches load at once, and
 * declining finishes the activity. The consent text's terms link opens LegalWebActivity, which
 * loads its https page and finishes for a plain http URL. Deep links arriving as intent extras, at
 * launch or through onNewIntent, are loaded only when they resolve to the app origin; otherwise
 * launch falls back to the app page and a running activity keeps its current page.
 */
package work.doora.note.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static work.doora.note.android.DooraTestSupport.APP_URL;
import static work.doora.note.android.DooraTestSupport.ORIGIN;
import static work.doora.note.android.DooraTestSupport.idle;
import static work.doora.note.android.DooraTestSupport.launchAccepted;
import static work.doora.note.android.DooraTestSupport.webView;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 to 3: launch with privacy consent, legal pages, deep links from notifications. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Shared start for the consent tests: runs the full lifecycle, then requires a showing dialog
     * and a WebView that has not loaded any URL yet.
     */
    private static AlertDialog consentDialogOfFreshLaunch(ActivityController<MainActivity> controller) {
        controller.setup();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(webView(controller.get())).getLastLoadedUrl());
        return dialog;
    }

    @Test
    public void firstLaunchAsksConsentThenLoadsAppAndLaterLaunchesLoadAtOnce() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        AlertDialog dialog = consentDialogOfFreshLaunch(first);

        // Accepting loads the app page and stores the consent.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(APP_URL, shadowOf(webView(first.get())).getLastLoadedUrl());
        assertTrue(PrivacyConsent.isAccepted(RuntimeEnvironment.getApplication()));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(APP_URL, shadowOf(webView(again)).getLastLoadedUrl());
        // The latest dialog is still the first one, so the second launch showed no new consent
        // dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void declineFinishesWithoutConsent() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        consentDialogOfFreshLaunch(controller).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Declining finishes the activity and leaves consent unrecorded.
        assertTrue(controller.get().isFinishing());
        assertFalse(PrivacyConsent.isAccepted(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void termsLinkOpensLegalPageAndNonHttpsUrlClosesIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        AlertDialog dialog = consentDialogOfFreshLaunch(controller);
        TextView message = dialog.findViewById(android.R.id.message);
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The consent message holds exactly two clickable links; the first is the one for the
        // terms.
        assertEquals(2, links.length);
        links[0].onClick(message);

        Intent legal = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LegalWebActivity.class.getName(), legal.getComponent().getClassName());
        LegalWebActivity page = Robolectric.buildActivity(LegalWebActivity.class, legal).setup().get();
        // The legal page is built in code; its root layout holds a back label, the page title and
        // a WebView, in that order.
        android.view.ViewGroup root = (android.view.ViewGroup)
                ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("返回", ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals("《用户协议》", ((TextView) root.getChildAt(1)).getText().toString());
        // The terms page is loaded from the app origin.
        assertEquals(ORIGIN + "/legal/terms", shadowOf((WebView) root.getChildAt(2)).getLastLoadedUrl());

        Intent http = new Intent(legal).putExtra(LegalWebActivity.EXTRA_URL, "http://app.notes-host.example/legal/terms");
        // The same page with an http URL finishes at once instead of loading.
        assertTrue(Robolectric.buildActivity(LegalWebActivity.class, http).setup().get().isFinishing());
    }

    @Test
    public void deepLinksLoadWhenTrustedAndFallBackOrDropOtherwise() {
        // A relative path in doora_deep_link is resolved against the app origin.
        Intent deepLink = new Intent().putExtra("doora_deep_link", "/assistant/messages/7");
        assertEquals(ORIGIN + "/assistant/messages/7",
                shadowOf(webView(launchAccepted(deepLink))).getLastLoadedUrl());

        Intent untrusted = new Intent().putExtra("deep_link", "https://elsewhere.example/x");
        // A deep_link extra for another host is ignored and the launch falls back to the default
        // app page.
        assertEquals(APP_URL, shadowOf(webView(launchAccepted(untrusted))).getLastLoadedUrl());

        // Consent was stored by the launches above, so this launch loads at once without a dialog.
        ActivityController<MainActivity> running =
                Robolectric.buildActivity(MainActivity.class).setup();
        // A bare delivery id maps to that message's page under /assistant/messages.
        running.newIntent(new Intent().putExtra("delivery_id", "42"));
        assertEquals(ORIGIN + "/assistant/messages/42",
                shadowOf(webView(running.get())).getLastLoadedUrl());
        // An http link to the app host is not trusted; the running page stays on message 42.
        running.newIntent(new Intent().putExtra("doora_deep_link", "http://app.notes-host.example/x"));
        assertEquals(ORIGIN + "/assistant/messages/42",
                shadowOf(webView(running.get())).getLastLoadedUrl());
    }
}
