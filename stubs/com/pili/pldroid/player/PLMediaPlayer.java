package com.pili.pldroid.player;

import android.media.MediaPlayer;

/** Stand-in for the Pili player's media player: wraps the platform MediaPlayer, with its listener types. */
public class PLMediaPlayer {
    public PLMediaPlayer(MediaPlayer player) {
    }

    public interface OnInfoListener {
        boolean onInfo(PLMediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(PLMediaPlayer mp, int percent);
    }

    public interface OnErrorListener {
        boolean onError(PLMediaPlayer mp, int errorCode);
    }

    public interface OnCompletionListener {
        void onCompletion(PLMediaPlayer mp);
    }
}
