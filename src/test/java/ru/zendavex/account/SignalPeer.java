package ru.zendavex.account;

import static org.junit.Assert.fail;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.zendavex.testing.AppTest;

/**
 * The other party of a video call on the signalling server, as its app speaks there: it opens its
 * channel (translationInit, register) from the call data the API gave it, and then calls or
 * answers.
 */
class SignalPeer {

    static final String OFFER = "v=0\r\no=- 1 1 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=rtpmap:111 opus/48000/2\r\na=sendrecv\r\n";

    private final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private final WebSocketClient socket;
    final String output;
    final String input;

    /** Opens the channel of the call data (signalUrl, key, output, input). */
    SignalPeer(JSONObject callData) throws Exception {
        output = callData.getString("output");
        input = callData.getString("input");
        socket = new WebSocketClient(new URI(callData.getString("signalUrl"))) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                try {
                    received.add(new JSONObject(message));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        if (!socket.connectBlocking(10, TimeUnit.SECONDS)) {
            fail("no connection to the signalling server");
        }
        send(new JSONObject().put("id", "translationInit").put("translation", output)
                .put("key", callData.getString("key")).put("presenter", "true"));
        expect("translationInitResponse", "accepted");
        send(new JSONObject().put("id", "register").put("name", output));
        expect("registerResponse", "accepted");
    }

    void send(JSONObject message) {
        socket.send(message.toString());
    }

    /** The next message with this id (others are skipped), while the app runs on. */
    JSONObject await(String id) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            AppTest.idle(100);
            JSONObject message = received.poll();
            if (message != null && id.equals(message.optString("id"))) {
                return message;
            }
        }
        fail("no " + id + " from the signalling server");
        return null;
    }

    private void expect(String id, String response) throws Exception {
        JSONObject message = received.poll(10, TimeUnit.SECONDS);
        if (message == null || !id.equals(message.optString("id")) || !response.equals(message.optString("response"))) {
            fail("expected " + id + " " + response + ", got " + message);
        }
    }

    /**
     * Answers the app's call as the callee's app does: sends "call" to the party registered on
     * our input channel (again, until the app has registered it) and returns the callResponse.
     */
    JSONObject call() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            send(new JSONObject().put("id", "call").put("from", output).put("to", input).put("sdpOffer", OFFER));
            JSONObject response = await("callResponse");
            if (!"rejected".equals(response.optString("response"))) {
                return response;
            }
            AppTest.idle(300);
        }
        fail("the app never registered its channel");
        return null;
    }

    void close() {
        socket.close();
    }
}
