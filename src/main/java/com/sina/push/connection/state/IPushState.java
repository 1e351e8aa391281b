package com.sina.push.connection.state;

/** One state of the push connection: request() does its step and answers a code (0 for success). */
public interface IPushState {
	/**
	 * Any code other than 0 means the step did not succeed.
	 */
	int request();
}
