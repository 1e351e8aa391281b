/*
 * Stores the portal, name and page extras of an incoming broadcast through ConfigBase. It then
 * rebroadcasts the same extras, plus "receipt" set to the app name, with action
 * "com.evmelin.android.ipilot.receipt".
 */
package com.evmelin.android.edu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PilotReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        // A broadcast without extras is ignored and no receipt is sent. Missing keys reach the
        // setters as null.
        if (bundle != null) {
            ConfigBase cnf = new ConfigBase(context);
            cnf.setPilotPortal(bundle.getString("portal"));
            cnf.setPilotName(bundle.getString("name"));
            cnf.setPagePath(bundle.getString("page"));
            if (!"".equals(bundle.getString("name"))) {
            }
            bundle.putString("receipt", context.getString(R.string.app_name));

            Intent receipt = new Intent("com.evmelin.android.ipilot.receipt");
            receipt.putExtras(bundle);
            context.sendBroadcast(receipt);
        }
    }
}
