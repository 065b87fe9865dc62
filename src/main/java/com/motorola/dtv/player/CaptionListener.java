package com.motorola.dtv.player;

/**
 * Listener for new available captions.
 */
public interface CaptionListener {
    /**
     * Called when a new caption line is available
     * @param captionLine Caption line
     */
    void newCaptionAvailable(String captionLine);
}
