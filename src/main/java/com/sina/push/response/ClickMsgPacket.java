package com.sina.push.response;

import com.sina.push.exception.PushParseException;
import com.sina.push.socket.BinMessage;

/** The gateway's answer to a click feedback: result 0 has it, 1 asks for it again. */
public class ClickMsgPacket extends Packet {
	private final String msgID;
	private final int result;

	public ClickMsgPacket(BinMessage message) throws PushParseException {
		// Two fields: the id as text, then the result, which must be a number.
		super(message, 2);
		msgID = text(0);
		result = number(1);
	}

	public String getMsgID() {
		return msgID;
	}

	public int getResult() {
		return result;
	}
}
