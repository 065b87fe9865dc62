/*
 * Measures how long each screen orientation lasts and reports that span to the matching callback.
 * orientationChanged closes the running interval and starts a new one only when the orientation
 * differs, while reset closes it and returns to NONE with no interval running.
 */
package com.motorola.dtv.checkin.tracker

import android.os.SystemClock
import com.motorola.dtv.checkin.model.CheckinOrientation
import com.motorola.dtv.util.Logger
import com.motorola.dtv.util.Logger.d

class CheckinOrientationTracker(private val addPortrait: (time:Long) -> Unit,
                  private val addLandscape: (time:Long) -> Unit,
                  private val addPip: (time:Long) -> Unit) {
    companion object {
        private val TAG = Logger.getTag()
    }

    private var lastOrientation : CheckinOrientation = CheckinOrientation.NONE
    /**
     * Value -1 marks no interval running, so notifyCheckin reports nothing after reset or before
     * the first change.
     */
    private var lastStartTime : Long = -1

    fun orientationChanged(newOrientation: CheckinOrientation){
        if (newOrientation != lastOrientation) {
            d(TAG) {"New orientation: $newOrientation"}
            // Reported before the fields change: e.g. portrait started at 10000 and a change at
            // 25000 passes 15000 to addPortrait.
            notifyCheckin()
            lastStartTime = SystemClock.elapsedRealtime()
            lastOrientation = newOrientation
        }
    }

    fun reset(){
        d(TAG) {"Reset"}
        notifyCheckin()
        lastStartTime = -1
        lastOrientation = CheckinOrientation.NONE
    }

    private fun notifyCheckin(){
        val orientation = lastOrientation
        if(lastStartTime > 0){
            val totalTime = SystemClock.elapsedRealtime() - lastStartTime
            when(orientation){
                CheckinOrientation.PORTRAIT -> addPortrait(totalTime)
                CheckinOrientation.LANDSCAPE -> addLandscape(totalTime)
                CheckinOrientation.PIP -> addPip(totalTime)
                else -> {}
            }
        }
    }
}
