/*
 * Receives broadcasts that drive a WebView and an optional pull-to-refresh layout. Each recognised
 * extra key triggers one action, and the keys are checked independently in a fixed order, so one
 * intent can carry several commands. A pausing flag is stored for callers but never read by the
 * receiver itself.
 */
package com.evmelin.android.edu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.webkit.WebView;

public class WebViewReceiver extends BroadcastReceiver {
    private boolean isPausing = false;
    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * With this constructor swipeRefresh stays null, so the three refresh keys only log.
     */
    public WebViewReceiver(WebView webView) {
        this.webView = webView;
    }

    public WebViewReceiver(WebView webView, SwipeRefreshLayout swipeRefresh) {
        this.webView = webView;
        this.swipeRefresh = swipeRefresh;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle fromBundle = intent.getExtras();
        if (fromBundle.containsKey("BUNDLE_WEBVIEW_REDIRECT")) {
            Log.d(Config.APP_LOG_TAG, "[WebViewReceiver:onReceive] " + fromBundle.getString("BUNDLE_WEBVIEW_REDIRECT"));
            // Loads the URL string stored under the redirect key itself.
            webView.loadUrl(fromBundle.getString("BUNDLE_WEBVIEW_REDIRECT"));
        }
        if (fromBundle.containsKey("WIN_API_EVENT_REFRESHED")) {
            Log.d(Config.APP_LOG_TAG, "[WebViewReceiver:onReceive] STOP REFRESH");
            // The spinner is only stopped if one is actually showing.
            if (this.swipeRefresh != null && this.swipeRefresh.isRefreshing()) {
                this.swipeRefresh.setRefreshing(false);
            }
        }
        // Disable is handled before enable, so an intent carrying both keys leaves refresh
        // enabled.
        if (fromBundle.containsKey("WIN_API_EVENT_REFRESH_DISABLE")) {
            Log.d(Config.APP_LOG_TAG, "[WebViewReceiver:onReceive] DISABLE REFRESH");
            if (this.swipeRefresh != null) {
                this.swipeRefresh.setEnabled(false);
            }
        }
        if (fromBundle.containsKey("WIN_API_EVENT_REFRESH_ENABLE")) {
            Log.d(Config.APP_LOG_TAG, "[WebViewReceiver:onReceive] ENABLE REFRESH");
            if (this.swipeRefresh != null) {
                this.swipeRefresh.setEnabled(true);
            }
        }
    }

    public boolean isPausing() {
        return this.isPausing;
    }

    public void setPausing(boolean status) {
        Log.d(Config.APP_LOG_TAG, "[WebViewReceiver:setPausing] " + status);
        this.isPausing = status;
    }
}
