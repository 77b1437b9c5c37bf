/*
 * Static logging front: each level method passes its message through text and calls the
 * android.util.Log method of the same name with the same tag and throwable. It returns that call's
 * int result unchanged.
 */
package com.quarano.vega.utils.logging;

/**
 * Same calls as android.util.Log, handed on to it. A null message is logged as an empty one,
 * because callers often pass e.getMessage().
 */
public final class Log {
    /**
     * Private so the class is never instantiated; every member is static.
     */
    private Log() {
    }

    public static int v(String tag, String msg) {
        return android.util.Log.v(tag, text(msg));
    }

    public static int v(String tag, String msg, Throwable tr) {
        return android.util.Log.v(tag, text(msg), tr);
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, text(msg));
    }

    public static int d(String tag, String msg, Throwable tr) {
        return android.util.Log.d(tag, text(msg), tr);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, text(msg));
    }

    public static int i(String tag, String msg, Throwable tr) {
        return android.util.Log.i(tag, text(msg), tr);
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, text(msg));
    }

    public static int w(String tag, String msg, Throwable tr) {
        return android.util.Log.w(tag, text(msg), tr);
    }

    /**
     * The three-argument forms hand the throwable on as it is, so its stack trace is still logged
     * when its message is null and text turns that into an empty string.
     */
    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, text(msg));
    }

    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, text(msg), tr);
    }

    public static int wtf(String tag, String msg) {
        return android.util.Log.wtf(tag, text(msg));
    }

    public static int wtf(String tag, String msg, Throwable tr) {
        return android.util.Log.wtf(tag, text(msg), tr);
    }

    private static String text(String msg) {
        return msg != null ? msg : "";
    }
}
