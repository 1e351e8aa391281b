/*
 * Plays one live stream full screen, using a location, a title and an optional lifetime passed as
 * intent extras. onCreate reads the extras, arms an optional timer, attaches player listeners and
 * starts playback. The timer, the error listener and the back key all end in quit, which stops the
 * player, sets result 10 and finishes. onDestroy clears magicActivity first, so a timer that fires
 * late does nothing, and then stops the player again.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoView;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

public class VideoLiveActivity extends Activity {
    private MagicActivity magicActivity;
    private MagicContext magicContext;
    private String videoURL;
    private String videoTTL;
    private String videoTITLE;
    private PLVideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_live);
        // Set to true whenever the intent carries any extras; the separate keys are not checked,
        // so videoURL can still be null here.
        boolean findParam = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            videoURL = extras.getString("BUNDLE_VIDEOVIEW_LOCATION");//video location
            videoTITLE = extras.getString("BUNDLE_VIDEOVIEW_TITLE");//video title
            // Parsed below and used as milliseconds for postDelayed.
            videoTTL = extras.getString("BUNDLE_VIDEOVIEW_TTL");//schedule expire
            Log.d(Config.APP_LOG_TAG, "videoTITLE=" + videoTITLE + " videoURL=" + videoURL + " videoTTL=" + videoTTL); //this value for debug
            findParam = true;
        }
        //magic
        magicActivity = new MagicActivity(this);
        magicContext = new MagicContext(this);
        magicContext.appStorage("EDU");
        final String videoPath = videoURL;
        String videoTitle = videoTITLE;
        int ttl = 0;
        // A missing or non-numeric TTL makes parseInt throw, the exception is swallowed and ttl
        // stays 0, which means no time limit; for example "60000" closes the player after one
        // minute.
        try {
            ttl = Integer.parseInt(videoTTL, 10);
        } catch (Exception e) {}
        videoView = findViewById(R.id.videoview);
        videoView.setDebugLoggingEnabled(true);
        if (findParam) {
            // Zero or negative values skip the timer.
            if (ttl > 0) {
                // Created on the main thread inside onCreate, so the runnable also runs there and
                // can finish the activity directly.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        // onDestroy sets magicActivity to null, so a timer that fires after the
                        // activity is gone skips the toast and the second quit.
                        if (magicActivity != null) {
                            magicActivity.toast(getString(R.string.msg_video_timeout), true);
                            quit();
                        }
                    }
                }, ttl); //clock ticking
            }
            Log.d(Config.APP_LOG_TAG,"VideoLiveActivity:onCreate to play "+videoPath);
            videoView.setOnInfoListener(new PLMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(PLMediaPlayer plMediaPlayer, int what, int extra) {
                    Log.d(Config.APP_LOG_TAG,"VideoLiveActivity:onInfo "+what+":"+extra); //this value for debug
                    return false;
                }
            });
            videoView.setOnBufferingUpdateListener(new PLMediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(PLMediaPlayer plMediaPlayer, int percent) {
                }
            });
            videoView.setOnErrorListener(new PLMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(PLMediaPlayer mp, int errorCode) {
                    // The flag only chooses which toast is shown; every branch below still ends in
                    // quit, so no reconnect is attempted here.
                    boolean isNeedReconnect = false;
                    Log.e(Config.APP_LOG_TAG,"VideoLiveActivity:onError, Error happened, errorCode = " + errorCode);
                    // Codes logged as timeouts, a disconnected stream or a network IO error choose
                    // the retry message. Invalid URL, not found, refused, empty playlist,
                    // unauthorized, -1 and unknown codes choose the invalid message.
                    switch (errorCode) {
                        case -2:
                            Log.e(Config.APP_LOG_TAG,"VideoLiveActivity:onError, Invalid URL !");
                            isNeedReconnect = false;
                            break;
                        case -875574520:
                            Log.e(Config.APP_LOG_TAG,"VideoLiveActivity:onError, 404 resource not found !");
                            isNeedReconnect = false;
                            break;
                        case -111:
                            Log.e(Config.APP_LOG_TAG,"VideoLiveActivity:onError, Connection refused !");
                            isNeedReconnect = false;
                            break;
                        case -110:
                            Log.e(Config.APP_LOG_TAG,"VideoLiveActivity:onError, Connection timeout !");
                            isNeedReconnect = true;
                            break;
                        case -541478725:
                            Log.e(Config.APP_LOG_TAG,"VideoLiveActivity:onError, Empty playlist !");
                            isNeedReconnect = false;
                            break;
                        case -11:
                            Log.e(Config.APP_LOG_TAG,"VideoLiveActivity:onError, Stream disconnected !");
                            isNeedReconnect = true;
                            break;
                        case -5:
                            Log.e(Config.APP_LOG_TAG,"VideoLiveActivity:onError, Network IO Error !");
                            isNeedReconnect = true;
                            break;
                        case -825242872:
                            Log.e(Config.APP_LOG_TAG,"VideoLiveActivity:onError, Unauthorized Error !");
                            isNeedReconnect = false;
                            break;
                        case -2001:
                            Log.e(Config.APP_LOG_TAG,"VideoLiveActivity:onError, Prepare timeout !");
                            isNeedReconnect = true;
                            break;
                        case -2002:
                            Log.e(Config.APP_LOG_TAG,"VideoLiveActivity:onError, Read frame timeout !");
                            isNeedReconnect = true;
                            break;
                        // -1 is neither logged nor flagged, so it gets the invalid message without
                        // the "unknown error" log line.
                        case -1:
                            break;
                        default:
                            Log.e(Config.APP_LOG_TAG,"VideoLiveActivity:onError, unknown error !");
                            break;
                    }
                    if (isNeedReconnect) {
                        magicActivity.toast(getString(R.string.msg_video_error_retry), true);
                    } else {
                        magicActivity.toast(getString(R.string.msg_video_error_invalid), true);
                    }
                    quit();
                    return false;
                }
            });
            videoView.setOnCompletionListener(new PLMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(PLMediaPlayer plMediaPlayer) {
                    Log.e(Config.APP_LOG_TAG,"VideoLiveActivity:onCompletion!");
                }
            });
            // Shown before setVideoPath so the user sees the buffering notice while the stream
            // connects.
            magicActivity.toast(getString(R.string.msg_video_buffering), true);
            videoView.setVideoPath(videoPath);
            videoView.start();
            Log.e(Config.APP_LOG_TAG,"VideoLiveActivity:started");
        } else {
            // Without extras nothing is played, and the activity stays open showing only the error
            // toast.
            magicActivity.toast(getString(R.string.msg_bad_parameter), true);
        }
    }

    /**
     * Called from both quit and onDestroy, so stopPlayback can run twice in one session.
     */
    private void releaseVideoview() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    /**
     * Shared exit path for the TTL timer, player errors and the back key.
     */
    private void quit() {
        releaseVideoview();
        setResult(10);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(Config.APP_LOG_TAG,"VideoLiveActivity:onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStop() {
        Log.d(Config.APP_LOG_TAG,"VideoLiveActivity:onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Cleared before the player is released, so a pending TTL runnable sees null and does
        // nothing.
        magicActivity = null;
        Log.d(Config.APP_LOG_TAG,"VideoLiveActivity:onDestroy");
        releaseVideoview();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.d(Config.APP_LOG_TAG,"VideoLiveActivity:onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(Config.APP_LOG_TAG,"VideoLiveActivity:onPause");
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // quit already calls finish; super.onBackPressed then applies the default back handling.
        quit();
        super.onBackPressed();
    }
}
