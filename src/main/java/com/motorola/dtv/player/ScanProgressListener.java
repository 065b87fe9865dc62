/*
 * Callbacks a scan uses to report its running progress and final service count.
 */
package com.motorola.dtv.player;

public interface ScanProgressListener {
    void onProgressUpdated(int channelsFound, int percentageComplete, String channelName);
    void onScanCompleted(int channelsFound);
}
