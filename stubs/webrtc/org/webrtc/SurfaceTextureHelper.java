/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. The stand-in keeps no
 * texture: it owns the thread a camera capturer delivers its frames on.
 */
package org.webrtc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** The frame thread of a camera capturer. */
public class SurfaceTextureHelper {
    private final ScheduledExecutorService thread;

    private SurfaceTextureHelper(String threadName) {
        thread = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread t = new Thread(runnable, threadName);
            t.setDaemon(true);
            return t;
        });
    }

    /** Creates a helper whose thread is named [threadName]; [sharedContext] is the renderers' context. */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    /** Stops the thread. */
    public void dispose() {
        thread.shutdownNow();
    }

    ScheduledExecutorService thread() {
        return thread;
    }
}
