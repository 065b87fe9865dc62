/*
 * Fixed IDs under which the app posts, replaces and cancels its notifications.
 */
package com.motorola.dtv.service.notification

object NotificationId {
    const val GENERAL = 0x1

    @JvmField
    var EVENT = 0x2

    @JvmField
    var EVENT_ONGOING = 0x3

    @JvmField
    var DUMMY = 0x4

    @JvmField
    var STORAGE = 0x5
}
