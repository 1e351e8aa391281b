package com.evmelin.android.edu.util;

import android.app.Activity;

/** Billing stand-in for the WeChat Pay wrapper: as {@link Alipay}, answering invokeAction "wxpay". */
public class Wxpay extends Alipay {
    public Wxpay(Activity activity) {
        super(activity);
    }

    @Override
    protected String channel() {
        return "wxpay";
    }
}
