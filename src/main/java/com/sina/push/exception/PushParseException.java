package com.sina.push.exception;

/** A message from the push server that does not follow the framing or its packet's fields. */
public class PushParseException extends Exception {
	/**
	 * Thrown for bad framing, a wrong field count or a field that is not a number.
	 */
	public PushParseException(String message) {
		super(message);
	}
}
