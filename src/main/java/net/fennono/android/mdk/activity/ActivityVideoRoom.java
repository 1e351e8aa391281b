/*
 * Binds a page handler to the given Activity, adding no methods beyond MDKHtml's.
 */
package net.fennono.android.mdk.activity;

import android.app.Activity;

import net.fennono.android.mdk.MDKHtml;

/**
 * 注册为"win.videoRoom"的处理对象
 */
public class ActivityVideoRoom extends MDKHtml {
    public ActivityVideoRoom(Activity act) {
        super(act);
    }
}
