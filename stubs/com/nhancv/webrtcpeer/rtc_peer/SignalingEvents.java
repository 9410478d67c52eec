/*
 * Stand-in for nhancv's android-webrtc-peer (com.nhancv.webrtcpeer.rtc_peer.SignalingEvents),
 * written from its implementer (VideoCallFragment): what a signalling channel reports about the
 * remote peer.
 */
package com.nhancv.webrtcpeer.rtc_peer;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public interface SignalingEvents {
    void onSignalConnected(String peer, SignalingParameters params);

    void onRemoteDescription(String peer, SessionDescription sdp);

    void onRemoteIceCandidate(String peer, IceCandidate candidate);

    void onRemoteIceCandidatesRemoved(String peer, IceCandidate[] candidates);

    void onChannelClose(String peer);

    void onChannelError(String peer, String description);
}
