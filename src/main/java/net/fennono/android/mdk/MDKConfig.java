package net.fennono.android.mdk;

/**
 * 调用参数一览
 */
public class MDKConfig {
    /** 显示页面并且传送消息的方法 */
    public static final String APP_WEBVIEW_FUNCTION = "emitAppEvent";
    /** 接收WebView消息的广播名后缀 */
    public static final String APP_WEBVIEW_RECEIVER = "_APP_WEBVIEW_RECEIVER";
    /** 显示页面并且传送消息的方法对应的BundleName */
    public static final String APP_WEBVIEW_BUNDLE = "_APP_WEBVIEW_BUNDLE";
    /** 显示页面并且传送消息的方法对应的EventName */
    public static final String APP_WEBVIEW_EVENT_INVOKEACTION = "invokeAction";
    /** 显示页面并且传送消息的方法对应的EventName */
    public static final String APP_WEBVIEW_EVENT_ACTIVITY = "activity";
    /** 日志TAG */
    public static final String APP_LOG_TAG = "MDK";
}
