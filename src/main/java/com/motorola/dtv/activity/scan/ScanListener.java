package com.motorola.dtv.activity.scan;

/**
 * Receives the single scan outcome that ScanDialog reports to its host activity.
 */
public interface ScanListener {
    void onScanFinished(int channelsFound);
    void onScanCancelled(int channelsFound);
    void onScanInterrupted();
}
