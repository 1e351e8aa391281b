/*
 * Base class for MDK handlers: turns a method name plus string arguments into a reflective call on
 * the concrete subclass, and supplies empty lifecycle hooks that subclasses may override. The call
 * overloads are exposed to WebView JavaScript through @JavascriptInterface. They cover zero to
 * nine string arguments and all funnel into invoke, so a subclass only needs to declare methods
 * whose parameters are all String.
 */
package net.fennono.android.mdk;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;
import java.util.Objects;

/**
 * API调用对象
 */
public class MDKCall {
    /**
     * JavaScript调用封装-无参数
     */
    @JavascriptInterface
    public String call(String api) {
        // One overload per argument count lets a page pass from zero up to nine arguments
        // directly.
        return invoke(api);
    }

    /**
     * JavaScript调用封装-1个参数
     */
    @JavascriptInterface
    public String call(String api, String arg1) {
        return invoke(api, arg1);
    }

    /**
     * JavaScript调用封装-2个参数
     */
    @JavascriptInterface
    public String call(String api, String arg1, String arg2) {
        return invoke(api, arg1, arg2);
    }

    /**
     * JavaScript调用封装-3个参数
     */
    @JavascriptInterface
    public String call(String api, String arg1, String arg2, String arg3) {
        return invoke(api, arg1, arg2, arg3);
    }

    /**
     * JavaScript调用封装-4个参数
     */
    @JavascriptInterface
    public String call(String api, String arg1, String arg2, String arg3, String arg4) {
        return invoke(api, arg1, arg2, arg3, arg4);
    }

    /**
     * JavaScript调用封装-5个参数
     */
    @JavascriptInterface
    public String call(String api, String arg1, String arg2, String arg3, String arg4, String arg5) {
        return invoke(api, arg1, arg2, arg3, arg4, arg5);
    }

    /**
     * JavaScript调用封装-6个参数
     */
    @JavascriptInterface
    public String call(String api, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6) {
        return invoke(api, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    /**
     * JavaScript调用封装-7个参数
     */
    @JavascriptInterface
    public String call(String api, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7) {
        return invoke(api, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

    /**
     * JavaScript调用封装-8个参数
     */
    @JavascriptInterface
    public String call(String api, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8) {
        return invoke(api, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }

    /**
     * JavaScript调用封装-9个参数
     */
    @JavascriptInterface
    public String call(String api, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9) {
        return invoke(api, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
    }

    /**
     * API调用接口
     *
     * @param api       要调用的方法名
     * @param arguments 调用的参数，均为字符串对象
     * @return 返回的结果，调用失败时为空字符串
     */
    public String invoke(String api, String... arguments) {
        Method m = null;
        String result = "";
        String output;

        // Every parameter type is String, so a call with two arguments only matches a declared
        // method with exactly two String parameters.
        Class[] sig = new Class[arguments.length];
        for (int i = 0; i < sig.length; i++) {
            sig[i] = String.class;
        }

        try {
            // getDeclaredMethod searches only the runtime class itself, not its superclasses, so a
            // method inherited from a parent handler is not found and ends in the catch.
            m = getClass().getDeclaredMethod(api, sig);

            Object[] args = new Object[arguments.length];
            for (int i = 0; i < arguments.length; i++) {
                args[i] = arguments[i];
            }

            // Objects.toString with a null default turns a void or null return into null, so the
            // caller then receives null rather than "". Other return values are converted with
            // toString.
            output = Objects.toString(m.invoke(this, args), null);
            result = output;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing method, a wrong argument count or an exception
            // thrown inside the target (wrapped by Method.invoke), leaves result as "" and only
            // changes the logged text.
            output = " Invalid MDK call";
        }
        // Logs every call, successful or not, under the tag "FennoNo!" rather than
        // MDKConfig.APP_LOG_TAG.
        Log.d("FennoNo!", "javascript: " + api + "(" + TextUtils.join(", ", arguments) + ") = " + output);

        return result;
    }

    /**
     * Activity返回处理
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * 更改权限申请结果返回
     */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResult) {
    }

    /**
     * Activity窗口事件处理-显示
     */
    public void onResume() {
    }

    /**
     * Activity窗口事件处理-恢复
     */
    public void onStart() {
    }

    /**
     * Activity窗口事件处理-暂停
     */
    public void onPause() {
    }

    /**
     * Activity窗口事件处理-停止
     */
    public void onStop() {
    }

    /**
     * Activity窗口事件处理-删除
     */
    public void onDestroy() {
    }

    /**
     * Activity窗口事件处理-创建
     */
    public void onCreate() {
    }
}
