/*
 * Shows one image, whose location arrives in the intent, in a zoomable view, and for logged-in
 * parents in album mode also lets the user add it to or remove it from their album. A worker
 * thread decodes the image into imageBitmap and then messages imageHandler, which binds it on the
 * UI thread and closes the loading indicator. Album button taps start operateAlbum on a new
 * thread: a "check" post either reports the image as already saved or the album as full, or chains
 * into a "save" post, while "remove" posts directly. The boolean flags are shared between the UI
 * and these threads, and isAlbumChanged decides the result code returned on exit.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.evmelin.android.edu.auth.Authentication;
import com.evmelin.android.edu.data.Image;

import java.io.InputStream;
import java.util.HashMap;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicUtils;
import net.fennono.android.utils.widgets.ZoomableImageView;

public class ImageActivity extends Activity {
	private MagicContext magicContext;
	private MagicActivity magicActivity;
	private Handler imageHandler;
	private ZoomableImageView imageView;
	private Bitmap imageBitmap;
	private RelativeLayout headerLayout;
	private Button albumButton, exitButton;
	private Config appConfig;
	private HashMap<String, String> httpParam, httpHeader;
	private Authentication auth;
	/**
	 * isImageInAlbum picks "remove" or "check" on the next tap and the button label; isAlbumFull
	 * and isAlbumOpening are refreshed from "check" replies; isAlbumChanged becomes true after any
	 * successful save or remove.
	 */
	private boolean isImageInAlbum = false, isAlbumOpening = false, isAlbumFull = false, isAlbumChanged = false;
	private String location = "";
	private boolean isAlbumMode = false;
	private String imageList = "[]";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is added, so this must
		// precede setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image);

		// Get activity and context
		magicActivity = new MagicActivity(this);
		magicContext = new MagicContext(this);
		magicContext.appStorage("EDU");

		// Get data from intent
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			// Missing extras fall back to "" and "[]"; album mode is on only when the extra is
			// exactly "TRUE", since equals is case-sensitive.
			location = bundle.getString("BUNDLE_IMGVIEW_LOCATION", "");
			isAlbumMode = bundle.getString("BUNDLE_IMGVIEW_IS_ALBUM", "").equals("TRUE");
			imageList = bundle.getString("BUNDLE_IMGVIEW_LIST", "[]");
		}

		// Get application configuration
		Context appContext = getApplicationContext();
		appConfig = Config.getInstance(appContext);
		// These base maps are cloned for each album post, so per-request fields never leak into
		// the shared copy.
		httpParam = appConfig.makeHttpParams();
		httpHeader = appConfig.makeHttpHeader();
		auth = Authentication.getInstance(appContext);

		albumButton = (Button) findViewById(R.id.header_optionBtn);
		albumButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button is disabled before the post starts so repeated taps cannot run
				// overlapping album operations; operateAlbum re-enables it once its work ends.
				enableAlbumBtn(false);
				if (isImageInAlbum) {
					operateAlbum("remove", location);
				} else {
					operateAlbum("check", location);
				}
			}
		});
		headerLayout = (RelativeLayout) findViewById(R.id.layout_header);
		// Show album header only for logged-in parents in album mode
		if (Config.RULE_SUPPORT_ALBUMFOTO && !TextUtils.isEmpty(auth.getToken()) && auth.getRole().indexOf(getString(R.string.conf_role_parents)) != -1 && isAlbumMode) {
			headerLayout.setVisibility(View.VISIBLE);
			enableAlbumBtn(true);
		}
		exitButton = (Button) findViewById(R.id.header_exit);
		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 32 tells the caller that the album was modified during this visit and 30 that it
				// was not.
				setResult(isAlbumChanged ? 32 : 30);
				finish();
			}
		});

		// Loading image
		imageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Bind image
				if (imageBitmap != null) {
					imageView.setImageBitmap(imageBitmap);
				}
				magicActivity.loading();
			}
		};

		imageView = (ZoomableImageView) findViewById(R.id.image);
		Log.d(Config.APP_LOG_TAG, "location:" + location);
		// With an empty location nothing is loaded and no loading indicator is shown.
		if (!TextUtils.isEmpty(location)) {
			magicActivity.loading("", getString(R.string.msg_loading_image));
			loadImage(location);
		}
	}

	/**
	 * Posts to "rpc/album/<action>/" and interprets a reply with errcode "0" and a data field; for
	 * "check", fields absent from the reply keep their previous flag values, an unparsable or
	 * missing space count leaves spaceCnt at 0, and a count of 0 or less marks the album full.
	 */
	private void operateAlbum(final String action, final String src) {
		Thread thread = new Thread() {
			public void run() {
				// HTTP params
				String postUrl = appConfig.getMainSiteCache() + "rpc/album/" + action + "/";
				// Each request gets its own copy so that src, name and token are added without
				// touching httpParam.
				HashMap<String, String> httpParams = (HashMap<String, String>) httpParam.clone();
				httpParams.put("src", src);
				httpParams.put("name", auth.getName());
				httpParams.put("token", auth.getToken());

				String postResult = MagicUtils.httpPost(postUrl, httpParams, httpHeader);
				Log.d(Config.APP_LOG_TAG, "Album postResult = " + postResult);

				// The generic network message is shown whenever the reply is empty or not a
				// success; a successful reply clears it and sets a specific message per action.
				String errmsg = getString(R.string.msg_network_unknown);
				boolean isFinish = true;
				if (!TextUtils.isEmpty(postResult)) {
					HashMap<String, String> hmap = Helper.parseBizJSON(postResult);
					if (hmap.get("errcode").equals("0") && hmap.containsKey("data")) {
						isFinish = false;
						errmsg = "";
						if (action.equals("check")) {
							String exist = Helper.getJSONString(hmap.get("data"), "exist");
							String isInAlbum = Helper.getJSONString(hmap.get("data"), "isInAlbum");
							String space = Helper.getJSONString(hmap.get("data"), "space");
							int spaceCnt = 0;
							try {
								spaceCnt = Integer.parseInt(space, 10);
							} catch (Exception e) {
								// do nothing
							}
							// For example, space "5" gives spaceCnt 5 and not full, while space
							// "0" or "abc" gives spaceCnt 0 and full; a null space keeps the old
							// value.
							isAlbumFull = (space == null) ? isAlbumFull : (spaceCnt > 0 ? false : true);
							isImageInAlbum = (exist == null) ? isImageInAlbum : (exist.equals("true") ? true : false);
							isAlbumOpening = (isInAlbum == null) ? isAlbumOpening : (isInAlbum.equals("true") ? true : false);

							// Image exiting in album
							if (isImageInAlbum) {
								isImageInAlbum = true;
								isFinish = true;
								errmsg = getString(R.string.msg_album_saved);
							} else {
								if (isAlbumFull) {
									// Album full, alert message and exit
									isFinish = true;
									errmsg = getString(R.string.msg_album_full);
								} else {
									// Save image to album
									operateAlbum("save", location);
								}
							}
						} else {
							if (action.equals("save")) {
								isAlbumChanged = true;
								isFinish = true;
								isImageInAlbum = true;
								errmsg = getString(R.string.msg_album_saved);
							} else if (action.equals("remove")) {
								isAlbumChanged = true;
								isFinish = true;
								isImageInAlbum = false;
								isAlbumFull = false;
								errmsg = getString(R.string.msg_album_removed);
							}
						}
						// Runs after every successful reply, including "check", so the label
						// follows isImageInAlbum.
						updateBtnText();
					} else {
						// A non-empty server error message replaces the generic one.
						if (hmap.containsKey("errmsg") && !TextUtils.isEmpty(hmap.get("errmsg"))) {
							errmsg = hmap.get("errmsg");
						}
					}
				}
				if (!TextUtils.isEmpty(errmsg)) {
					toastInThread(errmsg, true);
				}
				// When this call chained into "save", the button is left for the save thread to
				// re-enable.
				if (isFinish) {
					enableAlbumBtn(true);
				}
			}
		};
		thread.start();
	}

	/**
	 * Posted to the UI thread because the album threads call this.
	 */
	private void enableAlbumBtn(final boolean isEnable) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				albumButton.setEnabled(isEnable);
			}
		});
	}

	private void updateBtnText() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				albumButton.setText(getString(isImageInAlbum ? R.string.btn_album_remove : R.string.btn_album_saveto));
			}
		});
	}

	/**
	 * Lets worker threads show toasts, which must be shown from the UI thread.
	 */
	private void toastInThread(final String content, final boolean isLong) {
		// Post content to UI Thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				magicActivity.toast(content, isLong);
			}
		});
	}

	/**
	 * Decodes on a new thread and always messages imageHandler at the end, whether decoding worked
	 * or not.
	 */
	public void loadImage(final String location) {
		Thread loadingThread = new Thread() {
			public void run() {
				try {
					Image img = new Image(ImageActivity.this);

					BitmapFactory.Options options = new BitmapFactory.Options();
					// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving
					// bitmap memory at the cost of alpha.
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inPurgeable = true;
					options.inInputShareable = true;

					InputStream in = img.getImageStream(location);
					// On a null stream the indicator is closed and a toast shown here; the handler
					// message still follows and finds imageBitmap null.
					if (in == null) {
						Log.d(Config.APP_LOG_TAG, "Load Image failed");
						magicActivity.loading();
						toastInThread(getString(R.string.msg_image_load_fail), true);
					} else {
						// decodeStream yields null for data it cannot decode, and the handler then
						// skips binding.
						imageBitmap = BitmapFactory.decodeStream(in, null, options);
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					toastInThread(getString(R.string.msg_image_load_fail), true);
				}

				// Other thread can't modify UI object
				try {
					imageHandler.sendEmptyMessage(0);
				} catch (Exception e) {
					magicActivity.loading();
					toastInThread(getString(R.string.msg_image_too_large), true);
				}
			}
		};
		loadingThread.start();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// imageBitmap stays null when loading failed or never started; recycle releases its pixel
		// memory.
		if (imageBitmap != null) {
			try {
				imageBitmap.recycle();
			} catch (Exception e) {
			}
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Clicking exit first sets the same 30 or 32 result as the header button before the
		// activity is finished.
		exitButton.performClick();
		super.onBackPressed();
	}

}
