/*
 * Stand-in for nhancv's android-webrtc-peer (com.nhancv.webrtcpeer.rtc_peer.PeerConnectionClient),
 * written from its caller (VideoCallFragment). A WebRTC peer connection, its camera and its media
 * are devices, and org.webrtc's factory needs native libraries that do not exist on the JVM, so
 * this client makes no native call: it keeps the call's state and answers each step the way a
 * connection does (a plain SDP offer or answer built from its settings, one local host candidate,
 * connected once the remote answer is set, stats while asked for), so that the fragment runs its
 * steps and callbacks. No audio or video flows.
 */
package com.nhancv.webrtcpeer.rtc_peer;

import android.content.Context;

import com.nhancv.webrtcpeer.rtc_plugins.ProxyRenderer;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PeerConnectionClient {

    /** Call settings. */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        /** Kilobits per second; 0 for no cap. */
        public final int videoMaxBitrate;

        public PeerConnectionParameters(boolean videoCallEnabled, int videoMaxBitrate) {
            this.videoCallEnabled = videoCallEnabled;
            this.videoMaxBitrate = videoMaxBitrate;
        }
    }

    /** What the connection reports; may be called on any thread. */
    public interface PeerConnectionEvents {
        void onLocalDescription(String peer, SessionDescription sdp);

        void onIceCandidate(String peer, IceCandidate candidate);

        void onIceCandidatesRemoved(String peer, IceCandidate[] candidates);

        void onIceConnected(String peer);

        void onIceDisconnected(String peer);

        void onConnected(String peer);

        void onDisconnected(String peer);

        void onPeerConnectionClosed(String peer);

        void onPeerConnectionStatsReady(String peer, StatsReport[] reports);

        void onPeerConnectionError(String peer, String description);
    }

    private final PeerConnectionParameters parameters;
    private final PeerConnectionEvents events;
    private final List<IceCandidate> remoteCandidates = new ArrayList<IceCandidate>();
    private boolean factoryCreated;
    private String peer;
    private ProxyRenderer localRender;
    private ProxyRenderer remoteRender;
    private VideoCapturer videoCapturer;
    private SignalingParameters signalingParameters;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean audioEnabled = true;
    private boolean videoSourceEnabled = true;
    private boolean frontCamera = true;
    private int videoMaxBitrate;
    private boolean connected;
    private Timer statsTimer;
    private final long sessionId = System.currentTimeMillis();

    public PeerConnectionClient(Context context, EglBase eglBase, PeerConnectionParameters parameters,
                                PeerConnectionEvents events) {
        this.parameters = parameters;
        this.events = events;
        this.videoMaxBitrate = parameters.videoMaxBitrate;
    }

    public void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        factoryCreated = true;
    }

    /** Sets up the connection to peer; reported as an error before the factory exists. */
    public synchronized void createPeerConnection(String peer, ProxyRenderer localRender, ProxyRenderer remoteRender,
                                                  VideoCapturer videoCapturer, SignalingParameters signalingParameters) {
        if (!factoryCreated) {
            events.onPeerConnectionError(peer, "PeerConnectionFactory is not created");
            return;
        }
        this.peer = peer;
        this.localRender = localRender;
        this.remoteRender = remoteRender;
        this.videoCapturer = videoCapturer;
        this.signalingParameters = signalingParameters;
        localDescription = null;
        remoteDescription = null;
        remoteCandidates.clear();
        connected = false;
    }

    /** Reports an SDP offer for this side's media, then this side's host candidate. */
    public void createOffer(String peer) {
        SessionDescription offer;
        synchronized (this) {
            if (this.peer == null) {
                events.onPeerConnectionError(peer, "createOffer without a peer connection");
                return;
            }
            offer = new SessionDescription(SessionDescription.Type.OFFER, buildSdp(peer, null));
            localDescription = offer;
        }
        events.onLocalDescription(peer, offer);
        events.onIceCandidate(peer, new IceCandidate("0", 0,
                "candidate:1 1 udp 2122260223 " + sessionId + ".local 9 typ host"));
    }

    /** Reports an SDP answer to the remote offer; an error without one. */
    public void createAnswer(String peer) {
        SessionDescription answer;
        synchronized (this) {
            if (this.peer == null || remoteDescription == null
                    || remoteDescription.type != SessionDescription.Type.OFFER) {
                events.onPeerConnectionError(peer, "createAnswer without a remote offer");
                return;
            }
            answer = new SessionDescription(SessionDescription.Type.ANSWER, buildSdp(peer, remoteDescription.description));
            localDescription = answer;
        }
        events.onLocalDescription(peer, answer);
        onDescriptionsComplete(peer);
    }

    /** Takes the remote offer or answer; an answer to this side's offer completes the call. */
    public void setRemoteDescription(String peer, SessionDescription sdp) {
        synchronized (this) {
            if (this.peer == null) {
                events.onPeerConnectionError(peer, "setRemoteDescription without a peer connection");
                return;
            }
            remoteDescription = sdp;
            if (sdp.type != SessionDescription.Type.ANSWER || localDescription == null) {
                return;
            }
        }
        onDescriptionsComplete(peer);
    }

    private void onDescriptionsComplete(String peer) {
        synchronized (this) {
            if (connected) {
                return;
            }
            connected = true;
        }
        events.onIceConnected(peer);
        events.onConnected(peer);
    }

    public synchronized void addRemoteIceCandidate(String peer, IceCandidate candidate) {
        if (this.peer != null) {
            remoteCandidates.add(candidate);
        }
    }

    public synchronized void removeRemoteIceCandidates(String peer, IceCandidate[] candidates) {
        for (IceCandidate candidate : candidates) {
            remoteCandidates.remove(candidate);
        }
    }

    /** Turns to the other camera (front or back). */
    public synchronized void switchCamera() {
        frontCamera = !frontCamera;
    }

    public synchronized void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    public synchronized void startVideoSource() {
        videoSourceEnabled = true;
    }

    public synchronized void stopVideoSource() {
        videoSourceEnabled = false;
    }

    public synchronized void setVideoMaxBitrate(int maxBitrateKbps) {
        videoMaxBitrate = maxBitrateKbps;
    }

    /** While enabled, reports the call's state as a stats report every periodMs. */
    public synchronized void enableStatsEvents(final String peer, boolean enable, int periodMs) {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (!enable) {
            return;
        }
        statsTimer = new Timer("PeerConnectionClient-stats", true);
        statsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                events.onPeerConnectionStatsReady(peer, new StatsReport[]{stats(peer)});
            }
        }, 0, periodMs);
    }

    private synchronized StatsReport stats(String peer) {
        StatsReport.Value[] values = {
                new StatsReport.Value("connected", String.valueOf(connected)),
                new StatsReport.Value("audioEnabled", String.valueOf(audioEnabled)),
                new StatsReport.Value("videoSourceEnabled", String.valueOf(videoSourceEnabled)),
                new StatsReport.Value("frontCamera", String.valueOf(frontCamera)),
                new StatsReport.Value("remoteCandidates", String.valueOf(remoteCandidates.size())),
        };
        return new StatsReport(peer, "call", System.currentTimeMillis(), values);
    }

    /** Ends the call; reports onPeerConnectionClosed. */
    public void close() {
        String closedPeer;
        synchronized (this) {
            if (statsTimer != null) {
                statsTimer.cancel();
                statsTimer = null;
            }
            closedPeer = peer;
            peer = null;
            localRender = null;
            remoteRender = null;
            videoCapturer = null;
            signalingParameters = null;
            localDescription = null;
            remoteDescription = null;
            remoteCandidates.clear();
            connected = false;
        }
        events.onPeerConnectionClosed(closedPeer);
    }

    /**
     * A plain SDP with an audio section and, for video calls, a video one; an answer has a video
     * section when the offer has one. Directions follow the audio and video switches.
     */
    private String buildSdp(String peer, String offer) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n")
                .append("o=- ").append(sessionId).append(" 2 IN IP4 0.0.0.0\r\n")
                .append("s=").append(peer).append("\r\n")
                .append("t=0 0\r\n");
        boolean video = offer != null ? offer.contains("m=video") : parameters.videoCallEnabled;
        sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=mid:0\r\n")
                .append(audioEnabled ? "a=sendrecv\r\n" : "a=recvonly\r\n")
                .append("a=rtpmap:111 opus/48000/2\r\n");
        if (video) {
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n");
            if (videoMaxBitrate > 0) {
                sdp.append("b=AS:").append(videoMaxBitrate).append("\r\n");
            }
            sdp.append("a=mid:1\r\n")
                    .append(videoSourceEnabled ? "a=sendrecv\r\n" : "a=recvonly\r\n")
                    .append("a=rtpmap:96 VP8/90000\r\n");
        }
        return sdp.toString();
    }
}
