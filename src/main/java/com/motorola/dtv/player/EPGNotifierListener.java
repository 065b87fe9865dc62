package com.motorola.dtv.player;

public interface EPGNotifierListener {

    /**
     * Notify the recipient that the EPG data has been updated.
     */
    public void onEPGEventUpdate();
}
