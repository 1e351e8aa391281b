/*
 * Schedules repeating wake-up alarms on elapsed realtime and routes each firing to
 * SinaPushService.onAlarm with the alarm's id. Each id gets its own broadcast action and a
 * receiver registered at runtime; the SparseArray keeps those receivers so that cancelling can
 * unregister them.
 */
package com.sina.push.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;

/** Repeating alarms on Android's AlarmManager; each one, when it goes off, is handed to the service. */
public class PushAlarmManager {
	private final Context context;
	private final SinaPushService service;
	private final AlarmManager alarms;
	private final SparseArray<BroadcastReceiver> receivers = new SparseArray<>();

	public PushAlarmManager(Context context, SinaPushService service) {
		this.context = context;
		this.service = service;
		alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * The id is both the request code and part of the action, so PendingIntents for different ids
	 * stay distinct, while FLAG_UPDATE_CURRENT reuses the one for the same id.
	 */
	private PendingIntent intent(int id) {
		return PendingIntent.getBroadcast(context, id, new Intent(action(id)).setPackage(context.getPackageName()),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private String action(int id) {
		return context.getPackageName() + ".SINA_PUSH_ALARM_" + id;
	}

	/** Alarm id goes off at triggerAt (elapsed realtime), then every interval ms. */
	public synchronized void registerAlarm(final int id, long interval, long triggerAt) {
		// Cancelling first means registering an id twice leaves one alarm and one receiver, not
		// two.
		cancleAlarm(id);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				service.onAlarm(id);
			}
		};
		receivers.put(id, receiver);
		context.registerReceiver(receiver, new IntentFilter(action(id)));
		alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, interval, intent(id));
	}

	public synchronized void cancleAlarm(int id) {
		alarms.cancel(intent(id));
		if (receivers.get(id) != null) {
			context.unregisterReceiver(receivers.get(id));
			receivers.remove(id);
		}
	}
}
