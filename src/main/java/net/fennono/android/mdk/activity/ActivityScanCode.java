package net.fennono.android.mdk.activity;

import android.app.Activity;
import android.content.Intent;

import com.yzq.zxinglibrary.android.CaptureActivity;

import net.fennono.android.mdk.MDKHtml;
import net.fennono.android.utils.MagicActivity;

/**
 * 注册为"win.scanCode"的处理对象
 */
public class ActivityScanCode extends MDKHtml {
    private final MagicActivity magicActivity;

    public ActivityScanCode(Activity act) {
        super(act);
        magicActivity = newMagicActivity();
        magicActivity.configScanCode(CaptureActivity.class, "codedContent", "scanCode");
    }

    /** Starts the scanner; the page hears scanCode with the scanned text ("" when nothing was scanned) and the tag. */
    public void scanCode(String tag) {
        magicActivity.scanCode(tag);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The scanner reports back through onActivityResult, and passing the result on here is how
        // the scanned text reaches the page.
        magicActivity.onActivityResult(requestCode, resultCode, data);
    }
}
