/*
 * Decodes an H.264 stream onto a Surface with an asynchronous MediaCodec and paces output frames
 * against an audio clock. Callers give SPS/PPS through setVideoContentSpecificsData, then call
 * initializeDecoder and configSurface in either order; whichever finds everything present runs
 * config(). config() starts a callback looper thread and a video release looper thread and
 * configures the codec, and startVideo starts it. Access units from addVideoData wait in a
 * blocking queue until each input-buffer callback submits a filler task to a single-thread
 * executor, which copies one unit into the codec. Each output buffer is rendered or dropped on the
 * release looper after a delay derived from the audio PTS given to setLastAudioPtsUs.
 */
package com.motorola.dtv.decoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.video.VideoFrameReleaseTimeHelper;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;
import com.motorola.dtv.util.VideoInfo;
import com.motorola.dtv.util.VideoUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VideoDecoder {
    /**
     * When true, onOutputBufferAvailable logs audio PTS, video PTS and the computed sleep for each
     * frame that had an audio reference.
     */
    private static final boolean VERBOSE_SYNC_LOG = false;

    /**
     * Delay in microseconds before rendering a frame when there is no audio PTS or no release-time
     * helper; postDelayed receives it as 5 ms.
     */
    private static final long SYNC_INITIAL_TIME_TO_WAIT = 5000;
    /**
     * Largest lag in microseconds by which a frame's PTS may trail the extrapolated audio clock
     * and still be shown; a frame 30,001 us behind is dropped.
     */
    private static final long SYNC_MAXIMUM_DRIFT_ALLOWED = 30000;

    private Surface mSurface;
    /**
     * Set false right after start() and set true by input callbacks and by renderVideo;
     * releaseMediaCodec reads it from other threads, hence volatile.
     */
    private volatile boolean mCanReleaseCodec;
    private MediaFormat mInputFormat;
    private MediaFormat mOutputFormat;
    private MediaCodec mMediaCodec;
    /**
     * Wraps the caller's SPS and PPS arrays; they become csd-0 and csd-1 in initializeDecoder and
     * are cleared by finishDecoder.
     */
    private ByteBuffer mSPSBuffer;
    private ByteBuffer mPPSBuffer;
    private final String TAG;
    private boolean mIsDecoderConfigured;
    /**
     * True until the first key frame arrives; non-key frames before it are dropped, so the codec
     * first receives a key frame.
     */
    private boolean mWaitingKeyFrame;
    private int mWidth;
    private int mHeight;
    private boolean mCodecHasStarted;
    /**
     * Cleared by stopRendering; afterwards every output buffer is released without display, though
     * the sync logic still runs.
     */
    private boolean mShouldRender;
    /**
     * Holds access units between addVideoData and the InputBufferFiller tasks that consume them in
     * FIFO order.
     */
    private LinkedBlockingQueue<VideoBufferData> mBufferQueue;
    private ExecutorService mThreadExecutor;
    private MediaCodec.OnFrameRenderedListener mOnFrameRenderedListener;
    /**
     * Handler on the callback looper thread where MediaCodec callbacks run; also used to defer
     * codec release and that looper's own quit.
     */
    public Handler mHandler;
    /**
     * Handler on the video release looper thread that runs delayed renderVideo tasks and enables
     * the frame-release helper.
     */
    private Handler mVideoHandler;
    private VideoFrameReleaseTimeHelper mHelper;
    /**
     * Microsecond time, from System.nanoTime, at which the last frame was accepted for rendering.
     */
    private long mLastRunnable = 0;
    /**
     * Latest audio PTS in microseconds and the nanoTime at which it was recorded; getAudioPts
     * extrapolates from this pair.
     */
    private long mAudioPts = 0;
    private long mAudioPtsTime = 0;
    /**
     * PTS of the last frame accepted for rendering; frames with a smaller PTS are later dropped.
     */
    private long mLastPts = 0;
    /**
     * Guards the handoff of mMediaCodec between finishDecoder or onError and the callback, filler
     * and render code, so codec calls are not made while the field is being cleared.
     */
    private final Object mCallbackLock = new Object();

    public VideoDecoder(final boolean requiresFullFeaturedDecoder) {
        this.mHandler = null;
        // The tag suffix only labels instances built for a full-featured decoder; the flag has no
        // other effect here.
        TAG = getClass().getSimpleName() + ":" + (requiresFullFeaturedDecoder ? "Full" : "One");
        mIsDecoderConfigured = false;
        mWaitingKeyFrame = true;
        mWidth = 0;
        mHeight = 0;
        mCodecHasStarted = false;
        mShouldRender = true;
        mBufferQueue = new LinkedBlockingQueue<>();
        // One worker thread, so filler tasks run one at a time in the order the input callbacks
        // submitted them.
        mThreadExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns false on a null surface or on a failed live switch, keeping the old surface in that
     * case. Returns true only when this call completed the first configuration.
     */
    public boolean configSurface(Surface surface) {
        if (surface == null) {
            Logger.e(TAG, "Surface is null");
            return false;
        }

        // A configured codec is moved to the new surface before the previous one is released.
        MediaCodec codec = mMediaCodec;
        if (mSurface != surface && mIsDecoderConfigured && codec != null) {
            try {
                codec.setOutputSurface(surface);
            } catch (IllegalArgumentException | IllegalStateException e) {
                Logger.e(TAG, "Can't change output surface: " + e.getMessage());
                return false;
            }
        }

        // A replaced surface is released here, so each surface passed in becomes this decoder's to
        // release.
        if (mSurface != surface && mSurface != null
                && mSurface.isValid()) {
            mSurface.release();
        }
        mSurface = surface;

        // Once the decoder is configured this returns false; the new surface was applied above.
        return !mIsDecoderConfigured && config();
    }

    /**
     * Builds the AVC input format from the size parsed from the SPS plus the stored SPS/PPS,
     * creates the frame-release helper, then configures if a valid surface is already set. Without
     * SPS/PPS it fails before creating the helper. The format is created only while null, and
     * finishDecoder does not clear it, so later calls reuse the first width and height.
     */
    synchronized public boolean initializeDecoder(Context context) {
        Logger.d(TAG, "Video resolution is " + mWidth + "x" + mHeight);

        if (mInputFormat == null) {
            mInputFormat = MediaFormat.createVideoFormat("video/avc", mWidth, mHeight);
        }

        if (mSPSBuffer == null || mPPSBuffer == null) {
            Logger.e(TAG, "Null buffers");
            return false;
        }
        mInputFormat.setByteBuffer("csd-0", mSPSBuffer);
        mInputFormat.setByteBuffer("csd-1", mPPSBuffer);
        // The Surface color format has the decoder output into the configured Surface instead of
        // into readable byte buffers.
        mInputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        Logger.d(TAG, "MediaFormat set");
        mHelper = new VideoFrameReleaseTimeHelper(context);
        return !mIsDecoderConfigured && config();
    }

    /**
     * Stores a reference to the caller's array, not a copy. Returns true when the unit is queued
     * or deliberately dropped while waiting for a key frame, and false on null data or
     * interruption.
     */
    public boolean addVideoData(byte[] data, int offset, int size, long pts, boolean isKeyFrame)
            throws IllegalStateException {
        if (data == null) {
            Logger.e(TAG, "Null buffers passed as arguments on addVideoData");
            return false;
        }

        if (isKeyFrame) {
            mWaitingKeyFrame = false;
        } else if (mWaitingKeyFrame) {
            return true;
        }

        // Before start(), each key frame empties the queue, so the codec begins with the newest
        // key frame rather than a backlog.
        if (!mCodecHasStarted && isKeyFrame) {
            mBufferQueue.clear();
        }

        try {
            // Blocks until the buffer could be queued
            mBufferQueue.put(new VideoBufferData(data, offset, size, pts));
        } catch (InterruptedException e) {
            return false;
        }

        return true;
    }

    /**
     * Does nothing unless both arrays are non-null. Width and height are taken from the SPS when
     * it parses; on a parse error the previous size stays.
     */
    public void setVideoContentSpecificsData(byte[] sps, byte[] pps) {
        Logger.d(TAG, "setVideoContentSpecificsData");
        if (sps != null && pps != null) {
            mSPSBuffer = ByteBuffer.wrap(sps);
            mPPSBuffer = ByteBuffer.wrap(pps);
            try {
                VideoInfo videoInfo = VideoUtils.extractVideoInfo(sps);
                mWidth = videoInfo.width;
                mHeight = videoInfo.height;
            } catch (BitStreamException e) {
            }
        }
    }

    /**
     * Needs an input format and a valid surface. It starts each looper thread once, creates the
     * codec if absent, configures it with callbacks on the callback looper, and caches the initial
     * output format. The codec is left configured but not started. Any configure failure tears
     * everything down through finishDecoder.
     */
    private boolean config() {
        synchronized (this) {
            Logger.d(TAG, "Configuring video decoder");
            if (mInputFormat == null || mSurface == null || !mSurface.isValid()) {
                Logger.e(TAG, "Can't proceed configuration steps");
                return false;
            }

            try {
                // starting Looper for callback thread
                if (mHandler == null) {
                    synchronized (this) {
                        Thread t;
                        t = new CallbackThread();
                        t.setName("VideoDecoderCBThread");
                        t.start();
                        Logger.d(TAG, "starting callback thread");
                        try {
                            if (mHandler == null) {
                                // wait() releases this monitor entirely, though it is held twice
                                // here, so the new thread can enter its synchronized block,
                                // publish its handler and notify.
                                wait();
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                }

                // Start Looper used to wait for video synch
                if (mVideoHandler == null) {
                    synchronized (this) {
                        Thread t;
                        t = new VideoReleaseThread();
                        t.setName("VideoReleaseThread");
                        t.start();
                        Logger.d(TAG, "starting video release thread");
                        try {
                            if (mVideoHandler == null) {
                                wait();
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                }

                // finishDecoder shuts the executor down; a new one serves this configuration.
                if (mThreadExecutor.isShutdown()) {
                    mThreadExecutor = Executors.newSingleThreadExecutor();
                }

                if (mMediaCodec == null) {
                    mMediaCodec = MediaCodec.createDecoderByType("video/avc");
                }
                mMediaCodec.setOnFrameRenderedListener(this.mOnFrameRenderedListener, null);
                mMediaCodec.configure(mInputFormat, mSurface, null, 0);
                // Puts the codec in asynchronous mode; every callback is delivered on the callback
                // looper thread.
                mMediaCodec.setCallback(new VideoDecoderCallback(), mHandler);
                mOutputFormat = mMediaCodec.getOutputFormat();
                mIsDecoderConfigured = true;
                // mHelper is read when the task runs, so if finishDecoder has cleared it by then
                // nothing is enabled.
                mVideoHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        VideoFrameReleaseTimeHelper helper = mHelper;
                        if (helper != null) {
                            helper.enable();
                        }
                    }
                });
            } catch (IllegalStateException e) {
                Logger.e(TAG, "Can't configure MediaCodec: " + e.getMessage());
                stopOnException();
                return false;
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "Invalid argument:  " + e.getMessage());
                stopOnException();
                return false;
            } catch (IOException e) {
                Logger.e(TAG, e.getMessage());
                stopOnException();
                return false;
            }
        }
        return true;
    }

    /**
     * Every failure in configuration or recovery leads here, leaving the decoder fully torn down;
     * SPS/PPS must be supplied again before it can be reconfigured.
     */
    private void stopOnException() {
        finishDecoder();
    }

    /**
     * Frames keep being decoded and paced, but from now on each is released without display;
     * nothing in this class turns rendering back on.
     */
    public void stopRendering() {
        mShouldRender = false;
    }

    /**
     * Tears down in order: it detaches the codec under mCallbackLock so callbacks stop using it,
     * drops queued data, and stops the filler executor. It then releases the codec, quits both
     * loopers, disables the helper, and clears SPS/PPS and state flags. mInputFormat and the
     * surface are kept for the next configuration.
     */
    synchronized public void finishDecoder() {
        final MediaCodec tempMediaCodec = mMediaCodec;
        synchronized (mCallbackLock) {
            mMediaCodec = null;
        }
        Logger.d(TAG, "Finishing VideoDecoder");
        mBufferQueue.clear();
        // The executor is not recreated here, so after this no input buffer is filled until
        // config() or onError replaces it.
        mThreadExecutor.shutdownNow();
        try {
            mThreadExecutor.awaitTermination(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.d(TAG, "Could not interrupt all threads");
        }

        // The codec is released whenever one was created, even if config() failed
        if (tempMediaCodec != null) {
            releaseMediaCodec(tempMediaCodec);
        }

        if (mHandler != null) {
            final Looper looper = mHandler.getLooper();
            if (looper != null) {
                Logger.d(TAG, "stopping callback thread");
                // Quits after a codec release that releaseMediaCodec deferred on this looper.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        looper.quitSafely();
                    }
                }, 500);
            }
            // Cleared at once, so a later config() starts a fresh callback thread even while the
            // old looper is still draining.
            mHandler = null;
        }

        if (mVideoHandler != null) {
            Looper looper = mVideoHandler.getLooper();
            if (looper != null) {
                Logger.d(TAG, "stopping video release thread");
                // quit() discards pending renderVideo tasks still queued on this looper.
                looper.quit();
            }
            mVideoHandler = null;
        }

        if (mHelper != null) {
            mHelper.disable();
            mHelper = null;
        }

        // With these cleared, initializeDecoder fails until setVideoContentSpecificsData provides
        // new SPS/PPS.
        mSPSBuffer = null;
        mPPSBuffer = null;
        mCodecHasStarted = false;
        mIsDecoderConfigured = false;
        mOnFrameRenderedListener = null;
    }

    /**
     * Called from finishDecoder on the caller's thread and from releaseCodecTask on its own
     * thread. mHandler is read at call time, so the deferred path is taken only while a callback
     * handler exists.
     */
    private void releaseMediaCodec(final MediaCodec tempMediaCodec) {
        Logger.d(TAG, "releaseMediaCodec() called");
        if (tempMediaCodec != null) {
            // mCanReleaseCodec is false from start() until the first callback arrives. A codec
            // never started is released at once. Otherwise release is deferred by 500 ms on the
            // callback looper and done with an error logged if it is still false.
            if (mCanReleaseCodec || !mCodecHasStarted) {
                Logger.d(TAG, "Releasing MediaCodec");
                tempMediaCodec.release();
            } else {
                if (mHandler != null) {
                    Logger.d(TAG, "Scheduling MediaCodec's release");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!mCanReleaseCodec) {
                                Logger.e(TAG, "MediaCodec being released when " +
                                        "MediaCodec#start() didn't finish yet");
                                tempMediaCodec.release();
                            } else {
                                Logger.d(TAG, "Releasing MediaCodec");
                                tempMediaCodec.release();
                            }
                        }
                    }, 500);
                } else {
                    Logger.e(TAG, "Cannot schedule codec release because thread handler" +
                            " is null");
                }
            }
        }
    }

    public boolean isConfigured() {
        return mIsDecoderConfigured;
    }

    /**
     * A call before config() succeeds does nothing and leaves mCodecHasStarted false, so it can be
     * repeated later. After start() returns, mCanReleaseCodec stays false until a callback sets
     * it.
     */
    public void startVideo() {
        if (!mCodecHasStarted) {
            Logger.d(TAG, "Starting MediaCodec");
            MediaCodec codec = mMediaCodec;
            if (codec != null) {
                codec.start();
                mCanReleaseCodec = false;
                mCodecHasStarted = true;
            }
        }
    }

    public boolean isRunning() {
        return mCodecHasStarted;
    }

    public void setOnFrameRenderedListener(MediaCodec.OnFrameRenderedListener listener) {
        this.mOnFrameRenderedListener = listener;
    }

    public MediaFormat getMediaFormat() {
        return mOutputFormat;
    }

    public void clearVideoQueue() {
        mBufferQueue.clear();
    }

    /**
     * Because mAudioPts starts at 0 and only grows, zero or negative values are never stored and
     * the reference only moves forward.
     */
    public void setLastAudioPtsUs(long pts) {
        // only update if it is parsing in PTS order
        if (pts > mAudioPts) {
            mAudioPtsTime = System.nanoTime();
            mAudioPts = pts;
        }
    }

    /**
     * Extrapolates the audio clock as the stored PTS plus the microseconds elapsed since it was
     * recorded. Example: PTS 1,000,000 recorded 20 ms ago gives 1,020,000. Returns 0 until a
     * positive audio PTS arrives, which callers treat as no audio.
     */
    private long getAudioPts() {
        if (mAudioPts != 0) {
            return mAudioPts + ((System.nanoTime() - mAudioPtsTime)/1000);
        } else {
            return 0;
        }
    }

    /**
     * One access unit as passed to addVideoData, with the array reference stored as is.
     */
    private static class VideoBufferData {
        private byte[] mBuffer;
        private long mPTS;
        private int mOffset;
        private int mSize;

        VideoBufferData(byte[] buffer, int offset, int size, long pts) {
            mBuffer = buffer;
            mPTS = pts;
            mOffset = offset;
            mSize = size;
        }
    }

    /**
     * Fills one codec input buffer index. It blocks on the queue until an access unit is present,
     * then copies it into that buffer and queues it with its PTS and no flags. Interruption from
     * shutdownNow ends the wait and leaves the index unfilled. The codec is checked again under
     * mCallbackLock after the wait, since finishDecoder may have cleared it meanwhile.
     */
    private class InputBufferFiller implements Runnable {

        private int mIndex;

        InputBufferFiller(int index) {
            mIndex = index;
        }

        @Override
        public void run() {
            try {
                // discard buffer used if mIndex smaller than zero
                synchronized (mCallbackLock) {
                    if (mIndex < 0) {
                        return;
                    }
                }
                if (mMediaCodec != null) {

                    VideoBufferData data;
                    try {
                        data = mBufferQueue.take();
                    } catch (InterruptedException e) {
                        return;
                    }

                    synchronized (mCallbackLock) {
                        if (mMediaCodec != null) {
                            ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(mIndex);
                            if (inputBuffer != null) {
                                inputBuffer.clear();
                                inputBuffer.put(data.mBuffer, data.mOffset, data.mSize);
                                // Offset 0 because clear() reset the buffer and the data was
                                // written from its start.
                                mMediaCodec.queueInputBuffer(mIndex, 0, data.mSize, data.mPTS, 0);
                            }
                        }
                    }
                }
            } catch (IllegalStateException e) {
                Logger.e(TAG, "MediaCodec in invalid state!");
            }
        }
    }

    /**
     * Runs releaseMediaCodec on a new thread, so the release does not run on the callback thread
     * while onError holds both locks.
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
     * Runs on the callback looper thread; output rendering is passed on to the release looper.
     */
    private class VideoDecoderCallback extends MediaCodec.Callback {

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            synchronized (mCallbackLock) {
                mCanReleaseCodec = true;
                if (mMediaCodec != null && !mThreadExecutor.isShutdown()) {
                    mThreadExecutor.submit(new InputBufferFiller(index));
                }
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, final int index,
                                            final MediaCodec.BufferInfo info) {
            long delayToWaitForUs = 0;
            // default sleep value of 5000us in case of no audio is being parsed
            long sleepTimeMicroSecond = SYNC_INITIAL_TIME_TO_WAIT;
            // Calculate the next video frame release time from Audio PTS plus FPS
            VideoFrameReleaseTimeHelper helper = mHelper;
            if (helper != null) {
                long audioPts = getAudioPts();
                if (audioPts > 0) {
                    // early is how far the frame is ahead of the extrapolated audio clock, in
                    // microseconds. Example: video PTS 1,025,000 and audio 1,000,000 give 25,000,
                    // so the target is now plus 25,000,000 ns, which the helper may move toward a
                    // display vsync; the delay comes out near 25,000 us. A late frame's delay
                    // becomes 0 through Math.max, leaving the drop decision to renderVideo.
                    long early = (info.presentationTimeUs - audioPts);
                    long now = System.nanoTime();
                    long renTime = helper.adjustReleaseTime(info.presentationTimeUs,
                            now + (early * 1000));
                    delayToWaitForUs = Math.max(((renTime - now) / 1000), 0);
                    sleepTimeMicroSecond = delayToWaitForUs;
                    if (VERBOSE_SYNC_LOG) {
                        Logger.d(TAG, "SYNCH Audio PTS = " + audioPts + " Video PTS = "
                                + info.presentationTimeUs
                                + " sleep = " + sleepTimeMicroSecond);
                    }
                }
            }

            // Delay is in microseconds and postDelayed takes milliseconds: 40,000 us becomes a 40
            // ms post and the 5,000 us default becomes 5 ms. Rendering then runs on the video
            // release looper, not the codec callback thread.
            // Null once finishDecoder has stopped the video release thread.
            Handler videoHandler = mVideoHandler;
            if (videoHandler == null) {
                return;
            }
            videoHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    renderVideo(info, index);
                }
            }, sleepTimeMicroSecond / 1000);
        }

        /**
         * Runs on the release looper and decides with the audio clock at that moment. Example:
         * audio 1,100,000 and video 1,060,000 give a lag of 40,000, above 30,000, so the frame is
         * dropped. With no audio, audioPts is 0 and the lag is negative, so a frame passes unless
         * its PTS is below the last accepted one. The buffer is returned to the codec either way.
         */
        private void renderVideo(MediaCodec.BufferInfo info, final int index) {
            synchronized (mCallbackLock) {
                long nowUs = System.nanoTime() / 1000;
                long audioPts = getAudioPts();
                long lateVideoPTS = audioPts - info.presentationTimeUs;
                boolean renderMe = false;
                // An equal PTS is not below mLastPts, so a repeated timestamp can still be shown.
                if (info.presentationTimeUs < mLastPts) {
                    Logger.d(TAG, "Video frame in the past, skip it!");
                    renderMe = false;
                } else if (lateVideoPTS <= SYNC_MAXIMUM_DRIFT_ALLOWED) {
                    mLastPts = info.presentationTimeUs;
                    mLastRunnable = nowUs;
                    renderMe = true;
                } else {
                    Logger.d(TAG, "Video frame too behind, skip it!");
                    renderMe = false;
                }

                // An output buffer also shows that start() has completed, which lets
                // releaseMediaCodec release at once.
                mCanReleaseCodec = true;
                try {
                    if (mMediaCodec != null && index >= 0) {
                        mMediaCodec.getOutputBuffer(index);
                        mMediaCodec.releaseOutputBuffer(index, mShouldRender && renderMe);
                    }
                } catch (IllegalStateException e) {
                    Logger.e(TAG, "MediaCodec in invalid state!");
                }
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            if (!e.isTransient()) {
                // The object monitor is taken before mCallbackLock, the same order as finishDecoder.
                synchronized (VideoDecoder.this) {
                synchronized (mCallbackLock) {
                    if (mMediaCodec == null) {
                        return;
                    }

                    Logger.e(TAG, "MediaCodec trying to recover from error.");

                    mBufferQueue.clear();
                    // shutdownNow interrupts a filler blocked on take(), so its input index is not
                    // filled; later callbacks use the new executor.
                    mThreadExecutor.shutdownNow();
                    try {
                        mThreadExecutor.awaitTermination(100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException interruptedException) {
                        Logger.d(TAG, "Could not interrupt all threads");
                    }
                    mThreadExecutor = Executors.newSingleThreadExecutor();

                    if (e.isRecoverable()) {
                        Logger.e(TAG, "Recoverable error, stopping MediaCodec.");
                        mMediaCodec.stop();

                        // config() reuses this codec object, the stored format with its SPS/PPS
                        // and the looper threads already running.
                        if (!config()) {
                            Logger.e(TAG, "MediaCodec could not recover");
                            stopOnException();
                            return;
                        }

                        mMediaCodec.start();
                        mCanReleaseCodec = false;
                        Logger.e(TAG, "MediaCodec recovered succesfully");
                    } else {
                        Logger.e(TAG, "Unrecoverable error, restarting MediaCodec.");

                        new Thread(new releaseCodecTask(mMediaCodec)).start();
                        // Cleared so config() creates a new codec instead of configuring the one
                        // being released.
                        mMediaCodec = null;

                        if (!config()) {
                            Logger.e(TAG, "MediaCodec could not recover");
                            stopOnException();
                            return;
                        }

                        if (mMediaCodec != null) {
                            try {
                                mMediaCodec.start();
                                mCanReleaseCodec = false;
                            } catch (MediaCodec.CodecException codecException) {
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
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            synchronized (mCallbackLock) {
                try {
                    if (mMediaCodec != null) {
                        mOutputFormat = mMediaCodec.getOutputFormat();
                    }
                } catch (IllegalStateException e) {
                    Logger.e(TAG, "onOutputFormatChaged: MediaCodec in invalid state!");
                }
            }
        }
    }

    /**
     * Looper thread for delayed rendering; it publishes mVideoHandler under the decoder's monitor
     * and notifies the thread waiting in config().
     */
    class VideoReleaseThread extends Thread {
        public void run() {
            Looper.prepare();
            synchronized (VideoDecoder.this) {
                mVideoHandler = new Handler();
                VideoDecoder.this.notify();
                Logger.d(TAG, "video release thread started");
            }
            Looper.loop();
        }
    }

    /**
     * Looper thread for codec callbacks; it publishes mHandler under the decoder's monitor and
     * wakes config(), which is waiting for it.
     */
    class CallbackThread extends Thread {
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
}
