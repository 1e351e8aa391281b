package com.sina.push.message;

import com.sina.push.socket.BinMessage;

/** Asks the connect server where to go: auth server or gateway. */
public class ConnectMessage extends PushMessage {
	public ConnectMessage(String aid, String gatewayId, String clientUa, int appId, String gsid, String uid, String reserved, int flags) {
		// A null argument is sent as the four letters "null", not as an empty field.
		super(BinMessage.TYPE_CONNECT, aid, gatewayId, clientUa, appId, gsid, uid, reserved, flags);
	}
}
