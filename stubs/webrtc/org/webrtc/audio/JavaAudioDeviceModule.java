/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. The audio device module
 * records its settings; the stand-in opens no microphone or speaker stream.
 */
package org.webrtc.audio;

import android.content.Context;

/** The audio input and output of a PeerConnectionFactory. */
public class JavaAudioDeviceModule {
    final Context context;
    final boolean useHardwareAcousticEchoCanceler;
    final boolean useHardwareNoiseSuppressor;
    private volatile boolean released;

    private JavaAudioDeviceModule(Builder builder) {
        context = builder.context;
        useHardwareAcousticEchoCanceler = builder.useHardwareAcousticEchoCanceler;
        useHardwareNoiseSuppressor = builder.useHardwareNoiseSuppressor;
    }

    /** Starts building a module for [context]. */
    public static Builder builder(Context context) {
        return new Builder(context);
    }

    /** Releases the module. */
    public void release() {
        released = true;
    }

    /** Settings of a [JavaAudioDeviceModule]. */
    public static class Builder {
        private final Context context;
        private boolean useHardwareAcousticEchoCanceler = true;
        private boolean useHardwareNoiseSuppressor = true;

        private Builder(Context context) {
            this.context = context;
        }

        /** Whether the device's own echo canceller is used. */
        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            useHardwareAcousticEchoCanceler = use;
            return this;
        }

        /** Whether the device's own noise suppressor is used. */
        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            useHardwareNoiseSuppressor = use;
            return this;
        }

        /** Builds the module. */
        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }
}
