/*
 * Hosts the app's main web page. A launch without the welcome-page auth marker is sent on to
 * WelcomeActivity with any notification extras, and only a launch that carries the marker builds
 * the UI. That path connects an Education instance to the header slogan switcher, the four-button
 * channel menu and a WebView. It also registers a broadcast receiver that drives the WebView, and
 * picks the first channel from the notification or saved state through judgeRedirectPage. A worker
 * thread feeds a main-thread Handler to rotate slogans every 6 seconds, and lifecycle callbacks
 * emit app events, forward activity results and release the receiver and Education on destroy.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evmelin.android.edu.auth.Authentication;
import com.evmelin.android.edu.push.Push;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

public class MainActivity extends Activity implements ViewSwitcher.ViewFactory {

  /**
   * Created only on the welcome path in onCreate, so it stays null when the activity redirects;
   * onDestroy, onActivityResult and onSaveInstanceState check it for that reason.
   */
  private Education education;

  /**
   * Keys under which onSaveInstanceState stores the home flag and channel that judgeRedirectPage
   * reads back after a restore.
   */
  private final String BUNDLE_SAVED_SHOWINGHOME = "BUNDLE_SAVED_SHOWINGHOME";
  private final String BUNDLE_SAVED_CUR_CHANNEL = "BUNDLE_SAVED_CUR_CHANNEL";

  private MagicActivity magicActivity;

  private WebView webView;

  private MagicContext magicContext;

  private LinearLayout menuLayout;

  private RadioGroup menuRaidoGroup;

  private WebViewReceiver webViewReceiver;

  private TextView msgTextView;

  private TextView headerText;

  private TextSwitcher headerTextSwitcher;

  private String[] slogan;

  /**
   * Set by getBundle when the intent carries the auth status key; onCreate uses it to choose
   * between building the UI and forwarding to WelcomeActivity.
   */
  private boolean comeFromWelcome = false;

  private Button exitButton;

  /**
   * Notification fields copied from the intent extras; they stay empty strings when a key is
   * absent, so the equals and isEmpty checks never see null.
   */
  private String msgId = "";
  private String msgType = "";
  private String msgCId = "";
  private String msgRaw = "";

  private Handler bannerHandler;

  /**
   * Index of the next slogan to show; only read and changed inside bannerHandler.
   */
  private int sloganPos = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    setImmersiveMode();

    // get msg_id from notification
    getBundle();

    // The notification extras are handed on under the same keys, but only when a message id was
    // present; this instance then finishes without building any UI.
    if (!comeFromWelcome) {
      // redirect to welcome page
      Intent intent = new Intent(this, WelcomeActivity.class);
      Bundle bundle = new Bundle();
      if (!TextUtils.isEmpty(msgId)) {
        bundle.putString("B_N_MID", msgId);
        bundle.putString("B_N_MSG", msgRaw);
        bundle.putString("B_N_TYPE", msgType);
        bundle.putString("B_N_MSGID", msgCId);
        intent.putExtras(bundle);
      }
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
    } else {
      // start up web page
      setContentView(R.layout.main);

      // init push
      Push.init(getApplicationContext());
      Push.clear(getApplicationContext());

      // main library setup
      education = new Education(this);

      // setup utility
      magicActivity = new MagicActivity(this);
      magicContext = new MagicContext(getApplicationContext());

      // setup app storage namespace
      magicContext.appStorage("EDU");

      msgTextView = (TextView) findViewById(R.id.appMessage);
      headerText = (TextView) findViewById(R.id.headerText);
      headerTextSwitcher = (TextSwitcher) findViewById(R.id.headerSwitcher);
      headerTextSwitcher.setFactory(this);
      Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
      Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
      // The slide-in lasts 3200 ms and the slide-out 1200 ms, both shorter than the 6000 ms
      // rotation period in rollBanner.
      in.setDuration(3200);
      out.setDuration(1200);
      headerTextSwitcher.setInAnimation(in);
      headerTextSwitcher.setOutAnimation(out);

      // def handler
      bannerHandler = new Handler() {
        // The handler is created on the main thread, so messages sent from rollBanner's worker
        // thread are handled here on the UI thread, where the switcher may be changed.
        @Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);
          // The index wraps before it is read, so with three slogans the order is 0, 1, 2, 0 and
          // so on; slogan is assigned only after this handler exists, but no message is sent
          // before then.
          if (sloganPos == slogan.length) {
            sloganPos = 0;
          }
          headerTextSwitcher.setText(slogan[sloganPos]);
          sloganPos++;
        }
      };

      // check if slogan assign from config
      slogan = getResources().getStringArray(R.array.app_slogn);
      // A non-empty config name replaces the whole resource array with one entry, which turns
      // rotation off because rollBanner is only started for more than one slogan.
      String sloganConfig = education.getConfigName();
      if (!TextUtils.isEmpty(sloganConfig)) {
        slogan = new String[] { sloganConfig };
      }
      // The plain header is hidden in favour of the switcher, and the first slogan is posted at
      // once instead of waiting for the rotation thread.
      if (slogan != null && slogan.length != 0) {
        headerTextSwitcher.setVisibility(View.VISIBLE);
        headerText.setVisibility(View.GONE);
        bannerHandler.sendEmptyMessage(0);
        if (slogan.length > 1) {
          rollBanner();
        }
      }

      // Must run after education exists, since it hands the redirect string, home flag and channel
      // to it.
      judgeRedirectPage(savedInstanceState);

      exitButton = (Button) findViewById(R.id.header_exit);
      // The exit button is made visible only when the device model string equals eeepc;
      // onBackPressed still clicks it on every device.
      if (Build.MODEL.equals("eeepc")) {
        exitButton.setVisibility(View.VISIBLE);
      }
      exitButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finish();
        }
      });
      menuRaidoGroup = (RadioGroup) findViewById(R.id.menu);
      menuRaidoGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int id) {
          // Each menu radio id maps to one Education channel; any other id is ignored.
          switch (id) {
            case R.id.menuSetting:
              education.openChannel(Education.CHANNEL_SETTING);
              break;
            case R.id.menuContact:
              education.openChannel(Education.CHANNEL_CONTACT);
              break;
            case R.id.menuMessage:
              education.openChannel(Education.CHANNEL_MESSAGE);
              break;
            case R.id.menuFunction:
              education.openChannel(Education.CHANNEL_FUNCTION);
              break;
          }
        }
      });

      // setup menu
      menuLayout = (LinearLayout) findViewById(R.id.layout_menu);
      education.setupMenu(menuRaidoGroup, menuLayout);
      // Each badge key pairs a menu button with its normal and badge drawables, e.g. msg goes with
      // menuMessage, menu_btn_message and menu_btn_message_badge.
      education.registerBadge("msg", R.id.menuMessage,
          R.drawable.menu_btn_message, R.drawable.menu_btn_message_badge);
      education.registerBadge("contact", R.id.menuContact,
          R.drawable.menu_btn_contact, R.drawable.menu_btn_contact_badge);
      education.registerBadge("setting", R.id.menuSetting,
          R.drawable.menu_btn_setting, R.drawable.menu_btn_setting_badge);
      education.registerBadge("func", R.id.menuFunction,
          R.drawable.menu_btn_function, R.drawable.menu_btn_function_badge);

      // setup webview
      webView = (WebView) findViewById(R.id.webview);
      webView.setWebViewClient(new WebViewClient() {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
          // Any certificate error cancels the load instead of proceeding.
          handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          super.onPageStarted(view, education.decorateURL(url), favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
          magicActivity.loading();
          super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          // Open link which pointed to APK in mobile app
          education.downloadAPK(view, url);
          // Returning true keeps the WebView from loading any clicked link itself; every such URL
          // goes to downloadAPK instead.
          return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {
          Log.d(Config.APP_LOG_TAG, "error code :" + errorCode);
          // Any load error, whatever its code, replaces the page with the bundled 404 asset.
          view.loadUrl("file:///android_asset/error/404.html");
        }
      });

      // setup webview
      education.setupWebView(webView);
      // disable long click for popup text, image and etc
      education.disableLongClick();
      // initial receiver
      if (webViewReceiver == null) {
        // The action is prefixed with the package name, and the registration requires
        // Helper.RECEIVER_PERMISSION, so only senders holding that permission reach this receiver;
        // onDestroy unregisters it.
        webViewReceiver = new WebViewReceiver(webView);
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction(getApplicationContext().getPackageName() + "_APP_RECEIVER_WEBVIEW");
        registerReceiver(webViewReceiver, receiverFilter, Helper.RECEIVER_PERMISSION, null);
      }
      // setup webview cookie
      CookieManager cookieManager = CookieManager.getInstance();
      education.setupCookie(cookieManager);
      // start main library
      education.startUp(null);
      // lanuch poller
      education.lanuchPolling();

      if (magicContext.isNetworkAvailable()) {
        boolean updateInfo = false;
        long curTimestamp = System.currentTimeMillis();
        // The last refresh time is kept under LASTUPDATEINFO in the EDU storage namespace and
        // defaults to 0 on first run.
        long lastTimestamp =
            magicContext.appStorageGetLong("LASTUPDATEINFO", 0);

        if (magicContext.isNetworkAvailable(MagicContext.CONNECT_WIFI
            | MagicContext.CONNECT_ETHERNET)) {
          // On Wi-Fi or Ethernet any positive gap since the stored time triggers a refresh, so the
          // first run with the default 0 always refreshes.
          if ((curTimestamp - lastTimestamp) > 0L) {
            Log.d(Config.APP_LOG_TAG, "[MainActivity:onCreate]WIFI mode & timeout, update info");
            updateInfo = true;
          }
        } else {
          // On other connections the gap must exceed 28800000 ms, which is 8 hours: a refresh 7
          // hours ago is skipped, one 9 hours ago goes ahead.
          if ((curTimestamp - lastTimestamp) > 28800000L) {
            Log.d(Config.APP_LOG_TAG, "[MainActivity:onCreate]APN mode & timeout, update info");
            updateInfo = true;
          }
        }

        if (updateInfo) {
          // The timestamp is stored before refresh runs, so the throttle counts from this attempt
          // whatever refresh does.
          magicContext.appStorageSetLong("LASTUPDATEINFO",
              curTimestamp);
          education.refresh();
        }
      }

      String noticeMsg = education.getNotice();
      if (!TextUtils.isEmpty(noticeMsg)) {
        magicActivity.toast(noticeMsg, true);
        // Cleared right after the toast, so each notice is shown once.
        education.clearNotice();
      }

      // The appCreat event is posted to run 2000 ms after creation.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          Helper.emitAppEvent(getApplicationContext(), "appCreat");
        }
      }, 2000);
    }
  }

  /**
   * A fresh start routes by notification type: "group" opens CHANNEL_MESSAGE, "notice" opens
   * CHANNEL_FUNCTION unless its id is "grow.reward"; anything else shows home. A restored start
   * reuses the saved values, defaulting to home and CHANNEL_FUNCTION.
   */
  public void judgeRedirectPage(Bundle savedInstanceState) {
    boolean toShowHome = true;
    int currentChannel = Education.CHANNEL_FUNCTION;
    if (savedInstanceState == null) {
      // The redirect string joins type and id with a colon, e.g. notice:grow.reward; with no
      // notification it is just a colon.
      education.setRedirection(msgType + ":" +msgCId);
      if (!TextUtils.isEmpty(msgType)) {
        if (msgType.equals("group")) {
          toShowHome = false;
          currentChannel = Education.CHANNEL_MESSAGE;
        } else if (msgType.equals("notice")) {
          // A grow.reward notice keeps the defaults, so the home page shows with the function
          // channel.
          if (!msgCId.equals("grow.reward")) {
            toShowHome = false;
            currentChannel = Education.CHANNEL_FUNCTION;
          }
        }
      }
    } else {
      // The defaults apply only when a key is missing, and they match the fresh-start defaults.
      toShowHome = savedInstanceState.getBoolean(BUNDLE_SAVED_SHOWINGHOME, true);
      currentChannel =
          savedInstanceState.getInt(BUNDLE_SAVED_CUR_CHANNEL, Education.CHANNEL_FUNCTION);
    }
    Log.v(Config.APP_LOG_TAG, "[MainActivity:judgeRedirectPage]toShowHome="
        + (toShowHome ? "yes" : "no") + " channel=" + currentChannel);
    education.setToShowWelcome(toShowHome);
    education.setRedirectChannel(currentChannel);
  }

  /**
   * The loop sends one message every 6000 ms until the activity is destroyed.
   */
  public void rollBanner() {
    if (slogan.length > 0) {
      new Thread() {
        @Override
        public void run() {
          // The loop ends when isDestroyed returns true at the next check or when the sleep
          // throws.
          while (!isDestroyed()) {
            bannerHandler.sendEmptyMessage(0);
            try {
              Thread.sleep(6000);
            } catch (Exception e) {
              break;
            }
          }
        }
      }.start();
    }
  }

  /**
   * Copies each known extra only when its key is present; a null extras bundle leaves every field,
   * comeFromWelcome included, at its initial value.
   */
  private void getBundle() {
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      if (bundle.containsKey("B_N_MID")) {
        msgId = bundle.getString("B_N_MID", "");
      }
      if (bundle.containsKey("B_N_TYPE")) {
        msgType = bundle.getString("B_N_TYPE", "");
      }
      if (bundle.containsKey("B_N_MSGID")) {
        msgCId = bundle.getString("B_N_MSGID", "");
      }
      if (bundle.containsKey("B_N_MSG")) {
        msgRaw = bundle.getString("B_N_MSG", "");
      }
      if (bundle.containsKey(Authentication.BUNDLE_AUTH_STATUS_KEY)) {
        // come from welcome page
        comeFromWelcome = true;
      }
    }
  }

/*************************************************
 ** START Implement
 *************************************************/

  @Override
  public View makeView() {
    // Called by the TextSwitcher after setFactory to build each child view: centred white text at
    // 20 sp.
    TextView t = new TextView(this);
    t.setGravity(Gravity.CENTER);
    t.setTextSize(20);
    t.setTextColor(Color.WHITE);
    return t;
  }

/*************************************************
 ** END Implement
 *************************************************/

/*************************************************
 ** START Activity LifeCycle
 *************************************************/

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Reached only on the welcome path, because an activity that finishes inside onCreate skips
   * onStart and onResume; education and webView are therefore set.
   */
  @Override
  public void onStart() {
    // activity start, emit an event
    Helper.emitAppEvent(getApplicationContext(), "appStart",
        education.getTitle(), education.getCurrentPage(), webView.getUrl());
    super.onStart();
  }

  @Override
  public void onResume() {
    Helper.emitAppEvent(getApplicationContext(), "appResume",
        education.getTitle(), education.getCurrentPage(), webView.getUrl());
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    // The try swallows the exception unregisterReceiver throws when the receiver is not
    // registered.
    if (webViewReceiver != null) {
      try {
        unregisterReceiver(webViewReceiver);
      } catch (Exception e) {
      }
    }
    // clean up main library
    if (education != null) {
      education.cleanUp();
    }
    super.onDestroy();
  }

/*************************************************
 ** END Activity LifeCycle
 *************************************************/

/*************************************************
 ** START Activity Result
 *************************************************/

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // pass activity result to main library
    if (education != null) {
      education.onActivityResult(requestCode, resultCode, data);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

/*************************************************
 ** END Activity Result
 *************************************************/

  private boolean doubleBackToExitPressedOnce;

  @Override
  public void onBackPressed() {
    // Second press within 2000 ms: the exit button's click finishes the activity, then the default
    // back handling runs.
    if (doubleBackToExitPressedOnce) {
      if (exitButton != null) {
        exitButton.performClick();
      }
      super.onBackPressed();
      return;
    }
    // The first press only arms the flag and shows a hint; the posted runnable disarms it 2000 ms
    // later.
    this.doubleBackToExitPressedOnce = true;
    if (magicActivity != null) {
      magicActivity.toast(getString(R.string.msg_pressAgainToExit));
      new Handler().postDelayed(new Runnable() {

        @Override
        public void run() {
          doubleBackToExitPressedOnce = false;

        }
      }, 2000);
    }

  };

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (education != null) {
      // judgeRedirectPage reads both values back when the activity is recreated.
      outState.putBoolean(BUNDLE_SAVED_SHOWINGHOME, education.isShowingHome());
      outState.putInt(BUNDLE_SAVED_CUR_CHANNEL, education.getRedirectChannel());
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    setImmersiveMode();
  }

  public void setImmersiveMode() {
  }
}
