/*
 * Timing values for scheduling, all in milliseconds: 15 minutes is 900000, 10 seconds is 10000 and
 * 1 second is 1000.
 */
package com.motorola.dtv.scheduling

import java.util.concurrent.TimeUnit

object SchedulingConstants {

    @JvmField
    val SCHEDULING_MINIMUM_DIFF_BETWEEN_STARTS = TimeUnit.MINUTES.toMillis(15)

    @JvmField
    val TIME_TO_REMINDER = TimeUnit.MINUTES.toMillis(15)

    @JvmField
    val DIALOG_DURATION = TimeUnit.SECONDS.toMillis(10)

    const val NO_SCHEDULING_ID = -1

    @JvmField
    val DELAY_TO_START_SCHEDULED_RECORDING = TimeUnit.SECONDS.toMillis(1)
}
