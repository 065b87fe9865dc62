/*
 * Callbacks telling a recipient that the current channel became blocked or unblocked.
 */
package com.motorola.dtv.player;

public interface ParentalControlListener {
    void notifyChannelBlocked();
    void notifyChannelUnblocked();
}
