/*
 * Receives a recording's start, progress, finish and failure events; onListenerDetached may refuse
 * replacement by returning false.
 */
package com.motorola.dtv.recording;

public interface RecordingStatusListener {
    void onRecordingError();

    void onRecordingFinished(boolean outOfSpace);

    void onRecordingStarted();

    boolean onListenerDetached();

    void onRecordingProgress(long progressSecs);

    void onOutOfSpaceError();

    void onRecordingStorageError();
}
