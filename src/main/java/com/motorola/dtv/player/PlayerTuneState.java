package com.motorola.dtv.player;

/**
 * Represents the state of the tuner and/or demuxer path while trying to
 * acquire a channel.
 */
public enum PlayerTuneState {

    OFF,
    TUNING,
    TUNE_FAILED,
    TUNED,
    PLAYING,
    NOT_AVAILABLE,
    PARENTAL_BLOCKED
}
