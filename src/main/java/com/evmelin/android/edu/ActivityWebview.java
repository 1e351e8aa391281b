/*
 * Drives an Android WebView screen and answers named actions through the dispatcher pcall.
 * setupWebView and setupCookie store the view and cookie manager that most other methods then use.
 * setup copies the window's homepage, parameter, default, option and config strings from the
 * launch bundle into fields, and the getWin and setWin methods read and write those fields. Each
 * getWin getter turns null into an empty string. Navigation goes through downloadAPK, which
 * downloads and installs APKs, hands the listed app schemes to other apps, sends off-site http
 * links out, and loads the remaining addresses in the view. Picker and page results come back
 * through onActivityResult as app events, and refresh changes are broadcast as window events.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evmelin.android.edu.util.Alipay;
import com.evmelin.android.edu.util.Wxpay;
import com.yzq.zxinglibrary.android.CaptureActivity;

public class ActivityWebview extends ActivityTest {

    /**
     * Written only by customiseRefresh, which pcall always calls with true.
     */
    public boolean customiseRefresh = false;
    /**
     * Empty means no custom back button; otherwise it holds the value given to customiseBack,
     * which isCustomiseBack returns.
     */
    public String customiseBackBtn = "";

    private boolean isChatWinOpen = false;

    /**
     * These window values start null and setup fills them only for keys present in the launch
     * bundle. The getWin and setWin methods share them, and pcall reaches most of them by name.
     */
    protected String homepage;
    protected String parameter;
    protected String defaultValue;
    protected String options;
    protected String config;

    public boolean isWebViewPausing = false;

    /**
     * Before any setup runs, it gives magicActivity a receiver action prefixed with the package
     * name, and the capture activity class with the 'codedContent' key and the 'scanCode' name.
     */
    public ActivityWebview(Activity activity) {
        super(activity);

        this.magicActivity.configWebviewEvent(context.getPackageName() + "_APP_RECEIVER_WEBVIEW", "BUNDLE_WEBVIEW_REDIRECT", "emitAppEvent");
        this.magicActivity.configScanCode(CaptureActivity.class, "codedContent", "scanCode");
    }

    public void setup() {

        super.setup();

        Bundle bundle = this.getBundle();
        Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:setup] bundle:" + bundle);

        // A null bundle leaves every window field at its current value.
        if ( bundle != null ) {

            // Each key is checked with containsKey, so an absent key never overwrites what the
            // field already holds.
            if (bundle.containsKey("BUNDLE_WEBVIEW_HOMEPAGE")) {
                this.homepage = bundle.getString("BUNDLE_WEBVIEW_HOMEPAGE");
            }
            Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:setup] homepage:" + this.homepage);

            if (bundle.containsKey("BUNDLE_WEBVIEW_PARAMETER")) {
                this.parameter = bundle.getString("BUNDLE_WEBVIEW_PARAMETER");
            }
            Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:setup] parameter:" + this.parameter);

            if (bundle.containsKey("BUNDLE_WEBVIEW_DEFAULT")) {
                this.defaultValue = bundle.getString("BUNDLE_WEBVIEW_DEFAULT");
            }
            Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:setup] defaultValue:" + this.defaultValue);

            if (bundle.containsKey("BUNDLE_WEBVIEW_OPTION")) {
                this.options = bundle.getString("BUNDLE_WEBVIEW_OPTION");
            }

            if (bundle.containsKey("BUNDLE_WEBVIEW_CONFIG")) {
                this.config = bundle.getString("BUNDLE_WEBVIEW_CONFIG");
            }
        }
    }

    /**
     * Routes an address: APKs are downloaded and installed, the listed schemes go to other apps,
     * off-site http(s) pages go outside, and everything else loads in the given view.
     */
    public void downloadAPK(WebView view, String url) {
        // Matching uses the lowercased copy so that '.APK' or 'TEL:' match as well; the original
        // url is what gets opened.
        String lowerUrl = (TextUtils.isEmpty(url)) ? "" : url.toLowerCase();

        if ( lowerUrl.endsWith(".apk") ) {
            String packageName = ConfigBase.PILOT_TAGNAME.toLowerCase();
            // Inserts the lowercased tag name before the extension; with tag 'abc', '.../app.apk'
            // becomes '.../app-abc.apk'.
            final String source = url.substring(0, url.length() - ".apk".length()) + "-" + packageName + ".apk";
            final Uri sourceUri = Uri.parse(source);

            // DownloadManager is used only above API level 8; at or below it the source is just
            // opened with a view intent.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                try {
                    String filename = source.substring(source.lastIndexOf("/") + 1);
                    // A stored 'lastVer' goes into the saved file name: with lastVer '7',
                    // 'app-abc.apk' is saved as 'app-abc.7.apk'. An empty value leaves the name
                    // unchanged.
                    String lastVer = magicContext.appStorageGet("lastVer", "");
                    if (!TextUtils.isEmpty(lastVer)) {
                        filename = filename.replace(".apk", "." + lastVer + ".apk");
                    }
                    DownloadManager.Request request = new DownloadManager.Request(sourceUri);
                    request.setDescription(activity.getString(ActivityResource.getIdByName(context, "string", "msg_downloading")) + filename);
                    request.setTitle(filename);
                    // From Honeycomb on, the file is offered to the media scanner and the
                    // notification stays visible after completion.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    }
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    request.setMimeType("application/vnd.android.package-archive");
                    request.setVisibleInDownloadsUi(true);

                    final DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                    // enqueue returns the id that the receiver compares against, because
                    // ACTION_DOWNLOAD_COMPLETE is broadcast for every finished download.
                    final long downloadId = manager.enqueue(request);

                    IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    BroadcastReceiver receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                            // Broadcasts for other downloads are ignored and keep the receiver
                            // registered; it unregisters itself only after handling its own id.
                            if (downloadId == referenceId) {
                                try {
                                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                                    // If building or starting the install intent throws, for
                                    // example when no file URI is available, it falls back to
                                    // viewing the source URL directly.
                                    installIntent.setDataAndType(manager.getUriForDownloadedFile(downloadId), "application/vnd.android.package-archive");
                                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    activity.startActivity(installIntent);
                                } catch (Exception e) {
                                    Intent installIntent = new Intent(Intent.ACTION_VIEW, sourceUri);
                                    activity.startActivity(installIntent);
                                }
                                activity.unregisterReceiver(this);
                            }
                        }
                    };

                    activity.registerReceiver(receiver, filter);

                } catch (Exception e) {
                    // A failure anywhere while building, enqueueing or registering falls back to a
                    // plain view intent for the source URL.
                    Intent installIntent = new Intent(Intent.ACTION_VIEW, sourceUri);
                    activity.startActivity(installIntent);
                }
            } else {
                Intent installIntent = new Intent(Intent.ACTION_VIEW, sourceUri);
                activity.startActivity(installIntent);
            }
        } else if (lowerUrl.startsWith("weixin://") || lowerUrl.startsWith("alipays://") ||
                lowerUrl.startsWith("mailto:") || lowerUrl.startsWith("tel:") ||
                lowerUrl.startsWith("dianping://") || lowerUrl.startsWith("tbopen://") ||
                lowerUrl.startsWith("mqqwpa://") || lowerUrl.startsWith("original://")) {
            try {
                if (url.startsWith("original://")) {
                    url = url.substring("original://".length());
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();

                // When no app handles the address, startActivity throws and the address loads in
                // the WebView instead.
                view.loadUrl(url);
            }
        } else if (!openOutside(url)) {
            // Remaining addresses load in the WebView only when openOutside declined them.
            view.loadUrl(url);
        }
    }

    /** A web page off the main site opens in the browser, away from the bridges; true when it did. */
    public boolean openOutside(String url) {
        // 'https' also passes the 'http' test because that test is a prefix match on the
        // lowercased url. The main-site test is a plain prefix match on the url as given, so a
        // page under the cached main site stays inside.
        if (!url.toLowerCase().startsWith("http") || url.startsWith(appConfig.getMainSiteCache())) {
            return false;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }

    /**
     * Null until setupCookie runs.
     */
    private CookieManager cookieManager;

    /**
     * Must run after setupWebView, because the third-party cookie setting on Lollipop and later is
     * applied to the stored webView.
     */
    public void setupCookie(CookieManager cookieManager) {
        this.cookieManager = cookieManager;

        this.cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
    }

    /**
     * Stores the pair for the cached main-site address.
     */
    public void setCookie(String key, String value) {

        this.setCookie(this.appConfig.getMainSiteCache(), key, value);
    }

    /**
     * Stores the whole cookie string for the main site, appending nothing to it. Any failure is
     * swallowed, including a null cookieManager before setupCookie, so the cookie is silently
     * dropped.
     */
    public void setCookie(String cookie) {
        try {
            String host = this.appConfig.getMainSiteCache();
            Log.d(ConfigBase.APP_LOG_TAG, "setCookieStr: " + host + " ~ " + cookie + ";path=/");
            this.cookieManager.setCookie(host, cookie);
        } catch (Exception e) {
            // do nothing
        }
    }

    public void setCookie(String url, String key, String value) {
        try {
            // With key 'sid' and value '42' this stores 'sid=42;path=/' for url. The log then
            // reads back the manager's full cookie string for that url.
            this.cookieManager.setCookie(url, key+"="+value+";path=/");
            Log.d(ConfigBase.APP_LOG_TAG, "setCookieKV: " + url + " ~ " + key + "=" + value + ";path=/[" + this.cookieManager.getCookie(url) + "]");
        } catch (Exception e) {
            // do nothing
        }
    }

    public void refresh() {
        super.refresh();
    }

    /**
     * clearCache(true) also deletes disk-cached files; before setupWebView the null view is
     * skipped.
     */
    public void clearWebViewCache() {
        if ( this.webView != null ) {
            this.webView.clearCache(true);
        }
    }

    public void cleanUp() {
        super.cleanUp();
    }

    /**
     * Calls the WebView, so it belongs on the UI thread; pcall posts its loadUrl action there.
     */
    public void loadUrl(String url) {
        Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:loadUrl] " + url);

        // decorateURL returns its argument unchanged here, so an override of it changes every
        // address this method loads.
        String decorated = this.decorateURL(url);

        Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:loadUrl decorated] " + decorated);

        this.webView.loadUrl(decorated);
    }

    /**
     * Set by setupWebView; the scroll, long-click, cookie and load methods use it without a null
     * check, so they need that call first.
     */
    private WebView webView;

    public void setupWebView(WebView webView) {
        this.webView = webView;

        WebSettings webSettings = this.webView.getSettings();
        // JavaScript and DOM storage are on for the hosted pages; zoom is off and the wide
        // viewport is honoured.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(true);

        webSettings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
        }

        // On Lollipop and later, http subresources on https pages are always blocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Page scripts see magicActivity and magicContext as the JavaScript objects ESMS3Activity
        // and ESMS3Context. From API 17 on, only their @JavascriptInterface methods can be called.
        this.webView.addJavascriptInterface(this.magicActivity, "ESMS3Activity");
        this.webView.addJavascriptInterface(this.magicContext, "ESMS3Context");

        // Remote WebView debugging is switched on only when a config name is set and the device
        // runs KitKat or later.
        if (!TextUtils.isEmpty(this.getConfigName()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Needs setupWebView first; the object appears to page scripts under name once a page is next
     * loaded.
     */
    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void setLongClick(final boolean clickable) {
        this.webView.setLongClickable(clickable);
        this.webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press and suppresses the WebView's own
                // handling, such as text selection. Disabling therefore returns true and enabling
                // returns false.
                return (!clickable);
            }
        });
    }

    public void enableLongClick() {
        this.setLongClick(true);
    }

    public void disableLongClick() {
        this.setLongClick(false);
    }

    /**
     * This method and the two that follow change no state here; each only broadcasts a window
     * event through HelperWebView for its receiver to act on.
     */
    public void stopRefreshing() {
        HelperWebView.emitWinEvent(context, "WIN_API_EVENT_REFRESHED", "");
    }

    public void disableRefresh() {
        HelperWebView.emitWinEvent(context, "WIN_API_EVENT_REFRESH_DISABLE", "");
    }

    public void enableRefresh() {
        HelperWebView.emitWinEvent(context, "WIN_API_EVENT_REFRESH_ENABLE", "");
    }

    /**
     * Stores the flag and always emits the refresh-enable event, whatever set is.
     */
    public void customiseRefresh(boolean set) {
        this.customiseRefresh = set;

        HelperWebView.emitWinEvent(context, "WIN_API_EVENT_REFRESH_ENABLE", "");
    }

    public void customiseBack(String value) {
        // Null, empty and 'false' all clear the custom back button to ""; any other value, such as
        // 'close', is kept as given.
        this.customiseBackBtn = (TextUtils.isEmpty(value) || value.equals("false")) ? "" : value;
    }

    public String isCustomiseBack() {
        return this.customiseBackBtn;
    }

    /**
     * After an 800 ms delay it calls scrollTo(-1), which then hops onto the UI thread itself.
     */
    public void scrollToBottom() {

        // A Handler built with no arguments posts to the looper of the calling thread.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                // -1 scrolls to the bottom of the content
                scrollTo(-1);
            }
        };
        handler.postDelayed(runnable, 800);
    }

    public void scrollTo(final int toHeight) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // -1 is the no-scroll marker that the final positive check rejects.
                int y = -1;
                float scale = activity.getResources().getDisplayMetrics().density;
                // Content height is in CSS pixels, so it is scaled by density. At density 2.0,
                // content height 1000 gives 2000 px; in an 800 px view the bottom target is 1200.
                int contentHeight = (int)(webView.getContentHeight() * scale);
                int containerHeight = webView.getHeight();

                if ( toHeight == -1 ) {
                    if ( contentHeight > containerHeight ) {
                        y = contentHeight - containerHeight;
                    }
                } else {
                    // An explicit target is scaled the same way, so 300 at density 2.0 scrolls to
                    // 600.
                    y = (int)(toHeight * scale);
                }

                // Only positive offsets scroll, so a target of 0, or content no taller than the
                // view, leaves the position unchanged.
                if ( y > 0 ) {
                    webView.scrollTo(0, y);
                }
            }
        });
    }

    /**
     * Text that does not parse as a base-10 integer keeps -1, which scrolls to the bottom, just as
     * '-1' does.
     */
    public void scrollTo(String toHeight) {
        int y = -1;
        try {
            y = Integer.parseInt(toHeight, 10);
        } catch (Exception e) {
            // do nothing
        }
        // Copied into a final local because the anonymous Runnable can only capture effectively
        // final values.
        final int finalY = y;

        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                scrollTo(finalY);
            }
        };
        handler.postDelayed(runnable, 800);
    }

    /**
     * This getter and getWinConfig return "" for a null or empty field and never return null.
     */
    public String getWinOption() {

        String result = (TextUtils.isEmpty(this.options)) ? "" : this.options;
        Log.v(ConfigBase.APP_LOG_TAG, "[ActivityWebview:getWinOption] = " + result);
        return result;
    }

    public String getWinConfig() {

        String result = (TextUtils.isEmpty(this.config)) ? "" : this.config;
        Log.v(ConfigBase.APP_LOG_TAG, "[ActivityWebview:getWinConfig] = " + result);
        return result;
    }

    public void setWinParam(String value) {

        // A null value is stored as "", so getWinParam returns the same result for it.
        this.parameter = (TextUtils.isEmpty(value)) ? "" : value;
        Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:setWinParam] = " + value);
    }

    public String getWinParam() {

        String result = (TextUtils.isEmpty(this.parameter)) ? "" : this.parameter;
        Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:getWinParam] = " + result);
        return result;
    }

    public void setWinDefault(String defaultValue) {
        Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:setWinDefault] = " + defaultValue);
        // Stored as given, null included; getWinDefault maps null and empty to "".
        this.defaultValue = defaultValue;
    }

    public String getWinDefault() {

        String result = (TextUtils.isEmpty(this.defaultValue)) ? "" : this.defaultValue;
        Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:getWinDefault] = " + result);
        return result;
    }

    /**
     * Builds a new Alipay helper around the activity for each payment; wxpay does the same with
     * Wxpay.
     */
    public void alipay(String orderInfo) {
        new Alipay(this.activity).pay(orderInfo);
    }

    public void wxpay(String orderInfo) {
        new Wxpay(this.activity).pay(orderInfo);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Without result extras, the page_return event carries the two codes as text; requestCode
        // 3 with resultCode -1 sends '3' and '-1'.
        String sourceHomepage = requestCode + "";
        String sourceParameter = resultCode + "";

        if (intent != null) {
            Bundle oBundle = intent.getExtras();
            Log.d(ConfigBase.APP_LOG_TAG, "[ActivityWebview:onActivityResult] oBundle = " + oBundle);
            if (oBundle != null) {
                // When extras exist, these keys replace the codes, and an absent key gives "".
                sourceHomepage = oBundle.getString("BUNDLE_WEBVIEW_HOMEPAGE", "");
                sourceParameter = oBundle.getString("BUNDLE_WEBVIEW_PARAMETER", "");
            }
        }

        // page_return is emitted for every result, before and apart from any picker handling.
        HelperWebView.emitAppEvent(context, "invokeAction", "page_return", sourceHomepage, sourceParameter);

        switch (requestCode) {
            case ACTIVITY_FOR_RESULT_PICKDATE:
            case ACTIVITY_FOR_RESULT_PICKTIME:
            case ACTIVITY_FOR_RESULT_PICKDATETIME:
                // A result without a 'data' bundle emits only page_return.
                if (intent != null && intent.hasExtra("data")) {
                    Bundle oDataBundle = intent.getBundleExtra("data");
                    String tag = oDataBundle.getString("tag");
                    String day = oDataBundle.getString("day");
                    String month = oDataBundle.getString("month");
                    String year = oDataBundle.getString("year");
                    String hour = oDataBundle.getString("hour");
                    String minute = oDataBundle.getString("minute");
                    switch (requestCode) {
                        case ACTIVITY_FOR_RESULT_PICKDATE:
                            // The fields are joined exactly as returned, with no padding, so hour
                            // '9' and minute '5' give '9:5', and a missing field prints as 'null'.
                            HelperWebView.emitAppEvent(context, "invokeAction", "fill_date", tag, year + "/" + month + "/" + day);
                            break;
                        case ACTIVITY_FOR_RESULT_PICKTIME:
                            HelperWebView.emitAppEvent(context, "invokeAction", "fill_time", tag, hour + ":" + minute);
                            break;
                        case ACTIVITY_FOR_RESULT_PICKDATETIME:
                            HelperWebView.emitAppEvent(context, "invokeAction", "fill_datetime", tag, year + "/" + month + "/" + day + " " + hour + ":" + minute);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the actions it knows and passes any other action to the inherited pcall, returning a
     * string that is "" for actions that produce no value.
     */
    protected String pcall (String action, String... params) {
        String result = "";

        boolean available = true;

        // Lowercased first, so every comparison below is in effect case-insensitive. An empty
        // action counts as handled and returns "".
        action = action.toLowerCase();

        if (TextUtils.isEmpty(action)) {
            // do nothing
        } else if (action.equals("scrolltobottom")) {
            this.scrollToBottom();
        } else if (action.equals("alipay") && params.length > 0) {
            this.alipay(params[0]);
        } else if (action.equalsIgnoreCase("wxpay") && params.length > 0) {
            this.wxpay(params[0]);
        } else if (action.equals("enablelongclick")) {
            this.enableLongClick();
        } else if (action.equals("disablelongclick")) {
            this.disableLongClick();
        } else if (action.equals("stoprefreshing")) {
            this.stopRefreshing();
        } else if (action.equals("customiserefresh")) {
            this.customiseRefresh(true);
        } else if (action.equals("customiseback") && params.length == 1) {
            this.customiseBack(params[0]);
        } else if (action.equals("customiseback") && params.length == 0) {
            this.customiseBack("false");
        } else if (action.equals("disablerefresh")) {
            this.disableRefresh();
        } else if (action.equals("enablerefresh")) {
            this.enableRefresh();
        } else if (action.equals("scrollto") && params.length == 1) {
            this.scrollTo(params[0]);
        } else if (action.equals("clearcache")) {
            this.clearWebViewCache();
        } else if (action.equals("getwinparam")) {
            result = this.getWinParam();
        } else if (action.equals("setwinparam") && params.length == 1) {
            this.setWinParam(params[0]);
        } else if (action.equalsIgnoreCase("loadUrl") && params.length == 1) {
            // The WebView must be driven from the UI thread, so the load is posted there.
            // openOutside is checked first, so off-site pages leave the app, and loadUrl then
            // decorates the rest.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!openOutside(params[0])) {
                        ActivityWebview.this.loadUrl(params[0]);
                    }
                }
            });
        } else if (action.equals("getwinoption")) {
            result = this.getWinOption();
        } else if (action.equals("getwindefault")) {
            result = this.getWinDefault();
        } else if (action.equals("setwindefault") && params.length > 0) {
            this.setWinDefault(params[0]);
        } else {
            available = false;
        }

        // Handled actions are only logged through pcallDebug with their result; unknown ones take
        // the inherited pcall's result instead.
        if (available) {
            super.pcallDebug(action, result, params);
        } else {
            result = super.pcall(action, params);
        }

        return result;
    }

    /**
     * Returns the address unchanged; loadUrl runs every address through it, and a subclass can
     * override it.
     */
    public String decorateURL(String originalURL) {

        return originalURL;
    }
}
