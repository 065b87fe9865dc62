package com.motorola.dtv.player

import java.util.concurrent.TimeUnit

class TimeHelper {

    /***
     * Returns the given timestamp when it differs from the current time by more than 3 hours,
     * otherwise returns the current time.
     * @param time timestamp to compare
     */
    fun getCurrentTime(time: Long) : Long{
        val currentTime = System.currentTimeMillis()
        // With the stream time 2 h behind now, now is returned. At 4 h behind, the stream time is
        // returned. At exactly 3 h, now is returned.
        return if(currentTime - MAX_SHIFT_ALLOWED > time || currentTime + MAX_SHIFT_ALLOWED < time)
            time
        else
            currentTime
    }

    companion object {
        private val MAX_SHIFT_ALLOWED = TimeUnit.HOURS.toMillis(3)
    }
}
