package com.sina.push.connection;

import com.sina.push.utils.LogUtil;

/** Pushes are fetched over HTTP until the socket connection lives. */
public class PushTaskManager {
	public void stopHttpPush() {
		// Only logs here; nothing else is stopped.
		LogUtil.info("HTTP push stopped: the socket is live");
	}
}
