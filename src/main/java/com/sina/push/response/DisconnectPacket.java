package com.sina.push.response;

import com.sina.push.exception.PushParseException;
import com.sina.push.socket.BinMessage;

/** The gateway closes: why, how long to wait before closing and before reconnecting (seconds; -1: at once). */
public class DisconnectPacket extends Packet {
	private final int reason;
	private final int closeWait;
	private final int reconnectWait;

	public DisconnectPacket(BinMessage message) throws PushParseException {
		// Three numeric fields. A negative wait parses like any other int, so "-1" gives -1.
		super(message, 3);
		reason = number(0);
		closeWait = number(1);
		reconnectWait = number(2);
	}

	public int getReason() {
		return reason;
	}

	public int getCloseWait() {
		return closeWait;
	}

	public int getReconnectWait() {
		return reconnectWait;
	}
}
