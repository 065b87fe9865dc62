package com.motorola.dtv.dtvexternal;

/**
 * Interface definition for a callback to be invoked on
 * tune status with the <code>DTVExt</code> service.
 */
public interface IDTVTunerCallback {

    /**
     * Called when DTV service acknowledges a successful tune.
     */
    void onTuneSuccess();

    /**
     * Called when DTV service acknowledges failed to tune.
     */
    void onTuneFailed();

    /**
     * Called when DTV Tuner is closed.
     */
    void onTunerClosed();

    /**
     * Called when DTV Tuner is busy.
     */
    void onTunerBusy();
}
