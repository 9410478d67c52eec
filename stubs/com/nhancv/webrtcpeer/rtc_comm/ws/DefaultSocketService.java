/*
 * Stand-in for nhancv's android-webrtc-peer (com.nhancv.webrtcpeer.rtc_comm.ws.
 * DefaultSocketService), written from its caller (VideoCallFragment). It does the real work over
 * Java-WebSocket: connect opens a websocket client whose open, message, close and error events go
 * to the callback (on the socket's thread), sendMessage sends text, close closes.
 */
package com.nhancv.webrtcpeer.rtc_comm.ws;

import android.content.Context;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class DefaultSocketService implements SocketService {
    private final Context context;
    private volatile BaseSocketCallback callback = new BaseSocketCallback();
    private WebSocketClient client;

    public DefaultSocketService(Context context) {
        this.context = context;
    }

    /**
     * Closes any earlier socket, then opens one to url (ws:// or wss://). A url that cannot be
     * used is reported to the callback's onError.
     */
    @Override
    public synchronized void connect(String url, BaseSocketCallback callback) {
        this.callback = callback;
        if (client != null) {
            client.close();
            client = null;
        }
        URI uri;
        try {
            uri = new URI(url);
            if (!"ws".equals(uri.getScheme()) && !"wss".equals(uri.getScheme())) {
                throw new IllegalArgumentException("Not a websocket url: " + url);
            }
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                DefaultSocketService.this.callback.onOpen(handshake);
            }

            @Override
            public void onMessage(String message) {
                DefaultSocketService.this.callback.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                DefaultSocketService.this.callback.onMessage(StandardCharsets.UTF_8.decode(bytes).toString());
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                DefaultSocketService.this.callback.onClose(code, reason, remote);
            }

            @Override
            public void onError(Exception ex) {
                DefaultSocketService.this.callback.onError(ex);
            }
        };
        client.connect();
    }

    /** Sends the text; dropped when the socket is not open. */
    @Override
    public synchronized void sendMessage(String message) {
        if (client != null && client.isOpen()) {
            client.send(message);
        }
    }

    @Override
    public void setCallBack(BaseSocketCallback callback) {
        this.callback = callback;
    }

    @Override
    public synchronized void close() {
        if (client != null) {
            client.close();
        }
    }
}
