/*
 * A recording-quality spinner with two positions backed by one high-quality flag in DTVPreference,
 * offered only where getSupportsHD reports true.
 */
package com.motorola.dtv.activity.player.customsettings.model.base

import android.content.Context

import androidx.fragment.app.FragmentManager

import com.motorola.dtv.R
import com.motorola.dtv.activity.player.customsettings.model.settings.SpinnerSettingsItem
import com.motorola.dtv.util.DTVPreference

class RecordingSettings() : SpinnerSettingsItem(
    R.string.settings_recording_quality,
    R.array.settings_recording_options,
    R.array.settings_recording_short_options
) {

    override fun initialize(context: Context) {
    }

    override fun setAction(context: Context, fragmentManager: FragmentManager, position : Int) {
        onChanged()
        // Position 0 saves true and any other position saves false.
        DTVPreference.setHighQualityRecording(context,position == 0)
    }

    override fun getCheckedItem(context: Context): Int {
        // Maps the flag back to a position: true selects 0 and false selects 1, mirroring
        // setAction.
        return if (DTVPreference.isHighQualityRecording(context)) 0 else 1
    }

    override fun canShow(context: Context): Boolean {
        return DTVPreference.getSupportsHD(context)
    }

}
