package com.motorola.dtv.activity.player.pip

/** Manager callback */
interface PipManagerCallback {
    /** Call when the previous button is clicked */
    fun onPreviousChannel()
    /** Call when the next button is clicked */
    fun onNextChannel()
    /** Call when the unmute button is clicked */
    fun onUnmute()
    /** Call when the mute button is clicked */
    fun onMute()
    /** Call when PIP actions need to update */
    fun onUpdateActions()
}
