package com.motorola.dtv.player;

/**
 * Lists three recording kinds: full-seg, one-seg, or current.
 */
public enum RecordingType {
    RECORDING_TYPE_FULL_SEG,
    RECORDING_TYPE_ONE_SEG,
    RECORDING_TYPE_CURRENT
}
