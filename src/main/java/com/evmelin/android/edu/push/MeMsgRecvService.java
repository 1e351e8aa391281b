/*
 * Fallback engine, started by registerEngine when no engine has a stored uid: startWork broadcasts
 * an empty uid tagged with the ME engine, and onTextMessage does nothing.
 */
package com.evmelin.android.edu.push;

import android.content.Context;
import android.os.Bundle;

public class MeMsgRecvService {
    private final String LOG_TAG = Push.APP_LOG_TAG;

    public void startWork(Context context) {
        broadcast(context, Push.BUNDLE_FROM_PUSH_UID_KEY, "");
    }

    public void onTextMessage(Context context) {
    }

    private void broadcast(Context context, String key, String value) {
        Bundle datas = new Bundle();
        datas.putString(key, value);
        datas.putString(Push.BUNDLE_FROM_PUSH_ENG_KEY, Push.APP_PUSH_ENG_SELF);
        Push.notifyService(context.getApplicationContext(), datas);
    }

}
