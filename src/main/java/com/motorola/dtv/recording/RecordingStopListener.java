/*
 * Notified with the stopped controller once a recording has been torn down.
 */
package com.motorola.dtv.recording;

public interface RecordingStopListener {
    void onRecordingStopped(RecordingController stoppedRecording);
}
