package com.motorola.dtv.mod.util;

import android.util.Log;

/**
 * Logger of the mod library: every line goes to logcat under the given tag, or under
 * DEFAULT_TAG when none is given.
 */
public class Logger {
    private static final String DEFAULT_TAG = "DTVMod";

    /**
     * Input handed to the fcituner native library, which derives the mod authentication key from
     * it (mod.control.raw.Challenge). The real value is key material the code does not hold; it is
     * a placeholder here and must be supplied by the owner. With the placeholder the real mod
     * refuses the challenge.
     */
    public static final byte[] CONFIG_ARRAY = new byte[0];

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String msg) {
        Log.e(DEFAULT_TAG, msg);
    }
}
