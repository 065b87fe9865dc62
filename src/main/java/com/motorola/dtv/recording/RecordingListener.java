/*
 * Callbacks through which a channel source feeds a recorder: codec setup first, then timestamped
 * audio and video units, with two checks telling whether setup is complete.
 */
package com.motorola.dtv.recording;

import com.motorola.dtv.decoder.audio.AudioConfig;

public interface RecordingListener {
    void configureAudio(AudioConfig config, boolean isADTS);

    void configureVideo(byte[] sps, byte[] pps);

    void addAudioData(byte[] audioData, long presentationTimeUs);

    void addVideoData(byte[] videoData, int offset, int size, long presentationTimeUs,
                      boolean isKeyFrame);

    boolean isAudioConfigured();

    boolean isVideoConfigured();
}
