/*
 * Gives a page hosted in the activity access to native features: runtime permissions, date and
 * time pickers, toasts, dialogs, a loading spinner, the dialer and system settings. Outcomes reach
 * the page through sendWebViewEvent, either at once or later, when onActivityResult or
 * onRequestPermissionResult is invoked on this object with a matching request code. The permission
 * fields carry state from handlePermission to onRequestPermissionResult, so one permission request
 * is tracked at a time. Toast, dialog and spinner work is posted with runOnUiThread so callers on
 * other threads can use it.
 */
package net.fennono.android.mdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.fennono.android.mdk.MDKConfig;
import net.fennono.android.mdk.MDKHtml;
import net.fennono.android.mdk.R;

public class ActivityBase extends MDKHtml{

    /**
     * Each picker launch is tagged with one of these codes, and onActivityResult matches them
     * again; they differ from the permission code 42001 and from the 0 used by openSetting.
     */
    public final static int APP_ACTIVITY_RESULT_PICKDATETIME = 42011; // 日期时间选择对话框请求码
    public final static int APP_ACTIVITY_RESULT_PICKDATE = 42012; // 日期选择对话框请求码
    public final static int APP_ACTIVITY_RESULT_PICKTIME = 42013; // 时间选择对话框请求码

    public final static String APP_BUNDLE_DATA_TAG = "APP_BUNDLE_DATA_TAG"; // MDK内部使用的通讯用Intent的Bundle字段TAG
    public final static String APP_BUNDLE_DATA_DATE = "APP_BUNDLE_DATA_DATE"; // MDK内部使用的通讯用Intent的Bundle字段DATE

    public final static String APP_BUNDLE_DATA_YEAR = "APP_BUNDLE_DATA_YEAR"; // MDK内部使用的通讯用Intent的Bundle字段YEAR
    public final static String APP_BUNDLE_DATA_MONTH = "APP_BUNDLE_DATA_MONTH"; // MDK内部使用的通讯用Intent的Bundle字段MONTH
    public final static String APP_BUNDLE_DATA_DAY = "APP_BUNDLE_DATA_DAY"; // MDK内部使用的通讯用Intent的Bundle字段DAY
    public final static String APP_BUNDLE_DATA_HOUR = "APP_BUNDLE_DATA_HOUR"; // MDK内部使用的通讯用Intent的Bundle字段HOUR
    public final static String APP_BUNDLE_DATA_MINUTE = "APP_BUNDLE_DATA_MINUTE"; // MDK内部使用的通讯用Intent的Bundle字段MINUTE

    public final static String APP_BUNDLE_RETURN = "APP_BUNDLE_RETURN"; // MDK内部使用的通讯用Intent的Bundle内容字段

    public final static String APP_INVOKEACTION_TYPE_FILLDATETIME = "fill_datetime";
    public final static String APP_INVOKEACTION_TYPE_FILLDATE = "fill_date";
    public final static String APP_INVOKEACTION_TYPE_FILLTIME = "fill_time";

    public final static String APP_PERMISSION_PARAMS = "APP_PERMISSION_PARAMS"; // 动态权限申请结果用Bundle数据TAG

    private String[] PermissionList = new String[]{}; // 需要申请或检查的动态权限列表
    private String PermissionRationale = ""; // 需要向用户询问时候的提示文字

    /**
     * Both are set on every handlePermission call and read when the result arrives; a second call
     * before then overwrites them, so only the latest caller's callback can fire.
     */
    private Handler PermissionHandler; // 权限控制的回调函数句柄
    private Message PermissionMessage; // 回调函数带回的Message参数
    private final int PermissoinRequestCode = 42001; // 动态权限申请请求码

    /**
     * Read and written only inside runOnUiThread runnables; it holds the latest spinner shown.
     */
    private ProgressDialog loadingDialog = null; // 加载中的等待框

    public ActivityBase(Activity actv) {
        super(actv);
    }

    /**
     * Completes a request that handlePermission started. The stored message goes to the stored
     * handler only when every permission was granted. A denial instead shows the rationale as a
     * long toast, and the callback never fires for that request.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissoinRequestCode && PermissionHandler != null) {
            boolean isAllGranted = true;
            // One denial is enough: grantResults {GRANTED, DENIED} ends with isAllGranted false.
            // An empty array leaves it true, so the callback is sent.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                }
            }
            if (isAllGranted) {
                PermissionHandler.sendMessage(PermissionMessage);
            } else {
                if (!TextUtils.isEmpty(PermissionRationale)) {
                    toast(PermissionRationale, "true");
                }
            }
        }
    }

    /**
     * Returns true when nothing needs requesting, and by then the callback has already received
     * its message. Otherwise it requests only the missing permissions, returns false, and the
     * callback can fire later from onRequestPermissionResult. Params reaches the callback under
     * APP_PERMISSION_PARAMS. callback must not be null. Example: {CAMERA, RECORD_AUDIO} with
     * CAMERA already granted requests just {RECORD_AUDIO} and returns false.
     */
    public boolean handlePermission(String Rationale, String[] Permission, String[] Params, Handler callback) {
        PermissionRationale = Rationale;
        PermissionHandler = callback;
        PermissionMessage = new Message();
        Bundle mBundle = new Bundle();
        mBundle.putStringArray(APP_PERMISSION_PARAMS, Params);
        PermissionMessage.setData(mBundle);

        List<String> permissionList = new ArrayList<String>();
        boolean showRationale = false, ret = false;
        // Below Android 6.0 permissions are granted at install, so the callback fires at once,
        // permissionList stays empty and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < Permission.length; i++) {
                if (ContextCompat.checkSelfPermission(activity, Permission[i]) != PackageManager.PERMISSION_GRANTED) {
                    // One such permission is enough for the rationale to show as a short toast
                    // before the system dialog.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Permission[i])) {
                        showRationale = true;
                    }
                    permissionList.add(Permission[i]);
                }
            }
            if (permissionList.size() > 0) {
                if (showRationale) {
                    toast(PermissionRationale);
                }
                PermissionList = permissionList.toArray(new String[permissionList.size()]);
                ActivityCompat.requestPermissions(activity, PermissionList, PermissoinRequestCode);
            } else {
                PermissionHandler.sendMessage(PermissionMessage);
            }
        } else {
            PermissionHandler.sendMessage(PermissionMessage);
        }
        if (permissionList.size() == 0) {
            ret = true;
        }
        return ret;
    }

    public void exit() {
        activity.finish();
    }

    /**
     * Unlike exit, this ends the whole process through System.exit(0), so no lifecycle callbacks
     * run for open activities.
     */
    public void quit() {
        System.exit(0);
    }

    public void println(String txt) {
        System.out.println(txt);
    }

    /**
     * Hides the soft keyboard of the focused view's window. It does nothing when there is no
     * focused view or no window token.
     */
    public void releaseIMM() {
        if ( activity != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if it was opened with SHOW_FORCED.
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * curtime is parsed by PickerDateTime as year/month/day hour:minute. The tag is echoed back so
     * onActivityResult can tell the page which field to fill.
     */
    public void pickDateTime(final String tag, final String curtime) {
        Log.d(MDKConfig.APP_LOG_TAG, "ActivityBase:pickDateTime(" + tag + ", " + curtime + ")");

        Intent dateTimePickerIntent = new Intent(activity, PickerDateTime.class);
        Bundle mBundle = new Bundle();
        mBundle.putString(APP_BUNDLE_DATA_TAG, tag);
        mBundle.putString(APP_BUNDLE_DATA_DATE, curtime);
        dateTimePickerIntent.putExtras(mBundle);
        activity.startActivityForResult(dateTimePickerIntent, APP_ACTIVITY_RESULT_PICKDATETIME);
    }

    /**
     * PickerDate reads curdate from its last part backwards, so month/day or day alone also work,
     * and a "--" part hides that column.
     */
    public void pickDate(final String tag, final String curdate) {
        Log.d(MDKConfig.APP_LOG_TAG, "ActivityBase:pickDate(" + tag + ", " + curdate + ")");

        Intent dateTimePickerIntent = new Intent(activity, PickerDate.class);
        Bundle mBundle = new Bundle();
        mBundle.putString(APP_BUNDLE_DATA_TAG, tag);
        mBundle.putString(APP_BUNDLE_DATA_DATE, curdate);
        dateTimePickerIntent.putExtras(mBundle);
        activity.startActivityForResult(dateTimePickerIntent, APP_ACTIVITY_RESULT_PICKDATE);
    }

    /**
     * No current value is passed, so the picker starts at the device's current hour.
     */
    public void pickTime(final String tag) {
        Log.d(MDKConfig.APP_LOG_TAG, "ActivityBase:pickTime(" + tag + ")");

        Intent dateTimePickerIntent = new Intent(activity, PickerTime.class);
        Bundle mBundle = new Bundle();
        mBundle.putString(APP_BUNDLE_DATA_TAG, tag);
        dateTimePickerIntent.putExtras(mBundle);
        activity.startActivityForResult(dateTimePickerIntent, APP_ACTIVITY_RESULT_PICKTIME);
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, and the user must still place
     * the call. If no app handles the intent, startActivity throws and a short error toast is
     * shown.
     */
    public void dialPhone(String tel) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.DIAL");
            Uri uri = Uri.parse("tel:" + tel);
            intent.setData(uri);
            activity.startActivity(intent);
        } catch (Exception e) {
            toast(activity.getString(R.string.msg_err_dial_phone_failed), "false");
        }
    }

    public void toast(String content) {
        toast(content, "false");
    }

    /**
     * The toast is first forwarded to the page as a "toast" activity event and then shown
     * natively; a null activity skips both. In len, "true" in any case gives LENGTH_LONG; anything
     * else, including null, gives LENGTH_SHORT.
     */
    public void toast(final String content, final String len) {
        if (activity != null) {
            sendWebViewEvent(MDKConfig.APP_WEBVIEW_EVENT_ACTIVITY, "toast", content, len);
            activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, content, ( (!TextUtils.isEmpty(len) && len.equalsIgnoreCase("true"))? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
                    }
                }
            );
        }
    }

    public void openOptionsMenu() {
        activity.openOptionsMenu();
    }

    public void openSetting() {
        openSetting(null);
    }

    /**
     * scheme is used as an intent action, such as Settings.ACTION_WIFI_SETTINGS; null or empty
     * opens the main settings screen. Request code 0 falls to the default branch of
     * onActivityResult, so nothing is sent when the user returns.
     */
    public void openSetting(String scheme) {
        try {
            activity.startActivityForResult((new Intent(TextUtils.isEmpty(scheme)? Settings.ACTION_SETTINGS : scheme)), 0);
        } catch (Exception e) {
            toast(activity.getString(R.string.msg_err_open_settings_failed), "false");
            e.printStackTrace();
        }
    }

    /**
     * resultCode is not checked. A result counts only if its intent carries the APP_BUNDLE_RETURN
     * bundle, so leaving a picker with back, which sets no data, sends nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ActivityBase.APP_ACTIVITY_RESULT_PICKDATETIME:
            case ActivityBase.APP_ACTIVITY_RESULT_PICKDATE:
            case ActivityBase.APP_ACTIVITY_RESULT_PICKTIME:
                if ( data != null && data.hasExtra(ActivityBase.APP_BUNDLE_RETURN)) {
                    Bundle mBundle = data.getBundleExtra(ActivityBase.APP_BUNDLE_RETURN);

                    String tag = mBundle.getString(ActivityBase.APP_BUNDLE_DATA_TAG);

                    String sDay = mBundle.getString(ActivityBase.APP_BUNDLE_DATA_DAY);
                    String sMonth = mBundle.getString(ActivityBase.APP_BUNDLE_DATA_MONTH);
                    String sYear = mBundle.getString(ActivityBase.APP_BUNDLE_DATA_YEAR);
                    String sHour = mBundle.getString(ActivityBase.APP_BUNDLE_DATA_HOUR);
                    String sMinute = mBundle.getString(ActivityBase.APP_BUNDLE_DATA_MINUTE);

                    // The pickers return zero-padded strings: hour 9 and minute 5 arrive as "09"
                    // and "05", and fill_time sends "09:05". fill_datetime joins the date and time
                    // parts with one space.
                    switch (requestCode) {
                        case ActivityBase.APP_ACTIVITY_RESULT_PICKDATETIME:
                            sendWebViewEvent(MDKConfig.APP_WEBVIEW_EVENT_INVOKEACTION, ActivityBase.APP_INVOKEACTION_TYPE_FILLDATETIME, tag, sYear + "/" + sMonth + "/" + sDay + " " + sHour + ":" + sMinute);
                            break;
                        case ActivityBase.APP_ACTIVITY_RESULT_PICKDATE:
                            sendWebViewEvent(MDKConfig.APP_WEBVIEW_EVENT_INVOKEACTION, ActivityBase.APP_INVOKEACTION_TYPE_FILLDATE, tag, sYear + "/" + sMonth + "/" + sDay);
                            break;
                        case ActivityBase.APP_ACTIVITY_RESULT_PICKTIME:
                            sendWebViewEvent(MDKConfig.APP_WEBVIEW_EVENT_INVOKEACTION, ActivityBase.APP_INVOKEACTION_TYPE_FILLTIME, tag, sHour + ":" + sMinute);
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * A failed dismiss, such as when the window is already gone, is ignored. The field is cleared
     * in finally so the next spinner starts fresh.
     */
    public void loading() {
        activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        try {
                            loadingDialog.dismiss();
                        } catch (Exception e) {
                        } finally {
                            loadingDialog = null;
                        }
                    }
                }
            }
        );
    }

    public void loading(String title, String content) {
        loading(title, content, "false");
    }

    /**
     * Dismissal and creation are both posted through runOnUiThread in that order, so the old
     * spinner goes before the new one is stored. Only "true" in any case lets back cancel it.
     */
    public void loading(String title, String content, String cancelable) {
        final boolean _cancel = (!TextUtils.isEmpty(cancelable) && cancelable.equalsIgnoreCase("true"));
        loading();
        activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    loadingDialog = ProgressDialog.show(activity, title, content, _cancel);
                }
            }
        );
    }

    /**
     * The dialog can't be cancelled, so the button is the only way out; its click sends "alert"
     * with tag so the page learns which alert closed.
     */
    public void alert(final String title, final String message, final String tag, final String btn) {
        activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false).setPositiveButton(
                        btn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                sendWebViewEvent(MDKConfig.APP_WEBVIEW_EVENT_INVOKEACTION, "alert", tag);
                            }
                        }
                    ).show();
                }
            }
        );
    }

    /**
     * Either click sends "confirm" with tag plus the pressed button's text, so the page tells yes
     * from no by label. Identical yes_txt and no_txt can't be told apart.
     */
    public void confirm(final String title, final String message, final String tag, final String yes_txt, final String no_txt) {
        activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false).setIcon(android.R.drawable.ic_popup_reminder).setPositiveButton(
                        yes_txt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                sendWebViewEvent(MDKConfig.APP_WEBVIEW_EVENT_INVOKEACTION, "confirm", tag, yes_txt);
                            }
                        }
                    ).setNegativeButton(
                        no_txt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                sendWebViewEvent(MDKConfig.APP_WEBVIEW_EVENT_INVOKEACTION, "confirm", tag, no_txt);
                            }
                        }
                    ).create().show();
                }
            }
        );
    }

}
