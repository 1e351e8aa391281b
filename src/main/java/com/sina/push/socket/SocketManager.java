package com.sina.push.socket;

import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** A socket to a push server carrying BinMessage frames. */
public class SocketManager {
	private static final int CONNECT_TIMEOUT = 10000;

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;

	/** Opens the socket, or throws IOException (UnknownHostException for a name that does not resolve). */
	public SocketManager(String host, int port, SinaPushService service) throws IOException {
		socket = new Socket();
		try {
			// The 10 s limit covers only connecting. No read timeout is set, so reads wait until a
			// frame or an error arrives.
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
		} catch (IOException e) {
			// Closing here means a failed attempt does not keep its socket open.
			socket.close();
			throw e;
		}
		in = socket.getInputStream();
		out = socket.getOutputStream();
		LogUtil.debug("socket open to " + host + ":" + port + " for " + service);
	}

	/**
	 * Synchronized so that a heartbeat sent from another thread cannot interleave its bytes with
	 * another frame.
	 */
	public synchronized void sendMessageOnly(BinMessage message) throws IOException {
		out.write(message.toBytes());
		out.flush();
	}

	/**
	 * The reply taken is simply the next frame on the stream, whatever its type.
	 */
	public BinMessage sendMessageWithResponse(BinMessage message) throws IOException {
		sendMessageOnly(message);
		return readBinMessage();
	}

	public BinMessage readBinMessage() throws IOException {
		return BinMessage.read(in);
	}

	/** Closes the socket; a second call does nothing. */
	public void shutDownConnection() {
		try {
			socket.close();
		} catch (IOException e) {
			LogUtil.error("socket close: " + e.getMessage());
		}
	}
}
