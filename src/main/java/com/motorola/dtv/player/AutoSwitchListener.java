package com.motorola.dtv.player;

/**
 * Listener notified when an automatic channel switch should be performed
 */
public interface AutoSwitchListener {
    /**
     * May be called on the detector's scheduler thread or on the thread calling addFreeze.
     */
    public void autoSwitch();
}
