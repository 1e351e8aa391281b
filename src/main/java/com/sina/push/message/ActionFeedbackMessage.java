package com.sina.push.message;

import com.sina.push.socket.BinMessage;

/** Answers a control action: its type, the requested value and the result (0 done, 1 not). */
public class ActionFeedbackMessage extends PushMessage {
	public ActionFeedbackMessage(int type, int value, int result) {
		// The fields go out in this order: type, value, result, each as decimal text.
		super(BinMessage.TYPE_ACTION_FEEDBACK, type, value, result);
	}
}
