package net.fennono.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.MainSite;

/** The helper set as a page calls it (ESMS3Activity, ESMS3Context) and its HTTP helpers against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MagicTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainSite site;

    @Before
    public void setUp() throws Exception {
        site = new MainSite(0, new File("stubs/standin/mainsite.json"));
    }

    @After
    public void tearDown() {
        site.stop();
    }

    @Test
    public void activityCallsShowTheirControls() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MagicActivity page = new MagicActivity(activity);
        page.call("toast", "hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        assertEquals(Locale.getDefault().getCountry(), page.call("getLocaleCountry"));

        page.call("loading", "t", "x");
        ShadowLooper.idleMainLooper();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        page.call("loading");
        ShadowLooper.idleMainLooper();
        assertFalse(loading.isShowing());

        page.call("openSetting");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("", page.call("noSuchCall", "x"));
    }

    @Test
    public void contextCallsAnswerFromTheAppAndItsStorage() {
        MagicContext page = new MagicContext(app);
        page.appStorage("EDU");
        assertEquals("true", page.call("appStorageSet", "k", "v"));
        assertEquals("v", page.call("appStorageGet", "k", "none"));
        page.call("appStorageRemove", "k");
        assertEquals("none", page.call("appStorageGet", "k", "none"));

        assertEquals("http://127.0.0.1:8880/", page.call("getMeta", "MAIN_SITE"));
        assertEquals("com.evmelin.android.edu.tjsnkxx", page.call("getPackageName"));
        assertEquals("School Messenger TJSNKXX", page.call("getAppName"));
        assertEquals("416", page.call("getVersionCode"));
        assertEquals("true", page.call("isAppInstalled", "com.evmelin.android.edu"));
        assertTrue(page.call("getInstalledAppJSON", "com.evmelin").contains("\"code\":416"));
        assertEquals("true", page.call("isNetworkAvailable"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", page.call("getDeviceId"));
    }

    @Test
    public void httpHelpersAnswerBodiesStatusAndHeaders() throws Exception {
        assertTrue(MagicUtils.httpGet(site.getUrl() + "appportal/", null).contains("School portal"));
        HashMap<String, String> logon = new HashMap<>();
        logon.put("name", "alice");
        logon.put("pwd", "alice-pass");
        HashMap<String, Object> reply = MagicUtils.httpPostX(site.getUrl() + "rpc/auth/", logon, null);
        assertEquals(200, reply.get("code"));
        assertTrue(((HashMap<?, ?>) reply.get("header")).get("Set-Cookie").toString().startsWith("connect.sid="));
        String token = new JSONObject((String) reply.get("data")).getJSONObject("data").getString("token");

        HashMap<String, Object> missing = MagicUtils.httpPostX(site.getUrl() + "no/such/page.html", null, null);
        assertEquals(404, missing.get("code"));
        assertNull(missing.get("data"));
        assertNull(MagicUtils.httpGet("http://127.0.0.1:1/", null));

        File picture = File.createTempFile("picture", ".png");
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff});
        HashMap<String, String> fields = new HashMap<>();
        fields.put("name", "ALICE");
        fields.put("token", token);
        fields.put("channel", "class-3");
        fields.put("ext", "png");
        HashMap<String, String> files = new HashMap<>();
        files.put("Filedata", picture.getPath());
        JSONObject kept = new JSONObject(MagicUtils.upload(site.getUrl() + "rpc/upload/", fields, null, files)).getJSONObject("data");
        assertEquals("class-3", kept.getString("channel"));
        assertEquals(6, kept.getInt("size"));
    }
}
