package com.sina.push.connection;

import com.sina.push.utils.LogUtil;

/** Whether pushes are also fetched over HTTP: they are, until the socket connection lives. */
public class PushTaskManager {
    private volatile boolean httpPush = true;

    public void stopHttpPush() {
        if (httpPush) {
            LogUtil.info("HTTP push stopped: the socket is live");
        }
        httpPush = false;
    }

    public boolean isHttpPushRunning() {
        return httpPush;
    }
}
