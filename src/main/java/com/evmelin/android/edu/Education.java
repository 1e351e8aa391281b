/*
 * Connects a web-page shell to native Android features: it tracks the login session, drives the
 * header widgets, the bottom menu and its badges, and answers page-script calls with data about
 * contacts, groups and messages. setupWebView registers the authentication object and this object
 * with the web view under "ESMS3Auth" and "ESMS3Edu". Page scripts reach most features through
 * pcall, which dispatches on the lowercased function name and the argument count, and hands
 * unknown names to the superclass. The session status is read from the launch bundle in setup and
 * changed by logonCallback and logout; it gates every data query, and an unauthenticated session
 * gets "[]" or "". UI changes are posted with runOnUiThread, while uploads and session checks run
 * on new threads and report back through Helper.emitAppEvent.
 */
package com.evmelin.android.edu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.evmelin.android.edu.auth.Authentication;
import com.evmelin.android.edu.data.Attachment;
import com.evmelin.android.edu.data.Contact;
import com.evmelin.android.edu.data.Group;
import com.evmelin.android.edu.data.Message;
import com.evmelin.android.edu.data.Voice;
import com.evmelin.android.edu.push.Push;
import com.evmelin.android.edu.widget.ButtonTicker;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennono.android.utils.MagicUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences the lint warning for toLowerCase/toUpperCase calls that pass no Locale, as pcall,
 * startUp and upload do.
 */
@SuppressLint("DefaultLocale")
public class Education extends ActivityPush {
	/**
	 * Request code for ChatActivity; onActivityResult matches it to clear the chat-window flag.
	 */
	public static final int ACTIVITY_FOR_RESULT_OPENCHAT = 5;
	/**
	 * Channel ids used by openChannel (page keys) and clickChannel (menu radio buttons).
	 */
	public static final int CHANNEL_MESSAGE = 100;
	public static final int CHANNEL_CONTACT = 200;
	public static final int CHANNEL_SETTING = 300;
	public static final int CHANNEL_LOGON = 400;
	public static final int CHANNEL_FUNCTION = 500;
	public static final int CHANNEL_2ND_CHAT = 1000;
	public static final int CHANNEL_2ND_HTML = 2000;

	/**
	 * Polling intervals in milliseconds: 1000 is one second, 60000 is one minute, 10000 is ten
	 * seconds; getPoolingInverval chooses between the chatting and general values.
	 */
	public static final int POLLING_MAKEUP_MESSAGE_OPENING = 1 * 1000;
	public static final int POLLING_MAKEUP_MESSAGE_GENERAL = 1 * 60 * 1000;
	public static final int POLLING_MAKEUP_MESSAGE_CHATING = 10 * 1000;
	private RadioGroup menuRadioGroup;
	private LinearLayout menuLayout;

	/**
	 * Holds the last name given to setOptionBtn, read back by getOptionBtnName.
	 */
	private String openOptionButtonName = "";

	/**
	 * Pairs a menu radio button with two drawable resource ids; markBadge shows the normal one for
	 * a zero count and the badged one otherwise.
	 */
	class Badge {
		RadioButton button;
		int normal;
		int badged;

		public Badge(RadioButton button, int normal, int badged) {
			this.button = button;
			this.normal = normal;
			this.badged = badged;
		}

		public RadioButton getView() {
			return button;
		}

		public int getNormal() {
			return normal;
		}

		public int getBadged() {
			return badged;
		}
	}

	/**
	 * Starts as "msg", so a first switch to the message page emits no switchPage event.
	 */
	private String currentPage = "msg";
	/**
	 * True from openChat until the chat activity's result arrives; it decides the polling
	 * interval.
	 */
	private boolean isChatWinOpen = false;
	private boolean mayCreateGroup = false;

	/**
	 * Read by startUp only when no homepage is given: true always shows the home page.
	 */
	private boolean toShowWelcome = true;
	/**
	 * Set inside the UI-thread runnables of showHome and showMain, so it changes only after those
	 * runnables run.
	 */
	private boolean showingHome = true;
	/**
	 * Last channel passed to openChannel; showMain checks it again in the menu.
	 */
	private int redirectChannel = CHANNEL_FUNCTION;
	/**
	 * One-shot value: getRedirection returns it and resets it to "".
	 */
	private String redirection = "";

	/**
	 * Last title from setTitle; getTitle hides it while the web view is paused.
	 */
	private String headerTitle = "";

	private Button homeButton;
	private RelativeLayout headerBanner;
	private TextView headerText;
	private TextSwitcher headerTextSwitcher;
	private Button exitButton;
	private Button openOptionButton;
	/**
	 * Its canClick() must return true before a tap on the option button opens a window.
	 */
	private ButtonTicker openOptionButtonTicker;

	private Contact dataContact;
	private Group dataGroup;
	private Voice voicePlayer;
	private Authentication authen;
	private Config appConfig;
	private Message dataMessage;

	/**
	 * Starts unauthenticated; setup may replace it from the bundle, and logonCallback, logout and
	 * getSessionStatus change it later.
	 */
	private int sessionStatus = Authentication.AUTH_STATUS_UNAUTH;

	private String notifyType;

	/**
	 * Keyed by the type string given to registerBadge; a second registration for the same type
	 * replaces the first.
	 */
	private HashMap<String, Badge> badges = new HashMap<String, Badge>();

	/**
	 * Config is stored and passed to setConfig before setup() runs, and the header views are
	 * looked up after it. Any view may be missing from the layout, so each listener is attached
	 * only to a view that was found. The data helpers are created last; the overridden setup()
	 * only reads the bundle, so it does not need them.
	 */
	public Education(Activity activity) {
		super(activity);
		appConfig = Config.getInstance(context);
		setConfig(appConfig);
		voicePlayer = new Voice(context);
		setup();
		homeButton = (Button) this.activity.findViewById(R.id.header_home);
		if (homeButton != null) {
			homeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showHome();
				}
			});
		}
		headerBanner = (RelativeLayout) this.activity.findViewById(R.id.layout_header);
		headerText = (TextView) this.activity.findViewById(R.id.headerText);

		headerTextSwitcher = (TextSwitcher) this.activity.findViewById(R.id.headerSwitcher);

		exitButton = (Button) this.activity.findViewById(R.id.header_exit);

		openOptionButton = (Button) this.activity.findViewById(R.id.header_optionBtn);

		openOptionButtonTicker = new ButtonTicker(openOptionButton);

		if (openOptionButton != null) {

			openOptionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the inherited options and parameter set by setOptionBtn; an empty
					// options value makes the tap do nothing.
					if (!TextUtils.isEmpty(options) && openOptionButtonTicker.canClick()) {
						openWin(options, parameter);
					}
				}
			});
		}

		dataContact = new Contact(context);
		authen = Authentication.getInstance(context);

		dataMessage = Message.getInstance(context);
		dataGroup = Group.getInstance(context);
	}

	/**
	 * Simulates a tap on the UI thread, so whatever click listener the exit button has runs as if
	 * the user pressed it.
	 */
	public void clickExitBtn() {
		if (exitButton != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d(Config.APP_LOG_TAG, "Eudcation:clickExitBtn()");
					exitButton.performClick();
				}
			});

		}
	}

	/**
	 * Goes through the same listener as a real tap, so the empty-options and ticker checks still
	 * apply.
	 */
	public void clickOptionBtn() {
		if (openOptionButton != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d(Config.APP_LOG_TAG, "Eudcation:clickOptionBtn()");
					openOptionButton.performClick();
				}
			});
		}
	}

	/**
	 * An unauthenticated session always goes to CHANNEL_LOGON, and that channel is what gets
	 * recorded. For example, openChannel(CHANNEL_CONTACT) before login stores 400 and switches to
	 * "logon". CHANNEL_LOGON and any id not listed, such as the 2ND channels, also fall to
	 * "logon".
	 */
	public void openChannel(int channel) {

		if (sessionStatus == Authentication.AUTH_STATUS_UNAUTH) {
			channel = CHANNEL_LOGON;
		}

		setRedirectChannel(channel);

		switch (channel) {
		case CHANNEL_MESSAGE:
			switchPage("msg");
			break;
		case CHANNEL_CONTACT:
			switchPage("contact");
			break;
		case CHANNEL_SETTING:
			switchPage("setting");
			break;
		case CHANNEL_FUNCTION:
			switchPage("func");
			break;
		default:
			switchPage("logon");
			break;
		}
	}

	@Override
	public int getPoolingInverval() {
		int pooling = isChatWinOpen ? POLLING_MAKEUP_MESSAGE_CHATING : POLLING_MAKEUP_MESSAGE_GENERAL;
		return pooling;
	}

	/**
	 * Returns the strings "TRUE"/"FALSE" rather than a boolean so pcall can return it to page
	 * scripts.
	 */
	public String isChatWinOpen() {
		return isChatWinOpen ? "TRUE" : "FALSE";
	}

	/**
	 * Before login every channel maps to the setting button, and so do CHANNEL_LOGON and any
	 * unknown id, through the default case. clearCheck runs first because RadioGroup.check ignores
	 * an id that is already checked, so a repeated click would otherwise fire no change listener.
	 */
	public void clickChannel(int channel) {
		if (menuRadioGroup != null) {

			// 如果未登入就將頻道轉到登陸頁
			final int authedMenuId = (sessionStatus == Authentication.AUTH_STATUS_UNAUTH) //
			? CHANNEL_SETTING //
					: channel;

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					menuRadioGroup.clearCheck();
					switch (authedMenuId) {
					case CHANNEL_MESSAGE:
						menuRadioGroup.check(R.id.menuMessage);
						break;
					case CHANNEL_CONTACT:
						menuRadioGroup.check(R.id.menuContact);
						break;
					case CHANNEL_SETTING:
						menuRadioGroup.check(R.id.menuSetting);
						break;
					case CHANNEL_FUNCTION:
						menuRadioGroup.check(R.id.menuFunction);
						break;
					default:
						menuRadioGroup.check(R.id.menuSetting);
						break;
					}
				}
			});
		}
	}

	/**
	 * Emits the switchPage event only on a real change; repeating the current page does nothing.
	 */
	private void switchPage(String page) {

		if (!page.equals(currentPage)) {
			currentPage = page;

			Helper.emitAppEvent(context, "switchPage", page);

		}
	}

	@Override
	public void setup() {
		super.setup();

		Bundle bundle = getBundle();

		if (bundle != null) {
			if (bundle.containsKey(Authentication.BUNDLE_AUTH_STATUS_KEY)) {
				sessionStatus = bundle.getInt(Authentication.BUNDLE_AUTH_STATUS_KEY, Authentication.AUTH_STATUS_UNAUTH);
			}
			if (bundle.containsKey("NOTIFY_TYPE")) {
				notifyType = bundle.getString("NOTIFY_TYPE", "");
			}
		}
	}

	@Override
	public Bundle openWinPrepareBundle(Bundle bundle) {
		bundle.putInt(Authentication.BUNDLE_AUTH_STATUS_KEY, sessionStatus);
		return bundle;
	}

	/**
	 * Until this is called, clickChannel and the menu steps in showMain and showHome do nothing.
	 */
	public void setupMenu(RadioGroup menuRadioGroup, LinearLayout menuLayout) {
		this.menuRadioGroup = menuRadioGroup;
		this.menuLayout = menuLayout;
	}

	@Override
	public void setupCookie(CookieManager cookieManager) {
		super.setupCookie(cookieManager);
		initCookie();
	}

	@Override
	public void setPortalUrl(String portalUrl) {
		super.setPortalUrl(portalUrl);
		if (TextUtils.isEmpty(portalUrl)) {
			initCookie();
		}
	}

	public void renewPortal() {
		initCookie();
	}

	/**
	 * Builds one map and writes each entry as a cookie. It starts from a clone of the auth HTTP
	 * parameters, so adding keys leaves the auth object's map unchanged, then adds name and token.
	 * Next come the pairs from CONF_SETTINGS_COOKIES, which can override those keys. The password
	 * cookie is always forced to empty last.
	 */
	public void initCookie() {

		HashMap<String, String> map = (HashMap<String, String>) authen.getHttpParam().clone();

		map.put("name", authen.getName());
		map.put("token", authen.getToken());

		try {
			String dcookie = appConfig.getValue("CONF_SETTINGS_COOKIES", "");
			if (!TextUtils.isEmpty(dcookie)) {
				// Example: "theme=dark%20blue; Path=/" yields theme="dark blue", and Path is
				// skipped by the case-insensitive check. A piece with more than one "=" splits
				// into three parts and is dropped.
				String[] coookies = dcookie.split(";");
				for (String cookie : coookies) {
					try {
						String[] pair = cookie.split("=");
						if (pair.length == 2) {
							pair[0] = pair[0].trim();
							pair[1] = pair[1].trim();

							if ((!pair[0].equalsIgnoreCase("path") && !pair[0].equalsIgnoreCase("expires"))) {
								map.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
							}
						}
					}
					catch (Exception e) {
					}
				}
			}
		}
		catch (Exception e) {
		}

		map.put("pwd", "");

		for (String key : map.keySet()) {
			setCookie(key, map.get(key));
		}
	}

	@Override
	public void refresh() {
		super.refresh();
		updateContact();
		updateGroup();
	}

	public void setToShowWelcome(boolean value) {
		this.toShowWelcome = value;
	}

	public boolean getShowingHome() {
		return showingHome;
	}

	public void setRedirectChannel(int value) {
		this.redirectChannel = value;
	}

	public int getRedirectChannel() {
		return this.redirectChannel;
	}

	public void setRedirection(String value) {
		this.redirection = value;
	}

	public String getRedirection() {
		String value = this.redirection;
		this.redirection = "";
		return value;
	}

	public void startUp(String homepage) {

		if (TextUtils.isEmpty(homepage) && TextUtils.isEmpty(this.homepage)) {
			if (toShowWelcome) {
				showHome();
			}
			else {

				String indexpage = appConfig.getValue("CONF_SETTINGS_INDEXPAGE", "index.html");
				String homePage = appConfig.getValue("CONF_SETTINGS_HOMEPAGE", "homepage.html");

				if (indexpage.equals(homePage)) {
					showHome();
				}
				else {
					showMain();
				}
			}
		}
		else {

			homepage = TextUtils.isEmpty(homepage) ? this.homepage : homepage;

			String lower = homepage.toLowerCase();
			// A case-insensitive prefix test; "https" also passes because it starts with "http".
			if (lower.indexOf("http") != 0 && lower.indexOf("file") != 0) {
				String pagePath = appConfig.getPagePath();
				if (homepage.indexOf("/") == 0) {
					String[] arrPagePath = pagePath.split("//");
					if (arrPagePath.length > 1) {
						String[] arrSl = arrPagePath[1].split("/");
						if (arrSl.length > 0) {
							pagePath = arrPagePath[0] + "//" + arrSl[0];
						}
					}
				}

				homepage = pagePath + homepage + ".html";
			}
			super.loadUrl(homepage);
		}

	}

	public boolean isShowingHome() {
		return showingHome;
	}

	/**
	 * Shows the home button and the menu, loads the configured index page through the portal, then
	 * checks the saved redirect channel again. clickChannel posts a second runnable, so the menu
	 * check runs after this one ends.
	 */
	public void showMain() {

		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				showingHome = false;

				if (homeButton != null) homeButton.setVisibility(View.VISIBLE);

				String indexpage = appConfig.getValue("CONF_SETTINGS_INDEXPAGE", "index.html");

				String urlAddr = appConfig.getPortalURL(appConfig.getPagePath() + indexpage);

				loadUrl(urlAddr);

				if (menuLayout != null) {
					menuLayout.setVisibility(View.VISIBLE);
					clickChannel(getRedirectChannel());
				}
			}
		});

	}

	/**
	 * An empty or "/" page path falls back to the cached main site plus "appportal/". The home
	 * button becomes INVISIBLE, which keeps its space in the header, while the menu becomes GONE
	 * and gives up its space.
	 */
	public void showHome() {

		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				showingHome = true;

				if (homeButton != null) homeButton.setVisibility(View.INVISIBLE);

				String pagePath = appConfig.getPagePath();

				Log.d(Config.APP_LOG_TAG, "Eudcation:showHome() pagePath=" + pagePath);

				final String urlAddr;

				if ((TextUtils.isEmpty(pagePath) || pagePath.equals("/"))) {
					urlAddr = appConfig.getMainSiteCache() + "appportal/";
				}
				else {
					String homepage = appConfig.getValue("CONF_SETTINGS_HOMEPAGE", "homepage.html");
					urlAddr = appConfig.getPortalURL(pagePath + homepage);
				}

				loadUrl(urlAddr);

				Log.d(Config.APP_LOG_TAG, "Eudcation:showHome() " + urlAddr);

				if (menuLayout != null) {
					menuLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void cleanUp() {
		Log.d(Config.APP_LOG_TAG, "Eudcation:cleanUp()");
		super.cleanUp();
		if (voicePlayer != null) {
			voicePlayer.play(null);

		}
	}

	@Override
	public void setupWebView(WebView webView) {
		super.setupWebView(webView);
		super.addJavascriptInterface(authen, "ESMS3Auth");
		super.addJavascriptInterface(this, "ESMS3Edu");
	}

	/**
	 * An empty username falls back to the stored name. The JSON is parsed into the auth object
	 * first, and the token is then read from the same text. With no token the session becomes
	 * unauthenticated and a failure toast is shown. Otherwise it starts a background verification,
	 * sets the cookies, registers push and marks the session authenticated. It then refreshes
	 * contacts and groups and notifies the setting page.
	 */
	public void logonCallback(String username, String jsonString) {

		String name = authen.getName();
		username = username.equals("") ? name : username;

		authen.parseJSON(username, jsonString);
		String token = Helper.getJSONString(jsonString, "token");

		if (TextUtils.isEmpty(token)) {
			sessionStatus = Authentication.AUTH_STATUS_UNAUTH;
			magicActivity.toast(activity.getString(R.string.msg_logon_fail), true);
		}
		else {
			// refreshSession only reports through an event; it does not change sessionStatus,
			// which is set two steps below.
			refreshSession();
			setCookie("token", token);
			setCookie("name", username);

			Push.register(context, username);
			sessionStatus = Authentication.AUTH_STATUS_AUTHED;
			refresh();

			Helper.emitAppEvent(context, "updateInfo", "setting");
		}

	}

	/**
	 * The status is set first so data getters return "[]" from here on. Push unregistration reads
	 * the name before authen.logout() runs. The menu check for CHANNEL_LOGON lands on the setting
	 * button through clickChannel's default case.
	 */
	public void logout() {
		sessionStatus = Authentication.AUTH_STATUS_UNAUTH;

		Push.unregister(context, authen.getName());

		authen.logout();

		setCookie("token", "");

		Helper.emitAppEvent(context, "updateInfo", "setting");
		Helper.emitAppEvent(context, "updateInfo", "msg", "");
		Helper.emitAppEvent(context, "updateInfo", "contact");
		Helper.emitAppEvent(context, "updateInfo", "group");

		clickChannel(CHANNEL_LOGON);

	}

	public String getCurrentPage() {
		return currentPage;
	}

	/**
	 * Returns "[]" before login instead of querying the contact store.
	 */
	public String getContacts() {
		return sessionStatus != Authentication.AUTH_STATUS_UNAUTH ? dataContact.get(authen) : "[]";
	}

	public void updateContact() {
		dataContact.update(authen, appConfig);
	}

	/**
	 * Group settings are stored per user name, so two users on one device keep separate values.
	 */
	public String getGroupConfig(String keyName) {
		return dataGroup.getStatus(authen.getName(), keyName);
	}

	public void setGroupConfig(String keyName, String value) {
		Log.d(Config.APP_LOG_TAG, "[Eudcation:setGroupConfig]" + keyName + " " + value);
		dataGroup.setStatus(authen.getName(), keyName, value);
	}

	public void updateGroup() {
		dataGroup.update(authen, appConfig);
	}

	/**
	 * Malformed JSON is only printed and nothing is saved; unlike upgradeGroupCallback, no update
	 * event is emitted.
	 */
	public void updateGroupCallback(String jsonString) {
		try {
			JSONArray data = new JSONArray(jsonString);
			dataGroup.save(authen.getName(), data);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void createGroupCallback(String groupID, String innerGroupID) {
		Log.d(Config.APP_LOG_TAG, "Eudcation:createGroupCallback " + groupID);
		dataGroup.save(authen.getName(), groupID);
		dataGroup.emitUpdateInfo();
	}

	/**
	 * Same save as updateGroupCallback, plus an update event; parse errors are dropped silently.
	 */
	public void upgradeGroupCallback(String jsonString) {
		try {
			JSONArray data = new JSONArray(jsonString);
			dataGroup.save(authen.getName(), data);
			dataGroup.emitUpdateInfo();
		}
		catch (JSONException e) {
		}
	}

	public String getTitle() {
		return isWebViewPausing ? "" : headerTitle;
	}

	/**
	 * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB"; any other text throws, is
	 * caught, and leaves the banner colour unchanged.
	 */
	public void setBannerBGColor(final String color) {
		if (headerBanner != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						headerBanner.setBackgroundColor(Color.parseColor(color));
					}
					catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * The title is stored only when the header text view exists. An empty title shows the text
	 * switcher in place of the text view, but only if the switcher exists.
	 */
	public void setTitle(final String title) {
		if (headerText != null) {
			headerTitle = title;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (TextUtils.isEmpty(title)) {
						if (headerTextSwitcher != null) {
							headerTextSwitcher.setVisibility(View.VISIBLE);
							headerText.setVisibility(View.GONE);
						}
					}
					else {
						if (headerTextSwitcher != null) {
							headerTextSwitcher.setVisibility(View.GONE);
						}
						headerText.setVisibility(View.VISIBLE);

						headerText.setText(title);
					}
				}
			});
		}
	}

	public String getOptionBtnName() {

		return openOptionButtonName;
	}

	/**
	 * The name is always applied. An empty options or parameter keeps the previous value instead
	 * of clearing it. An empty isEnable or isShow leaves that state alone, and any other value
	 * than "TRUE" (any case) disables or hides. Example: ("Add", "", "false", "", "") sets the
	 * text "Add", keeps enabled as it was, hides the button and keeps the old options.
	 */
	public void setOptionBtn(final String name, final String isEnable, final String isShow, final String options, final String parameter) {
		if (openOptionButton != null) {

			openOptionButtonName = name;

			if (!TextUtils.isEmpty(options)) {
				this.options = options;
			}
			if (!TextUtils.isEmpty(parameter)) {
				this.parameter = parameter;
			}

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					openOptionButton.setText(name);

					if (!TextUtils.isEmpty(isEnable)) {
						openOptionButton.setEnabled(isEnable.equalsIgnoreCase("TRUE"));
					}

					if (!TextUtils.isEmpty(isShow)) {
						// INVISIBLE keeps the button's space in the header layout.
						openOptionButton.setVisibility(isShow.equalsIgnoreCase("TRUE") ? View.VISIBLE : View.INVISIBLE);
					}

				}
			});
		}
	}

	// 設定是否開啟聊天視窗，已控制pooling的時間間隔
	public void setChatWinOpen(boolean value) {
		isChatWinOpen = value;
	}

	/**
	 * Null or empty parameter, option and default become "" in the bundle. The chat flag is set
	 * before the activity starts, so polling switches to 10 s right away; onActivityResult with
	 * code 5 clears it.
	 */
	public void openChat(String homepage, String parameter, String option, String defaultValue) {

		Log.d(Config.APP_LOG_TAG, "Eudcation:openChat(" + homepage + ", " + parameter + ", " + option + ", " + defaultValue + ")");
		Bundle bundle = new Bundle();
		bundle.putString("BUNDLE_WEBVIEW_HOMEPAGE", homepage);
		bundle.putInt(Authentication.BUNDLE_AUTH_STATUS_KEY, sessionStatus);
		bundle.putString("BUNDLE_WEBVIEW_PARAMETER", TextUtils.isEmpty(parameter) ? "" : parameter);
		bundle.putString("BUNDLE_WEBVIEW_OPTION", TextUtils.isEmpty(option) ? "" : option);
		bundle.putString("BUNDLE_WEBVIEW_DEFAULT", TextUtils.isEmpty(defaultValue) ? "" : defaultValue);
		setChatWinOpen(true);

		openActivity(bundle, ChatActivity.class, ACTIVITY_FOR_RESULT_OPENCHAT);
	}

	/**
	 * Note the argument order: Attachment.open receives the URL first and the filename second.
	 */
	public void openFile(String filename, String url) {
		Attachment attachment = new Attachment(activity);

		attachment.open(url, filename);
	}

	@Override
	public void upload(final String type, final String category, final String id, final String filePath, final String msgID) {

		final HashMap<String, String> query = (HashMap<String, String>) authen.getHttpParam().clone();
		query.put("name", authen.getName().toUpperCase());
		query.put("token", authen.getToken());
		query.put("channel", category);
		query.put("type", type);
		query.put("ext", filePath.substring(filePath.lastIndexOf(".") + 1));

		new Thread() {
			@Override
			public void run() {

				HashMap<String, String> formData = new HashMap<String, String>();
				formData.put("Filedata", filePath);

				try {
					String result = MagicUtils.upload(appConfig.getUploadSite(), query, null, formData);
					Log.d(Config.APP_LOG_TAG, "Eudcation:upload result (" + filePath + ") : " + result);
					String callback = type.equals("voice") ? "send_voice" : "send_img";
					Helper.emitAppEvent(context, "invokeAction", callback, TextUtils.isEmpty(result) ? "" : result, id, msgID);

				}
				catch (Exception e) {
				}

			}
		}.start();
	}

	/**
	 * An empty URL passes null to the player. Otherwise the URL is cached first, and playback
	 * starts only when caching returns a non-empty value.
	 */
	public void openVoice(String voiceUrl) {
		if (voicePlayer != null) {
			if (TextUtils.isEmpty(voiceUrl)) {
				voicePlayer.play(null);
			}

			else {

				String cache = voicePlayer.cache("", voiceUrl);

				if (!TextUtils.isEmpty(cache)) {
					voicePlayer.play(cache);
				}
			}
		}
	}

	/**
	 * Ignored when the id does not match a view in the activity.
	 */
	public void registerBadge(String type, int id, int normal, int badged) {
		RadioButton button = (RadioButton) activity.findViewById(id);

		if (button != null) {
			badges.put(type, new Badge(button, normal, badged));
		}
	}

	/**
	 * Types never registered are ignored. A count that does not parse becomes 0 and shows the
	 * normal drawable. Any other value, even negative, shows the badged one: "3" gives badged,
	 * "abc" gives normal. The drawable goes in the top compound position.
	 */
	public void markBadge(String type, String couterString) {
		if (badges.containsKey(type)) {
			final Badge badge = badges.get(type);
			int nCount = 0;
			try {
				nCount = Integer.parseInt(couterString, 10);
			}
			catch (Exception e) {
			}
			final int count = nCount;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (count == 0) {
						badge.getView().setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(badge.getNormal()), null, null);
					}
					else {
						badge.getView().setCompoundDrawablesWithIntrinsicBounds(null, activity.getResources().getDrawable(badge.getBadged()), null, null);
					}
				}
			});
		}
	}

	/**
	 * Does nothing before login; pcall's one-argument form passes "*" for type and category.
	 */
	public void readMessage(String type, String cateID, String msgID) {

		if (sessionStatus != Authentication.AUTH_STATUS_UNAUTH) {
			String name = authen.getName();
			Log.d(Config.APP_LOG_TAG, "[Education:readMessage]" +msgID);
			dataMessage.readUnreadByUser(name, type, cateID, msgID);
		}
	}

	/**
	 * Passes "*" as the message id so every message of that type and category is marked.
	 */
	public void readMessages(String type, String cateID) {

		if (sessionStatus != Authentication.AUTH_STATUS_UNAUTH) {
			String name = authen.getName();
			Log.d(Config.APP_LOG_TAG, "[Education:readMessages]" + type + ", " + cateID);
			dataMessage.readUnreadByUser(name, type, cateID, "*");
		}
	}

	/**
	 * Returns "[]" unless the user is logged in and Config.RULE_SUPPORT_UNREADRED is on. Each
	 * unread row becomes a JSON object, and a row that fails is skipped alone. Example: rows
	 * {group, G1} and {user, U2} with the user in group G2 only gives just the U2 row.
	 */
	public String getUnreadMessageCount() {
		JSONArray jaRet = new JSONArray();
		if (sessionStatus != Authentication.AUTH_STATUS_UNAUTH) {
			if (Config.RULE_SUPPORT_UNREADRED) {
				try {

					String name = authen.getName();
					ArrayList<HashMap<String, String>> unreadCount = dataMessage.queryUnreadCountByUser(name);
					ArrayList<HashMap<String, String>> groups = dataGroup.get(name);
					for (int uc = 0; uc < unreadCount.size(); uc++) {
						try {
							String type = unreadCount.get(uc).get("type");
							String cateID = unreadCount.get(uc).get("cateid");
							boolean checkok = true;

							// group counts only for groups the user still belongs to
							if (!TextUtils.isEmpty(type) && type.equals("group")) {
								checkok = false;
								for (int g = 0; g < groups.size(); g++) {
									if (cateID.equals(groups.get(g).get("id"))) {
										checkok = true;
										break;
									}
								}
							}

							if (checkok) {
								JSONObject json = new JSONObject(unreadCount.get(uc));
								jaRet.put(json);
							}

						}
						catch (Exception e) {
						}
					}

				}
				catch (Exception e) {
					Log.d(Config.APP_LOG_TAG, "[Education:getUnreadMessageCount]Exception:" + e.toString());
					e.printStackTrace();
				}
			}
		}
		Log.d(Config.APP_LOG_TAG, "[Education:getUnreadMessageCount]result:" + jaRet.toString());

		return jaRet.toString();
	}

	/**
	 * Returns a JSON array of strings, each a JSON object as text. Message contents must look like
	 * objects, starting with "{" and ending with "}". For a known group, "gstatus" is added as the
	 * first key; for example status "UP" turns {"a":1} into {"gstatus":"UP","a":1}. The output
	 * order is: groups whose status contains "UP", system groups with "UP" and no message, other
	 * messages, then remaining system groups.
	 */
	public String getLastMessages() {
		JSONArray jaRet = new JSONArray();
		if (sessionStatus != Authentication.AUTH_STATUS_UNAUTH) {
			try {

				String name = authen.getName();
				ArrayList<HashMap<String, String>> groups = dataGroup.get(name);
				ArrayList<HashMap<String, String>> msgs = dataMessage.queryLastContentByUser(name);
				ArrayList<String> jaFinal = new ArrayList<String>();
				ArrayList<String> ja1st = new ArrayList<String>();
				ArrayList<String> ja2nd = new ArrayList<String>();
				ArrayList<String> jadisband = new ArrayList<String>();

				// Insertion order keeps the group list order for the pass over groups with no
				// message.
				LinkedHashMap<String, HashMap<String, String>> groupsMap = new LinkedHashMap<String, HashMap<String, String>>();
				for (int g = 0; g < groups.size(); g++) {
					groupsMap.put(groups.get(g).get("id"), groups.get(g));
				}
				for (int m = 0; m < msgs.size(); m++) {
					String type = msgs.get(m).get("type");
					String cateID = msgs.get(m).get("cateid");
					String content = msgs.get(m).get("content");
					if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(cateID) && content.startsWith("{") && content.endsWith("}")) {
						if (groupsMap.containsKey(cateID)) {
							String status = groupsMap.get(cateID).get("status");
							status = TextUtils.isEmpty(status) ? "" : status;
							content = content.replaceFirst("\\{", "{\"gstatus\":\"" + status + "\",");
							if (status.indexOf("UP") == -1) {
								ja2nd.add(content);
							}
							else {
								ja1st.add(content);
							}
							// Removing the group keeps only the first message for it. Later rows
							// with the same category either get dropped as type "group" or become
							// plain messages.
							groupsMap.remove(cateID);
						}
						else if (type.equalsIgnoreCase("group")) {

						}
						else {
							ja2nd.add(content);
						}

					}

				}

				// system groups without any message yet
				for (String key : groupsMap.keySet()) {
					String creager = groupsMap.get(key).get("creator");
					String status = groupsMap.get(key).get("status");

					if (!TextUtils.isEmpty(creager) && creager.indexOf("system") != -1) {
						HashMap<String, String> group = groupsMap.get(key);

						String msg = dataGroup.toMessage(group);
						status = TextUtils.isEmpty(status) ? "" : status;
						msg = msg.replaceFirst("\\{", "{\"gstatus\":\"" + status + "\",");
						if (status.indexOf("UP") == -1) {
							jadisband.add(msg);
						}
						else {
							jaFinal.add(msg);
						}
					}
				}

				// Inserted at index 0 so groups with messages come before system groups that have
				// none.
				jaFinal.addAll(0, ja1st);
				jaFinal.addAll(ja2nd);
				jaFinal.addAll(jadisband);
				jaRet = new JSONArray(jaFinal);
			}
			catch (Exception e) {
				Log.d(Config.APP_LOG_TAG, "[Education:getLastMessages]Exception:" + e.toString());
				e.printStackTrace();
			}
		}
		return jaRet.toString();
	}

	/**
	 * Saves the sent message as a temporary entry, but only when a type is given.
	 */
	public void sendMessageCallback(String type, String cateID, String json) {
		Log.d(Config.APP_LOG_TAG, "[Education:sendMessageCallback]" + type + ":" + cateID + ":" + json);
		if (!TextUtils.isEmpty(type)) {
			dataMessage.saveTemp(authen.getName(), type, cateID, json);
		}
	}

	public String getGroups() {
		return sessionStatus != Authentication.AUTH_STATUS_UNAUTH ? dataGroup.getJSON(authen.getName()) : "[]";
	}

	/**
	 * Returns "" rather than "{}" when the user is not logged in or the lookup fails.
	 */
	public String getGroup(String groupID) {
		JSONObject ret = null;
		if (sessionStatus != Authentication.AUTH_STATUS_UNAUTH) {
			try {
				HashMap<String, String> map = dataGroup.get(authen.getName(), groupID);
				ret = new JSONObject(map);
			}
			catch (Exception e) {
			}
		}
		return ret == null ? "" : ret.toString();
	}

	/**
	 * Shows the toast only when deletion reports success.
	 */
	public void cleanMessages(String groupID) {
		boolean successDel = dataMessage.cleanGroupMsg(authen.getName(), groupID);

		if (successDel) {
			magicActivity.toast(activity.getString(R.string.msg_chatmessage_cleaned), true);
		}
	}

	/**
	 * Queries only rows with Message.STATUS_UNREAD; any error is logged and "[]" is returned.
	 */
	public String getUnreadMessages(String type, String cateID) {
		JSONArray jaRet = new JSONArray();
		if (sessionStatus != Authentication.AUTH_STATUS_UNAUTH) {
			try {
				String name = authen.getName();
				ArrayList<HashMap<String, String>> msgArray = dataMessage.queryByUserType(name, type, cateID, Message.STATUS_UNREAD);

				jaRet = new JSONArray(msgArray);
			}
			catch (Exception e) {
				Log.d(Config.APP_LOG_TAG, "[Education:getUnreadMessages]Exception:" + e.toString());
				e.printStackTrace();
			}
		}
		return jaRet.toString();
	}

	/**
	 * start and count come in as decimal strings; a non-numeric value throws, which is caught, and
	 * "[]" is returned. Example: "20","10" asks the store for 10 rows from offset 20.
	 */
	public String getMessages(String type, String cateID, String startStr, String countStr) {
		JSONArray jaRet = new JSONArray();
		if (sessionStatus != Authentication.AUTH_STATUS_UNAUTH) {
			try {
				int start = Integer.parseInt(startStr, 10);
				int count = Integer.parseInt(countStr, 10);

				String name = authen.getName();
				ArrayList<String> msgArray = dataMessage.queryCoutentByUserType(name, type, cateID, start, count);

				jaRet = new JSONArray(msgArray);
			}
			catch (Exception e) {
			}
		}
		return jaRet.toString();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ACTIVITY_FOR_RESULT_OPENCHAT: {
			setChatWinOpen(false);
			Helper.emitAppEvent(context, "updateInfo", "group");
		}
			break;
		}
	}

	@Override
	public String decorateURL(String url) {
		Matcher m = Pattern.compile("\\$\\{([^\\}]*)\\}").matcher(url);

		while (m.find()) {
			for (int i = 1; i <= m.groupCount(); i++) { // 整個內容抓出來
				url = url.replace("${" + m.group(i) + "}", appConfig.getConfig(m.group(i)));
			}
		}
		return url;
	}

	/**
	 * Side effect: an empty stored name forces the session to unauthenticated. The numeric status
	 * is returned as a string.
	 */
	public String getSessionStatus() {
		if (TextUtils.isEmpty(authen.getName())) {
			sessionStatus = Authentication.AUTH_STATUS_UNAUTH;
		}
		return "" + sessionStatus;
	}

	/**
	 * Verifies on a new thread and emits "refreshed_session" with "true" or "false"; sessionStatus
	 * itself is not updated.
	 */
	private void refreshSession() {

		new Thread() {
			@Override
			public void run() {

				int _sessionStatus = authen.verify();

				Helper.emitAppEvent(context, "invokeAction", "refreshed_session", (_sessionStatus == Authentication.AUTH_STATUS_AUTHED ? "true" : "false"));

			}
		}.start();

	}

	@Override
	protected String pcall(String function, String... arg) {
		String findAlias = function.toLowerCase();
		int nArgLength = arg.length;
		String returnMessage = "";

		boolean found = true;

		if (!TextUtils.isEmpty(findAlias)) {

			if (findAlias.equals("logoncallback") && nArgLength >= 2) {

				logonCallback(arg[0], arg[1]);

			}
			else if (findAlias.equals("markbadge") && nArgLength > 1) {
				markBadge(arg[0], arg[1]);
				
			}
			
			else if (findAlias.equals("creategroupcallback")) {

				if (nArgLength == 1) {
					createGroupCallback(arg[0], "");
				}
				else if (nArgLength == 2) {
					createGroupCallback(arg[0], arg[1]);
				}

			}
			else if (findAlias.equals("upgradegroupcallback") && nArgLength >= 1) {
				upgradeGroupCallback(arg[0]);
			}
			else if (findAlias.equals("sendmessagecallback") && nArgLength > 2) {
				sendMessageCallback(arg[0], arg[1], arg[2]);
			}
			else if (findAlias.equals("logout")) {
				logout();
			}
			else if (findAlias.equals("refreshsession")) {
				refreshSession();
			}
			else if (findAlias.equals("getstorageurl")) {
				returnMessage = appConfig.getStorageUrl();
			}
			else if (findAlias.equals("getconfigmap")) {
				returnMessage = appConfig.getConfigMap();
			}
			else if (findAlias.equals("getcurrentpage")) {
				returnMessage = getCurrentPage();
			}
			else if (findAlias.equals("getcontacts")) {
				returnMessage = getContacts();
			}
			else if (findAlias.equals("updatecontact")) {
				updateContact();
			}
			else if (findAlias.equals("cleanmessages") && nArgLength >= 1) {
				cleanMessages(arg[0]);
			}
			else if (findAlias.equals("updategroup")) {
				updateGroup();
			}
			else if (findAlias.equals("setgroupconfig") && nArgLength >= 2) {
				setGroupConfig(arg[0], arg[1]);
			}
			else if (findAlias.equals("getgroupconfig") && nArgLength >= 1) {
				returnMessage = getGroupConfig(arg[0]);
			}
			else if (findAlias.equals("updategroupcallback") && nArgLength >= 1) {
				updateGroupCallback(arg[0]);
			}
			else if (findAlias.equals("settitle") && nArgLength > 0) {
				setTitle(arg[0]);
			}
			else if (findAlias.equals("gettitle")) {
				returnMessage = getTitle();
			}
			else if (findAlias.equals("ischatwinopen")) {
				returnMessage = isChatWinOpen();
			}
			else if (findAlias.equals("setbannerbgcolor") && nArgLength > 0) {
				setBannerBGColor(arg[0]);
			}
			else if (findAlias.equals("setoptionbtn") && nArgLength == 5) {
				setOptionBtn(arg[0], arg[1], arg[2], arg[3], arg[4]);
			}
			else if (findAlias.equals("setoptionbtn") && nArgLength == 4) {
				setOptionBtn(arg[0], arg[1], arg[2], arg[3], "");
			}
			else if (findAlias.equals("setoptionbtn") && nArgLength == 3) {
				setOptionBtn(arg[0], arg[1], arg[2], "", "");
			}
			else if (findAlias.equals("setoptionbtn") && nArgLength == 2) {
				setOptionBtn(arg[0], arg[1], "", "", "");
			}
			else if (findAlias.equals("setoptionbtn") && nArgLength == 1) {
				setOptionBtn(arg[0], "", "", "", "");
			}

			else if (findAlias.equals("setoptionbtnname")) {
				// Forces the button enabled and visible, and keeps the earlier options and
				// parameter.
				setOptionBtn(arg[0], "TRUE", "TRUE", "", "");

			}
			else if (findAlias.equals("getoptionbtnname")) {
				returnMessage = getOptionBtnName();
			}
			else if (findAlias.equals("renewportal")) {
				renewPortal();
			}
			else if (findAlias.equals("openwinwithoption") && nArgLength > 2) {
				openWin(arg[0], arg[1], arg[2]);
			}
			else if (findAlias.equals("openchat") && nArgLength == 3) {
				// Three arguments means no default value, so "" is passed.
				openChat(arg[0], arg[1], arg[2], "");
			}
			else if (findAlias.equals("openfile") && nArgLength == 2) {
				openFile(arg[0], arg[1]);
			}
			else if (findAlias.equals("openchat") && nArgLength > 3) {
				openChat(arg[0], arg[1], arg[2], arg[3]);
			}
			else if (findAlias.equals("openvoice") && nArgLength > 0) {
				openVoice(arg[0]);
			}
			else if (findAlias.equals("getlastmessages")) {
				returnMessage = getLastMessages();
			}
			else if (findAlias.equals("getunreadmessagecount")) {
				returnMessage = getUnreadMessageCount();
			}
			else if (findAlias.equals("getunreadmessages") && nArgLength == 2) {
				returnMessage = getUnreadMessages(arg[0], arg[1]);
			}
			else if (findAlias.equals("readmessages") && nArgLength == 2) {

				readMessages(arg[0], arg[1]);
			}
			else if (findAlias.equals("readmessage") && nArgLength == 3) {

				readMessage(arg[0], arg[1], arg[2]);
			}
			else if (findAlias.equals("readmessage") && nArgLength == 1) {

				// A single argument is a message id, with "*" for both type and category.
				readMessage("*", "*", arg[0]);
			}
			else if (findAlias.equals("getredirection")) {
				returnMessage = getRedirection();
			}
			else if (findAlias.equalsIgnoreCase("getTagName")) {
				returnMessage = Config.PILOT_TAGNAME.toLowerCase();
			}

			else if (findAlias.equals("setsavefluxmode") && nArgLength >= 1) {
				appConfig.setSaveFluxMode(arg[0]);
			}

			else if (findAlias.equals("getsavefluxmode")) {
				returnMessage = appConfig.getSaveFluxMode();
			}
			else if (findAlias.equals("getgroups")) {
				returnMessage = getGroups();
			}

			else if (findAlias.equals("showmain")) {
				showMain();
			}
			else if (findAlias.equals("showhome")) {
				showHome();
			}
			else if (findAlias.equals("clickexitbtn")) {
				clickExitBtn();
			}
			else if (findAlias.equals("clickoptionbtn")) {
				clickOptionBtn();
			}
			else if (findAlias.equals("scancode")) {

				// No argument scans with an empty string, and locate falls back to "once".
				if (arg.length > 0) {
					magicActivity.scanCode(arg[0]);
				}
				else {
					magicActivity.scanCode("");
				}

			}
			else if (findAlias.equalsIgnoreCase("locate")) {

				if (arg.length > 0) {
					returnMessage = magicActivity.locate(arg[0]);
				}
				else {
					returnMessage = magicActivity.locate("once");
				}

			}
			else if (findAlias.equals("getstatus")) {
				returnMessage = getSessionStatus();
			}
			else if (findAlias.equals("getgroup") && nArgLength == 1) {
				returnMessage = getGroup(arg[0]);
			}
			else if (findAlias.equals("getmessages") && nArgLength >= 4) {
				returnMessage = getMessages(arg[0], arg[1], arg[2], arg[3]);
			}
			else {
				found = false;
			}
		}

		// Handled calls are logged with their result; anything else returns whatever the
		// superclass pcall produces.
		if (found) {
			super.pcallDebug(findAlias, returnMessage, arg);
		}
		else {
			returnMessage= super.pcall(findAlias, arg);
		}

		return returnMessage;
	}

}
