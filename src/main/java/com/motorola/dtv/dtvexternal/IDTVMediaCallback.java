package com.motorola.dtv.dtvexternal;

/**
 * Video events reported while decoding, registered through DTVExt.startDecoding.
 */
public interface IDTVMediaCallback {

    /**
     * Called when the video is frozen.
     */
    void onVideoFrozen();

    /**
     * Called when the video times out.
     */
    void onVideoTimeout();

    /**
     * Called when video frames are ready, with the video size.
     */
    void onVideoStarted(final int width, final int height);
}
