/*
 * Stand-in for nhancv's android-webrtc-peer (com.nhancv.webrtcpeer.rtc_peer.RTCClient), written
 * from its implementer (VideoCallFragment): what a signalling client sends for the local peer.
 */
package com.nhancv.webrtcpeer.rtc_peer;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public interface RTCClient {
    void sendOfferSdp(SessionDescription sdp);

    void sendAnswerSdp(SessionDescription sdp);

    void sendLocalIceCandidate(IceCandidate candidate);

    void sendLocalIceCandidateRemovals(IceCandidate[] candidates);
}
