/*
 * Forwards every video frame to whichever sink is currently set, or drops the frame when none is
 * set. The target field is volatile, so a swap made on one thread is seen by the frame-delivering
 * thread. onFrame copies it into a local before the null check.
 */
package com.dalvebex.app.data.call;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Stable [VideoSink] handed to renderers once at bind time. The
 * underlying [target] — the real video pipeline (or null) — is
 * mutable, so the SAME renderer can be pointed at a different source
 * without having to swap the renderer itself.
 *
 * Setting [target] to null mutes frames.
 */
public final class ProxyVideoSink implements VideoSink {
    private volatile VideoSink target;

    public final VideoSink getTarget() {
        return target;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // Read once so a concurrent swap can't null it between check and call.
        VideoSink target = this.target;
        if (target != null) {
            target.onFrame(frame);
        }
    }

    /**
     * Can be called at any time from any thread, and the next frame goes to the new sink. Passing
     * null discards frames until a sink is set again.
     */
    public final void setTarget(VideoSink target) {
        this.target = target;
    }
}
