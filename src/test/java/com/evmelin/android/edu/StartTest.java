/*
 * Runs the app start as a user would and checks what each path shows. AppRun.launch goes through
 * the launcher and permissions. It returns the intent for the next window, or null when the start
 * stops early, and the failure cases check the toast that gives the reason. The first test then
 * builds the main window by hand to see what it loads and shows on a fresh install.
 */
package com.evmelin.android.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The start, run as its user does: launcher, permissions, then the main window. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void freshInstallShowsThePortalHome() {
        Intent next = run.launch();
        // A fresh install goes straight to the main window with status 11.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(11, next.getIntExtra("AUTH_STATUS_KEY", 0));

        // Only create runs here, so the first URL loaded can be read before start and resume can
        // load another.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).create();
        MainActivity main = controller.get();
        String url = shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
        controller.start().resume().visible();
        // The notice toast is not up yet when resume returns, so the test waits for any toast
        // before reading it.
        AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        TextSwitcher switcher = (TextSwitcher) main.findViewById(R.id.headerSwitcher);
        List<String> slogan = new ArrayList<>();
        for (int i = 0; i < switcher.getChildCount(); i++) {
            slogan.add(((TextView) switcher.getChildAt(i)).getText().toString());
        }
        // This is printed before the asserts, so a failing run still shows what was on screen.
        System.out.println("screen: url=" + url + " toast=" + ShadowToast.getTextOfLatestToast() + " slogan=" + slogan);
        assertEquals(run.site.getUrl() + "appportal/", url);
        assertEquals("Welcome back to school", ShadowToast.getTextOfLatestToast());
        // Keeping only texts found in app_slogn leaves at least one when the header is showing a
        // slogan.
        slogan.retainAll(Arrays.asList(run.app.getResources().getStringArray(R.array.app_slogn)));
        assertTrue("the header rolls the app_slogn slogans", !slogan.isEmpty());

        ((Education) AppRun.page(main, "ESMS3Edu")).call("clearnotice");
        ShadowToast.reset();
        AppRun.open(MainActivity.class, run.launch());
        assertTrue("the notice is toasted once", !ShadowToast.showedToast("Welcome back to school"));
    }

    @Test
    public void backendDownStopsAtTheWelcome() {
        run.stop();
        // With the backend stopped, the start stops: launch returns null and the init-failed
        // message is toasted.
        assertNull(run.launch());
        assertTrue(ShadowToast.showedToast(run.app.getString(R.string.msg_error_init_failed)));
    }

    @Test
    public void aRefusedPermissionIsNamed() {
        // The permission named here is refused. The toast is the generic not-granted text followed
        // by that permission's name in square brackets.
        run.launch(android.Manifest.permission.WRITE_SETTINGS);
        assertEquals(run.app.getString(R.string.msg_err_permission_not_granted)
                + "[" + run.app.getString(R.string.msg_permission_write_settings) + "]", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkIsToasted() {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both Wi-Fi and mobile report disconnected, so no network is usable and the start stops
        // with the network message.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        assertNull(run.launch());
        assertTrue(ShadowToast.showedToast(run.app.getString(R.string.msg_network_invalid)));
    }
}
