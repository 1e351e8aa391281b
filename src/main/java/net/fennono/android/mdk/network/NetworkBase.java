/*
 * Reports whether the device has a connected network of selected kinds, given as a bitmask of
 * CONNECT_WIFI (1), CONNECT_MOBI (2) and CONNECT_ETHERNET (4); the no-argument form passes all
 * three (7).
 */
package net.fennono.android.mdk.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.fennono.android.mdk.MDKHtml;

public class NetworkBase extends MDKHtml {
    /**
     * Each constant is a separate bit, so they combine with |; for example,
     * CONNECT_WIFI|CONNECT_ETHERNET is 5.
     */
    public static int CONNECT_WIFI=1, CONNECT_MOBI=2, CONNECT_ETHERNET=4;

    public NetworkBase(Activity activity) {
        super(activity);
    }

    public boolean isNetworkAvailable() {
       return isNetworkAvailable(CONNECT_MOBI|CONNECT_WIFI|CONNECT_ETHERNET);
    }

    /**
     * Scans every network from getAllNetworkInfo and stops at the first one that is CONNECTED and
     * whose type has its bit set in the mask. With mask 2, a connected Wi-Fi alone gives false. A
     * mask of 0, other network types, or a missing connectivity service give false.
     */
    public boolean isNetworkAvailable(int connecttion) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean results = false;
        if(connectivityManager !=null) {
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            if (networkInfos != null) {
                for (int i = 0; i < networkInfos.length; i++) {
                    if(networkInfos[i].getState() == NetworkInfo.State.CONNECTED
                        && (
                            (networkInfos[i].getType() == ConnectivityManager.TYPE_WIFI
                            && (CONNECT_WIFI & connecttion) == CONNECT_WIFI
                            ) ||
                            (networkInfos[i].getType() == ConnectivityManager.TYPE_MOBILE
                                    && (CONNECT_MOBI & connecttion) == CONNECT_MOBI
                            ) ||
                            (networkInfos[i].getType() == ConnectivityManager.TYPE_ETHERNET
                                    && (CONNECT_ETHERNET & connecttion) == CONNECT_ETHERNET
                            )
                        )
                        ) {
                        results = true;
                        break;
                    }
                }
            }
        }
        return results;
    }
}
