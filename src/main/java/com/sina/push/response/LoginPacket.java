package com.sina.push.response;

import com.sina.push.exception.PushParseException;
import com.sina.push.socket.BinMessage;

/** The gateway's answer to a login: result 0 accepts it. */
public class LoginPacket extends Packet {
	private final int result;

	public LoginPacket(BinMessage message) throws PushParseException {
		// Exactly one field, the result; a second field makes the packet fail.
		super(message, 1);
		result = number(0);
	}

	public int getResult() {
		return result;
	}
}
