/*
 * Holds a channel number with a duration and a freeze count; toString joins them with colons, so
 * 15, 120 and 2 give 15:120:2.
 */
package com.motorola.dtv.checkin.model;

public class ChannelViewed {
    private String number;
    private int    duration;
    private int    freezeCount;

    public ChannelViewed(String number, int duration, int freezeCount) {
        this.number = number;
        this.duration = duration;
        this.freezeCount = freezeCount;
    }

    public String toString() {
        return number + ":" + Integer.toString(duration) + ":" + Integer.toString(freezeCount);
    }
}
