/*
 * Callbacks giving a carousel's download percentage and its finished file path, keyed by PID.
 */
package com.motorola.dtv.player;

public interface GingaUpdateListener {
    void updateDownloadPercentage(int pid, int percentage);
    void notifyDownloadCompleted(int pid, String filePath);
}
