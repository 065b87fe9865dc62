package com.motorola.dtv.checkin

/**
 * One attribute of a check-in event.
 */
data class KeyValuePair(val key: String, val value: String)
