/*
 * Maps the light and dark themes to one-letter text codes.
 */
package com.motorola.dtv.checkin.model

enum class CheckinTheme(val text: String) {
    LIGHT("l"),
    DARK("d")
}
