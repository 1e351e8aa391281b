package com.evmelin.android.edu.util;

import android.app.Activity;

import com.evmelin.android.edu.Helper;

/**
 * Billing stand-in for the Alipay payment wrapper: it takes no payment. pay answers the page with
 * invokeAction "alipay", the order and {@link #answer}, which is "unpaid" unless a test sets it.
 */
public class Alipay {
    public static String answer = "unpaid";
    private final Activity activity;

    public Alipay(Activity activity) {
        this.activity = activity;
    }

    protected String channel() {
        return "alipay";
    }

    public void pay(String orderInfo) {
        Helper.emitAppEvent(activity, "invokeAction", channel(), orderInfo, answer);
    }
}
