/*
 * Receives MiPush callbacks and forwards them as Push.notifyService broadcasts tagged with the MI
 * engine. Pass-through payloads go under the message key, and a successful registration sends the
 * device uid under the uid key. Notification arrival, notification clicks and command results are
 * ignored.
 */
package com.evmelin.android.edu.push;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class MiMsgRecvService extends PushMessageReceiver {
    private final String LOG_TAG = Push.APP_LOG_TAG;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        String payload = message.getContent();
        Log.d(LOG_TAG, "onMIMessage: " + payload);
        // Empty payloads are dropped, so no broadcast is sent for them.
        if (!TextUtils.isEmpty(payload)) {
            broadcast(context, Push.BUNDLE_FROM_PUSH_MSG_KEY, message.getContent());
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The first command argument is taken as the uid; it is null when there are no arguments.
        String uid = ((arguments != null) && (arguments.size() > 0)) ? arguments.get(0) : null;
        if ("register".equals(command)) {
            // A result code of 0 is success; a failure is only logged and nothing is broadcast.
            if (message.getResultCode() == 0L) {
                Log.d(LOG_TAG, "onBind(MI PUSH): Success " + uid);
                broadcast(context, Push.BUNDLE_FROM_PUSH_UID_KEY, uid);
            } else {
                Log.d(LOG_TAG, "onBind(MI PUSH): Fail");
            }
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    private void broadcast(Context context, String key, String value) {
        Bundle datas = new Bundle();
        datas.putString(key, value);
        datas.putString(Push.BUNDLE_FROM_PUSH_ENG_KEY, Push.APP_PUSH_ENG_XIAOMI);
        Push.notifyService(context.getApplicationContext(), datas);
    }
}
