package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

/** Stand-in for the Tencent Xinge push SDK (no vendor cloud here): registering only logs the request. */
public class XGPushManager {
    public static void registerPush(Context context) {
        Log.d("PushStandIn", "Xinge registerPush(" + XGPushConfig.accessId + "): no vendor cloud");
    }
}
