package com.sina.push.service;

import android.content.Context;

import com.sina.push.connection.SocketPushTask;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.service.message.ControlInfoServiceMsg;

/**
 * The push client as the app that uses the library runs it: start() runs the connection on a
 * thread of its own, and the pushes and control infos it gets go to the app's Client.
 */
public class SinaPushService {
	/** What the app that uses the library is handed. */
	public interface Client {
		void onPush(PushMsgPacket push);

		void onControlInfo(ControlInfoServiceMsg info);
	}

	public static final int ALARM_HEARTBEAT = 2;

	private final Context context;
	private final Client client;
	private final PushAlarmManager alarmManager;
	private SocketPushTask task;

	public SinaPushService(Context context, Client client) {
		// The application context outlives any activity, so the receivers and alarms do not hold
		// one.
		this.context = context.getApplicationContext();
		this.client = client;
		alarmManager = new PushAlarmManager(this.context, this);
	}

	public Context getContext() {
		return context;
	}

	public PushAlarmManager getPushAlarmManager() {
		return alarmManager;
	}

	public void onPush(PushMsgPacket push) {
		client.onPush(push);
	}

	public void insertMessage(ControlInfoServiceMsg info) {
		client.onControlInfo(info);
	}

	public synchronized SocketPushTask start() {
		// A second start() returns the running task instead of opening another connection.
		if (task == null) {
			task = new SocketPushTask(this);
			new Thread(task, "sina-push").start();
		}
		return task;
	}

	public synchronized void stop() {
		if (task != null) {
			task.stop();
			task = null;
		}
	}

	void onAlarm(int id) {
		// Read once into a local, because stop() on another thread may set task to null between
		// the check and the call.
		SocketPushTask current = task;
		if (id == ALARM_HEARTBEAT && current != null) {
			current.sendHeartBeat();
		}
	}
}
