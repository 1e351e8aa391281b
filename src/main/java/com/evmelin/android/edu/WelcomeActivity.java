/*
 * Splash screen that runs the startup sequence and then opens MainActivity. onCreate picks a
 * background, fills in default homepage and index settings, then checks runtime permissions. Once
 * all are granted, permissionHandler either runs config init and authentication on a worker thread
 * (online) or settles the result offline; both paths post to curtainUpHandler. That handler warns
 * about an unknown auth result or a large timestamp span and calls curtainUp. curtainUp proceeds
 * only once, guarded by isCurtainUp, and forwards verifyResult and any notification ids to
 * MainActivity.
 */
package com.evmelin.android.edu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.evmelin.android.edu.auth.Authentication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

public class WelcomeActivity extends Activity {
    private Config appConfig;
    /**
     * Watchdog in milliseconds: if online init and verify have not raised the curtain within this
     * time, the curtain message is sent anyway.
     */
    private long conTimeout = 16000;//16s
    private Message permissionMessage;
    private Handler permissionHandler;
    private Handler curtainUpHandler;
    private MagicActivity magicActivity;
    private int permissionRequestCode = 10001;
    /**
     * Written by the worker thread or the offline branch and read when the curtain rises; stays
     * unknown if the watchdog fires first.
     */
    private int verifyResult = Authentication.AUTH_STATUS_UNKOWN;
    /**
     * Notification ids copied from the launch intent; they stay empty unless it carried B_N_MID.
     */
    private String msgId = "";
    private String msgType = "";
    private String msgCId = "";
    private HashMap<String,String> permissionDict;
    private String permissionRationale;
    /**
     * Set by the first curtainUp call, even when init failed, so every later curtain message is
     * ignored.
     */
    private boolean isCurtainUp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:onCreate]");
        // remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        // With a single entry, the random pick below always chooses index 0.
        int[] resources = new int[]{R.drawable.bg_welcome1};
        //use the tall welcome image on narrow screens if it exists
        int resID = getResources().getIdentifier("bg_welcome2", "drawable", getPackageName());
        if (resID > 0) {
            // Fallback ratio used if reading the display metrics throws; it is above 0.5, so the
            // default image is kept.
            float scale = 0.56f;
            try {
                WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                scale = (float) width / (float) height;
                Log.v(Config.APP_LOG_TAG, "Screen metrics, " + width + ":" + height + "=" + scale);
            } catch (Exception e) {

            }
            // Width over height: 1080x2340 gives about 0.46 and selects bg_welcome2, while
            // 1080x1920 gives 0.5625 and keeps bg_welcome1; in landscape the ratio exceeds 1.
            if (scale <= 0.5f) {
                resources = new int[]{R.drawable.bg_welcome2};
            }
        }
        RelativeLayout rl = findViewById(R.id.layout_welcome);
        Random r = new Random();
        Bundle fromBundle = getIntent().getExtras();
        if (fromBundle != null) {
            if (fromBundle.containsKey("B_N_MID")) {
                msgId = fromBundle.getString("B_N_MID", "");
                msgType = fromBundle.getString("B_N_TYPE", "");
                msgCId = fromBundle.getString("B_N_MSGID", "");
            }
        }
        appConfig = Config.getInstance(getApplicationContext());
        // Defaults are written only when the stored value is empty, so a configured page is never
        // overwritten.
        if (TextUtils.isEmpty(appConfig.getValue("CONF_SETTINGS_HOMEPAGE",""))) {
            appConfig.setValue("CONF_SETTINGS_HOMEPAGE", "homepage.html");
        }
        if (TextUtils.isEmpty(appConfig.getValue("CONF_SETTINGS_INDEXPAGE",""))) {
            appConfig.setValue("CONF_SETTINGS_INDEXPAGE", "index.html");
        }
        rl.setBackgroundResource(resources[r.nextInt(resources.length)]);    //随机设置一张图片
        final MagicContext magicContext = new MagicContext(getApplicationContext());
        magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
        magicActivity = new MagicActivity(this);
        final long startTimestamp = System.currentTimeMillis();
        // Created on the main thread, so handleMessage runs there even when a worker thread sends
        // the message.
        curtainUpHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (verifyResult == Authentication.AUTH_STATUS_UNKOWN) {
                    magicActivity.toast(getString(R.string.msg_service_invalid), true);
                }
                long timestamp = System.currentTimeMillis();
                // Keeps the splash up about 1600 ms after onCreate, with a 100 ms floor: a message
                // at 500 ms waits 1100 ms, one at 2000 ms waits 100 ms.
                long delay = Math.max(1600L - (timestamp - startTimestamp), 100L);
                long timestamp_span = appConfig.getTimestampSpan();
                Log.v(Config.APP_LOG_TAG, "[WelcomeActivity:curtainUpHandler] timestampSpan=" + timestamp_span);
                // A span above 3,600,000 only adds a warning toast; the curtain still rises.
                if (timestamp_span > 3600000L) {
                    magicActivity.toast(getString(R.string.msg_error_timestamp_unmatched), true);
                }
                curtainUp(delay);
            }
        };
        permissionHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final Authentication authen = Authentication.getInstance(getApplicationContext());

                // Only the online branch runs appConfig.init and verify; offline, curtainUp
                // depends on whatever state appConfig already holds.
                if (magicContext.isNetworkAvailable()) {
                    // Network work runs off the main thread, and the curtain message is sent only
                    // after verify returns.
                    new Thread() {
                        @Override
                        public void run() {
                            appConfig.appendHttpHeader("APPUSRNAME", authen.getName());
                            appConfig.init();
                            Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:curtainUpHandler]appConfig.init");
                            verifyResult = authen.verify();//save verify result
                            Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:curtainUpHandler]verify result = " + verifyResult);
                            curtainUpHandler.sendEmptyMessage(0);
                        }
                    }.start();
                    // Started alongside the worker; whichever sends its message first raises the
                    // curtain, and curtainUp ignores the later one.
                    android.os.Handler h = new android.os.Handler();//after long connect-time will call runnable
                    h.postDelayed(new Runnable() {
                        public void run() {
                            if (!isCurtainUp) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        magicActivity.toast(getString(R.string.msg_network_unstable), true);
                                    }
                                });
                                Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:isNetworkAvailable] network unstable!");
                                curtainUpHandler.sendEmptyMessage(0);
                            }
                        }
                    }, conTimeout); //clock ticking
                } else {
                    Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:isNetworkAvailable] Offline!");
                    magicActivity.toast(getString(R.string.msg_network_invalid), true);
                    // Without a stored token the user is marked unauthenticated; with one,
                    // verifyResult stays unknown and the service-invalid toast follows.
                    if (TextUtils.isEmpty(authen.getToken())) {
                        verifyResult = Authentication.AUTH_STATUS_UNAUTH;
                    }
                    new Thread() {
                        @Override
                        public void run() {
                            curtainUpHandler.sendEmptyMessage(0);
                        }
                    }.start();
                }
            }
        };
        // Only permissions not yet granted are collected, so the system dialog lists just those.
        ArrayList<String> persNeedRequest = new ArrayList<>();
        permissionRationale=getString(R.string.msg_err_permission_not_granted);
        permissionMessage = new Message();
        String[] permissions=new String[]{
            Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        };
        permissionDict=new HashMap<>();
        permissionDict.put(Manifest.permission.CAMERA,getString(R.string.msg_permission_camera));
        permissionDict.put(Manifest.permission.RECORD_AUDIO,getString(R.string.msg_permission_record_audio));
        permissionDict.put(Manifest.permission.READ_PHONE_STATE,getString(R.string.msg_permission_read_phone_state));
        permissionDict.put(Manifest.permission.READ_EXTERNAL_STORAGE,getString(R.string.msg_permission_read_external_storage));
        permissionDict.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,getString(R.string.msg_permission_write_external_storage));
        permissionDict.put(Manifest.permission.WRITE_SETTINGS,getString(R.string.msg_permission_write_settings));
        permissionDict.put(Manifest.permission.ACCESS_COARSE_LOCATION,getString(R.string.msg_permission_access_coarse_location));
        // Before Android 6 permissions are granted at install time, so startup goes straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean showRationale=false;
            for (String s : permissions) {
                if(checkSelfPermission(s)!= PackageManager.PERMISSION_GRANTED){
                    // A single permission that needs a rationale is enough to show the shared
                    // explanation toast once.
                    if(shouldShowRequestPermissionRationale(s)){
                        showRationale=true;
                    }
                    persNeedRequest.add(s);
                }
            }
            if(persNeedRequest.size()>0){
                if(showRationale) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            magicActivity.toast(permissionRationale, true);
                        }
                    });
                }
                // Startup continues in onRequestPermissionsResult after the user answers.
                requestPermissions(persNeedRequest.toArray(new String[persNeedRequest.size()]),permissionRequestCode);
            }
            else{
                permissionHandler.sendMessage(permissionMessage);
            }
        }
        else{
            permissionHandler.sendMessage(permissionMessage);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        String deniedPerm="";
        // Joins the labels of denied permissions found in permissionDict with semicolons; two
        // denials give "labelA;labelB".
        for(int i=0;i<grantResults.length;i++){
            if(grantResults[i]!=PackageManager.PERMISSION_GRANTED){
                if(permissionDict.containsKey(permissions[i])){
                    deniedPerm+=(TextUtils.isEmpty(deniedPerm)?"":";")+permissionDict.get(permissions[i]);
                }
            }
        }
        // An empty grantResults array also leaves deniedPerm empty, so startup continues.
        if(TextUtils.isEmpty(deniedPerm)){
            permissionHandler.sendMessage(permissionMessage);
        } else {
            // On any denial startup stops here: the toast lists the denied labels and the splash
            // stays open with no further message sent.
            magicActivity.toast(permissionRationale+"["+deniedPerm+"]",true);
        }
    }

    /**
     * Reached through curtainUpHandler on the main thread; only the first call does any work.
     */
    private void curtainUp(long delay) {
        if (!isCurtainUp) {
            isCurtainUp = true;
            // If config is not ready, the flag is already set, so the splash stays with the
            // init-failed toast and no later message can retry.
            if (appConfig.isReady()) {
                android.os.Handler h = new android.os.Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                        Bundle toBundle = new Bundle();
                        // MainActivity always gets the auth status; notification extras are added
                        // only when a message id was received.
                        toBundle.putInt(Authentication.BUNDLE_AUTH_STATUS_KEY, verifyResult);
                        if (!TextUtils.isEmpty(msgId)) {
                            toBundle.putString("B_N_MID", msgId);
                            toBundle.putString("B_N_TYPE", msgType);
                            toBundle.putString("B_N_MSGID", msgCId);
                        }
                        intent.putExtras(toBundle);
                        // CLEAR_TOP closes any activities above an existing MainActivity in the
                        // task instead of stacking them under the new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        WelcomeActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        // Finishing keeps the splash off the back stack, so back from MainActivity
                        // does not return here.
                        WelcomeActivity.this.finish();
                    }
                }, delay); //clock ticking
            } else {
                //init failed
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        magicActivity.toast(getString(R.string.msg_error_init_failed), true);
                    }
                });
            }
        } else {
            Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:curtainUp] has been done!");
        }
    }

    @Override
    public void onStop() {
        Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:onStop]");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:onDestroy]");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:onResume]");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:onPause]");
        super.onPause();
    }
}
