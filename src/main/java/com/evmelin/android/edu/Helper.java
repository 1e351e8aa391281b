package com.evmelin.android.edu;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

/** Sends events to the page and reads the main site's JSON replies. */
public class Helper {
    /** Only this app reaches its windows' receivers; the manifest declares it, signature level. */
    public static final String RECEIVER_PERMISSION = BuildConfig.APPLICATION_ID + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

    /**
     * Broadcasts javascript:window.emitAppEvent("event", "arg", ...) to the WebViewReceivers of
     * the app's windows, which load it into their WebViews.
     */
    public static void emitAppEvent(Context context, String event, String... args) {
        StringBuilder js = new StringBuilder("javascript:window.emitAppEvent(\"" + event + "\"");
        for (String arg : args) {
            // Backslashes are doubled before quotes are escaped, else each added backslash would
            // be doubled too: a\"b goes out as a\\\"b. null becomes "", a newline becomes \n and a
            // CR is dropped.
            js.append(", \"").append(arg == null ? "" : arg.replaceAll("\\\\", "\\\\\\\\")
                    .replaceAll("\"", "\\\\\"").replaceAll("\n", "\\\\n").replaceAll("\r", "")).append("\"");
        }
        js.append(")");
        Log.d(Config.APP_LOG_TAG, "[Helper:emitAppEvent] " + js);
        broadcast(context, "BUNDLE_WEBVIEW_REDIRECT", js.toString());
    }

    protected static void broadcast(Context context, String key, String value) {
        Intent intent = new Intent(context.getPackageName() + "_APP_RECEIVER_WEBVIEW");
        intent.putExtra(key, value);
        // Only receivers holding RECEIVER_PERMISSION get the broadcast.
        context.sendBroadcast(intent, RECEIVER_PERMISSION);
    }

    /** The value of key as text, or null when the key is absent or json is no object. */
    public static String getJSONString(String json, String key) {
        try {
            JSONObject o = new JSONObject(json);
            // A JSON null counts as absent; numbers and objects come back as their text.
            return o.has(key) && !o.isNull(key) ? o.get(key).toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A reply's "errcode" ("-1" for a bad reply), with "data" and "errmsg" as the reply has them. */
    public static HashMap<String, String> parseBizJSON(String json) {
        HashMap<String, String> result = new HashMap<String, String>();
        String errcode = getJSONString(json, "errcode");
        // errcode is always present, so callers can call equals on it without a null check.
        result.put("errcode", errcode == null ? "-1" : errcode);
        for (String key : new String[]{"data", "errmsg"}) {
            String value = getJSONString(json, key);
            if (value != null) {
                result.put(key, value);
            }
        }
        return result;
    }
}
