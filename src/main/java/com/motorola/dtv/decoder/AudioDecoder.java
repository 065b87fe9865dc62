/*
 * Decodes compressed AAC buffers with an asynchronous MediaCodec and plays the 16-bit PCM output
 * through an AudioTrack that is built when the first decoded buffer arrives. Callers push buffers
 * with decodeAudio into a queue trimmed to 60 entries. Each input-buffer callback submits a task
 * to a single-thread executor, which blocks on that queue and copies one entry into the codec.
 * Codec callbacks run on a looper thread started by configAudio; mCallbackLock serializes them
 * with input filling and teardown, and mAudioTrackLock guards the track reference. The expected
 * order is configAudio, startAudio, repeated decodeAudio, then finishDecoder, and played position
 * is reported to a listener as a PTS.
 */
package com.motorola.dtv.decoder;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.audio.AudioTrackPositionTracker;
import com.motorola.dtv.checkin.DTVCheckinHelper;
import com.motorola.dtv.decoder.audio.AudioConfig;
import com.motorola.dtv.player.AudioDevice;
import com.motorola.dtv.player.AudioFocusManager;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.util.Logger;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Audio decoder, based around {@link MediaCodec}
 */
public class AudioDecoder {
    /**
     * Threshold of 50 ms: an output PTS more than this far ahead of the position implied by the
     * bytes written shifts mFirstAudioPts forward by the gap.
     */
    private static final long SYNC_MAXIMUM_AUDIO_DISCONTINUITY = 50000; // us

    /**
     * Built in the constructor with a Full or One suffix, so logs from two decoder instances can
     * be told apart.
     */
    private final String TAG;

    /**
     * Bytes per PCM frame (channels times 2), set when the AudioTrack is created; getExpectedPts
     * divides by it, and it is only called once a track exists.
     */
    private int mPcmFrameSize;
    /**
     * Output sample rate in Hz, taken from mOutputFormat when the track is created.
     */
    private int mSampleRate;

    /**  {@link MediaFormat} class describing the decoder outputs */
    private MediaFormat mOutputFormat = null;

    /**  {@link MediaFormat} class describing the decoder input format*/
    private MediaFormat mInputFormat = null;

    /** Player's {@link AudioTrack}, responsible for audio output */
    private AudioTrack mAudioTrack = null;

    /** Audio buffers FIFO queue, used to temporarily store audio data prior to decoding */
    private LinkedBlockingQueue<AudioData> mBufferQueue;

    /**
     * Base PTS in microseconds for reporting; 0 doubles as the marker for "first output not yet
     * seen".
     */
    private long mFirstAudioPts = 0;
    /**
     * Running count of PCM bytes written to the track, which getExpectedPts converts to elapsed
     * microseconds.
     */
    private long mBytesWritten = 0;

    /**
     * Follows the track's played position; its listener only logs timestamp anomalies.
     */
    private AudioTrackPositionTracker mAudioTrackPositionTracker =
            new AudioTrackPositionTracker(new PositionTrackerListener());

    /** Indicates if audio playback is configured */
    private boolean mIsAudioConfigured = false;

    /** Indicates if MediaCodec is running */
    private boolean mCodecIsRunning = false;

    /** False right after MediaCodec#start is called, true once MediaCodec delivers a callback */
    private volatile boolean mCanReleaseCodec;

    /** Synchronizes stream and MediaCodec callbacks */
    private final Object mCallbackLock = new Object();

    /** Synchronizes audiotrack calls */
    private final Object mAudioTrackLock = new Object();

    /** MediaCodec calbacks are processed in this Handler */
    private Handler mHandler = null;

    /** Executor to handle audio decoder input */
    private ExecutorService mThreadExecutor;

    /**
     * Volume controller handed out to callers; it always acts on whichever track is current.
     */
    private AudioOutputController mAudioController;

    /**
     * Only ever set to true, so onAudioStarted fires at most once per decoder instance.
     */
    private boolean mAudioStarted = false;
    /**
     * Set when a codec reset fails in onError; once set, input fillers stop queuing data into the
     * codec.
     */
    private boolean mIsOnErrorState = false;

    /** Audio decoder listener */
    private AudioDecoderListener mAudioListener;

    public interface AudioDecoderListener {
        /** Method called when new Audio PTS is available */
        void onAudioPtsUs(long presentationTimeUs);
        /**
         * Called once, after the first decoded buffer has been written to a working AudioTrack.
         */
        void onAudioStarted();
    }

    /**
     * Main MediaCodec instance
     */
    private MediaCodec mMediaCodec;

    /**
     * Upper bound enforced by decodeAudio after each insert, not by the queue itself.
     */
    private static final int AUDIO_QUEUE_MAX_SIZE = 60;

    /**
     * Starts the callback looper thread on first use, builds the AAC input format from the config,
     * then creates and configures the codec so its callbacks arrive on that thread. An IOException
     * from codec creation tears everything down and abandons audio focus. Must run before
     * startAudio.
     */
    public void configAudio(AudioConfig config, boolean isAdts) {
        try {
            if (mHandler == null) {
                // The caller holds this monitor, so the new thread can only publish mHandler and
                // notify after wait releases it; the null check covers a handler that is already
                // set.
                synchronized (this) {
                    Thread t = new CallbackThread();
                    t.setName("AudioDecoderCBThread");
                    t.start();
                    Logger.d(TAG, "starting callback thread");
                    try {
                        if (mHandler == null)
                            wait();
                    } catch (InterruptedException e) {}
                }
            }

            mInputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                    config.getSamplingFrequency(), config.getChannelsCount());
            mMediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            // csd-0 carries the codec-specific configuration bytes supplied by the stream, which
            // the AAC decoder needs to interpret frames.
            mInputFormat.setByteBuffer("csd-0", ByteBuffer.wrap(config.getAudioConfig()));
            // Tells the decoder whether each input buffer still carries its ADTS header.
            mInputFormat.setInteger(MediaFormat.KEY_IS_ADTS, isAdts ? 1 : 0);
            mInputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, config.getAudioType());


            Logger.d(TAG, "SampleFrequency: " + config.getSamplingFrequency() +
                    "  Channels count: " + config.getChannelsCount() +
                    "  Audio Type: " + config.getAudioType());

            // No surface, no crypto, and flags 0, which configures a decoder rather than an
            // encoder.
            mMediaCodec.configure(mInputFormat, null, null, 0);
            // The callback must be set before start for the codec to run in asynchronous mode.
            mMediaCodec.setCallback(new AudioDecoderCallback(), mHandler);
            // Initial output format, replaced in onOutputFormatChanged; it is read only when an
            // AudioTrack is built.
            mOutputFormat = mMediaCodec.getOutputFormat();
            mIsAudioConfigured = true;
        } catch (IOException e) {
            finishDecoder(true);
        }
    }

    public boolean isAudioConfigured() {
        return mIsAudioConfigured;
    }

    /**
     * The executor and controller are created once here; onError is the only place that replaces
     * the executor.
     */
    public AudioDecoder(boolean fullTSMode) {
        TAG = getClass().getSimpleName() + ":" + (fullTSMode ? "Full" : "One");
        mBufferQueue =
                new LinkedBlockingQueue<AudioData>();
        mThreadExecutor = Executors.newSingleThreadExecutor();
        mAudioController = new AudioOutputController();
    }

    public void decodeAudio(byte[] buffer, long presentationTimeUs) {
        try {
            // The queue has no capacity limit, so put does not block in practice.
            mBufferQueue.put(new AudioData(buffer, presentationTimeUs));
        } catch (InterruptedException e) {}

        // Drop the oldest buffers once the queue grows past its maximum size
        while (mBufferQueue.size() > AUDIO_QUEUE_MAX_SIZE) {
            mBufferQueue.poll();
        }
    }

    /**
     * Teardown order matters. The codec field is nulled under the callback lock first, so
     * callbacks and fillers stop touching it. Then pending data is dropped, the executor is
     * interrupted, the codec and track are released, and the looper quit is scheduled last.
     */
    public void finishDecoder(boolean doAbandonFocus) {
        if (doAbandonFocus)
            AudioFocusManager.getInstance().abandonAudioFocus();
        /* Take a backup of mMediaCodec handle for later reference after released */
        final MediaCodec tempMediaCodec = mMediaCodec;
        synchronized (mCallbackLock) {
            mMediaCodec = null;
        }
        Logger.d(TAG, "Finishing AudioDecoder");
        mBufferQueue.clear();
        // shutdownNow interrupts a filler blocked in take, which then returns without queuing
        // input.
        mThreadExecutor.shutdownNow();
        try {
            mThreadExecutor.awaitTermination(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.d(TAG, "Could not interrupt all threads");
        }
        if (mIsAudioConfigured) {
            releaseMediaCodec(tempMediaCodec);
            AudioTrack audioTrack = getAudioTrack();
            if (audioTrack != null) {
                Logger.d(TAG, "Releasing AudioTrack");
                // The tracker is paused and reset before the track it watches is stopped and
                // released.
                mAudioTrackPositionTracker.pause();
                mAudioTrackPositionTracker.reset();
                audioTrack.stop();
                audioTrack.flush();
                audioTrack.release();
                synchronized (mAudioTrackLock) {
                    mAudioTrack = null;
                }
            }
        }
        if (mHandler != null) {
            Looper loop = mHandler.getLooper();
            if (loop != null) {
                Logger.d(TAG, "stopping callback thread");
                // Quit after any deferred codec release queued on this looper has run.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loop.quitSafely();
                    }
                }, 500);
            }
        }
        // Cleared so a later configAudio and startAudio start the codec again.
        mIsAudioConfigured = false;
        mCodecIsRunning = false;
    }

    /**
     * Receives the saved reference because mMediaCodec is already null when this runs.
     */
    private void releaseMediaCodec(final MediaCodec tempMediaCodec) {
        Logger.d(TAG, "releaseMediaCodec() called");
        if (null != tempMediaCodec) {
            // mCanReleaseCodec is false between MediaCodec#start and the first callback. During
            // that window the release is deferred 500 ms on the callback handler. If no callback
            // has arrived by then, an error is logged and the codec is released anyway.
            if (mCanReleaseCodec) {
                Logger.d(TAG, "Releasing MediaCodec");
                tempMediaCodec.release();
            } else {
                Logger.d(TAG, "Scheduling MediaCodec's release");
                // MediaCodec#start() called but we're trying to release it immediately
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mCanReleaseCodec) {
                            Logger.e(TAG, "MediaCodec being released when MediaCodec#start() didn't finish yet");
                        }
                        Logger.d(TAG, "Releasing MediaCodec");
                        tempMediaCodec.release();
                    }
                }, 500);
            }
        }
    }

    /**
     * One compressed buffer and its PTS in microseconds; the array is kept as passed, not copied.
     */
    private static class AudioData {
        AudioData(byte[] byteBuffer, long pts) {
            mByteBuffer = byteBuffer;
            mPTS = pts;
        }
        private byte[] mByteBuffer;
        private long mPTS;
    }

    /**
     * Every handler takes mCallbackLock, so callbacks never overlap with an input fill or with the
     * codec being nulled in finishDecoder.
     */
    private class AudioDecoderCallback extends MediaCodec.Callback {
        @Override
        public void onInputBufferAvailable(MediaCodec codec,
                                           int index) {
            synchronized (mCallbackLock) {
                // Any callback proves that start has completed, so finishDecoder may now release
                // the codec immediately.
                mCanReleaseCodec = true;
                // If decoder is running and executor wasn't shut down
                if (mMediaCodec != null && !mThreadExecutor.isShutdown()) {
                    // The executor has one thread and each filler blocks until data arrives, so
                    // indices are filled one at a time in callback order.
                    mThreadExecutor.submit(new InputBufferFiller(index));
                }
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec,
                                            int index,
                                            MediaCodec.BufferInfo info) {
            // On the first output with no track, builds the track from mOutputFormat, then writes
            // the PCM, returns the buffer to the codec, and reports a PTS.
            synchronized (mCallbackLock) {
                try {
                    mCanReleaseCodec = true;
                    // After finishDecoder the buffer is not returned, because the codec is being
                    // released.
                    if (mMediaCodec == null || index < 0) {
                        return;
                    }
                    ByteBuffer outBuffer = mMediaCodec.getOutputBuffer(index);
                    AudioTrack audioTrack = getAudioTrack();
                    if (audioTrack == null) {
                        int audioChannelCount = mOutputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        int sampleRate = mOutputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        int channelConfiguration = AudioFormat.CHANNEL_OUT_STEREO;

                        // Channel mask mapping: 1 becomes mono, 6 becomes 5.1, and every other
                        // count falls back to stereo.
                        if (audioChannelCount == 1) {
                            channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
                        } else if (audioChannelCount == 6) {
                            channelConfiguration = AudioFormat.CHANNEL_OUT_5POINT1;
                        }
                        // Example: stereo gives 2 * 2 = 4 bytes per frame.
                        mPcmFrameSize = audioChannelCount * 2; // 16-bit samples with n channels
                        mSampleRate = sampleRate;
                        try {
                            // The buffer is three times the first output buffer; a 4096-byte first
                            // buffer gives 12288 bytes.
                            audioTrack = new AudioTrack.Builder()
                                    .setAudioAttributes(new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_MEDIA)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                            .build())
                                    .setAudioFormat(new AudioFormat.Builder()
                                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                            .setSampleRate(sampleRate)
                                            .setChannelMask(channelConfiguration)
                                            .build())
                                    .setBufferSizeInBytes(info.size * 3)
                                    .build();
                        } catch (UnsupportedOperationException e) {
                            // audioTrack stays null here, so the check below treats it as a failed
                            // creation.
                            Logger.e(TAG, "Error creating AudioTrack");
                        }

                        // If something went wrong, discard this AudioTrack
                        if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                            synchronized (mAudioTrackLock) {
                                mAudioTrack = audioTrack;
                            }
                            // If ChannelController reports that it did not unmute, the new track
                            // starts at volume 0 through the controller.
                            if (!ChannelController.getInstance().unmuteAudio(false)) {
                                mAudioController.mute();
                            }
                            // The tracker is given the same frame size and buffer size that the
                            // track was built with.
                            mAudioTrackPositionTracker.setAudioTrack(audioTrack, AudioFormat.ENCODING_PCM_16BIT, mPcmFrameSize,  info.size * 3);
                            mAudioTrackPositionTracker.start();
                            mAudioTrack.play();
                            mAudioTrack.setPlaybackParams(new PlaybackParams().setSpeed(1.0f));
                            // Restores the output device last chosen through ChannelController, if
                            // there is one.
                            AudioDeviceInfo deviceInfo = ChannelController.getInstance().getLastAudioOutputDevice();
                            if (deviceInfo != null) {
                                mAudioTrack.setPreferredDevice(deviceInfo);
                            }
                            DTVCheckinHelper.audioRouteChanged(
                                    ChannelController.getInstance().getCurrentAudioDevice());
                        } else {
                            synchronized (mAudioTrackLock) {
                                mAudioTrack = null;
                            }
                        }
                        // Re-read under the lock so a failed creation leaves the local variable
                        // null.
                        audioTrack = getAudioTrack();
                    }
                    if (audioTrack != null && outBuffer != null) {
                        // Mode 0 is WRITE_BLOCKING, so this callback waits until all bytes are
                        // accepted, which paces decoding to playback.
                        audioTrack.write(outBuffer, info.size, 0);
                        mMediaCodec.releaseOutputBuffer(index, false);
                        mBytesWritten += info.size;
                    } else {
                        mMediaCodec.releaseOutputBuffer(index, false);
                    }
                    if (!mAudioStarted && audioTrack != null) {
                        notifyAudioStarted();
                    }
                    if (audioTrack != null) {
                        // The first PTS seen with a working track becomes the base for all later
                        // reports.
                        if (mFirstAudioPts == 0) {
                            mFirstAudioPts = info.presentationTimeUs;
                            if (mAudioListener != null) {
                                mAudioListener.onAudioPtsUs(mFirstAudioPts);
                            }
                        } else {
                            // Example at 48000 Hz stereo with 4096-byte buffers: first PTS
                            // 1000000. After the second buffer, 8192 bytes written gives 2048
                            // frames, so expected is 1042666. A second PTS of 1121333 gives 78667,
                            // which is above 50000, so the base becomes 1078667. Backward jumps
                            // give a negative value and are not corrected.
                            long currentAudioTimeUs = getExpectedPts();
                            long discontinuity = info.presentationTimeUs - currentAudioTimeUs;
                            if (discontinuity > SYNC_MAXIMUM_AUDIO_DISCONTINUITY) {
                                mFirstAudioPts += discontinuity;
                                mAudioTrackPositionTracker.pause();
                                Logger.d(TAG, "Fixing audio discontinuity: " + discontinuity / 1000 + "ms");
                            }
                            // Reports base plus the tracker's played position, so the PTS follows
                            // what has been heard rather than what has been written.
                            if (mAudioListener != null) {
                                mAudioListener.onAudioPtsUs(mFirstAudioPts + mAudioTrackPositionTracker
                                        .getCurrentPositionUs(false));
                            }
                        }
                    }
                } catch (IllegalStateException e) {
                    Logger.e(TAG, "MediaCodec in invalid state!");
                }
            }
        }

        /**
         * Transient errors are ignored. Other errors drop queued data and fillers, and bring up a
         * fresh executor because a shut-down one cannot accept tasks. The codec is stopped or
         * reset, then configured, given a callback and started again; the existing AudioTrack is
         * kept.
         */
        @Override
        public void onError(MediaCodec codec,
                            MediaCodec.CodecException e) {
            // If it isn't a transient error, try recovering by stopping MediaCodec and starting it
            // again, however, the unprocessed audio buffers are cleared.
            if (!e.isTransient()) {
                synchronized (mCallbackLock) {
                    if (mMediaCodec != null) {
                        Logger.e(TAG, "MediaCodec trying to recover from error.");
                        mBufferQueue.clear();
                        mThreadExecutor.shutdownNow();
                        try {
                            mThreadExecutor.awaitTermination(100, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException ex) {
                            Logger.d(TAG, "Could not interrupt all threads");
                        }
                        mThreadExecutor = Executors.newSingleThreadExecutor();
                        // If it's a recoverable error, we can call MediaCodec#stop without calling
                        // MediaCodec#reset, otherwise, we have to reset the codec.
                        if (e.isRecoverable()) {
                            Logger.e(TAG, "Recoverable error, stopping MediaCodec.");
                            mMediaCodec.stop();
                        } else {
                            Logger.e(TAG, "Unrecoverable error, resetting MediaCodec.");
                            try {
                                // Can throw CodecException, which leaves MediaCodec in
                                // Uninitialized state, requiring the audio decoder to be reinitialized
                                mMediaCodec.reset();
                            } catch (MediaCodec.CodecException ex) {
                                Logger.e(TAG, "Error trying to reset codec, audio decoder needs to be reinitialized");
                                // The codec is left as it is; fillers check this flag and stop
                                // feeding it.
                                mIsOnErrorState = true;
                                return;
                            }
                        }
                        // After stop or reset, the codec must be configured and given its callback
                        // again before start.
                        mMediaCodec.configure(mInputFormat, null, null, 0);
                        mMediaCodec.setCallback(new AudioDecoderCallback(), mHandler);

                        try {
                            mMediaCodec.start();
                            // Release is deferred again until the restarted codec delivers a
                            // callback.
                            mCanReleaseCodec = false;
                            Logger.e(TAG, "MediaCodec recovered succesfully");
                        } catch (IllegalArgumentException | IllegalStateException ex) {
                            Logger.e(TAG, "MediaCodec cannot be recovered");
                        }
                    }
                }
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec,
                                          MediaFormat format) {
            synchronized (mCallbackLock) {
                try {
                    // An existing AudioTrack keeps the rate and channels it was built with; the
                    // new format only matters when a track is created.
                    if (mMediaCodec != null)
                        mOutputFormat = mMediaCodec.getOutputFormat();
                } catch (IllegalStateException e){
                    Logger.e(TAG, "onOutputFormatChaged: MediaCodec in invalid state!");
                }
            }
        }

        /**
         * Frames are computed before scaling, so a partial frame is dropped; multiplying by
         * 1000000 as a long before dividing by the rate keeps microsecond precision.
         */
        private long getExpectedPts() {
            long time = mBytesWritten / mPcmFrameSize * 1000L * 1000L / mSampleRate;
            return mFirstAudioPts + time;
        }
    }

    /**
     * Fills one codec input index with the next queued buffer; one instance is submitted per
     * input-buffer callback.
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
                // Early exit so a filler running after teardown does not block on take.
                if (mMediaCodec == null) {
                    return;
                }
                AudioData audioData;
                try {
                    // Blocks until decodeAudio supplies data; an interrupt from shutdownNow ends
                    // the task, leaving the index unqueued.
                    audioData = mBufferQueue.take();
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (mCallbackLock) {
                    // Checked again under the lock because finishDecoder may have run while take
                    // was waiting; in the error state the dequeued data is dropped.
                    if (mMediaCodec != null && !mIsOnErrorState) {
                        ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(mIndex);
                        if (inputBuffer != null) {
                            ((Buffer) inputBuffer).clear();
                            inputBuffer.put(audioData.mByteBuffer);
                            // The whole array is queued with its PTS and no flags.
                            mMediaCodec.queueInputBuffer(mIndex, 0, audioData.mByteBuffer.length, audioData.mPTS, 0);
                        }
                    }
                }
            } catch (IllegalStateException e){
                Logger.e(TAG, "MediaCodec in invalid state!");
            }
        }
    }

    /**
     * Prepares a looper, publishes a Handler bound to it under the decoder's monitor, wakes
     * configAudio, then loops until finishDecoder calls quitSafely.
     */
    class CallbackThread extends Thread {
        public void run() {
            Looper.prepare();
            synchronized (AudioDecoder.this) {
                mHandler = new Handler();
                AudioDecoder.this.notify();
                Logger.d(TAG, "callback thread started");
            }
            Looper.loop();
        }
    }

    /**
     * Number of compressed buffers waiting to be fed to the codec.
     */
    public final int getQueueSize() {
        return mBufferQueue.size();
    }

    /**
     * Requests audio focus on every call, but starts the codec only once per configuration;
     * without a prior configAudio there is no codec and nothing starts.
     */
    public void startAudio() {
        AudioFocusManager.getInstance().requestAudioFocus();
        if (!mCodecIsRunning) {
            Logger.d(TAG, "Starting MediaCodec");
            if (mMediaCodec != null) {
                mMediaCodec.start();
                // Release stays deferred until the started codec delivers its first callback.
                mCanReleaseCodec = false;
                mCodecIsRunning = true;
            }
        }
    }

    public boolean isRunning() {
        return mCodecIsRunning;
    }

    public AudioOutputController getAudioOutputController() {
        return mAudioController;
    }

    /**
     * A filler already blocked in take keeps waiting for the next decodeAudio.
     */
    public void clearAudioQueue() {
        mBufferQueue.clear();
    }

    private AudioTrack getAudioTrack() {
        synchronized (mAudioTrackLock) {
            return mAudioTrack;
        }
    }

    /**
     * Sets player's preferred audio output device.
     *
     * This operation will be performed asynchronously in the callback Handler.
     */
    public void setPreferredAudioOutputDevice(AudioDeviceInfo device) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    synchronized (mAudioTrackLock) {
                        if (mAudioTrack != null && !getAudioOutputController().isMuted()) {
                            mAudioTrack.setPreferredDevice(device);
                            DTVCheckinHelper.audioRouteChanged(
                                    ChannelController.getInstance().getCurrentAudioDevice());
                        }
                    }
                }
            });
        }
    }

    /**
     * Only ever set to true, so once set it stays true for this instance.
     */
    public boolean isOnErrorState() {
        return mIsOnErrorState;
    }

    /**
     * Runs on the callback thread while mCallbackLock is held, as does onAudioPtsUs.
     */
    private void notifyAudioStarted() {
        mAudioStarted = true;
        if (mAudioListener != null) {
            mAudioListener.onAudioStarted();
        }
    }

    /**
     * Both listener methods are invoked on the callback thread.
     */
    public void setAudioListener(AudioDecoderListener listener) {
        mAudioListener = listener;
    }

    /**
     * Receives anomaly reports from the position tracker and only logs them; positions and timing
     * are left unchanged.
     */
    public final class PositionTrackerListener implements AudioTrackPositionTracker.Listener {

        @Override
        public void onPositionFramesMismatch(long audioTimestampPositionFrames,
                                             long audioTimestampSystemTimeUs, long systemTimeUs,
                                             long playbackPositionUs) {
            String message =
                    "Spurious audio timestamp (frame position mismatch): "
                            + audioTimestampPositionFrames
                            + ", "
                            + audioTimestampSystemTimeUs
                            + ", "
                            + systemTimeUs
                            + ", "
                            + playbackPositionUs;
            Logger.e(TAG, message);
        }

        @Override
        public void onSystemTimeUsMismatch(long audioTimestampPositionFrames,
                                           long audioTimestampSystemTimeUs, long systemTimeUs,
                                           long playbackPositionUs) {
            String message =
                    "Spurious audio timestamp (system clock mismatch): "
                            + audioTimestampPositionFrames
                            + ", "
                            + audioTimestampSystemTimeUs
                            + ", "
                            + systemTimeUs
                            + ", "
                            + playbackPositionUs;
            Logger.e(TAG, message);
        }

        @Override
        public void onInvalidLatency(long latencyUs) {
            Logger.e(TAG, "Ignoring impossibly large audio latency: " + latencyUs);
        }

        public void onUnderrun(int bufferSize, long bufferSizeMs) {
            Logger.e(TAG, "AudioTrack buffer underrun");
        }


    }

    /**
     * Changes the current track's volume; each operation returns true only when setVolume reports
     * SUCCESS, and false when there is no track or it throws.
     */
    public class AudioOutputController {
        /**
         * Read by setPreferredAudioOutputDevice to skip rerouting while muted.
         */
        private boolean mIsMuted = false;

        AudioOutputController() {
        }

        /**
         * Also clears the preferred device and records the route as NONE.
         */
        public boolean mute() {
            AudioTrack audioTrack = getAudioTrack();
            if (audioTrack != null) {
                try {
                    if (audioTrack.setVolume(0f) == AudioTrack.SUCCESS) {
                        mIsMuted = true;
                        audioTrack.setPreferredDevice(null);
                        DTVCheckinHelper.audioRouteChanged(AudioDevice.NONE);

                        return true;
                    }
                } catch (IllegalStateException e) {
                    Logger.e(TAG, "Error while muting AudioTrack: " + e.getMessage());
                }
            }

            return false;
        }

        /**
         * Proceeds only once audio focus is granted, then restores full volume and the last chosen
         * output device.
         */
        public boolean unmute() {
            if (AudioFocusManager.getInstance().requestAudioFocus()) {
                AudioTrack audioTrack = getAudioTrack();
                if (audioTrack != null) {
                    try {
                        if (audioTrack.setVolume(1f) == AudioTrack.SUCCESS) {
                            mIsMuted = false;
                            AudioDeviceInfo deviceInfo =
                                    ChannelController.getInstance().getLastAudioOutputDevice();
                            if (deviceInfo != null) {
                                audioTrack.setPreferredDevice(deviceInfo);
                            }
                            DTVCheckinHelper.audioRouteChanged(
                                    ChannelController.getInstance().getCurrentAudioDevice());

                            return true;
                        }
                    } catch (IllegalStateException e) {
                        Logger.e(TAG, "Error while unmuting AudioTrack: " + e.getMessage());
                    }
                }
            }

            return false;
        }

        /**
         * Sets volume to 0.3 without touching mIsMuted; a later unmute restores full volume.
         */
        public boolean duck() {
            AudioTrack audioTrack = getAudioTrack();
            if (audioTrack != null) {
                try {
                    if (audioTrack.setVolume(0.3f) == AudioTrack.SUCCESS) {
                        return true;
                    }
                } catch (IllegalStateException e) {
                    Logger.e("Error while ducking AudioTrack: " + e.getMessage());
                }
            }

            return false;
        }

        boolean isMuted() {
            return mIsMuted;
        }
    }
}
