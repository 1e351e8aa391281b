/*
 * Application subclass whose onCreate only runs the default Application setup.
 */
package net.fennono.android.mdk;

import android.app.Application;

public class MagicApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();  // 始终调用超类
	}
}
