/*
 * Routes page navigation inside the SDK's web view. A URL starting with "jggsdk:" hands the rest
 * of the URL to the result listener and closes the hosting activity. URLs containing download,
 * .apk, _blank or newwindow are opened by another app through ACTION_VIEW. Other non-http and
 * non-ftp schemes are parsed as intent URIs and launched, and anything else falls through to the
 * default WebView loading.
 */
package com.bravivio.androidsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravivio.androidsdk.callbacks.ResultListener;

import java.net.URISyntaxException;

class JGGWebViewClient extends WebViewClient {
    private Activity activity;
    private ResultListener<String> callback;

    JGGWebViewClient(Activity activity, ResultListener<String> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        Log.d("JGGWebViewClient", url);
        final String callbackUrlPrefix = "jggsdk:";
        // For "jggsdk:ok" the listener receives "ok". The activity finishes even when no listener
        // was passed.
        if (url.startsWith(callbackUrlPrefix)) {
            final String result = url.substring(callbackUrlPrefix.length());
            Log.d("JGGWebViewClient", result);
            if (callback != null)callback.callback(result);
            activity.finish();
            return true;
        }

        if (url.contains("download") || url.contains(".apk") || url.contains("_blank") || url.contains("newwindow")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // Returning false when no app can handle the URL lets the WebView try to load it
                // itself.
                return false;
            }
            Log.d("JGGWebViewClient", url);
            return true;
        }

        if (shouldOverrideUrlLoadingByApp(view, url)) {
            return true;
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

    private boolean shouldOverrideUrlLoadingByApp(final WebView view, String url) {
        // Any URL starting with "http" (so also https) or with "ftp" stays in the WebView; schemes
        // such as intent: or market: reach the intent path.
        if (!url.startsWith("http") && !url.startsWith("https") && !url.startsWith("ftp")) {
            try {
                Intent intent = Intent.parseUri(url,
                        Intent.URI_INTENT_SCHEME);
                // Adding BROWSABLE and clearing the component and selector keeps the launched
                // intent to activities that accept links, not a component named inside the URI.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                try {
                    activity.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException ex) {
                    return false;
                }
            } catch (URISyntaxException e) {
                return false;
            }
        }
        return false;
    }
}
