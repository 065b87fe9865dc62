package com.motorola.dtv.dtvexternal.util;

import android.util.Log;

import java.util.List;

/**
 * Class with useful methods for logging.
 */
public class Logger {

    /**
     * Every message is logged under this single tag. The per-call tag is folded into the message
     * text as "[tag] msg".
     */
    private static final String APP_TAG = "DTV";
    private static final boolean DEBUG_ENABLED = false;

    /**
     * It is a wrapper to log.i() using the application tag.
     * This method should be used for logging any information.
     *
     * @param msg The message to be logged.
     */
    public static void i(String msg) {
            Log.i(APP_TAG, msg);
    }

    /**
     * It is a wrapper to log.i() using the application tag.
     * This method should be used for logging any information.
     *
     * @param tag The tag to be identify the log.
     * @param msg The message to be logged.
     */
    public static void i(String tag, String msg) {
            Log.i(APP_TAG, "[" + tag + "] " + msg);
    }

    /**
     * Debug logging is disabled, so this method does nothing.
     *
     * @param msg The message to be logged.
     */
    public static void d(String msg) {
    }

    /**
     * Debug logging is disabled, so this method does nothing.
     *
     * @param tag The tag to be identify the log.
     * @param msg The message to be logged.
     */
    public static void d(String tag, String msg) {
    }

    /**
     * It is a wrapper to log.e() using the application tag.
     * This method should be used only for logging errors.
     *
     * @param msg The message to be logged.
     */
    public static void e(String msg) {
            Log.e(APP_TAG, msg);
    }

    /**
     * It is a wrapper to log.e() using the application tag.
     * This method should be used only for logging errors.
     *
     * @param tag The tag to be identify the log.
     * @param msg The message to be logged.
     */
    public static void e(String tag, String msg) {
            Log.e(APP_TAG, "[" + tag + "] " + msg);
    }

    /**
     * Helper method for debugging bytes (in a hex format).
     *
     * @param bytes The bytes to be converted to hex.
     * @return The hex characters for the given bytes.
     */
    public static String bytesToHex(byte[] bytes) {
        // A null array fails here with a NullPointerException when its length is read.
        return bytesToHex(bytes, 0, bytes.length);
    }

    /**
     * Helper method for debugging bytes (in a hex format).
     *
     * @param bytes The bytes to be converted to hex.
     * @param offset The index of the first byte to convert.
     * @param len The number of bytes to convert.
     * @return The hex characters for the given bytes.
     */
    public static String bytesToHex(byte[] bytes, int offset, int len) {
        final StringBuilder hexChars = new StringBuilder(len * 2);

        // offset + len must stay within the array, otherwise indexing throws
        // ArrayIndexOutOfBoundsException. A len of 0 returns "".
        for (int i = offset; i < (offset + len); i++) {
            // Only the first byte has no leading space, so the bytes 0x0A and 0xFF give "0x0a
            // 0xff".
            if (i != offset) {
                hexChars.append(" 0x");
            } else {
                hexChars.append("0x");
            }

            // Masking with 0xFF makes a negative byte print as two digits. Without it, (byte) -1
            // would print as "ffffffff" rather than "ff".
            hexChars.append(String.format("%02x", (bytes[i] & 0xFF)));
        }

        return hexChars.toString();
    }

    /**
     * Helper method for debugging bytes (in a hex format).
     *
     * @param bytes The bytes to be converted to hex.
     * @return The hex characters for the given bytes.
     */
    public static String bytesToHex(List<Byte> bytes) {
        final StringBuilder hexChars = new StringBuilder(bytes.size() * 2);
        // Unlike the array overload, every byte here gets a leading space, including the first.
        // The bytes 0x0A and 0xFF give " 0x0a 0xff". A null element throws NullPointerException
        // when it is unboxed.
        for (byte b : bytes) {
            hexChars.append(" 0x");
            hexChars.append(String.format("%02x", b & 0xFF));
        }

        return hexChars.toString();
    }

}
