/*
 * Forwards each volume gesture to the up or down callback; it keeps no state, so reset only logs.
 */
package com.motorola.dtv.checkin.tracker

import com.motorola.dtv.checkin.model.CheckinVolumeChange
import com.motorola.dtv.util.Logger
import com.motorola.dtv.util.Logger.d

class CheckinVolumeTracker ( private val addGestureVolumeUp: () -> Unit, private val addGestureVolumeDown: () -> Unit ) {
    companion object {
        private val TAG = Logger.getTag()
    }

    fun reset(){
        d(TAG) {"Reset"}
    }

    fun volumeGestureChanged(changed: CheckinVolumeChange) {
        notifyCheckin(changed)
    }

    private fun notifyCheckin(change: CheckinVolumeChange){
        // Any change other than up or down is dropped without a callback.
        when(change){
            CheckinVolumeChange.VOLUME_CHANGE_UP -> addGestureVolumeUp()
            CheckinVolumeChange.VOLUME_CHANGE_DOWN -> addGestureVolumeDown()
            else -> {}
        }
    }
}
