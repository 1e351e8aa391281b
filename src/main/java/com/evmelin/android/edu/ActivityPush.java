/*
 * Keeps push messages made up by calling Push.makeup on every refresh and, once lanuchPolling
 * starts it, on a repeating timer that cleanUp cancels. It also adds push settings to the string
 * command dispatch of pcall; these are read from and written to appConfig, and unknown commands go
 * to the parent class.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.evmelin.android.edu.push.Push;

public class ActivityPush extends ActivityEntire {
	/*
	 * The delay before the first make up of messages.
	 */
	public static final int POLLING_MAKEUP_MESSAGE_INIT = 1000;
	/*
	 * The default interval to polling and makeup messages if necessary.
	 */
	public static final int POLLING_MAKEUP_MESSAGE_DEFAULT = 60000;

	private Handler makeupMsgHandler;
	private Runnable makeupMsgRunnable;

	public ActivityPush(Activity activity) {
		super(activity);
	}

	@Override
	public void setup() {
		super.setup();
	}

	@Override
	public void refresh() {
		super.refresh();
		makeup();
	}

	/**
	 * Starts polling only once. The handler is bound to the calling thread's looper. The first
	 * makeup runs after POLLING_MAKEUP_MESSAGE_INIT ms (1000), and each run then reposts itself
	 * every getPoolingInverval() ms, which is 60000 by default.
	 */
	public void lanuchPolling() {
		if (makeupMsgHandler == null) {
			makeupMsgHandler = new Handler();
			makeupMsgRunnable = new Runnable() {
				@Override
				public void run() {
					makeup();
					makeupMsgHandler.postDelayed(this, getPoolingInverval());
				}
			};
			makeupMsgHandler.postDelayed(makeupMsgRunnable,
					POLLING_MAKEUP_MESSAGE_INIT);
		}
	}

	private void makeup() {
		Push.makeup(context);
	}

	@Override
	public void cleanUp() {
		super.cleanUp();
		// Removing the pending runnable stops the self-reposting loop. Both fields are still null
		// if lanuchPolling never ran, so the check avoids touching them.
		if (makeupMsgHandler != null && makeupMsgRunnable != null) {
			makeupMsgHandler.removeCallbacks(makeupMsgRunnable);
		}
	}

	@Override
	protected String pcall(String method, String... args) {
		String result = "";
		boolean isValid = true;
		// Lowercasing makes command names case-insensitive. Set commands need at least one
		// argument. A command not matched here, or one short of arguments, goes to the parent's
		// pcall instead of being logged through pcallDebug.
		method = method.toLowerCase();

		if(!TextUtils.isEmpty(method)) {
			if (method.equals("setforeservice") && args.length >= 1) {
				Push.setForeService(appConfig, context, args[0]);
			}
			else if (method.equals("getforeservice")) {
				result = Push.getForeService(appConfig);
			}
			else if (method.equals("setpushtag") && args.length >= 1) {
				Push.setPushTag(appConfig, args[0]);
			}
			else if (method.equals("setdummyservice") && args.length >= 1) {
				Push.setDummyService(appConfig, args[0]);
			}
			else if (method.equals("getdummyservice")) {
				result = Push.getDummyService(appConfig);
			}
			else{
				isValid = false;
			}
		}
		
		if (isValid) {
			super.pcallDebug(method, result, args);
		} else {
			result = super.pcall(method, args);
		}

		return result;
	}

	public int getPoolingInverval() {
		return POLLING_MAKEUP_MESSAGE_DEFAULT;
	}

	public static void main(String[] args) {
	}
}
