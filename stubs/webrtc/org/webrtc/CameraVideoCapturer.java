/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. A camera capturer that can
 * turn to the other camera.
 */
package org.webrtc;

/** A capturer reading one of the device's cameras. */
public interface CameraVideoCapturer extends VideoCapturer {
    /** Reports the result of [switchCamera]. */
    interface CameraSwitchHandler {
        /** The switch is done; [isFrontCamera] tells which camera is now in use. */
        void onCameraSwitchDone(boolean isFrontCamera);

        /** The switch failed; the camera in use is unchanged. */
        void onCameraSwitchError(String errorDescription);
    }

    /** Camera events passed to [Camera2Enumerator.createCapturer]. */
    interface CameraEventsHandler {
        /** The camera failed with [errorDescription]. */
        void onCameraError(String errorDescription);
    }

    /** Turns to the next camera (front to back or back to front); [handler] may be null. */
    void switchCamera(CameraSwitchHandler handler);
}
