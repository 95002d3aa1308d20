/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. The renderer is a plain
 * SurfaceView that takes frames as a VideoSink: it keeps the settings it is given and reports the
 * first frame and size changes to its events; it draws no pixels (the stand-in frames carry none).
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A view showing the frames of the video track it is a sink of. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents events;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean hardwareScaler;
    private boolean mirror;
    private boolean initialized;
    private boolean firstFrameShown;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    /** A renderer in [context]; [init] must run before frames are shown. */
    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /** Binds the renderer to [sharedContext]; [rendererEvents] may be null. */
    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        initialized = true;
        firstFrameShown = false;
    }

    /** How frames are fitted into the view. */
    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    /** Whether the surface is sized to the frames and scaled by the display hardware. */
    public void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    /** Whether frames are shown mirrored, as for a front camera preview. */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /** Frees the renderer; frames that arrive afterwards are dropped. */
    public synchronized void release() {
        initialized = false;
        events = null;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (!initialized) return;
        RendererCommon.RendererEvents listener = events;
        if (!firstFrameShown) {
            firstFrameShown = true;
            if (listener != null) listener.onFirstFrameRendered();
        }
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        if (width != frameWidth || height != frameHeight || frame.getRotation() != frameRotation) {
            frameWidth = width;
            frameHeight = height;
            frameRotation = frame.getRotation();
            if (listener != null) listener.onFrameResolutionChanged(width, height, frameRotation);
        }
    }
}
