package com.sina.push.socket;

import com.sina.push.exception.PushParseException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One frame of the push protocol, the same for every message and packet: a type byte, the body's
 * length (4 bytes, big-endian), then the body: text fields, each its UTF-8 length (2 bytes) and
 * its bytes. Numbers travel as decimal text.
 */
public class BinMessage {
	// client to server
	public static final int TYPE_CONNECT = 1;
	public static final int TYPE_AUTH = 2;
	public static final int TYPE_LOGIN = 3;
	public static final int TYPE_HEARTBEAT = 4;
	public static final int TYPE_PUSH_FEEDBACK = 5;
	public static final int TYPE_ACTION_FEEDBACK = 6;
	public static final int TYPE_CLICK_FEEDBACK = 7;
	// server to client
	public static final int TYPE_CONNECT_REPLY = 101;
	public static final int TYPE_AUTH_REPLY = 102;
	public static final int TYPE_LOGIN_REPLY = 103;
	public static final int TYPE_HEARTBEAT_REPLY = 104;
	public static final int TYPE_PUSH = 105;
	public static final int TYPE_DISCONNECT = 106;
	public static final int TYPE_CLICK_REPLY = 107;
	public static final int TYPE_ACTION = 108;

	private final int type;
	private final byte[] body;

	public BinMessage(int type, byte[] body) {
		this.type = type;
		this.body = body;
	}

	public BinMessage(int type, String... fields) {
		this(type, encode(fields));
	}

	private static byte[] encode(String... fields) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String field : fields) {
			// A null field is sent as an empty one of length 0.
			byte[] bytes = (field == null ? "" : field).getBytes(StandardCharsets.UTF_8);
			// The length goes out as two bytes, high byte first. write keeps only the low 8 bits,
			// so a 300-byte field writes 1 and then 44. A field must stay within 65535 bytes.
			out.write(bytes.length >> 8);
			out.write(bytes.length);
			out.write(bytes, 0, bytes.length);
		}
		return out.toByteArray();
	}

	public int getType() {
		return type;
	}

	/** The frame's size in bytes, header included. */
	public int getSize() {
		// One type byte plus a 4-byte length, so a 10-byte body makes a 15-byte frame.
		return 5 + body.length;
	}

	public String[] getFields() throws PushParseException {
		List<String> fields = new ArrayList<>();
		int at = 0;
		// An empty body gives zero fields, which is what HeartBeatPacket expects.
		while (at < body.length) {
			// Fewer than two bytes left cannot hold a length.
			if (at + 2 > body.length) {
				throw new PushParseException("truncated field length in frame " + type);
			}
			// Masking with 0xff keeps bytes of 0x80 and up positive, so 0x01 0x2C gives 300.
			int length = ((body[at] & 0xff) << 8) | (body[at + 1] & 0xff);
			if (at + 2 + length > body.length) {
				throw new PushParseException("field overruns frame " + type);
			}
			fields.add(new String(body, at + 2, length, StandardCharsets.UTF_8));
			at += 2 + length;
		}
		return fields.toArray(new String[0]);
	}

	public byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(bytes);
			// writeByte keeps only the low 8 bits, so a type must stay within 0 to 255.
			out.writeByte(type);
			out.writeInt(body.length);
			out.write(body);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/** The next frame of the stream; an IOException when it ends or breaks. */
	public static BinMessage read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		// Read as unsigned, so the type falls between 0 and 255.
		int type = data.readUnsignedByte();
		byte[] body = new byte[data.readInt()];
		// Blocks until the whole body arrives, or throws EOFException if the stream ends first.
		data.readFully(body);
		return new BinMessage(type, body);
	}

	@Override
	public String toString() {
		try {
			return "[" + type + " " + Arrays.toString(getFields()) + "]";
		} catch (PushParseException e) {
			return "[" + type + " malformed]";
		}
	}
}
