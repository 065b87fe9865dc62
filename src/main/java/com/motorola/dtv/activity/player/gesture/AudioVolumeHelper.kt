/*
 * Ties the music stream volume to a volume seek bar obtained from VerticalSeekBarHandler, and
 * reports each change to DTVCheckinHelper. The init block sizes the bar to the stream's maximum,
 * follows user drags, and logs one up or down event when a drag ends. increaseMediaVolume and
 * decreaseMediaVolume show the bar, compute the next index and pass it to setVolume. setVolume
 * moves the bar, then sets the stream only when the value is within the maximum and differs from
 * the current one.
 */
package com.motorola.dtv.activity.player.gesture

import android.content.Context
import android.media.AudioManager
import android.widget.SeekBar
import com.motorola.dtv.checkin.DTVCheckinHelper
import com.motorola.dtv.checkin.model.CheckinVolumeChange
import com.motorola.dtv.util.Logger
import kotlin.math.roundToInt

/**
 * Class responsible to increase and decrease volume
 */
class AudioVolumeHelper(val context: Context,
                        private val gestureInfoControl: VerticalSeekBarHandler) {
    companion object {
        private val TAG = Logger.getTag()
        const val VOLUME_STEPS = 1
    }

    /**
     * Bar position at the start of a drag; onStopTrackingTouch compares the final position against
     * it to choose between an up and a down event.
     */
    private var initialVolumeValue: Int = 0

    /**
     * Both lazy values are first resolved in init, when the bar is sized.
     */
    private val audioManager: AudioManager by lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    private val audioMax: Int by lazy {
        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }

    init {
        val volumeSeek = gestureInfoControl.getSeekBar(true)

        // Progress values are passed straight to setVolume as stream volume indices. The bar's
        // range is 0..audioMax.
        volumeSeek.max = audioMax
        volumeSeek.progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

        volumeSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                Logger.d(TAG) { "onProgressChanged: $progress fromuser $fromUser" }
                // Progress changes with fromUser false, made by code rather than a drag, do not
                // touch the stream.
                if (fromUser) {
                    setVolume(progress)
                }
            }

            override fun onStartTrackingTouch(seek: SeekBar) {
                Logger.d(TAG) { "onStartTrackingTouch" }
                initialVolumeValue = volumeSeek.progress
            }

            override fun onStopTrackingTouch(seek: SeekBar) {
                Logger.d(TAG) { "onStopTrackingTouch" }
                // An unchanged position is also reported as down, because only a strictly larger
                // value counts as up.
                if (seek.progress > initialVolumeValue) {
                    DTVCheckinHelper.addVolumeChange(CheckinVolumeChange.VOLUME_CHANGE_UP)
                } else {
                    DTVCheckinHelper.addVolumeChange(CheckinVolumeChange.VOLUME_CHANGE_DOWN)
                }
            }
        })
    }

    /**
     * Increase volume by one step
     */
    fun increaseMediaVolume() {
        gestureInfoControl.showSeekControl(true)

        // At the maximum, vol stays audioMax. For example, with audioMax 15 and a current volume
        // of 15, vol is 15, setVolume leaves the stream unchanged, and an up event is still
        // logged.
        var vol = audioMax
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < audioMax) {
            vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + VOLUME_STEPS
        }
        Logger.d(TAG) { "increaseMediaVolume: $vol" }
        Logger.d(TAG) { "audioMax: $audioMax" }

        setVolume(vol)
        DTVCheckinHelper.addVolumeChange(CheckinVolumeChange.VOLUME_CHANGE_UP)
    }


    /**
     * Decrease volume by one step
     */
    fun decreaseMediaVolume() {
        gestureInfoControl.showSeekControl(true)

        var vol: Int
        // Above 100, vol = audioMax * audioMax / 100 - 1, rounded. With audioMax 15 that is 2.25 -
        // 1 = 1.25, giving 1. Otherwise it is current minus one; at 0 nothing is changed.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 100) {
            vol = (audioMax.toFloat() * audioMax / 100 - VOLUME_STEPS).roundToInt()
        } else {
            vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - VOLUME_STEPS
        }
        // At a current volume of 0, vol is -1, so the method returns before moving the bar or
        // logging an event.
        if (vol < 0) return
        Logger.d(TAG) { "decreaseMediaVolume: $vol" }
        Logger.d(TAG) { "audioMax: $audioMax" }

        setVolume(vol)
        DTVCheckinHelper.addVolumeChange(CheckinVolumeChange.VOLUME_CHANGE_DOWN)
    }


    private fun setVolume(vol: Int) {
        Logger.d(TAG) { "setVolume: $vol" }
        gestureInfoControl.updateSeekBarValue(true, vol)
        // A value above audioMax only moves the bar and leaves the stream volume unchanged.
        if (vol <= audioMax) {
            Logger.d(TAG) { "vol <= audioMax" }
            if (vol != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                try {
                    // Flags 0 means no system volume UI or sound accompanies the change. A
                    // RuntimeException from the call is only logged, so the bar may then differ
                    // from the stream.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0)
                } catch (e: RuntimeException) {
                    Logger.d(TAG) { "RuntimeException: ${e.message}" }
                }
            }
        }
    }
}
