/*
 * Holds one channel's name, number, area code and prefix; toString renders them as
 * name:n:number:a:areaCode:p:prefix, while equals and hashCode both use the number alone, so two
 * channels with the same number are equal whatever their other fields.
 */
package com.motorola.dtv.checkin.model;

public class ChannelInfo {
    private String channelName;
    private String number;
    private int    areaCode;
    private String prefix;

    public ChannelInfo(String channelName, String number, int areaCode, String prefix) {
        this.channelName = channelName;
        this.number = number;
        this.areaCode = areaCode;
        this.prefix = prefix;
    }

    public String toString() {
        return channelName + ":n:" + number + ":a:" + Integer.toString(areaCode) + ":p:" + prefix;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ChannelInfo) {
            ChannelInfo other = (ChannelInfo) o;
            // A null number on either side gives false, even when an object is compared with
            // itself.
            if (other.getNumber() != null && other.getNumber().equals(number)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Needs number to be non-null, or it throws NullPointerException.
        return number.hashCode();
    }
}
