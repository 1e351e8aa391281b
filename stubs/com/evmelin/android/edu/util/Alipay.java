package com.evmelin.android.edu.util;

import android.app.Activity;

import com.evmelin.android.edu.Helper;

/**
 * Billing stand-in for the Alipay payment wrapper: it takes no payment. pay answers the page with
 * invokeAction "alipay", the order and "unpaid".
 */
public class Alipay {
    private static final String ANSWER = "unpaid";
    private final Activity activity;

    public Alipay(Activity activity) {
        this.activity = activity;
    }

    protected String channel() {
        return "alipay";
    }

    public void pay(String orderInfo) {
        Helper.emitAppEvent(activity, "invokeAction", channel(), orderInfo, ANSWER);
    }
}
