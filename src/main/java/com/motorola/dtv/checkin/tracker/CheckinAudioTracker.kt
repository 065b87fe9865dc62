/*
 * Measures how long audio plays on each output device and reports each finished interval, in
 * milliseconds, to the speaker, headset or Bluetooth callback. routeChanged closes the running
 * interval and opens one for the new device, while reset closes it and clears the state.
 */
package com.motorola.dtv.checkin.tracker

import android.os.SystemClock
import com.motorola.dtv.player.AudioDevice
import com.motorola.dtv.util.Logger

class CheckinAudioTracker(
    private val addSpeaker: (Long) -> Unit,
    private val addHeadset: (Long) -> Unit,
    private val addBluetooth: (Long) -> Unit
) {
    private var lastDevice: AudioDevice? = null
    /**
     * -1 together with a null lastDevice means no interval is running.
     */
    private var lastStartTime: Long = -1

    fun routeChanged(newDevice: AudioDevice) {
        if (newDevice != lastDevice) {
            Logger.d(TAG) { "Route changed: $newDevice" }
            notifyCheckin()
            lastStartTime = SystemClock.elapsedRealtime()
            lastDevice = newDevice
        }
    }

    fun reset() {
        Logger.d(TAG) { "Reset" }
        notifyCheckin()
        lastStartTime = -1
        lastDevice = null
    }

    private fun notifyCheckin() {
        // Reports only when a device and a positive start time exist; for example, start 1000 and
        // now 4000 gives 3000 ms, while other devices report nothing.
        lastDevice?.takeIf { lastStartTime > 0 }?.let {
            val timeSpent = SystemClock.elapsedRealtime() - lastStartTime
            when (it) {
                AudioDevice.HEADSET -> addHeadset(timeSpent)
                AudioDevice.SPEAKER -> addSpeaker(timeSpent)
                AudioDevice.BLUETOOTH -> addBluetooth(timeSpent)
                else -> Unit
            }
        }
    }

    companion object {
        private val TAG = Logger.getTag()
    }
}
