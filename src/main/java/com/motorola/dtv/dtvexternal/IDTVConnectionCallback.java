package com.motorola.dtv.dtvexternal;

/**
 * Interface definition for a callback to be invoked on
 * connection status with the <code>DTVExt</code> service.
 */
public interface IDTVConnectionCallback {

    /**
     * Called when the user app is connected to external interface.
     */
    void onConnected();

    /**
     * Called when the user app is disconnected from external interface.
     */
    void onDisconnected();
}
