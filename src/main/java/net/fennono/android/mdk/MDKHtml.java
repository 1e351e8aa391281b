/*
 * Base for handlers that push events into a WebView page through a broadcast limited to this app,
 * carrying a javascript: URL. It holds an optional Activity and Context. sendWebViewEvent builds a
 * call to window.emitAppEvent and needs a Context, while newMagicActivity configures a
 * MagicActivity with the same broadcast action, bundle key and function name.
 */
package net.fennono.android.mdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import net.fennono.android.utils.MagicActivity;

/**
 * 为WebView视图处理预留的MDK调用类
 */
public class MDKHtml extends MDKCall {
	/** 活动窗口的容器 */
	public Activity activity = null;

	/** 应用信息的容器 */
	public Context context = null;

	/**
	 * 构造函数-WEB调用情况
	 */
	public MDKHtml(){
	}

	/**
	 * 构造函数-窗口调用情况
	 * 
	 * @param act 活动窗口
	 */
	public MDKHtml(Activity act) {
		activity = act;
		context = (activity == null) ? null : activity.getApplicationContext();
	}

	/**
	 * 构造函数-服务情况
	 * 
	 * @param context 应用信息
	 */
	public MDKHtml(Context context) {
		// Unlike the Activity constructor, a null Context here throws a NullPointerException.
		this.context = context.getApplicationContext();
	}

	/**
	 * The helper set's MagicActivity on this window, telling the page through MDK's own events
	 */
	protected MagicActivity newMagicActivity() {
		MagicActivity magicActivity = new MagicActivity(activity);
		if (context != null) {
			magicActivity.configWebviewEvent(context.getPackageName() + MDKConfig.APP_WEBVIEW_RECEIVER,
					MDKConfig.APP_WEBVIEW_BUNDLE, MDKConfig.APP_WEBVIEW_FUNCTION);
		}
		return magicActivity;
	}

	/**
	 * 向WebView发送消息
	 */
	public void sendWebViewEvent(String eventName, String... arguments) {
		if (context == null) {
			Log.d(MDKConfig.APP_LOG_TAG, "[sendWebViewEvent] context is null!");
			return;
		}

		String url = "javascript:window." + MDKConfig.APP_WEBVIEW_FUNCTION
				+ "(" + "\"" + eventName + "\"";
		for (String argument : arguments) {
			// Backslashes are doubled first, so the backslashes added for quotes and newlines are
			// not doubled again; for example a"b\c becomes a\"b\\c. Null arguments become empty
			// strings, and eventName itself is not escaped.
			String temp = (argument == null ? "" : argument).replaceAll("\\\\",
					"\\\\\\\\");
			temp = temp.replaceAll("\"", "\\\\\"").replaceAll("\n", "\\\\n")
					.replaceAll("\r", "");
			url += ", " + "\"" + temp + "\"";
		}
		url += ")";

		String actIntentName = context.getPackageName()
				+ MDKConfig.APP_WEBVIEW_RECEIVER;
		Log.d(MDKConfig.APP_LOG_TAG, "[sendWebViewEvent] url: " + url);
		Log.d(MDKConfig.APP_LOG_TAG, "[sendWebViewEvent] broadcast: "
				+ actIntentName);

		try {
			Intent intent = new Intent(actIntentName);
			Bundle bundle = new Bundle();
			bundle.putString(MDKConfig.APP_WEBVIEW_BUNDLE, url);
			intent.putExtras(bundle);
			// setPackage limits delivery to receivers in this app.
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		} catch (Exception e) {
		}
	}
}
