/*
 * Full-screen WebView that opens the URL from the "uri" extra and passes the ResultListener from
 * the "callback" extra to JGGWebViewClient, which delivers the page's result and finishes this
 * activity. The back key moves through web history only on certain pages.
 */
package com.bravivio.androidsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bravivio.androidsdk.callbacks.ResultListener;

public class WebViewActivity extends Activity {
    WebView myWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra("uri");
        // The cast is unchecked; a missing extra gives a null listener, which JGGWebViewClient
        // skips.
        ResultListener<String> callback = (ResultListener<String>) intent.getSerializableExtra("callback");
        myWebView = new WebView(this);
        setContentView(myWebView);

        WebSettings settings = myWebView.getSettings();
        // The " JGGSDKWebView" suffix marks requests from this view while keeping the default
        // agent text.
        settings.setUserAgentString(settings.getUserAgentString() + " JGGSDKWebView");

        // Mixed content mode is only available from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        JGGWebViewClient webViewClient = new JGGWebViewClient(this, callback);
        myWebView.setWebViewClient(webViewClient);
        myWebView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes one page back only when the current URL contains one of these substrings;
        // otherwise false is returned and nothing navigates.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
            String url = myWebView.getUrl();
            if (url.indexOf("cloudfront.net") >= 0 || url.indexOf("sdk.com") >= 0 || url.indexOf("ggame") >= 0) {
                myWebView.goBack();
                return true;
            }
        }
        return false;
    }

    /**
     * The empty body keeps the system back action from finishing the activity, so the "jggsdk:"
     * path in the web client is what closes it.
     */
    @Override
    public void onBackPressed() {
    }
}
