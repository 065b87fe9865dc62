/*
 * Bottom sheet row that selects loudspeaker output, shown only when ChannelController's device
 * list holds the speaker. A tap routes audio to it if needed and then unmutes, so afterwards sound
 * is on and the row reports AUDIO_ROUTING_CHANGED.
 */
package com.motorola.dtv.activity.player.bottomsheet.actions

import android.content.Context
import com.motorola.dtv.R
import com.motorola.dtv.activity.player.bottomsheet.BottomSheetResponse
import com.motorola.dtv.player.AudioDevice
import com.motorola.dtv.player.ChannelController

class BSSpeaker : BSActionBase() {

    override fun getText(context: Context): String {
        return context.getString(R.string.bs_audio_device_loudspeaker)
    }

    override val iconResId: Int
        get() {
            return R.drawable.ic_bs_speaker
        }

    override fun getResponse(): BottomSheetResponse {
        val channelController = ChannelController.getInstance()
        // Routing is skipped when the speaker is already current, so tapping the active device
        // only unmutes it.
        if (channelController.getCurrentAudioDevice() != AudioDevice.SPEAKER) {
            channelController.routeToSpeaker()
        }
        if (channelController.isMuted()) {
            channelController.unmuteAudio(true)
        }
        return BottomSheetResponse.AUDIO_ROUTING_CHANGED
    }

    override fun canShow(context: Context): Boolean {
        val channelController = ChannelController.getInstance()
        return channelController.getAudioDeviceList().contains(AudioDevice.SPEAKER)
    }

    /**
     * Both conditions are needed: while audio is muted this row stays plain even if the speaker is
     * the current device.
     */
    override fun isHighlighted(): Boolean {
        val channelController = ChannelController.getInstance()
        return channelController.getCurrentAudioDevice() == AudioDevice.SPEAKER &&
                !channelController.isMuted()
    }
}
