/*
 * Resolves images for display, preferring a cached copy over the network, and registers newly
 * cached files with the Android media store. getImageStream asks the inherited cache for a local
 * path and reads from that file or from the URL. The overridden cached hook publishes a stored
 * file to the gallery.
 */
package com.evmelin.android.edu.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.Config;
import com.evmelin.android.edu.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import net.fennono.android.utils.MagicContext;

public class Image extends Cachable {

    private final String LOG_TAG = Config.APP_LOG_TAG;
    private Context context;
    private MagicContext magicContext;
    
    public Image(Activity activity) {
        super(activity);
        
        // The cache folder depends on the app: the short-name and image-library strings are joined
        // with no separator. The trailing slash is needed because cached() appends the image name
        // directly to this path.
        setCachePath("/sdcard/com.evmelin.android.edu/" + activity.getString(R.string.app_shortname) + activity.getString(R.string.msg_image_library) + "/");        
        context = activity.getApplicationContext();
        magicContext = new MagicContext(context);
    }
    
    @Override
    public void cached(String cachePath, String imagePath) {
        Log.v(LOG_TAG, "Cached: " + cachePath + " : " + imagePath);
        
        try{
            // A failed insert is only logged, so the scan broadcast below still runs for the same
            // cachePath + imagePath file.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), cachePath + imagePath, imagePath, null);
        }
        catch(Exception e){    
            Log.v(LOG_TAG, "Got exception when refresh media store " + e.getMessage());
        }
          
        //update store
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(cachePath + imagePath))));
    }
    
    /**
     * Returns null when the cache lookup, URL parsing or connection throws. Callers own any stream
     * returned and must close it.
     */
    public InputStream getImageStream(String imagePath){
        
        InputStream inputStream = null;
        
        try{
            
            String cacheFile = cache("", imagePath);
            Log.v(LOG_TAG, "Read Cache:" + cacheFile );
            
            // An empty result from cache() means no local copy, so imagePath itself is opened as a
            // URL. Otherwise the returned local file is read.
            if(TextUtils.isEmpty(cacheFile)){
                    
                URL url = new URL(imagePath);
                URLConnection conn = url.openConnection();   
                inputStream =  conn.getInputStream();  
            }
            else {
            	inputStream = new FileInputStream(cacheFile);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        
        return inputStream;
    }
    
}
