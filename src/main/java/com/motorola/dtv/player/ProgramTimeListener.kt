package com.motorola.dtv.player

interface ProgramTimeListener {

    /***
     * Will be call when there's a time update in the tuned channel, this time should be displayed
     * to show the real time inside the stream
     *
     * @param time timestamp in milliseconds
     */
    fun onTimeUpdated(time: Long)
}
