/*
 * Holds one stream's AAC decoder setup (config bytes, sampling frequency, channel configuration
 * code, audio type) and turns it into the sample rate and channel count the decoder puts in its
 * MediaFormat; the byte array is cloned both on the way in and on the way out, so neither side can
 * change the other's copy.
 */
package com.motorola.dtv.dtvexternal.decoder;

import com.motorola.dtv.dtvexternal.util.Logger;

public class AudioConfig
{
    private static final String TAG = AudioConfig.class.getSimpleName();

    public AudioConfig(byte[] audioConfig, int samplingFrequency,
            int channelConfiguration, int audioType)
    {
        // A null array throws NullPointerException here, so a config array is required.
        mAudioConfig = audioConfig.clone();
        mSamplingFrequency = samplingFrequency;
        mChannelConfiguration = channelConfiguration;
        mAudioType = audioType;
        Logger.d(TAG, "SampleFrequency: " + mSamplingFrequency +
                "  Channels count: " + getChannelsCount() +
                "  Audio Type: " + mAudioType +
                "   mChannelConfiguration: " + mChannelConfiguration);
    }

    byte[] getAudioConfig()
    {
        return mAudioConfig.clone();
    }

    int getSamplingFrequency()
    {
        // A reported 24 kHz sampling frequency is decoded as 48 kHz
        if (mSamplingFrequency == 24000)
        {
            return 48000;
        }
        else
        {
            return mSamplingFrequency;
        }
    }

    int getChannelsCount()
    {
        // Codes 1 to 6 give the same count and code 7 gives 8; 0, negative values and anything
        // above 7 fall back to 2 channels.
        switch (mChannelConfiguration)
        {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 8;
            default:
                return 2;
        }
    }

    int getAudioType()
    {
        return mAudioType;
    }

    private final byte[] mAudioConfig;
    private final int mSamplingFrequency;
    private final int mChannelConfiguration;
    private final int mAudioType;
}
