/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. The host has no camera:
 * the enumerator lists a back camera "0" and a front camera "1", and their capturer produces blank
 * frames of the requested size and rate on the SurfaceTextureHelper's thread.
 */
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Lists the device's cameras and creates capturers for them. */
public class Camera2Enumerator {
    private static final String BACK = "0";
    private static final String FRONT = "1";

    private final Context context;

    /** The cameras of [context]'s device. */
    public Camera2Enumerator(Context context) {
        this.context = context;
    }

    /** The names of the cameras. */
    public String[] getDeviceNames() {
        return new String[] {BACK, FRONT};
    }

    /** Whether camera [deviceName] faces the user. */
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    /** Whether camera [deviceName] faces away from the user. */
    public boolean isBackFacing(String deviceName) {
        return BACK.equals(deviceName);
    }

    /** A capturer for camera [deviceName], or null when there is no such camera. */
    public CameraVideoCapturer createCapturer(
            String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!BACK.equals(deviceName) && !FRONT.equals(deviceName)) return null;
        return new Capturer(deviceName);
    }

    /** Blank frames at the requested size and rate, from the camera it is set to. */
    private static final class Capturer implements CameraVideoCapturer {
        private volatile String deviceName;
        private SurfaceTextureHelper helper;
        private CapturerObserver observer;
        private ScheduledFuture<?> frames;

        Capturer(String deviceName) {
            this.deviceName = deviceName;
        }

        @Override
        public synchronized void initialize(
                SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
            helper = surfaceTextureHelper;
            observer = capturerObserver;
        }

        @Override
        public synchronized void startCapture(int width, int height, int framerate) {
            if (helper == null) throw new IllegalStateException("capturer not initialized");
            if (frames != null) return;
            VideoFrame.Buffer buffer = new VideoFrame.Buffer() {
                @Override
                public int getWidth() {
                    return width;
                }

                @Override
                public int getHeight() {
                    return height;
                }
            };
            CapturerObserver target = observer;
            target.onCapturerStarted(true);
            long periodUs = 1_000_000L / Math.max(1, framerate);
            frames = helper.thread().scheduleAtFixedRate(() -> {
                // A front camera's sensor is turned 270 degrees, a back camera's 90.
                int rotation = FRONT.equals(deviceName) ? 270 : 90;
                target.onFrameCaptured(new VideoFrame(buffer, rotation, System.nanoTime()));
            }, 0, periodUs, TimeUnit.MICROSECONDS);
        }

        @Override
        public synchronized void stopCapture() {
            if (frames == null) return;
            frames.cancel(false);
            frames = null;
            observer.onCapturerStopped();
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            if (helper == null) {
                if (handler != null) handler.onCameraSwitchError("capturer not initialized");
                return;
            }
            helper.thread().execute(() -> {
                deviceName = FRONT.equals(deviceName) ? BACK : FRONT;
                if (handler != null) handler.onCameraSwitchDone(FRONT.equals(deviceName));
            });
        }

        @Override
        public void dispose() {
            stopCapture();
        }
    }
}
