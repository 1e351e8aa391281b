package net.fennono.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.provider.Settings;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The helper set as a page calls it (ESMS3Activity, ESMS3Context). */
@RunWith(RobolectricTestRunner.class)
public class MagicTest {
    private final Application app = RuntimeEnvironment.getApplication();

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
        page.call("loading", "t", "x", "true");
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse("a cancelable loading closes with Back", ShadowDialog.getLatestDialog().isShowing());

        page.call("openSetting");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("", page.call("noSuchCall", "x"));
    }

    @Test
    public void contextCallsAnswerFromTheAppAndItsStorage() {
        MagicContext page = new MagicContext(app);
        assertEquals("false", page.call("appStorageRemove", "k"));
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
}
