/*
 * Holds an audio stream's configuration bytes together with its sampling frequency, channel
 * configuration, type and SBR flag, all fixed at construction. The byte array is copied on the way
 * in and on the way out. Two getters work out their values instead of returning the stored field:
 * the sampling rate and the channel count.
 */
package com.motorola.dtv.decoder.audio;

import com.motorola.dtv.util.Logger;

/**
 * This class stores AudioConfig.
 */
public class AudioConfig {

    private static final String TAG = AudioConfig.class.getSimpleName();

    private final byte[] mAudioConfig;
    private final int mSamplingFrequency;
    private final int mChannelConfiguration;
    private final int mAudioType;
    private final boolean mIsSbr;

    public AudioConfig(byte[] audioConfig, int sampleFrequency, int channelConfiguration, int audioType, boolean isSbr) {
        // Cloning keeps later writes to the caller's array from reaching this object; a null array
        // throws here.
        mAudioConfig = audioConfig.clone();
        mSamplingFrequency = sampleFrequency;
        mChannelConfiguration = channelConfiguration;
        mAudioType = audioType;
        mIsSbr = isSbr;
        Logger.d(TAG, "SampleFrequency: " + mSamplingFrequency +
                "  Channels count: " + getChannelsCount() + "  Audio Type: " + mAudioType+ "   mChannelConfiguration: " + mChannelConfiguration + " isSBR=" + isSbr);
    }

    public byte[] getAudioConfig() {
        // Each call returns a fresh copy, so edits by the caller leave the stored bytes unchanged.
        return mAudioConfig.clone();
    }

    public int getSamplingFrequency() {
        //If SBR (Spectral Band Replication) then sampling rate is samplingFrequency * 2
        if (mSamplingFrequency == 24000) {
            return 24000 * 2;
        }
        return mSamplingFrequency;
    }

    public int getChannelsCount() {
        int channelCount;
        // Configurations 1 to 6 give that many channels, 7 gives 8, and any other value, such as 0
        // or 9, falls back to 2.
        switch(mChannelConfiguration) {
            case 1:
                channelCount = 1;
                break;
            case 2:
                channelCount = 2;
                break;
            case 3:
                channelCount = 3;
                break;
            case 4:
                channelCount = 4;
                break;
            case 5:
                channelCount = 5;
                break;
            case 6:
                channelCount = 6;
                break;
            case 7:
                channelCount = 8;
                break;
            default:
                channelCount = 2;
        }
        return channelCount;
    }

    public int getAudioType() {
        return mAudioType;
    }

    public boolean isSBR(){
        return mIsSbr;
    }

}
