package com.evmelin.android.edu;

import android.content.Context;

/** Helper's events for the windows: emitWinEvent sends a WIN_API_EVENT_* extra to their receivers. */
public class HelperWebView extends Helper {
    public static void emitWinEvent(Context context, String key, String value) {
        // key names the extra; value is its text, sent as is.
        broadcast(context, key, value);
    }
}
