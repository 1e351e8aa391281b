/*
 * Drives the ESMS3Edu page object of a running main window the way portal script would, calling
 * its methods by name through call and checking the strings they answer. Some answers come back
 * directly. Others show up as a loaded URL, a page event or a header widget, which the tests read
 * from the views and from AppRun. The pilot test sends its broadcasts before it opens a main
 * window, and reads the header only afterward.
 */
package com.evmelin.android.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** What the portal page asks of the main window: configuration, navigation; and the pilot's broadcast. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    @Rule
    public final AppRun run = new AppRun();

    /**
     * Reads the URL that the main window's WebView reports, which is where loadUrl, showmain and
     * showhome land.
     */
    private static String url(MainActivity main) {
        return ((WebView) main.findViewById(R.id.webview)).getUrl();
    }

    @Test
    public void configurationCallsReadAndKeepSettings() {
        MainActivity main = run.main();
        Education edu = (Education) AppRun.page(main, "ESMS3Edu");
        String site = run.site.getUrl();
        edu.call("setconfig", "term", "spring");
        assertEquals("spring", edu.call("getconfig", "term"));
        assertTrue(edu.call("getconfigmap").contains("\"school\":\"TJSNKXX\""));
        // The storage URL is the portal URL with storage/ appended.
        assertEquals(site + "storage/", edu.call("getstorageurl"));
        assertEquals(site, edu.call("getportalurl"));
        // An empty portal is not kept as empty: getportalurl then answers the fixed loopback
        // default. The site is therefore set back before the page URL is joined to it.
        edu.call("setportalurl", "");
        assertEquals("http://127.0.0.1:8880/", edu.call("getportalurl"));
        edu.call("setportalurl", site);
        // A relative page path is joined to the portal, so with the portal at the test site,
        // pages/ gives site + pages/.
        edu.call("setpageurl", "pages/");
        assertEquals(site + "pages/", edu.call("getpageurl"));
        Config.getInstance(run.app).setValue("CONF_SETTINGS_NOTICE", "Exams on Monday");
        assertEquals("Exams on Monday", edu.call("getnotice"));
        edu.call("clearnotice");
        assertEquals("", edu.call("getnotice"));
        // The network type lists each connection name wrapped in dots, so one Wi-Fi link gives
        // .WIFI. and two links give a string such as .WIFI.APN.
        assertTrue(edu.call("getnetworktype").matches("\\.((WIFI|APN|ETH)\\.)+"));
        // The tag name is the configured school code, TJSNKXX from the config map, in lower case.
        assertEquals("tjsnkxx", edu.call("getTagName"));
        edu.call("setsavefluxmode", "ON");
        assertEquals("ON", edu.call("getsavefluxmode"));
        // loadUrl fills ${school} from the configuration before loading, so the query ends
        // school=TJSNKXX.
        edu.call("loadUrl", site + "pages/index.html?school=${school}");
        assertEquals(site + "pages/index.html?school=TJSNKXX", url(main));
    }

    @Test
    public void menuAndPageCallsSwitchPages() throws Exception {
        MainActivity main = run.main();
        Education edu = (Education) AppRun.page(main, "ESMS3Edu");
        // Contact is asked for before any logon, so the page it switches to is logon.
        main.findViewById(R.id.menuContact).performClick();
        assertEquals("logon", edu.call("getcurrentpage"));

        run.logon(main, "alice", "alice-pass");
        main.findViewById(R.id.menuSetting).performClick();
        assertEquals("setting", edu.call("getcurrentpage"));
        // Each switch is also told to the page as a switchPage event that names the new page.
        assertTrue(run.pageEvents().contains("javascript:window.emitAppEvent(\"switchPage\", \"setting\")"));
        edu.openChannel(Education.CHANNEL_FUNCTION);
        assertEquals("func", edu.call("getcurrentpage"));

        edu.call("setpageurl", "pages/");
        // showmain and showhome resolve index.html and homepage.html under the page URL just set.
        edu.call("showmain");
        assertEquals(run.site.getUrl() + "pages/index.html", url(main));
        edu.call("showhome");
        assertEquals(run.site.getUrl() + "pages/homepage.html", url(main));
    }

    @Test
    public void pilotBroadcastSetsThePortalAndIsReceipted() {
        // The first pilot broadcast carries only a page and no portal. The second adds the portal
        // and a display name.
        run.app.sendBroadcast(new Intent("com.evmelin.android.ipilot.pilot").putExtra("page", "pages/"));
        ShadowLooper.idleMainLooper();
        run.app.sendBroadcast(new Intent("com.evmelin.android.ipilot.pilot")
                .putExtra("portal", run.site.getUrl()).putExtra("name", "Pilot School").putExtra("page", "pages/"));
        ShadowLooper.idleMainLooper();
        // Only the first receipt broadcast is checked. If none was sent, get() throws and the test
        // fails.
        Intent receipt = run.broadcasts().stream()
                .filter(i -> "com.evmelin.android.ipilot.receipt".equals(i.getAction())).findFirst().get();
        assertEquals(run.app.getString(R.string.app_name), receipt.getStringExtra("receipt"));

        MainActivity main = run.main();
        TextSwitcher switcher = (TextSwitcher) main.findViewById(R.id.headerSwitcher);
        String pilot = run.app.getString(R.string.msg_pilot_name, "Pilot School");
        // A TextSwitcher keeps two TextViews and alternates between them, so the pilot name may be
        // in either child.
        assertTrue(pilot.equals(((TextView) switcher.getChildAt(0)).getText().toString())
                || pilot.equals(((TextView) switcher.getChildAt(1)).getText().toString()));
        // The page hears appResume with the homepage under the pilot's portal and page path.
        assertTrue(run.pageEvents().contains("javascript:window.emitAppEvent(\"appResume\", \"\", \"msg\", \""
                + run.site.getUrl() + "pages/homepage.html\")"));
    }
}
