/*
 * Runs the push client's SinaPushService against a local PushServer on port 4828 and checks both
 * sides of the socket protocol. setUp writes the server address, aid, appid and gateway id to
 * PreferenceUtil, then builds the service with a client that collects pushes and control infos.
 * Tests start the service or drive a SocketPushTask's states one by one. They inspect the frames
 * the server received by type, the client's log file and its heartbeat alarm, and tearDown stops
 * client then server.
 */
package com.sina.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.sina.push.connection.SocketPushTask;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.ControlInfoServiceMsg;
import com.sina.push.socket.BinMessage;
import com.sina.push.utils.PreferenceUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.PushServer;

/** The push client, as the README's example runs it, against the push server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists let the polling test thread read these while the client's callbacks add
     * to them.
     */
    private final List<PushMsgPacket> pushes = new CopyOnWriteArrayList<>();
    private final List<ControlInfoServiceMsg> controls = new CopyOnWriteArrayList<>();
    private PushServer server;
    private SinaPushService service;
    private PreferenceUtil prefs;

    @Before
    public void setUp() throws Exception {
        // Sends Android log output to standard output so the client's logging is visible in the
        // test run.
        ShadowLog.stream = System.out;
        server = new PushServer(4828);
        prefs = new PreferenceUtil(app);
        // These settings are written before the service is built and started.
        prefs.setConnectServer("127.0.0.1");
        prefs.setAid("aid-1");
        prefs.setAppid("7");
        prefs.setGateWay_ID("gw-9");
        service = new SinaPushService(app, new SinaPushService.Client() {
            @Override
            public void onPush(PushMsgPacket push) {
                System.out.println("push " + push.getMsgID() + ": " + push.getContent());
                pushes.add(push);
            }

            @Override
            public void onControlInfo(ControlInfoServiceMsg info) {
                controls.add(info);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
        server.stop();
    }

    /**
     * Polls for up to 10 seconds. Each pass idles the main looper, so callbacks and alarms posted
     * there can run, then sleeps 20 ms; past the deadline the test fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Keeps overwriting with each matching frame, so it returns the newest one of that type, or
     * null when none came.
     */
    private BinMessage last(int type) {
        BinMessage found = null;
        for (BinMessage m : server.getReceived()) {
            if (m.getType() == type) {
                found = m;
            }
        }
        return found;
    }

    private long count(int type) {
        return server.getReceived().stream().filter(m -> m.getType() == type).count();
    }

    /**
     * A missing log file reads as "", so the contains checks fail instead of throwing.
     */
    private String log() throws Exception {
        File file = new File(app.getFilesDir(), "sina_push.log");
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    @Test
    public void connectsThenLogsInToTheGateway() throws Exception {
        service.start();
        waitFor(server::isClientLoggedIn);
        // The login frame's fields come in this order: gateway id, appid, aid, then "0".
        assertArrayEquals(new String[]{"gw-9", "7", "aid-1", "0"}, last(BinMessage.TYPE_LOGIN).getFields());
        assertTrue(log().contains("|5|aid-1|"));
    }

    @Test
    public void connectsThroughTheAuthServer() throws Exception {
        server.setThroughAuth(true);
        service.start();
        waitFor(server::isClientLoggedIn);
        assertEquals("aid-1", last(BinMessage.TYPE_AUTH).getFields()[0]);
        // After going through the auth server, the client must have stored the gsid and uid the
        // server issued for aid-1.
        assertArrayEquals(server.getCredentials("aid-1"), new String[]{prefs.getGsid(), prefs.getUid()});
    }

    @Test
    public void eachStateAnswersItsFailures() throws Exception {
        SocketPushTask task = new SocketPushTask(service);
        server.setConnectResult(5);
        // Each state's request() returns a code. Connect result 5 gives 33, a connect reply with a
        // stray extra field gives 48, and a reply of login-reply type gives 49.
        assertEquals(33, task.getConnectionState().request());
        server.setConnectReply(new BinMessage(BinMessage.TYPE_CONNECT_REPLY, "0", "zero"));
        assertEquals(48, task.getConnectionState().request());
        server.setConnectReply(new BinMessage(BinMessage.TYPE_LOGIN_REPLY, "0"));
        assertEquals(49, task.getConnectionState().request());
        server.setConnectReply(null);
        server.setConnectResult(0);
        server.setThroughAuth(true);
        server.setAuthResult(2);
        // With the connect succeeding (0) through auth, the connect state returns 0, and an auth
        // result of 2 makes the auth state return 33.
        assertEquals(0, task.getConnectionState().request());
        assertEquals(33, task.getAuthState().request());

        task.setGateway("127.0.0.1");
        task.setGatewayPort(server.getGatewayPort());
        server.setAcceptLogin(false);
        // A gateway that refuses the login makes the login state return 33; the task is pointed at
        // the server's gateway port first.
        assertEquals(33, task.getLoginState().request());
        // The connection is shut and the server stopped, so the next connect finds nothing
        // listening and returns 48.
        task.getSocketMgr().shutDownConnection();
        server.stop();
        assertEquals(48, task.getConnectionState().request());
    }

    @Test
    public void aRefusedConnectIsTriedAgain() throws Exception {
        // While the server answers connects with 5, the client keeps retrying; once two connects
        // have been seen, the result is switched to 0 and the login must follow.
        server.setConnectResult(5);
        service.start();
        waitFor(() -> server.getConnects() >= 2);
        server.setConnectResult(0);
        waitFor(server::isClientLoggedIn);
    }

    @Test
    public void heartbeatsAreAnsweredOrTheSocketIsDropped() throws Exception {
        SocketPushTask task = service.start();
        waitFor(server::isClientLoggedIn);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        assertEquals(SocketPushTask.DEFAULT_HEARTBEAT_INTERVAL, shadowOf(alarms).peekNextScheduledAlarm().interval);
        // Firing the alarm's PendingIntent by hand sends one heartbeat. The sleep then shows that
        // an answered heartbeat keeps the first connection.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        waitFor(() -> count(BinMessage.TYPE_HEARTBEAT) == 1);
        Thread.sleep(300);
        assertEquals(1, server.getConnects());

        server.setAnswerHeartbeats(false);
        // With heartbeats left unanswered and the active interval cut to 400, the client gives up
        // on the socket and reconnects, making a second connect.
        task.setHeartBeatActiveInteval(400);
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        waitFor(() -> server.getConnects() == 2 && server.isClientLoggedIn());
    }

    @Test
    public void pushesReachTheAppAndAreAcknowledged() throws Exception {
        service.start();
        waitFor(server::isClientLoggedIn);
        // Only p1 asks for feedback (flag 1), so exactly one feedback frame comes back, carrying
        // the push id and the aid.
        server.push("p1", 1, "hello");
        server.push("p2", 0, "no feedback");
        waitFor(() -> pushes.size() == 2);
        assertEquals("hello", pushes.get(0).getContent());
        waitFor(() -> last(BinMessage.TYPE_PUSH_FEEDBACK) != null);
        assertArrayEquals(new String[]{"p1", "aid-1"}, last(BinMessage.TYPE_PUSH_FEEDBACK).getFields());
        assertEquals(1, count(BinMessage.TYPE_PUSH_FEEDBACK));
    }

    @Test
    public void aDisconnectClosesAndReconnects() throws Exception {
        service.start();
        waitFor(server::isClientLoggedIn);
        // The connection is kept for over a second before the disconnect, so the online time the
        // client logs covers a real span.
        Thread.sleep(1100);
        server.disconnect(3, 0, -1);
        waitFor(() -> server.getConnects() == 2 && server.isClientLoggedIn());
        assertTrue(log().contains("|18|3|0|-1"));
        assertTrue("the online time is logged", log().contains("|15|"));

        long before = System.currentTimeMillis();
        // When the disconnect's last argument is 1, the client waits at least 1000 ms before its
        // third connect.
        server.disconnect(3, 0, 1);
        waitFor(() -> server.getConnects() == 3);
        assertTrue(System.currentTimeMillis() - before >= 1000);
    }

    @Test
    public void clickFeedbackIsSentAgainUntilHad() throws Exception {
        SocketPushTask task = service.start();
        waitFor(server::isClientLoggedIn);
        task.sendClickFeedBack(new ClickFeedBackMessage("c1", "aid-1"));
        waitFor(() -> count(BinMessage.TYPE_CLICK_FEEDBACK) == 1);
        // A click result of 1 makes the client send the same feedback again; a result of 0 removes
        // it from the pending map.
        server.clickResult("c1", 1);
        waitFor(() -> count(BinMessage.TYPE_CLICK_FEEDBACK) == 2);
        server.clickResult("c1", 0);
        waitFor(() -> task.getClickFeedBackMessageHashMaps().isEmpty());
    }

    @Test
    public void actionsSetTheLogFlagOrReachTheApp() throws Exception {
        service.start();
        waitFor(server::isClientLoggedIn);
        // Action 1 with value 1 sets the command log flag and is answered with fields 1, 1, 0.
        // Action 101 is not handled there and goes to the app as control info under appid 7.
        server.action(1, 1);
        waitFor(() -> last(BinMessage.TYPE_ACTION_FEEDBACK) != null);
        assertArrayEquals(new String[]{"1", "1", "0"}, last(BinMessage.TYPE_ACTION_FEEDBACK).getFields());
        assertEquals(1, prefs.getCommandLoggableFlag());
        server.action(101, 5);
        waitFor(() -> controls.size() == 1);
        assertEquals("7", controls.get(0).getAppId());
        assertEquals(101, controls.get(0).getControlInfo().getType());
        assertEquals(5, controls.get(0).getControlInfo().getValue());
    }

    @Test
    public void malformedFramesDoNotParse() {
        // A frame of unknown type 99, a login reply with an extra field, one with a non-numeric
        // field and one built from raw bytes must all fail to parse.
        BinMessage[] bad = {
            new BinMessage(99),
            new BinMessage(BinMessage.TYPE_LOGIN_REPLY, "0", "1"),
            new BinMessage(BinMessage.TYPE_LOGIN_REPLY, "yes"),
            new BinMessage(BinMessage.TYPE_LOGIN_REPLY, new byte[]{0, 5, '0'}),
        };
        for (BinMessage message : bad) {
            try {
                BinMessageParser.parse(message);
                // fail throws an AssertionError, which the catch below does not swallow, so a
                // frame that parses ends the test.
                fail("parsed " + message);
            } catch (PushParseException expected) {
                assertFalse(expected.getMessage().isEmpty());
            }
        }
    }
}
