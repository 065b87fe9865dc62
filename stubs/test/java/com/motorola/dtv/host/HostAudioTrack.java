/*
 * STAND-IN (Robolectric host) for a device's AudioTrack play head: Robolectric's shadow counts every frame written as
 * played at once, a device plays them at the sample rate. Here the head moves from play() on with the clock, and never
 * past what was written (an underrun holds it). It gives no output timestamps.
 */
package com.motorola.dtv.host;

import android.media.AudioTimestamp;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class HostAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    private long headFrames;
    private long headTimeNs;

    @Override
    @Implementation
    protected void play() {
        advanceHead();
        super.play();
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        headFrames = 0;
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        advanceHead();
        return (int) headFrames;
    }

    /** The host has no output timestamps (a device gives none until playback has settled). */
    @Implementation
    protected boolean getTimestamp(AudioTimestamp timestamp) {
        return false;
    }

    private synchronized void advanceHead() {
        long now = System.nanoTime();
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            long written = super.getPlaybackHeadPosition() & 0xFFFFFFFFL;
            long played = headFrames + (now - headTimeNs) * track.getSampleRate() / 1_000_000_000L;
            headFrames = Math.min(written, played);
        }
        headTimeNs = now;
    }
}
