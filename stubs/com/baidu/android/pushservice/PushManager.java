package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

/** Stand-in for the Baidu push SDK (no vendor cloud here): starting work only logs the request. */
public class PushManager {
    public static void startWork(Context context, int loginType, String apiKey) {
        Log.d("PushStandIn", "Baidu startWork(" + loginType + ", " + apiKey + "): no vendor cloud");
    }
}
