package org.linphone.oldmediastream;

/**
 * The app's log helper. Every static call joins its arguments into one line and writes it to
 * android.util.Log under the tag given to the constructor; a Throwable among the arguments is
 * written as the line's stack trace. new Log(tag, false) silences the helper.
 */
public final class Log {
    private static String sTag = "Belribex";
    private static boolean sEnabled = true;

    public Log(String tag, boolean enabled) {
        sTag = tag;
        sEnabled = enabled;
    }

    public static void d(Object... objects) {
        write(android.util.Log.DEBUG, objects);
    }

    public static void i(Object... objects) {
        write(android.util.Log.INFO, objects);
    }

    public static void w(Object... objects) {
        write(android.util.Log.WARN, objects);
    }

    public static void e(Object... objects) {
        write(android.util.Log.ERROR, objects);
    }

    private static void write(int level, Object... objects) {
        if (!sEnabled) return;
        StringBuilder sb = new StringBuilder();
        Throwable thrown = null;
        if (objects != null) {
            for (Object o : objects) {
                if (o instanceof Throwable && thrown == null) {
                    thrown = (Throwable) o;
                    continue;
                }
                if (sb.length() > 0) sb.append(' ');
                sb.append(o);
            }
        }
        String msg = sb.toString();
        if (thrown != null) msg = msg + '\n' + android.util.Log.getStackTraceString(thrown);
        android.util.Log.println(level, sTag, msg);
    }
}
