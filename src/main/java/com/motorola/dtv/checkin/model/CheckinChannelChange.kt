/*
 * Maps each channel-change source to the short text code it carries.
 */
package com.motorola.dtv.checkin.model

enum class CheckinChannelChange(val text: String) {
    GESTURE("g"),
    SPINNER("s"),
    LIST("l"),
    ARROW_PORTRAIT("ap"),
    ARROW_LANDSCAPE("al"),
    PIP("p"),
    NOTIFICATION("n"),
    SELF_TUNE("self")
}
