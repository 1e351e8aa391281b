package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the zxing scanner activity. The camera is a device that is not rebuilt here: what
 * it sees is {@link #inFrontOfCamera}, set by the host. The activity answers as the scanner does:
 * RESULT_OK with the decoded text in the extra "codedContent", or RESULT_CANCELED with nothing seen.
 */
public class CaptureActivity extends Activity {
    public static String inFrontOfCamera = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (inFrontOfCamera == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("codedContent", inFrontOfCamera));
        }
        finish();
    }
}
