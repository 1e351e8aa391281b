/*
 * Checks the windows and native controls the page reaches through ESMS3Edu. These are child
 * windows opened for a result, menus, pickers, header controls, dialogs, device calls, link
 * routing, scanning and location. Each test starts from a logged-on main window whose page URL is
 * pages/, so a page name such as detail resolves under the test site. A call that opens a window
 * is followed by running that window, acting on it, and handing its result back to the main window
 * with returned. The page's answer is then looked for as an exact emitAppEvent string with heard.
 * Calls that change views post their work, so those steps idle the main looper before reading the
 * view.
 */
package com.evmelin.android.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.CalendarContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.yzq.zxinglibrary.android.CaptureActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The windows and controls the page drives through ESMS3Edu, from a logged-on main window. */
@RunWith(RobolectricTestRunner.class)
public class WindowTest {
    @Rule
    public final AppRun run = new AppRun();
    private MainActivity main;
    private Education edu;

    @Before
    public void setUp() throws Exception {
        // Every test needs a logged-on main window, because the calls below act on that window's
        // page.
        main = run.loggedOn();
        edu = (Education) AppRun.page(main, "ESMS3Edu");
        // With this page URL, openwin given a bare name such as detail loads site +
        // pages/detail.html.
        edu.call("setpageurl", "pages/");
    }

    /**
     * Builds the exact event text and looks for it among the page events. For example,
     * heard("invokeAction", "close", "done") looks for
     * javascript:window.emitAppEvent("invokeAction", "close", "done"). args must hold at least the
     * event name, and the match is on the whole string, so every argument must be given in order.
     */
    private boolean heard(String... args) {
        StringBuilder js = new StringBuilder("javascript:window.emitAppEvent(\"" + args[0] + "\"");
        for (int i = 1; i < args.length; i++) {
            js.append(", \"").append(args[i]).append("\"");
        }
        return run.pageEvents().contains(js + ")");
    }

    /** The window the page asked for, run; its answer handed back to the main window when it is done. */
    private <T extends Activity> T opened(Class<T> type, int requestCode) {
        return AppRun.opened(main, type, requestCode);
    }

    /**
     * Passes the window's result code and data to the main window as its activity result, the way
     * the platform does when a started window ends. Call it only after the window has set its
     * result.
     */
    private void returned(Activity window) {
        shadowOf(main).receiveResult(new Intent(main, window.getClass()), shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());
    }

    @Test
    public void openwinOpensAWindowThatAnswersItsOpener() {
        edu.call("openwin", "detail", "p=1", "opt");
        // openwin starts its window with request code 4.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(4, started.requestCode);
        // Only create runs first, so the URL that the new window loads from the name can be read
        // before resume.
        ActivityController<HtmlActivity> window = Robolectric.buildActivity(HtmlActivity.class, started.intent).create();
        assertEquals(run.site.getUrl() + "pages/detail.html", shadowOf((WebView) window.get().findViewById(R.id.webview)).getLastLoadedUrl());
        HtmlActivity win = window.start().resume().visible().get();
        Education page = (Education) AppRun.page(win, "ESMS3Edu");
        assertEquals("p=1", page.call("getwinparam"));
        page.call("setwinparam", "p=2");
        assertEquals("p=2", page.call("getwinparam"));
        page.call("setwindefault", "d");
        assertEquals("d", page.call("getwindefault"));
        assertEquals("opt", page.call("getwinoption"));
        page.call("closewin", "done");
        // closewin finishes the window and tells its own page close with the value given.
        assertTrue(win.isFinishing() && heard("invokeAction", "close", "done"));
        returned(win);
        // The main page hears page_return with the window name and the opening parameter p=1, even
        // though setwinparam changed it inside the window.
        assertTrue(heard("invokeAction", "page_return", "detail", "p=1"));

        // A full URL is not joined to the page URL. It is started for a result with that URL as
        // the intent data.
        edu.call("openwin", "http://example.org/news");
        assertEquals("http://example.org/news", shadowOf(main).getNextStartedActivityForResult().intent.getDataString());
        // A javascript: URL runs in the main window's own WebView and starts no window.
        edu.call("openwin", "javascript:go()");
        assertEquals("javascript:go()", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    /**
     * Touches down at y 10 and lifts at y 300, a 290-pixel downward drag, which the refresh layout
     * takes as a pull.
     */
    private static void swipe(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 300, 0));
    }

    @Test
    public void openmenuShowsItsBarPopupAndRefresh() {
        // The second item has a child list instead of an action, so clicking it opens a popup that
        // holds Delete.
        edu.call("openmenu", "list", "Menu", "[{\"title\":\"Add\",\"action\":\"add\"},"
                + "{\"title\":\"More\",\"child\":[{\"title\":\"Delete\",\"action\":\"del\"}]}]", "");
        // openmenu starts its window with request code 6.
        MenuActivity menu = opened(MenuActivity.class, 6);
        LinearLayout bar = menu.findViewById(R.id.layout_menu);
        assertEquals("Add", ((TextView) bar.getChildAt(0).findViewById(R.id.menu_item_name)).getText().toString());
        bar.getChildAt(0).performClick();
        assertTrue(heard("invokeAction", "ans_menu", "add"));
        bar.getChildAt(1).performClick();
        ViewGroup popup = (ViewGroup) shadowOf(run.app).getLatestPopupWindow().getContentView();
        assertEquals("Delete", ((TextView) popup.getChildAt(0).findViewById(R.id.menu_item_name)).getText().toString());
        popup.getChildAt(0).performClick();
        assertTrue(heard("invokeAction", "ans_menu", "del"));

        SwipeRefreshLayout refresh = menu.findViewById(R.id.swipe_container);
        // Before customiserefresh, a pull is refused with the skip toast and the spinner stays
        // off.
        swipe(refresh);
        assertTrue(ShadowToast.showedToast(run.app.getString(R.string.msg_refresh_skip)) && !refresh.isRefreshing());
        Education page = (Education) AppRun.page(menu, "ESMS3Edu");
        page.call("customiserefresh");
        swipe(refresh);
        // Once customised, a pull keeps the spinner on and sends the page page_refresh with the
        // arguments the menu was opened with, up to its item JSON.
        assertTrue(refresh.isRefreshing() && run.pageEvents().stream()
                .anyMatch(e -> e.startsWith("javascript:window.emitAppEvent(\"invokeAction\", \"page_refresh\", \"\", \"Menu\", \"\", \"[{")));
        // stoprefreshing, disablerefresh and enablerefresh post to the main thread, so each one is
        // followed by idling the looper.
        page.call("stoprefreshing");
        ShadowLooper.idleMainLooper();
        assertFalse(refresh.isRefreshing());
        page.call("disablerefresh");
        ShadowLooper.idleMainLooper();
        assertFalse(refresh.isEnabled());
        page.call("enablerefresh");
        ShadowLooper.idleMainLooper();
        assertTrue(refresh.isEnabled());

        WebView menuWeb = menu.findViewById(R.id.webview);
        // A host lookup error replaces the page with the bundled 404.html asset.
        shadowOf(menuWeb).getWebViewClient().onReceivedError(menuWeb, android.webkit.WebViewClient.ERROR_HOST_LOOKUP, "", "http://nowhere/");
        assertEquals("file:///android_asset/404.html", shadowOf(menuWeb).getLastLoadedUrl());

        // With a back handler named, back is handed to the page as menu_back and the window does
        // not finish.
        page.call("customiseback", "menu_back");
        menu.onBackPressed();
        assertTrue(!menu.isFinishing() && heard("invokeAction", "menu_back"));
        // After customiseback with no name, the header exit button finishes the menu window.
        page.call("customiseback");
        menu.findViewById(R.id.header_exit).performClick();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void menuConfigsWithoutABarHideIt() {
        // None of these configs gets a bar: not an empty string, not an empty array, not a single
        // item. The bar's height is set to 0 each time.
        for (String config : new String[]{"", "[]", "[{\"title\":\"Only\",\"action\":\"x\"}]"}) {
            edu.call("openmenu", "list", "Menu", config, "");
            MenuActivity menu = opened(MenuActivity.class, 6);
            assertEquals(0, menu.findViewById(R.id.layout_menu).getLayoutParams().height);
        }
    }

    @Test
    public void openchatPollsFasterWhileOpen() {
        edu.call("openchat", "chat", "g=G1", "opt");
        // openchat starts its window with the request code named in Education.
        ChatActivity chat = opened(ChatActivity.class, Education.ACTIVITY_FOR_RESULT_OPENCHAT);
        assertEquals("TRUE", edu.call("ischatwinopen"));
        // While the chat window is open, the polling interval is 10 * 1000 = 10000.
        assertEquals(10 * 1000, edu.getPoolingInverval());
        // Finishing the chat and handing back its result marks the chat closed again and tells the
        // page to update group.
        chat.finish();
        returned(chat);
        assertEquals("FALSE", edu.call("ischatwinopen"));
        assertTrue(heard("updateInfo", "group"));
    }

    @Test
    public void pickersFillThePage() {
        edu.call("pickdate", "d1", "2024/03/05");
        // Request codes are 7, 8 and 9 for date, time and date-time. The date and date-time
        // pickers open on the value passed, so confirming without a change returns it as given.
        Activity picker = opened(DatePickerActivity.class, 7);
        picker.findViewById(R.id.confirmBtn).performClick();
        returned(picker);
        assertTrue(heard("invokeAction", "fill_date", "d1", "2024/03/05"));

        edu.call("picktime", "t1");
        picker = opened(TimePickerActivity.class, 8);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setHour(8);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(30);
        picker.findViewById(R.id.confirmBtn).performClick();
        returned(picker);
        // Hour 8 and minute 30 come back zero-padded as 08:30.
        assertTrue(heard("invokeAction", "fill_time", "t1", "08:30"));

        edu.call("pickdatetime", "dt1", "2024/03/05 08:30");
        picker = opened(DateTimePickerActivity.class, 9);
        picker.findViewById(R.id.confirmBtn).performClick();
        returned(picker);
        assertTrue(heard("invokeAction", "fill_datetime", "dt1", "2024/03/05 08:30"));
    }

    @Test
    public void headerCallsSetTitleColourOptionButtonAndBadges() {
        // A non-empty title is shown in the header text view.
        edu.call("settitle", "Inbox");
        assertEquals("Inbox", edu.call("gettitle"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.headerText).getVisibility());
        // An empty title brings the header switcher into view.
        edu.call("settitle", "");
        assertEquals(View.VISIBLE, main.findViewById(R.id.headerSwitcher).getVisibility());
        edu.call("setbannerbgcolor", "#ff0000");
        // A colour that does not parse is ignored, so the banner keeps #ff0000, read back as
        // opaque 0xffff0000.
        edu.call("setbannerbgcolor", "no colour");
        assertEquals(0xffff0000, ((ColorDrawable) main.findViewById(R.id.layout_header).getBackground()).getColor());

        Button option = main.findViewById(R.id.header_optionBtn);
        // Before setoptionbtn the button has nothing to open, so a click starts no window.
        option.performClick();
        assertNull("nothing to open before setoptionbtn", shadowOf(main).getNextStartedActivityForResult());
        // With a name, both flags true, a page name and a parameter, the button becomes enabled
        // and visible and opens page new with q=1.
        edu.call("setoptionbtn", "Add", "true", "true", "new", "q=1");
        assertEquals("Add", edu.call("getoptionbtnname"));
        assertTrue(option.isEnabled() && option.getVisibility() == View.VISIBLE);
        // Two clicks in a row start one window only. After the clock moves 2 seconds, the scripted
        // click opens the page again.
        option.performClick();
        option.performClick();
        assertEquals("new", opened(HtmlActivity.class, 4).getIntent().getStringExtra("BUNDLE_WEBVIEW_HOMEPAGE"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        edu.call("clickoptionbtn");
        assertEquals("q=1", opened(HtmlActivity.class, 4).getIntent().getStringExtra("BUNDLE_WEBVIEW_PARAMETER"));
        // setoptionbtn with false disables the button, and setoptionbtnname alone enables it again
        // with the new text.
        edu.call("setoptionbtn", "Off", "false");
        assertFalse(option.isEnabled());
        edu.call("setoptionbtnname", "On");
        assertTrue(option.isEnabled() && "On".contentEquals(option.getText()));

        // A count of 3 switches the message tab's top drawable, index 1 of the compound drawables,
        // to the badge version. A count of 0 switches it back.
        edu.call("markbadge", "msg", "3");
        RadioButton messages = main.findViewById(R.id.menuMessage);
        assertEquals(R.drawable.menu_btn_message_badge, shadowOf(messages.getCompoundDrawables()[1]).getCreatedFromResId());
        edu.call("markbadge", "msg", "0");
        assertEquals(R.drawable.menu_btn_message, shadowOf(messages.getCompoundDrawables()[1]).getCreatedFromResId());
        edu.call("clickexitbtn");
        assertTrue(main.isFinishing());
    }

    @Test
    public void dialogsAndDeviceCalls() {
        edu.call("alert", "Title", "Message", "a1", "OK");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(heard("invokeAction", "alert", "a1"));
        edu.call("confirm", "Title", "Sure?", "c1", "Yes", "No");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(heard("invokeAction", "confirm", "c1", "No"));

        // Dialling starts an intent whose data is tel: followed by the number as given.
        edu.call("dialphone", "10086");
        assertEquals("tel:10086", shadowOf(main).getNextStartedActivity().getDataString());
        // A date without times makes an all-day calendar event.
        edu.call("addcalendar", "Exam", "Room 1", "2024-03-05", "", "");
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
        edu.call("addcalendar", "Exam", "Room 1", "2024-03-05", "09:00", "10:30");
        Intent timed = shadowOf(main).getNextStartedActivity();
        // From 09:00 to 10:30 is 90 minutes, and 90 * 60 * 1000 = 5,400,000 between the end and
        // begin extras.
        assertEquals(90 * 60 * 1000, timed.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - timed.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        edu.call("addcalendar", "Exam", "Room 1", "soon", "", "");
        // A date that does not parse gives the bad-parameter toast.
        assertEquals(run.app.getString(R.string.msg_err_calendar_bad_param), ShadowToast.getTextOfLatestToast());
        // getDPI answers the display's densityDpi as a string.
        assertEquals(String.valueOf(main.getResources().getDisplayMetrics().densityDpi), edu.getDPI());
    }

    @Test
    public void scriptedCallsDriveTheNativeUi() {
        // clicknativebytext finds a native control by its text and clicks it, so Settings checks
        // the settings tab.
        edu.call("clicknativebytext", "Settings");
        ShadowLooper.idleMainLooper();
        assertTrue(((RadioButton) main.findViewById(R.id.menuSetting)).isChecked());
        // clicknativebyid takes a resource entry name, here header_home, and its click makes the
        // page show home.
        edu.call("clicknativebyid", "header_home");
        ShadowLooper.idleMainLooper();
        assertTrue(edu.isShowingHome());

        // A text field with a known id is added under layout_menu, and that layout is made
        // visible, for editnativebyid to type into.
        EditText field = new EditText(main);
        field.setId(R.id.confirmBtn);
        ((ViewGroup) main.findViewById(R.id.layout_menu)).addView(field);
        main.findViewById(R.id.layout_menu).setVisibility(View.VISIBLE);
        edu.call("editnativebyid", "confirmBtn", "typed");
        ShadowLooper.idleMainLooper();
        assertEquals("typed", field.getText().toString());

        edu.call("confirm", "Title", "Sure?", "c2", "Yes", "No");
        // CONFIRM::TRUE answers the open confirm with its first label, Yes. confirmperform FALSE
        // answers the next confirm with its second label, No.
        edu.call("clicknativebytext", "CONFIRM::TRUE");
        ShadowLooper.idleMainLooper();
        assertTrue(heard("invokeAction", "confirm", "c2", "Yes"));
        edu.call("confirm", "Title", "Sure?", "c3", "Yes", "No");
        edu.call("confirmperform", "FALSE");
        ShadowLooper.idleMainLooper();
        assertTrue(heard("invokeAction", "confirm", "c3", "No"));
    }

    @Test
    public void linksRouteByKind() {
        WebView web = main.findViewById(R.id.webview);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // A link to an .apk file is claimed and queued with the download manager. app.apk gets the
        // title app-tjsnkxx.apk, carrying the school tag, and a description that starts with
        // Downloading.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/files/app.apk"));
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("app-tjsnkxx.apk", shadowOf(shadowOf(downloads).getRequest(0)).getTitle().toString());
        assertEquals("Downloading app-tjsnkxx.apk", shadowOf(shadowOf(downloads).getRequest(0)).getDescription().toString());
        // A link with another scheme leaves the WebView and becomes the data of a started intent.
        client.shouldOverrideUrlLoading(web, "weixin://dl/chat");
        assertEquals("weixin://dl/chat", shadowOf(main).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(web, "original://http://example.org/a");
        assertEquals("http://example.org/a", shadowOf(main).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(web, "tel:12345");
        assertEquals("tel:12345", shadowOf(main).getNextStartedActivity().getDataString());
        // A link off the main site is also claimed and opened through an intent, and the WebView
        // refuses mixed content.
        assertTrue("a page off the main site opens in the browser", client.shouldOverrideUrlLoading(web, "http://example.org/news"));
        assertEquals("http://example.org/news", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // A page on the main site stays in the WebView and starts no intent.
        client.shouldOverrideUrlLoading(web, run.site.getUrl() + "pages/index.html");
        assertEquals(run.site.getUrl() + "pages/index.html", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(main).getNextStartedActivity());

        // With long clicks disabled, the listener consumes them by returning true. Enabling lets
        // them through by returning false.
        edu.call("disablelongclick");
        assertTrue("the page's long clicks are swallowed", shadowOf(web).getOnLongClickListener().onLongClick(web));
        edu.call("enablelongclick");
        assertFalse(shadowOf(web).getOnLongClickListener().onLongClick(web));
        // clearcache reaches the main WebView's cache.
        edu.call("clearcache");
        assertTrue(shadowOf(web).wasClearCacheCalled());
    }

    @Test
    public void paymentsAnswerUnpaid() {
        // Both payment calls answer the page with the order given and unpaid.
        edu.call("alipay", "order-1");
        edu.call("wxpay", "order-2");
        assertTrue(heard("invokeAction", "alipay", "order-1", "unpaid") && heard("invokeAction", "wxpay", "order-2", "unpaid"));
    }

    @Test
    public void scanAndLocateAnswerThePage() {
        // The code the test expects back is placed in CaptureActivity.inFrontOfCamera before the
        // scan opens.
        CaptureActivity.inFrontOfCamera = "CODE-42";
        edu.call("scancode", "s1");
        // scancode starts the scanner with request code 1001, and the page hears scanCode with the
        // code first and then the id.
        CaptureActivity scanner = opened(CaptureActivity.class, 1001);
        returned(scanner);
        assertTrue(heard("scanCode", "CODE-42", "s1"));

        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(117.2);
        here.setLatitude(39.1);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // locate on answers the last known GPS fix as longitude:latitude, here 117.2:39.1.
        assertEquals("117.2:39.1", edu.call("locate", "on"));
        here.setLongitude(117.3);
        // While location is on, each new fix reaches the page as a location event once the looper
        // runs.
        shadowOf(locations).simulateLocation(here);
        ShadowLooper.idleMainLooper();
        assertTrue(heard("location", "117.3", "39.1"));
        // After locate off, a new fix is not passed to the page.
        edu.call("locate", "off");
        here.setLongitude(117.4);
        shadowOf(locations).simulateLocation(here);
        ShadowLooper.idleMainLooper();
        assertFalse(heard("location", "117.4", "39.1"));
    }
}
