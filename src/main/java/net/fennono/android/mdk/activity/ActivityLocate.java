package net.fennono.android.mdk.activity;

import android.app.Activity;

import net.fennono.android.mdk.MDKHtml;
import net.fennono.android.utils.MagicActivity;

/**
 * 注册为"win.locate"的处理对象
 */
public class ActivityLocate extends MDKHtml {
    private final MagicActivity magicActivity;

    public ActivityLocate(Activity act) {
        super(act);
        // Created in the constructor, so it is ready before the page can call locate.
        magicActivity = newMagicActivity();
    }

    /** "once" answers the last known location and listens for one fix, "on" keeps listening, "off" stops; fixes reach the page as location events. */
    public String locate(String mode) {
        return magicActivity.locate(mode);
    }
}
