package com.pili.pldroid.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.pili.pldroid.player.PLMediaPlayer;

/** Stand-in for the Pili player's video view: hands playback on to android.widget.VideoView. */
public class PLVideoView extends VideoView {
    public PLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDebugLoggingEnabled(boolean enabled) {
    }

    public void setOnInfoListener(final PLMediaPlayer.OnInfoListener listener) {
        super.setOnInfoListener((mp, what, extra) -> listener.onInfo(new PLMediaPlayer(mp), what, extra));
    }

    public void setOnBufferingUpdateListener(final PLMediaPlayer.OnBufferingUpdateListener listener) {
        super.setOnPreparedListener(mp -> mp.setOnBufferingUpdateListener(
                (player, percent) -> listener.onBufferingUpdate(new PLMediaPlayer(player), percent)));
    }

    public void setOnErrorListener(final PLMediaPlayer.OnErrorListener listener) {
        super.setOnErrorListener((mp, what, extra) -> listener.onError(new PLMediaPlayer(mp), what));
    }

    public void setOnCompletionListener(final PLMediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(mp -> listener.onCompletion(new PLMediaPlayer(mp)));
    }
}
