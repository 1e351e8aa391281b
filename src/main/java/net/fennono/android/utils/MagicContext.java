/*
 * Exposes app, device, storage, package and network queries to JavaScript in a WebView through
 * @JavascriptInterface methods, and also as named string commands through pcall. pcall hands any
 * name it does not handle to the parent's pcall. Every query runs against the application context
 * captured at construction. Key-value storage works only after appStorage has opened a
 * SharedPreferences file; until then reads return their defaults and writes return false. Results
 * for JavaScript are flattened to strings, booleans or JSON text.
 */
package net.fennono.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MagicContext extends MagicCall {
	/**
	 * Bit flags combined with | to pick which connection types isNetworkAvailable(int) counts:
	 * Wi-Fi 1, mobile 2, Ethernet 4.
	 */
	public static int CONNECT_WIFI = 1;
	public static int CONNECT_MOBI = 1 << 1;
	public static int CONNECT_ETHERNET = 1 << 2;

	/**
	 * Plain holder filled from PackageInfo; fields start as empty strings and zero, though
	 * versionName is copied straight from the package and can end up null.
	 */
	public class AppInfo {
		public String appName = "";
		public String packageName = "";
		public String versionName = "";
		public int versionCode = 0;
	}

	/**
	 * Null until appStorage runs; every storage method checks it first.
	 */
	private SharedPreferences settings;
	private String sharedPreferencesName;
	private int sharedPreferencesMode;
	private Context context;
	private Context debugContext;
	private SharedPreferences debugSettings;
	
	/**
	 * Keeps the application context rather than the activity, so this object does not hold the
	 * activity alive; a null activity leaves context null.
	 */
	public MagicContext(Activity activity) {
		if (activity != null) {
			this.context = activity.getApplicationContext();
		}
	}

	public MagicContext(Context applicationContext) {
		this.context = applicationContext.getApplicationContext();
	}

	@JavascriptInterface
	public boolean appStorageRemove(String key) {
		// commit writes synchronously and reports success; with no store open this returns false.
		return settings != null && settings.edit().remove(key).commit();
	}

	public void appStorageClear() {
		if (settings != null) settings.edit().clear().commit();
	}
	/**
	 * Opens or creates the named SharedPreferences file and remembers name and mode so
	 * appStorageReload can reopen it; must run before any other storage call.
	 */
	public void appStorage(String name, int mode) {
		this.sharedPreferencesName = name;
		this.sharedPreferencesMode = mode;
		settings = context.getSharedPreferences(name, mode);
	}
	
	@JavascriptInterface
	public void appStorageReload() {
		if (this.sharedPreferencesName != null) {
			appStorage(this.sharedPreferencesName, this.sharedPreferencesMode);
		}
	}
	public void appStorage(String name) {
		appStorage(name, Context.MODE_PRIVATE);
	}

	@JavascriptInterface
	public String appStorageGet(String key, String defaultValue) {
		String v = defaultValue;
		if (settings != null && settings.contains(key)) {
			v = settings.getString(key, defaultValue);
		}
		return v;
	}

	@JavascriptInterface
	public int appStorageGetInt(String key, int defaultValue) {
		int v = defaultValue;
		if (settings != null && settings.contains(key)) {
			v = settings.getInt(key, defaultValue);
		}
		return v;
	}
	@JavascriptInterface
	public long appStorageGetLong(String key, long defaultValue) {
		long v = defaultValue;
		if (settings != null && settings.contains(key)) {
			v = settings.getLong(key, defaultValue);
		}
		return v;
	}
	@JavascriptInterface
	public boolean appStorageSet(String key, String val) {
		boolean ok = false;
		if (settings != null) {
			ok = settings.edit().putString(key, val).commit();
		}
		return ok;
	}

	@JavascriptInterface
	public boolean appStorageSetInt(String key, int val) {
		boolean ok = false;
		if (settings != null) {
			ok = settings.edit().putInt(key, val).commit();
		}
		return ok;
	}
	@JavascriptInterface
	public boolean appStorageSetLong(String key, long val) {
		boolean ok = false;
		if (settings != null) {
			ok = settings.edit().putLong(key, val).commit();
		}
		return ok;
	}

	@JavascriptInterface
	public String getMeta(String metaKey) {
		String metaValue = null;
		try {
			if (context != null) {
				if (debugSettings != null) {
					metaValue = debugSettings.getString("meta_"+metaKey, null);
				}
				if (metaValue == null) {
					ApplicationInfo appInfo = context.getPackageManager()
							.getApplicationInfo(context.getPackageName(),
									PackageManager.GET_META_DATA);
					if (appInfo != null && appInfo.metaData != null) {
						metaValue = appInfo.metaData.getString(metaKey);
					}
				}
			}
		} catch (Exception nnfe) {
			System.out.println(nnfe.toString());
		}
		return metaValue;
	}

	/**
	 * Looks only at the single most recent running task and compares the package of its top
	 * activity; a null pkg returns false.
	 */
	public boolean isActivityTop(String pkg) {
		boolean rtn = false;
		if (pkg != null) {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			Iterator<ActivityManager.RunningTaskInfo> it = tasks.iterator();
			while (it.hasNext()) {
				String activityName = ((ActivityManager.RunningTaskInfo) it
						.next()).topActivity.getPackageName();
				if (pkg.equals(activityName)) {
					rtn = true;
					break;
				}
			}			
		}
		return rtn;
	}

	/**
	 * Matches cls exactly and case-sensitively against the fully qualified class name of each
	 * running service, asking for up to Integer.MAX_VALUE entries so no count limit cuts the list
	 * short.
	 */
	public boolean isServiceRunning(Context context, String cls) {
		boolean running = false;
		if (cls != null) {
			ActivityManager serviceManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> services = serviceManager.getRunningServices(Integer.MAX_VALUE);
			Iterator<ActivityManager.RunningServiceInfo> it = services.iterator();
			while (it.hasNext()) {
				ActivityManager.RunningServiceInfo ss = it.next();
				if (cls.equals(ss.service.getClassName())) {
					running = true;
					break;
				}
			}
		}
		return running;
	}
	
	@JavascriptInterface
	public boolean isServiceRunning(String cls) {
		return isServiceRunning(context, cls);
	}
	
	@JavascriptInterface
	public String getAndroidId() {
		String androidId = "";
		try {
			 androidId = Settings.Secure
	                .getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception dex) {
			dex.printStackTrace();
		}
		return androidId;
	}

	@JavascriptInterface
	public String getDeviceId() {
		String deviceId = "";
		try {
			try {
				deviceId = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			} catch (SecurityException sex) {
				
			}
			if (TextUtils.isEmpty(deviceId) || deviceId.equals("000000000000000")) {
				deviceId = getAndroidId();
			}
		} catch (Exception dex) {
			dex.printStackTrace();
		}
		return deviceId;
	}
	
	/**
	 * Returns "" only when the permission is missing; otherwise it returns whatever
	 * TelephonyManager gives, which can be null.
	 */
	public String getPhoneNumber() {
		String plainNumber = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			plainNumber = tm.getLine1Number();
		} catch (SecurityException sex) {
			sex.printStackTrace();
		}
		return plainNumber;
	}
	public String getSimSN() {
		String simSN = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			simSN = tm.getSimSerialNumber();
		} catch (SecurityException sex) {
			sex.printStackTrace();
		}
		return simSN;
	}

	@JavascriptInterface
	public boolean isAppInstalled(String packageNamePrefix) {
		return !getInstalledApp(packageNamePrefix).isEmpty();
	}
	
	/**
	 * Compares the whole package name, ignoring case, not a prefix, and returns the first match or
	 * null; unlike getInstalledApp it keeps system apps.
	 */
	public AppInfo getInstalledAppInfo(String packageNamePrefix) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = (PackageInfo) packages.get(i);
			if (!packageNamePrefix.equalsIgnoreCase(packageInfo.packageName)) {
				continue;
			}
			
			AppInfo tmpInfo = new AppInfo();
			tmpInfo.appName = packageInfo.applicationInfo.loadLabel(pm)
					.toString();
			tmpInfo.packageName = packageInfo.packageName;
			tmpInfo.versionName = packageInfo.versionName;
			tmpInfo.versionCode = packageInfo.versionCode;
			return tmpInfo;
		}
		return null;
	}

	public JSONArray getInstalledAppJSONArray(String packageNamePrefix) {
		// Each app becomes an object with keys app, pkg, ver and code; an entry whose put fails is
		// skipped and the rest still go in.
		JSONArray pkgArray = new JSONArray();
		ArrayList<AppInfo> pkgs = getInstalledApp(packageNamePrefix);
		for (AppInfo p : pkgs) {
			try {
				JSONObject pkg = new JSONObject();
				pkg.put("app", p.appName);
				pkg.put("pkg", p.packageName);
				pkg.put("ver", p.versionName);
				pkg.put("code", p.versionCode);
				pkgArray.put(pkg);
			} catch (Exception e) {
			}

		}
		return pkgArray;
	}
	
	@JavascriptInterface
	public String getInstalledAppJSON(String packageNamePrefix) {
		return getInstalledAppJSONArray(packageNamePrefix).toString();
	}	
	
	
	/**
	 * Works in three modes: "*" lists every package, including system apps; null lists all
	 * non-system apps; any other value keeps non-system packages whose name starts with it,
	 * case-sensitively. For example, "com.ex" keeps com.example.app but drops Com.Example.App and
	 * any system-flagged package.
	 */
	public ArrayList<AppInfo> getInstalledApp(String packageNamePrefix) {
		ArrayList<AppInfo> list = new ArrayList<AppInfo>();
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		boolean hasJoker = (packageNamePrefix != null && packageNamePrefix
				.equals("*"));
		// The joker becomes a null prefix so the name filter lets everything through, while
		// hasJoker alone switches off the system-app filter.
		if (hasJoker) {
			packageNamePrefix = null;
		}
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = (PackageInfo) packages.get(i);
			if (packageNamePrefix != null
					&& !packageInfo.packageName.startsWith(packageNamePrefix)) {
				continue;
			}
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0
					&& !hasJoker) {
				//系统应用
				continue;
			}
			AppInfo tmp = new AppInfo();
			tmp.appName = packageInfo.applicationInfo.loadLabel(pm)
					.toString();
			tmp.packageName = packageInfo.packageName;
			tmp.versionName = packageInfo.versionName;
			tmp.versionCode = packageInfo.versionCode;
			list.add(tmp);
		}
		return list;
	}	

	public void downloadApk(WebView wv, String apkurl) {
	}

	/**
	 * Describes the host app itself; any failure returns null, which the four getters below turn
	 * into "".
	 */
	public AppInfo getAppInfo() {
		AppInfo appinfo = new AppInfo();
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(
					context.getPackageName(), 0);
			appinfo.appName = packageInfo.applicationInfo.loadLabel(pm)
					.toString();
			appinfo.packageName = packageInfo.packageName;
			appinfo.versionName = packageInfo.versionName;
			appinfo.versionCode = packageInfo.versionCode;
		} catch (Exception nnfe) {
			return null;
		}
		return appinfo;
	}

	@JavascriptInterface
	public String getVersionName() {
		AppInfo app = getAppInfo();
		return app != null ? app.versionName : "";
	}

	@JavascriptInterface
	public String getPackageName() {
		AppInfo app = getAppInfo();
		return app != null ? app.packageName : "";

	}

	@JavascriptInterface
	public String getAppName() {
		AppInfo app = getAppInfo();
		return app != null ? app.appName : "";

	}

	@JavascriptInterface
	public String getVersionCode() {
		AppInfo app = getAppInfo();
		// A versionCode of 42 becomes "42".
		return app != null ? (new Integer(app.versionCode)).toString() : "";
	}
	
	@JavascriptInterface
	public boolean isNetworkAvailable() {
		// Passes 1|2|4 = 7, so any connected Wi-Fi, mobile or Ethernet network counts.
		return isNetworkAvailable(CONNECT_MOBI|CONNECT_WIFI|CONNECT_ETHERNET);
	}
	
	/**
	 * Returns true as soon as one network is CONNECTED and its type's flag is set in intentType.
	 * For example, intentType 1 accepts only Wi-Fi, so a connected mobile link alone gives false.
	 * A missing ConnectivityManager or network list gives false.
	 */
	public boolean isNetworkAvailable(int intentType) {
		ConnectivityManager connectMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectMgr != null) {
			NetworkInfo[] networkInfo = connectMgr.getAllNetworkInfo();
			if (networkInfo != null) {
				for (int i = 0; i < networkInfo.length; i++) {
					if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED
							&& 
							((networkInfo[i].getType()==ConnectivityManager.TYPE_WIFI &&
									(intentType&CONNECT_WIFI)==CONNECT_WIFI) ||
							(networkInfo[i].getType()==ConnectivityManager.TYPE_MOBILE &&
							(intentType&CONNECT_MOBI)==CONNECT_MOBI) ||
								networkInfo[i].getType()==ConnectivityManager.TYPE_ETHERNET &&
								(intentType&CONNECT_ETHERNET)==CONNECT_ETHERNET
							))
						return true;
				}
			}
		}
		return false;
	}	
	
	@Override
	protected String pcall(String command, String... params) {
		String result = "";
		boolean processed = true;
		// An empty command is not handled here and goes to the parent.
		if (TextUtils.isEmpty(command)) {
			processed = false;
		} else if (command.equalsIgnoreCase("appStorageRemove")) {
			if (params.length > 0) {
				result = (appStorageRemove(params[0]) ? "true" : "false");
			}
		} else if (command.equalsIgnoreCase("appStorageReload")) {
			appStorageReload();
		} else if (command.equalsIgnoreCase("appStorageGet")) {
			if (params.length > 1) {
				result = appStorageGet(params[0], params[1]);
			}
		} else if (command.equalsIgnoreCase("appStorageSet")) {
			if (params.length > 1) {
				result = (appStorageSet(params[0], params[1]) ? "true" : "false");
			}
		} else if (command.equalsIgnoreCase("getMeta")) {
			if (params.length > 0) {
				result = getMeta(params[0]);
			}
		} else if (command.equalsIgnoreCase("isServiceRunning")) {
			if (params.length > 0) {
				result = (isServiceRunning(params[0])?"true":"false");
			}
		} else if (command.equalsIgnoreCase("getAndroidId")) {
				result = getAndroidId();
		} else if (command.equalsIgnoreCase("getDeviceId")) {
				result = getDeviceId();
		} else if (command.equalsIgnoreCase("isAppInstalled")) {
			if (params.length > 0) {
				result = (isAppInstalled(params[0])?"true":"false");
			}
		} else if (command.equalsIgnoreCase("getInstalledAppJSON")) {
			if (params.length > 0) {
				result = getInstalledAppJSON(params[0]);
			}
		} else if (command.equalsIgnoreCase("getPackageName")) {
			result = getPackageName();
		} else if (command.equalsIgnoreCase("getAppName")) {
			result = getAppName();
		} else if (command.equalsIgnoreCase("getVersionCode")) {
			result = getVersionCode();
		} else if (command.equalsIgnoreCase("getInstalledAppJSON")) {
			if (params.length > 0) {
				result = getInstalledAppJSON(params[0]);
			}
		} else if (command.equalsIgnoreCase("isNetworkAvailable")) {
			result = isNetworkAvailable()?"true":"false";
		} else  {
			processed = false;
		}

		// Handled commands go to the parent's pcallDebug along with their result; anything else is
		// delegated to the parent's pcall, whose result is returned instead.
		if (processed) {
			super.pcallDebug(command, result, params);
		} else {
			result = super.pcall(command, params);
		}
		return result;
	}

	public static void main(String[] args) {
	}
}
