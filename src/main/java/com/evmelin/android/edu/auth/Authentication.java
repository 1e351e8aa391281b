/*
 * Keeps the signed-in user's name, token, permission, role, nickname and raw profile JSON in the
 * "EDU" app storage through MagicContext. It also holds default HTTP params and headers built by
 * Config. login posts a name and password to the auth site and stores the returned token. verify
 * posts the stored name and token, saves any session cookie into Config, and refreshes the stored
 * fields through parseJSON. Getters marked @JavascriptInterface let a WebView page read the stored
 * values, and getInstance shares one object built on the application context.
 */
package com.evmelin.android.edu.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.evmelin.android.edu.Config;
import com.evmelin.android.edu.Helper;

import java.util.HashMap;

import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicUtils;

public class Authentication {

	public final static String BUNDLE_AUTH_STATUS_KEY			= "AUTH_STATUS_KEY";
	public final static String BUNDLE_AUTH_SESSION_KEY			= "AUTH_SESSION_KEY";
	
	/**
	 * Results of verify: UNKOWN when there is no network, the reply is not HTTP 200, or there is
	 * no reply body; UNAUTH when nothing is stored, the reply has no token, or its data is empty;
	 * AUTHED when the stored fields were refreshed.
	 */
	public final static int AUTH_STATUS_UNKOWN			= 0;
	public final static int AUTH_STATUS_UNAUTH			= 11;
	public final static int AUTH_STATUS_AUTHED			= 22;
	
	public final int version = 1;
	
	/**
	 * Set by the first getInstance call and returned unchanged after that, whatever context later
	 * callers pass.
	 */
	public static Authentication instance = null;
	
	/**
	 * Built by Config in the constructor. setName and setToken write their "name" and "token" keys
	 * here, and the getters return shallow copies, so callers can add keys without touching these
	 * maps.
	 */
	private HashMap<String, String> httpParam;
	private HashMap<String, String> httpHeader;
	
	/**
	 * Response headers from the last verify that got HTTP 200; null until such a call.
	 */
	private HashMap<String, String> verifiedHeader;
	
	private Context context;
	private Config appConfig;
	private SharedPreferences settings;
	/**
	 * Null when the constructor got a null context; setValue then does nothing and getValue
	 * returns "".
	 */
	private MagicContext magicContext;
	
	private String error;
	
	public static Authentication getInstance(Context context) {
		if (instance == null) {
			Log.d(Config.APP_LOG_TAG, "[Authen:init] To Create Authentication...");
			instance =  new Authentication(context.getApplicationContext());
		}
		
		return instance;
	}
	
	public HashMap<String, String> getVerifiedHeader(){
		return this.verifiedHeader;
	}
	
	public HashMap<String, String> getHttpParam(){
		return (HashMap<String, String>) this.httpParam.clone();
	}
	
	public HashMap<String, String> getHttpHeader(){
		return (HashMap<String, String>) this.httpHeader.clone();
	}
	
	private void setValue(String k, String v){
		if (magicContext != null) {
			magicContext.appStorageSet(k, v);
		}
	}

	/**
	 * Reloads storage before every read because it is opened with MODE_MULTI_PROCESS; an unset key
	 * reads as the "" default.
	 */
	private String getValue(String k){
		String vv = "";
		if (magicContext != null) {
			magicContext.appStorageReload();
			vv = magicContext.appStorageGet(k, "");
		}
		return vv;
	}
	
	public void setInfo(String jsString){
		setValue("JSONINFO", jsString);
	}
	
	public void setHttpParam(String k, String v){
		this.httpParam.put(k, v);
	}
	
	public void setHttpHeader(String k, String v){
		this.httpHeader.put(k, v);
	}
	
	@JavascriptInterface
	public String getInfo(){
		return getValue("JSONINFO");
	}
	
	public void setNickname(String nickname){
		setValue("NICKNAME", nickname);
	}
	
	@JavascriptInterface
	public String getNickname(){
		return getValue("NICKNAME");
	}
	
	public void setRole(String role){
		setValue("USERROLE", role);
	}
	
	@JavascriptInterface
	public String getRole(){
		return getValue("USERROLE");
	}
	
	/**
	 * The request param gets the upper-cased name while storage keeps it as given, so "alice"
	 * becomes param "ALICE" and USERNAME "alice"; a null name throws at toUpperCase.
	 */
	public void setName(String name){
		Log.d(Config.APP_LOG_TAG, "[Authen:setName] name=" + name);
		this.setHttpParam("name", name.toUpperCase());
		setValue("USERNAME", name);
	}
	
	@JavascriptInterface
	public String getName(){
		return getValue("USERNAME");
	}
	
	/**
	 * Logs only whether the token is empty, never its value.
	 */
	public void setToken(String token){
		Log.d(Config.APP_LOG_TAG, "[Authen:setToken] token " + (TextUtils.isEmpty(token) ? "cleared" : "set"));
		this.setHttpParam("token", token);
		setValue("USERTOKEN", token);
	}

	@JavascriptInterface
	public String getToken(){
		return getValue("USERTOKEN");
	}
	
	public void setPermission(String pm){
		setValue("PERMISSION", pm);
	}
	
	@JavascriptInterface
	public String getPermission(){
		return getValue("PERMISSION");
	}
	
	public void setError(String error){
		this.error = error;
	}
	
	public String getError(){
		return this.error;
	}
	
	public int getVersion(){
		return this.version;
	}
	
	/**
	 * The name is kept, but with the token cleared verify returns UNAUTH at its empty-token check
	 * without going to the network.
	 */
	public void logout(){
		this.setToken("");
		this.setPermission("");
	}
	
	/**
	 * Posts a copy of httpParam with name and pwd added, so the password never enters httpParam.
	 * Returns true only with network, a non-null reply and a token in it. A reply without a token
	 * clears the stored token, and nickname and role are not set here.
	 */
	public boolean login(String name, String pwd){
		HashMap<String, String> params = (HashMap<String, String>) this.httpParam.clone();
		params.put("name", name);
		params.put("pwd", pwd);
		
		String uri = appConfig.getAuthSite();
		if(magicContext.isNetworkAvailable()){
			String sResult = MagicUtils.httpPost(uri, params, this.httpHeader);
			
			if(sResult != null){
				String sToken = this.getOptionFromJson(sResult, "token");
				if (TextUtils.isEmpty(sToken)){
					this.setToken("");
				} else {
					String sPermission = this.getOptionFromJson(sResult, "permission");
					this.setName(name);this.setToken(sToken);this.setPermission(sPermission);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns "" for empty input, or when the parsed map's errcode is not "0" or it has no data
	 * entry. Otherwise it returns the option read by Helper.getJSONString from that data.
	 */
	public String getOptionFromJson(String jsonString, String option) {
		String returnData = "";
		
		if (TextUtils.isEmpty(jsonString))
			return returnData;
		HashMap<String, String> result = Helper.parseBizJSON(jsonString);
		
		if (result.get("errcode").equals("0") && result.containsKey("data")) {
			returnData = Helper.getJSONString(result.get("data"), option);
		}
		
		return returnData;
	}
	
	/**
	 * Does nothing unless both arguments are non-empty and the JSON holds a non-empty token. It
	 * then stores all six fields, with the whole string kept as JSONINFO.
	 */
	public void parseJSON(String tempName, String jsonSting){
		if (TextUtils.isEmpty(tempName) || TextUtils.isEmpty(jsonSting)) return;
		String strToken = Helper.getJSONString(jsonSting, "token");
		String strNick  = Helper.getJSONString(jsonSting, "nickname");
		String strPM	= Helper.getJSONString(jsonSting, "permission");
		String strRoler	= Helper.getJSONString(jsonSting, "role");
		if (!TextUtils.isEmpty(strToken)){
			this.setName(tempName);
			this.setToken(strToken);
			this.setNickname(strNick);
			this.setPermission(strPM);
			this.setInfo(jsonSting);
			this.setRole(strRoler);
		} 
		
	}
	
	public int verify(){
		Log.v(Config.APP_LOG_TAG, "[Authen:verify]");
		
		String name  = this.getName();
		String token = this.getToken();
		int success = AUTH_STATUS_UNAUTH;
		
		Log.d(Config.APP_LOG_TAG, "[Authen:verify] name=" + name);
		String uri = appConfig.getAuthSite();
		
		// A missing name or token gives UNAUTH before the network is checked.
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(token)){
			return success;
		}
		
		if (!magicContext.isNetworkAvailable()) {
			return AUTH_STATUS_UNKOWN;
		}
		
		// Same copy approach as login, sending the stored token and an empty pwd.
		HashMap<String, String> params = (HashMap<String, String>) this.httpParam.clone();
		params.put("name", name);
		params.put("token", token);
		params.put("pwd", "");
		
		// Logs param keys only, so the token value stays out of the log.
		Log.d(Config.APP_LOG_TAG, "[Authen:verify] " + uri + " param="+ (params.keySet()) + " header=" + httpHeader);
		HashMap<String, Object> result = MagicUtils.httpPostX(uri, params, this.httpHeader);
		Log.d(Config.APP_LOG_TAG, "[Authen:verify] result code = " + (result.get("code")));
		
		String sResult = (String) result.get("data");
		int statusCode = (Integer) result.get("code");
		if ( 200 == statusCode) {
			//获取header的服务器cookie
			verifiedHeader = (HashMap<String, String>) result.get("header");
			if (verifiedHeader.containsKey("Set-Cookie")){
				verifiedHeader.put("set-cookie", verifiedHeader.get("Set-Cookie"));
			}
			if (verifiedHeader.containsKey("set-cookie")){
				String cookies = verifiedHeader.get("set-cookie");
				
				if (!TextUtils.isEmpty(cookies)) {
					appConfig.setValue("CONF_SETTINGS_COOKIES", cookies);
					// For "connect.sid=abc; Path=/", sidStart points just past "=" and sidEnd at
					// ";", giving "abc". Without a ";" the value runs to the end of the string.
					int sidIndex = cookies.indexOf("connect.sid=");
					
					if (sidIndex != -1){
						int sidStart = sidIndex + "connect.sid=".length();
						int sidEnd = cookies.indexOf(";", sidStart);
						if (sidEnd == -1) sidEnd = cookies.length();
						String sessionId = cookies.substring(sidStart, sidEnd);
						appConfig.setValue("CONF_SETTINGS_SESSIONID", sessionId);
					}
				}
			}
		}else{
			// A non-200 reply is reported as unknown, not as unauthenticated.
			sResult = null;
		}
		
		if (sResult == null) {
			return AUTH_STATUS_UNKOWN;
		} else {
			// A reply with no token clears the stored token and leaves success at UNAUTH.
			// Otherwise the top-level data is handed to parseJSON under the stored name.
			String js = this.getOptionFromJson(sResult, "token");
			
			if (TextUtils.isEmpty(js)) {
				this.setToken("");
			} else {
				js = Helper.getJSONString(sResult, "data");
				if (!TextUtils.isEmpty(js)) {					
					this.parseJSON(name, js);
					success = AUTH_STATUS_AUTHED;
				}
			}
		}
		
		return success;
	}
	
	/**
	 * A null context leaves every field null. The "EDU" storage name is the same one Contact
	 * opens.
	 */
	private Authentication(Context c){
		if (c != null) {
			this.context = c;
			this.appConfig = Config.getInstance(c);
			
			this.httpParam = appConfig.makeHttpParams();
			this.httpHeader = appConfig.makeHttpHeader();
			
			magicContext = new MagicContext(c);
			magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
		}
	}
}
