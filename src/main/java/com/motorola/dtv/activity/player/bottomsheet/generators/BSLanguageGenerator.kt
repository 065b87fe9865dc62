package com.motorola.dtv.activity.player.bottomsheet.generators

import android.annotation.SuppressLint
import android.content.Context

import com.motorola.dtv.R
import com.motorola.dtv.activity.player.bottomsheet.BSDataListener
import com.motorola.dtv.activity.player.bottomsheet.actions.BSActionBase
import com.motorola.dtv.activity.player.bottomsheet.actions.BSLanguage
import com.motorola.dtv.player.AudioComponent
import com.motorola.dtv.player.AudioComponentListener
import com.motorola.dtv.player.ChannelController

import java.util.Locale

/**
 * Generator of the list of BS options to change Audio Language.
 */
class BSLanguageGenerator : BSGeneratorBase(), AudioComponentListener {
    /**
     * A fresh list is built on each call, with one entry per current audio component, in component
     * order.
     */
    override fun getList(context: Context): List<BSActionBase> {
        val languageList = mutableListOf<BSActionBase>()
        with (ChannelController.getInstance()) {
            for (audioComponent in currentAudioComponents) {
                addLanguageToList(context, languageList, audioComponent)
            }
        }
        return languageList
    }

    /**
     * Sets the listener for the list of BS options to change Audio Language.
     */
    override fun setDataListener(context: Context, listener: BSDataListener) {
        super.setDataListener(context, listener)
        // Paired with the unregister call in resetDataListener, so component changes stop reaching
        // this generator once the sheet stops listening.
        ChannelController.getInstance().registerAudioComponentListener(this)
    }

    override fun resetDataListener(context: Context) {
        super.resetDataListener(context)
        ChannelController.getInstance().unregisterAudioComponentListener(this)
    }

    /**
     * Forwards to the base class, which notifies the listener set in setDataListener.
     */
    override fun onAudioListChanged() = onDataChanged()

    /**
     * Creates the Description from the Audio Component and adds it to the list.
     */
    @SuppressLint("StringFormatInvalid")
    private fun addLanguageToList(context: Context,
                                  list: MutableList<BSActionBase>,
                                  audioComponent: AudioComponent) {
        // Create description from the audio component's language code, if available.
        // Capitalize the language name.
        // For ex for French, language name would be French, instead of french as returned by OS.
        val desc = when (audioComponent.languageCode.isNotBlank()) {
            true -> {
                // The name is given in the default locale. For example, "fr" gives "French" on an
                // English device, and capitalize() upper-cases the first letter, so "français"
                // becomes "Français".
                Locale.forLanguageTag(audioComponent.languageCode)
                    .displayLanguage
                    .capitalize()
            }
            false -> {
                // Numbered by position, counting every entry added before, named or not. For
                // example, a third component without a code gets 3.
                context.getString(R.string.language_name_unknown_value, list.size+1)
            }
        }
        // componentTag identifies which audio component this option selects.
        list.add(BSLanguage(desc, audioComponent.componentTag))
    }
}
