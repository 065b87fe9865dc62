/*
 * Maps each volume change direction to its short text code.
 */
package com.motorola.dtv.checkin.model

enum class CheckinVolumeChange(val text: String) {
    VOLUME_CHANGE_UP("vup"),
    VOLUME_CHANGE_DOWN("vdn")
}
