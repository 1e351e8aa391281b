package com.sina.push.response;

import com.sina.push.exception.PushParseException;
import com.sina.push.socket.BinMessage;

/** The gateway's answer to a heartbeat. */
public class HeartBeatPacket extends Packet {
	public HeartBeatPacket(BinMessage message) throws PushParseException {
		// The body must be empty, because any field at all is an error.
		super(message, 0);
	}
}
