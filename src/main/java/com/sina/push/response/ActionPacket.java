package com.sina.push.response;

import com.sina.push.exception.PushParseException;
import com.sina.push.socket.BinMessage;

/** A control action from the gateway: its type and value. */
public class ActionPacket extends Packet {
	private final int type;
	private final int value;

	public ActionPacket(BinMessage message) throws PushParseException {
		// Exactly two fields, both numbers; anything else throws PushParseException.
		super(message, 2);
		type = number(0);
		value = number(1);
	}

	public int getType() {
		return type;
	}

	public int getValue() {
		return value;
	}
}
