/*
 * Extends the web-view screen with commands for media and new windows: picking and uploading
 * images, playing video, viewing images, and opening menu and HTML screens. Its pcall tries these
 * ids first and passes any other id to the superclass pcall. Picked images come back through
 * onActivityResult, which queues one upload per chosen path. openWinPrepareBundle is the point
 * where a subclass can add extras before a menu or HTML window starts.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class ActivityEntire extends ActivityWebview {

    private String notifyType;
    private AlertDialog confirmDialog;

	public ActivityEntire(Activity activity) {
		super(activity);
	}

	public void setup() {
	    super.setup();
	}

	public void refresh() {
        super.refresh();
	}

	public void uploadImage(String channel, String tag, String fullpath) {
        upload("image", channel, tag, fullpath, "");
	}

	public void uploadImage(String channel, String tag, String fullpath, String prompt) {
        upload("image", channel, tag, fullpath, prompt);
	}

	/**
	 * Channel and tag go to the picker and come back in its result intent, so onActivityResult can
	 * route the uploads to the same channel and tag.
	 */
	public void pickImage(String channel, String tag, String config) {
        Log.d(appConfig.APP_LOG_TAG, "ActivityEntire:pickImage("+channel+", "+tag+", "+config+")");
        Intent i = new Intent(activity, ImagePickerActivity.class);
        Bundle extras = new Bundle();
        extras.putString("ACTIVITY_CHANNEL", channel);
        extras.putString("ACTIVITY_TAG", tag);
        extras.putString("ACTIVITY_DATA", config);
        i.putExtras(extras);
        activity.startActivityForResult(i, ACTIVITY_FOR_RESULT_PICKIMAGE);
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	public void openVideo(String name, String url, String live, String auth) {
	    Log.d(appConfig.APP_LOG_TAG, "ActivityEntire:openVideo("+name+", "+url+")");
        Bundle params = new Bundle();
        params.putString("BUNDLE_VIDEOVIEW_LOCATION", url);
        params.putString("BUNDLE_VIDEOVIEW_TTL", live);
        params.putString("BUNDLE_VIDEOVIEW_DOWNLOADABLE", auth);
        params.putString("BUNDLE_VIDEOVIEW_TITLE", TextUtils.isEmpty(name) ? "" : name);

        url = url.toLowerCase();
        if(!TextUtils.isEmpty(url)) {
            if(  url.startsWith("rtmp://")
              || (url.startsWith("http") && url.endsWith(".m3u8")) ) {
                openActivity(params, VideoLiveActivity.class, ACTIVITY_FOR_RESULT_VIEWVIDEO);
            } else {
                openActivity(params, VideoActivity.class, ACTIVITY_FOR_RESULT_VIEWVIDEO);
            }
        }
	}

	/**
	 * The album flag and root path are passed through as strings; pcall supplies "TRUE" and ""
	 * when the page omits them.
	 */
	public void openImage(String urls, String albumn, String rootPath) {
        Log.d(appConfig.APP_LOG_TAG, "ActivityEntire:openImage("+urls+")");
        Bundle params = new Bundle();
        params.putString("BUNDLE_IMGVIEW_LOCATION", urls);
        params.putString("BUNDLE_IMGVIEW_IS_ALBUM", albumn);
        params.putString("BUNDLE_IMGVIEW_LIST", rootPath);
   		openActivity(params, ImageActivity.class, ACTIVITY_FOR_RESULT_OPENIMAGE);
	}

    public void openMenu(String homepage, String menuName, String orientation, String option) {
        Log.d(appConfig.APP_LOG_TAG, "ActivityEntire:openMenu("+homepage+", "+menuName+", "+orientation+")");
        Bundle params = new Bundle();
        params.putString("BUNDLE_WEBVIEW_HOMEPAGE", homepage);
        params.putString("BUNDLE_WEBVIEW_PARAMETER", TextUtils.isEmpty(menuName) ? "" : menuName);
        params.putString("BUNDLE_WEBVIEW_CONFIG", TextUtils.isEmpty(orientation) ? "" : orientation);
        params.putString("BUNDLE_WEBVIEW_OPTION", TextUtils.isEmpty(option) ? "" : option);

        openActivity(openWinPrepareBundle(params), MenuActivity.class, ACTIVITY_FOR_RESULT_OPENMENU);
    }

    public void openWin(String url) {
        openWin(url, null, null);
    }

    public void openWin(String url, String params) {
        openWin(url, params, null);
    }

    /**
     * A "javascript:" URL is run in the current page instead of opening a window. Otherwise
     * openOutside gets the URL first, and only when it returns false is a new HtmlActivity
     * started, with empty params and option sent as "".
     */
    public void openWin(String url, String params, String option) {
        Log.d(appConfig.APP_LOG_TAG, "ActivityBase:openWin("+url+", "+params+", "+option+")");

        if(url.indexOf("javascript:") == 0) {
            loadUrl(url);
        } else if (!openOutside(url)) {
            Bundle extra = new Bundle();
            extra.putString("BUNDLE_WEBVIEW_HOMEPAGE", url);
            extra.putString("BUNDLE_WEBVIEW_PARAMETER", TextUtils.isEmpty(params) ? "" : params);
            extra.putString("BUNDLE_WEBVIEW_OPTION", TextUtils.isEmpty(option) ? "" : option);
            openActivity(openWinPrepareBundle(extra), HtmlActivity.class, ACTIVITY_FOR_RESULT_OPENHTML);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each picked path becomes its own upload with a prompt of index and total, so three
        // images send "0:3", "1:3" and "2:3"; the uploading toast is shown once before the first.
        if (requestCode == ACTIVITY_FOR_RESULT_PICKIMAGE && data != null) {
            ArrayList<String> myList = data.getStringArrayListExtra("ACTIVITY_DATA");
            String channel = data.getStringExtra("ACTIVITY_CHANNEL");
            String tag = data.getStringExtra("ACTIVITY_TAG");
            Log.d(appConfig.APP_LOG_TAG, "[ActivityWebview:onActivityResult] Channel from intent:" + channel + ":" + tag + data.toString());
            if(myList.size() > 0) {
                magicActivity.toast(activity.getString(ActivityResource.getIdByName(context, "string", "msg_uploading_image")), true);
            }
            for(int i=0; i<myList.size(); i++) {
                upload("image", channel, tag, myList.get(i), i+":"+myList.size());
            }
        }

    }


    /**
     * The id is lowercased before matching, so the page may send any case. Ids matched here are
     * logged directly; unmatched ones, including known ids with the wrong argument count, go to
     * the superclass pcall, which does its own logging.
     */
    protected String pcall(String mid, String... params) {
        String result = "";
        boolean isValidCmd = true;
        mid = mid.toLowerCase();

        if(TextUtils.isEmpty(mid)) {
            // nothing to run; the empty call is still logged below
        } else if(mid.equalsIgnoreCase("issupportbell")){
            // Always answers "false".
            result = "false";
        } else if(mid.equals("openwin") && params.length == 1) {
            openWin(params[0]);  // url
        } else if(mid.equals("openwin") && params.length == 2) {
            openWin(params[0], params[1]);  // url, params
        } else if(mid.equals("openwin") && params.length == 3) {
            openWin(params[0], params[1], params[2]); // url, params, option
        } else if(mid.equals("openwinwithoption") && params.length > 2) {
            openWin(params[0], params[1], params[2]); // url, params, option
        } else if(mid.equals("openvideo") && params.length == 4) {
            openVideo(params[0] /*name*/, params[1] /*url*/, params[2] /*live*/, params[3] /*auth*/);
        } else if(mid.equals("openvideo") && params.length == 3) {
            openVideo(params[0] /*name*/, params[1] /*url*/, params[2] /*live*/, "true");
        } else if(mid.equals("openvideo") && params.length == 2) {
            openVideo(params[0] /*name*/, params[1] /*url*/, "0", "true");
        } else if(mid.equals("openimage") && params.length > 0) {
            if(params.length == 1)
                openImage(params[0], "TRUE", "");
            else if(params.length == 2)
                openImage(params[0] /*urls*/, params[1] /*album*/, "");
            else if(params.length > 2) {
                openImage(params[0], params[1], params[2]);
            }
        } else if(mid.equals("openmenu") && params.length > 3) {
            openMenu(params[0] /*homepage*/, params[1] /*menuName*/, params[2] /*orientation*/, params[3] /*option*/);
        } else if(mid.equals("openmenu") && params.length > 2) {
            openMenu(params[0] /*homepage*/, params[1] /*menuName*/, params[2] /*orientation*/, null);
        } else if(mid.equals("uploadimage")) {
            if(params.length ==3)
                uploadImage(params[0] /*channel*/, params[1] /*tag*/, params[2] /*path*/);
            else if(params.length ==4)
                uploadImage(params[0] /*channel*/, params[1] /*tag*/, params[2] /*path*/, params[3] /*prompt*/);
        } else if(mid.equals("pickimage") && params.length > 0) {
            // A missing tag defaults to "" and a missing config to "0".
            if(params.length > 2)
                pickImage(params[0] /*channel*/, params[1] /*tag*/, params[2] /*config*/);
            else if(params.length > 1)
                pickImage(params[0] /*channel*/, params[1] /*tag*/, "0");
            else
                pickImage(params[0] /*channel*/, "", "0");
        } else {
            isValidCmd = false;
        }

        if(isValidCmd) {
            super.pcallDebug(mid, result, params);
        } else {
            result = super.pcall(mid, params);
        }

        return result;
    }

    /**
     * Returns the bundle unchanged; overriding it lets a subclass add extras to every menu and
     * HTML window.
     */
    public Bundle openWinPrepareBundle(Bundle params) {
        return params;
    }


}
