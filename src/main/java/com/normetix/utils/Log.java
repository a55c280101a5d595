package com.normetix.utils;

/**
 * The app's log, over Android's.
 */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
