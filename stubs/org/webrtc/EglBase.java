/* Stand-in for WebRTC's EglBase (org.webrtc): a shared rendering context, with nothing behind it. */
package org.webrtc;

public class EglBase {
    /** The config attributes of a plain (non-recordable) EGL surface. */
    public static final int[] CONFIG_PLAIN = new int[0];

    /** A rendering context that renderers share. */
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
