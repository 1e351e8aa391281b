package net.fennono.android.utils;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * The page's entry to a native object registered on a WebView: call(name, p1..p6) hands the call
 * to pcall, which subclasses override for the names they serve and pass the rest on to super.
 */
public class MagicCall {
	/**
	 * Only annotated methods can be reached from the page on API 17 and up, and pcall is not one
	 * of them. The page calls by argument count, so each count from 0 to 6 has its own overload.
	 */
	@JavascriptInterface
	public String call(String name) {
		return pcall(name);
	}
	@JavascriptInterface
	public String call(String name, String p1) {
		return pcall(name, p1);
	}
	@JavascriptInterface
	public String call(String name, String p1, String p2) {
		return pcall(name, p1, p2);
	}
	@JavascriptInterface
	public String call(String name, String p1, String p2, String p3) {
		return pcall(name, p1, p2, p3);
	}
	@JavascriptInterface
	public String call(String name, String p1, String p2, String p3, String p4) {
		return pcall(name, p1, p2, p3, p4);
	}
	@JavascriptInterface
	public String call(String name, String p1, String p2, String p3, String p4, String p5) {
		return pcall(name, p1, p2, p3, p4, p5);
	}
	@JavascriptInterface
	public String call(String name, String p1, String p2, String p3, String p4, String p5, String p6) {
		return pcall(name, p1, p2, p3, p4, p5, p6);
	}

	/**
	 * Public so that subclasses can log their own results the same way.
	 */
	public void pcallDebug(String name, String result, String... parameters) {
		Log.d("FennoNo!", "JS call " + name + "(" + TextUtils.join(", ", parameters) + ") = " + result);
	}

	/** No subclass knows the name: logged, and answered "". */
	protected String pcall(String name, String... parameters) {
		// The marker text stands in for a result, so a wrong name shows up in logcat.
		pcallDebug(name, "Invalid JS API call", parameters);
		return "";
	}
}
