package com.evmelin.android.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.evmelin.android.edu.auth.Authentication;
import com.evmelin.android.edu.data.Group;
import com.evmelin.android.edu.data.Message;
import com.evmelin.android.edu.push.Push;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.MainSite;

/** Runs the app as its user does, in Robolectric, against the main-site stand-in. */
public class AppRun extends ExternalResource {
    /** What the page hears once a log on's session check is done. */
    public static final String REFRESHED = "javascript:window.emitAppEvent(\"invokeAction\", \"refreshed_session\", \"true\")";
    public Application app;
    public MainSite site;

    /** The app's singletons outlive a test in Robolectric's sandbox: each run starts them anew. */
    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each class keeps its singleton in a static "instance" field. Clearing it makes
        // getInstance build a new one against this run's site.
        for (Class<?> c : new Class<?>[]{Config.class, Authentication.class, Message.class, Group.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Push keeps static alias state too, and it is reset for the same reason.
        Push.isAliasLoaded = false;
        Push.APP_PUSH_RECEIVER_ALIAS = "";
        site = new MainSite(0, new File("stubs/standin/mainsite.json"));
        // The site address has to be in Config before any window starts, because the app reads it
        // from there.
        Config.getInstance(app).setMainSite(site.getUrl());
    }

    @Override
    protected void after() {
        stop();
    }

    public void stop() {
        site.stop();
    }

    /** The main window with alice logged on and her session checked; its own start left behind. */
    public MainActivity loggedOn() throws Exception {
        MainActivity main = main();
        logon(main, "alice", "alice-pass");
        // The logon call returns before the session check finishes; REFRESHED marks the end of
        // that check.
        waitFor(() -> pageEvents().contains(REFRESHED));
        // Each call removes one started window. Draining them all means the next opened() sees
        // only what the test itself starts.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // the launcher's start of the main window is not the page's
        }
        return main;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // Wall-clock deadline: the condition gets 10 s before the assert fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each turn advances the main looper by 50 ms, then sleeps 20 ms of real time so the
            // app's background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The launcher, its permissions granted (but those refused) as the user does; answers what it starts next. */
    public Intent launch(String... refused) {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity activity = welcome.get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // The permission dialog counts as a started window; dropping it leaves the app's own
            // start as the next one.
            shadowOf(app).getNextStartedActivity();
            int[] granted = new int[request.requestedPermissions.length];
            for (int i = 0; i < granted.length; i++) {
                // -1 and 0 are PERMISSION_DENIED and PERMISSION_GRANTED. Only the granted ones are
                // also granted on the application.
                granted[i] = java.util.Arrays.asList(refused).contains(request.requestedPermissions[i]) ? -1 : 0;
                if (granted[i] == 0) {
                    shadowOf(app).grantPermissions(request.requestedPermissions[i]);
                }
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            if (refused.length > 0) {
                // With any permission refused, the launcher is not expected to go on, so there is
                // no started window to answer.
                return null;
            }
        }
        // Waits for either a started window or the init-failed toast. In the toast case,
        // getNextStartedActivity answers null.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null
                || ShadowToast.showedToast(app.getString(R.string.msg_error_init_failed)));
        return shadowOf(app).getNextStartedActivity();
    }

    /** The broadcasts sent so far, oldest first (the app's threads go on adding to them). */
    public List<Intent> broadcasts() {
        List<Intent> sent = new ArrayList<>();
        // toArray takes a copy first, because the app's threads may add broadcasts while the loop
        // runs.
        for (Object i : shadowOf(app).getBroadcastIntents().toArray()) {
            if (i != null) {
                sent.add((Intent) i);
            }
        }
        return sent;
    }

    /** The javascript the app has sent to its pages, oldest first. */
    public List<String> pageEvents() {
        List<String> events = new ArrayList<>();
        for (Intent i : broadcasts()) {
            // Only broadcasts carrying this extra are javascript sent to a page.
            if (i.hasExtra("BUNDLE_WEBVIEW_REDIRECT")) {
                events.add(i.getStringExtra("BUNDLE_WEBVIEW_REDIRECT"));
            }
        }
        return events;
    }

    /** The main window the launcher goes on to. */
    public MainActivity main() {
        return open(MainActivity.class, launch());
    }

    /** The page's interface object of a window, e.g. "ESMS3Edu". */
    public static Object page(Activity window, String name) {
        return shadowOf((android.webkit.WebView) window.findViewById(R.id.webview)).getJavascriptInterface(name);
    }

    /** Logs on as the portal page does: asks the auth site, then hands its answer to the app. */
    public String logon(MainActivity main, String name, String password) throws Exception {
        java.util.HashMap<String, String> form = new java.util.HashMap<>();
        form.put("name", name);
        form.put("pwd", password);
        String reply = net.fennono.android.utils.MagicUtils.httpPost(site.getUrl() + "rpc/auth/", form, null);
        // A failed request or a reply without "data" is handed on as "{}".
        String data = Helper.getJSONString(reply, "data");
        ((Education) page(main, "ESMS3Edu")).call("logonCallback", name, data == null ? "{}" : data);
        return data;
    }

    /** The window that from started for a result, checked to be the one asked for, and run. */
    public static <T extends Activity> T opened(Activity from, Class<T> type, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // Fails unless the next started window is of the asked type and was started with the asked
        // request code.
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
