/*
 * Bridges a WebView page and its hosting Activity: pcall maps lower-cased command names to
 * dialogs, toasts, settings, code scanning and location, and passes unknown names to super.pcall.
 * Results go back to JavaScript through sendWebviewEvent, which builds a
 * "javascript:window.fn(...)" URL and broadcasts it inside an Intent. configWebviewEvent must be
 * called first, or every event is dropped. The host has to forward onActivityResult,
 * onActivityPause and onActivityResume so scan results reach the page and location updates pause
 * and resume. The location manager, listener and provider fields are shared by locate, its
 * listener and those lifecycle hooks.
 */
package net.fennono.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

public class MagicActivity extends MagicCall {
	/**
	 * Request code that scanCode passes to startActivityForResult and that onActivityResult
	 * matches.
	 */
	private final int ACTIVITY_REQEUST_CODE_SCAN = 1001;

	private Activity act;

	/**
	 * Activity class that scanCode launches; while it is null, scanCode only logs.
	 */
	private Class CONFIG_SCANCODE_CLASS = null;
	/**
	 * Extra key read from the result Intent of the scan activity.
	 */
	private String CONFIG_SCANCODE_BUNDLE = "";
	/**
	 * Broadcast action; this field and the next two must all be non-empty before sendWebviewEvent
	 * sends anything.
	 */
	private String WEBVIEW_EVENT_RECEIVER = "";
	private String WEBVIEW_EVENT_BUNDLE = "";
	private String WEBVIEW_EVENT_FUNCTION = "";
	private String WEBVIEW_EVENT_TYPE_SCANCODE = "scanCode";
	private String WEBVIEW_EVENT_TYPE_ACTIVITY = "activity";

	/**
	 * Tag from the last scanCode call, sent back as the second parameter of the scan event so the
	 * page can match the result to its request.
	 */
	private String WEBVIEW_TAG_SCANCODE = "";
	private String WEBVIEW_EVENT_TYPE_LOCATION = "location";




	public MagicActivity(Activity activity) {
		act = activity;
	}

//	/*** 以下Activity事件处理函数  begin ***/
	public void checkPermission() {
	}

	public void onActivityCreate() {
	}

	public void onActivityStart() {
	}

	public void onActivityStop() {
	}

	public void onActivityDestroy() {
	}


//	/*** 以下配置函数  begin ***/

	public void configWebviewEvent(String receiver, String sendBundle,
				String jsFunction) {
			// Sets the broadcast action, the extra key that carries the script URL, and the name
			// of the global JavaScript function that sendWebviewEvent calls.
			WEBVIEW_EVENT_RECEIVER = receiver;
			WEBVIEW_EVENT_BUNDLE = sendBundle;
			WEBVIEW_EVENT_FUNCTION = jsFunction;
	}

	/**
	 * Also replaces the default "scanCode" event type that onActivityResult sends.
	 */
	public void configScanCode(Class activityClass, String receiveBundle, String scanCodeEventType) {
			CONFIG_SCANCODE_BUNDLE =receiveBundle;
			CONFIG_SCANCODE_CLASS = activityClass;
			WEBVIEW_EVENT_TYPE_SCANCODE = scanCodeEventType;
	}

//	/*** 以下功能函数 begin ***/
	/** 向javascript发送消息 **/
	public void sendWebviewEvent(String type, String... params) {
		// Returns silently while any of the three event settings is empty.
		if (TextUtils.isEmpty(WEBVIEW_EVENT_RECEIVER)
				|| TextUtils.isEmpty(WEBVIEW_EVENT_BUNDLE)
				|| TextUtils.isEmpty(WEBVIEW_EVENT_FUNCTION))
			return;

		String jsStr = "javascript:window." + WEBVIEW_EVENT_FUNCTION + "(\"" + type + "\"";
		for (String param : params) {
			// Each parameter becomes a quoted JS string: backslashes are doubled first so the
			// escapes added next stay intact, then quotes are escaped, newlines become \n, CRs are
			// removed, and null becomes "". For example, type "location" with "120.1" and "30.2"
			// gives javascript:window.fn("location", "120.1", "30.2").
			jsStr += (", \"" + ((param == null) ? "" : param.replaceAll("\\\\",
					"\\\\\\\\").replaceAll("\"", "\\\\\"")
					.replaceAll("\n", "\\\\n").replaceAll("\r", "")) + "\"");
		}
		jsStr += ")";

		Log.d("FennoNo!", "[sendWebviewEvent] url: " + jsStr);

		try {
			// 发送广播
			Intent intent = new Intent(WEBVIEW_EVENT_RECEIVER);
			Bundle bundle = new Bundle();
			bundle.putString(WEBVIEW_EVENT_BUNDLE, jsStr);
			intent.putExtras(bundle);
			// setPackage limits delivery to receivers in this app's own package.
			intent.setPackage(act.getPackageName());
			act.getApplicationContext().sendBroadcast(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * With "off", removes updates, clears the manager and listener, and returns "". Otherwise it
	 * creates them lazily, registers every enabled provider and returns the last known fix as
	 * "longitude:latitude", or "" when there is none.
	 */
	@JavascriptInterface
	public String locate(String parameter) {
		String location = "";
		if (!TextUtils.isEmpty(parameter) && parameter.equalsIgnoreCase("off")) {
				if(locationManager!=null && locationListener!=null){
					locationManager.removeUpdates(locationListener);
				}
				locationManager = null;
				locationListener = null;
		} else {

				if(locationManager==null){
						locationManager = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
				}
				if(locationListener==null){
					locationListener = new LocationListener() {
						@Override
						public void onLocationChanged(Location location) {
							// Each fix is sent as a location event (longitude, latitude). Unless
							// the parameter captured when the listener was created is "on", the
							// listener unregisters itself after the first fix, so "once" yields a
							// single event.
							if( locationListener!= null && location!=null ){
									String longitude = "" + location.getLongitude();
									String latitude = "" + location.getLatitude();
									Log.d("FennoNo!", "location changed "+longitude+":"+latitude);
									sendWebviewEvent(WEBVIEW_EVENT_TYPE_LOCATION, longitude, latitude);
									if( !"on".equalsIgnoreCase(parameter) ) {
										locationManager.removeUpdates(locationListener);
										locationListener = null;
									}
							}
						}

						@Override
						public void onStatusChanged(String provider, int status, Bundle extras) {
							Log.d("FennoNo!", "provider status changed " + provider + ":" + status);
						}
						@Override
						public void onProviderEnabled(String provider) {
							Log.d("FennoNo!", "provider " + provider + " enabled");
						}

						@Override
						public void onProviderDisabled(String provider) {
							Log.d("FennoNo!", "provider " + provider + " disabled");
						}
					};
				}
		}

		// Without ACCESS_COARSE_LOCATION it returns "" before registering anything.
		if(locationManager!=null && locationListener!=null) {
			// check ACCESS_COARSE_LOCATION permission
			if (ActivityCompat.checkSelfPermission(act.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// 有权限
				Log.d("FennoNo!", "ACCESS_COARSE_LOCATION permission is granted");
			} else {
				// 无权限
				Log.d("FennoNo!", "ACCESS_COARSE_LOCATION permission is not granted");
				return location;
			}

			List<String> providers = locationManager.getProviders(true);
			Log.d("FennoNo!", "available providers are " + providers);
			// The providers are checked in the order passive, GPS, network, and each enabled one
			// is registered; locationProvider keeps the last match. For example, [passive, gps]
			// registers both and leaves gps.
			locationProvider = null;
			if (providers.contains(LocationManager.PASSIVE_PROVIDER)) {
				// 使用被动定位
				locationProvider = LocationManager.PASSIVE_PROVIDER;
				locationManager.requestLocationUpdates(locationProvider, 100, 1f, locationListener);
			}

			if (providers.contains(LocationManager.GPS_PROVIDER)) {
				// 使用GPS
				locationProvider = LocationManager.GPS_PROVIDER;
				locationManager.requestLocationUpdates(locationProvider, 100, 1f, locationListener);
			}

			if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
				locationProvider = LocationManager.NETWORK_PROVIDER;
				locationManager.requestLocationUpdates(locationProvider, 100, 1f, locationListener);
			}

			if (!TextUtils.isEmpty(locationProvider)) {
				try {
					// Registers the chosen provider again with locationTime and locationDistance
					// and reads its last fix, longitude first, e.g. "120.15:30.28".
					locationManager.requestLocationUpdates(locationProvider, locationTime, locationDistance, locationListener);
					Location lastLocation = locationManager.getLastKnownLocation(locationProvider);
					if (lastLocation != null) {
						location = lastLocation.getLongitude() + ":" + lastLocation.getLatitude();
						Log.d("FennoNo!", "getLastKnownLocation = " + location);
					} else {
						Log.d("FennoNo!", "getLastKnownLocation=null");
					}
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.d("FennoNo!", "Not found valid location provider");
			}
		}
		return location;
	}
	/**
	 * The pause and resume hooks act only when all three of these fields are non-null.
	 */
	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	private String locationProvider = null;
/**
 * Minimum time in milliseconds and minimum distance in metres passed to requestLocationUpdates.
 */
private long locationTime = 100 ;
private float locationDistance = 1;

	/**
	 * Stores the tag, then launches the configured class for a result; the answer arrives in
	 * onActivityResult.
	 */
	public void scanCode(String parameter) {
		// 扫描二维码/条形码
			WEBVIEW_TAG_SCANCODE = parameter;
		Log.d("FennoNo!", "CONFIG_SCANCODE_CLASS is" + CONFIG_SCANCODE_CLASS);
			if (CONFIG_SCANCODE_CLASS != null) {
				// 新建Intent，调用扫描二维码的Activity
				Intent gotoscanqrcode = new Intent(act.getApplicationContext(), CONFIG_SCANCODE_CLASS);
				// 启动扫描二维码的Activity，使用startActivityForResult，这样扫描完成后，还会回到该Activity
				act.startActivityForResult(gotoscanqrcode, ACTIVITY_REQEUST_CODE_SCAN);
			} else {
			Log.d("FennoNo!", "CONFIG_SCANCODE_CLASS is null");
			}
	}



	/*** 以下受调用处理结果函数  begin ***/

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A non-OK result or missing data still sends a scanCode event, with "" as the result.
		if (requestCode == ACTIVITY_REQEUST_CODE_SCAN) {
					String result = "";
					if (Activity.RESULT_OK == resultCode && data != null) {
			result = data.getStringExtra(CONFIG_SCANCODE_BUNDLE);
					}
					Log.d("FennoNo!", "ACTIVITY_REQEUST_CODE_SCAN " + result);
			sendWebviewEvent(WEBVIEW_EVENT_TYPE_SCANCODE, result, WEBVIEW_TAG_SCANCODE);
		}
	}

	public	void onActivityPause(){
			// Only removes updates and keeps all three fields, so resume can register the same
			// provider again.
			if(locationProvider!=null && locationManager!=null && locationListener!=null){
				locationManager.removeUpdates(locationListener);
			}
	}

	public void onActivityResume() {
			if(locationProvider!=null && locationManager!=null && locationListener!=null){
				try {
					locationManager.requestLocationUpdates( locationProvider, locationTime, locationDistance, locationListener);
				}catch (SecurityException e){
				}
			}
	}

	/*** 以下方法重载    begin ***/
	@Override
	protected String pcall(String name, String... parameters) {
			// isFixed marks names handled here: these are logged through pcallDebug, and every
			// other name goes to super.pcall. An empty name counts as handled and returns "".
			boolean isFixed = false;
			String ret = "";
			name = name.toLowerCase();

			if (!TextUtils.isEmpty(name)) {
				if (name.equalsIgnoreCase("exit")) {
							exit();
			isFixed = true;

				} else if (name.equalsIgnoreCase("quit")) {
							quit();
			isFixed = true;

				} else if (name.equalsIgnoreCase("releaseIMM")) {
							releaseIMM();
			isFixed = true;

				} else if (name.equalsIgnoreCase("openSetting")) {
			isFixed = true;
							if (parameters.length > 0) {
								openSetting(parameters[0]);
							} else {
								openSetting();
							}

				} else if (name.equalsIgnoreCase("openOptionsMenu")) {
							openOptionsMenu();
			isFixed = true;

				} else if (name.equalsIgnoreCase("loading")) {
			isFixed = true;

							// With two parameters it shows a dialog that cannot be cancelled; with
							// three, a third value of "true" in any case makes it cancelable; any
							// other count dismisses the dialog.
							if (parameters.length == 2) {
								loading(parameters[0], parameters[1]);
							} else if (parameters.length == 3) {
								loading(parameters[0], parameters[1],
										TextUtils.isEmpty(parameters[2]) ? false
											: parameters[2]
												.equalsIgnoreCase("true"));
							} else {
								loading();
							}

				} else if (name.equalsIgnoreCase("getLocaleCountry")) {
							ret = getLocaleCountry();
							isFixed = true;

				} else if (name.equalsIgnoreCase("println") && parameters.length > 0) {
							println(parameters[0]);
							isFixed = true;
		
				} else if (name.equalsIgnoreCase("toast")) {
							// With zero parameters the call still counts as handled but shows
							// nothing.
							if (parameters.length == 1) {
								toast(parameters[0]);
							} else if (parameters.length > 1) {
								toast(parameters[0], TextUtils.isEmpty(parameters[1]) ? false
										: parameters[1].equalsIgnoreCase("true"));
							}
			isFixed = true;

				} else if (name.equalsIgnoreCase("scanCode")) {
					if (parameters.length > 0) {
						scanCode(parameters[0]);
					} else {
						scanCode("");
					}
					isFixed = true;

				} else if (name.equalsIgnoreCase("locate")) {
					// With no parameter it acts as "once": one fix, then the listener unregisters
					// itself.
					if(parameters.length==0) {
						ret = locate("once");
					}else{
						ret = locate(parameters[0]);
					}
					isFixed = true;
				}
			} else {
				isFixed = true;
			}

			if (isFixed) {
				pcallDebug(name, ret, parameters);
			} else {
				ret = super.pcall(name, parameters);
			}

			return ret;
	}

	/*** 以下通用Console函数，无法区分具体activity	  begin ***/
	public void releaseIMM() {
		// Needs a focused view that has a window token; otherwise it does nothing.
		if (act != null && act.getCurrentFocus() != null
				&& act.getCurrentFocus().getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) act
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(act.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	public DownloadListener getDownloadListener() {
		// Each call returns a new listener, which hands the download URL to whatever app handles
		// ACTION_VIEW.
		return new CommonDownloadListener();
	}
	
	public class CommonDownloadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			act.startActivity(intent);	
		}
	}

	public void alert(String title, String message, int icon, String positive) {
		// The listener does nothing, so the button only closes the dialog.
		alert(title, message, icon, positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});
	}
	
	public void alert(String title, String message, int icon, String positive, DialogInterface.OnClickListener positiveListener) {
		if(act!=null){
			// Because the dialog is not cancelable, only its button closes it; with no activity
			// nothing is shown.
			new AlertDialog.Builder(act)
			.setTitle(title)
			.setMessage(message)
			.setIcon(icon)
			.setPositiveButton(positive, positiveListener)
			.setCancelable(false)
			.show();
		}
	}
	
	/**
	 * Returns the shown dialog so the caller can dismiss it, or null when there is no activity.
	 */
	public AlertDialog confirm(String title, String message, int icon, String positive, DialogInterface.OnClickListener positiveListener, String negative, DialogInterface.OnClickListener negativeListener) {
		AlertDialog res = null;
		if (act!=null) {
			res = new AlertDialog.Builder(act)
			    .setTitle(title)
			    .setMessage(message)
			    .setIcon(icon)
			    .setCancelable(false)
			    .setPositiveButton(positive, positiveListener)
			    .setNegativeButton(negative, negativeListener)
			    .create();
			res.show();
		}

		return res;
	}

	public AlertDialog confirm(String title, String message, int icon, String positive, DialogInterface.OnClickListener positiveListener, String negative) {
		return confirm(title, message, icon, positive, positiveListener, negative, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});
	}
	
	// Dialog for loading
	private ProgressDialog loadingDialog;
	
	@JavascriptInterface
	public void loading() {
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Dismisses and clears the dialog on the UI thread; the finally block clears the
				// field even if dismiss throws.
				if (loadingDialog != null && loadingDialog.isShowing()) {
					try {
						loadingDialog.dismiss();
					} catch (Exception e) {
						// Do nothing
					} finally {
						loadingDialog = null;
					}
				}
			}
		});
	}

	@JavascriptInterface
	public void loading(String title, String text) {
		loading(title, text, false);
	}

	@JavascriptInterface
	public void loading(final String title, final String text, final boolean cancalbe) {
		// Both runnables go through runOnUiThread in order, so the old dialog is dismissed before
		// the new one is shown.
		loading();
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingDialog = ProgressDialog.show(act, title, text, false, cancalbe);
			}
		});
	}

	@JavascriptInterface
	public String getLocaleCountry() {
		return Locale.getDefault().getCountry();
	}
	
	@JavascriptInterface
	public void println(String s) {
		System.out.println(s);
	}
	
	@JavascriptInterface
	public void toast(String parameter) {
		toast(parameter, false);
	}

	@JavascriptInterface
	public void toast(String parameter, boolean endLong) {
		if(act!=null){
			// Also reports the toast to the page as an activity event: "toast", the text, and
			// "long" or "short".
			sendWebviewEvent(WEBVIEW_EVENT_TYPE_ACTIVITY, "toast", parameter,
						endLong ? "long" : "short");
			Toast.makeText(act, parameter, endLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		}
	}

	// Exit current activity
	@JavascriptInterface
	public void exit() {
		act.finish();
	}

	// Quit the current application
	public void quit() {
		System.exit(0);
	}

	@JavascriptInterface
	public void openSetting(String fullAddress) {
		
		try {
			// An empty or null value opens the general settings; otherwise the string is used as
			// the Intent action. If no activity handles it, the exception is caught and a toast is
			// shown, which also sends an activity event.
			act.startActivityForResult(new Intent(
								TextUtils.isEmpty(fullAddress) ?
										android.provider.Settings.ACTION_SETTINGS :
										fullAddress), 0);
		} catch (Exception e) {
			toast("Can't open Setting on this device.");
			e.printStackTrace();
		}

	}
	
	@JavascriptInterface
	public void openSetting() {
		openSetting(null);
	}

	@JavascriptInterface
	public void openOptionsMenu() {
		act.openOptionsMenu();
	}

	public static void main(String[] args) {
	}

}
