package com.evmelin.android.edu.push;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

/*  Xinge Receiver callback service
 *   It works for notifications from sever on/off register & messags
 */
public class XingeMsgRecvService extends XGPushBaseReceiver {
	private final String LOG_TAG = Push.APP_LOG_TAG;
	private String messageService;

	// Callback from register to local app
	@Override
	public void onRegisterResult(Context ctx, int errorCode,
			XGPushRegisterResult message) {
		if (ctx == null || message == null) {
			return;
		}
		String text = "";
		// A zero error code is success. Failures are only logged, so PushService never receives a
		// token for them.
		if (errorCode == 0) {
			text = message.getToken();
			Log.d(LOG_TAG, "onBind(XG PUSH): Success " + text);
			
			// Call callback to progress uid data
			broadcast(ctx, Push.BUNDLE_FROM_PUSH_UID_KEY, text);
		} else {
			text = "onBind(XG PUSH): Fail";
			Log.d(LOG_TAG, text);
		}
	}

	// Receive message data
	//   Expect JSON attachment: {key: values}
	@Override
	public void onTextMessage(Context ctx, XGPushTextMessage message) {
		Log.d(LOG_TAG, "onTextMessage: " + message.toString());

		// get json data and log its content
		String customContent = message.getCustomContent();
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject obj = new JSONObject(customContent);
				if (!obj.isNull("key"))
				{ // for json test string
					String value = obj.getString("key");
					Log.d(LOG_TAG, "get custom value:" + value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		broadcast(ctx, Push.BUNDLE_FROM_PUSH_MSG_KEY, message.getContent());
	}

	private void broadcast(Context ctx, String key, String value){
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		// The engine tag tells PushService which engine to pull a missing payload from and which
		// token to bind.
		bundle.putString(Push.BUNDLE_FROM_PUSH_ENG_KEY, Push.APP_PUSH_ENG_XINGE);

		// Call service to make another broadcast
		Push.notifyService(ctx.getApplicationContext(), bundle);
	}
	
	/**
	 * The base receiver requires these callbacks. Tag, click, show and unregister events are
	 * ignored.
	 */
	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
	}

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult result) {
	}

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult result) {
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
	}

}
