package com.sina.push.message;

import com.sina.push.socket.BinMessage;

/** Acknowledges a push that asked for feedback. */
public class PushFeedBackMessage extends PushMessage {
	public PushFeedBackMessage(String msgId, String aid) {
		// This has the same two fields as a click feedback and differs only in type.
		super(BinMessage.TYPE_PUSH_FEEDBACK, msgId, aid);
	}
}
