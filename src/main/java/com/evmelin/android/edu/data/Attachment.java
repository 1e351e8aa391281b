/*
 * Runs the inherited Cachable download on a new thread for each open call, so callers return at
 * once. The constructor fixes the cache directory to a path on /sdcard, and open always passes
 * true as the third argument.
 */
package com.evmelin.android.edu.data;

import android.app.Activity;
import android.content.Context;

import com.evmelin.android.edu.Config;

import net.fennono.android.utils.MagicContext;

public class Attachment extends Cachable {

	private final String LOG_TAG = Config.APP_LOG_TAG;
	private Activity activity;
	private Context context;
	private MagicContext magicContext;
	
	public Attachment(Activity ac) {
		super(ac);
		this.activity = ac;
		
		this.setCachePath("/sdcard/com.evmelin.android.edu/files/cache/");
		this.context = ac.getApplicationContext();
		magicContext = new MagicContext(context);
	}
	
	public void open(final String url, final String type) {
		new Thread(){
			public void run(){
				download(url, type, true);
			}
		}.start();
	}
}
