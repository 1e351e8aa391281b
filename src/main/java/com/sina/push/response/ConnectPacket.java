package com.sina.push.response;

import com.sina.push.exception.PushParseException;
import com.sina.push.socket.BinMessage;

/** The connect server's answer: a result, and the server to go on to (auth when needAuth is 1, else the gateway). */
public class ConnectPacket extends Packet {
	private final int result;
	private final int needAuth;
	private final String serverIp;
	private final int serverPort;

	public ConnectPacket(BinMessage message) throws PushParseException {
		// Four fields, where result, needAuth and serverPort must be decimal ints. serverIp is
		// kept as text without any check.
		super(message, 4);
		result = number(0);
		needAuth = number(1);
		serverIp = text(2);
		serverPort = number(3);
	}

	public int getResult() {
		return result;
	}

	public int getNeedAuth() {
		return needAuth;
	}

	public String getServerIp() {
		return serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}
}
