/*
 * Sets the player window's screen brightness from a seek bar or a vertical drag and keeps both in
 * step. The constructor wires the seek bar, so user moves reach setBrightness as a percent turned
 * into a 0..1 fraction. initBrightness must run before any drag call, because it sets
 * deviceConfig, which the drag path reads. setBrightness writes the window value, moves the seek
 * bar and records an up or down change. saveBrightnessLevel stores the value, or -1 when the
 * system brightness moved meanwhile, which makes initBrightness use the system value next time.
 */
package com.motorola.dtv.activity.player.gesture

import android.content.Context
import android.provider.Settings
import android.view.Window
import android.widget.SeekBar
import com.motorola.dtv.checkin.DTVCheckinHelper
import com.motorola.dtv.checkin.model.CheckinBrightnessChange
import com.motorola.dtv.util.DTVPreference
import com.motorola.dtv.util.Logger
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class BrightnessControlHelper(
    val context: Context,
    private val gestureInfoControl: VerticalSeekBarHandler,
    private val window: Window
) {

    private var initialSystemBrightnessValue: Float = 0F
    private var internalBrightnessChanged: Boolean = false
    private var initialBrightnessValue: Float = 0F
    private lateinit var deviceConfig: GestureDetector.DeviceConfig


    private fun getSystemBrightness(): Float {
        // The setting is read on a 0..255 scale with a default of 128 and divided by 255, so 128
        // gives about 0.502.
        return Settings.System.getInt(
            context.contentResolver,
            Settings.System.SCREEN_BRIGHTNESS, 128
        ) / 255F
    }

    private fun loadBrightnessLevel(): Float {
        return DTVPreference.getBrightnessValue(context)
    }


    init {
        val seekBar = gestureInfoControl.getSeekBar(false)
        seekBar.max = 100
        // Stored brightness is a 0..1 fraction; the seek bar works in percent
        seekBar.progress = (loadBrightnessLevel() * 100).toInt()
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                Logger.d(TAG) {
                    "onProgressChanged: $progress fromuser $fromUser"
                }
                if (fromUser) {
                    setBrightness((progress.toFloat() / 100F), true)
                }
            }

            override fun onStartTrackingTouch(seek: SeekBar) {
                Logger.d(TAG) { "onStartTrackingTouch" }
            }

            override fun onStopTrackingTouch(seek: SeekBar) {
                Logger.d(TAG) { "onStopTrackingTouch" }
            }
        })
    }


    fun initBrightness(useSystemValue: Boolean, deviceConfig: GestureDetector.DeviceConfig) {
        this.deviceConfig = deviceConfig
        initialSystemBrightnessValue = getSystemBrightness()
        if (DTVPreference.getBrightnessGestureSwitch(context)) {
            val lp = window.attributes
            var brightness = loadBrightnessLevel()
            // A negative stored value, such as the -1 written on save, or an explicit request
            // falls back to system brightness; otherwise the stored value counts as an internal
            // change, so it is saved again later.
            if (brightness < 0 || useSystemValue) {
                brightness = initialSystemBrightnessValue
            } else internalBrightnessChanged = true
            Logger.d(TAG) {
                "Loaded brightness: $brightness | useSystemValue $useSystemValue"
            }
            lp.screenBrightness = brightness
            window.attributes = lp
        }
    }

    fun setBrightness(brightnessLevel: Float, fromUser: Boolean) {
        Logger.d(TAG) {
            "setBrightness ($fromUser) $brightnessLevel"
        }
        if (!DTVPreference.getBrightnessGestureSwitch(context)) {
            return
        }
        internalBrightnessChanged = true
        var brightness = brightnessLevel
        val lp = window.attributes
        // The previous window value is kept to choose the up or down record at the end.
        initialBrightnessValue = lp.screenBrightness
        if (!fromUser) {
            // Gesture input is a vertical distance; scale it relative to the screen range
            brightness = lp.screenBrightness + (-(brightnessLevel) / deviceConfig.yRange) * 3.5f
            // A negative distance raises brightness: from 0.5, a distance of -100 with yRange 1000
            // gives 0.5 + 0.1 * 3.5 = 0.85, and the result is clamped to 0.01..1.
            brightness = min(max(brightness, 0.01f), 1f)
        }
        // This floor covers the seek bar path, where progress 0 would otherwise give 0.
        if (brightness <= 0) {
            brightness = 0.01f
        }
        lp.screenBrightness = brightness
        window.attributes = lp
        // Rounding maps 0.855 to 86 percent.
        gestureInfoControl.updateSeekBarValue(false, (brightness * 100).roundToInt())
        Logger.d(TAG) {
            "brightness changed to $brightness"
        }
        // The system baseline is refreshed, so the check on save only sees system changes made
        // after this call.
        initialSystemBrightnessValue = getSystemBrightness()
        // An unchanged value is recorded as a decrease.
        if (brightness > initialBrightnessValue) {
            DTVCheckinHelper.addBrightnessChange(CheckinBrightnessChange.BRIGHTNESS_CHANGE_UP)
        } else {
            DTVCheckinHelper.addBrightnessChange(CheckinBrightnessChange.BRIGHTNESS_CHANGE_DOWN)
        }
    }


    fun saveBrightnessLevel() {
        Logger.d(TAG) { "saveBrightnessLevel: $internalBrightnessChanged" }
        val lp = window.attributes
        // If brightness was never changed here, the preference is left as it was.
        if (internalBrightnessChanged) {
            var brightness = lp.screenBrightness
            Logger.d(TAG) {
                "initialSystemBrightnessValue: $initialSystemBrightnessValue"
            }
            Logger.d(TAG) {
                "getSystemBrightness: ${getSystemBrightness()}"
            }
            // System brightness changed meanwhile: store -1 so the system value is used next time
            if (initialSystemBrightnessValue != getSystemBrightness()) {
                Logger.d(TAG) { "saveBrightnessLevel: System" }
                brightness = -1f
            }
            Logger.d(TAG) { "saveBrightnessLevel: $brightness" }
            DTVPreference.setBrightnessValue(context, brightness)
        }
    }


    companion object {
        private val TAG: String = Logger.getTag()
    }
}
