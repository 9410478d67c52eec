/*
 * Stand-in for nhancv's android-webrtc-peer (com.nhancv.webrtcpeer.rtc_peer.config.DefaultConfig),
 * written from its caller (VideoCallFragment): the default call settings.
 */
package com.nhancv.webrtcpeer.rtc_peer.config;

import com.nhancv.webrtcpeer.rtc_peer.PeerConnectionClient;

public class DefaultConfig {

    /** Video calls, with no cap on the video bitrate. */
    public PeerConnectionClient.PeerConnectionParameters createPeerConnectionParams() {
        return new PeerConnectionClient.PeerConnectionParameters(true, 0);
    }

    /** Camera2 is used where the device has it. */
    public boolean isUseCamera2() {
        return true;
    }

    public boolean isCaptureToTexture() {
        return true;
    }
}
