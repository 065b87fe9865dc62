/*
 * Forwards media from ChannelController to a remote client while streaming is active.
 * startStreaming stores the callback and pipe stream, starts a looper thread and waits for its
 * Handler, then registers as the external listener. Each listener call posts a task to that
 * thread. Configuration tasks call the remote IDTVExternalCallback, and data tasks write framed
 * packets to the pipe. stopStreaming detaches the listener, quits the looper and closes the
 * stream, after which posts are dropped.
 */
package com.motorola.dtv.service.external;

import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.motorola.dtv.IDTVExternalCallback;
import com.motorola.dtv.decoder.audio.AudioConfig;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.util.Logger;
import com.motorola.dtv.util.VideoInfo;
import com.motorola.dtv.util.VideoUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

class ExternalStreamingController implements ExternalMediaListener {

    private static final String TAG = ExternalStreamingController.class.getSimpleName();

    /**
     * Null until ExecutorThread creates it and again after stopExecutorThread; post and
     * stopExecutorThread copy it into a local before use.
     */
    private Handler mHandler = null;
    private IDTVExternalCallback mCallback;
    /**
     * AutoCloseOutputStream closes the wrapped ParcelFileDescriptor when the stream is closed, so
     * closing it in stopStreaming also releases the pipe.
     */
    private OutputStream mOutputStream;

    /**
     * A non-null handler means stopStreaming was never called, so the looper thread and pipe are
     * shut down when the object is collected.
     */
    protected void finalize() throws Throwable {
        super.finalize();

        if (mHandler != null) {
            stopStreaming();
        }
    }

    /**
     * Callback and stream are set before the thread starts and before the listener is registered,
     * and startExecutorThread blocks until the handler exists, so the first callback's task finds
     * everything in place.
     */
    void startStreaming(ParcelFileDescriptor pipe, IDTVExternalCallback callback) {
        Logger.d(TAG, "Starting streaming");
        mCallback = callback;
        mOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pipe);

        startExecutorThread();

        ChannelController.getInstance().setExternalListener(this);
    }

    void stopStreaming() {
        Logger.d(TAG, "Stopping streaming");
        // Detaching the listener first stops new posts to mHandler, which becomes null below;
        // posts from a callback already running are then dropped.
        ChannelController.getInstance().setExternalListener(null);

        stopExecutorThread();

        try {
            mOutputStream.close();
        } catch (IOException ignored) {
        }

        // sendPacket reads this field into a local and skips the write when it is null, so a task
        // still running after stop writes nothing.
        mOutputStream = null;
    }

    @Override
    public void setVideoConfiguration(final byte[] sps, final byte[] pps) {
        Logger.d(TAG, "Received video configuration");
        post(new Runnable() {
            @Override
            public void run() {
                // Defaults of 1 are kept when the SPS fails to parse or yields no VideoInfo, so
                // the client still receives the configuration.
                int width = 1;
                int height = 1;
                try {
                    VideoInfo videoInfo = VideoUtils.extractVideoInfo(sps);
                    if (videoInfo != null) {
                        width = videoInfo.width;
                        height = videoInfo.height;
                    }
                } catch (BitStreamException bitStreamException) {
                    Logger.e(TAG, "Error parsing sps");
                }
                
                try {
                    mCallback.onVideoConfigAvailable(sps, pps, width, height);
                } catch (RemoteException e) {
                    Logger.e(TAG, "Error calling remote callback.");
                }
            }
        });
    }

    @Override
    public void setAudioConfiguration(final AudioConfig audioConfig) {
        Logger.d(TAG, "Received audio configuration");
        post(new Runnable() {
            @Override
            public void run() {
                // A null audio configuration produces no remote call.
                if (audioConfig != null) {
                    try {
                        mCallback.onAudioConfigAvailable(audioConfig.getAudioConfig(),
                                audioConfig.getSamplingFrequency(), audioConfig.getChannelsCount(),
                                audioConfig.getAudioType());
                    } catch (RemoteException e) {
                        Logger.e(TAG, "Error calling remote callback.");
                    }
                }
            }
        });
    }

    @Override
    public void addVideoData(final byte[] bytes, final int offset, final int size,
            final long pts, final boolean key_frame) {
        if (bytes != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Key frames are tagged 0x12 and other video frames 0x11; audio packets use
                    // 0x22.
                    byte packetType = key_frame ? (byte) 0x12 : (byte) 0x11;
                    sendPacket(packetType, bytes, offset, size, pts);

                }
            });
        }
    }

    @Override
    public void addAudioData(final byte[] bytes, final long pts) {

        if (bytes != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Audio payloads are always sent whole, from offset 0 to the array's length.
                    sendPacket((byte) 0x22, bytes, 0, bytes.length, pts);
                }
            });
        }
    }

    /**
     * The local copy keeps a concurrent stopExecutorThread from nulling the field between the
     * check and the call; with no handler the task is silently dropped.
     */
    private void post(Runnable runnable) {
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(runnable);
        }
    }

    /**
     * Runs only on the executor thread, from posted tasks. The frame is a 13-byte header (1 type
     * byte, 8-byte pts, 4-byte payload size, big-endian by ByteBuffer default) followed by the
     * payload; a 100-byte payload gives a 113-byte frame.
     */
    private void sendPacket(byte packetType, byte[] bytes, int offset, int size, long pts) {
        int totalSize = size + 13;
        ByteBuffer packet = ByteBuffer.allocateDirect(totalSize);
        packet.put(packetType);
        packet.putLong(pts);
        packet.putInt(size);
        packet.put(bytes, offset, size);
        ((Buffer) packet).rewind();

        byte[] finalPacket = new byte[totalSize];
        packet.get(finalPacket, 0, totalSize);
        OutputStream outputStream = mOutputStream;
        if (outputStream != null) {
            try {
                // A failed write is only logged, so that frame is lost and later frames are still
                // attempted.
                outputStream.write(finalPacket);
            } catch (IOException e) {
                Logger.e(TAG, "Error sending data via output stream");
            }
        }
    }

    /**
     * Prepares a looper, publishes its Handler under the controller's monitor and wakes
     * startExecutorThread, then runs tasks until the looper quits.
     */
    private class ExecutorThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            synchronized (ExternalStreamingController.this) {
                // Binds to this thread's looper because Looper.prepare has already run here.
                mHandler = new Handler();
                ExternalStreamingController.this.notify();
                Logger.d(TAG, "Executor thread started");
            }
            Looper.loop();
        }
    }

    /**
     * The monitor is held from start to wait, so the new thread cannot set mHandler and notify
     * until wait releases it. An interrupt ends the wait early, and posts are dropped until the
     * handler appears.
     */
    private void startExecutorThread() {
        synchronized (ExternalStreamingController.this) {
            ExecutorThread executorThread = new ExecutorThread();
            executorThread.setName("StreamingExecutorThread");
            executorThread.start();
            Logger.d(TAG, "Starting executor thread");
            try {
                if (mHandler == null) {
                    ExternalStreamingController.this.wait();
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    private void stopExecutorThread() {
        Handler handler = mHandler;
        if (handler != null) {
            Looper looper = handler.getLooper();
            if (looper != null) {
                Logger.d(TAG, "Stopping executor thread");
                // quit discards tasks still queued and ends Looper.loop, which lets the thread
                // finish.
                looper.quit();
                mHandler = null;
            }
        }
    }
}
