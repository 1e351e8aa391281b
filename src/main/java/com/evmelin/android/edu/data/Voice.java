/*
 * Records microphone audio to a temporary file and plays voice files one at a time. play works as
 * a toggle driven by the isPlaying flag. record first stops any playback through play("") before
 * starting the recorder, and stop ends and releases the recorder. Completion, failure and an
 * explicit stop of a playing player each emit a stop_voice action event.
 */
package com.evmelin.android.edu.data;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.Config;
import com.evmelin.android.edu.Helper;

import java.io.File;
import java.io.IOException;

import net.fennono.android.utils.MagicContext;

public class Voice extends Cachable {
    
    private final String LOG_TAG = Config.APP_LOG_TAG;
    /**
     * The recording sample rate in Hz, passed to setAudioSamplingRate.
     */
    private final int SETTINGS_SAMPLE_RATE_IN_HZ = 8000;
    private final String SETTINGS_TEMP_FILE = "recording.mp3";
    private Context context;
    private MediaPlayer player;
    private MagicContext magicContext;
    /**
     * Created once per Voice, configured by record and released by stop.
     */
    private MediaRecorder mediaRecorder = new MediaRecorder();        
    private boolean isPlaying = false;
    
    public Voice(Context context) {
        super(context);
        
        setCachePath("/sdcard/com.evmelin.android.edu/voice/cache/");        
        this.context = context;
        this.magicContext = new MagicContext(context);
        
        magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
    }
    
    /**
     * getMaxAmplitude gives the peak since the previous call, so polling it yields one level per
     * interval. Returns 0 when there is no recorder.
     */
    public double getAmplitude() {
        return (mediaRecorder != null) ? (mediaRecorder.getMaxAmplitude()) : 0;
    }
    
    public void stop() {
        try {
            
            // release runs on both the normal and the failure path, so the recorder is freed even
            // when stop throws.
            mediaRecorder.stop();
            mediaRecorder.release();
            
        } catch (Exception e) {
            if (mediaRecorder != null) mediaRecorder.release();
            e.printStackTrace();
        }
    }
    
    public void play(String voicePath) {
        
        Log.d(Config.APP_LOG_TAG, "To play " + voicePath + " isPlaying:" + isPlaying);
        
        // Just invert isPlaying stauts, if stop previous play immediately
        if(isPlaying){
            
            // A call while the flag is set stops playback instead of starting it, and voicePath is
            // ignored. The release and broadcast happen only if the player is still playing, but
            // the flag is cleared either way.
            if(player != null && player.isPlaying()){
                player.stop();
                player.release();
                
                broadcastPlayerStopped();
            }
            isPlaying = false;
        } else if(!TextUtils.isEmpty(voicePath)){
                       
            try {                

                // A new player is made on each call. prepare is synchronous, so any unreadable
                // file or error ends up in the catch before start.
                player = new MediaPlayer();
                File playFile = new File(voicePath);                
                player.setDataSource(playFile.getAbsolutePath());                
                player.prepare();                
                player.start();

                isPlaying = true;
                // The listener is set after start. On completion it emits the stop action,
                // releases the player and clears the flag, so the next play starts fresh.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        
                        Log.d(Config.APP_LOG_TAG, "onCompletion");
                        broadcastPlayerStopped();                        
                        
                        player.release();
                        isPlaying = false;
                    }
                });

            }            
            catch (Exception e) {
                // On failure, the partly set-up player is released and the stop action is sent, as
                // on a normal end.
                if (player != null) player.release();
                broadcastPlayerStopped();                                                 
                
                isPlaying = false;
                e.printStackTrace();
            }
        } else {
            
            // An empty path while idle starts nothing and only emits the stop action.
            broadcastPlayerStopped();                        
        }
    }

    private void broadcastPlayerStopped(){
        
        Helper.emitAppEvent(context, "invokeAction", "stop_voice");
    }
    
    public boolean record() {

        boolean ret = true;
        
        String file = getRecordTempFile();        
        // An empty temp path, which occurs when no SD card path is known, returns false without
        // touching the recorder.
        if (!TextUtils.isEmpty(file)) {

            // Just invert isPlaying stauts, if stop previous play immediately
            if (isPlaying)
                play("");
            
            try {                          
                
                // MediaRecorder requires this order: source, format, encoder, rate and file, then
                // prepare and start. Calls out of order throw IllegalStateException.
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setAudioSamplingRate(SETTINGS_SAMPLE_RATE_IN_HZ);
                mediaRecorder.setOutputFile(file);
                mediaRecorder.prepare();
                mediaRecorder.start();
                
            } 
            catch (IllegalStateException e) {
                ret = false;
                e.printStackTrace();
            } 
            catch (IOException e) {
                ret = false;
                e.printStackTrace();
            }
            catch (Exception e) {
                ret = false;
                e.printStackTrace();
            }
            catch (Throwable e) {
                ret = false;
                e.printStackTrace();
            }
            
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Appends recording.mp3 directly to the path from getSDCardPath, so that path needs a trailing
     * separator. An empty or null path is returned unchanged.
     */
    public String getRecordTempFile(){
                
        String path = getSDCardPath();
        String file = path;                         
        if(!TextUtils.isEmpty(path))
            file = path + SETTINGS_TEMP_FILE;
        
        return file;
    }
}
