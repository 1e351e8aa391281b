/*
 * Exercises the session flow across the ESMS3Edu and ESMS3Auth page objects and the Authentication
 * singleton. It covers logon results from the page callback and from the backing site, the token
 * check on the next launch, logout, and verify with no server. Outcomes are read from the auth
 * fields, the cookie store, the recorded broadcasts, the page events and the status string the
 * page reads with getstatus. Some steps finish after the call returns, so those tests wait on a
 * page event before asserting.
 */
package com.evmelin.android.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import com.evmelin.android.edu.auth.Authentication;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.MainSite;

/** Log on, verify at the next start, and log out, as the portal page and the user do them. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Rule
    public final AppRun run = new AppRun();

    /**
     * Returns true when any recorded broadcast has this action and its extra equals value. An
     * intent that lacks the extra gives null, which never equals value, so it is passed over.
     */
    private boolean sent(String action, String key, String value) {
        for (Intent i : run.broadcasts()) {
            if (action.equals(i.getAction()) && value.equals(i.getStringExtra(key))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void logonStoresTheTokenAndTellsThePage() throws Exception {
        MainActivity main = run.main();
        Education edu = (Education) AppRun.page(main, "ESMS3Edu");
        // A logon callback whose JSON holds no token counts as a failed logon: the fail message is
        // toasted and the status is 11.
        edu.call("logonCallback", "bob", "{\"nickname\":\"no token\"}");
        assertTrue(ShadowToast.showedToast(run.app.getString(R.string.msg_logon_fail)));
        assertEquals("11", edu.call("getstatus"));

        run.logon(main, "alice", "alice-pass");
        // The logged-on fields are read from the ESMS3Auth object that the main window hands its
        // page.
        Authentication auth = (Authentication) AppRun.page(main, "ESMS3Auth");
        assertEquals("alice", auth.getName());
        assertEquals("Alice Wang", auth.getNickname());
        assertEquals("parent", auth.getRole());
        assertEquals("msg,contact,album", auth.getPermission());
        assertTrue(auth.getInfo().contains(auth.getToken()));
        // The token is also set as a cookie for the site URL, so the page's own requests to the
        // site carry it.
        assertTrue(CookieManager.getInstance().getCookie(run.site.getUrl()).contains("token=" + auth.getToken()));
        // A successful logon registers the user name with the school's push receiver through a
        // STRING_REG broadcast.
        assertTrue(sent("COM.EVMELIN.ANDROID.EDU.PUSHRECEIVER.TJSNKXX", "STRING_REG", "alice"));
        assertEquals("22", edu.call("getstatus"));
        assertTrue(run.pageEvents().contains("javascript:window.emitAppEvent(\"updateInfo\", \"setting\")"));
        // The refresh after logon is recorded later than the logon itself, so the test blocks on
        // AppRun.REFRESHED before logging on again.
        AppRun.waitFor(() -> run.pageEvents().contains(AppRun.REFRESHED));

        // Toasts are cleared here so that the fail toast from the first callback cannot satisfy
        // the next check.
        ShadowToast.reset();
        run.logon(main, "bob", "wrong-pass");
        assertTrue("a wrong password fails while alice is logged on", ShadowToast.showedToast(run.app.getString(R.string.msg_logon_fail)));
        assertFalse(sent("COM.EVMELIN.ANDROID.EDU.PUSHRECEIVER.TJSNKXX", "STRING_REG", "bob"));
        assertEquals("alice", auth.getName());
    }

    @Test
    public void nextStartVerifiesTheStoredToken() throws Exception {
        run.logon(run.main(), "alice", "alice-pass");
        // launch runs the start and returns the intent it would open next. With a token stored,
        // its status extra is 22.
        Intent next = run.launch();
        assertEquals(22, next.getIntExtra("AUTH_STATUS_KEY", 0));
        assertFalse(Config.getInstance(run.app).getValue("CONF_SETTINGS_SESSIONID", "").isEmpty());

        Education edu = (Education) AppRun.page(AppRun.open(MainActivity.class, next), "ESMS3Edu");
        // A second MainSite built from the same file did not issue the stored token. Pointing the
        // main site at it makes refreshsession report false, clear the token, and turn the next
        // launch back to status 11.
        MainSite restarted = new MainSite(0, new java.io.File("stubs/standin/mainsite.json"));
        Config.getInstance(run.app).setMainSite(restarted.getUrl());
        try {
            edu.call("refreshsession");
            AppRun.waitFor(() -> run.pageEvents().contains("javascript:window.emitAppEvent(\"invokeAction\", \"refreshed_session\", \"false\")"));
            assertEquals("", Authentication.getInstance(run.app).getToken());
            assertEquals(11, run.launch().getIntExtra("AUTH_STATUS_KEY", 0));
        } finally {
            restarted.stop();
        }
    }

    @Test
    public void logoutClearsTheSessionAndShowsTheLogon() throws Exception {
        Education edu = (Education) AppRun.page(run.loggedOn(), "ESMS3Edu");
        edu.call("logout");
        // Logout finishes after the call returns, and the switchPage to logon marks its end.
        AppRun.waitFor(() -> run.pageEvents().contains("javascript:window.emitAppEvent(\"switchPage\", \"logon\")"));
        Authentication auth = Authentication.getInstance(run.app);
        assertEquals("", auth.getToken());
        assertEquals("", auth.getPermission());
        // The push registration is withdrawn with STRING_DEL for the user who was logged on.
        assertTrue(sent("COM.EVMELIN.ANDROID.EDU.PUSHRECEIVER.TJSNKXX", "STRING_DEL", "alice"));
        assertTrue(run.pageEvents().contains("javascript:window.emitAppEvent(\"updateInfo\", \"contact\")"));
        assertEquals("11", edu.call("getstatus"));
    }

    @Test
    public void verifyChecksCredentialsBeforeTheNetworkAndRepliesBeforeTokens() {
        Authentication auth = Authentication.getInstance(run.app);
        // With no name or token, verify answers UNAUTH.
        assertEquals(Authentication.AUTH_STATUS_UNAUTH, auth.verify());
        auth.setName("alice");
        auth.setToken("not-issued");
        // With credentials set but the site stopped, verify answers UNKOWN and keeps the token
        // instead of clearing it.
        run.stop();
        assertEquals(Authentication.AUTH_STATUS_UNKOWN, auth.verify());
        assertEquals("not-issued", auth.getToken());
    }

}
