package com.motorola.dtv.player

/**
 * Called after names are merged for the current service, or after the current service is set.
 */
interface AudioComponentListener{

    /**
     * Notifies that the list of audios has received new updates
     */
    fun onAudioListChanged()
}
