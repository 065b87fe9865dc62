/*
 * Decodes AAC frames with an asynchronous MediaCodec and hands the decoded buffers to a MediaSync,
 * which plays them on an AudioTrack built when the first output arrives. configAudio must run
 * first: it starts a Looper thread whose Handler receives all codec and MediaSync callbacks, then
 * configures the codec, which startAudio later starts. decodeAudio queues frames; each
 * input-buffer callback submits a task to a single-thread executor that takes one frame and fills
 * that buffer. Output buffers are queued into MediaSync and go back to the codec once MediaSync
 * reports them consumed. mCallbackLock guards mMediaCodec across these threads, and finishDecoder
 * nulls it before tearing everything down.
 */
package com.motorola.dtv.dtvexternal.decoder;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaSync;
import android.os.Handler;
import android.os.Looper;

import com.motorola.dtv.dtvexternal.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioDecoder
{
    private static final String TAG = AudioDecoder.class.getSimpleName();

    private static class AudioData
    {
        private byte[] mByteBuffer;
        private long mPTS;

        public AudioData(byte[] mByteBuffer, long mPTS)
        {
            this.mByteBuffer = mByteBuffer;
            this.mPTS = mPTS;
        }
    }

    private MediaCodec mMediaCodec;
    /**
     * False from startAudio's start() until the first codec callback; while false,
     * releaseMediaCodec defers the release on the callback thread.
     */
    private volatile boolean mCanReleaseCodec = true;
    private MediaFormat mOutputFormat = null;
    private MediaFormat mInputFormat = null;
    private AudioTrack mAudioTrack = null;
    private MediaSync mMediaSync = null;
    /**
     * Only set once a MediaSync has been supplied, and finishDecoder releases the AudioTrack only
     * when it is true.
     */
    private boolean mIsAudioConfigured = false;
    private boolean mCodecIsRunning = false;
    private final Object mCallbackLock = new Object();
    private final Object mAudioTrackLock = new Object();
    private Handler mHandler = null;

    /**
     * Set by the first output buffer queued into MediaSync, so the listener hears onAudioStarted
     * once.
     */
    boolean mAudioStarted = false;
    /**
     * Unbounded, so decodeAudio's put does not wait for space, and frames build up here until
     * input buffers are free.
     */
    private LinkedBlockingQueue<AudioData> mBufferQueue =
            new LinkedBlockingQueue<>();
    /**
     * One worker thread, so fillers run one at a time in callback order; a filler blocked in
     * take() holds up the fillers behind it until a frame arrives.
     */
    private ExecutorService mThreadExecutor =
            Executors.newSingleThreadExecutor();

    private AudioOutputController mAudioController;

    AudioDecoderListener mAudioListener;

    public interface AudioDecoderListener
    {
        void onAudioStarted();
    }

    public AudioDecoder()
    {
        mAudioController = new AudioOutputController();
    }

    class CallbackThread extends Thread
    {
        /**
         * Sets mHandler while holding this object's monitor and then notifies, which wakes
         * configAudio's wait().
         */
        @Override
        public void run()
        {
            // This thread must have a Looper to receive the MediaCodec callbacks
            Looper.prepare();
            synchronized (AudioDecoder.this)
            {
                mHandler = new Handler();
                AudioDecoder.this.notify();
                Logger.d(TAG, "callback thread started");
            }
            Looper.loop();
        }
    }

    public void configAudio(AudioConfig audioConfig, MediaSync mediaSync)
    {
        try
        {

            // The new thread can only set mHandler and notify once wait() gives up this monitor,
            // so the notify cannot come before the wait.
            if (mHandler == null)
            {
                synchronized (AudioDecoder.this)
                {
                    CallbackThread callbackThread = new CallbackThread();
                    callbackThread.setName("AudioDecoderCBThread");
                    callbackThread.start();
                    Logger.d(TAG, "starting callback thread");
                    try
                    {
                        if (mHandler == null)
                            AudioDecoder.this.wait();
                    } catch (InterruptedException e)
                    {

                    }
                }
            }

            // Rate and channel count come from AudioConfig's derived values, e.g. a reported 24000
            // Hz with code 7 is set up as 48000 Hz and 8 channels.
            mInputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                    audioConfig.getSamplingFrequency(),
                    audioConfig.getChannelsCount());
            mMediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mInputFormat.setByteBuffer("csd-0", ByteBuffer.wrap(audioConfig.getAudioConfig()));
            // An ADTS flag of 0 tells the decoder the frames are raw AAC with no ADTS headers,
            // with csd-0 giving the codec its setup.
            mInputFormat.setInteger(MediaFormat.KEY_IS_ADTS, 0);
            mInputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, audioConfig.getAudioType());
            Logger.d(TAG, "SampleFrequency: " + audioConfig.getSamplingFrequency() +
                    "  Channels count: " + audioConfig.getChannelsCount() +
                    "  Audio Type: " + audioConfig.getAudioType());
            mMediaCodec.configure(mInputFormat, null, null, 0);
            // Codec callbacks run on the callback thread created above.
            mMediaCodec.setCallback(new AudioDecoderCallback(), mHandler);
            // The first AudioTrack reads its channel count and sample rate from this format, which
            // onOutputFormatChanged may replace.
            mOutputFormat = mMediaCodec.getOutputFormat();
            mMediaSync = mediaSync;

            if (mMediaSync != null)
            {
                mMediaSync.setCallback(new MediaSync.Callback()
                {
                    @Override
                    public void onAudioBufferConsumed(MediaSync sync,
                            ByteBuffer audioBuffer, int bufferId)
                    {
                        try
                        {
                            // bufferId is the codec output index passed to queueAudio, so this
                            // gives the buffer back to the codec without rendering it; the null
                            // check skips it once finishDecoder has cleared the codec.
                            synchronized (mCallbackLock)
                            {
                                if (mMediaCodec != null)
                                    mMediaCodec.releaseOutputBuffer(bufferId, false);
                            }
                        } catch (IllegalStateException e)
                        {
                            Logger.e(TAG, "MediaCodec in invalid state!");
                        }
                    }
                }, mHandler);
                // Only set when a MediaSync is given. Without one, finishDecoder skips releasing
                // the AudioTrack.
                mIsAudioConfigured = true;
            }

        } catch (IOException ex)
        {
            // Reached when the decoder cannot be created, which tears down whatever was set up so
            // far.
            finishDecoder();
        }
    }

    public boolean isAudioConfigured()
    {
        return mIsAudioConfigured;
    }

    public void decodeAudio(byte[] AACAudio, long PTS)
    {
        try
        {
            // The array is kept as given, so the caller must not reuse it, and PTS becomes the
            // buffer's presentation time in microseconds.
            mBufferQueue.put(new AudioData(AACAudio, PTS));
        } catch (InterruptedException e)
        {
            // Do nothing
        }
    }

    public void finishDecoder()
    {
        // The codec is kept here before it is nulled under the lock, so callbacks and fillers stop
        // using it while this method can still release it.
        MediaCodec tempMediaCodec = mMediaCodec;
        synchronized (mCallbackLock)
        {
            mMediaCodec = null;
        }
        Logger.d(TAG, "Finishing AudioDecoder");
        mBufferQueue.clear();

        // shutdownNow interrupts a filler blocked in take(), which then returns, and after this
        // onInputBufferAvailable submits nothing because the executor is shut down.
        mThreadExecutor.shutdownNow();
        try
        {
            mThreadExecutor.awaitTermination(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored)
        {
            Logger.d(TAG, "Could not interrupt all threads");
        }

        Logger.d(TAG, "Releasing MediaCodec");
        releaseMediaCodec(tempMediaCodec);
        if (mIsAudioConfigured)
        {
            AudioTrack tempAudioTrack = getAudioTrack();
            if (tempAudioTrack != null)
            {
                Logger.d(TAG, "Releasing AudioTrack");
                tempAudioTrack.stop();
                tempAudioTrack.flush();
                tempAudioTrack.release();
                synchronized (mAudioTrackLock)
                {
                    mAudioTrack = null;
                }
            }
        }

        if (mHandler != null)
        {
            final Looper looper = mHandler.getLooper();
            if (looper != null)
            {
                Logger.d(TAG, "stopping callback thread");
                // Posted with the same 500 ms delay after any deferred codec release, so that
                // release runs on the looper before it quits.
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        looper.quitSafely();
                    }
                }, 500);
            }
        }
        mIsAudioConfigured = false;
        mCodecIsRunning = false;
    }

    private void releaseMediaCodec(final MediaCodec tempMediaCodec)
    {
        Logger.d(TAG, "releaseMediaCodec() called");
        if (tempMediaCodec != null)
        {
            // If start() has not yet produced a callback, the release is retried once after 500
            // ms; if the flag is still false then, only an error is logged.
            if (mCanReleaseCodec)
            {
                Logger.d(TAG, "Releasing MediaCodec");
                tempMediaCodec.release();
            }
            else
            {
                Logger.d(TAG, "Scheduling MediaCodec's release");
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!mCanReleaseCodec)
                        {
                            Logger.e(TAG, "MediaCodec being released when MediaCodec#start() didn't finish yet");
                        }
                        else
                        {
                            Logger.d(TAG, "Releasing MediaCodec");
                            tempMediaCodec.release();
                        }
                    }
                }, 500);
            }
        }
    }

    public final int getQueueSize()
    {
        return mBufferQueue.size();
    }

    public void startAudio()
    {
        // Repeated calls do nothing once started; if configAudio left no codec, the flag stays
        // false and a later call can try again.
        if (!mCodecIsRunning)
        {
            Logger.d(TAG, "Starting MediaCodec");
            if (mMediaCodec != null)
            {
                // Cleared right before start() so that any release waits for the first codec
                // callback.
                mCanReleaseCodec = false;
                mMediaCodec.start();
                mCodecIsRunning = true;
            }
        }
    }

    public boolean isRunning()
    {
        return mCodecIsRunning;
    }

    public AudioOutputController getAudioOutputController()
    {
        return mAudioController;
    }

    /**
     * Volume control on the current AudioTrack; each method returns false when no track exists yet
     * (before the first output buffer) or when setVolume fails.
     */
    public class AudioOutputController
    {
        private boolean mIsMuted;

        AudioOutputController()
        {
            mIsMuted = false;
        }

        public boolean mute()
        {
            AudioTrack tempAudioTrack = getAudioTrack();
            boolean ret = false;
            if (tempAudioTrack != null)
            {
                int res = tempAudioTrack.setVolume(0.0f);
                if (res == AudioTrack.SUCCESS)
                {
                    mIsMuted = true;
                    ret = true;
                }
            }
            return ret;
        }

        public boolean unmute()
        {
            AudioTrack tempAudioTrack = getAudioTrack();
            boolean ret = false;
            if (tempAudioTrack != null)
            {
                int res = tempAudioTrack.setVolume(1.0f);
                if (res == AudioTrack.SUCCESS)
                {
                    mIsMuted = false;
                    ret = true;
                }
            }
            return ret;
        }

        /**
         * Lowers the volume to 0.30 without touching mIsMuted, and a later unmute sets full volume
         * rather than going back to this level.
         */
        public boolean duck()
        {
            AudioTrack tempAudioTrack = getAudioTrack();
            boolean ret = false;
            if (tempAudioTrack != null)
            {
                int res = tempAudioTrack.setVolume(0.30f);
                if (res == AudioTrack.SUCCESS)
                {
                    ret = true;
                }
            }
            return ret;
        }

        public boolean isMuted()
        {
            return mIsMuted;
        }
    }

    private class InputBufferFiller implements Runnable
    {
        private int mIndex;

        public InputBufferFiller(int index)
        {
            mIndex = index;

        }

        @Override
        public void run()
        {
            try
            {
                synchronized (mCallbackLock)
                {
                    // A negative index is never filled, so no frame is taken from the queue for
                    // it.
                    if (mIndex < 0)
                    {
                        return;
                    }
                }
                if (mMediaCodec != null)
                {
                    AudioData ad;
                    try
                    {
                        // Blocks until decodeAudio supplies a frame; an interrupt from shutdownNow
                        // returns and leaves this input buffer unqueued.
                        ad = mBufferQueue.take();
                    } catch (InterruptedException e)
                    {
                        return;
                    }

                    synchronized (mCallbackLock)
                    {
                        // Checked again because finishDecoder may have nulled the codec while
                        // take() was waiting, in which case the frame is dropped.
                        if (mMediaCodec != null)
                        {
                            ByteBuffer bb = mMediaCodec.getInputBuffer(mIndex);
                            bb.clear();
                            // Each frame must fit in the codec's input buffer, since put throws
                            // BufferOverflowException otherwise.
                            bb.put(ad.mByteBuffer);
                            mMediaCodec.queueInputBuffer(mIndex, 0, ad.mByteBuffer.length, ad.mPTS, 0);
                        }
                    }
                }
            } catch (IllegalStateException e)
            {
                Logger.e(TAG, "MediaCodec in invalid state!");
            }
        }
    }

    private class AudioDecoderCallback extends MediaCodec.Callback
    {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index)
        {
            synchronized (mCallbackLock)
            {
                // Any callback shows that start() has finished, which lets releaseMediaCodec
                // release the codec at once.
                mCanReleaseCodec = true;
                if (mMediaCodec != null && !mThreadExecutor.isShutdown())
                {
                    mThreadExecutor.submit(new InputBufferFiller(index));
                }
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index,
                MediaCodec.BufferInfo info)
        {
            synchronized (mCallbackLock)
            {
                mCanReleaseCodec = true;
                try
                {
                    if (mMediaCodec != null && index >= 0)
                    {
                        ByteBuffer outBuffer = mMediaCodec.getOutputBuffer(index);
                        if (mMediaSync != null)
                        {
                            // The track is built only once, from the first output buffer, and then
                            // reused for every later buffer.
                            AudioTrack audioTrack = getAudioTrack();
                            if (audioTrack == null)
                            {
                                int audioChannels =
                                        mOutputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                                int audioSampleRate =
                                        mOutputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

                                int channelMask;
                                // One channel gives mono and six give 5.1; every other count,
                                // including 2 and the 8 from channel code 7, gets the stereo mask.
                                if (audioChannels == 1)
                                    channelMask = AudioFormat.CHANNEL_OUT_MONO;
                                else if (audioChannels == 6)
                                    channelMask = AudioFormat.CHANNEL_OUT_5POINT1;
                                else
                                    channelMask = AudioFormat.CHANNEL_OUT_STEREO;

                                // The first output buffer's size is used as the track's buffer
                                // size.
                                audioTrack =
                                        new AudioTrack(AudioManager.STREAM_MUSIC, audioSampleRate,
                                                channelMask,
                                                AudioFormat.ENCODING_PCM_16BIT, info.size,
                                                AudioTrack.MODE_STREAM);

                                synchronized (mAudioTrackLock)
                                {
                                    mAudioTrack = audioTrack;
                                }
                                try
                                {
                                    mMediaSync.setAudioTrack(audioTrack);
                                } catch (IllegalArgumentException e)
                                {
                                    Logger.e(TAG, e.getMessage());
                                }
                            }
                            // The codec index goes in as the buffer id, so onAudioBufferConsumed
                            // can release this buffer later.
                            mMediaSync.queueAudio(outBuffer, index, info.presentationTimeUs);
                            if (!mAudioStarted)
                                notifyAudioStarted();
                        }
                    }
                } catch (IllegalStateException e)
                {
                    Logger.e(TAG, "MediaCodec in invalid state!");
                }
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e)
        {
            if (e.isTransient())
            {
                // Transient errors are ignored
                return;
            }
            // Recovery drops all queued frames and swaps in a new executor, since the old one is
            // shut down and onInputBufferAvailable would submit nothing to it.
            synchronized (mCallbackLock)
            {
                if (mMediaCodec != null)
                {
                    Logger.e(TAG, "MediaCodec trying to recover from error.");
                    mBufferQueue.clear();
                    mThreadExecutor.shutdownNow();
                    try
                    {
                        mThreadExecutor.awaitTermination(100, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException ignored)
                    {
                        Logger.d(TAG, "Could not interrupt all threads");
                    }
                    mThreadExecutor = Executors.newSingleThreadExecutor();

                    if (e.isRecoverable())
                    {
                        Logger.e(TAG, "Recoverable error, stopping MediaCodec.");
                        mMediaCodec.stop();
                    }
                    else
                    {
                        Logger.e(TAG, "Unrecoverable error, resetting MediaCodec.");
                        mMediaCodec.reset();
                    }
                    // Reconfigured with the stored input format and a fresh callback, so decoding
                    // continues with frames queued after this point.
                    mMediaCodec.configure(mInputFormat, null, null, 0);
                    mMediaCodec.setCallback(new AudioDecoderCallback(), mHandler);
                    mMediaCodec.start();
                    // Reset so a release made before the restarted codec's first callback is
                    // deferred again.
                    mCanReleaseCodec = false;
                    Logger.e(TAG, "MediaCodec recovered succesfully");
                }
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec,
                MediaFormat format)
        {
            synchronized (mCallbackLock)
            {
                try
                {
                    // Only affects a track built later; an AudioTrack that already exists keeps
                    // its rate and channel mask.
                    if (mMediaCodec != null)
                        mOutputFormat = mMediaCodec.getOutputFormat();
                } catch (IllegalStateException e)
                {
                    Logger.e(TAG, "onOutputFormatChaged: MediaCodec in invalid state!");
                }
            }
        }
    }

    public void clearAudioQueue()
    {
        mBufferQueue.clear();
    }

    private AudioTrack getAudioTrack()
    {
        synchronized (mAudioTrackLock)
        {
            return mAudioTrack;
        }
    }

    public void setPreferredAudioOutputDevice(AudioDeviceInfo device)
    {
        // The lock keeps finishDecoder from nulling the track during the call; before the track
        // exists the device is ignored and not kept for later.
        synchronized (mAudioTrackLock)
        {
            if (mAudioTrack != null)
                mAudioTrack.setPreferredDevice(device);
        }
    }

    private void notifyAudioStarted()
    {
        mAudioStarted = true;
        if (mAudioListener != null)
            mAudioListener.onAudioStarted();
    }

    public void setAudioListener(AudioDecoderListener listener)
    {
        mAudioListener = listener;
    }

}
