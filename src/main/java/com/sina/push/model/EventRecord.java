package com.sina.push.model;

/** A connection event for the log: its code name, how long it took (ms) and the bytes up and down. */
public class EventRecord {
	private String name;
	/**
	 * How many milliseconds the event took, not when it happened.
	 */
	private long time;
	/**
	 * Bytes sent, while downdata holds the bytes received.
	 */
	private long updata;
	private long downdata;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getUpdata() {
		return updata;
	}

	public void setUpdata(long updata) {
		this.updata = updata;
	}

	public long getDowndata() {
		return downdata;
	}

	public void setDowndata(long downdata) {
		this.downdata = downdata;
	}
}
