package standin;

import com.sina.push.exception.PushParseException;
import com.sina.push.socket.BinMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the push server, which cannot be had here: a connect server, an auth server and a
 * gateway on 127.0.0.1, speaking the client's framing (BinMessage). The auth server grants each
 * client (by its aid) credentials of its own and keeps them; the gateway accepts a login only from
 * an aid that the connect server, and when it routes through it the auth server, has seen. It also
 * answers as it is told (route through auth or straight to the gateway, refuse, refuse logins,
 * answer heartbeats or not), sends the logged-in client what it is told to (pushes, disconnects,
 * click results, actions), and keeps every frame the client sent it.
 */
public class PushServer {
    private final ServerSocket connect;
    private final ServerSocket auth;
    private final ServerSocket gateway;
    private final List<BinMessage> received = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());
    private final List<Thread> acceptors = new ArrayList<>();
    private final Set<String> connected = ConcurrentHashMap.newKeySet();
    private final Map<String, String[]> credentials = new ConcurrentHashMap<>();
    private volatile int connectResult = 0;
    private volatile boolean throughAuth = false;
    private volatile int authResult = 0;
    private volatile boolean acceptLogin = true;
    private volatile boolean answerHeartbeats = true;
    private volatile BinMessage connectReply = null;
    private volatile OutputStream client = null;
    private volatile int connects = 0;

    public PushServer(int connectPort) throws IOException {
        InetAddress here = InetAddress.getByName("127.0.0.1");
        connect = new ServerSocket(connectPort, 8, here);
        auth = new ServerSocket(0, 8, here);
        gateway = new ServerSocket(0, 8, here);
        serve(connect, this::onConnect);
        serve(auth, this::onAuth);
        serve(gateway, this::onGateway);
    }

    private interface Handler {
        void handle(Socket socket, InputStream in, OutputStream out) throws IOException, PushParseException;
    }

    private void serve(ServerSocket server, Handler handler) {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    sockets.add(socket);
                    Thread talk = new Thread(() -> {
                        try {
                            handler.handle(socket, socket.getInputStream(), socket.getOutputStream());
                        } catch (IOException | PushParseException e) {
                            // the client went away, or sent what is no frame
                        } finally {
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                    });
                    talk.setDaemon(true);
                    talk.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        acceptors.add(accept);
    }

    private BinMessage heard(InputStream in) throws IOException {
        BinMessage message = BinMessage.read(in);
        received.add(message);
        return message;
    }

    private void onConnect(Socket socket, InputStream in, OutputStream out) throws IOException, PushParseException {
        connected.add(heard(in).getFields()[0]);
        connects++;
        BinMessage reply = connectReply;
        if (reply == null) {
            reply = connectResult != 0 ? new BinMessage(BinMessage.TYPE_CONNECT_REPLY, String.valueOf(connectResult), "0", "", "0")
                    : new BinMessage(BinMessage.TYPE_CONNECT_REPLY, "0", throughAuth ? "1" : "0", "127.0.0.1",
                            String.valueOf((throughAuth ? auth : gateway).getLocalPort()));
        }
        out.write(reply.toBytes());
    }

    private void onAuth(Socket socket, InputStream in, OutputStream out) throws IOException, PushParseException {
        String aid = heard(in).getFields()[0];
        String[] granted = authResult != 0 ? new String[]{"", ""} : credentials.computeIfAbsent(aid,
                granting -> new String[]{UUID.randomUUID().toString(), UUID.randomUUID().toString()});
        out.write(new BinMessage(BinMessage.TYPE_AUTH_REPLY, String.valueOf(authResult), granted[0], granted[1], "127.0.0.1",
                String.valueOf(gateway.getLocalPort())).toBytes());
    }

    /** The credentials the auth server granted the client with this aid: gsid and uid (null: none). */
    public String[] getCredentials(String aid) {
        return credentials.get(aid);
    }

    private void onGateway(Socket socket, InputStream in, OutputStream out) throws IOException, PushParseException {
        String aid = heard(in).getFields()[2];
        boolean accepted = acceptLogin && connected.contains(aid) && (!throughAuth || credentials.containsKey(aid));
        out.write(new BinMessage(BinMessage.TYPE_LOGIN_REPLY, accepted ? "0" : "1").toBytes());
        if (!accepted) {
            return;
        }
        client = out;
        try {
            while (true) {
                if (heard(in).getType() == BinMessage.TYPE_HEARTBEAT && answerHeartbeats) {
                    send(new BinMessage(BinMessage.TYPE_HEARTBEAT_REPLY));
                }
            }
        } finally {
            if (client == out) {
                client = null;
            }
        }
    }

    private synchronized void send(BinMessage message) throws IOException {
        OutputStream out = client;
        if (out == null) {
            throw new IOException("no client is logged in");
        }
        out.write(message.toBytes());
        out.flush();
    }

    /** How the connect server answers: 0 routes the client on, another result refuses it. */
    public void setConnectResult(int result) {
        connectResult = result;
    }

    /** A frame the connect server answers with instead (null: the usual answer). */
    public void setConnectReply(BinMessage reply) {
        connectReply = reply;
    }

    public void setThroughAuth(boolean throughAuth) {
        this.throughAuth = throughAuth;
    }

    public void setAuthResult(int result) {
        authResult = result;
    }

    public void setAcceptLogin(boolean accept) {
        acceptLogin = accept;
    }

    public void setAnswerHeartbeats(boolean answer) {
        answerHeartbeats = answer;
    }

    public int getGatewayPort() {
        return gateway.getLocalPort();
    }

    public boolean isClientLoggedIn() {
        return client != null;
    }

    public int getConnects() {
        return connects;
    }

    /** The frames the client sent, oldest first. */
    public List<BinMessage> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void push(String msgId, int feedBack, String content) throws IOException {
        send(new BinMessage(BinMessage.TYPE_PUSH, msgId, String.valueOf(feedBack), content));
    }

    public void disconnect(int reason, int closeWait, int reconnectWait) throws IOException {
        send(new BinMessage(BinMessage.TYPE_DISCONNECT, String.valueOf(reason), String.valueOf(closeWait), String.valueOf(reconnectWait)));
    }

    public void clickResult(String msgId, int result) throws IOException {
        send(new BinMessage(BinMessage.TYPE_CLICK_REPLY, msgId, String.valueOf(result)));
    }

    public void action(int type, int value) throws IOException {
        send(new BinMessage(BinMessage.TYPE_ACTION, String.valueOf(type), String.valueOf(value)));
    }

    /** Closes the three servers and every connection; when it returns, nothing listens any more. */
    public void stop() throws IOException, InterruptedException {
        connect.close();
        auth.close();
        gateway.close();
        for (Thread accept : acceptors) {
            accept.join(5000);
        }
        synchronized (sockets) {
            for (Socket socket : sockets) {
                socket.close();
            }
        }
    }
}
