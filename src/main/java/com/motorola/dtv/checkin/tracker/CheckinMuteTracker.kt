/*
 * Counts mute actions by source and detects a gesture mute that is quickly undone by a key. muted
 * stores the time of a portrait or landscape gesture mute and sends every source to its callback.
 * unmuteByKey reports a mute-back when it is called within five seconds of that time, then clears
 * it.
 */
package com.motorola.dtv.checkin.tracker

import android.os.SystemClock
import com.motorola.dtv.checkin.model.CheckinMuteChange
import com.motorola.dtv.checkin.model.CheckinMuteChange.GESTURE_LANDSCAPE
import com.motorola.dtv.checkin.model.CheckinMuteChange.GESTURE_PORTRAIT
import com.motorola.dtv.checkin.model.CheckinMuteChange.MENU
import com.motorola.dtv.checkin.model.CheckinMuteChange.NOTIFICATION
import com.motorola.dtv.checkin.model.CheckinMuteChange.PIP
import com.motorola.dtv.util.Logger
import java.util.concurrent.TimeUnit

/**
 * Check-in data collector to log on certain events.
 */
class CheckinMuteTracker(
    private val addGestureMuteBack: () -> Unit,
    private val addMutedByGesturePortrait: () -> Unit,
    private val addMutedByGestureLandscape: () -> Unit,
    private val addMutedByMenu: () -> Unit,
    private val addMutedByNotification: () -> Unit,
    private val addMutedByPip: () -> Unit
) {

    /**
     * -1 means no gesture mute is waiting.
     */
    private var lastStartTime: Long = -1

    fun reset() {
        Logger.d(TAG) { "Reset" }
        lastStartTime = -1L
    }

    fun muted(muteIn: CheckinMuteChange) {
        if (muteIn == GESTURE_LANDSCAPE || muteIn == GESTURE_PORTRAIT) {
            lastStartTime = SystemClock.elapsedRealtime()
        }
        notifyCheckin(muteIn)
    }

    fun unmuteByKey() {
        // For example, a gesture mute at 20000 ms and an unmute at 23000 ms are 3000 ms apart,
        // under 5000, so the mute-back is reported once.
        if (SystemClock.elapsedRealtime() - lastStartTime < TIME_TO_LOG) {
            addGestureMuteBack()
            lastStartTime = -1L
        }
    }

    /**
     * Sources other than these five fall to else and are not counted.
     */
    private fun notifyCheckin(change: CheckinMuteChange) {
        when (change) {
            GESTURE_PORTRAIT -> addMutedByGesturePortrait()
            GESTURE_LANDSCAPE -> addMutedByGestureLandscape()
            MENU -> addMutedByMenu()
            PIP -> addMutedByPip()
            NOTIFICATION -> addMutedByNotification()
            // not required
            else -> Unit
        }
    }

    companion object {
        private val TIME_TO_LOG = TimeUnit.SECONDS.toMillis(5)
        private val TAG = Logger.getTag()
    }
}
