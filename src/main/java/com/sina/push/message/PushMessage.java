package com.sina.push.message;

import com.sina.push.socket.BinMessage;

/** A message to the push server, framed as it is sent. */
public abstract class PushMessage {
	private final BinMessage message;

	protected PushMessage(int type, Object... fields) {
		String[] text = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			// String.valueOf turns null into "null" and an int into decimal text, so 42 becomes
			// "42". BinMessage's empty-for-null rule never applies here.
			text[i] = String.valueOf(fields[i]);
		}
		message = new BinMessage(type, text);
	}

	public BinMessage getBinMessage() {
		return message;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + message;
	}
}
