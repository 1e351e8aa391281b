package com.sina.push.model;

/** A control action the client hands to the app: its type (above 100) and value. */
public class ControlInfo {
	/**
	 * A plain holder: the setters take any value and check no range.
	 */
	private int type;
	private int value;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
