/*
 * Shows the current audio language as a bottom sheet row that opens the language options. The
 * label is rebuilt from ChannelController's audio components and current audio tag on each getText
 * call. While a data listener is set, this row is registered for audio list changes and passes
 * each one to the listener so the sheet can redraw the label.
 */
package com.motorola.dtv.activity.player.bottomsheet.actions

import android.annotation.SuppressLint
import android.content.Context
import com.motorola.dtv.R
import com.motorola.dtv.activity.player.bottomsheet.BSDataListener
import com.motorola.dtv.activity.player.bottomsheet.BottomSheetResponse
import com.motorola.dtv.player.AudioComponent
import com.motorola.dtv.player.AudioComponentListener
import com.motorola.dtv.player.ChannelController
import java.util.Locale

class BSAudioLanguage : BSActionBase(), AudioComponentListener {

    @SuppressLint("StringFormatInvalid")
    override fun getText(context: Context): String {
        val channelController = ChannelController.getInstance()

        return context.getString(R.string.bs_audio_language_item, getAudioLanguageText(context,
                channelController.getCurrentAudioComponents(), channelController.getCurrentAudioTag()))
    }

    override val iconResId: Int
        get() {
            return R.drawable.ic_language
        }

    override fun getResponse() = BottomSheetResponse.OPEN_AUDIO_LANGUAGE_OPTIONS

    /**
     * Hidden while recording or when ChannelController reports no audio list.
     */
    override fun canShow(context: Context): Boolean {
        val channelController = ChannelController.getInstance()
        return !channelController.isRecording() && channelController.hasAudioList()
    }

    /**
     * Each registration here is paired with the unregister in resetDataListener, so
     * ChannelController stops calling this row once the listener is reset.
     */
    override fun setDataListener(context: Context, listener: BSDataListener) {
        super.setDataListener(context, listener)
        val channelController = ChannelController.getInstance()
        channelController.registerAudioComponentListener(this)
    }

    override fun resetDataListener(context: Context) {
        super.resetDataListener(context)
        val channelController = ChannelController.getInstance()
        channelController.unregisterAudioComponentListener(this)
    }

    override fun onAudioListChanged() {
        onDataChanged()
    }

    @SuppressLint("StringFormatInvalid")
    private fun getAudioLanguageText(
        context: Context,
        audioList: MutableList<AudioComponent>,
        audioTag: Int
    ): String {
        // If no component carries the current tag, the generic unknown name is used. A match with
        // a blank code shows a numbered unknown name from its 1-based position, so the third
        // component gives 3. A code such as "en" gives its display name in the default locale, for
        // example "English".
        val selectedAudioComponent = audioList.find { it.componentTag == audioTag }
        return selectedAudioComponent?.let {
            if (selectedAudioComponent.languageCode.isNotBlank()) {
                Locale
                    .forLanguageTag(selectedAudioComponent.languageCode)
                    .displayLanguage
                    .capitalize()
            } else {
                context.getString(R.string.language_name_unknown_value,
                        audioList.indexOfFirst { component -> component.componentTag == audioTag } + 1)
            }
        } ?: context.getString(R.string.language_name_unknown)
    }
}
