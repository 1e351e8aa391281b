package com.sina.push.service.message;

import com.sina.push.model.ControlInfo;

/** A control info for the app with the given app id. */
public class ControlInfoServiceMsg {
	/**
	 * Held as text, the same form PreferenceUtil.getAppid returns, which is "0" when unset.
	 */
	private String appId;
	private ControlInfo controlInfo;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public ControlInfo getControlInfo() {
		return controlInfo;
	}

	public void setControlInfo(ControlInfo controlInfo) {
		this.controlInfo = controlInfo;
	}
}
