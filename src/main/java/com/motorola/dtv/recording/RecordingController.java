/*
 * Records a live channel to MP4 files. The channel pushes codec setup and timestamped audio and
 * video units through the RecordingListener callbacks, which put them on two queues. A background
 * thread is created by startRecording and started by the first key frame that arrives once both
 * codecs are configured; it picks a storage location, opens a MediaMuxer and writes each video
 * packet after the audio that precedes it. Pausing subtracts the paused gap from later timestamps,
 * and every 1000 video frames the thread checks free space and file size, replacing itself with a
 * new thread for a numbered continuation file when the size limit is passed. Results go to a
 * RecordingStatusListener, and finishRecording detaches from the channel and informs the
 * RecordingStopListener.
 */
package com.motorola.dtv.recording;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import com.motorola.dtv.activity.player.customsettings.model.base.StorageSettings;
import com.motorola.dtv.decoder.audio.AudioConfig;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.storage.StorageController;
import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.Logger;
import com.motorola.dtv.util.VideoInfo;
import com.motorola.dtv.util.VideoUtils;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class RecordingController implements RecordingListener {

    private static final String LOG_TAG = RecordingController.class.getSimpleName();

    /**
     * Checked only at the periodic space check, so a file can exceed this by up to
     * SPACE_CHECK_FRAME_INTERVAL frames before it is split.
     */
    private static final long MAXIMUM_FILE_SIZE = 3960000000L; // 3.96GB
    // Max number of frames to receive before checking for an available space on storage.
    // This will check for an available space for recording on every 1000 frames received.
    private static final int SPACE_CHECK_FRAME_INTERVAL = 1000;
    /**
     * When the video queue already holds 350 packets, addVideoData reports an error and tears the
     * recording down instead of queueing more.
     */
    private static final int VIDEO_QUEUE_SIZE_LIMIT = 14 * 25; // maximum number of queued video packets

    /**
     * Both queues are unbounded and are filled on the caller's thread and drained by
     * RecordingThread; only the video queue has a size cap, applied by hand in addVideoData.
     */
    private LinkedBlockingQueue<RecordingPacket> mVideoQueue = new LinkedBlockingQueue<>();
    private LinkedBlockingQueue<RecordingPacket> mAudioQueue = new LinkedBlockingQueue<>();

    private Thread mRecordingThread;
    /**
     * Set from the first written key frame and only while it is 0, and never cleared here, so
     * progress in a split continuation file still counts from the start of the first file.
     */
    private long mFirstVideoPts = 0;
    /**
     * Suffix for split files; 0 gives no suffix, and each split adds one.
     */
    private int mFileIncrement = 0;
    private String mServiceName;
    private AudioConfig mAudioConfig;
    private boolean mIsADTS;
    private byte[] mSPS;
    private byte[] mPPS;
    /**
     * Created on the first file name request and then reused, so all split files share one
     * timestamp and differ only by the increment.
     */
    private Date mRecordingDate = null;
    private RecordingStatusListener mListener;
    private RecordingStopListener mStopListener;
    private BroadcastReceiver mSdcardUnmountReceiver;
    private Context mContext;

    private boolean mIsPaused = false;
    /**
     * Set by resumeRecording and cleared by the first video packet accepted after it; audio is
     * dropped in between so no audio gets a timestamp shifted by an outdated pause delta.
     */
    private boolean mIsResuming = false;
    /**
     * Cleared on pause, so after a resume recording continues only from a key frame.
     */
    private boolean mReceivedKeyFrame = false;
    /**
     * Sum of all paused time in microseconds, subtracted from every incoming timestamp.
     */
    private long mPausePtsDelta = 0;
    /**
     * First video timestamp seen while paused; 0 means none seen yet.
     */
    private long mPausedPts = 0;

    @Override
    protected void finalize() throws Throwable {
        // Interrupting makes the thread's blocking take() throw, which ends its write loop.
        if (mRecordingThread != null && mRecordingThread.isAlive()) {
            mRecordingThread.interrupt();
        }
        super.finalize();
    }

    /**
     * Fields are assigned before the running-thread check, and the thread is only created here;
     * addVideoData starts it.
     */
    public void startRecording(Context context, String serviceName,
                               RecordingStatusListener listener, RecordingStopListener stopListener,
                               boolean resume) {
        Logger.d(LOG_TAG, "Start recording");
        mServiceName = serviceName;
        mListener = listener;
        mStopListener = stopListener;
        mContext = context;
        mIsPaused = false;
        mIsResuming = false;
        mReceivedKeyFrame = false;
        mPausePtsDelta = 0;
        mPausedPts = 0;

        if (mRecordingThread != null) {
            throw new IllegalStateException("Tried to start a recording while there is another " +
                    "recording running");
        }
        ChannelController.getInstance().setRecordingListener(this, resume);
        mRecordingThread = new RecordingThread();
        mRecordingThread.setName("RecordingThread");
    }

    /**
     * A running thread is interrupted and then finalizes its file and calls finishRecording
     * itself; a thread that was never started has no file, so cleanup is done directly here.
     * Clearing the field lets startRecording run again.
     */
    public void stopRecording() {
        Logger.d(LOG_TAG, "Stop recording");
        if (mRecordingThread != null && mRecordingThread.isAlive()) {
            mRecordingThread.interrupt();
        } else if (mRecordingThread != null
                && mRecordingThread.getState() == Thread.State.NEW) {
            finishRecording();
        }
        mRecordingThread = null;
    }

    public void pauseRecording() {
        Logger.d(LOG_TAG, "Pause recording");
        if (!mIsPaused) {
            mIsPaused = true;
            // Forces addVideoData to wait for a new key frame after resuming.
            mReceivedKeyFrame = false;
        }
    }

    public void resumeRecording() {
        Logger.d(LOG_TAG, "Resume recording");
        if (mIsPaused) {
            // The pause delta is not computed here but by the first video packet accepted
            // afterwards.
            mIsResuming = true;
            mIsPaused = false;
        }
    }

    public boolean isPaused() {
        // Reports false when no recording exists, even if the pause flag is still set.
        return mIsPaused && mRecordingThread != null;
    }

    public boolean setRecordingStatusListener(RecordingStatusListener listener) {
        boolean success = true;
        // The current listener may refuse detachment; then it stays in place and false is
        // returned. Setting the same listener again, or any listener when none is set, is always
        // accepted.
        if (mListener != null && mListener != listener) {
            success = mListener.onListenerDetached();
        }
        if (success) {
            Logger.d(LOG_TAG, "Changing recording status listener to " + (
                    listener != null ? listener.getClass().getSimpleName() : "null"));
            mListener = listener;
        }
        return success;
    }

    @Override
    public void addAudioData(byte[] audioData, long presentationTimeUs) {
        // Audio is accepted even before the first key frame; the writer later drops audio older
        // than the first written video.
        if (mIsPaused || mIsResuming) {
            return;
        }
        RecordingPacket audioPacket = new RecordingPacket();
        audioPacket.type = PacketType.AUDIO;
        audioPacket.data = audioData;
        audioPacket.bufferInfo = new MediaCodec.BufferInfo();
        audioPacket.bufferInfo.flags = 0;
        audioPacket.bufferInfo.offset = 0;
        // Example: after a 5 s pause the delta is 5,000,000, so audio with PTS 20,000,000 is
        // queued as 15,000,000.
        audioPacket.bufferInfo.presentationTimeUs = presentationTimeUs - mPausePtsDelta;
        audioPacket.bufferInfo.size = audioData.length;
        try {
            // The unbounded queue does not block on put; an interruption drops just this packet.
            mAudioQueue.put(audioPacket);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    @Override
    public void addVideoData(byte[] videoData, int offset, int size, long presentationTimeUs,
                             boolean isKeyFrame) {
        // While paused only the first timestamp is kept, marking where the paused gap begins.
        if (mIsPaused) {
            // Record the first pts we receive when we are paused
            if (mPausedPts == 0) {
                Logger.d(LOG_TAG, "Recording is paused");
                mPausedPts = presentationTimeUs;
            }
            return;
        }
        // We must receive the first key frame to start the recording
        if (!mReceivedKeyFrame && !isKeyFrame) {
            return;
        }
        // Every later frame passes the key frame gate until pauseRecording clears it.
        mReceivedKeyFrame = true;
        // Starts the writer only once both configurations exist; the same check starts the
        // replacement thread created by a file split.
        if (mRecordingThread != null &&
                !mRecordingThread.isAlive() &&
                isVideoConfigured() &&
                isAudioConfigured()) {
            mRecordingThread.start();
        }
        if (mVideoQueue.size() < VIDEO_QUEUE_SIZE_LIMIT) {
            // We're back from a pause, recalculate pause delta from paused pts.
            if (mIsResuming) {
                Logger.d(LOG_TAG, "Recording is resumed");
                if (mPausedPts > 0) {
                    // Example: paused at video PTS 10,000,000, first key frame after resume at
                    // 16,000,000 adds 6,000,000, so this packet is queued as 10,000,000 and the
                    // file continues without a gap.
                    mPausePtsDelta += presentationTimeUs - mPausedPts;
                }
                mPausedPts = 0;
                mIsResuming = false;
            }
            RecordingPacket videoPacket = new RecordingPacket();
            videoPacket.type = PacketType.VIDEO;
            videoPacket.data = videoData;
            videoPacket.bufferInfo = new MediaCodec.BufferInfo();
            // Flags are exactly BUFFER_FLAG_KEY_FRAME or 0, which the writer's equality test on
            // flags depends on.
            videoPacket.bufferInfo.flags = isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            videoPacket.bufferInfo.offset = offset;
            videoPacket.bufferInfo.presentationTimeUs = presentationTimeUs - mPausePtsDelta;
            videoPacket.bufferInfo.size = size;
            try {
                // The packet keeps the caller's array with its offset and size; no copy is made
                // here.
                mVideoQueue.put(videoPacket);
            } catch (InterruptedException e) {
                // ignore
            }
        } else {
            // A full queue means the writer has fallen behind; error and teardown happen only when
            // a status listener is set, otherwise this packet is just dropped.
            if (mListener != null) {
                mListener.onRecordingError();
                finishRecording();
            }
        }
    }

    @Override
    public void configureAudio(AudioConfig config, boolean isADTS) {
        Logger.d(LOG_TAG, "Received audio configuration");
        mAudioConfig = config;
        mIsADTS = isADTS;
    }

    @Override
    public void configureVideo(byte[] sps, byte[] pps) {
        Logger.d(LOG_TAG, "Received video configuration");
        // Clones are kept so later changes to the caller's arrays cannot alter the muxer format
        // built from them.
        mSPS = sps.clone();
        mPPS = pps.clone();
    }

    @Override
    public boolean isAudioConfigured() {
        // Together with isVideoConfigured this gates the writer thread start in addVideoData.
        return mAudioConfig != null;
    }

    @Override
    public boolean isVideoConfigured() {
        return mSPS != null && mPPS != null;
    }

    private void registerStorageMediaListener(final Uri fileUri) {
        // Registers at most once; later calls, such as from a split continuation thread, keep the
        // existing receiver.
        if (mSdcardUnmountReceiver == null) {
            mSdcardUnmountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Logger.i(LOG_TAG, "StorageMediaListener Receive " + action);
                    if (action != null
                            && (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                            || action.equals(Intent.ACTION_MEDIA_REMOVED)
                            || action.equals(Intent.ACTION_MEDIA_EJECT))) {
                        // Only events for the volume holding the recording file stop the
                        // recording.
                        if (intent.getData() != null && fileUri.getPath() != null) {
                            String path = intent.getData().toString();
                            if (StorageController.getInstance().isSameVolume(mContext, fileUri, path)) {
                                Logger.e(LOG_TAG, "Media has been removed/unmounted/eject");
                                ((RecordingThread) mRecordingThread).setErrorWritingFlag();
                                stopRecording();
                                // The exiting thread also calls finishRecording; the second
                                // unregister finds the receiver already null and skips.
                                finishRecording();
                            }
                        }
                    }
                }
            };
            IntentFilter filterSdcard = new IntentFilter();
            filterSdcard.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filterSdcard.addAction(Intent.ACTION_MEDIA_REMOVED);
            filterSdcard.addAction(Intent.ACTION_MEDIA_EJECT);
            // Media mount broadcasts carry the mount point as a file URI, so without this scheme
            // the filter would match none of them.
            filterSdcard.addDataScheme("file");
            mContext.registerReceiver(mSdcardUnmountReceiver, filterSdcard);
        }
    }

    /**
     * Synchronized and null-guarded because the receiver and the writer thread can both reach it
     * through finishRecording.
     */
    private synchronized void unregisterStorageMediaListener() {
        if (mSdcardUnmountReceiver != null) {
            mContext.unregisterReceiver(mSdcardUnmountReceiver);
            mSdcardUnmountReceiver = null;
        }
    }

    /**
     * Returns the duration in seconds of the current recording, or -1 if there is none.
     */
    public long getRecordingProgress() {
        // A split continuation thread starts again at -1 until it writes its first video sample.
        if (mRecordingThread != null && mRecordingThread instanceof RecordingThread) {
            return ((RecordingThread) mRecordingThread).getLastNotifiedSeconds();
        }
        return -1L;
    }

    /**
     * Example: service "News 24h!" becomes "News-24h", giving "News-24h-<yy-MM-dd-HH-mm-ss>-2.mp4"
     * for the second split; slashes survive the character filter.
     */
    private String getRecordingFileName() {
        if (mRecordingDate == null) {
            mRecordingDate = new Date(System.currentTimeMillis());
        }
        String dateString = new SimpleDateFormat("yy-MM-dd-HH-mm-ss",
                Locale.US).format(mRecordingDate);
        String increment = mFileIncrement > 0 ? "-" + mFileIncrement : "";
        String programName = mServiceName.replace(" ", "-").replaceAll("[^a-zA-Z0-9/-]", "");
        return programName + "-" + dateString + increment + ".mp4";
    }

    private Uri getRecordingBaseUri() {
        int storeLocation;
        StorageController storageHelper = StorageController.getInstance();
        // Without a mounted SD card the stored preference is ignored and phone storage is used.
        if (storageHelper.isSDCardMounted(mContext)) {
            storeLocation = DTVPreference.getStoreLocation(mContext);
        } else {
            storeLocation = StorageSettings.PHONE;
        }

        if (storeLocation == StorageSettings.EXTERNAL_MEMORY
                && storageHelper.canRecordOnExternalStorage(mContext)) {
            return storageHelper.getExternalRecordingUri();
        } else if (storeLocation == StorageSettings.PHONE
                && storageHelper.canRecordOnInternalStorage(mContext)) {
            return storageHelper.getInternalRecordingUri();
        }
        // Null when the chosen location cannot be recorded on; there is no fallback to the other
        // location, and the writer reports this as out of space.
        return null;
    }

    private void finishRecording() {
        // Detaching first stops new packets, then the queues are emptied; mRecordingThread is not
        // touched here.
        ChannelController.getInstance().removeRecordingListener(this);
        unregisterStorageMediaListener();
        mVideoQueue.clear();
        mAudioQueue.clear();
        if (mStopListener != null) {
            mStopListener.onRecordingStopped(this);
        }
    }

    private static void closeFiles(List<Closeable> files) {
        // Close errors are ignored so every file still gets its close attempt.
        for (Closeable file : files) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    private enum PacketType {
        AUDIO, VIDEO
    }

    // This class wraps packet data just for convenience
    private static class RecordingPacket {
        PacketType type;
        byte[] data;
        MediaCodec.BufferInfo bufferInfo;
    }

    /**
     * Each instance writes exactly one file; a split assigns a fresh instance that addVideoData
     * later starts.
     */
    private class RecordingThread extends Thread {
        /**
         * Starts at -1 so that second 0 is also reported.
         */
        long mLastNotifiedSeconds = -1;
        /**
         * Decides between onRecordingError and onRecordingFinished at the end; may also be set
         * from the storage receiver through setErrorWritingFlag.
         */
        boolean errorWriting;

        @Override
        public void run() {
            super.run();
            Logger.d(LOG_TAG, "Recording thread started");

            // Storage paths are refreshed before the base location is chosen.
            StorageController.getInstance().checkForAvailableStoragePaths(mContext);
            Uri recordBaseUri = getRecordingBaseUri();
            if (recordBaseUri == null || !StorageController.getInstance()
                    .hasSpaceAvailable(mContext, recordBaseUri)) {
                Logger.e(LOG_TAG, "No space available to record");
                if (mListener != null) {
                    mListener.onOutOfSpaceError();
                }
                finishRecording();
                return;
            }

            String recordingFileName = getRecordingFileName();
            Uri recordUri = RecordingHelper.getRecordingUri(mContext, recordBaseUri,
                    recordingFileName);
            if (recordUri == null) {
                Logger.e(LOG_TAG, "Invalid recording file!");
                if (mListener != null) {
                    mListener.onRecordingStorageError();
                }
                finishRecording();
                return;
            }
            // Registered only once a file URI exists, so early failures above leave nothing to
            // unregister.
            registerStorageMediaListener(recordUri);

            Logger.i(LOG_TAG, "Recording file: " + recordUri.getPath());

            MediaMuxer mediaMuxer;
            // Collects whatever getMuxer opens so that each exit path can close it.
            List<Closeable> muxerFiles = new ArrayList<>();
            try {
                mediaMuxer = RecordingHelper.getMuxer(mContext, recordUri, 0, muxerFiles);
            } catch (IOException | IllegalArgumentException e) {
                Logger.e(LOG_TAG, "Error creating MediaMuxer: " + e.getMessage());
                closeFiles(muxerFiles);
                if (mListener != null) {
                    mListener.onRecordingStorageError();
                }
                finishRecording();
                return;
            }

            // Safe to read mAudioConfig here because addVideoData only starts this thread once
            // audio is configured.
            MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                    mAudioConfig.getSamplingFrequency(), mAudioConfig.getChannelsCount());
            audioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(mAudioConfig.getAudioConfig()));
            audioFormat.setInteger(MediaFormat.KEY_IS_ADTS, mIsADTS ? 1 : 0);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, mAudioConfig.getAudioType());
            VideoInfo videoInfo;
            try {
                // Frame size is parsed from the SPS; a parse failure falls back to 1920x1080
                // instead of aborting.
                videoInfo = VideoUtils.extractVideoInfo(mSPS);
            } catch (BitStreamException e) {
                Logger.e(LOG_TAG, "BitStreamError: setting video resolution to "
                        + "1920x1080 resolution");
                videoInfo = new VideoInfo();
                videoInfo.width = 1920;
                videoInfo.height = 1080;
            }

            MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    videoInfo.width, videoInfo.height);
            videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(mSPS));
            videoFormat.setByteBuffer("csd-1", ByteBuffer.wrap(mPPS));
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

            // Tracks must be added before start(); the returned indices select the track for each
            // writeSampleData call.
            int audioTrack = mediaMuxer.addTrack(audioFormat);
            int videoTrack = mediaMuxer.addTrack(videoFormat);

            try {
                mediaMuxer.start();
            } catch (IllegalStateException e) {
                Logger.e(LOG_TAG, "Error starting muxer: " + e.getMessage());
                mediaMuxer.release();
                closeFiles(muxerFiles);
                if (mListener != null) {
                    mListener.onRecordingError();
                }
                finishRecording();
                Logger.i(LOG_TAG, "Recoding thread stopped due to error");
                return;
            }
            // Cleared once the muxer is running, so a flag set before this point is discarded.
            errorWriting = false;

            if (mListener != null) {
                mListener.onRecordingStarted();
            }

            // lastVideoPTS of 0 means no video written yet, which keeps audio out of the file
            // until the first video sample.
            long lastVideoPTS = 0;
            long lastAudioPTS = 0;
            boolean outOfSpace = false;
            int spaceCheckCount = 0;
            boolean stopWriting = false;
            boolean splitFile = false;
            boolean videoTrackStarted = false;
            boolean audioTrackStarted = false;
            long bytesWritten = 0;
            RecordingPacket audioPacket = null;

            // One iteration per video packet: take it, maybe check space and size, write all held
            // audio up to its timestamp, then write the video.
            while (!stopWriting) {
                RecordingPacket videoPacket;
                try {
                    videoPacket = mVideoQueue.take();
                } catch (InterruptedException e) {
                    break;
                }
                // Wraps modulo 1000, so the check runs on the 1000th, 2000th and later packets.
                spaceCheckCount = (spaceCheckCount + 1) % SPACE_CHECK_FRAME_INTERVAL;
                if (spaceCheckCount == 0) {
                    try {
                        if (!StorageController.getInstance().hasSpaceAvailable(mContext,
                                recordBaseUri)) {
                            outOfSpace = true;
                            // The file is still stopped and finalized below, and
                            // onRecordingFinished(true) reports the full storage.
                            break;
                        }
                        // Example: 3,960,000,001 bytes at a check sets the flag; the current video
                        // packet is still written before the loop ends.
                        if (bytesWritten > MAXIMUM_FILE_SIZE) {
                            splitFile = true;
                        }
                    } catch (SecurityException e) {
                        Logger.e(LOG_TAG, "Storage permission removed while recording");
                        errorWriting = true;
                        stopWriting = true;
                    }
                }
                if (lastVideoPTS != 0) {
                    boolean audioReady = true;
                    // Write as many audio data as we can, until we reach a video packet.
                    while (audioReady && !stopWriting) {
                        if (audioPacket == null) {
                            try {
                                // Blocks until audio arrives, so video writing waits whenever
                                // audio stops.
                                audioPacket = mAudioQueue.take();
                            } catch (InterruptedException e) {
                                stopWriting = true;
                                break;
                            }
                        }
                        if (audioPacket.bufferInfo.presentationTimeUs > videoPacket.bufferInfo.presentationTimeUs) {
                            audioReady = false;
                        }
                        if (audioReady) {
                            boolean shouldWriteAudio = true;
                            // Until the audio track has started, drop audio packets older than
                            // the last written video packet.
                            if (!audioTrackStarted && audioPacket.bufferInfo.presentationTimeUs < lastVideoPTS) {
                                shouldWriteAudio = false;
                            }

                            // If an audio packet is not later than the previous one, move its
                            // timestamp 10 ms after the previous one.
                            if (lastAudioPTS > 0  && audioPacket.bufferInfo.presentationTimeUs <= lastAudioPTS) {
                                // Example: last audio at 2,000,000 and an incoming 1,990,000 is
                                // written as 2,010,000.
                                audioPacket.bufferInfo.presentationTimeUs =
                                        lastAudioPTS + 10000L;
                            }

                            if (shouldWriteAudio) {
                                lastAudioPTS = audioPacket.bufferInfo.presentationTimeUs;
                                bytesWritten += audioPacket.data.length;
                                try {
                                    mediaMuxer.writeSampleData(audioTrack,
                                            ByteBuffer.wrap(audioPacket.data), audioPacket.bufferInfo);
                                } catch (IllegalStateException e) {
                                    errorWriting = true;
                                    stopWriting = true;
                                } catch (IllegalArgumentException e) {
                                    Logger.e(LOG_TAG, "Error writing audio packet. Flags="
                                            + audioPacket.bufferInfo.flags + ", offset="
                                            + audioPacket.bufferInfo.offset + ", pts="
                                            + audioPacket.bufferInfo.presentationTimeUs + ", size="
                                            + audioPacket.bufferInfo.size);
                                }
                                audioTrackStarted = true;
                            }
                            audioPacket = null;
                        }
                    }
                }
                if (!stopWriting) {
                    if (!videoTrackStarted && videoPacket.bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                        // Kept once per controller, so split files share the first file's starting
                        // point for progress.
                        if (mFirstVideoPts == 0) {
                            mFirstVideoPts = videoPacket.bufferInfo.presentationTimeUs;
                        }
                        videoTrackStarted = true;
                    }
                    if (videoTrackStarted) {
                        if (videoPacket.bufferInfo.presentationTimeUs <= lastVideoPTS) {
                            // Example: last video at 4,000,000 and an incoming 3,990,000 is
                            // written as 4,015,000.
                            videoPacket.bufferInfo.presentationTimeUs = lastVideoPTS + 15000L;
                        }
                        lastVideoPTS = videoPacket.bufferInfo.presentationTimeUs;
                        bytesWritten += videoPacket.data.length;
                        // Runs before the write because it may replace the data array and reset
                        // offset and size.
                        fixAbnormalStartPrefix(videoPacket);
                        try {
                            mediaMuxer.writeSampleData(videoTrack,
                                    ByteBuffer.wrap(videoPacket.data), videoPacket.bufferInfo);
                        } catch (IllegalStateException e) {
                            errorWriting = true;
                            stopWriting = true;
                            // Returns to the loop test, which now fails, skipping progress and
                            // split handling.
                            continue;
                        } catch (IllegalArgumentException e) {
                            Logger.e(LOG_TAG, "Error writing video packet. Flags="
                                    + videoPacket.bufferInfo.flags + ", offset="
                                    + videoPacket.bufferInfo.offset + ", pts="
                                    + videoPacket.bufferInfo.presentationTimeUs + ", size="
                                    + videoPacket.bufferInfo.size);
                        }
                        notifyProgress(mFirstVideoPts, videoPacket.bufferInfo.presentationTimeUs);
                    }
                    if (splitFile) {
                        Logger.d(LOG_TAG, "Maximum file size reached. Splitting into more files.");
                        stopWriting = true;
                    }
                }
            }
            try {
                // stop() can throw when the muxer is in a bad state; release and closing run in
                // either case.
                mediaMuxer.stop();
            } catch (IllegalStateException e) {
                Logger.e(LOG_TAG, "Error stopping/releasing MediaMuxer");
            } finally {
                mediaMuxer.release();
                closeFiles(muxerFiles);
            }

            Logger.i(LOG_TAG, "Setting file as completed, name=[" + recordingFileName + "]");
            // A null result counts as a write error; otherwise the finished file is announced to
            // the storage controller.
            Uri finishedRecordingUri = RecordingHelper.setRecordingFinished(mContext,
                    recordUri, recordingFileName);
            if (finishedRecordingUri == null) {
                errorWriting = true;
                Logger.e(LOG_TAG, "Error setting temporary recording file as completed");
            } else {
                StorageController.getInstance().notifyNewFile(mContext, finishedRecordingUri);
            }

            if (splitFile) {
                mFileIncrement++;
                // The new thread is not started here; the next accepted video packet starts it,
                // and packets still queued go into the next file with no listener notified.
                mRecordingThread = new RecordingThread();
            } else {
                if (mListener != null) {
                    if (errorWriting) {
                        mListener.onRecordingError();
                    } else {
                        mListener.onRecordingFinished(outOfSpace);
                    }
                }
                // Temporary files are cleaned and the recording torn down only when no split
                // follows.
                StorageController.getInstance().cleanupTempFiles(mContext, recordBaseUri);
                finishRecording();
            }
            Logger.d(LOG_TAG, "Recording thread stopped");
        }

        /*
        Rewrites every three-byte start code prefix ("001") found in the video packet as a
        four-byte one ("0001") by inserting a leading zero byte.
         */
        private void fixAbnormalStartPrefix(RecordingPacket videoPacket) {
            // A first pass records where three-byte codes start and skips over four-byte codes so
            // their inner 00 00 01 is not counted; a second pass copies into an array larger by
            // that count, inserting a zero before each recorded code. Example: bytes 00 00 01 65
            // AA at offset 0 and size 5 become 00 00 00 01 65 AA with size 6.
            int readPos = videoPacket.bufferInfo.offset;
            List<Integer> startCodePositions = new ArrayList<Integer>();

            // Stops four bytes before the end so reads up to readPos + 3 stay inside the payload;
            // a code starting in the last four bytes is not examined.
            while (readPos < (videoPacket.bufferInfo.size + videoPacket.bufferInfo.offset) - 4) {
                if (videoPacket.data[readPos] == 0 && videoPacket.data[readPos + 1] == 0 &&
                        videoPacket.data[readPos + 2] == 0 && videoPacket.data[readPos + 3] == 1) {
                    // 4 byte start code, go ahead.
                    readPos += 4;
                } else if (videoPacket.data[readPos] == 0 && videoPacket.data[readPos + 1] == 0 &&
                        videoPacket.data[readPos + 2] == 1) {
                    // In this case, we need to resize the data array to fit one extra byte for that
                    // start code.
                    startCodePositions.add(readPos);
                    readPos += 3;
                } else {
                    readPos++;
                }
            }
            int totalPrefixes = startCodePositions.size();
            if (totalPrefixes > 0) {
                int readPosition, writePosition, nalLength;
                byte[] newData = new byte[videoPacket.bufferInfo.size + totalPrefixes];
                writePosition = 0;
                // If the video data doesn't start with a NAL unit prefix, we have to first copy
                // the data that comes before that one.
                if (startCodePositions.get(0) != videoPacket.bufferInfo.offset) {
                    int startPosition = videoPacket.bufferInfo.offset;
                    nalLength = (startCodePositions.get(0) - 1) - startPosition;
                    System.arraycopy(videoPacket.data, startPosition, newData, writePosition, nalLength + 1);
                    writePosition += nalLength + 1;
                }
                // For each start prefix we found, copy the bytes that belong to it to the new array
                // and write an extra leading zero on the new array, on the position of that start
                // prefix, to fix it.
                for (int i = 0; i < totalPrefixes; i++) {
                    readPosition = startCodePositions.get(i);
                    // Retrieve next start prefix to calculate the length that has to be copied.
                    int nextStartCodePosition = i < (totalPrefixes - 1) ? startCodePositions.get(i + 1) :
                            videoPacket.bufferInfo.offset + videoPacket.bufferInfo.size;
                    nalLength = (nextStartCodePosition - 1) - readPosition;
                    // The inserted zero turns 00 00 01 into 00 00 00 01.
                    newData[writePosition++] = 0;
                    System.arraycopy(videoPacket.data, readPosition, newData, writePosition, nalLength + 1);
                    writePosition += nalLength + 1;
                }
                videoPacket.data = newData;
                // The new array holds only the payload, so the offset becomes 0.
                videoPacket.bufferInfo.offset = 0;
                videoPacket.bufferInfo.size = newData.length;
            }
        }

        /**
         * Called from the storage receiver, not the writer thread.
         */
        void setErrorWritingFlag() {
            errorWriting = true;
        }

        private void notifyProgress(long firstVideoPTS, long lastVideoPTS) {
            if (mListener != null) {
                // Example: first PTS 1,000,000 and last 3,500,000 gives 2 whole seconds; a value
                // is reported only when it rises, so at most once per second.
                long currentSeconds = (lastVideoPTS - firstVideoPTS) / 1000000L;
                if (currentSeconds > mLastNotifiedSeconds) {
                    mLastNotifiedSeconds = currentSeconds;
                    mListener.onRecordingProgress(mLastNotifiedSeconds);
                }
            }
        }

        long getLastNotifiedSeconds() {
            // Read through getRecordingProgress from outside the writer thread.
            return mLastNotifiedSeconds;
        }
    }
}
