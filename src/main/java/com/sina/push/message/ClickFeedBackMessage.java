package com.sina.push.message;

import com.sina.push.socket.BinMessage;

/** Tells the gateway the user clicked a push; kept until the gateway has it. */
public class ClickFeedBackMessage extends PushMessage {
	/**
	 * Kept in plain form so the id can be read back without parsing the frame.
	 */
	private final String msgId;

	public ClickFeedBackMessage(String msgId, String aid) {
		super(BinMessage.TYPE_CLICK_FEEDBACK, msgId, aid);
		this.msgId = msgId;
	}

	public String getMsgId() {
		return msgId;
	}
}
