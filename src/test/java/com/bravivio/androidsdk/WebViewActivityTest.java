/*
 * Builds WebViewActivity from an intent that carries a page uri and a callback listener, then
 * calls its WebViewClient and key handling directly. The listener writes into a static field, so
 * openPage clears that field first and each test sees only its own result. A jggsdk: URL must hand
 * the rest of the URL to the callback and finish the activity. Download links and other schemes
 * must leave through view intents, and plain links must stay in the web view. Back must navigate
 * only while the page is on the SDK's hosts.
 */
package com.bravivio.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravivio.androidsdk.callbacks.ResultListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The in-app web view. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * Static so that the listener lambda can assign it; it is reset before each test.
     */
    private static String result;
    private WebViewActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void openPage() {
        result = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("uri", "https://pay.ggame-sdk.example/confirm");
        intent.putExtra("callback", (ResultListener<String>) data -> result = data);
        activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        webView = activity.myWebView;
        // The client the activity installed, taken from the shadow so its URL handling can be
        // called directly.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void loadsThePageWithJavaScriptAndDomStorage() {
        assertEquals("https://pay.ggame-sdk.example/confirm", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
    }

    @Test
    public void jggsdkUrlHandsItsRestToTheCallbackAndFinishes() {
        // True means the client consumed the URL; the text after the jggsdk: prefix is exactly
        // what the callback receives.
        assertTrue(client.shouldOverrideUrlLoading(webView, "jggsdk:{\"accessToken\":\"a\"}"));
        assertEquals("{\"accessToken\":\"a\"}", result);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadLinksOpenOutsideAndPlainLinksStay() {
        // A download link is taken out of the web view: the call returns true and a view intent
        // for the same address is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://cdn.ggame-sdk.example/game.apk"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://cdn.ggame-sdk.example/game.apk", outside.getDataString());

        // An ordinary page link returns false, so the web view loads it itself, no activity starts
        // and the activity stays open.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://pay.ggame-sdk.example/next"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // A download link that no installed app can open stays in the web view.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checks on, no app resolves this scheme, so the link returns false instead
        // of starting an activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, "wallet://download/7"));
    }

    @Test
    public void otherSchemesGoThroughABrowsableIntent() {
        // A non-web scheme that is not a download goes out as a browsable intent with no component
        // set, which leaves the choice of app to the system.
        assertTrue(client.shouldOverrideUrlLoading(webView, "wallet://pay?order=7"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("wallet://pay?order=7", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intent.getComponent());
    }

    @Test
    public void backGoesBackOnlyOnTheSdksHosts() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Two entries on an SDK host give the web view a page to go back to.
        shadowOf(webView).pushEntryToHistory("https://pay.ggame-sdk.example/confirm");
        shadowOf(webView).pushEntryToHistory("https://pay.ggame-sdk.example/step2");
        // Back is consumed and goBack is called once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // Once the current entry is on another host, back is not consumed and goBack is not called
        // again, so the key is left unhandled here.
        shadowOf(webView).pushEntryToHistory("https://elsewhere.example/page");
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }
}
