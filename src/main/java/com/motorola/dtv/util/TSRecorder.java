/*
 * Writes raw transport stream bytes to a timestamped .ts file in the directory given by
 * ChannelController. startRecording opens a buffered stream, recordPackets appends to it while it
 * is open, and stopRecording closes it. A null mOutputStream marks the idle state, and finalize
 * closes any stream still open.
 */
package com.motorola.dtv.util;

import com.motorola.dtv.player.ChannelController;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class TSRecorder {
    private static final boolean mIsRecordingEnabled = true;
    private static final String LOG_TAG = TSRecorder.class.getSimpleName();
    private BufferedOutputStream mOutputStream = null;

    @Override
    protected void finalize() throws Throwable {
        if (mOutputStream != null) {
            stopRecording();
        }
        super.finalize();
    }

    /**
     * Returns the new file name, or null if a recording is already running or the file cannot be
     * created; a second call does not start another file.
     */
    public String startRecording(String prefix) {
        if (mOutputStream == null) {
            String fileName = getFileName(prefix);
            try {
                mOutputStream =
                        new BufferedOutputStream(new FileOutputStream(fileName));
            } catch (IOException e) {
                Logger.e(LOG_TAG, "Error creating file for TS Recording. Filename=\"" + fileName + "\"");
            }
            return (mOutputStream != null ? fileName : null);
        }
        return null;
    }

    public void stopRecording() {
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException e) {
                Logger.e(LOG_TAG, "Error close TS Recording file");
            }
            // Cleared even when close fails, so the next startRecording can open a new file.
            mOutputStream = null;
        }
    }

    /**
     * Writes the first length bytes of packets, and does nothing when no recording is open.
     */
    public void recordPackets(byte[] packets, int length) {
        if (mOutputStream != null) {
            try {
                mOutputStream.write(packets, 0, length);
            } catch (IOException e) {
                Logger.e(LOG_TAG, "Error writing TS Recording file");
            }
        }
    }

    /**
     * A prefix of "ch5" gives the TS directory followed by /ch5-<current millis>.ts.
     */
    private String getFileName(String prefix) {
        return ChannelController.getInstance().getTSDir() + "/" +
                prefix + "-" +
                System.currentTimeMillis() + ".ts";
    }
}
