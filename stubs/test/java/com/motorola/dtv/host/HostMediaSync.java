/*
 * STAND-IN (Robolectric host) for a device's MediaSync native part, which Robolectric lacks (its natives return
 * nothing): the input surface a video decoder renders to, created once the output surface is set (the frames the
 * decoder renders there are reported as shown, see HostMediaCodec), and the playback rate the framework's own audio
 * thread plays at: it writes each queued audio buffer to the AudioTrack and gives it back through the callback.
 */
package com.motorola.dtv.host;

import android.graphics.SurfaceTexture;
import android.media.MediaSync;
import android.media.PlaybackParams;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaSync.class)
public class HostMediaSync {

    private Surface mOutput;
    private Surface mInput;

    @Implementation
    protected void native_setSurface(Surface surface) {
        if (surface != null && !surface.isValid()) {
            throw new IllegalArgumentException("surface is not valid");
        }
        mOutput = surface;
    }

    @Implementation
    protected Surface createInputSurface() {
        if (mOutput == null || mInput != null) {
            throw new IllegalStateException("output surface not set, or input surface already created");
        }
        mInput = new Surface(new SurfaceTexture(0));
        return mInput;
    }

    /** The rate now in effect: speed 0 pauses the audio thread, any other speed lets it write. */
    @Implementation
    protected float native_setPlaybackParams(PlaybackParams params) {
        return params.getSpeed();
    }
}
