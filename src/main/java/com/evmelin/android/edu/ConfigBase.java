package com.evmelin.android.edu;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import net.fennono.android.utils.MagicContext;

import org.json.JSONObject;

/**
 * The app's settings, kept in app storage "CONFIG" across starts, and the addresses of the main
 * site (the school's backend) that the app calls. The main site is the manifest's meta-data
 * MAIN_SITE unless a pilot portal or setMainSite names another.
 */
public class ConfigBase {
    public static final String APP_LOG_TAG = "EDU";
    /**
     * The build flavor, upper-cased, sent as "tag" with every request.
     */
    public static final String PILOT_TAGNAME = BuildConfig.FLAVOR.toUpperCase();

    /**
     * In ms: 60 s, then 15 min and 5 min below.
     */
    public static final int RULE_SERVICE_POOLING_STARTUP = 60 * 1000;
    public static final int RULE_SERVICE_POOLING_INTERVAL_MOBI = 15 * 60 * 1000;
    public static final int RULE_SERVICE_POOLING_INTERVAL_WIFI = 5 * 60 * 1000;
    public static final boolean RULE_SUPPORT_UNREADRED = true;
    public static final boolean RULE_SUPPORT_ALBUMFOTO = true;
    public static final boolean CONF_PUSHDEBUG_BD = BuildConfig.DEBUG;
    public static final boolean CONF_PUSHDEBUG_XG = BuildConfig.DEBUG;

    /**
     * Static, so every instance shares these headers and appendHttpHeader reaches every request.
     */
    private static final HashMap<String, String> httpHeader = new HashMap<String, String>();

    protected Context context;
    protected MagicContext magicContext;

    public ConfigBase(Context context) {
        // The application context is kept, so the singleton holds no activity.
        this.context = context.getApplicationContext();
        magicContext = new MagicContext(this.context);
        // MODE_MULTI_PROCESS so that one process of the app sees values another process wrote.
        magicContext.appStorage("CONFIG", Context.MODE_MULTI_PROCESS);
    }

    public Context getContext() {
        return context;
    }

    public String getValue(String key, String defaultValue) {
        return magicContext.appStorageGet(key, defaultValue);
    }

    public void setValue(String key, String value) {
        // null is stored as "", so a cleared value reads back as empty text.
        magicContext.appStorageSet(key, value == null ? "" : value);
    }

    /** The configuration map the main site sent, as JSON ("{}" before the first init). */
    public String getConfigMap() {
        return getValue("CONF_SETTINGS_CONFIG", "{}");
    }

    public String getConfig(String key) {
        String value = Helper.getJSONString(getConfigMap(), key);
        // An absent key, a JSON null or an unreadable stored map all give "".
        return value == null ? "" : value;
    }

    public void setConfig(String key, String value) {
        try {
            // If the stored map is no JSON object, nothing is written and the old value stays.
            setValue("CONF_SETTINGS_CONFIG", new JSONObject(getConfigMap()).put(key, value).toString());
        } catch (Exception e) {
        }
    }

    public String getMessage() {
        return getValue("CONF_SETTINGS_NOTICE", "");
    }

    /** The notice was shown: it is not kept, and the same notice is not taken again. */
    public void clearMessage() {
        if (!TextUtils.isEmpty(getMessage())) {
            setValue("CONF_SETTINGS_NOTICE_SEEN", getMessage());
        }
        setValue("CONF_SETTINGS_NOTICE", "");
    }

    public String getMainSiteCache() {
        // The pilot portal wins over setMainSite's address, which wins over the manifest's
        // MAIN_SITE.
        String site = getValue("CONF_SETTINGS_PILOTPORTAL", "");
        if (TextUtils.isEmpty(site)) {
            site = getValue("CONF_SETTINGS_MAINSITE", "");
        }
        if (TextUtils.isEmpty(site)) {
            site = magicContext.getMeta("MAIN_SITE");
        }
        return withSlash(site);
    }

    /** An empty address goes back to the default main site. */
    public void setMainSite(String url) {
        setValue("CONF_SETTINGS_MAINSITE", withSlash(url));
    }

    public void setPilotPortal(String url) {
        setValue("CONF_SETTINGS_PILOTPORTAL", withSlash(url));
    }

    public void setPilotName(String name) {
        setValue("CONF_SETTINGS_PILOTNAME", name);
    }

    public String getPilotName() {
        return getValue("CONF_SETTINGS_PILOTNAME", "");
    }

    /** The folder of the portal pages, as a full address ("" when none is set). */
    public String getPagePath() {
        String path = getValue("CONF_SETTINGS_PAGEPATH", "");
        // "" and "/" come back as they are; any other path becomes a full address with a trailing
        // slash, e.g. "pages" gives the main site + "pages/".
        return TextUtils.isEmpty(path) || path.equals("/") ? path : withSlash(getPortalURL(path));
    }

    public void setPagePath(String path) {
        setValue("CONF_SETTINGS_PAGEPATH", path);
    }

    /** A full address stays as it is; any other path is taken under the main site. */
    public String getPortalURL(String path) {
        String lower = path.toLowerCase();
        // "http" covers "https" as well; "file" addresses stay as they are too.
        if (lower.startsWith("http") || lower.startsWith("file")) {
            return path;
        }
        // One leading slash is dropped, as the main site ends in "/": "/a" and "a" both give the
        // main site + "a".
        return getMainSiteCache() + (path.startsWith("/") ? path.substring(1) : path);
    }

    public String getAuthSite() {
        return getMainSiteCache() + "rpc/auth/";
    }

    public String getPushSite() {
        return getMainSiteCache() + "push/";
    }

    public String getUploadSite() {
        return getMainSiteCache() + "rpc/upload/";
    }

    public String getStorageUrl() {
        return getMainSiteCache() + "storage/";
    }

    public HashMap<String, String> makeHttpParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tag", PILOT_TAGNAME);
        params.put("ver", BuildConfig.VERSION_NAME);
        return params;
    }

    /** The headers every request carries; appendHttpHeader adds to them for all. */
    public HashMap<String, String> makeHttpHeader() {
        return httpHeader;
    }

    public void appendHttpHeader(String key, String value) {
        httpHeader.put(key, value == null ? "" : value);
    }

    /** The vendor key of a push engine (manifest meta-data PUSH_KEY_<engine>), null without one. */
    public String getPushKey(String engine) {
        return magicContext.getMeta("PUSH_KEY_" + engine);
    }

    public long getPushId(String engine) {
        try {
            // A missing or non-numeric meta-data value gives 0.
            return Long.parseLong(magicContext.getMeta("PUSH_ID_" + engine));
        } catch (Exception e) {
            return 0;
        }
    }

    public void setSaveFluxMode(String mode) {
        setValue("CONF_SETTINGS_SAVEFLUX", mode);
    }

    public String getSaveFluxMode() {
        // "OFF" until a mode has been set.
        return getValue("CONF_SETTINGS_SAVEFLUX", "OFF");
    }

    private static String withSlash(String url) {
        return TextUtils.isEmpty(url) || url.endsWith("/") ? (url == null ? "" : url) : url + "/";
    }
}
