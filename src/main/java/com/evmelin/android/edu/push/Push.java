/*
 * Coordinates push delivery for the app. It starts the push engines whose keys Config supplies,
 * remembers each engine's device uid, and calls the app's push server to register, unregister and
 * fetch messages. Commands and messages travel as Bundles through the static notifyService
 * broadcast, which picks the receiver action from the stored push alias and sends under the app's
 * push permission. Each instance also runs a periodic makeup loop on a Handler that asks the
 * server for missed messages and rebroadcasts each one. Username and token come from subclasses;
 * the base versions return empty strings, so on a bare Push makeup and registration do nothing.
 */
package com.evmelin.android.edu.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.evmelin.android.edu.Config;
import com.evmelin.android.edu.ConfigBase;
import com.evmelin.android.edu.HelperPush;
import com.evmelin.android.edu.data.Message;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicSQLite;
import net.fennono.android.utils.MagicUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Push {
    public static final String APP_LOG_TAG = Config.APP_LOG_TAG;

    public static final String APP_PREFERENCES = "PUSH";
    /**
     * Default broadcast action; notifyService uses it unless a message id names another alias.
     */
    public static final String APP_PUSH_RECEIVER = "COM.EVMELIN.ANDROID.EDU.PUSHRECEIVER.TJSNKXX";
    /**
     * Prefix for another alias's receiver action: for alias X the action becomes this prefix
     * followed by X.
     */
    public static final String APP_PUSH_RECEIVER_PRE = "COM.EVMELIN.ANDROID.EDU.PUSHRECEIVER.";
    public static final String APP_PUSH_PERMISSION = "com.evmelin.android.edu.permission.PUSH";
    /**
     * Prefix of the storage key for an engine's uid; bindEngine writes it and registerEngine reads
     * it, for example PUSH_ENG_UID_BD.
     */
    public static final String APP_PUSH_ENG_UID = "PUSH_ENG_UID_";
    public static final String APP_PUSH_ENG_BAIDU = "BD";
    public static final String APP_PUSH_ENG_XINGE = "XG";
    public static final String APP_PUSH_ENG_XIAOMI = "MI";
    public static final String APP_PUSH_ENG_SELF = "ME";
    public static final String APP_PUSH_ENG_NONE = "NONE";
    public static final String APP_PUSH_SERVICE = "com.evmelin.android.edu.push.PushService";
    /**
     * Joins message id and target in makeup, so mid 12 with target abc is sent as 12:abc.
     */
    public static final String APP_PUSH_MSGID_TARGET_SPLITER = ":";

    // 主动要求服务返回唯一标识
    public static final String BUNDLE_FROM_PUSH_UID_KEY = "STRING_UID";

    // 向使用多种推送引擎的服务推送自定义消息
    public static final String BUNDLE_FROM_NOTIFI_MSG_KEY = "STRING_MSG";

    /**
     * Same string as BUNDLE_FROM_NOTIFI_MSG_KEY, so a value put under this key also goes through
     * the MID alias check in notifyService.
     */
    public static final String BUNDLE_FROM_PUSH_MSG_KEY = "STRING_MSG";

    // 向使用多种推送引擎的服务推送自定义消息的推送内容Key
    public static final String BUNDLE_FROM_PUSH_PAYLOAD_KEY = "STRING_PAYLOAD";

    // 向使用多种推送引擎的服务推送自定义消息的推送引擎
    public static final String BUNDLE_FROM_PUSH_ENG_KEY = "STRING_ENGINE";

    // 向使用多种推送引擎的服务推送自定义消息的message_id
    public static final String BUNDLE_FROM_NOTIFI_MID_KEY = "STRING_MID";

    public static final String BUNDLE_FROM_NOTIFI_PKG_KEY = "STRING_PKG";

    public static final String BUNDLE_FROM_NOTIFI_ENT_KEY = "STRING_ENT";

    public static final String BUNDLE_FROM_NOTIFI_IDX_KEY = "STRING_IDX";

    // 向使用多种推送引擎的服务推送自定义指令中的别名
    public static final String BUNDLE_FROM_PUSH_ALIAS_KEY = "STRING_ALIAS";

    // 向使用多种推送引擎的服务推送注册命令
    public static final String BUNDLE_FROM_PUSH_REG_KEY = "STRING_REG";

    // 向使用多种推送引擎的服务推送取消注册命令
    public static final String BUNDLE_FROM_PUSH_DEL_KEY = "STRING_DEL";

    // 向服务推送消息补漏命令
    public static final String BUNDLE_FROM_PUSH_MAKEUP_KEY = "STRING_MAKEUP";

    // 向服务推送消息清理命令
    public static final String BUNDLE_FROM_PUSH_CLEAN_KEY = "STRING_CLEAN";

    // 向服务推送消息更改常驻服务
    public static final String BUNDLE_FROM_PUSH_FORE_KEY = "STRING_FORE";

    // 向服务推送消息检查
    public static final String BUNDLE_FROM_PUSH_CHECK_KEY = "STRING_CHECK";

    // 各种推送引擎的推送接收器
    public static String APP_PUSH_RECEIVER_ALIAS = "";

    /**
     * Per-process flag for getAlias: once true, the alias is no longer reread from ConfigBase. The
     * constructor and the setters write APP_PUSH_RECEIVER_ALIAS directly and leave this flag
     * alone.
     */
    public static boolean isAliasLoaded = false;
    protected Config appConfig;
    private MagicContext magicContext;
    private MagicSQLite magicSQLite;
    private Message dataMessager;
    private HashMap<String, String> httpHeader;
    private HashMap<String, String> httpParam;
    /**
     * Maps an engine code such as BD, XG or MI to its device uid; registerEngine and bindEngine
     * fill it.
     */
    private HashMap<String, String> engineMap;
    private Context context;
    private Handler makeupHandler;
    private Runnable makeupRunnable;
    /**
     * Wall-clock time of the last makeup or retrieve. A value of 0 means none yet, which makes the
     * next loop run call makeup at once.
     */
    private long lastMakeupTimestamp = 0;

    public Push(Context context) {
        this.context = context;

        magicContext = new MagicContext(context.getApplicationContext());
        magicContext.appStorage(APP_PREFERENCES, Context.MODE_MULTI_PROCESS);

        appConfig = Config.getInstance(context);
        dataMessager = Message.getInstance(context);

        httpHeader = appConfig.makeHttpHeader();
        httpParam = appConfig.makeHttpParams();
        engineMap = new HashMap<String, String>();
        // Every construction reloads the shared static alias from config.
        APP_PUSH_RECEIVER_ALIAS = appConfig.getValue("CONF_SETTINGS_PUSHTAG", "");
        // The no-argument Handler binds to the constructing thread's Looper, so a Push must be
        // created on a thread that has one, such as the main thread.
        makeupHandler = new Handler();
        makeupRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(APP_LOG_TAG, "[Push:runnable] Service makeup...");
                // Uses the longer of the two intervals when neither Wi-Fi/Ethernet nor mobile data
                // is available.
                long poolingInterval = Math.max(Config.RULE_SERVICE_POOLING_INTERVAL_MOBI, Config.RULE_SERVICE_POOLING_INTERVAL_WIFI);

                if (magicContext.isNetworkAvailable(MagicContext.CONNECT_WIFI | MagicContext.CONNECT_ETHERNET)) {
                    poolingInterval = Config.RULE_SERVICE_POOLING_INTERVAL_WIFI;
                } else if (magicContext.isNetworkAvailable(MagicContext.CONNECT_MOBI)) {
                    poolingInterval = Config.RULE_SERVICE_POOLING_INTERVAL_MOBI;
                }
                long nowtime = System.currentTimeMillis();

                // Example: with a 60000 ms interval and the last makeup 20000 ms ago, makeup is
                // skipped and the next run is set 40000 ms later. Any call to
                // updateMakeupTimestamp elsewhere therefore pushes the loop back.
                if ((lastMakeupTimestamp == 0) ||
                        ((nowtime - lastMakeupTimestamp) >= poolingInterval)) {
                    makeup();
                } else {
                    poolingInterval = (poolingInterval - (nowtime - lastMakeupTimestamp));
                    Log.d(APP_LOG_TAG, "[Push:runnable] Need rest...");
                }
                // The runnable reposts itself on every run, so the loop keeps going until finalize
                // removes it.
                makeupHandler.postDelayed(this, poolingInterval);
            }
        };

        // The loop only starts when the startup delay is positive; otherwise nothing ever posts
        // makeupRunnable.
        if (Config.RULE_SERVICE_POOLING_STARTUP > 0) {
            makeupHandler.postDelayed(makeupRunnable, Config.RULE_SERVICE_POOLING_STARTUP);
        }
    }

    /**
     * Base hooks for subclasses; the defaults treat no message as silent and store nothing.
     */
    public boolean isSilentMessage(HashMap<String, String> data) {
        return false;
    }

    public void saveMessage(HashMap<String, String> data) {
    }

    /**
     * Base default: no message is ever treated as dummy.
     */
    public boolean isDummyMessage(String msgId) {
        return false;
    }

    public void updateMakeupTimestamp() {
        lastMakeupTimestamp = System.currentTimeMillis();
    }

    /**
     * Returns a copy, so per-request entries such as usr or token never reach the shared
     * httpParam. The tag entry is replaced by the alias only when the alias is non-empty.
     */
    public HashMap<String, String> cloneHttpParam() {
        HashMap<String, String> param = (HashMap<String, String>) httpParam.clone();

        Log.d(APP_LOG_TAG, "[Push:cloneHttpParam] " + param.get("tag") + " becomes " + APP_PUSH_RECEIVER_ALIAS);
        if (!TextUtils.isEmpty(APP_PUSH_RECEIVER_ALIAS)) {
            /**
             * If any Alias Argument has been set,
             * use it to overwrite
             * original push argument.
             */
            param.put("tag", APP_PUSH_RECEIVER_ALIAS);
        }
        return param;
    }

    public void makeup() {
        // The timestamp is updated before the username check, so an attempt with no logged-in user
        // still delays the next loop run by a full interval.
        updateMakeupTimestamp();
        String username = getUsername();
        if (TextUtils.isEmpty(username)) {
            return;
        }

        final HashMap<String, String> param = cloneHttpParam();
        param.put("usr", username);
        param.put("name", username);
        param.put("token", getToken());

        // The HTTP call runs on a new thread because it blocks, and Android does not allow network
        // access on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String urlString = getMakeupUrl();

                String result = MagicUtils.httpPost(urlString, param, httpHeader);
                Log.d(APP_LOG_TAG, "[Push:makeup] " + urlString + " : " + result);

                JSONArray messages = null;

                if (TextUtils.isEmpty(result)) {
                    Log.d(APP_LOG_TAG, "[Push:makeup] Missed nothing");
                } else {
                    HashMap<String, String> respond = HelperPush.parseBizJSON(result);

                    // A non-null data entry in the business JSON replaces result; otherwise the
                    // raw response text itself is parsed as the array.
                    if ((respond.containsKey("data")) && (respond.get("data") != null)) {
                        result = respond.get("data");
                    }

                    if (TextUtils.isEmpty(result)) {
                        Log.d(APP_LOG_TAG, "[Push:makeup] Got empty content, missed nothing");
                    } else {
                        try {
                            messages = new JSONArray(result);
                            Log.d(APP_LOG_TAG, "[Push:makeup] Got " + messages.length() + " msg(s)");
                            // Walks the array from last to first, so messages are broadcast in the
                            // reverse of the server's order.
                            for (int i = (messages.length() - 1); i >= 0; i--) {
                                JSONObject m = messages.getJSONObject(i);
                                String mid = m.getString("mid");
                                String target = m.getString("target");
                                Bundle datas = new Bundle();
                                datas.putString(Push.BUNDLE_FROM_PUSH_MSG_KEY, mid + APP_PUSH_MSGID_TARGET_SPLITER + target);
                                datas.putString(Push.BUNDLE_FROM_PUSH_ENG_KEY, Push.APP_PUSH_ENG_NONE);
                                // Each message is broadcast with engine NONE and its whole JSON
                                // object as payload.
                                datas.putString(Push.BUNDLE_FROM_PUSH_PAYLOAD_KEY, m.toString());
                                Push.notifyService(context, datas);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d(APP_LOG_TAG, "[Push:makeup] Got exception when parse JSONArray");
                        }
                    }
                }
            }
        }).start();
    }

    public String getMakeupUrl() {
        String siteCache = appConfig.getMainSiteCache();
        StringBuffer apiUrl = new StringBuffer();
        apiUrl.append(siteCache);
        // The path is appended straight after the cached site, with no separator added.
        apiUrl.append("rpc/system/message/missed/");

        return apiUrl.toString();
    }

    /**
     * Empty when there is no token, even if a username is known; registerPush uses this to skip
     * the bind.
     */
    public String getCurrentUser() {
        if (TextUtils.isEmpty(getToken())) {
            return "";
        }
        return getUsername();
    }

    public String getUsername() {
        return "";
    }

    public void setUsername(String username) {
    }

    public String getToken() {
        return "";
    }

    public String getCurrentNickname() {
        return "";
    }

    /**
     * Blocks the calling thread on an HTTP GET and returns the response as is. With limit 20 and
     * no uid bound for the engine, the path ends in message/20//. The timestamp update at the end
     * defers the next makeup run.
     */
    public String retrievePush(String engine, String limit) {
        String uid = getEngineUid(engine);

        StringBuffer url = new StringBuffer();
        String urlString = "";
        url.append(appConfig.getPushSite());
        url.append("message/");
        url.append(limit);
        url.append("/");
        url.append(uid);
        url.append("/");
        urlString = url.toString();
        Log.d(APP_LOG_TAG, "[Push:retrieve] retrieve Url=" + urlString);

        String result = MagicUtils.httpGet(urlString, httpHeader);

        if (TextUtils.isEmpty(result)) {
            Log.d(APP_LOG_TAG, "[Push:retrieve] Got nothing");
        } else {
            Log.d(APP_LOG_TAG, "[Push:retrieve] Got  " + result);
        }

        updateMakeupTimestamp();
        return result;
    }

    public void registerPush(final String engine, final String uid) {
        // Skipped when getCurrentUser is empty, so nothing is bound without both a username and a
        // token.
        final String username = getCurrentUser();
        if (TextUtils.isEmpty(username))
            return;

        try {
            final HashMap<String, String> param = cloneHttpParam();
            param.put("usr", username);
            param.put("uid", uid);

            // The try covers only building the parameters and starting the thread; exceptions
            // thrown inside run are not caught by it.
            new Thread() {
                @Override
                public void run() {

                    StringBuffer url = new StringBuffer();
                    String urlString = "";
                    url.append(appConfig.getPushSite());
                    url.append("user/");
                    url.append("UID");
                    // Example: uid abc gives the push site followed by user/UIDabc.
                    url.append(uid);
                    urlString = url.toString();

                    String results = MagicUtils.httpPost(urlString, param, httpHeader);
                    Log.d(APP_LOG_TAG, "[Push:register] Bind result: " + urlString + ", " + param + "=" + results);
                }
            }.start();
        } catch (Exception e) {
            Log.d(APP_LOG_TAG, "[Push:register] Bind failed!");
        }
    }

    /**
     * Clears the username before the request. The POST goes to the bare push site with usr set to
     * the given username, on its own thread.
     */
    public void unregisterPush(String username) {

        HashMap<String, String> param = cloneHttpParam();
        param.put("usr", username);
        setUsername("");

        StringBuffer url = new StringBuffer();
        url.append(appConfig.getPushSite());

        new Thread() {
            @Override
            public void run() {
                String results = MagicUtils.httpPost(url.toString(), param, httpHeader);
                Log.d(APP_LOG_TAG, "[Push:unregister] Unbind result: " + url + ", " + param + "=" + results);
            }
        }.start();
    }

    /**
     * Returns an empty string for an engine that was never bound, and retrievePush puts that into
     * its URL.
     */
    public String getEngineUid(String engine) {
        return (engineMap.containsKey(engine)) ? engineMap.get(engine) : "";
    }

    /**
     * Keeps the uid in memory for getEngineUid and persists it, so registerEngine can reload it on
     * the next start.
     */
    public void bindEngine(String engine, String uid) {
        engineMap.put(engine, uid);
        Log.d(APP_LOG_TAG, "[Push:bind] Bind Engine(" + engine + "=" + uid + ")");
        magicContext.appStorageSet(APP_PUSH_ENG_UID + engine, uid);
    }

    /**
     * sender must not be null; EduPush passes an empty string when a message has none.
     */
    public boolean isMyself(String sender) {
        return sender.equals(magicContext.getDeviceId());
    }

    public HashMap<String, String> getEngineMap() {
        // Returns a copy, so callers cannot change the engine map.
        return (HashMap<String, String>) engineMap.clone();
    }

    /**
     * Each engine's stored uid is put into engineMap before that engine starts, even when empty.
     * getEngineUid keeps returning the stored value until bindEngine replaces it.
     */
    public void registerEngine(Context context) {
        String apikey = appConfig.getPushKey(APP_PUSH_ENG_BAIDU);
        long accessId = appConfig.getPushId(APP_PUSH_ENG_XINGE);
        String accessKey = appConfig.getPushKey(APP_PUSH_ENG_XINGE);
        String uid;
        boolean meflg = true;

        Log.d(APP_LOG_TAG, "[Push:engine] To start Engine");
        // Baidu starts whenever an API key exists; Xinge below also needs a non-zero access id.
        if (apikey != null) {
            // init baidu push
            uid = magicContext.appStorageGet(APP_PUSH_ENG_UID + Push.APP_PUSH_ENG_BAIDU, "");
            if (!TextUtils.isEmpty(uid))
                meflg = false;
            engineMap.put(Push.APP_PUSH_ENG_BAIDU, uid);
            Log.d(APP_LOG_TAG, "[Push:engine] Starting Baidu Push Engine(" + uid + ")");
            PushSettings.enableDebugMode(context, Config.CONF_PUSHDEBUG_BD);
            PushManager.startWork(context, 0, apikey);
        }
        if ((accessKey != null) && (accessId != 0)) {
            // init xinge push
            uid = magicContext.appStorageGet(APP_PUSH_ENG_UID + Push.APP_PUSH_ENG_XINGE, "");
            if (!TextUtils.isEmpty(uid))
                meflg = false;
            engineMap.put(Push.APP_PUSH_ENG_XINGE, uid);
            Log.d(APP_LOG_TAG, "[Push:engine] Starting Xinge Push Engine");
            XGPushConfig.enableDebug(context, Config.CONF_PUSHDEBUG_XG);
            XGPushConfig.setAccessId(context, accessId);
            XGPushConfig.setAccessKey(context, accessKey);
            XGPushManager.registerPush(context);
        }

        String APP_ID = ""; // 应用的APP_ID
        String APP_KEY = ""; // 应用的APP_KEY
        if ((!TextUtils.isEmpty(APP_KEY)) && (!TextUtils.isEmpty(APP_ID))) {
            uid = magicContext.appStorageGet(APP_PUSH_ENG_UID + Push.APP_PUSH_ENG_XIAOMI, "");
            if (!TextUtils.isEmpty(uid))
                meflg = false;
            engineMap.put(Push.APP_PUSH_ENG_XIAOMI, uid);
            Log.d(APP_LOG_TAG, "[Push:engine] Starting Xiaomi Push Engine");
            MiPushClient.registerPush(context, APP_ID, APP_KEY);
        }
        if (meflg) {
            // No engine has a stored uid: fall back to the built-in receiver
            new MeMsgRecvService().startWork(context);
        }
    }

    public static void setForeService(ConfigBase config, Context context, String ticket) {
        String value;
        // Case-insensitive: on or On become ON, and null or any other value becomes OFF. The
        // result is stored and then broadcast to the service through enfore.
        if ((ticket != null) && (ticket.toUpperCase().equals("ON"))) {
            value = "ON";
        } else {
            value = "OFF";
        }

        config.setValue("FORESERVICE", value);
        enfore(context, value);
    }

    public static String getForeService(ConfigBase config) {
        // Defaults to ON when never set, whereas the dummy setting defaults to OFF.
        return config.getValue("FORESERVICE", "ON");
    }

    public boolean isForeService() {
        return (getForeService(appConfig).equals("ON"));
    }

    /**
     * Normalised the same way as setForeService, but only stored and never broadcast.
     */
    public static void setDummyService(ConfigBase config, String ticket) {
        if ((ticket != null) && (ticket.toUpperCase().equals("ON"))) {
            ticket = "ON";
        } else {
            ticket = "OFF";
        }

        config.setValue("DUMMYSERVICE", ticket);
    }

    public static String getDummyService(ConfigBase config) {
        return config.getValue("DUMMYSERVICE", "OFF");
    }

    public boolean isDummyService() {
        return (getDummyService(appConfig).equals("ON"));
    }

    /**
     * Unlike setPushTag, this changes the alias without notifying the service.
     */
    public void changeAlias(String alias) {
        APP_PUSH_RECEIVER_ALIAS = alias;
        appConfig.setValue("CONF_SETTINGS_PUSHTAG", alias);
    }

    public static String getAlias(Context context) {
        // Reads the stored alias once per process; later calls return the static, which the
        // setters and the constructor keep current.
        if (!isAliasLoaded) {
            ConfigBase config;
            isAliasLoaded = true;

            config = new ConfigBase(context);
            APP_PUSH_RECEIVER_ALIAS = config.getValue("CONF_SETTINGS_PUSHTAG", "");
        }
        return APP_PUSH_RECEIVER_ALIAS;
    }

    public static void setPushTag(ConfigBase config, String alias) {
        APP_PUSH_RECEIVER_ALIAS = alias;
        config.setValue("CONF_SETTINGS_PUSHTAG", alias);
        // Tells the service about the new alias with a STRING_ALIAS broadcast.
        notifyService(config.getContext(), BUNDLE_FROM_PUSH_ALIAS_KEY, alias);
    }

    public static void notifyService(Context context, String cmd, String data) {
        Bundle datas = new Bundle();
        datas.putString(cmd, data);
        notifyService(context, datas);
    }

    public static void notifyService(Context context, Bundle datas) {

        String alias;
        String mid;
        String componentId = APP_PUSH_RECEIVER;

        alias = getAlias(context);

        // Example for the pattern: MIDa-b-c-d gives group 2 as c, because the greedy first group
        // takes a-b. If c differs from the local alias, the broadcast goes to the prefix plus c
        // instead of the default action.
        if ((datas != null) && (datas.containsKey(BUNDLE_FROM_NOTIFI_MSG_KEY))) {
            mid = datas.getString(BUNDLE_FROM_NOTIFI_MSG_KEY);
            if (!TextUtils.isEmpty(mid)) {
                Pattern pattern = Pattern.compile("MID(.*)-(.*)-(.*)");
                Matcher matcher = pattern.matcher(mid);
                if (matcher.find()) {
                    if (!alias.equals(matcher.group(2))) {
                        // 不是发送给我的包
                        componentId = APP_PUSH_RECEIVER_PRE + matcher.group(2);
                    }
                }
            }
        }
        Intent intent = new Intent(componentId);
        intent.putExtras(datas);
        // Only receivers holding the push permission get the intent.
        context.sendBroadcast(intent, APP_PUSH_PERMISSION);
    }

    public static void register(Context context, String username) {
        notifyService(context, BUNDLE_FROM_PUSH_REG_KEY, username);
    }

    public static void unregister(Context context, String username) {
        notifyService(context, BUNDLE_FROM_PUSH_DEL_KEY, username);
    }

    public static void makeup(Context context) {
        notifyService(context, BUNDLE_FROM_PUSH_MAKEUP_KEY, "TRUE");
    }

    public static void clear(Context context) {
        notifyService(context, BUNDLE_FROM_PUSH_CLEAN_KEY, "TRUE");
    }

    public static void enfore(Context context, String yesno) {
        notifyService(context, BUNDLE_FROM_PUSH_FORE_KEY, yesno);
    }

    /**
     * Broadcasts a bundle whose only entry has an empty key and an empty value.
     */
    public static void hello(Context context) {
        notifyService(context, "", "");
    }

    /**
     * init runs first so the service is started if it is not running, but that start happens on
     * its own thread and may finish after the check broadcast.
     */
    public static void check(Context context) {
        Log.v(APP_LOG_TAG, "[Push:check] Push.check");
        init(context);
        notifyService(context, BUNDLE_FROM_PUSH_CHECK_KEY, "TRUE");
    }

    /**
     * Looks for this package's PushService among the running services. If it is absent, a new
     * thread initialises Config and then starts the service.
     */
    public static void init(Context context) {
        Log.d(APP_LOG_TAG, "[Push:init] do init");
        MagicContext magicContext = new MagicContext(context);

        String pkgname = magicContext.getPackageName();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> lstrunning = am.getRunningServices(Integer.MAX_VALUE);
        boolean service_on = false;

        for (ActivityManager.RunningServiceInfo info : lstrunning) {
            if (pkgname.equals(info.service.getPackageName()) && APP_PUSH_SERVICE.equals(info.service.getClassName())) {
                service_on = true;
                break;
            }
        }

        if (service_on) {
            Log.d(APP_LOG_TAG, "[Push:init] PushService is running");
        } else {
            Log.d(APP_LOG_TAG, "[Push:init] To start PushService");
            new Thread() {

                @Override
                public void run() {
                    // Config is initialised before the service is started.
                    Config.getInstance(context).init();
                    Intent service = new Intent(context, PushService.class);
                    context.startService(service);
                }
            }.start();
        }
    }

    /**
     * Removes any pending makeup run from the handler's queue.
     */
    @Override
    public void finalize() {
        Log.d(APP_LOG_TAG, "[Push:finalize] Finalize Push Instance");
        if ((makeupHandler != null) && (makeupRunnable != null)) {
            makeupHandler.removeCallbacks(makeupRunnable);
        }
    }
}
