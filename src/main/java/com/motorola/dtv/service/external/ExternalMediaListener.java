/*
 * Callback contract for handing a consumer video setup from sps and pps arrays, timestamped video
 * chunks with a key-frame flag, audio configuration and timestamped audio data.
 */
package com.motorola.dtv.service.external;

import com.motorola.dtv.decoder.audio.AudioConfig;

public interface ExternalMediaListener
{
    void setVideoConfiguration(byte[] sps, byte[] pps);

    void addVideoData(byte[] data, int offset, int len, long timestamp,
            boolean keyFrame);

    void setAudioConfiguration(AudioConfig dConfig);

    void addAudioData(byte[] data, long timestamp);
}
