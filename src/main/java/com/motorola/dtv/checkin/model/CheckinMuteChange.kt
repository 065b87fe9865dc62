/*
 * Maps each way of toggling mute to a short text code.
 */
package com.motorola.dtv.checkin.model

enum class CheckinMuteChange(val text: String) {
    GESTURE_PORTRAIT("gp"),
    GESTURE_LANDSCAPE("gl"),
    MENU("mn"),
    PIP("pip"),
    NOTIFICATION("not")
}
