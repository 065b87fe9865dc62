/*
 * STAND-IN for ExoPlayer's VideoFrameReleaseTimeHelper (ExoPlayer is not served here). Only the members
 * com.motorola.dtv.decoder.VideoDecoder calls: it samples the display's vertical sync through Choreographer on the
 * looper that calls enable() and moves a frame's release time onto the vsync nearest to it, a little before it.
 */
package com.google.android.exoplayer2.video;

import android.content.Context;
import android.view.Choreographer;
import android.view.Display;
import android.view.WindowManager;

public final class VideoFrameReleaseTimeHelper implements Choreographer.FrameCallback {

    /** The release time is moved this share of a vsync period before the vsync it targets. */
    private static final long VSYNC_OFFSET_PERCENTAGE = 80;

    private final long vsyncDurationNs;
    private final long vsyncOffsetNs;
    private Choreographer choreographer;
    private volatile boolean enabled;
    private volatile long sampledVsyncTimeNs;

    public VideoFrameReleaseTimeHelper(Context context) {
        double refreshRate = 0;
        WindowManager windowManager = context == null ? null
                : (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                refreshRate = display.getRefreshRate();
            }
        }
        // Without a display the release time is left as it is.
        vsyncDurationNs = refreshRate > 0 ? (long) (1_000_000_000L / refreshRate) : 0;
        vsyncOffsetNs = vsyncDurationNs * VSYNC_OFFSET_PERCENTAGE / 100;
    }

    /** Starts sampling vsync; must be called on a thread with a Looper. */
    public void enable() {
        if (enabled || vsyncDurationNs == 0) {
            return;
        }
        enabled = true;
        sampledVsyncTimeNs = 0;
        choreographer = Choreographer.getInstance();
        choreographer.postFrameCallback(this);
    }

    public void disable() {
        enabled = false;
        Choreographer c = choreographer;
        if (c != null) {
            c.removeFrameCallback(this);
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        sampledVsyncTimeNs = frameTimeNanos;
        if (enabled) {
            choreographer.postFrameCallback(this);
        }
    }

    /**
     * @param framePresentationTimeUs the frame's presentation time (not used for snapping)
     * @param unadjustedReleaseTimeNs when the frame should be shown, in the System.nanoTime() base
     * @return the release time in the System.nanoTime() base: the vsync closest to the wanted time, less the offset
     */
    public long adjustReleaseTime(long framePresentationTimeUs, long unadjustedReleaseTimeNs) {
        long vsyncTimeNs = sampledVsyncTimeNs;
        if (!enabled || vsyncTimeNs == 0 || vsyncDurationNs == 0) {
            return unadjustedReleaseTimeNs;
        }
        long snappedTimeNs = closestVsync(unadjustedReleaseTimeNs, vsyncTimeNs, vsyncDurationNs);
        return snappedTimeNs - vsyncOffsetNs;
    }

    private static long closestVsync(long releaseTimeNs, long sampledVsyncTimeNs, long vsyncDurationNs) {
        long vsyncCount = Math.floorDiv(releaseTimeNs - sampledVsyncTimeNs, vsyncDurationNs);
        long before = sampledVsyncTimeNs + vsyncDurationNs * vsyncCount;
        long after = before + vsyncDurationNs;
        return (after - releaseTimeNs < releaseTimeNs - before) ? after : before;
    }
}
