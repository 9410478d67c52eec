/*
 * Stand-in for the video-call signalling and media server that VideoCallFragment talks to over a
 * websocket (the "signalUrl" of the call data). That host is not rebuilt: this server speaks its
 * exchange on loopback with both parties of a call (translationInit, register, call, incomingCall,
 * incomingCallResponse, callResponse / startCommunication, onIceCandidate / iceCandidate,
 * serverPing / serverPong, stop / stopCommunication). It carries no media: it answers each offer
 * with a plain SDP answer and relays the call's steps and ICE candidates between caller and
 * callee.
 */
package standin.signal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The exchange, as the app runs it (the party that accepts an incoming call sends "call"):
 * <ol>
 * <li>each party: translationInit {translation, key, crc, presenter} → translationInitResponse
 * accepted (rejected without translation or key); register {name} → registerResponse accepted
 * (rejected for an empty name or one registered on another open connection);</li>
 * <li>call {from, to, sdpOffer} → incomingCall {from} to the party registered as "to" (or
 * callResponse rejected when there is none, or it is in another call);</li>
 * <li>incomingCallResponse {from, callResponse:"accept", sdpOffer} → callResponse accepted
 * {sdpAnswer} to the party that sent "call" and startCommunication {sdpAnswer} to this one; any
 * other callResponse → callResponse rejected to the other party;</li>
 * <li>onIceCandidate {candidate} → iceCandidate {candidate} to the other party, held until the
 * call is established;</li>
 * <li>stop, or a closed connection → stopCommunication to the other party.</li>
 * </ol>
 * Every ping interval each connection gets serverPing; one that has not answered serverPong for
 * three intervals is closed. Messages may come as text or as binary UTF-8 frames; replies are
 * text.
 */
public class SignalServer extends WebSocketServer {

    public static final long DEFAULT_PING_INTERVAL_MS = 20000;

    /** State of one connection. */
    private static class Session {
        final WebSocket socket;
        String translation;
        String name;
        Session peer;
        String offer;
        boolean established;
        final List<JsonElement> pendingCandidates = new ArrayList<JsonElement>();
        long lastPong = System.currentTimeMillis();

        Session(WebSocket socket) {
            this.socket = socket;
        }
    }

    private final long pingIntervalMs;
    private final Map<String, Session> registered = new HashMap<String, Session>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "SignalServer-ping");
        thread.setDaemon(true);
        return thread;
    });
    private volatile Exception startError;

    /** A server on the loopback port (0 = any free one) pinging every 20 s. */
    public SignalServer(int port) {
        this(port, DEFAULT_PING_INTERVAL_MS);
    }

    public SignalServer(int port, long pingIntervalMs) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.pingIntervalMs = pingIntervalMs;
        setReuseAddr(true);
        setDaemon(true);
    }

    /**
     * Starts the server and waits until it listens.
     *
     * @throws IllegalStateException when it could not bind
     */
    public void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
            throw new IllegalStateException("Signal server did not start", startError);
        }
    }

    /** The port bound (the chosen one when 0 was asked for). */
    public int getBoundPort() {
        return getPort();
    }

    /** The websocket url to hand to clients, e.g. ws://127.0.0.1:40123/ . */
    public String getUrl() {
        return "ws://" + getAddress().getAddress().getHostAddress() + ":" + getBoundPort() + "/";
    }

    @Override
    public void onStart() {
        pinger.scheduleAtFixedRate(this::ping, pingIntervalMs, pingIntervalMs, TimeUnit.MILLISECONDS);
        started.countDown();
    }

    @Override
    public void stop(int timeout, String closeMessage) throws InterruptedException {
        pinger.shutdownNow();
        super.stop(timeout, closeMessage);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Session(conn));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        handle(conn, message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        handle(conn, StandardCharsets.UTF_8.decode(message).toString());
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session session = conn.getAttachment();
        if (session == null) {
            return;
        }
        stopCall(session);
        if (session.name != null && registered.get(session.name) == session) {
            registered.remove(session.name);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            // The server itself failed, e.g. it could not bind.
            startError = ex;
            started.countDown();
        }
    }

    private synchronized void handle(WebSocket conn, String text) {
        Session session = conn.getAttachment();
        JsonObject message;
        try {
            message = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        if (session == null) {
            return;
        }
        switch (str(message, "id")) {
            case "translationInit":
                translationInit(session, message);
                break;
            case "register":
                register(session, message);
                break;
            case "call":
                call(session, message);
                break;
            case "incomingCallResponse":
                incomingCallResponse(session, message);
                break;
            case "onIceCandidate":
                iceCandidate(session, message.get("candidate"));
                break;
            case "serverPong":
                session.lastPong = System.currentTimeMillis();
                break;
            case "stop":
                stopCall(session);
                break;
            default:
                // Unknown ids are ignored.
                break;
        }
    }

    private void translationInit(Session session, JsonObject message) {
        String translation = str(message, "translation");
        if (translation.isEmpty() || str(message, "key").isEmpty()) {
            send(session, reply("translationInitResponse", "rejected", "translation and key are required"));
            return;
        }
        session.translation = translation;
        send(session, reply("translationInitResponse", "accepted", null));
    }

    private void register(Session session, JsonObject message) {
        String name = str(message, "name");
        Session holder = registered.get(name);
        if (session.translation == null) {
            send(session, reply("registerResponse", "rejected", "translation is not initialised"));
        } else if (name.isEmpty()) {
            send(session, reply("registerResponse", "rejected", "empty name"));
        } else if (holder != null && holder != session && holder.socket.isOpen()) {
            send(session, reply("registerResponse", "rejected", "user " + name + " is already registered"));
        } else {
            if (session.name != null && registered.get(session.name) == session) {
                registered.remove(session.name);
            }
            session.name = name;
            registered.put(name, session);
            send(session, reply("registerResponse", "accepted", null));
        }
    }

    /** The sender of "call" asks for the party registered as "to". */
    private void call(Session session, JsonObject message) {
        String to = str(message, "to");
        Session callee = registered.get(to);
        if (session.name == null) {
            send(session, reply("callResponse", "rejected", "not registered"));
        } else if (callee == null || !callee.socket.isOpen()) {
            send(session, reply("callResponse", "rejected", "user " + to + " is not registered"));
        } else if (callee == session || (callee.peer != null && callee.peer != session)) {
            send(session, reply("callResponse", "rejected", "user " + to + " is busy"));
        } else {
            session.offer = str(message, "sdpOffer");
            session.peer = callee;
            callee.peer = session;
            JsonObject incoming = new JsonObject();
            incoming.addProperty("id", "incomingCall");
            incoming.addProperty("from", session.name);
            send(callee, incoming);
        }
    }

    /** The party that got incomingCall answers it with its own offer. */
    private void incomingCallResponse(Session session, JsonObject message) {
        Session caller = registered.get(str(message, "from"));
        if (caller == null || caller.peer != session || !caller.socket.isOpen()) {
            JsonObject stop = new JsonObject();
            stop.addProperty("id", "stopCommunication");
            send(session, stop);
            return;
        }
        if (!"accept".equals(str(message, "callResponse"))) {
            send(caller, reply("callResponse", "rejected", "user declined"));
            caller.peer = null;
            session.peer = null;
            caller.offer = null;
            return;
        }
        session.offer = str(message, "sdpOffer");

        JsonObject callResponse = reply("callResponse", "accepted", null);
        callResponse.addProperty("sdpAnswer", answerFor(caller.offer));
        send(caller, callResponse);
        JsonObject start = new JsonObject();
        start.addProperty("id", "startCommunication");
        start.addProperty("sdpAnswer", answerFor(session.offer));
        send(session, start);

        caller.established = true;
        session.established = true;
        flushCandidates(caller);
        flushCandidates(session);
    }

    private void iceCandidate(Session session, JsonElement candidate) {
        if (candidate == null || !candidate.isJsonObject()) {
            return;
        }
        session.pendingCandidates.add(candidate);
        if (session.established) {
            flushCandidates(session);
        }
    }

    /** Hands the session's held candidates to its peer. */
    private void flushCandidates(Session session) {
        if (session.peer == null) {
            return;
        }
        for (JsonElement candidate : session.pendingCandidates) {
            JsonObject relay = new JsonObject();
            relay.addProperty("id", "iceCandidate");
            relay.add("candidate", candidate);
            send(session.peer, relay);
        }
        session.pendingCandidates.clear();
    }

    /** Ends the session's call: the other party gets stopCommunication. */
    private void stopCall(Session session) {
        Session peer = session.peer;
        if (peer != null) {
            JsonObject stop = new JsonObject();
            stop.addProperty("id", "stopCommunication");
            send(peer, stop);
            reset(peer);
        }
        reset(session);
    }

    private static void reset(Session session) {
        session.peer = null;
        session.offer = null;
        session.established = false;
        session.pendingCandidates.clear();
    }

    private synchronized void ping() {
        long now = System.currentTimeMillis();
        JsonObject ping = new JsonObject();
        ping.addProperty("id", "serverPing");
        for (WebSocket socket : getConnections()) {
            Session session = socket.getAttachment();
            if (session == null) {
                continue;
            }
            if (now - session.lastPong > 3 * pingIntervalMs) {
                socket.close(1001, "no serverPong");
            } else {
                send(session, ping);
            }
        }
    }

    /**
     * A plain SDP answer to an offer: each of its media sections again, on the same port,
     * transport, formats, mid and rtpmap lines, with the direction answered in kind (sendonly →
     * recvonly, recvonly → sendonly, else unchanged).
     */
    static String answerFor(String offer) {
        StringBuilder answer = new StringBuilder();
        answer.append("v=0\r\n")
                .append("o=- ").append(System.currentTimeMillis()).append(" 1 IN IP4 0.0.0.0\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        if (offer == null) {
            return answer.toString();
        }
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                answer.append(line).append("\r\n").append("c=IN IP4 0.0.0.0\r\n");
            } else if (line.startsWith("a=mid:") || line.startsWith("a=rtpmap:")) {
                answer.append(line).append("\r\n");
            } else if (line.equals("a=sendonly")) {
                answer.append("a=recvonly\r\n");
            } else if (line.equals("a=recvonly")) {
                answer.append("a=sendonly\r\n");
            } else if (line.equals("a=sendrecv") || line.equals("a=inactive")) {
                answer.append(line).append("\r\n");
            }
        }
        return answer.toString();
    }

    private static JsonObject reply(String id, String response, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        reply.addProperty("response", response);
        if (message != null) {
            reply.addProperty("message", message);
        }
        return reply;
    }

    private static void send(Session session, JsonObject message) {
        if (session.socket.isOpen()) {
            session.socket.send(message.toString());
        }
    }

    private static String str(JsonObject message, String key) {
        JsonElement value = message.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /** Runs the server on the given port (default any free one) until the process ends. */
    public static void main(String[] args) throws InterruptedException {
        SignalServer server = new SignalServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.startAndWait();
        System.out.println(server.getUrl());
        Thread.currentThread().join();
    }
}
