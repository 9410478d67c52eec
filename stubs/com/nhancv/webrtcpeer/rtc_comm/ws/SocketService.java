/*
 * Stand-in for nhancv's android-webrtc-peer (com.nhancv.webrtcpeer.rtc_comm.ws.SocketService),
 * written from its caller (VideoCallFragment): a signalling websocket client.
 */
package com.nhancv.webrtcpeer.rtc_comm.ws;

public interface SocketService {
    /** Opens a websocket to the url; its events go to the callback. */
    void connect(String url, BaseSocketCallback callback);

    /** Sends a text message if the socket is open. */
    void sendMessage(String message);

    /** Sends later events to another callback. */
    void setCallBack(BaseSocketCallback callback);

    void close();
}
