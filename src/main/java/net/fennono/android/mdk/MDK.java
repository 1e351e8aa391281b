/*
 * Routes dotted API names, coming from the WebView bridge or from native code, to registered
 * handler objects, and passes Activity lifecycle callbacks on to each of them. The constructor
 * fills a map from name prefix to handler. invoke trims the requested name one segment at a time
 * until it matches a key, then calls that handler's invoke with the last segment of the original
 * name as the method. Because MDK is itself an MDKCall, JavaScript calls to call(...) land in the
 * overriding invoke here.
 */
package net.fennono.android.mdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

import net.fennono.android.mdk.activity.ActivityBase;
import net.fennono.android.mdk.activity.ActivityLocate;
import net.fennono.android.mdk.activity.ActivityScanCode;
import net.fennono.android.mdk.activity.ActivityVideoRoom;
import net.fennono.android.mdk.activity.ActivityWebView;
import net.fennono.android.mdk.context.ContextBase;
import net.fennono.android.mdk.network.HttpKit;
import net.fennono.android.mdk.system.Command;

/**
 * MDK API核心调用类
 */
public class MDK extends MDKCall {
    private Activity activity = null;
    private Context context = null;
    /**
     * Keys are dotted prefixes, and lookup tries the full name before shorter ones, so
     * "win.scanCode" is chosen over "win".
     */
    private HashMap<String, MDKCall> apis = new HashMap<String, MDKCall>();
    private boolean inited = false;

    public MDK(Activity act) {
        activity = act;
        context = activity.getApplicationContext();
        init();
    }

    /**
     * With only a Context, activity stays null, so every handler registered in init is constructed
     * with a null Activity.
     */
    public MDK(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        if (!inited) {
            register("win", new ActivityBase(this.activity));
            register("web", new ActivityWebView(this.activity));
            register("win.locate", new ActivityLocate(this.activity));
            register("win.scanCode", new ActivityScanCode(this.activity));
            register("win.videoRoom", new ActivityVideoRoom(this.activity));
            register("net.http", new HttpKit(this.activity));
            register("sys", new ContextBase(this.activity));
            register("sys.command", new Command(this.activity));
        }

        inited = true;
    }

    private void register(String key, MDKCall value) {
        this.apis.put(key, value);
    }

    /**
     * 查找有效的处理对象key
     */
    private String getAvailableApi(String api) {
        String found = api;
        // Example: "win.scanCode.open" is not a key, so it is cut to "win.scanCode", which is.
        // "net.foo" is cut to "net", which has no dot and no key, so "" is returned.
        while (!apis.containsKey(found)) {
            if (!found.contains(".")) {
                Log.d(MDKConfig.APP_LOG_TAG, "Not found handler for " + api);
                found = "";
                break;
            }
            found = found.substring(0, found.lastIndexOf("."));
        }

        return found;
    }

    /**
     * 根据api取得对应的处理对象
     */
    public MDKCall get(String api) {
        api = getAvailableApi(api);
        return api.equals("") ? null : apis.get(api);
    }

    /**
     * 调用API
     */
    @Override
    public String invoke(String api, String... arguments) {
        String inv = api;
        api = getAvailableApi(api);
        String result = "";

        if (!api.equals("")) {
            // 方法名取自原始调用名的最后一段
            String method = inv.substring(inv.lastIndexOf(".") + 1);
            // For "win.scanCode.open" the handler is win.scanCode and the method is "open". A name
            // that is itself a key, such as "sys", yields method "sys" because lastIndexOf returns
            // -1. Unknown names return "" without calling anything.
            result = apis.get(api).invoke(method, arguments);
        }

        return result;
    }

    /**
     * 处理ActivityResult的转发
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every handler sees every result, in HashMap order, so each must ignore request codes it
        // did not issue. onStart and onStop are not overridden here, so they are not forwarded.
        for (MDKCall item : apis.values()) {
            item.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 处理权限申请结果的转发
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        for (MDKCall item : apis.values()) {
            item.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 取得活动的窗口事件的转发处理
     */
    @Override
    public void onResume() {
        for (MDKCall item : apis.values()) {
            item.onResume();
        }
    }

    /**
     * 取得暂停的窗口事件的转发处理
     */
    @Override
    public void onPause() {
        for (MDKCall item : apis.values()) {
            item.onPause();
        }
    }

    /**
     * 取得删除的窗口事件的转发处理
     */
    @Override
    public void onDestroy() {
        for (MDKCall item : apis.values()) {
            item.onDestroy();
        }
    }

    /**
     * 取得新建的窗口事件的转发处理
     */
    @Override
    public void onCreate() {
        for (MDKCall item : apis.values()) {
            item.onCreate();
        }
    }
}
