package com.motorola.dtv.dtvexternal;

/**
 * Interface definition for a callback to be invoked on
 * MoD events from the <code>DTVExt</code> service.
 */
public interface IDTVModCallback {

    /**
     * Called when a MoD is attached.
     */
    void onAttach();

    /**
     * Called when a MoD is detached.
     */
    void onDetach();

    /**
     * Called when an USB conflict has happened.
     */
    void onEnterUSBConflict();

    /**
     * Called when an USB conflict has been resolved.
     */
    void onLeaveUSBConflict();
}
