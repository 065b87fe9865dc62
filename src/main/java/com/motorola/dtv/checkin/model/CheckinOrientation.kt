/*
 * Lists the orientation states, with no text code attached to them.
 */
package com.motorola.dtv.checkin.model

enum class CheckinOrientation {
    PORTRAIT, LANDSCAPE, PIP, NONE
}
