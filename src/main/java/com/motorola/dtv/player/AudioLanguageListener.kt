package com.motorola.dtv.player

/**
 * Receives the position of the selected audio rather than the audio itself.
 */
interface AudioLanguageListener{

    /**
     * This function will be called when a different audio is selected
     *
     * @param languageIndex index of the audio selected
     */
    fun onAudioLanguageChanged(languageIndex: Int)
}
