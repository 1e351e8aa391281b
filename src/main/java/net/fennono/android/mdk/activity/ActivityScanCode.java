package net.fennono.android.mdk.activity;

import android.app.Activity;

import net.fennono.android.mdk.MDKHtml;

/**
 * 注册为"win.scanCode"的处理对象
 */
public class ActivityScanCode extends MDKHtml {
    public ActivityScanCode(Activity act) {
        super(act);
    }
}
