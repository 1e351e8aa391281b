/*
 * Runs one loop on its own thread: each turn refreshes the network state, calls request() on the
 * current state and, after a non-zero code, waits a second unless that state was the data state.
 * The states move the loop on by calling setState, and share through this object the auth and
 * gateway addresses, the socket, the heartbeat interval and the pending click feedbacks. A
 * heartbeat arms a timer that closes the socket unless dealHeartBeat cancels it first. stop ends
 * the loop and closes the socket.
 */
package com.sina.push.connection;

import com.sina.push.connection.state.AuthState;
import com.sina.push.connection.state.ConnectionState;
import com.sina.push.connection.state.DataState;
import com.sina.push.connection.state.IPushState;
import com.sina.push.connection.state.LoginState;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.net.NetworkState;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.service.SinaPushService;
import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Drives the connection: runs request() of the current state over and over (connect, auth,
 * login, data), and holds what the states share: the servers, the gateway socket, the heartbeat
 * and the click feedbacks the gateway has not had yet. A failed step is tried again after a
 * second; leaving the data state reconnects at once.
 */
public class SocketPushTask implements Runnable {
	/**
	 * 270 s; half of it, 135 s, is how long a heartbeat may go unanswered.
	 */
	public static final long DEFAULT_HEARTBEAT_INTERVAL = 270 * 1000;
	private static final long RETRY_WAIT = 1000;

	private final SinaPushService service;
	private final PreferenceUtil prefUtil;
	private final PushLogMgr logMgr;
	private final PushTaskManager pushTaskManager = new PushTaskManager();
	private final Map<String, ClickFeedBackMessage> clickFeedBacks = new ConcurrentHashMap<>();
	private final IPushState connectionState;
	private final IPushState authState;
	private final IPushState loginState;
	private final IPushState dataState;

	/**
	 * Volatile so that a state set on one thread is seen at once by the loop and by sendHeartBeat.
	 */
	private volatile IPushState state;
	private volatile boolean running = true;
	private volatile SocketManager socketMgr;
	private String authServer;
	private int authPort;
	private String gateway;
	private int gatewayPort;
	private volatile long heartBeatInterval = DEFAULT_HEARTBEAT_INTERVAL;
	private long dataStateAnchor;
	private Timer hbTimeOutTimer;

	public SocketPushTask(SinaPushService service) {
		this.service = service;
		prefUtil = new PreferenceUtil(service.getContext());
		logMgr = new PushLogMgr(service.getContext());
		connectionState = new ConnectionState(this);
		authState = new AuthState(this);
		loginState = new LoginState(this);
		dataState = new DataState(this);
		// Every run begins by connecting.
		state = connectionState;
	}

	@Override
	public void run() {
		while (running) {
			NetworkState.update(service.getContext());
			// Read once, so the log line and the retry check refer to the state that ran, even
			// when request() has moved the loop to another.
			IPushState current = state;
			int code = current.request();
			LogUtil.info("PushTask: " + current.getClass().getSimpleName() + " answered " + code
					+ ", next " + state.getClass().getSimpleName());
			// A return from the data state, failed or not, goes straight round again; only other
			// failed steps wait, and none once stop has been called.
			if (code != 0 && current != dataState && running) {
				try {
					Thread.sleep(RETRY_WAIT);
				} catch (InterruptedException e) {
					// An interrupt during the wait ends the loop as stop would, and the socket is
					// still closed below.
					break;
				}
			}
		}
		// Copied to a local so that setSocketMgr can't swap it between the null check and the
		// close; the same holds in the other methods.
		SocketManager socket = socketMgr;
		if (socket != null) {
			socket.shutDownConnection();
		}
	}

	/** Ends the loop and closes the gateway socket. */
	public void stop() {
		running = false;
		// Cancelled here so that a pending timeout doesn't later close a socket of a new run.
		cancleHBTimeOutTimer();
		SocketManager socket = socketMgr;
		if (socket != null) {
			socket.shutDownConnection();
		}
	}

	/** Called by the heartbeat alarm: in the data state, a heartbeat that must be answered within half the interval. */
	public void sendHeartBeat() {
		final SocketManager socket = socketMgr;
		// Outside the data state no heartbeat is sent and no timeout is armed.
		if (socket == null || state != dataState) {
			return;
		}
		try {
			socket.sendMessageOnly(new BinMessage(BinMessage.TYPE_HEARTBEAT));
			LogUtil.debug("socket->send: heartbeat");
		} catch (IOException e) {
			logMgr.writeIOExLog(e, "HeartBeat");
			// A failed send closes the socket at once instead of waiting for a timeout.
			socket.shutDownConnection();
			return;
		}
		// Locked as cancleHBTimeOutTimer is, so that cancelling the old timer and setting the new
		// one can't interleave with a cancel from another thread.
		synchronized (this) {
			cancleHBTimeOutTimer();
			// A daemon timer, so a pending timeout never keeps the process alive; a cancelled
			// Timer can't be scheduled again, hence a new one each time.
			hbTimeOutTimer = new Timer("sina-push-heartbeat", true);
			hbTimeOutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					LogUtil.error("heartbeat not answered: closing the socket");
					// Closes the socket the heartbeat went out on, not whatever socketMgr holds
					// when the timer fires.
					socket.shutDownConnection();
				}
			}, heartBeatInterval / 2);
		}
	}

	public synchronized void cancleHBTimeOutTimer() {
		if (hbTimeOutTimer != null) {
			hbTimeOutTimer.cancel();
			hbTimeOutTimer = null;
		}
	}

	public void dealHeartBeat(HeartBeatPacket packet) {
		cancleHBTimeOutTimer();
	}

	/** Takes the auth server's credentials and gateway: 0 goes on to the login, else 33 connects again. */
	public int dealAuthResult(AuthPacket packet) {
		// On a non-zero result the stored gsid, uid and gateway are left as they were.
		if (packet.getResult() != 0) {
			setState(connectionState);
			return 33;
		}
		// Stored, and the gateway set, before the state changes, so they are in place when the
		// loop next runs the login state.
		prefUtil.setGsid(packet.getGsid());
		prefUtil.setUid(packet.getUid());
		setGateway(packet.getGateway());
		setGatewayPort(packet.getGatewayPort());
		setState(loginState);
		return 0;
	}

	/** Sends a click feedback, kept until the gateway answers it with result 0. */
	public void sendClickFeedBack(ClickFeedBackMessage message) {
		// Kept first, by message id, so a missing socket or a failed send doesn't lose it; a
		// second feedback with the same id replaces the first.
		clickFeedBacks.put(message.getMsgId(), message);
		SocketManager socket = socketMgr;
		if (socket != null) {
			try {
				socket.sendMessageOnly(message.getBinMessage());
				LogUtil.debug("socket->send: " + message);
			} catch (IOException e) {
				// Only logged; the message stays in the map.
				logMgr.writeIOExLog(e, "ClickFeedBack");
			}
		}
	}

	public Map<String, ClickFeedBackMessage> getClickFeedBackMessageHashMaps() {
		// The live concurrent map itself, so changes through it act on what this task holds.
		return clickFeedBacks;
	}

	public PreferenceUtil getPrefUtil() {
		return prefUtil;
	}

	public PushLogMgr getLogMgr() {
		return logMgr;
	}

	public SinaPushService getSinaPushService() {
		return service;
	}

	public PushTaskManager getPushTaskManager() {
		return pushTaskManager;
	}

	public void setState(IPushState state) {
		this.state = state;
	}

	public IPushState getConnectionState() {
		return connectionState;
	}

	public IPushState getAuthState() {
		return authState;
	}

	public IPushState getLoginState() {
		return loginState;
	}

	public IPushState getDataState() {
		return dataState;
	}

	public String getAuthServer() {
		return authServer;
	}

	public void setAuthServer(String authServer) {
		this.authServer = authServer;
	}

	public int getAuthPort() {
		return authPort;
	}

	public void setAuthPort(int authPort) {
		this.authPort = authPort;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public int getGatewayPort() {
		return gatewayPort;
	}

	public void setGatewayPort(int gatewayPort) {
		this.gatewayPort = gatewayPort;
	}

	public SocketManager getSocketMgr() {
		return socketMgr;
	}

	public void setSocketMgr(SocketManager socketMgr) {
		this.socketMgr = socketMgr;
	}

	public long getHeartBeatActiveInteval() {
		return heartBeatInterval;
	}

	/**
	 * Also sets the timeout, which is half of this, from the next heartbeat on; a timer already
	 * armed keeps its delay.
	 */
	public void setHeartBeatActiveInteval(long interval) {
		heartBeatInterval = interval;
	}

	public void setLastSocketActiveTime(long time) {
	}

	public long getDataStateAnchor() {
		return dataStateAnchor;
	}

	public void setDataStateAnchor(long anchor) {
		dataStateAnchor = anchor;
	}
}
