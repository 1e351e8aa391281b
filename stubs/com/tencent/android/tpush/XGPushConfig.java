package com.tencent.android.tpush;

import android.content.Context;

/** Stand-in for the Tencent Xinge push SDK's configuration (no vendor cloud here). */
public class XGPushConfig {
    public static long accessId = 0;

    public static void enableDebug(Context context, boolean enabled) {
    }

    public static void setAccessId(Context context, long id) {
        accessId = id;
    }

    public static void setAccessKey(Context context, String key) {
    }
}
