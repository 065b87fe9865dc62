package com.motorola.dtv.player;

/**
 * Called on each state change and once at registration.
 */
public interface CopyControlListener {

    /**
     * Callback function called when copy restriction changes
     *
     * @param state new copy restriction state
     */
    public void notifyCopyControlState(CopyControlController.CopyControlState state);
}
