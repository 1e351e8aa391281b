/*
 * Wraps a host Activity so a web page can drive native features through a JavaScript bridge. Every
 * call overload hands its strings to pcall, which lowercases the method id and dispatches to
 * config access, date and time pickers, dialogs, dialing, calendar entry and network checks.
 * Synchronous results come back as the returned string; picker outcomes arrive later through
 * onActivityResult, while dialog and close outcomes are pushed to the page with
 * HelperWebView.emitAppEvent. Subclasses fill in the empty hooks (setup, loadUrl, upload, refresh)
 * and override pcall, handing unknown ids back to this one.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.text.SimpleDateFormat;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

public class ActivityBase {
    /**
     * Request codes for startActivityForResult; onActivityResult in this class and its subclasses
     * compares against them to tell which child screen returned.
     */
    public final static int ACTIVITY_FOR_RESULT_OPENIMAGE = 1;
    public final static int ACTIVITY_FOR_RESULT_VIEWVIDEO = 2;
    public final static int ACTIVITY_FOR_RESULT_PICKIMAGE = 3;
    public final static int ACTIVITY_FOR_RESULT_OPENHTML = 4;
    public final static int ACTIVITY_FOR_RESULT_OPENMENU = 6;
    public final static int ACTIVITY_FOR_RESULT_PICKDATE = 7;
    public final static int ACTIVITY_FOR_RESULT_PICKTIME = 8;
    public final static int ACTIVITY_FOR_RESULT_PICKDATETIME = 9;

    public boolean customiseRefresh = false;

    protected Context context;
    protected Activity activity;
    protected MagicActivity magicActivity ;
    protected MagicContext magicContext;
    protected ConfigBase appConfig;

    protected AlertDialog confirmDialog;
    private String notifyType;

    /**
     * Builds the config and helper objects from the application context, not the Activity, and
     * opens the shared "EDU" storage in multi-process mode before any bridge call can read config.
     */
    public ActivityBase(Activity activity) {
        this.activity = activity;
        context = activity.getApplicationContext();
        this.appConfig = new ConfigBase(context);
        magicActivity = new MagicActivity(activity);
        magicContext = new MagicContext(context);
        magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
    }

    public void cleanUp(){
    }

    public void setConfig(ConfigBase config) {
        this.appConfig = config;
    }

    public Bundle getBundle() {
        Intent intent = activity.getIntent();
        // Yields null when the Activity has no intent, and otherwise the intent's extras.
        return intent == null ? null : intent.getExtras();
    }

    public void setup() {
    }

    public void loadUrl(String url) {
    }

    /**
     * Returns the pilot name unchanged when it is empty, an empty string when it starts with "@",
     * and otherwise the name inserted into the msg_pilot_name resource format.
     */
    public String getConfigName() {
        String pilotName = appConfig.getPilotName();
        if(!TextUtils.isEmpty(pilotName)) {
            if(pilotName.indexOf("@") == 0)
                pilotName = "";
            else
                pilotName = String.format(activity.getString(ActivityResource.getIdByName(context, "string", "msg_pilot_name")), pilotName);
        }

        return pilotName;
    }


    public String getNotice() {
        return appConfig.getMessage();
    }

    public void clearNotice() {
        appConfig.clearMessage();
    }


    public String getPortalUrl() {
        // Besides returning the cached main site, this copies it into CONF_SETTINGS_HOST on every
        // read, so that setting tracks whatever the portal lookup last returned.
        String home = appConfig.getMainSiteCache();
        appConfig.setValue("CONF_SETTINGS_HOST", home);
        return home;
    }

    public void setPortalUrl(String homeUrl) {
        appConfig.setMainSite(homeUrl);
    }

    public String getPageUrl() {
        return appConfig.getPagePath();
    }

    public void setPageUrl(String path) {
        appConfig.setPagePath(path);
    }

    public void upload(String type, String channel, String tag, String fullpath, String prompt) {
    }

    public void refresh() {
    }

    /**
     * Starts the combined picker with the caller's tag so the result can be matched to the page
     * field; a null date is passed through when the page gave none.
     */
    public void pickDateTime(String tag, String date) {
        Log.d(appConfig.APP_LOG_TAG, "ActivityBase:pickDate(" + tag + ", " + date + ")");
        Intent i = new Intent(activity, DateTimePickerActivity.class);
        Bundle extras = new Bundle();
        extras.putString("tag", tag);
        extras.putString("date", date);
        i.putExtras(extras);
        activity.startActivityForResult(i, ACTIVITY_FOR_RESULT_PICKDATETIME);
    }

    public void pickDate(String tag, String date) {
        Log.d(appConfig.APP_LOG_TAG, "ActivityBase:pickDate(" + tag + ", " + date + ")");
        Intent i = new Intent(activity, DatePickerActivity.class);
        Bundle extras = new Bundle();
        extras.putString("tag", tag);
        extras.putString("date", date);
        i.putExtras(extras);
        activity.startActivityForResult(i, ACTIVITY_FOR_RESULT_PICKDATE);
    }

    public void pickTime(String tag) {
        Log.d(appConfig.APP_LOG_TAG, "ActivityBase:pickTime(" + tag + ")");
        Intent i = new Intent(activity, TimePickerActivity.class);
        Bundle extras = new Bundle();
        extras.putString("tag", tag);
        i.putExtras(extras);
        activity.startActivityForResult(i, ACTIVITY_FOR_RESULT_PICKTIME);
    }

    /**
     * A device with no dialer makes startActivity throw, which is turned into a toast instead of
     * crashing the bridge call.
     */
    private void dialPhone(String phone) {
        try {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_DIAL);
            i.setData(Uri.parse("tel:" + phone));
            activity.startActivity(i);
        } catch (Exception e) {
            magicActivity.toast(activity.getString(ActivityResource.getIdByName(context, "string", "msg_err_not_support_dial")), true);
        }
    }

    private void addCalendar(String title, String details, long stime, long etime, boolean allDay) {
        // An empty title falls back to the app short name plus the calendar-work resource string.
        if(TextUtils.isEmpty(title)) {
            title = activity.getString(ActivityResource.getIdByName(context, "string", "app_shortname")) + " "
                    + activity.getString(ActivityResource.getIdByName(context, "string", "msg_calendar_work"));
        }

        boolean all_valid = true;
        Intent i = new Intent(Intent.ACTION_EDIT)
            .setType("vnd.android.cursor.item/event")
            .putExtra(Events.TITLE, title)
            .putExtra(Events.DESCRIPTION, details);
        // All-day events need only a non-zero start; when both times are zero nothing is opened
        // and a bad-parameter toast is shown. A single missing end is copied from the other:
        // stime=0, etime=5000 gives begin and end both 5000.
        if(allDay && stime != 0) {
            i.putExtra(Events.ALL_DAY, true)
             .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, stime);
        } else if(stime == 0 && etime == 0) {
            all_valid = false;
        } else {
            if(stime == 0) stime = etime;
            if(etime == 0) etime = stime;

            i.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, stime)
             .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, etime);
        }

        if(all_valid) {
            activity.startActivity(i);
        } else {
            magicActivity.toast(activity.getString(ActivityResource.getIdByName(context, "string", "msg_err_calendar_bad_param")));
        }

        Log.d(appConfig.APP_LOG_TAG, "[ActivityBase:addCalendar]" + title + " " + details + " (" + stime + " ~ " + etime + ")");
    }

    /**
     * Turns the page's date and "HH:mm" strings into epoch milliseconds; both times empty means an
     * all-day event. Any parse failure leaves that value at 0, which the long overload then treats
     * as missing, so a bad date with no times ends in the bad-parameter toast.
     */
    private void addCalendar(String title, String details, String date, String stime, String etime) {
        boolean allDay = TextUtils.isEmpty(stime) && TextUtils.isEmpty(etime);

        long start = 0;
        long end = 0;
        SimpleDateFormat fDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat fDatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        if(allDay) {
            try {
                start = fDate.parse(date).getTime();
            } catch (Exception e) {}
            end = 0;
        } else {
            if(!TextUtils.isEmpty(stime)) {
                try {
                    // The time is appended to the date, so "10:30" on the given day parses with
                    // the "yyyy-MM-dd HH:mm" pattern in the device's default time zone.
                    start = fDatetime.parse(date + " " + stime).getTime();
                } catch (Exception e) {}
            }

            if(!TextUtils.isEmpty(etime)) {
                try {
                    end = fDatetime.parse(date + " " + etime).getTime();
                } catch (Exception e) {}
            }
        }

        addCalendar(title, details, start, end, allDay);
    }

    /**
     * Starts the child for a result and overrides the transition so child windows slide in from
     * the left.
     */
    protected void openActivity(Bundle params, Class activity, int resultId) {
        Intent i = new Intent(this.activity, activity);
        i.putExtras(params);
        this.activity.startActivityForResult(i, resultId);
        this.activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    public void closeWin(String result) {
        // The close event is emitted before finish so the page's listener receives the result
        // string while this screen is still alive.
        HelperWebView.emitAppEvent(context, "invokeAction", "close", result);
        activity.finish();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(appConfig.APP_LOG_TAG, "ActivityBase:onActivityResult " + requestCode + ":" + resultCode);
        // Forwarded so MagicActivity can act on results for requests it started; subclasses call
        // this first and then handle their own request codes.
        magicActivity.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a dot-separated list of active connection types, e.g. Wi-Fi and mobile both up gives
     * ".WIFI.APN."; with no connection the result is just ".".
     */
    public String getNetworkType() {
        String network = ".";
        if (magicContext.isNetworkAvailable(MagicContext.CONNECT_WIFI)) {
            network += "WIFI.";
        }
        if (magicContext.isNetworkAvailable(MagicContext.CONNECT_MOBI)) {
            network += "APN.";
        }
        if (magicContext.isNetworkAvailable(MagicContext.CONNECT_ETHERNET)) {
            network += "ETH.";
        }
        return network;
    }

    private void alert(final String title, final String message, final String tag, final String data) {
        // Bridge methods run on a WebView background thread, so the dialog is posted to the UI
        // thread; pressing the button emits an "alert" event carrying the tag.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                magicActivity.alert(
                    title,
                    message,
                    android.R.drawable.ic_dialog_alert,
                    data,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            HelperWebView.emitAppEvent(context, "invokeAction", "alert", tag);
                        }
                    }
                );
            }
        });
    }


    /**
     * confirmDialog holds the open dialog until either button is pressed, and each listener clears
     * it. The event carries the tag and the label of the pressed button, so the page tells the
     * answers apart by the yes and no strings it supplied.
     */
    private void confirm(final String title, final String message, final String tag, final String yes, final String no) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                confirmDialog = magicActivity.confirm(
                    title,
                    message,
                    android.R.drawable.ic_popup_reminder,
                    no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            HelperWebView.emitAppEvent(context, "invokeAction", "confirm", tag, no);
                            confirmDialog = null;
                        }
                    },
                    yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            HelperWebView.emitAppEvent(context, "invokeAction", "confirm", tag, yes);
                            confirmDialog = null;
                        }
                    }
                );
            }
        });
    }

    @JavascriptInterface
    public String getDPI() {
        // The density is returned as a decimal string because the bridge methods return strings to
        // JavaScript.
        return activity.getResources().getDisplayMetrics().densityDpi + "";
    }

    @JavascriptInterface
    public String call(String mid) {
        return pcall(mid);
    }
    @JavascriptInterface
    public String call(String mid, String p1) {
        return pcall(mid, p1);
    }
    @JavascriptInterface
    public String call(String mid, String p1, String p2) {
        return pcall(mid, p1, p2);
    }
    @JavascriptInterface
    public String call(String mid, String p1, String p2, String p3) {
        return pcall(mid, p1, p2, p3);
    }
    @JavascriptInterface
    public String call(String mid, String p1, String p2, String p3, String p4) {
        return pcall(mid, p1, p2, p3, p4);
    }
    @JavascriptInterface
    public String call(String mid, String p1, String p2, String p3, String p4, String p5) {
        return pcall(mid, p1, p2, p3, p4, p5);
    }
    @JavascriptInterface
    public String call(String mid, String p1, String p2, String p3, String p4, String p5, String p6) {
        return pcall(mid, p1, p2, p3, p4, p5, p6);
    }

    public void pcallDebug(String mid, String result, String... params) {
        Log.d(appConfig.APP_LOG_TAG, "ActivityBase:JS call "+mid+"("+TextUtils.join(", ", params)+") = "+result);
    }

    /**
     * A branch matches only when both the lowercased id and the argument count fit, so a known id
     * with the wrong count falls to the last branch, returns "" and is logged as an invalid call.
     * Every call is logged once, with its result or with the invalid marker.
     */
    protected String pcall(String mid, String... params) {
        String result = "";
        boolean isValidCmd = true;
        mid = mid.toLowerCase();

        if(TextUtils.isEmpty(mid)) {
            // nothing to run; the empty call is still logged below
        } else if(mid.equals("getportalurl")) {
            result = getPortalUrl();
        } else if(mid.equalsIgnoreCase("emitAppEvent") && params.length >= 2) {
            String data = params.length >= 3 ? params[2] : "";
            HelperWebView.emitAppEvent(this.context, params[0], params[1], data);     /* function name, action name, data */
        } else if(mid.equals("setportalurl") && params.length >= 1) {
            setPortalUrl(params[0]);
        } else if(mid.equals("getpageurl")) {
            result = getPageUrl();
        } else if(mid.equals("setpageurl") && params.length >= 1) {
            setPageUrl(params[0]);
        } else if(mid.equals("closewin") && params.length >= 1) {
            closeWin(params[0]);
        } else if(mid.equals("getconfig") && params.length >= 1) {
            result = appConfig.getConfig(params[0]);
        } else if(mid.equals("setconfig") && params.length >= 2) {
            appConfig.setConfig(params[0], params[1]);
        } else if(mid.equals("pickdate") && params.length == 1) {
            pickDate(params[0], null);
        } else if(mid.equals("pickdate") && params.length == 2) {
            pickDate(params[0], params[1]);
        } else if(mid.equals("pickdatetime") && params.length == 1) {
            pickDateTime(params[0], null);
        } else if(mid.equals("pickdatetime") && params.length > 1) {
            pickDateTime(params[0], params[1]);
        } else if(mid.equals("confirm") && params.length >= 5) {
            confirm(params[0] /*title*/, params[1] /*message*/, params[2] /*tag*/, params[3] /*OK*/, params[4] /*Cancel*/);
        } else if(mid.equals("alert") && params.length == 4) {
            alert(params[0] /*title*/, params[1] /*message*/, params[2] /*tag*/, params[3] /*button*/);
        } else if(mid.equals("picktime") && params.length > 0) {
            pickTime(params[0]);
        } else if(mid.equals("dialphone") && params.length > 0) {
            dialPhone(params[0]);
        } else if(mid.equals("addcalendar") && params.length == 5) {
            addCalendar(params[0] /*title*/, params[1] /*details*/, params[2] /*date*/, params[3] /*stime*/, params[4] /*etime*/);
        } else if(mid.equals("getnotice")) {
            result = getNotice();
        } else if(mid.equals("clearnotice")) {
            clearNotice();
        } else if(mid.equals("getnetworktype")) {
            result = getNetworkType();
        } else {
            isValidCmd = false;
            pcallDebug(mid, "Invalid JS API call", params);
        }

        if(isValidCmd)
            pcallDebug(mid, result, params);
        return result;
    }


}
