/*
 * Binds a WebView to the activity. It sets the view's settings and client, exposes the given MDK
 * object to page scripts, and registers a receiver that passes broadcast strings to loadUrl.
 * onPause and onResume toggle a flag the receiver checks, so broadcasts that arrive while paused
 * are dropped, not queued. configWebView must run before broadcasts are expected, and onDestroy
 * undoes both the registration and the view.
 */
package net.fennono.android.mdk.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.fennono.android.mdk.MDK;
import net.fennono.android.mdk.MDKConfig;

public class ActivityWebView extends ActivityBase{

    private WebViewReceiver webViewReceiver = null;
    private WebView webView = null;
    private boolean isWebViewPaused = false;

    public ActivityWebView(Activity actv) {
        super(actv);
    }

    /**
     * Stores the view that the receiver and onDestroy use afterwards.
     */
    public void configWebView(WebView webView, MDK MDK) {
        this.webView = webView;
        this.webView.setWebViewClient(new WebViewClientWithSSL());
        // This static switch applies to every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(true);

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(true); // viewport支持
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setAllowFileAccess(true); // 本地文件的访问支持
        webSettings.setAllowFileAccessFromFileURLs(true);

        webViewReceiver = new WebViewReceiver();
        IntentFilter webViewIntentFilter = new IntentFilter();
        // The package name prefix makes the action specific to this app.
        webViewIntentFilter.addAction(activity.getPackageName() + MDKConfig.APP_WEBVIEW_RECEIVER);
        // Android 13 and later take the RECEIVER_NOT_EXPORTED flag. Earlier versions only deliver
        // from senders holding the named permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(webViewReceiver, webViewIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(webViewReceiver, webViewIntentFilter, activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        // Page scripts reach the object as the global "MDK".
        webView.addJavascriptInterface(MDK, "MDK");
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the view is destroyed, so no broadcast reaches a
        // destroyed view. Nulling both makes a repeat call do nothing.
        if (webViewReceiver != null) {
            activity.unregisterReceiver(webViewReceiver);
            webViewReceiver = null;
        }

        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    /** The pickers' values reach the page once, through "win". */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onPause() {
        isWebViewPaused = true;
    }

    @Override
    public void onResume() {
        isWebViewPaused = false;
    }

    class WebViewClientWithSSL extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load instead of proceeding.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true stops the WebView from following link navigations. Calls to loadUrl
            // don't pass through here, so the receiver's loads still run.
            return true;
        }
    }

    public class WebViewReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isWebViewPaused) {
                Bundle mBundle = intent.getExtras();
                if (mBundle != null && mBundle.containsKey(MDKConfig.APP_WEBVIEW_BUNDLE)) {
                    String jsCommand = mBundle.getString(MDKConfig.APP_WEBVIEW_BUNDLE);
                    Log.d(MDKConfig.APP_LOG_TAG, "[WebViewReceiver:onReceive]" + jsCommand);

                    webView.loadUrl(jsCommand);
                }
            }
        }

    }

}
