/*
 * Connects to a local socket at the given path and, in run(), reads transport stream data from it
 * in chunks of up to 80 packets until stopped or the stream ends. Each non-empty chunk goes to the
 * TSParser and, while a recording is active, to the TSRecorder. Every 1000 non-empty reads it
 * fetches the signal from TunerController and passes it to ChannelController. Stopping works
 * through interrupt() or a thread interrupt, after which the loop closes the stream and socket.
 * Recording start, stop and the per-chunk write all synchronize on this object, so the recorder
 * cannot be swapped out while a chunk is being written.
 */
package com.motorola.dtv.player;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.motorola.dtv.isdbt.TSParser;
import com.motorola.dtv.model.Signal;
import com.motorola.dtv.util.Logger;
import com.motorola.dtv.util.TSRecorder;

import java.io.IOException;
import java.io.InputStream;

public class TunerStreamRunnable implements Runnable {
	private static final String LOG_TAG = TunerStreamRunnable.class.getSimpleName();
	/**
	 * 80 transport stream packets of 188 bytes each, so one read takes at most 15040 bytes.
	 */
	private static final int BYTES_TO_READ = 188 * 80;
	private static final int SIGNAL_UPDATE_COUNT = 1000;
	private LocalSocket mSocket;
	private InputStream mInput;
	private TSParser mParser = null;
	private TSRecorder mRecorder = null;
	/**
	 * Volatile so a flag set from another thread is seen by the reading loop.
	 */
	private volatile boolean mIsInterrupted = false;

	/**
	 * A failed connect is only logged: mInput stays null, and run() then closes the socket and
	 * returns at once.
	 */
	protected TunerStreamRunnable(String devicePath, TSParser parser) {
		mSocket = new LocalSocket();
        this.mParser = parser;
        try {
            mSocket.connect(new LocalSocketAddress(devicePath));
            mInput = mSocket.getInputStream();
        }
        catch (IOException e) {
            Logger.e(LOG_TAG, "Error getting socket input stream");
        }
    }

	@Override
	public void run() {
		byte[] buffer = new byte[BYTES_TO_READ];
        if (mInput == null) {
            Logger.e(LOG_TAG, "Invalid socket input stream, giving up!");
            try {
                mSocket.close();
            } catch (IOException e) {
            }
            return;
        }
        Logger.d(LOG_TAG, "StreamThread started");
        int nb = 0;
        long signalCount = 0;
        while (!isInterrupted()) {
            try {
                // Blocks until data arrives; a return of -1 means end of stream and ends the loop
                // below.
                nb = mInput.read(buffer);
            } catch (IOException e) {
                Logger.e(LOG_TAG, "Error reading buffer from socket");
                break;
            }
        	// Checked again after the blocking read so a chunk that arrives after a stop request
        	// is not parsed.
        	if (isInterrupted()) break;
        	if (nb < 0) break;
			if (nb > 0) {
				mParser.parse(buffer, nb);
				// Same monitor as startTSRecording and stopTSRecording, so mRecorder cannot become
				// null between the check and the write.
				synchronized (this) {
					if (mRecorder != null) {
						 mRecorder.recordPackets(buffer, nb);
					}
				}
				// Counts non-empty reads modulo 1000: the 1000th, 2000th and later reads bring it
				// back to 0 and trigger a signal update.
				signalCount = (signalCount + 1) % SIGNAL_UPDATE_COUNT;
				if (signalCount == 0) {
					Signal signal = TunerController.getInstance().getSignal();
					if (signal != null) {
						ChannelController.getInstance().notifySignalLevel(signal);
					}
				}
			}
        }
        if (mInput != null) {
        	try {
				mInput.close();
			} catch (IOException e) {
			}
        }
        if (mSocket != null) {
        	try {
				mSocket.close();
			} catch (IOException e) {
			}
        }
        Logger.d(LOG_TAG, "StreamThread finished");
	}
	
	/**
	 * The flag is only checked between reads, so a read already blocked returns first.
	 */
	public void interrupt() {
		mIsInterrupted = true;
	}
	
	/**
	 * Returns null without starting anything when a recording is already running; otherwise
	 * returns what TSRecorder.startRecording gives.
	 */
	public synchronized String startTSRecording(String fileName) {
		String recordingName = null;
		if (mRecorder == null) {
			mRecorder = new TSRecorder();
			recordingName = mRecorder.startRecording(fileName);
		}
		return recordingName;
	}
	
	public synchronized void stopTSRecording() {
		if (mRecorder != null) {
			mRecorder.stopRecording();
			mRecorder = null;
		}
	}
	
	private boolean isInterrupted() {
		// Either the flag from interrupt() or a plain thread interrupt stops the loop.
		return mIsInterrupted || Thread.currentThread().isInterrupted();
	}
}
