/*
 * Bottom sheet row that toggles mute through ChannelController. Its text and icon are read from
 * the current mute state on each call, and a tap returns the same AUDIO_ROUTING_CHANGED response
 * as the output device rows.
 */
package com.motorola.dtv.activity.player.bottomsheet.actions

import android.content.Context
import com.motorola.dtv.R
import com.motorola.dtv.activity.player.bottomsheet.BottomSheetResponse
import com.motorola.dtv.checkin.DTVCheckinHelper
import com.motorola.dtv.checkin.model.CheckinMuteChange
import com.motorola.dtv.player.ChannelController

class BSMute : BSActionBase() {

    /**
     * The text names what a tap will do: the unmute string while muted, the mute string otherwise.
     */
    override fun getText(context: Context): String {
        val channelController = ChannelController.getInstance()
        return if (channelController.isMuted()) {
            context.getString(R.string.bs_audio_device_unmute)
        } else {
            context.getString(R.string.bs_audio_device_mute)
        }
    }

    override val iconResId: Int
        get() {
            val channelController = ChannelController.getInstance()
            return if (channelController.isMuted()) {
                R.drawable.ic_bs_mute
            } else {
                R.drawable.ic_bs_unmute
            }
        }

    override fun getResponse(): BottomSheetResponse {
        val channelController = ChannelController.getInstance()
        if (channelController.isMuted()) {
            channelController.unmuteAudio(true)
        } else {
            // A checkin event is recorded only when muting from this menu; unmuting records
            // nothing here.
            DTVCheckinHelper.addMuteChange(CheckinMuteChange.MENU)
            channelController.muteAudio(true)
        }
        return BottomSheetResponse.AUDIO_ROUTING_CHANGED
    }
}
