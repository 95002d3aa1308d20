/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. EglBase here holds no GL
 * context: it hands out a Context token that renderers and codec factories are bound to.
 */
package org.webrtc;

/** Shared rendering context of a call: one per CallManager, passed to renderers and factories. */
public class EglBase {
    /** The handle renderers and factories receive; the stand-in carries no native context. */
    public interface Context {
    }

    private final Context context = new Context() {
    };
    private volatile boolean released;

    private EglBase() {
    }

    /** Creates a new rendering context. */
    public static EglBase create() {
        return new EglBase();
    }

    /** The context to share with renderers and video codec factories. */
    public Context getEglBaseContext() {
        if (released) {
            throw new IllegalStateException("EglBase released");
        }
        return context;
    }

    /** Releases the context; it cannot be used afterwards. */
    public void release() {
        released = true;
    }
}
