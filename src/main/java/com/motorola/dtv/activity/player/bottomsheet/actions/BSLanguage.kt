/*
 * One entry in the audio language options, built from a display name and an audio component tag.
 * Its icon is a check mark only while the tag equals ChannelController's current tag, recomputed
 * on every read, and a tap switches audio to that tag.
 */
package com.motorola.dtv.activity.player.bottomsheet.actions

import android.content.Context
import com.motorola.dtv.R
import com.motorola.dtv.activity.player.bottomsheet.BottomSheetResponse
import com.motorola.dtv.player.ChannelController

class BSLanguage(private val name: String, private val tag: Int) : BSActionBase() {

    override val iconResId: Int
        get() {
            val channelController = ChannelController.getInstance()
            return if (tag == channelController.getCurrentAudioTag()) {
                R.drawable.ic_check
            } else {
                R.drawable.rb_transparent
            }
        }

    override fun getText(context: Context) = name

    override fun getResponse(): BottomSheetResponse {
        val channelController = ChannelController.getInstance()
        channelController.onAudioLanguageChanged(tag)
        return BottomSheetResponse.AUDIO_LANGUAGE_CHANGED
    }
}
