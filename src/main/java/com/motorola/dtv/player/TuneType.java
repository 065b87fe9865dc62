/*
 * Tuning modes: automatic, never switch, or automatic forcing one-seg.
 */
package com.motorola.dtv.player;

public enum TuneType {
    TUNE_TYPE_AUTOMATIC,
    TUNE_TYPE_DONT_SWITCH,
    TUNE_TYPE_AUTOMATIC_FORCE_ONESEG
}
