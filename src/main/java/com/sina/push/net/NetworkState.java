/*
 * Keeps the device's current network kind in a static field, refreshed by update() from Android's
 * connectivity service.
 */
package com.sina.push.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The network the client is on, for its log. */
public class NetworkState {
	public enum NetStatus { UNKNOWN, NONE, WIFI, MOBILE }

	public static NetStatus netStatus = NetStatus.UNKNOWN;

	public static void update(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network, or one not connected, counts as NONE; any connected type other than
		// Wi-Fi counts as MOBILE.
		netStatus = info == null || !info.isConnected() ? NetStatus.NONE
				: info.getType() == ConnectivityManager.TYPE_WIFI ? NetStatus.WIFI : NetStatus.MOBILE;
	}
}
