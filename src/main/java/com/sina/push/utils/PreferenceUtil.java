package com.sina.push.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The client's identity and settings, kept across starts: set by the app that uses the library
 * (aid, app id, gateway id, the connect server), and by the auth server (gsid, uid); gdid and
 * client ua keep their defaults.
 */
public class PreferenceUtil {
	private final SharedPreferences prefs;

	public PreferenceUtil(Context context) {
		prefs = context.getSharedPreferences("sina_push", Context.MODE_PRIVATE);
	}

	private void put(String key, String value) {
		// apply() writes in the background. Reads see the change at once, but the write may be
		// lost if the process dies first.
		prefs.edit().putString(key, value).apply();
	}

	public String getAid() {
		return prefs.getString("aid", "");
	}

	public void setAid(String aid) {
		put("aid", aid);
	}

	public String getGdid() {
		return prefs.getString("gdid", "");
	}

	public String getClient_ua() {
		return prefs.getString("client_ua", "Android");
	}

	/** The app id, a number as text. */
	public String getAppid() {
		// Defaults to "0" so the value still parses as an int when it is unset.
		return prefs.getString("appid", "0");
	}

	public void setAppid(String appid) {
		put("appid", appid);
	}

	public String getGateWay_ID() {
		return prefs.getString("gateway_id", "");
	}

	public void setGateWay_ID(String id) {
		put("gateway_id", id);
	}

	public String getGsid() {
		return prefs.getString("gsid", "");
	}

	public void setGsid(String gsid) {
		put("gsid", gsid);
	}

	public String getUid() {
		return prefs.getString("uid", "");
	}

	public void setUid(String uid) {
		put("uid", uid);
	}

	public int getCommandLoggableFlag() {
		return prefs.getInt("command_loggable", 0);
	}

	public void setCommandLoggableFlag(int flag) {
		// commit() writes synchronously, unlike the string setters.
		prefs.edit().putInt("command_loggable", flag).commit();
	}

	/** The connect server's address: the one set here, else the given default. */
	public String getConnectServer(String defaultAddress) {
		// An empty address that was stored wins over the default, since only a missing key falls
		// back to it.
		return prefs.getString("connect_server", defaultAddress);
	}

	public void setConnectServer(String address) {
		put("connect_server", address);
	}
}
