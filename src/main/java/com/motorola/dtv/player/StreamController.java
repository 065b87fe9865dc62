/*
 * Routes elementary-stream data for one segment (full or one-seg) to the audio and video decoders,
 * the caption controller, an optional external listener and an optional recording listener, and
 * runs the decoders' lifecycle. setAudio, setVideo and setCaption register a parser with
 * ChannelController for each PID and hand it this controller; the PID-taking entry points then
 * deliver codec configuration, frames, audio units and captions. Timestamps for the current PIDs
 * pass through one PTSShiftCalculator and those for the recording PIDs through another.
 * startDecoding only sets flags: decoders are configured and started lazily as data arrives, audio
 * first after buffering and then video. A one-second timer watches rendered frames and restarts
 * decoding when video stalls. Streams may only be changed while not decoding.
 */
package com.motorola.dtv.player;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.motorola.dtv.decoder.AudioDecoder;
import com.motorola.dtv.decoder.VideoDecoder;
import com.motorola.dtv.decoder.audio.AudioConfig;
import com.motorola.dtv.isdbt.pes.AudioADTSES;
import com.motorola.dtv.isdbt.pes.AudioES;
import com.motorola.dtv.isdbt.pes.CaptionES;
import com.motorola.dtv.isdbt.pes.VideoES;
import com.motorola.dtv.isdbt.si.data.StreamData;
import com.motorola.dtv.player.service.Service;
import com.motorola.dtv.recording.RecordingListener;
import com.motorola.dtv.service.external.ExternalMediaListener;
import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.Logger;
import com.motorola.dtv.util.VideoUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Registered as the frame-rendered listener of each VideoDecoder and the audio listener of each
 * AudioDecoder it creates, so render and audio-clock events come back here.
 */
public class StreamController implements MediaCodec.OnFrameRenderedListener, AudioDecoder.AudioDecoderListener {

    /**
     * Set once in the constructor with a "Full" or "One" suffix so log lines from the two segment
     * controllers can be told apart.
     */
    public final String TAG;
    /**
     * Upper bound on how long stopDecoding and pauseVideoDecoding wait for the release thread
     * before giving up and going on.
     */
    private static final int MEDIA_CODEC_RELEASE_TIMEOUT_MS = 1000;
    /**
     * A gap longer than this since the last rendered frame reports a freeze without restarting; a
     * gap longer than FREEZE_TIMEOUT_RETRY also restarts decoding.
     */
    private static final long FREEZE_TIMEOUT = TimeUnit.SECONDS.toMillis(1);
    private static final long FREEZE_TIMEOUT_RETRY = TimeUnit.SECONDS.toMillis(2);
    /**
     * isVideoPlayable reports false once no key frame has arrived for this long.
     */
    private static final long KEY_FRAME_MAXIMUM_INTERVAL = TimeUnit.SECONDS.toMillis(12);
    /**
     * Audio playback starts only when more than this many units are queued, that is from the 11th
     * unit on.
     */
    private static final short INITIAL_AUDIO_BUFFERING_LIMIT = 10;
    private VideoDecoder mVideoDecoder;
    private AudioDecoder mAudioDecoder;
    private CaptionController mCaptionController;
    /**
     * Every PID field uses -1 for "no stream"; isStreaming and the parser removal code rely on
     * that value.
     */
    private volatile int mCurrentVideoPid = -1;
    private volatile int mCurrentAudioPid = -1;
    /**
     * PIDs being fed to the recording listener; they may equal the current PIDs, in which case one
     * parser serves both.
     */
    private volatile int mRecordingVideoPid = -1;
    private volatile int mRecordingAudioPid = -1;
    private volatile int mCurrentCaptionPid = -1;
    private boolean mIsFullSeg;
    private boolean mIsADTS = false;
    /**
     * Guarded by mDecodingLock; true between startDecoding and stopDecoding, and read by the data
     * paths to decide whether to configure and start decoders.
     */
    private boolean mDecoding = false;
    /**
     * True only while a surface is attached for video; pause and resume toggle it without stopping
     * audio.
     */
    private boolean mVideoDecoding = false;
    /**
     * Whether the current surface has been handed to the video decoder; cleared whenever the
     * surface or decoder changes so the next video unit attaches it again.
     */
    private boolean mSurfaceSet = false;
    private final Object mDecodingLock = new Object();
    private final Object mVideoStatusLock = new Object();
    /**
     * Whether onVideoStarted has been sent for the current run; clearing it makes the next
     * rendered frame send it again and restart the freeze timer.
     */
    private boolean mSentVideoStarted = false;
    private boolean mIsBlockedContent = false;
    /**
     * Wall-clock time of the last rendered frame, 0 until one is rendered; the freeze timer
     * ignores the 0 case.
     */
    private long mLastRender = 0;
    private Service mCurrentService;
    private int mFreezeCount = 0;
    /**
     * Single thread that runs the freeze check; its future is kept in mScheduledFuture so it can
     * be cancelled.
     */
    private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
    private ScheduledFuture mScheduledFuture = null;
    private AudioConfig mAudioConfig;
    /**
     * Private clones of the latest H.264 SPS and PPS for the current video PID; null until
     * received and after a video PID change.
     */
    private byte[] mSPS;
    private byte[] mPPS;
    private RecordingListener mRecordingListener;
    private ExternalMediaListener mExternalListener;
    private CaptionListener mCaptionListener;
    private OnVideoStatusListener mOnVideoStatusListener;
    private AudioStatusListener mAudioListener;
    private SurfaceView mSurfaceView;
    private Context mContext;
    private AutoSwitchDetector mAutoSwitchDetector;
    /**
     * Separate calculators keep live playback and recording timestamps independent; each is
     * replaced to restart its timeline.
     */
    private PTSShiftCalculator mPTSShiftCalculator = new PTSShiftCalculator();
    private PTSShiftCalculator mRecordingPTSShiftCalculator = new PTSShiftCalculator();
    /**
     * elapsedRealtime of the last I-frame seen on any video PID, recorded even while streams are
     * blocked.
     */
    private long mLastKeyFrameReceived = 0;
    /**
     * Component tag of the current audio stream, -1 when none is set.
     */
    private int mCurrentAudioTag = -1;

    StreamController(Context context, boolean isFullSeg) {
        mContext = context;
        mIsFullSeg = isFullSeg;
        TAG = getClass().getSimpleName() + ":" + (mIsFullSeg ? "Full" : "One");
    }

    @Override
    protected void finalize() throws Throwable {
        // Cancels a pending freeze check and stops the scheduler thread when the controller is
        // collected.
        stopFreezeTimer();
        mScheduler.shutdownNow();
        super.finalize();
    }

    /**
     * Atomic check-and-start under mDecodingLock; returns true only if this call started decoding.
     */
    boolean startIfNotDecoding(SurfaceView surfaceView) {
        synchronized (mDecodingLock) {
            if (!mDecoding) {
                startDecoding(surfaceView);
                return true;
            }
            return false;
        }
    }

    /**
     * Only marks the controller as decoding and records the surface; no decoder is configured
     * here. Calling it while decoding throws, so callers use startIfNotDecoding or stop first.
     */
    void startDecoding(SurfaceView surfaceView) {
        synchronized (mDecodingLock) {
            Logger.i(TAG, "Start decoding");
            if (mDecoding) {
                throw new IllegalStateException("There is already a decoding being executed");
            }
            mSentVideoStarted = false;
            mSurfaceView = surfaceView;
            mSurfaceSet = false;
            mDecoding = true;
            // A null surface means audio-only decoding; onFrameRendered then never reports video
            // started.
            mVideoDecoding = (surfaceView != null);
        }
    }

    /**
     * Replaces both decoder references with fresh instances wired to this controller's callbacks;
     * stopDecoding hands the old ones to StopDecodersTask before calling this.
     */
    private void createDecoders() {
        synchronized (mDecodingLock) {
            mAudioDecoder = new AudioDecoder(mIsFullSeg);
            mAudioDecoder.setAudioListener(this);
            mVideoDecoder = new VideoDecoder(mIsFullSeg);
            mVideoDecoder.setOnFrameRenderedListener(this);
        }
    }

    /**
     * Throws while decoding. Selecting the same PID again is a no-op, keeping the current parser
     * and audio config; any other change drops the config and the old parser.
     */
    public void setAudio(StreamData streamData) {
        if (isDecoding()) {
            throw new IllegalStateException(TAG + ": setAudio not allowed while decoding. Call stopDecoding first");
        }

        if ((streamData == null && mCurrentAudioPid != -1) ||
                (streamData != null && mCurrentAudioPid != streamData.getPID())) {

            // Nulling the config makes isConfiguringAudio true until configureAudio arrives for
            // the new PID.
            mAudioConfig = null;
            removeAudioPid();

            if (streamData != null) {
                mCurrentAudioPid = streamData.getPID();
                mCurrentAudioTag = streamData.getComponentTag();
                // The parser type follows the stream's ADTS flag; both parsers report back to this
                // controller.
                if (!streamData.hasADTSHeader()) {
                    ChannelController.getInstance().addParser(streamData.getPID(), new AudioES(streamData.getPID(), this));
                } else {
                    ChannelController.getInstance().addParser(streamData.getPID(), new AudioADTSES(streamData.getPID(), this));
                }
            } else {
                mCurrentAudioPid = -1;
                mCurrentAudioTag = -1;
            }
        }
    }

    /**
     * Same rules as setAudio: throws while decoding, and only a PID change or a clear does any
     * work.
     */
    public void setVideo(StreamData streamData) {
        if (isDecoding()) {
            throw new IllegalStateException(TAG + ":setVideo not allowed while decoding. Call stopDecoding first");
        }

        if ((streamData == null && mCurrentVideoPid != -1) ||
                (streamData != null && mCurrentVideoPid != streamData.getPID())) {

            // Dropping SPS and PPS keeps addVideoData from initializing the decoder with the
            // previous stream's parameters.
            mSPS = null;
            mPPS = null;
            removeVideoPid();

            if (streamData != null) {
                mCurrentVideoPid = streamData.getPID();
                ChannelController.getInstance().addParser(streamData.getPID(), new VideoES(streamData.getPID(), this));
            } else {
                mCurrentVideoPid = -1;
            }
        }
    }

    /**
     * Unlike audio and video, captions may be changed while decoding. A null stream removes the
     * parser but leaves the existing CaptionController in place.
     */
    public void setCaption(StreamData streamData) {
        if (streamData == null) {
            if (mCurrentCaptionPid != -1) {
                ChannelController.getInstance().removeParser(mCurrentCaptionPid);
                mCurrentCaptionPid = -1;
            }
            return;
        }

        if (mCurrentCaptionPid != streamData.getPID()) {
            removeCaptionPid();
            mCurrentCaptionPid = streamData.getPID();
            if (mCaptionController != null) {
                mCaptionController.reset();
            }
            // The listener is read when each caption fires, so setCaptionListener takes effect for
            // a controller already built.
            mCaptionController = new CaptionController() {
                @Override
                public void newCaptionToShow(String caption) {
                    if (mCaptionListener != null) {
                        mCaptionListener.newCaptionAvailable(caption);
                    }
                }
            };

            // The old caption PID was removed above, so at most one caption parser is registered
            // by this path.
            ChannelController.getInstance().addParser(streamData.getPID(), new CaptionES(streamData.getPID(), this));
        }
    }

    /**
     * A PID may be both the current and the recording PID, so both branches can run for one call.
     * The stored arrays are clones; the external listener receives the arrays as passed.
     */
    public void setVideoCodecSpecificData(int pid, byte[] sps, byte[] pps) {
        if (pid == mCurrentVideoPid) {
            mSPS = sps.clone();
            mPPS = pps.clone();
            if (mExternalListener != null) {
                mExternalListener.setVideoConfiguration(sps, pps);
            }
        }
        if ((pid == mRecordingVideoPid) && (mRecordingListener != null)) {
            // The recording is configured only once; later SPS/PPS on the same PID are not passed
            // on to it.
            if (!mRecordingListener.isVideoConfigured()) {
                mRecordingListener.configureVideo(sps, pps);
            }
        }
    }

    /**
     * Fans one video access unit out to recording, decoder and external listener, then configures
     * and starts decoders as far as the collected state allows.
     */
    public void addVideoData(int pid, byte[] data, int offset, int size, long pts, long dts, boolean isIFrame) {

        if (isIFrame) {
            // Recorded before the blocked check so isVideoPlayable still tracks key frames while
            // content is blocked.
            mLastKeyFrameReceived = SystemClock.elapsedRealtime();
        }

        if (mIsBlockedContent) {
            return;
        }

        long ptsShifted;
        if (pid == mRecordingVideoPid) {
            // A shifted PTS of -1 marks a unit the calculator rejects; the recording skips it. The
            // recording gets the DTS moved by the same offset as the PTS.
            ptsShifted = mRecordingPTSShiftCalculator.getShiftedVideoPTS(pts);
            dts += mRecordingPTSShiftCalculator.getPTSOffset();

            if (mRecordingListener != null && ptsShifted != -1) {
                mRecordingListener.addVideoData(data, offset, size, dts, isIFrame);
            }
        }
        if (pid == mCurrentVideoPid) {
            ptsShifted = mPTSShiftCalculator.getShiftedVideoPTS(pts);

            // The decoder queues units even before decoding starts; units whose shift is -1 are
            // dropped.
            if (mVideoDecoder != null && ptsShifted != -1) {
                mVideoDecoder.addVideoData(data, offset, size, ptsShifted, isIFrame);
            }

            // While decoding with no decoder and no codec data yet, the unit stops here and does
            // not reach the external listener.
            if (isDecoding() && mVideoDecoder == null && (mSPS == null || mPPS == null)) {
                Logger.e(TAG, "Video decoder not configured yet");
                return;
            }
            if (mExternalListener != null) {
                mExternalListener.addVideoData(data, offset, size, ptsShifted, isIFrame);
            }

            if (isDecoding() && mVideoDecoder != null) {
                // The surface is attached once per start or resume, as soon as the holder exposes
                // a non-null Surface.
                if (!mSurfaceSet && mSurfaceView != null && mSurfaceView.getHolder() != null &&
                        mSurfaceView.getHolder().getSurface() != null) {
                    mVideoDecoder.configSurface(mSurfaceView.getHolder().getSurface());
                    mSurfaceSet = true;
                }

                // Initialization waits for all three inputs: SPS, PPS and an attached surface.
                // Until then units stay queued in the decoder.
                if (!mVideoDecoder.isConfigured() && mSPS != null && mPPS != null && mSurfaceSet) {
                    mVideoDecoder.setVideoContentSpecificsData(mSPS, mPPS);
                    mVideoDecoder.initializeDecoder(mContext);
                }

                // Re-checked on every video unit, so playback begins on the first unit that finds
                // both decoders ready.
                startDecodingThreads();
            }
        }
    }

    /**
     * True while no AudioConfig has been received for the current audio PID.
     */
    public boolean isConfiguringAudio() {
        return (mAudioConfig == null);
    }

    /**
     * Caches the config for the current PID so decodeAudio can configure the decoder lazily and
     * late listeners can be primed. The recording is configured only once.
     */
    public void configureAudio(int pid, AudioConfig audioConfig, boolean isADTSFormat) {

        if (pid == mCurrentAudioPid) {
            mAudioConfig = audioConfig;
            mIsADTS = isADTSFormat;
            if (mExternalListener != null) {
                mExternalListener.setAudioConfiguration(audioConfig);
            }
        }
        if ((pid == mRecordingAudioPid) && (mRecordingListener != null)) {
            if (!mRecordingListener.isAudioConfigured()) {
                mRecordingListener.configureAudio(audioConfig, isADTSFormat);
            }
        }
    }

    /**
     * Synchronized on this, as is setExternalListener, so a listener swap cannot interleave with a
     * unit's delivery.
     */
    public synchronized void decodeAudio(int pid, byte[] data, long pts) {

        if (mIsBlockedContent) {
            return;
        }

        long ptsShifted;
        if (pid == mRecordingAudioPid) {
            ptsShifted = mRecordingPTSShiftCalculator.getShiftedAudioPTS(pts);

            if ((mRecordingListener != null) && (ptsShifted != -1)) {
                mRecordingListener.addAudioData(data, ptsShifted);
            }
        }
        if (pid == mCurrentAudioPid) {
            ptsShifted = mPTSShiftCalculator.getShiftedAudioPTS(pts);
            if (mExternalListener != null) {
                mExternalListener.addAudioData(data, ptsShifted);
            }
            if (mAudioDecoder != null) {
                // On a decoder error the whole pipeline restarts: stopDecoding releases and
                // recreates both decoders and startDecoding resets the flags. The lines below then
                // use the new mAudioDecoder. The nested lock is safe because Java monitors are
                // reentrant.
                if (mAudioDecoder.isOnErrorState() && isDecoding()) {
                    synchronized (mDecodingLock) {
                        stopDecoding(false);
                        startDecoding(mSurfaceView);
                    }
                }
                if (ptsShifted != -1) {
                    mAudioDecoder.decodeAudio(data, ptsShifted);
                }
                if (isDecoding()) {
                    // The fresh decoder gets the cached config on the first unit after decoding
                    // starts.
                    if (!mAudioDecoder.isAudioConfigured() && mAudioConfig != null) {
                        mAudioDecoder.configAudio(mAudioConfig, mIsADTS);
                    }
                    startDecodingThreads();
                }
            }
        }
    }

    public void newCaptionAvailable(int pid, long pts, String caption) {
        // The shift is computed before the filters, so every caption advances the calculator even
        // when it is dropped.
        long ptsShifted = mPTSShiftCalculator.getShiftedCCPTS(pts);
        if (!mIsBlockedContent && isDecoding() && (pid == mCurrentCaptionPid) && mCaptionController != null && ptsShifted != -1) {
            mCaptionController.addCaption(caption, ptsShifted);
        }
    }

    /**
     * Called after each audio and video unit; both decoders must exist. Example: with 11 units
     * queued, 11 > 10, so audio starts; video then starts on a later call once it is configured.
     */
    private void startDecodingThreads() {
        if (mAudioDecoder != null && mVideoDecoder != null) {
            // Buffer some audio before starting audio playback; video starts only once audio runs
            if (!mAudioDecoder.isRunning() && mAudioDecoder.isAudioConfigured() && mAudioDecoder.getQueueSize() > INITIAL_AUDIO_BUFFERING_LIMIT) {
                mAudioDecoder.startAudio();
            }

            if (!mVideoDecoder.isRunning() && mVideoDecoder.isConfigured() && mAudioDecoder.isRunning()) {
                mVideoDecoder.startVideo();
            }
        }
    }

    /**
     * Stops decoding, releasing focus, and forgets all current stream state. Parsers are not
     * removed here, and the recording PIDs and recording calculator are left as they are.
     */
    void destroy() {
        Logger.d(TAG, "destroy() called");

        stopDecoding(true);

        mCurrentVideoPid = -1;
        mCurrentAudioPid = -1;
        mCurrentCaptionPid = -1;
        mCurrentAudioTag = -1;
        mAudioConfig = null;
        mSPS = null;
        mPPS = null;
        // A fresh calculator so the next stream's timestamps start a new timeline.
        mPTSShiftCalculator = new PTSShiftCalculator();
        mSurfaceSet = false;
    }

    /**
     * Applies only to the decoder instance present now; a null decoder makes this a no-op.
     */
    void setPreferredAudioOutputDevice(AudioDeviceInfo deviceInfo) {
        if (mAudioDecoder != null) {
            mAudioDecoder.setPreferredAudioOutputDevice(deviceInfo);
        }
    }

    /**
     * Decoding is stopped first so no decoder is fed while the parsers are removed. PIDs shared
     * with a recording keep their parsers.
     */
    void removeAudioAndVideoPid() {
        Logger.d(TAG, "removeAudioAndVideoPid() called");
        stopDecoding(true);
        removeAudioPid();
        removeVideoPid();
        removeCaptionPid();
    }

    /**
     * Unlike audio and video removal, this ignores any recording, which never includes captions.
     */
    private void removeCaptionPid() {
        if (mCurrentCaptionPid != -1) {
            ChannelController.getInstance().removeParser(mCurrentCaptionPid);
        }
        mCurrentCaptionPid = -1;
    }

    private void removeAudioPid() {
        // A PID shared with an active recording keeps its parser; removeRecordingListener or a
        // later setRecordingListener removes it.
        if (mCurrentAudioPid != -1 && mCurrentAudioPid != mRecordingAudioPid) {
            ChannelController.getInstance().removeParser(mCurrentAudioPid);
        }
        mCurrentAudioPid = -1;
    }

    private void removeVideoPid() {
        // Same sharing rule as removeAudioPid: a PID also used by the recording keeps its parser.
        if (mCurrentVideoPid != -1 && mCurrentVideoPid != mRecordingVideoPid) {
            ChannelController.getInstance().removeParser(mCurrentVideoPid);
        }
        mCurrentVideoPid = -1;
    }

    //AudioDecoder.AudioDecoderListener
    @Override
    public void onAudioStarted() {
        if (mAudioListener != null) {
            mAudioListener.onAudioStarted();
        }
    }

    //AudioDecoder.AudioDecoderListener
    @Override
    public void onAudioPtsUs(final long ptsUs) {
        // Passes the latest audio presentation time to the video decoder; nothing happens when no
        // video decoder exists.
        if (mVideoDecoder != null) {
            mVideoDecoder.setLastAudioPtsUs(ptsUs);
        }
    }

    void setAudioStatusListener(AudioStatusListener audioListener) {
        mAudioListener = audioListener;
    }

    /**
     * Atomic check-and-stop; returns true only if this call stopped a running decode, always
     * abandoning audio focus.
     */
    boolean stopIfDecoding() {
        synchronized (mDecodingLock) {
            if (mDecoding) {
                stopDecoding(true);
                return true;
            }
            return false;
        }
    }

    /**
     * Does nothing unless decoding. Rendering is stopped and audio muted on the calling thread
     * first, then both decoders are released on a separate thread. The flags are cleared only
     * after new decoders replace the old ones.
     */
    void stopDecoding(final boolean abandonFocus) {
        synchronized (mDecodingLock) {
            Logger.i(TAG, "Stop Decoding");

            if (isDecoding()) {
                stopFreezeTimer();

                if (mCaptionController != null) {
                    mCaptionController.clearCaptionQueue();
                }

                if (mVideoDecoder != null) {
                    Logger.d(TAG, "Stopping video rendering");
                    mVideoDecoder.stopRendering();
                }
                if (mAudioDecoder != null) {
                    mAudioDecoder.getAudioOutputController().mute();
                }

                CountDownLatch releaseDone = new CountDownLatch(1);
                Thread thread = new Thread(new StopDecodersTask(mVideoDecoder, mAudioDecoder, abandonFocus, releaseDone), "StopDecodersTask");
                thread.start();

                // If release does not finish within 1000 ms, the method goes on anyway.
                // createDecoders then drops the references, so the stuck instances are left to
                // their thread.
                if (!VideoUtils.awaitUninterruptibly(releaseDone, MEDIA_CODEC_RELEASE_TIMEOUT_MS)) {
                    Logger.e(TAG, "Possible hang in StopDecodersTask!");
                }

                createDecoders();

                mDecoding = false;
                mVideoDecoding = false;
            }
        }
    }

    /**
     * The freeze count resets only when a different Service object is played. Because set* throw
     * while decoding, the caller must stop decoding first.
     */
    void playService(Service service, int audioIndex) {
        Logger.i(TAG, "Playing service: ID=" + service.getServiceID() + ", name=" + service.getServiceName());
        if (service != mCurrentService) {
            mCurrentService = service;
            mFreezeCount = 0;
        }

        // Decoders are created before the streams are set so the parsers' first data already finds
        // decoders to queue into.
        createDecoders();

        StreamData audio = service.getAudio(audioIndex);
        StreamData video = service.getPrimaryVideo();
        StreamData caption = service.getPrimaryCaption();

        setAudio(audio);
        setVideo(video);
        setCaption(caption);

        // Re-binding moves an active recording onto the new service's PIDs.
        if (mRecordingListener != null) {
            setRecordingListener(mRecordingListener);
        }
    }

    Service getCurrentService() {
        return mCurrentService;
    }

    /**
     * Drops parsers for old recording PIDs that playback no longer needs, then points recording at
     * the current PIDs. Those already have parsers, so no new parser is added.
     */
    void setRecordingListener(final RecordingListener recordingListener) {
        if (mRecordingAudioPid != -1 && mRecordingAudioPid != mCurrentAudioPid) {
            ChannelController.getInstance().removeParser(mRecordingAudioPid);
        }
        if (mRecordingVideoPid != -1 && mRecordingVideoPid != mCurrentVideoPid) {
            ChannelController.getInstance().removeParser(mRecordingVideoPid);
        }
        mRecordingListener = recordingListener;
        // A fresh calculator restarts the recording's timestamps independently of live playback.
        mRecordingPTSShiftCalculator = new PTSShiftCalculator();
        mRecordingVideoPid = mCurrentVideoPid;
        mRecordingAudioPid = mCurrentAudioPid;

        // Codec data received earlier is pushed at once, since parsers may not send it again for
        // this PID.
        if ((mSPS != null) && (mPPS != null)) {
            mRecordingListener.configureVideo(mSPS, mPPS);
        }
        if (mAudioConfig != null) {
            mRecordingListener.configureAudio(mAudioConfig, mIsADTS);
        }
    }

    /**
     * Returns false and changes nothing when another listener is passed. Parsers shared with
     * current playback are kept.
     */
    boolean removeRecordingListener(final RecordingListener listener) {
        if (mRecordingListener == listener) {
            mRecordingListener = null;
            if (mCurrentAudioPid != mRecordingAudioPid) {
                ChannelController.getInstance().removeParser(mRecordingAudioPid);
            }
            if (mCurrentVideoPid != mRecordingVideoPid) {
                ChannelController.getInstance().removeParser(mRecordingVideoPid);
            }

            mRecordingVideoPid = -1;
            mRecordingAudioPid = -1;
            return true;
        }
        return false;
    }

    /**
     * Cached SPS/PPS and audio config are replayed immediately, so a listener attached mid-stream
     * can start without waiting for new config.
     */
    synchronized void setExternalListener(ExternalMediaListener listener) {
        mExternalListener = listener;
        if (mExternalListener != null) {
            if ((mSPS != null) && (mPPS != null)) {
                mExternalListener.setVideoConfiguration(mSPS, mPPS);
            }
            if (mAudioConfig != null) {
                mExternalListener.setAudioConfiguration(mAudioConfig);
            }
        }
    }

    void setCaptionListener(CaptionListener captionListener) {
        mCaptionListener = captionListener;
    }

    //OnFrameRenderedListener
    @Override
    public void onFrameRendered(MediaCodec codec, long presentationTimeUs, long nanoTime) {

        // Wall-clock time is used because the freeze check compares against
        // System.currentTimeMillis.
        mLastRender = System.currentTimeMillis();

        if (mAutoSwitchDetector != null) {
            mAutoSwitchDetector.frameRendered();
        }
        if (mCaptionController != null) {
            mCaptionController.updateVideoPTS(presentationTimeUs);
        }

        final OnVideoStatusListener videoStatusListener = getVideoStatusListener();

        // Sends onVideoStarted once per reset of mSentVideoStarted, and only after the decoder
        // reports an output format with width and height. The freeze timer starts with it.
        if (!mSentVideoStarted && videoStatusListener != null && mVideoDecoder != null && mVideoDecoding) {
            MediaFormat mediaFormat = mVideoDecoder.getMediaFormat();
            if (mediaFormat != null) {
                Logger.i(TAG, "Video started");
                videoStatusListener.onVideoStarted(mediaFormat.getInteger(MediaFormat.KEY_WIDTH),
                        mediaFormat.getInteger(MediaFormat.KEY_HEIGHT));
                mSentVideoStarted = true;
                startFreezeTimer();
            }
        }
    }

    /**
     * A null listener is ignored; removeOnVideoStatusListener is the way to clear it.
     */
    void setOnVideoStatusListener(OnVideoStatusListener videoStatusListener) {
        synchronized (mVideoStatusLock) {
            if (videoStatusListener != null) {
                mOnVideoStatusListener = videoStatusListener;
                mSentVideoStarted = false; //Let's force the callback
            }

        }
    }

    /**
     * Only clears when the given listener is the registered one, so a stale caller cannot remove a
     * newer listener.
     */
    void removeOnVideoStatusListener(OnVideoStatusListener videoStatusListener) {
        synchronized (mVideoStatusLock) {
            if (videoStatusListener == mOnVideoStatusListener) {
                mOnVideoStatusListener = null;
            }
        }
    }

    private OnVideoStatusListener getVideoStatusListener() {
        synchronized (mVideoStatusLock) {
            return mOnVideoStatusListener;
        }
    }

    /**
     * Replaces any running check with one that runs every 1000 ms, starting 1000 ms from now. The
     * service is captured so onVideoFrozen can ignore a check left over from an earlier service.
     */
    private void startFreezeTimer() {
        stopFreezeTimer();
        final Service currentService = mCurrentService;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                long currentMs = System.currentTimeMillis();

                // mLastRender > 0 skips the check until a frame has rendered. Example: 1500 ms
                // since the last frame is above 1000 but not above 2000, so a non-retry freeze;
                // 2500 ms is a retry, and the timer stops.
                if (mScheduledFuture != null && mLastRender > 0) {
                    long timeDifference = currentMs - mLastRender;
                    if (timeDifference > FREEZE_TIMEOUT_RETRY) {
                        onVideoFrozen(true, currentService);
                        stopFreezeTimer();
                    } else if (timeDifference > FREEZE_TIMEOUT) {
                        onVideoFrozen(false, currentService);
                    }
                }
            }
        };

        mScheduledFuture = mScheduler.scheduleAtFixedRate(task, FREEZE_TIMEOUT, FREEZE_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    private void stopFreezeTimer() {
        if (mScheduledFuture != null) {
            // Cancels with interruption; when called from inside the running check, it ends that
            // check's schedule.
            mScheduledFuture.cancel(true);
            mScheduledFuture = null;
        }
    }

    /**
     * Ignored when not decoding or when the service changed since the timer started.
     */
    private void onVideoFrozen(boolean isRetry, Service service) {
        if (!isDecoding() || service != mCurrentService) {
            return;
        }
        Logger.i(TAG, "Video frozen, retry=" + isRetry);

        OnVideoStatusListener videoStatusListener = getVideoStatusListener();
        if (videoStatusListener != null) {
            videoStatusListener.onVideoFrozen();
        }
        // Clearing the flag lets the next rendered frame report video started again and re-arm the
        // timer.
        mSentVideoStarted = false;

        if (isRetry) {
            // On a retry, the auto-switch detector is told of the freeze first; decoding is
            // restarted on the same surface only if it did not switch the channel.
            boolean didAutoSwitch = (mAutoSwitchDetector != null) && mAutoSwitchDetector.addFreeze();

            mFreezeCount++;

            if (!didAutoSwitch) {
                stopDecoding(true);
                startDecoding(mSurfaceView);
            }
        }
    }

    /**
     * Requires both an audio and a video PID; captions do not count.
     */
    public boolean isStreaming() {
        return ((mCurrentAudioPid != -1) && (mCurrentVideoPid != -1));
    }

    boolean isDecoding() {
        synchronized (mDecodingLock) {
            return mDecoding;
        }
    }

    boolean muteAudio() {
        return ((mAudioDecoder != null) && mAudioDecoder.getAudioOutputController().mute());
    }

    boolean unmuteAudio() {
        return ((mAudioDecoder != null) && mAudioDecoder.getAudioOutputController().unmute());
    }

    boolean duckAudio() {
        return ((mAudioDecoder != null) && mAudioDecoder.getAudioOutputController().duck());
    }

    /**
     * Returns -1 until video has been reported started, and again after a freeze clears that flag.
     */
    int getFreezeCount() {
        return mSentVideoStarted ? mFreezeCount : -1;
    }

    /**
     * While blocked, the data paths drop incoming audio, video and captions, so clearing the
     * queues here leaves nothing buffered from before the block.
     */
    void blockStreams() {
        Logger.d(TAG, "blockStreams");
        mIsBlockedContent = true;
        if (mAudioDecoder != null) {
            mAudioDecoder.clearAudioQueue();
        }
        if (mVideoDecoder != null) {
            mVideoDecoder.clearVideoQueue();
        }
        if (mCaptionController != null) {
            mCaptionController.clearCaptionQueue();
        }
        stopAutoSwitchDetector();
    }

    /**
     * Only a missing detector is recreated; an existing one is left running.
     */
    void unblockStreams() {
        Logger.d(TAG, "unblockStreams");
        mIsBlockedContent = false;
        if (mAutoSwitchDetector == null) {
            startAutoSwitchDetector();
        }
    }

    boolean areStreamsBlocked() {
        return mIsBlockedContent;
    }

    /**
     * Releases only the video decoder, on a separate thread with the same 1000 ms limit, while
     * audio keeps playing. The auto-switch detector stops whenever decoding is active, even if the
     * surface does not match.
     */
    void pauseVideoDecoding(SurfaceView surfaceView) {
        synchronized (mDecodingLock) {
            if (mDecoding) {
                stopAutoSwitchDetector();
                if ((mVideoDecoding) && (mSurfaceView == surfaceView)) {
                    Logger.i(TAG, "Pausing video decoding");

                    mVideoDecoding = false;
                    stopFreezeTimer();
                    if (mVideoDecoder != null) {
                        CountDownLatch releaseDone = new CountDownLatch(1);
                        Thread thread = new Thread(new StopVideoDecoderTask(mVideoDecoder, releaseDone), "StopVideoDecoderTask");
                        thread.start();
                        if (!VideoUtils.awaitUninterruptibly(releaseDone, MEDIA_CODEC_RELEASE_TIMEOUT_MS)) {
                            Logger.e(TAG, "Possible hang in StopVideoDecoderTask!");
                        }
                    }
                    // The replacement decoder is unconfigured, so after resume addVideoData
                    // attaches the surface and initializes it again from the cached SPS/PPS.
                    mVideoDecoder = new VideoDecoder(mIsFullSeg);
                    mVideoDecoder.setOnFrameRenderedListener(this);
                    mSurfaceView = null;
                    mSurfaceSet = false;
                }
            }
        }
    }

    /**
     * A no-op when video already runs on the same surface. For a different surface, the current
     * one is paused first; pause matches mSurfaceView, so it releases the old decoder.
     */
    void resumeVideoDecoding(SurfaceView surfaceView) {
        synchronized (mDecodingLock) {
            startAutoSwitchDetector();
            if (!((mVideoDecoding) && (surfaceView == mSurfaceView))) {
                Logger.i(TAG, "Resuming video decoding");

                if (surfaceView != mSurfaceView) {
                    pauseVideoDecoding(mSurfaceView);
                }
                mSurfaceSet = false;
                mSurfaceView = surfaceView;
                // Clearing the flag makes the first frame on the new surface send onVideoStarted
                // again.
                mSentVideoStarted = false;
                mVideoDecoding = true;
            }
        }
    }

    boolean isVideoPaused() {
        synchronized (mDecodingLock) {
            return !mVideoDecoding;
        }
    }

    /**
     * Runs only for the full-seg controller with the auto-switch preference on, and only when
     * one-seg is also streaming. A detector that is still running is kept.
     */
    void startAutoSwitchDetector() {
        if ((!mIsFullSeg) || (!DTVPreference.getAutoSwitch(mContext))) {
            return;
        }
        if (mAutoSwitchDetector == null || !mAutoSwitchDetector.isRunning()) {
            if (ChannelController.getInstance().isOneSegStreaming()) {
                mAutoSwitchDetector = new AutoSwitchDetector(mContext, new AutoSwitchListener() {
                    @Override
                    public void autoSwitch() {
                        // Switches to one-seg only while video is shown and one-seg still streams;
                        // otherwise the detector is simply stopped.
                        if (mVideoDecoding) {
                            if (ChannelController.getInstance().isOneSegStreaming() && mAutoSwitchDetector != null) {
                                Logger.i(TAG, "Auto Switching to One-seg service");
                                stopAutoSwitchDetector();
                                ChannelController.getInstance().switchChannel(true);
                            }
                        } else {
                            stopAutoSwitchDetector();
                        }
                    }
                });
            }
        }
    }

    void stopAutoSwitchDetector() {
        if (mAutoSwitchDetector != null) {
            mAutoSwitchDetector.finish();
            mAutoSwitchDetector = null;
        }
    }

    /**
     * Needs SPS, PPS and a key frame within 12 s. Example: a key frame 11 s ago gives true, 12 s
     * ago gives false. With none yet the field is 0, so the gap is the whole uptime.
     */
    boolean isVideoPlayable() {
        return ((mSPS != null) && (mPPS != null) && (SystemClock.elapsedRealtime() - mLastKeyFrameReceived < KEY_FRAME_MAXIMUM_INTERVAL));
    }

    int getCurrentAudioTag() {
        return mCurrentAudioTag;
    }

    // Releases the decoders on a separate thread so the caller can give up waiting after a timeout
    // if the release hangs.
    private class StopDecodersTask implements Runnable {
        /**
         * Own references to the decoders passed in, so the outer class can swap its fields while
         * these are released.
         */
        private VideoDecoder mVideoDecoder;
        private AudioDecoder mAudioDecoder;
        private CountDownLatch mReleaseDone;
        private boolean mAbandonAudioFocus;

        StopDecodersTask(VideoDecoder videoDecoder, AudioDecoder audioDecoder, boolean abandonFocus, CountDownLatch releaseDone) {
            mVideoDecoder = videoDecoder;
            mAudioDecoder = audioDecoder;
            mReleaseDone = releaseDone;
            mAbandonAudioFocus = abandonFocus;
        }

        /**
         * Audio is finished before video, and the latch is counted down only after both calls
         * return, so the waiting caller knows whether release completed in time.
         */
        @Override
        public void run() {
            Logger.d(TAG, "Stopping decoders");
            Logger.d(TAG, "Stopping AudioDecoder");
            if (mAudioDecoder != null) {
                mAudioDecoder.finishDecoder(mAbandonAudioFocus);
            }

            Logger.d(TAG, "Stopping VideoDecoder");
            if (mVideoDecoder != null) {
                mVideoDecoder.finishDecoder();
            }
            mVideoDecoder = null;
            mAudioDecoder = null;
            mReleaseDone.countDown();
        }
    }

    /**
     * Video-only counterpart of StopDecodersTask, used by pauseVideoDecoding so audio keeps
     * running.
     */
    private class StopVideoDecoderTask implements Runnable {
        private VideoDecoder mVideoDecoder;
        private CountDownLatch mReleaseDone;

        StopVideoDecoderTask(VideoDecoder videoDecoder, CountDownLatch releaseDone) {
            mVideoDecoder = videoDecoder;
            mReleaseDone = releaseDone;
        }

        @Override
        public void run() {
            Logger.d(TAG, "Stopping VideoDecoder");

            if (mVideoDecoder != null) {
                mVideoDecoder.finishDecoder();
            }
            mVideoDecoder = null;

            // Counted down after finishDecoder returns, so a hang there shows up as the caller's
            // timeout.
            mReleaseDone.countDown();
        }
    }

    /**
     * Notified through onAudioStarted when the current audio decoder reports that playback has
     * started.
     */
    interface AudioStatusListener {
        void onAudioStarted();
    }
}
