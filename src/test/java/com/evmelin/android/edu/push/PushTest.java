/*
 * Runs the app's push service under Robolectric and feeds it messages the way the app and the push
 * engines do. The app is logged on first. The test then builds the PushService from the start
 * request that logging on produced and waits until the ME engine uid is stored. Most tests send a
 * bundle through Push.notifyService holding "mid:target", an engine and an optional JSON payload.
 * They then check the shared Message store, the posted notifications, the recorded broadcasts, the
 * page's events and the test site's per-uid message endpoint.
 */
package com.evmelin.android.edu.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evmelin.android.edu.AppRun;
import com.evmelin.android.edu.Config;
import com.evmelin.android.edu.Education;
import com.evmelin.android.edu.MainActivity;
import com.evmelin.android.edu.R;
import com.evmelin.android.edu.WelcomeActivity;
import com.evmelin.android.edu.data.Message;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.Collections;
import java.util.List;

import net.fennono.android.utils.MagicUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The push service as Android runs it, fed by the broadcasts the app and the engines send. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The rule is a field, so each test instance gets its own run; every helper below reads the
     * app, site, broadcasts and page events through it.
     */
    @Rule
    public final AppRun run = new AppRun();
    private MainActivity main;
    private PushService service;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Robolectric records the start of PushService that logging on causes, but does not run
        // it, so setUp waits for that request and then builds the service itself from the same
        // intent.
        main = run.loggedOn();
        AppRun.waitFor(() -> shadowOf(run.app).peekNextStartedService() != null);
        Intent started = shadowOf(run.app).getNextStartedService();
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        // The service is created and then given one start command (flags 0, start id 1), the order
        // Android uses, so its start-up work runs before any test feeds it.
        service = Robolectric.buildService(PushService.class, started).create().startCommand(0, 1).get();
        notifications = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tests that query the site for uid ME depend on the ME engine being bound, so setUp
        // waits for the PUSH preferences to hold that uid.
        AppRun.waitFor(() -> "ME".equals(run.app.getSharedPreferences("PUSH", 0).getString("PUSH_ENG_UID_ME", null)));
    }

    /**
     * The body is put in as a JSON string, not a nested object, so the service has to parse it a
     * second time; "usr" must match the logged-on user for the message to be kept.
     */
    private static String payload(String mid, String usr, String content) throws Exception {
        return new JSONObject().put("mid", mid).put("usr", usr).put("title", "Notice").put("launcher", "*:*").put("target", "*")
                .put("body", new JSONObject().put("type", "group").put("id", "G1").put("name", "Class 3")
                        .put("sender", "T01").put("content", content).put("ctd", 1700000200000L).toString()).toString();
    }

    /**
     * The message id is "mid:target", where "*" targets any app. The engine is always the app
     * itself, and the payload is left out when it is null so the service has to obtain the content
     * another way.
     */
    private void deliver(String msg, String payload) {
        Bundle data = new Bundle();
        data.putString(Push.BUNDLE_FROM_PUSH_MSG_KEY, msg);
        data.putString(Push.BUNDLE_FROM_PUSH_ENG_KEY, Push.APP_PUSH_ENG_SELF);
        if (payload != null) {
            data.putString(Push.BUNDLE_FROM_PUSH_PAYLOAD_KEY, payload);
        }
        Push.notifyService(run.app, data);
        // Idling the main looper runs the work notifyService queued, so the delivery is under way
        // before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Any notification titled with the app's own name is skipped, so the count covers only the
     * notifications built from messages.
     */
    private List<Notification> messages() {
        List<Notification> all = new java.util.ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (!run.app.getString(R.string.app_name).equals(shadowOf(n).getContentTitle().toString())) {
                all.add(n);
            }
        }
        return all;
    }

    /**
     * Checks the app-wide Message store by mid, so it sees what the service saved no matter which
     * path delivered it.
     */
    private static boolean stored(String mid) {
        return Message.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).isExist(mid);
    }

    @Test
    public void serviceShowsTheUserAndBindsTheMeEngine() {
        // Notification 6579 is the one whose text names the logged-on user; its text is filled in
        // later than the notification itself, so the wait checks the ending as well.
        AppRun.waitFor(() -> shadowOf(notifications).getNotification(6579) != null
                && shadowOf(shadowOf(notifications).getNotification(6579)).getContentText().toString().endsWith("Alice Wang"));
        assertEquals("Logged on: Alice Wang",
                shadowOf(shadowOf(notifications).getNotification(6579)).getContentText().toString());
        // The site serves a message for uid ME only once that uid is bound to the user, so this
        // shows the ME engine was registered.
        AppRun.waitFor(() -> MagicUtils.httpGet(run.site.getUrl() + "push/message/M00000101/ME/", null).contains("Homework"));
    }

    @Test
    public void aMessageIsStoredAndNotifiedOnce() throws Exception {
        deliver("M00000201:*", payload("M00000201", "alice", "Bring a coat"));
        AppRun.waitFor(() -> messages().size() == 1);
        Notification shown = messages().get(0);
        assertEquals("Class 3", shadowOf(shown).getContentTitle().toString());
        assertEquals("Bring a coat", shadowOf(shown).getContentText().toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("M00000201", open.getStringExtra("B_N_MID"));
        assertEquals("group", open.getStringExtra("B_N_TYPE"));
        assertEquals("G1", open.getStringExtra("B_N_MSGID"));
        // The service tells the page about the new message with an updateInfo event whose argument
        // starts with the mid and a "|".
        assertTrue(run.pageEvents().stream().anyMatch(e -> e.startsWith("javascript:window.emitAppEvent(\"updateInfo\", \"msg\", \"M00000201|")));
        assertTrue(((Education) AppRun.page(main, "ESMS3Edu")).call("getunreadmessages", "group", "G1").contains("Bring a coat"));

        // With the first notification cleared, a second copy of M00000201 would show up again if
        // duplicates were notified.
        notifications.cancelAll();
        deliver("M00000201:*", payload("M00000201", "alice", "Bring a coat"));
        // M00000101 comes with no payload, so its content ("Read chapter 2") has to come from the
        // site; waiting until it is stored and then sleeping gives a late duplicate time to appear
        // before the count.
        deliver("M00000101:*", null);
        AppRun.waitFor(() -> stored("M00000101"));
        Thread.sleep(300);
        assertEquals(1, messages().size());
        assertEquals("Read chapter 2", shadowOf(messages().get(0)).getContentText().toString());
    }

    @Test
    public void messagesNotForThisUserOrAppAreDropped() throws Exception {
        deliver("M00000301:*", payload("M00000301", "bob", "for Bob"));
        // This payload has no mid or title and its body is a plain string, not the JSON the
        // service parses.
        deliver("M00000302:*", new JSONObject().put("usr", "alice").put("body", "no title").toString());
        // A target after the colon that is another package, not "*", is meant for a different app.
        deliver("M00000303:com.no.such.app", payload("M00000303", "alice", "elsewhere"));
        // The operation field carries a withdraw of M00000301. Only the marker ends up notified,
        // so the message carrying the operation is not shown.
        JSONObject withdraw = new JSONObject(payload("M00000304", "alice", "gone"))
                .put("operation", "[{\"type\":\"withdraw\",\"mid\":\"M00000301\"}]");
        deliver("M00000304:*", withdraw.toString());
        // The marker goes last. Once it is stored and the sleep has passed, the earlier deliveries
        // have had their turn, so their absence means they were dropped.
        deliver("M00000305:*", payload("M00000305", "alice", "marker"));
        AppRun.waitFor(() -> stored("M00000305"));
        Thread.sleep(300);
        assertFalse(stored("M00000301") || stored("M00000302") || stored("M00000303"));
        assertEquals(1, messages().size());
        assertEquals("marker", shadowOf(messages().get(0)).getContentText().toString());
    }

    @Test
    public void quietGroupsAndTheDummyServiceNotifyWithoutSound() throws Exception {
        Education edu = (Education) AppRun.page(main, "ESMS3Edu");
        // The group config "Q" for G1 makes its messages quiet: neither the sound nor the vibrate
        // default bit is set.
        edu.call("setgroupconfig", "G1", "Q");
        deliver("M00000401:*", payload("M00000401", "alice", "quiet"));
        AppRun.waitFor(() -> messages().size() == 1);
        assertEquals(0, messages().get(0).defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));

        edu.call("setgroupconfig", "G1", "");
        // With the quiet config cleared and the dummy service turned on, a new message is posted
        // on a channel whose id ends in ".dummy".
        edu.call("setdummyservice", "on");
        assertEquals("ON", edu.call("getdummyservice"));
        deliver("M00000402:*", payload("M00000402", "alice", "dummy"));
        AppRun.waitFor(() -> stored("M00000402"));
        Thread.sleep(300);
        assertTrue(messages().get(0).getChannelId().endsWith(".dummy"));
    }

    @Test
    public void makeupFeedsMissedMessagesOldestFirst() throws Exception {
        // The site holds M00000501 only in its queue; makeup plus the page's polling must fetch it
        // together with M00000101.
        run.site.queueMessage(new JSONObject(payload("M00000501", "alice", "later news")));
        ((Education) AppRun.page(main, "ESMS3Edu")).lanuchPolling();
        Push.makeup(run.app);
        ShadowLooper.idleMainLooper();
        AppRun.waitFor(() -> stored("M00000101") && stored("M00000501"));
        List<String> fed = new java.util.ArrayList<>();
        for (Intent i : run.broadcasts()) {
            // Messages fed by makeup are rebroadcast with engine NONE. Collecting them in
            // broadcast order shows M00000101 is fed before M00000501.
            if (Push.APP_PUSH_ENG_NONE.equals(i.getStringExtra(Push.BUNDLE_FROM_PUSH_ENG_KEY))) {
                fed.add(i.getStringExtra(Push.BUNDLE_FROM_PUSH_MSG_KEY));
            }
        }
        assertEquals(java.util.Arrays.asList("M00000101:*", "M00000501:*"), fed);
        AppRun.waitFor(() -> messages().size() == 1);
    }

    @Test
    public void commandsFromThePageAndTheApp() throws Exception {
        Education edu = (Education) AppRun.page(main, "ESMS3Edu");
        edu.call("setpushtag", "teachers");
        Bundle routed = new Bundle();
        // The bundle has no engine key and its mid carries a "parents" segment. It comes back out
        // as a broadcast whose action is the receiver prefix plus that segment.
        routed.putString(Push.BUNDLE_FROM_PUSH_MSG_KEY, "MID7-parents-1:*");
        Push.notifyService(run.app, routed);
        assertEquals(Push.APP_PUSH_RECEIVER_PRE + "parents", run.broadcasts().get(run.broadcasts().size() - 1).getAction());

        java.util.HashMap<String, String> bob = new java.util.HashMap<>();
        bob.put("usr", "bob");
        // bob takes the ME uid again until a bind of alice's from the start, still on its way, has landed
        AppRun.waitFor(() -> MagicUtils.httpPost(run.site.getUrl() + "push/user/UIDME", bob, null) != null
                && MagicUtils.httpGet(run.site.getUrl() + "push/message/M00000101/ME/", null).contains("\"errcode\":\"2\""));
        // Registering alice again rebinds ME to her, so the site's answer switches from errcode 2
        // back to her message.
        Push.register(run.app, "alice");
        ShadowLooper.idleMainLooper();
        AppRun.waitFor(() -> MagicUtils.httpGet(run.site.getUrl() + "push/message/M00000101/ME/", null).contains("Homework"));
        // Counts the uid broadcasts so far; check must send at least one more.
        long announced = run.broadcasts().stream().filter(i -> i.hasExtra(Push.BUNDLE_FROM_PUSH_UID_KEY)).count();
        Push.check(run.app);
        ShadowLooper.idleMainLooper();
        assertTrue(run.broadcasts().stream().filter(i -> i.hasExtra(Push.BUNDLE_FROM_PUSH_UID_KEY)).count() > announced);

        // Turning the foreground service off through the page must stop the service's foreground
        // state, not just store the flag.
        edu.call("setforeservice", "off");
        ShadowLooper.idleMainLooper();
        assertEquals("OFF", edu.call("getforeservice"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // the page's poll would make up alice's queued message at its own time, maybe after the clear
        Push.makeup(run.app);
        AppRun.waitFor(() -> stored("M00000101"));
        deliver("M00000601:*", payload("M00000601", "alice", "to clear"));
        AppRun.waitFor(() -> stored("M00000601") && messages().size() == 1);
        Thread.sleep(300);
        // Clearing must remove every message notification; it waits until M00000601 is stored and
        // shown so the clear has something to remove.
        Push.clear(run.app);
        ShadowLooper.idleMainLooper();
        AppRun.waitFor(() -> messages().isEmpty());

        // After logout, new messages are not stored and the site again answers errcode 2 for uid
        // ME, so the uid has been unbound.
        edu.call("logout");
        ShadowLooper.idleMainLooper();
        deliver("M00000602:*", payload("M00000602", "alice", "after logout"));
        Thread.sleep(300);
        assertFalse(stored("M00000602"));
        AppRun.waitFor(() -> MagicUtils.httpGet(run.site.getUrl() + "push/message/M00000101/ME/", null).contains("\"errcode\":\"2\""));

        edu.call("setforeservice", "on");
        ShadowLooper.idleMainLooper();
        AppRun.waitFor(() -> !shadowOf(service).isForegroundStopped());
    }

    @Test
    public void vendorReceiversRelayToTheService() throws Exception {
        // A Xinge token becomes the uid "XG" plus the token on the site; the text message then
        // reaches the service and is stored.
        new XingeMsgRecvService().onRegisterResult(run.app, 0, new XGPushRegisterResult("xg-token"));
        ShadowLooper.idleMainLooper();
        AppRun.waitFor(() -> MagicUtils.httpGet(run.site.getUrl() + "push/message/M00000101/XGxg-token/", null).contains("Homework"));
        new XingeMsgRecvService().onTextMessage(run.app, new XGPushTextMessage("M00000101:*", "{\"key\":\"v\"}"));
        ShadowLooper.idleMainLooper();
        AppRun.waitFor(() -> stored("M00000101"));

        // A Mi register result with id "mi-id" binds the uid "MI" plus that id. Its pass-through
        // message carries only the mid, so the content is queued on the site first.
        new MiMsgRecvService().onReceiveRegisterResult(run.app,
                new MiPushCommandMessage("register", Collections.singletonList("mi-id"), 0));
        ShadowLooper.idleMainLooper();
        AppRun.waitFor(() -> MagicUtils.httpGet(run.site.getUrl() + "push/message/M00000101/MImi-id/", null).contains("Homework"));
        run.site.queueMessage(new JSONObject(payload("M00000701", "alice", "from MI")));
        new MiMsgRecvService().onReceivePassThroughMessage(run.app, new MiPushMessage("M00000701:*"));
        ShadowLooper.idleMainLooper();
        AppRun.waitFor(() -> stored("M00000701"));
    }

    @Test
    public void aTappedNotificationOpensItsChannelAfterTheStart() throws Exception {
        deliver("M00000801:*", payload("M00000801", "alice", "tap me"));
        AppRun.waitFor(() -> messages().size() == 1);
        // The notification's saved intent is replayed into a fresh MainActivity, which must pass
        // it on to WelcomeActivity with the message extras intact.
        Intent tap = shadowOf(messages().get(0).contentIntent).getSavedIntent();
        MainActivity relay = Robolectric.buildActivity(MainActivity.class, tap).create().get();
        Intent welcome = shadowOf(relay).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals("group", welcome.getStringExtra("B_N_TYPE"));

        Robolectric.buildActivity(WelcomeActivity.class, welcome).setup();
        // WelcomeActivity finishes its start by launching an activity with AUTH_STATUS_KEY. Only
        // that launch still carries the group id to open.
        AppRun.waitFor(() -> shadowOf(run.app).peekNextStartedActivity() != null
                && shadowOf(run.app).peekNextStartedActivity().hasExtra("AUTH_STATUS_KEY"));
        Intent next = shadowOf(run.app).getNextStartedActivity();
        assertEquals("G1", next.getStringExtra("B_N_MSGID"));
        MainActivity opened = AppRun.open(MainActivity.class, next);
        Education edu = (Education) AppRun.page(opened, "ESMS3Edu");
        // The reopened page must land on the message channel for group G1 instead of its home.
        assertEquals(Education.CHANNEL_MESSAGE, edu.getRedirectChannel());
        assertFalse(edu.isShowingHome());
        assertEquals("group:G1", edu.call("getredirection"));
    }
}
