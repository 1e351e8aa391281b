/*
 * Holds video cache settings and decides whether a video path should be treated as a stream. The
 * constructor points the inherited cache at a fixed folder and calls appStorage on the helper.
 */
package com.evmelin.android.edu.data;

import android.content.Context;
import android.text.TextUtils;

import com.evmelin.android.edu.Config;

import net.fennono.android.utils.MagicContext;

public class Video extends Cachable {

    private final String LOG_TAG = Config.APP_LOG_TAG;
    private Context context;
    private MagicContext magicContext;
    
    private final String KEY_PATH = "KEY_PATH";
    private final String KEY_FILE = "KEY_FILE";   
    
    private final String SETTINGS_VIDEO_VER = "SETTINGS_CONTACT_VER_";
    private final String SETTINGS_VIDEO_DATA = "SETTINGS_CONTACT_DATA_";
    
    public Video(Context context) {
        super(context);
        
        setCachePath("/sdcard/com.evmelin.android.edu/video/cache/");        
        this.context = context;
        this.magicContext = new MagicContext(context);
        
        magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
    }
    
    public boolean isStreamVideo(String videoPath){

        if(!TextUtils.isEmpty(videoPath)){
            videoPath = videoPath.toLowerCase();
            if(videoPath.indexOf("http") == 0 && !getExtName(videoPath).equals(".m3u8"))
                return false;
        }
        
        return true;
    }
}
