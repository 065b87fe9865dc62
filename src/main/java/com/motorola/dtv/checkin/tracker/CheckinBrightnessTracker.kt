/*
 * Passes each brightness gesture straight to the up or down callback; it keeps no fields, so reset
 * only writes a log line.
 */
package com.motorola.dtv.checkin.tracker

import com.motorola.dtv.checkin.model.CheckinBrightnessChange
import com.motorola.dtv.checkin.model.CheckinBrightnessChange.BRIGHTNESS_CHANGE_DOWN
import com.motorola.dtv.checkin.model.CheckinBrightnessChange.BRIGHTNESS_CHANGE_UP
import com.motorola.dtv.util.Logger

class CheckinBrightnessTracker(
    private val addGestureBrightnessUp: () -> Unit,
    private val addGestureBrightnessDown: () -> Unit
) {
    fun reset() {
        Logger.d(TAG) { "Reset" }
    }

    fun brightnessGestureChanged(changed: CheckinBrightnessChange) {
        notifyCheckin(changed)
    }

    /**
     * A change other than up or down falls to else and no callback runs.
     */
    private fun notifyCheckin(change: CheckinBrightnessChange) {
        when (change) {
            BRIGHTNESS_CHANGE_UP -> addGestureBrightnessUp()
            BRIGHTNESS_CHANGE_DOWN -> addGestureBrightnessDown()
            // not required
            else -> Unit
        }
    }

    companion object {
        private val TAG = Logger.getTag()
    }
}
