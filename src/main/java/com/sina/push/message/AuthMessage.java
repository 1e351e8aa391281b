package com.sina.push.message;

import com.sina.push.socket.BinMessage;

/** Asks the auth server for credentials and a gateway. */
public class AuthMessage extends PushMessage {
	public AuthMessage(String aid, String gdid, String clientUa, String password, int appId, String reserved, int version, int flags) {
		// The field order is the wire order, and every number travels as decimal text.
		super(BinMessage.TYPE_AUTH, aid, gdid, clientUa, password, appId, reserved, version, flags);
	}
}
