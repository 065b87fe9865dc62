/*
 * STAND-IN for ExoPlayer's AudioTrackPositionTracker (ExoPlayer is not served here). Only the members
 * com.motorola.dtv.decoder.AudioDecoder calls: the play-head position of an AudioTrack in microseconds, from its
 * 32-bit playback head counter (with wrap-around) or, once it is steady, from AudioTrack.getTimestamp(), which is
 * checked against the system clock and the play head and reported to the Listener when it is off.
 */
package com.google.android.exoplayer2.audio;

import android.media.AudioTimestamp;
import android.media.AudioTrack;

public final class AudioTrackPositionTracker {

    public interface Listener {
        void onPositionFramesMismatch(long audioTimestampPositionFrames, long audioTimestampSystemTimeUs,
                long systemTimeUs, long playbackPositionUs);

        void onSystemTimeUsMismatch(long audioTimestampPositionFrames, long audioTimestampSystemTimeUs,
                long systemTimeUs, long playbackPositionUs);

        void onInvalidLatency(long latencyUs);

        void onUnderrun(int bufferSize, long bufferSizeMs);
    }

    /** A timestamp this far from the system clock or the play head is not used. */
    private static final long MAX_AUDIO_TIMESTAMP_OFFSET_US = 5_000_000;

    private final Listener listener;
    private final AudioTimestamp audioTimestamp = new AudioTimestamp();
    private AudioTrack audioTrack;
    private int outputSampleRate;
    private long lastRawPlaybackHeadPosition;
    private long rawPlaybackHeadWrapCount;
    private boolean useTimestamp;

    public AudioTrackPositionTracker(Listener listener) {
        this.listener = listener;
    }

    public void setAudioTrack(AudioTrack audioTrack, int outputEncoding, int outputPcmFrameSize, int bufferSize) {
        this.audioTrack = audioTrack;
        outputSampleRate = audioTrack.getSampleRate();
        lastRawPlaybackHeadPosition = 0;
        rawPlaybackHeadWrapCount = 0;
        useTimestamp = false;
    }

    public void start() {
        useTimestamp = false;
    }

    /** Forgets the timestamp in use; the play head goes on counting. */
    public boolean pause() {
        useTimestamp = false;
        return true;
    }

    public void reset() {
        audioTrack = null;
        useTimestamp = false;
    }

    public long getCurrentPositionUs(boolean sourceEnded) {
        AudioTrack track = audioTrack;
        if (track == null || track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            return track == null ? 0 : framesToUs(getPlaybackHeadPosition(track));
        }
        long systemTimeUs = System.nanoTime() / 1000;
        long playbackPositionUs = framesToUs(getPlaybackHeadPosition(track));
        if (track.getTimestamp(audioTimestamp)) {
            long timestampSystemTimeUs = audioTimestamp.nanoTime / 1000;
            long timestampPositionFrames = audioTimestamp.framePosition;
            long timestampPositionUs = framesToUs(timestampPositionFrames);
            if (Math.abs(timestampSystemTimeUs - systemTimeUs) > MAX_AUDIO_TIMESTAMP_OFFSET_US) {
                listener.onSystemTimeUsMismatch(timestampPositionFrames, timestampSystemTimeUs, systemTimeUs,
                        playbackPositionUs);
                useTimestamp = false;
            } else if (Math.abs(timestampPositionUs - playbackPositionUs) > MAX_AUDIO_TIMESTAMP_OFFSET_US) {
                listener.onPositionFramesMismatch(timestampPositionFrames, timestampSystemTimeUs, systemTimeUs,
                        playbackPositionUs);
                useTimestamp = false;
            } else {
                useTimestamp = true;
            }
            if (useTimestamp) {
                // The timestamp's frame was played at its system time: add what has played since.
                return timestampPositionUs + (systemTimeUs - timestampSystemTimeUs);
            }
        }
        return playbackPositionUs;
    }

    /** The play head in frames; AudioTrack gives it as an unsigned 32-bit counter that wraps. */
    private long getPlaybackHeadPosition(AudioTrack track) {
        long rawPlaybackHeadPosition = 0xFFFFFFFFL & track.getPlaybackHeadPosition();
        if (lastRawPlaybackHeadPosition > rawPlaybackHeadPosition) {
            rawPlaybackHeadWrapCount++;
        }
        lastRawPlaybackHeadPosition = rawPlaybackHeadPosition;
        return rawPlaybackHeadPosition + (rawPlaybackHeadWrapCount << 32);
    }

    private long framesToUs(long frameCount) {
        return outputSampleRate == 0 ? 0 : frameCount * 1_000_000L / outputSampleRate;
    }
}
