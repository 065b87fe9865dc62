/*
 * Bottom sheet row that selects Bluetooth output, shown only when ChannelController's device list
 * holds Bluetooth. A tap routes audio to it if needed and then unmutes, so afterwards sound is on
 * and the row reports AUDIO_ROUTING_CHANGED.
 */
package com.motorola.dtv.activity.player.bottomsheet.actions

import android.content.Context
import com.motorola.dtv.R
import com.motorola.dtv.activity.player.bottomsheet.BottomSheetResponse
import com.motorola.dtv.player.AudioDevice
import com.motorola.dtv.player.ChannelController

class BSBluetooth : BSActionBase() {

    override fun getText(context: Context): String {
        return context.getString(R.string.bs_audio_device_bluetooth)
    }

    override val iconResId: Int
        get() {
            return R.drawable.ic_bs_bluetooth
        }

    override fun getResponse(): BottomSheetResponse {
        val channelController = ChannelController.getInstance()
        // Routing is skipped when Bluetooth is already current, so tapping the active device only
        // unmutes it.
        if (channelController.getCurrentAudioDevice() != AudioDevice.BLUETOOTH) {
            channelController.routeToBluetoothA2DP()
        }
        if (channelController.isMuted()) {
            channelController.unmuteAudio(true)
        }
        return BottomSheetResponse.AUDIO_ROUTING_CHANGED
    }

    override fun canShow(context: Context): Boolean {
        val channelController = ChannelController.getInstance()
        return channelController.getAudioDeviceList().contains(AudioDevice.BLUETOOTH)
    }

    /**
     * Both conditions are needed: while audio is muted this row stays plain even if Bluetooth is
     * the current device.
     */
    override fun isHighlighted(): Boolean {
        val channelController = ChannelController.getInstance()
        return channelController.getCurrentAudioDevice() == AudioDevice.BLUETOOTH &&
            !channelController.isMuted()
    }
}
