/*
 * Sends a check-in for a streaming app through DTVCheckinHelper, using the app's label as the name
 * and fixed values for duration, freeze count, area code and prefix.
 */
package com.motorola.dtv.activity.stream

import android.content.Context
import com.motorola.dtv.checkin.DTVCheckinHelper
import java.util.concurrent.TimeUnit

class StreamingAppCheckinHelper {

    companion object {
        private const val CHECKIN_PREFIX = "STRM"
        private const val CHECKIN_CHNUM_PREFIX = "S"
        private const val CHECKIN_FREEZE_COUNT = 0
        private const val CHECKIN_AREA_CODE = 0
        /**
         * Two minutes in milliseconds, which is 120000.
         */
        private val CHECKIN_DURATION = TimeUnit.MINUTES.toMillis(2).toInt()
    }

    fun publish(context: Context, index: Int, appNameResId: Int) {
        // Turns the zero-based index into a one-based label with the suffix, so index 0 gives
        // "1.S".
        val chnum = "${index + 1}.${CHECKIN_CHNUM_PREFIX}"
        val duration = CHECKIN_DURATION
        val appName = context.getString(appNameResId)
        DTVCheckinHelper.sendChannelViewedAndInfo(chnum, duration, CHECKIN_FREEZE_COUNT, appName, CHECKIN_AREA_CODE, CHECKIN_PREFIX)
    }
}
