package com.evmelin.android.edu;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

import net.fennono.android.utils.MagicUtils;

import org.json.JSONObject;

/**
 * The shared settings: one instance for the app, which also loads the configuration, the
 * server's time and its notice from the main site.
 */
public class Config extends ConfigBase {
    private static Config instance = null;
    private long timestampSpan = 0;

    private Config(Context context) {
        super(context);
    }

    public static synchronized Config getInstance(Context context) {
        if (instance == null) {
            instance = new Config(context);
        }
        return instance;
    }

    /** Asks the main site for the configuration; a bad or missing answer keeps what was kept. */
    public void init() {
        HashMap<String, String> result = Helper.parseBizJSON(
                MagicUtils.httpPost(getMainSiteCache() + "rpc/app/config/", makeHttpParams(), makeHttpHeader()));
        // parseBizJSON always puts "errcode" ("-1" for an unreadable reply), so get() here never
        // gives null.
        if (!result.get("errcode").equals("0") || !result.containsKey("data")) {
            Log.d(APP_LOG_TAG, "[Config:init] no configuration: " + result);
            return;
        }
        try {
            JSONObject data = new JSONObject(result.get("data"));
            // Only the size of the gap is kept, not which clock is ahead: a device 3000 ms ahead
            // or behind both give 3000. Without "time" it comes out about 0.
            timestampSpan = Math.abs(System.currentTimeMillis() - data.optLong("time", System.currentTimeMillis()));
            String notice = data.optString("notice", "");
            // A notice equal to the last one cleared is not stored again, so each notice shows
            // once.
            if (!TextUtils.isEmpty(notice) && !notice.equals(getValue("CONF_SETTINGS_NOTICE_SEEN", ""))) {
                setValue("CONF_SETTINGS_NOTICE", notice);
            }
            // Any good reply stores at least "{}", which makes isReady true even when "config" is
            // absent.
            setValue("CONF_SETTINGS_CONFIG", data.optJSONObject("config") == null ? "{}" : data.getJSONObject("config").toString());
        } catch (Exception e) {
            Log.d(APP_LOG_TAG, "[Config:init] bad configuration " + e);
        }
    }

    /** A configuration has been had from the main site, now or at an earlier start. */
    public boolean isReady() {
        return !TextUtils.isEmpty(getValue("CONF_SETTINGS_CONFIG", ""));
    }

    /** How far the device clock is from the server's, in ms, as init found it. */
    public long getTimestampSpan() {
        return timestampSpan;
    }
}
