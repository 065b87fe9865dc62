/*
 * Maps each brightness change direction to its short text code.
 */
package com.motorola.dtv.checkin.model

enum class CheckinBrightnessChange(val text: String) {
    BRIGHTNESS_CHANGE_UP("bup"),
    BRIGHTNESS_CHANGE_DOWN("bdn")
}
