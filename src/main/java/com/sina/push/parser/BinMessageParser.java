/*
 * Maps an incoming frame's type to the packet class for it. Each packet's constructor then checks
 * the field count and reads its fields, so a parse can fail here or there, in both cases with
 * PushParseException.
 */
package com.sina.push.parser;

import com.sina.push.exception.PushParseException;
import com.sina.push.response.ActionPacket;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.ClickMsgPacket;
import com.sina.push.response.ConnectPacket;
import com.sina.push.response.DisconnectPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.LoginPacket;
import com.sina.push.response.Packet;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.socket.BinMessage;

/** Reads a frame from the push server as its packet. */
public class BinMessageParser {
	public static Packet parse(BinMessage message) throws PushParseException {
		switch (message.getType()) {
			case BinMessage.TYPE_CONNECT_REPLY:
				return new ConnectPacket(message);
			case BinMessage.TYPE_AUTH_REPLY:
				return new AuthPacket(message);
			case BinMessage.TYPE_LOGIN_REPLY:
				return new LoginPacket(message);
			// A heartbeat reply carries no fields, so any field in its body makes its constructor
			// throw.
			case BinMessage.TYPE_HEARTBEAT_REPLY:
				return new HeartBeatPacket(message);
			case BinMessage.TYPE_PUSH:
				return new PushMsgPacket(message);
			case BinMessage.TYPE_DISCONNECT:
				return new DisconnectPacket(message);
			case BinMessage.TYPE_CLICK_REPLY:
				return new ClickMsgPacket(message);
			case BinMessage.TYPE_ACTION:
				return new ActionPacket(message);
			// Any type not listed lands here, including the client-to-server types 1 to 7.
			default:
				throw new PushParseException("unknown packet type " + message.getType());
		}
	}
}
