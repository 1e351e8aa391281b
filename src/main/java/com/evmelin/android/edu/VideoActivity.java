/*
 * Plays one video described by intent extras, either from a locally cached file or from its URL.
 * The user can download or remove the cached copy, or, for stream videos, hand the URL to an
 * external player. onCreate reads the extras, derives videoID with Video.genToken, registers
 * VideoDownloadReceiver, wires the buttons and calls refresh. refresh points the VideoView at the
 * local file or the remote URI and sets the operate button's label. When a file-operation
 * broadcast arrives for the same videoID, the receiver calls refresh again. Position and playing
 * state survive recreation through saved instance state.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.evmelin.android.edu.data.Video;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

public class VideoActivity extends Activity {

    private String videoID;
    private String videoURL;
    private String videoTITLE;
    /**
     * Parsed as a base-10 integer and used directly as a postDelayed delay in milliseconds when
     * positive. -1 means autoplay when the layout has a play button.
     */
    private String videoTTL;
    /**
     * Only the exact string "true" gives the operate button a click action.
     */
    private String videoDownloadable;
    private Video dataVideo;

    private VideoView videoView;
    private Button exitButton;
    private Button playButton;
    private Button operateButton;
    private TextView nameTextView;


    private MagicActivity magicActivity;
    private MagicContext magicContext;
    private VideoDownloadReceiver videoDownloadReceiver;

    private final String KEY_VIDEO_PROGRESS = "VIDEO_PROGRESS";
    private final String KEY_VIDEO_PLAYING = "VIDEO_PLAYING";

    /**
     * Stream videos skip the cache logic in refresh and get no MediaController.
     */
    private boolean isStreamVideo = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);

        Bundle bundle = getIntent().getExtras();

        boolean paramValid = false;
        dataVideo = new Video(VideoActivity.this);
        if (bundle != null) {
            videoURL = bundle.getString("BUNDLE_VIDEOVIEW_LOCATION");
            videoTITLE = bundle.getString("BUNDLE_VIDEOVIEW_TITLE");
            videoTTL = bundle.getString("BUNDLE_VIDEOVIEW_TTL");
            videoDownloadable = bundle.getString("BUNDLE_VIDEOVIEW_DOWNLOADABLE");

            videoID = dataVideo.genToken(videoTITLE, videoURL);

            isStreamVideo = dataVideo.isStreamVideo(videoURL);

            // An empty token becomes "CANNOT_CACHE", so the receiver and the cache path always
            // work with a non-empty key.
            videoID = TextUtils.isEmpty(videoID) ? "CANNOT_CACHE" : videoID;

            Log.d(Config.APP_LOG_TAG, "videoID=" + videoID + " videoURL=" + videoURL);

            paramValid = true;
        }
        magicActivity = new MagicActivity(this);
        magicContext = new MagicContext(this);
        magicContext.appStorage("EDU");

        String key = videoID;
        String value = videoURL;
        String videoTitle = videoTITLE;
        int videoTimeToLive = 0;
        try {
            // A missing or non-numeric TTL leaves 0, which means no timeout and no autoplay.
            videoTimeToLive = Integer.parseInt(videoTTL, 10);
        } catch (Exception e) {
        }
        // The receiver is bound to this video's key; it is registered here and unregistered in
        // onDestroy.
        videoDownloadReceiver = new VideoDownloadReceiver(key);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Video.ACTION_FILE_OPERATED);
        this.registerReceiver(videoDownloadReceiver, intentFilter);

        videoView = (VideoView) findViewById(R.id.videoview);
        nameTextView = (TextView) findViewById(R.id.videoname);

        exitButton = (Button) this.findViewById(R.id.header_exit);
        if (exitButton != null) {
            exitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    quit();
                }
            });
        }

        if (videoView != null) {
            // onCompletionListener
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d(Config.APP_LOG_TAG, "[VideoActivity] videoView.onCompletion ");
                }
            });
            // onErrorListener
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d(Config.APP_LOG_TAG, "[VideoActivity] videoView.onError " + what);
                    return false;
                }
            });
            // onInfoListener
            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    Log.d(Config.APP_LOG_TAG, "[VideoActivity] videoView.onInfo " + what + " " + extra);
                    return false;
                }
            });
            // onPrepareListener
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    Log.d(Config.APP_LOG_TAG, "[VideoActivity] videoView.onPrepared ");
                }
            });
        }

        playButton = (Button) this.findViewById(R.id.header_playBtn);
        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // The toast text depends on whether the video is a stream, then playback
                    // starts on the current source.
                    magicActivity.toast(getString(isStreamVideo ? R.string.msg_video_forward : R.string.msg_video_buffering), true);
                    videoView.requestFocus();
                    videoView.start();
                }
            });
        }

        operateButton = (Button) this.findViewById(R.id.operateBtn);
        if (operateButton != null) {
            if (isStreamVideo) {
                operateButton.setText(getString(R.string.btn_video_forward));
            }

            if (!TextUtils.isEmpty(videoDownloadable) && videoDownloadable.equals("true")) {
                operateButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        if (isStreamVideo) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // A URL without "?" gets "?__pwd=" plus the current milliseconds, and
                            // one with "?" gets "&__pwd=". The external player therefore receives
                            // a distinct URL on each tap.
                            String suffix = !TextUtils.isEmpty(videoURL) && videoURL.indexOf("?") == -1 ? "?" : "&";
                            suffix += "__pwd=" + System.currentTimeMillis();
                            intent.setDataAndType(Uri.parse(value + suffix), "video/*");
                            startActivity(intent);
                        } else {
                            // The button stays disabled until refresh re-enables it, which happens
                            // when the receiver gets a matching broadcast, or at once if the
                            // download could not start.
                            operateButton.setEnabled(false);
                            if (dataVideo.isExisted(videoID)) {
                                dataVideo.remove(videoID);
                            } else {
                                if (dataVideo.download(videoTITLE, videoURL)) {
                                    magicActivity.toast(getString(R.string.msg_download_doing));
                                } else {
                                    magicActivity.toast(getString(R.string.msg_download_fail));
                                    operateButton.setEnabled(true);
                                }
                            }
                        }
                    }
                });
            } else if (isStreamVideo == false) {
                // Not downloadable and not a stream hides the button. A non-downloadable stream
                // keeps the button with its forward label but no action.
                operateButton.setVisibility(View.GONE);
            }
        }

        if (paramValid) {
            if (isStreamVideo == false) {
                videoView.setMediaController(new MediaController(this));
            }
            videoView.requestFocus();

            // refresh sets the video source, so it must run before any start call below.
            refresh();

            // Without a name view, the title is shown as a toast and playback starts at once.
            // Otherwise the title goes into the view and playback waits for the play button,
            // unless the TTL is -1.
            if (nameTextView == null) {
                magicActivity.toast(videoTITLE, true);
                videoView.start();
            } else {
                nameTextView.setText(videoTITLE);
            }

            if (videoTimeToLive > 0) {
                final Handler handler = new Handler();
                final int delayMillis = videoTimeToLive;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // onDestroy nulls magicActivity, so a timeout that fires after the
                        // activity is gone does nothing.
                        if (magicActivity != null) {
                            magicActivity.toast(getString(R.string.msg_video_timeout), true);
                            quit();
                        }
                    }
                }, delayMillis);
            } else if (videoTimeToLive == -1) {
                if (playButton != null) {
                    videoView.start();
                }
            }

        } else {
            magicActivity.toast(getString(R.string.msg_bad_parameter), true);
        }
    }

    /**
     * Every exit path (exit button, timeout, back) returns result code 10 to the caller.
     */
    private void quit() {
        this.setResult(10);
        finish();
    }

    /**
     * Acts only on non-stream videos. A cached file is played from getSDCardPath() plus the key,
     * and the button offers removal; otherwise the video streams from the URL and the button
     * offers download. Both branches re-enable the button.
     */
    public void refresh() {

        String key = videoID;
        String value = videoURL;
        String videoPath = dataVideo.getSDCardPath() + key;
        Button operateButton = this.operateButton;
        if (isStreamVideo == false) {
            if (dataVideo.isExisted(key)) {
                Log.d(Config.APP_LOG_TAG, "Video exists in SD");

                if (operateButton != null) {
                    operateButton.setText(getString(R.string.btn_video_remove));
                    operateButton.setEnabled(true);
                }
                videoView.setVideoPath(videoPath);
            } else {
                Log.d(Config.APP_LOG_TAG, "Video does NOT exist in SD, " + Uri.parse(value));
                if (operateButton != null) {
                    operateButton.setText(getString(R.string.btn_video_download));
                    operateButton.setEnabled(true);
                }
                videoView.setVideoURI(Uri.parse(value));
            }


        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(Config.APP_LOG_TAG, "VideoActivity:onConfigurationChanged:" + newConfig.orientation + "[2:1]");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (videoView != null) {
            int saveProgress = videoView.getCurrentPosition();
            boolean isPlaying = videoView.isPlaying();
            Log.d(Config.APP_LOG_TAG, "VideoActivity:onSaveInstanceState:" + saveProgress + " playing:" + isPlaying);
            outState.putInt(KEY_VIDEO_PROGRESS, saveProgress);
            outState.putBoolean(KEY_VIDEO_PLAYING, isPlaying);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Both keys must be present. Restoring runs after onCreate has already set the source
        // through refresh, so seekTo applies to the current video.
        if (videoView != null && savedInstanceState.containsKey(KEY_VIDEO_PROGRESS) && savedInstanceState.containsKey(KEY_VIDEO_PLAYING)) {
            int saveProgress = savedInstanceState.getInt(KEY_VIDEO_PROGRESS, 0);
            boolean isPlaying = savedInstanceState.getBoolean(KEY_VIDEO_PLAYING, false);

            Log.d(Config.APP_LOG_TAG, "VideoActivity:onRestoreInstanceState:" + saveProgress + " playing:" + isPlaying);
            // Position 0 is not sought, so a video saved at its start simply starts over.
            if (saveProgress > 0) {
                videoView.seekTo(saveProgress);
            }
            if (isPlaying) {
                videoView.start();
            } else {
                videoView.pause();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (videoDownloadReceiver != null) {
            try {
                // Exceptions while unregistering are ignored, so teardown always continues to
                // super.onDestroy.
                this.unregisterReceiver(videoDownloadReceiver);
            } catch (Exception e) {
            }
        }
        magicActivity = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // quit sets result 10 and finishes before super runs, so the caller gets 10 rather than
        // RESULT_CANCELED.
        quit();
        super.onBackPressed();
    }

    /**
     * Receives Video.ACTION_FILE_OPERATED broadcasts and refreshes only when
     * BUNDLE_DOWNLOAD_RES_ID equals this activity's video key, so operations on other videos are
     * ignored.
     */
    public class VideoDownloadReceiver extends BroadcastReceiver {

        private String videoId;

        public VideoDownloadReceiver(String key) {
            this.videoId = key;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("BUNDLE_DOWNLOAD_RES_ID")) {
                String bundleKey = bundle.getString("BUNDLE_DOWNLOAD_RES_ID");
                if (videoId.equals(bundleKey)) {
                    refresh();
                }
            }
        }
    }
}
