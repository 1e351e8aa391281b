/*
 * Shows a secondary web page in a WebView with pull-to-refresh, above a bottom menu built from the
 * window config JSON. An Education instance sets up the WebView, cookies and window parameters,
 * and setupMenu turns its getWinConfig array into equally weighted items. Each item either opens a
 * MenuPopUp of child entries or emits an invokeAction event. The back key and the exit button
 * share one path that either finishes or hands the press to the page. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, receives both the WebView and the swipe
 * layout.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmelin.android.edu.widget.MenuPopUp;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends Activity {
  private Education education;
  private MagicActivity magicActivity;
  private WebView webView;
  private MagicContext magicContext;
  private LinearLayout menuLayout;
  private WebViewReceiver webViewReceiver;
  private TextView msgTextView;
  private Button exitButton;
  private SwipeRefreshLayout swipeLayout;
  private MenuPopUp popupMenu;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.menu);

    // main library setup
    education = new Education(this);

    // setup utility
    magicActivity = new MagicActivity(this);
    magicContext = new MagicContext(this);

    // setup app storage namespace
    magicContext.appStorage("EDU");

    msgTextView = (TextView) findViewById(R.id.appMessage);

    // setup menu
    menuLayout = (LinearLayout) findViewById(R.id.layout_menu);

    exitButton = (Button) findViewById(R.id.header_exit);
    exitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A page that customised Back hears the press as its action instead of the window closing.
        if (TextUtils.isEmpty(education.isCustomiseBack())) {
          finish();
        } else {
          Helper.emitAppEvent(getApplicationContext(), "invokeAction", education.isCustomiseBack());
        }
      }
    });

    // setup webview
    webView = (WebView) findViewById(R.id.webview);
    // Unlike MainActivity, the URL is passed through undecorated; only links off the main site are
    // intercepted, and open in the browser.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // When openOutside returns true the WebView does not load the URL; false lets it load in
        // place.
        return education.openOutside(url);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d(Config.APP_LOG_TAG, "WebView ErrorCode = " + errorCode);
        // The codes are WebView's negative ERROR_ constants; any of them swaps in the local error page.
        if (errorCode < 0) {
          view.loadUrl("file:///android_asset/404.html");
        }
      }
    });

    // setup webview
    education.setupWebView(webView);
    // disable long click for popup text, image and etc
    education.disableLongClick();

    swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
    swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // When the page has taken over refresh, the spinner stays up and a page_refresh action is
        // emitted with the redirection and window parameters; otherwise the spinner is stopped at
        // once with a skip message.
        if (education.customiseRefresh) {
          magicActivity.toast(getString(R.string.msg_refreshing), true);
          Helper.emitAppEvent(getApplicationContext(), "invokeAction",
              "page_refresh",
              education.getRedirection(),
              education.getWinParam(),
              education.getWinOption(),
              education.getWinConfig()
          );
        } else {
          swipeLayout.setRefreshing(false);
          magicActivity.toast(getString(R.string.msg_refresh_skip), false);
        }
      }
    });
    swipeLayout.setProgressBackgroundColor(android.R.color.white);

    // initial receiver
    if (webViewReceiver == null) {
      Log.d(Config.APP_LOG_TAG, "MenuActivity registered web receiver");
      // The receiver also gets the swipe layout and is registered under the same package-prefixed
      // action and permission as in MainActivity.
      webViewReceiver = new WebViewReceiver(webView, swipeLayout);
      IntentFilter receiverFilter = new IntentFilter();
      receiverFilter.addAction(getApplicationContext().getPackageName() + "_APP_RECEIVER_WEBVIEW");
      registerReceiver(webViewReceiver, receiverFilter, Helper.RECEIVER_PERMISSION, null);

    }
    // setup webview cookie
    CookieManager cookieManager = CookieManager.getInstance();
    education.setupCookie(cookieManager);
    // start main library
    education.startUp(null);

    education.getWinOption();

    // setup popup menu
    setupMenu(education.getWinConfig());
  }

  private void hideMenu() {
    // Collapses the menu by giving it zero height instead of removing it from the layout.
    ViewGroup.LayoutParams lp = menuLayout.getLayoutParams();
    lp.height = 0;
    menuLayout.setLayoutParams(lp);
  }

  /**
   * Expects a JSON array of objects, each with a title and optionally a child array and an action
   * string; an empty string, an empty array or a single item without a child key hides the menu,
   * while a parse failure is only logged.
   */
  private void setupMenu(final String winConfig) {
    if (TextUtils.isEmpty(winConfig)) {
      hideMenu();
    } else {
      try {
        final JSONArray configMenu = new JSONArray(winConfig);

        if (configMenu.length() > 0) {
          menuLayout.removeAllViews();
          for (int i = 0; i < configMenu.length(); i++) {
            final JSONObject item = configMenu.getJSONObject(i);
            // Checked on every pass but can only match when there is one item, before any view is
            // added: [{"title":"A","action":"x"}] hides the menu, while [{"title":"A","child":[]}]
            // shows one item with no arrow.
            if (configMenu.length() == 1 && !item.has("child")) {
              hideMenu();
              return;
            }
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.menu_item, null);
            // Weight 1.0 on every item shares the row width equally among them.
            itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            TextView name = (TextView) itemLayout.findViewById(R.id.menu_item_name);
            name.setText(item.getString("title"));

            // The up arrow marks only items whose child array is non-empty.
            if (item.has("child") && item.getJSONArray("child").length() > 0) {
              name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up_black, 0);
            } else {
              name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            itemLayout.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                try {
                  if (item.has("child") && item.getJSONArray("child").length() > 0) {
                    // The popup is 10 px wider than the tapped item, and the field keeps only the
                    // most recent popup.
                    popupMenu = new MenuPopUp(getApplicationContext(), item.getJSONArray("child"), v.getWidth() + 10, 0);
                    popupMenu.showAtLocation(v);
                  } else if (item.has("action")) {
                    // A leaf item emits invokeAction with ans_menu and its action; an item with
                    // neither non-empty children nor an action does nothing when tapped.
                    Helper.emitAppEvent(getApplicationContext(), "invokeAction", "ans_menu", item.getString("action"));
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                }

              }
            });

            menuLayout.addView(itemLayout);
          }
        } else {
          hideMenu();
        }
      } catch (JSONException e) {
        // Any error while building stops the loop, and items already added stay in the layout.
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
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
  public void onDestroy() {
    if (webViewReceiver != null) {
      try {
        // The try swallows the exception unregisterReceiver throws when the receiver is not
        // registered.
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

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (education != null) {
      education.onActivityResult(requestCode, resultCode, data);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The back press is the exit click.
   */
  @Override
  public void onBackPressed() {
    exitButton.performClick();
  }

}
