/*
 * Base for parsed server packets: it checks the frame's field count once, then lets subclasses
 * read fields by index as text or as an int.
 */
package com.sina.push.response;

import com.sina.push.exception.PushParseException;
import com.sina.push.socket.BinMessage;

import java.util.Arrays;

/** A packet from the push server: its frame's fields, as many as its type has. */
public class Packet {
	private final int size;
	private final String[] fields;

	protected Packet(BinMessage message, int fieldCount) throws PushParseException {
		size = message.getSize();
		fields = message.getFields();
		// The count must match exactly: extra fields fail just as missing ones do.
		if (fields.length != fieldCount) {
			throw new PushParseException(getClass().getSimpleName() + " needs " + fieldCount + " fields, not " + fields.length);
		}
	}

	public int getSize() {
		return size;
	}

	protected String text(int index) {
		return fields[index];
	}

	protected int number(int index) throws PushParseException {
		try {
			// Text such as "12a" or "" fails here and is rethrown naming the packet class and the
			// field index.
			return Integer.parseInt(fields[index]);
		} catch (NumberFormatException e) {
			throw new PushParseException(getClass().getSimpleName() + " field " + index + " is no number: " + fields[index]);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + Arrays.toString(fields);
	}
}
