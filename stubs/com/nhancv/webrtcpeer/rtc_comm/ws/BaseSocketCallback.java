/*
 * Stand-in for nhancv's android-webrtc-peer (com.nhancv.webrtcpeer.rtc_comm.ws.
 * BaseSocketCallback), which no registry serves, written from its caller (VideoCallFragment):
 * the events of a signalling websocket. This base hears them and does nothing more; the fragment
 * subclasses it, and swaps in a plain one to silence a socket it closes.
 */
package com.nhancv.webrtcpeer.rtc_comm.ws;

import android.util.Log;

import org.java_websocket.handshake.ServerHandshake;

public class BaseSocketCallback {
    private static final String TAG = "BaseSocketCallback";

    public void onOpen(ServerHandshake serverHandshake) {
        Log.d(TAG, "onOpen");
    }

    public void onMessage(String text) {
        Log.d(TAG, "onMessage: " + text);
    }

    public void onClose(int code, String reason, boolean remote) {
        Log.d(TAG, "onClose: " + code + " " + reason + " remote=" + remote);
    }

    public void onError(Exception e) {
        Log.d(TAG, "onError: " + e);
    }
}
