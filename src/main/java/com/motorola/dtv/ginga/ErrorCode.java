/*
 * Failure reason sent with each Fail callback; load failures use COMPILE_ERROR.
 */
package com.motorola.dtv.ginga;

public enum ErrorCode {
    ABORT_ERROR,
    COMPILE_ERROR,
    PAUSE_ERROR,
    RESUME_ERROR,
    START_ERROR,
    STOP_ERROR
}
