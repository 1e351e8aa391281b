package com.sina.push.response;

import com.sina.push.exception.PushParseException;
import com.sina.push.socket.BinMessage;

/** A push: its id, whether it asks for feedback (1), and its content. */
public class PushMsgPacket extends Packet {
	private final String msgID;
	private final int feedBack;
	private final String content;

	public PushMsgPacket(BinMessage message) throws PushParseException {
		// Three fields. Only feedBack must parse as an int, and the content is taken as text.
		super(message, 3);
		msgID = text(0);
		feedBack = number(1);
		content = text(2);
	}

	public String getMsgID() {
		return msgID;
	}

	public int getFeedBack() {
		return feedBack;
	}

	public String getContent() {
		return content;
	}
}
