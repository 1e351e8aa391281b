package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

/** Stand-in for the Xiaomi push SDK (no vendor cloud here): registering only logs the request. */
public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
        Log.d("PushStandIn", "Xiaomi registerPush(" + appId + "): no vendor cloud");
    }
}
