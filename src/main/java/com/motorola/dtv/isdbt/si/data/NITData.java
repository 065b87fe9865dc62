/*
 * Holds values taken from a Network Information Table for one channel: name, remote control
 * channel number, area code and prefix, all set once in the constructor.
 */
package com.motorola.dtv.isdbt.si.data;

/*
 * NITData
 *
 * <p>
 * Container for NIT data.
 */
public class NITData {

    private final String mChannelName;
    private final int mRemoteControlChannel;
    private final int mAreaCode;
    private final String mPrefix;

    public NITData(String channelName, int remoteControlChannel, int areaCode, String prefix) {
        mChannelName = channelName;
        mRemoteControlChannel = remoteControlChannel;
        mAreaCode = areaCode;
        mPrefix = prefix;
    }

    public String getChannelName() {
        return mChannelName;
    }

    /**
     * Returns the remote control channel number given to the constructor.
     */
    public int getChannelVirtualNumber() {
        return mRemoteControlChannel;
    }

    public int getAreaCode() {
        return mAreaCode;
    }

    public String getPrefix() {
        return mPrefix;
    }
}
