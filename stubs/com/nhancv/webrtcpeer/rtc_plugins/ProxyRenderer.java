/*
 * Stand-in for nhancv's android-webrtc-peer (com.nhancv.webrtcpeer.rtc_plugins.ProxyRenderer),
 * written from its caller (VideoCallFragment): a video sink that passes each frame on to its
 * current target view, so local and remote video can be swapped between views.
 */
package com.nhancv.webrtcpeer.rtc_plugins;

import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class ProxyRenderer implements VideoSink {
    private SurfaceViewRenderer target;

    /** Where frames go from now on; null drops them. */
    public synchronized void setTarget(SurfaceViewRenderer target) {
        this.target = target;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (target != null) {
            target.onFrame(frame);
        }
    }
}
