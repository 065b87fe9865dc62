/*
 * Feeds H.264 (AVC) frames to an Android MediaCodec running in asynchronous mode and renders the
 * decoded frames onto a Surface. Callers first pass SPS, PPS and resolution through
 * setVideoContentSpecificsData, then call initializeDecoder and configSurface; whichever of those
 * two runs once both the format and the surface exist configures the codec, and startVideo then
 * starts it. addVideoData puts frames into a blocking queue. Each onInputBufferAvailable callback
 * arrives on a dedicated looper thread and submits a single-thread executor task, which takes one
 * queued frame and writes it into that input buffer. mCallbackLock coordinates the codec reference
 * and pause state among callbacks, filler tasks and teardown in finishDecoder.
 */
package com.motorola.dtv.dtvexternal.decoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.motorola.dtv.dtvexternal.util.Logger;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VideoDecoder {
    private static final String TAG = VideoDecoder.class.getSimpleName();
    /**
     * Held while mMediaCodec is replaced or nulled and while buffers are filled, so filler tasks
     * and callbacks never write into a codec that teardown or recovery is swapping out.
     */
    private final Object mCallbackLock = new Object();
    /**
     * Handler bound to the CallbackThread looper and passed to setCallback, so codec callbacks and
     * the delayed release tasks run on that thread; null means the thread has not been started.
     */
    public Handler mHandler = null;
    private MediaCodec mMediaCodec;
    private MediaFormat mInputFormat;
    private ByteBuffer mSPSBuffer;
    private ByteBuffer mPPSBuffer;
    private Surface mSurface;
    private MediaCodec.OnFrameRenderedListener mOnFrameRenderedListener;
    private boolean mIsDecoderConfigured = false;
    private boolean mCodecIsPaused = false;
    /**
     * Set false right after each start() and true by any buffer callback. releaseMediaCodec reads
     * it to choose between releasing at once and delaying the release; it is volatile because the
     * callback thread writes it and caller threads read it.
     */
    private volatile boolean mCanReleaseCodec;
    private boolean mWaitingKeyFrame = true;
    private int mWidth = 0;
    private int mHeight = 0;
    private boolean mCodecHasStarted = false;
    private boolean mShouldRender = true;

    /**
     * Unbounded queue, so put() in addVideoData never blocks for capacity.
     */
    private LinkedBlockingQueue<VideoBufferData> mBufferQueue = new LinkedBlockingQueue<>();
    /**
     * A single worker runs the filler tasks one at a time, in the order the callbacks submitted
     * them.
     */
    private ExecutorService mThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * The surface is stored even when the decoder is already configured, but false is returned in
     * that case. Configuration happens here only if initializeDecoder has already built
     * mInputFormat.
     */
    public boolean configSurface(Surface surface) {
        if (surface == null) {
            Logger.e(TAG, "Surface is null");
            return false;
        }

        mSurface = surface;

        if (!mIsDecoderConfigured) {
            return config();
        } else {
            return false;
        }
    }

    /**
     * mInputFormat is built only once, so its width and height come from the first call.
     * setVideoContentSpecificsData must run first, or the SPS/PPS buffers are null and this
     * returns false.
     */
    public boolean initializeDecoder() {
        Logger.d(TAG, "Video resolution is " + mWidth + "x" + mHeight);
        if (mInputFormat == null) {
            mInputFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth,
                    mHeight);
        }

        if (mSPSBuffer == null || mPPSBuffer == null) {
            Logger.e(TAG, "Null buffers");
            return false;
        }

        // csd-0 and csd-1 are the MediaFormat codec-specific-data keys; for AVC they carry the SPS
        // and the PPS.
        mInputFormat.setByteBuffer("csd-0", mSPSBuffer);
        mInputFormat.setByteBuffer("csd-1", mPPSBuffer);
        mInputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        Logger.d(TAG, "MediaFormat set");

        if (!mIsDecoderConfigured) {
            return config();
        } else {
            return false;
        }
    }

    /**
     * Returns true both when a frame is queued and when it is dropped while waiting for a key
     * frame. Returns false only for a null array or an interrupted put.
     */
    public boolean addVideoData(byte[] videoBuffer, int offset, int size, long presentationTime,
            boolean isKeyFrame) throws IllegalStateException {
        if (videoBuffer == null) {
            Logger.e(TAG, "Null buffers passed as arguments on addVideoData");
            return false;
        }

        // Frames are dropped until the first key frame arrives
        if (isKeyFrame) {
            mWaitingKeyFrame = false;
        } else if (mWaitingKeyFrame) {
            return true;
        }

        // While the codec is paused or not yet started, an arriving key frame discards the backlog
        // so that decoding begins at this key frame. For example, if 30 frames piled up before
        // start, a new key frame empties the queue and becomes its only entry.
        if ((mCodecIsPaused || !mCodecHasStarted) && isKeyFrame) {
            mBufferQueue.clear();
        }

        VideoBufferData videoBufferData = new VideoBufferData(videoBuffer, offset, size,
                presentationTime);

        try {
            mBufferQueue.put(videoBufferData);
        } catch (InterruptedException e) {
            return false;
        }

        return true;
    }

    /**
     * videoData must not be null. Both SPS and PPS must be present for anything to change;
     * otherwise the previous buffers and size are kept. The arrays are wrapped, not copied.
     */
    public void setVideoContentSpecificsData(VideoConfig videoData) {
        Logger.d(TAG, "setVideoContentSpecificsData");
        byte[] sps = videoData.getSps();
        byte[] pps = videoData.getPps();

        if (sps != null && pps != null) {
            mSPSBuffer = ByteBuffer.wrap(sps);
            mPPSBuffer = ByteBuffer.wrap(pps);
            mWidth = videoData.getWidth();
            mHeight = videoData.getHeight();
        }
    }

    /**
     * Needs mInputFormat and a valid surface. An executor shut down by finishDecoder is replaced,
     * and the callback thread is created on the first call or after finishDecoder has cleared
     * mHandler.
     */
    private boolean config() {
        Logger.d(TAG, "Configuring video decoder");

        if (mInputFormat == null || mSurface == null || !mSurface.isValid()) {
            Logger.e(TAG, "Can't proceed configuration steps");
            return false;
        }

        try {
            if (mThreadExecutor.isShutdown()) {
                mThreadExecutor = Executors.newSingleThreadExecutor();
            }
            if (mHandler == null) {
                // Uses the same monitor that CallbackThread takes to publish mHandler and call
                // notify. Checking mHandler again before wait() avoids blocking forever if the
                // thread has already notified.
                synchronized (VideoDecoder.this) {
                    Thread mCallbackThread = new CallbackThread();

                    mCallbackThread.setName("VideoDecoderCBThread");
                    mCallbackThread.start();
                    Logger.d(TAG, "starting callback thread");
                    try {
                        if (mHandler == null) {
                            VideoDecoder.this.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }

            // An existing codec is reused; resumeCodec and the unrecoverable path in onError null
            // the field first to force a new instance.
            if (mMediaCodec == null) {
                mMediaCodec = MediaCodec.createDecoderByType(
                        MediaFormat.MIMETYPE_VIDEO_AVC);
            }
            mMediaCodec.setOnFrameRenderedListener(mOnFrameRenderedListener, null);
            mMediaCodec.setCallback(new VideoDecoderCallback(), mHandler);
            // No crypto and flags 0, which configures the codec as a decoder that renders to
            // mSurface.
            mMediaCodec.configure(mInputFormat, mSurface, null, 0);
            mIsDecoderConfigured = true;

            return true;
        } catch (IllegalStateException e) {
            Logger.e(TAG, "Can't configure MediaCodec: " + e.getMessage());
            // Any configuration failure tears down everything through finishDecoder.
            stopOnException();
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "Invalid argument:  " + e.getMessage());
            stopOnException();
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage());
            stopOnException();
        }

        return false;
    }

    private void stopOnException() {
        finishDecoder();
    }

    /**
     * Output buffers keep being released after this call, but without being rendered.
     */
    public void stopRendering() {
        mShouldRender = false;
    }

    /**
     * The codec reference is captured, then nulled under the lock, so filler tasks and callbacks
     * see null and stop using it before it is released.
     */
    public void finishDecoder() {
        final MediaCodec tempMediaCodec = mMediaCodec;

        synchronized (mCallbackLock) {
            mMediaCodec = null;
        }
        Logger.d(TAG, "Finishing VideoDecoder");
        mBufferQueue.clear();

        // shutdownNow interrupts a filler blocked in mBufferQueue.take(), which then returns
        // without queuing.
        mThreadExecutor.shutdownNow();
        try {
            mThreadExecutor.awaitTermination(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.d(TAG, "Could not interrupt all threads");
        }

        // The codec is released whenever one was created, even if config() failed.
        Logger.d(TAG, "Releasing MediaCodec");
        releaseMediaCodec(tempMediaCodec);
        // The surface is released only when configuration succeeded.
        if (mIsDecoderConfigured) {
            Logger.d(TAG, "Releasing Surface");
            mSurface.release();
        }

        // releaseMediaCodec above has already used mHandler for any delayed release, before it is
        // cleared here.
        if (mHandler != null) {
            final Looper looper = mHandler.getLooper();
            if (looper != null) {
                Logger.d(TAG, "stopping callback thread");
                // Quitting after the same delay lets a deferred codec release run first.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        looper.quitSafely();
                    }
                }, 500);
            }
            mHandler = null;
        }

        // The SPS/PPS buffers are cleared, so a new session needs setVideoContentSpecificsData
        // again. mInputFormat and mSurface are kept.
        mSPSBuffer = null;
        mPPSBuffer = null;
        mCodecHasStarted = false;
        mCodecIsPaused = false;
        mIsDecoderConfigured = false;
        mOnFrameRenderedListener = null;
    }

    /**
     * If any buffer callback has arrived since the last start, the codec is released at once.
     * Otherwise the release is posted on mHandler 500 ms later, giving start() time to settle,
     * which requires mHandler to be non-null.
     */
    private void releaseMediaCodec(final MediaCodec tempMediaCodec) {
        Logger.d(TAG, "releaseMediaCodec() called");
        if (tempMediaCodec != null) {
            if (mCanReleaseCodec == true) {
                Logger.d(TAG, "Releasing MediaCodec");
                tempMediaCodec.release();
            } else {
                Logger.d(TAG, "Scheduling MediaCodec's release");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only logs; the release still happens.
                        if (mCanReleaseCodec == false) {
                            Logger.e(TAG, "MediaCodec being released when MediaCodec#start() " +
                                    "didn't finish yet");
                        }
                        Logger.d(TAG, "Releasing MediaCodec");
                        tempMediaCodec.release();
                    }
                }, 500);
            }
        }
    }

    public boolean isConfigured() {
        return mIsDecoderConfigured;
    }

    /**
     * Does nothing if the codec is already started or none exists. mCanReleaseCodec stays false
     * until the first callback.
     */
    public void startVideo() {
        if (!mCodecHasStarted) {
            Logger.d(TAG, "Starting MediaCodec");
            if (mMediaCodec != null) {
                mMediaCodec.start();
                mCanReleaseCodec = false;
                mCodecHasStarted = true;
            }
        }
    }

    public boolean isRunning() {
        return mCodecHasStarted;
    }

    public void setOnFrameRenderedListener(MediaCodec.OnFrameRenderedListener listener) {
        mOnFrameRenderedListener = listener;
    }

    /**
     * Acts only when the codec has been started and is paused. Nulling mMediaCodec makes config()
     * create a fresh codec, which is then started while the lock is still held.
     */
    public void resumeCodec() {
        synchronized (mCallbackLock) {
            if (mCodecHasStarted && mCodecIsPaused) {
                Logger.d(TAG, "Restarting MediaCodec");
                /*
                 * Ensure that we don't release any MediaCodec objects that might be running when
                 * restarting the MediaCodec.
                 */
                mMediaCodec = null;
                config();
                mMediaCodec.start();
                mCanReleaseCodec = false;
                mCodecIsPaused = false;
            }
        }
    }

    /**
     * Runs on the CallbackThread looper because config() registers it with mHandler.
     */
    private class VideoDecoderCallback extends MediaCodec.Callback {
        @Override
        public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
            synchronized (mCallbackLock) {
                // Any callback shows the codec has run past start(), so it can now be released
                // immediately.
                mCanReleaseCodec = true;

                // While paused or shut down, the index is dropped rather than filled.
                if (mThreadExecutor.isShutdown() || mCodecIsPaused) {
                    return;
                }

                // The blocking wait for data happens on the executor, so this looper thread stays
                // free for output and error callbacks.
                mThreadExecutor.submit(new InputBufferFiller(index));
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec mediaCodec, int index,
                                            MediaCodec.BufferInfo bufferInfo) {
            synchronized (mCallbackLock) {
                mCanReleaseCodec = true;
                try {
                    // Renders only when not paused and rendering is enabled; otherwise the frame
                    // is discarded.
                    mediaCodec.releaseOutputBuffer(index,
                            !(mCodecIsPaused || !mShouldRender));
                } catch (IllegalStateException ise) {
                    Logger.e(TAG, "MediaCodec in invalid state!");
                }
            }
        }

        @Override
        public void onError(MediaCodec mediaCodec, MediaCodec
                .CodecException e) {
            // Transient errors are ignored and the codec keeps running.
            if (e.isTransient()) {
                return;
            }

            synchronized (mCallbackLock) {
                if (mCodecIsPaused) {
                    return;
                }

                Logger.e(TAG, "MediaCodec trying to recover from error.");
                mBufferQueue.clear();

                // The old executor is replaced because its pending fillers hold input indices from
                // the failed session.
                mThreadExecutor.shutdownNow();
                try {
                    mThreadExecutor.awaitTermination(100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ex) {
                    Logger.d(TAG, "Could not interrupt all threads");
                }
                mThreadExecutor = Executors.newSingleThreadExecutor();

                // mMediaCodec still points at the same codec here, so config() reconfigures that
                // instance, which is then restarted.
                if (e.isRecoverable()) {
                    Logger.e(TAG, "Recoverable error, stopping MediaCodec.");
                    mediaCodec.stop();
                    if (!config()) {
                        Logger.e(TAG, "MediaCodec could not recover");
                        stopOnException();
                    } else {
                        mediaCodec.start();
                        mCanReleaseCodec = false;

                        Logger.e(TAG, "MediaCodec recovered successfully");
                    }
                } else {
                    Logger.e(TAG, "Unrecoverable error, restarting MediaCodec.");
                    // The failed codec is released off this thread through releaseMediaCodec, and
                    // the field is nulled so config() creates a new codec.
                    Thread releaseMediaCodecTask = new Thread(new releaseCodecTask(mMediaCodec));
                    releaseMediaCodecTask.start();
                    mMediaCodec = null;

                    if (!config()) {
                        Logger.e(TAG, "MediaCodec could not recover");
                        stopOnException();
                    } else {
                        if (mMediaCodec != null) {
                            try {
                                mMediaCodec.start();
                                mCanReleaseCodec = false;
                            } catch (MediaCodec.CodecException ce) {
                                Logger.e(TAG, "MediaCodec could not recover");
                                stopOnException();
                            }
                        } else {
                            Logger.e(TAG, "MediaCodec could not recover");
                            stopOnException();
                        }
                    }
                }
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec mediaCodec,
                                          MediaFormat mediaFormat) {
        }
    }

    /**
     * Wraps releaseMediaCodec so onError can release a failed codec on its own thread.
     */
    private class releaseCodecTask implements Runnable {
        private MediaCodec mCodec;

        releaseCodecTask(MediaCodec codec) {
            mCodec = codec;
        }

        @Override
        public void run() {
            if (mCodec != null) {
                Logger.d(TAG, "Releasing video codec");
                releaseMediaCodec(mCodec);
            }
        }
    }

    /**
     * One task per input index. It may block on the queue until addVideoData supplies a frame.
     */
    private class InputBufferFiller implements Runnable {
        private int mIndex;

        InputBufferFiller(int index) {
            mIndex = index;
        }

        @Override
        public void run() {
            try {
                synchronized (mCallbackLock) {
                    if (mIndex < 0) {
                        return;
                    }
                }

                // Checked once before the blocking take and again under the lock afterwards,
                // because teardown or a pause can happen while waiting. In that case the dequeued
                // frame is discarded.
                if (mMediaCodec == null || mCodecIsPaused) {
                    return;
                }
                VideoBufferData videoBufferData;
                try {
                    videoBufferData = mBufferQueue.take();
                } catch (InterruptedException e) {
                    return;
                }

                synchronized (mCallbackLock) {
                    if (mMediaCodec == null || mCodecIsPaused) {
                        return;
                    }
                    ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(mIndex);
                    if (inputBuffer != null) {
                        ((Buffer) inputBuffer).clear();
                        inputBuffer.put(videoBufferData.mBuffer, videoBufferData.mOffset,
                                videoBufferData.mSize);
                        // The data was copied to the start of the buffer, so offset is 0. Flags
                        // are 0, so key frames are not marked.
                        mMediaCodec.queueInputBuffer(mIndex, 0, videoBufferData.mSize,
                                videoBufferData.mPTS, 0);
                    }
                }
            } catch (IllegalStateException ise) {
                Logger.e(TAG, "MediaCodec in invalid state!");
            }
        }
    }

    /**
     * Prepares a looper, creates mHandler bound to it, and wakes config(), which is waiting on the
     * same monitor.
     */
    private class CallbackThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            synchronized (VideoDecoder.this) {
                mHandler = new Handler();
                VideoDecoder.this.notify();
                Logger.d(TAG, "callback thread started");
            }
            Looper.loop();
        }
    }

    /**
     * Keeps the caller's array by reference, so that array must not be reused until a filler has
     * copied it.
     */
    private static class VideoBufferData {
        private byte[] mBuffer;
        private long mPTS;
        private int mOffset;
        private int mSize;

        VideoBufferData(byte[] buffer, int offset, int size, long presentationTime) {
            mBuffer = buffer;
            mPTS = presentationTime;
            mOffset = offset;
            mSize = size;
        }
    }
}
