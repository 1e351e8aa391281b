/*
 * Frames a gateway login request.
 */
package com.sina.push.message;

import com.sina.push.socket.BinMessage;

/** Logs in to the gateway. */
public class LoginMessage extends PushMessage {
	public LoginMessage(String gatewayId, int appId, String aid, int flags) {
		// Field order here is wire order, and numbers travel as decimal text.
		super(BinMessage.TYPE_LOGIN, gatewayId, appId, aid, flags);
	}
}
