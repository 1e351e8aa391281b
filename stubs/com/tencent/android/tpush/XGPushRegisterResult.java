package com.tencent.android.tpush;

/** Stand-in for the Tencent Xinge push SDK's registration result: the device token. */
public class XGPushRegisterResult {
    private final String token;

    public XGPushRegisterResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
