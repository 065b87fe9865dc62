package com.motorola.dtv.util;

/**
 * Public Constants for DTV
 */
public class DTVConstants {

    /*
     * Signal update time interval
     */
    public static final int SIGNAL_UPDATE_TIME = 5000;

    /**
     * The SMS permission ID
     */
    public static final int ID_PERMISSION_SEND_SMS = 1;

    public static final String DTV_HARDWARE = "com.motorola.hardware.dtv";

    public static final String INTENT_AUDIO_FOCUS_CHANGED = "com.motorola.dtv.AUDIO_FOCUS_CHANGED";

    public static final String INTENT_EPG_UPDATED = "com.motorola.dtv.EPG_UPDATED";

    /**
     * Broadcast action strings; sender and receiver must use the identical value, or matching
     * silently fails.
     */
    public static final String INTENT_TUNE_STATE = "com.motorola.dtv.TUNE_STATE";
}
