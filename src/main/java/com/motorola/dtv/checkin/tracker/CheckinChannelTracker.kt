/*
 * Counts channel changes by the input that caused them and detects a quick return. A gesture
 * change stores its time and service id, and a later change within five seconds that passes the
 * same id reports a channel-back event. Each change is then counted through its own callback.
 */
package com.motorola.dtv.checkin.tracker

import android.os.SystemClock
import com.motorola.dtv.checkin.model.CheckinChannelChange
import com.motorola.dtv.checkin.model.CheckinChannelChange.ARROW_LANDSCAPE
import com.motorola.dtv.checkin.model.CheckinChannelChange.ARROW_PORTRAIT
import com.motorola.dtv.checkin.model.CheckinChannelChange.GESTURE
import com.motorola.dtv.checkin.model.CheckinChannelChange.LIST
import com.motorola.dtv.checkin.model.CheckinChannelChange.NOTIFICATION
import com.motorola.dtv.checkin.model.CheckinChannelChange.PIP
import com.motorola.dtv.checkin.model.CheckinChannelChange.SPINNER
import java.util.concurrent.TimeUnit

class CheckinChannelTracker(
    private val addGestureChannelBack: () -> Unit,
    private val addChannelChangeByGesture: () -> Unit,
    private val addChannelChangeBySpinner: () -> Unit,
    private val addChannelChangeByList: () -> Unit,
    private val addChannelChangeByArrowPortrait: () -> Unit,
    private val addChannelChangeByArrowLandscape: () -> Unit,
    private val addChannelChangeByPip: () -> Unit,
    private val addChannelChangeByNotification: () -> Unit
) {
    /**
     * -1 in both fields means no gesture change is waiting.
     */
    private var lastStartTime: Long = -1
    private var lastServiceId = -1

    fun reset() {
        lastStartTime = -1L
        lastServiceId = -1
    }

    /**
     * The parameter shadows the field, so this.lastServiceId is the stored id.
     */
    fun channelChanged(lastServiceId: Int, changedIn: CheckinChannelChange) {
        // For example, a gesture from service 7 at 10000 ms followed by a change passing 7 at
        // 13000 ms is 3000 ms later, under 5000, so channel back fires once and the state is
        // cleared.
        if (lastStartTime > 0L && this.lastServiceId == lastServiceId &&
            SystemClock.elapsedRealtime() - lastStartTime < TIME_TO_LOG
        ) {
            addGestureChannelBack()
            reset()
        }
        // Runs after the reset, so a gesture change arms the check again right away.
        if (changedIn == GESTURE) {
            this.lastStartTime = SystemClock.elapsedRealtime()
            this.lastServiceId = lastServiceId
        }
        notifyCheckin(changedIn)
    }

    private fun notifyCheckin(change: CheckinChannelChange) {
        when (change) {
            GESTURE -> addChannelChangeByGesture()
            SPINNER -> addChannelChangeBySpinner()
            LIST -> addChannelChangeByList()
            ARROW_PORTRAIT -> addChannelChangeByArrowPortrait()
            ARROW_LANDSCAPE -> addChannelChangeByArrowLandscape()
            PIP -> addChannelChangeByPip()
            NOTIFICATION -> addChannelChangeByNotification()
            // not required
            else -> Unit
        }
    }

    companion object {
        private val TIME_TO_LOG = TimeUnit.SECONDS.toMillis(5)
    }
}
