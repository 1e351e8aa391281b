package net.fennono.android.mdk.activity;

import android.app.Activity;

import net.fennono.android.mdk.MDKHtml;

/**
 * 注册为"win.locate"的处理对象
 */
public class ActivityLocate extends MDKHtml {
    public ActivityLocate(Activity act) {
        super(act);
    }
}
