package com.sina.push.response;

import com.sina.push.exception.PushParseException;
import com.sina.push.socket.BinMessage;

/** The auth server's answer: a result, the credentials it grants (gsid, uid) and the gateway to log in to. */
public class AuthPacket extends Packet {
	private final int result;
	private final String gsid;
	private final String uid;
	private final String gateway;
	private final int gatewayPort;

	public AuthPacket(BinMessage message) throws PushParseException {
		// Five fields in this order. Result and gatewayPort must parse as an int, or the packet is
		// rejected.
		super(message, 5);
		result = number(0);
		// gsid and uid are taken exactly as sent, with no check.
		gsid = text(1);
		uid = text(2);
		gateway = text(3);
		gatewayPort = number(4);
	}

	public int getResult() {
		return result;
	}

	public String getGsid() {
		return gsid;
	}

	public String getUid() {
		return uid;
	}

	public String getGateway() {
		return gateway;
	}

	public int getGatewayPort() {
		return gatewayPort;
	}
}
