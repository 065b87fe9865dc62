package com.motorola.dtv.dtvexternal;

import android.media.MediaCodec;
import android.media.MediaSync;
import android.media.PlaybackParams;
import android.view.Surface;
import android.view.SurfaceView;

import com.motorola.dtv.dtvexternal.decoder.AudioConfig;
import com.motorola.dtv.dtvexternal.decoder.AudioDecoder;
import com.motorola.dtv.dtvexternal.decoder.VideoConfig;
import com.motorola.dtv.dtvexternal.decoder.VideoDecoder;
import com.motorola.dtv.dtvexternal.util.Logger;
import com.motorola.dtv.dtvexternal.util.ThreadUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * MediaController class is responsible for handling all media related tasks.
 * It can decode a stream into audio and video, as well as other simpler
 * functionalities (mute, duck, release).
 */
final class MediaController implements MediaCodec.OnFrameRenderedListener, MediaDecodingCallback {
  private static final String TAG = "MediaController";
  /**
   * Audio playback starts only once the audio queue holds more than this many packets, so at least
   * 11.
   */
  private static final short INITIAL_AUDIO_BUFFERING_LIMIT = 10;
  private static final int MEDIA_CODEC_RELEASE_TIMEOUT_MS = 1000;
  /**
   * Used both as the check period and as the threshold, so a freeze is reported between about 1
   * and 2 seconds after the last rendered frame.
   */
  private static final long FREEZE_TIMEOUT = TimeUnit.SECONDS.toMillis(1);
  /**
   * One-shot limit of 8000 ms, counted from startRendering(), for the first frame to be rendered
   * before onVideoTimeout is sent.
   */
  private static final long VIDEO_STARTED_TIMEOUT = TimeUnit.SECONDS.toMillis(8);
  /**
   * Single worker thread. Timer tasks run here, outside this object's monitor, and read the shared
   * fields without locking.
   */
  private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
  private boolean mSentVideoStarted;
  private IDTVMediaCallback mCallback;
  private AudioDecoder mAudioDecoder;
  private VideoDecoder mVideoDecoder;
  private MediaSync mMediaSync;
  private SurfaceView mSurfaceView;
  private boolean mRendering;
  private boolean mVideoDecoding;
  private Surface mInputSurface;
  private long mLastRender;
  private ScheduledFuture<?> mScheduledFuture;
  private ScheduledFuture<?> mSFVideoStarted;
  private boolean mSurfaceSet;
  private VideoConfig mVideoConfig;
  private AudioConfig mAudioConfig;

  /**
   * Creates the MediaSync, which is responsible for playing back the audio and
   * video data, together with the AudioDecoder and VideoDecoder. The output
   * surface of the MediaSync is set later, once video packets arrive and the
   * given SurfaceView has a valid surface.
   * 
   * @param videoSurfaceView the output of the video data
   * @param callback         a callback for several operations, such as
   *                         onVideoStarted
   * @return true if Media Controller was not rendering and has succeeded on
   *         starting up.
   */
  final synchronized boolean startRendering(SurfaceView videoSurfaceView, IDTVMediaCallback callback) {
    // A second call while rendering leaves the existing callback, surface view and decoders in
    // place.
    if (mRendering) {
      return false;
    }

    mCallback = callback;
    mAudioDecoder = new AudioDecoder();
    mVideoDecoder = new VideoDecoder();
    mMediaSync = new MediaSync();
    mMediaSync.setOnErrorListener(new MediaSync.OnErrorListener() {
      @Override
      public void onError(MediaSync mediaSync, int what, int extra) {
        Logger.e("Error on MediaSync: " + what + " " + extra);
      }
    }, null);
    // Speed 1 starts playback; stopRendering() sets speed 0 to pause it before teardown.
    mMediaSync.setPlaybackParams(new PlaybackParams().setSpeed(1.f));
    mInputSurface = null;
    // Frame-rendered events drive the video-started and freeze detection below.
    mVideoDecoder.setOnFrameRenderedListener(MediaController.this);

    mSurfaceView = videoSurfaceView;
    // The output surface is attached later, on the first video packet that finds a valid surface.
    mSurfaceSet = false;
    mRendering = true;
    mVideoDecoding = true;
    // Zero means no frame has been rendered yet; the video-started timer relies on this.
    mLastRender = 0;
    startVideoStartedTimer();
    return true;
  }

  /**
   * Stops playing video and audio data, and releases the resources it was using.
   */
  final synchronized void stopRendering() {
    Logger.i(TAG, "Stop Decoding");

    if (!mRendering) {
      return;
    }

    stopFreezeTimer();
    stopVideoStartedTimer();

    Logger.d(TAG, "Stopping video rendering");
    mVideoDecoder.stopRendering();

    Logger.d(TAG, "Stopping MediaSync");
    // Playback is paused first, so nothing plays while the queues are flushed and the surface is
    // removed.
    mMediaSync.setPlaybackParams(new PlaybackParams().setSpeed(0.f));

    if (mAudioDecoder.isAudioConfigured()) {
      mMediaSync.flush();
    }

    Logger.d(TAG, "Releasing output surface");
    mMediaSync.setSurface(null);

    // Codec and MediaSync release run on their own thread, so a hang there blocks this call for at
    // most MEDIA_CODEC_RELEASE_TIMEOUT_MS (1000 ms). On timeout this method still continues and
    // clears its fields, while the task keeps its own references.
    CountDownLatch releaseDone = new CountDownLatch(1);
    new Thread(new StopDecodersTask(mVideoDecoder, mMediaSync, mAudioDecoder, mInputSurface, releaseDone),
        "StopDecodersTask").start();

    if (!ThreadUtils.awaitUninterruptibly(releaseDone, MEDIA_CODEC_RELEASE_TIMEOUT_MS)) {
      Logger.e(TAG, "Possible hang in StopDecodersTask!");
    }

    // mVideoConfig and mAudioConfig are kept, so a later startRendering() can configure the
    // decoders from them without new config callbacks.
    mAudioDecoder = null;

    mVideoDecoder.setOnFrameRenderedListener(null);
    mVideoDecoder = null;

    mMediaSync.setOnErrorListener(null, null);
    mMediaSync = null;
    mInputSurface = null;
    mSentVideoStarted = false;
    mCallback = null;
    mRendering = false;
    mVideoDecoding = false;

  }

  /**
   * Callback provided by MediaCodec class. Called every time a frame is rendered
   * at the output
   * surface.
   * 
   * @param codec             the codec rendering a frame
   * @param presentationTimeUs the presented time stamp of the frame
   * @param systemNanoTime    the system nanotime when the frame was rendered
   */
  @Override
  public void onFrameRendered(MediaCodec codec, long presentationTimeUs, long systemNanoTime) {
    // Runs on the codec's callback thread; mLastRender is written without the monitor. mLastRender
    // is the timestamp the freeze timer compares against.
    final long now = System.currentTimeMillis();
    if (mLastRender == 0) {
      mLastRender = now;
    }
    mLastRender = now;

    // Sent once per start, and again after each reported freeze, because the freeze task clears
    // mSentVideoStarted. Without a video config no callback is sent and the freeze timer is not
    // started.
    synchronized (this) {
      if (!mSentVideoStarted && mCallback != null && mVideoDecoding && mVideoConfig != null) {
        stopVideoStartedTimer();
        mCallback.onVideoStarted(mVideoConfig.getWidth(), mVideoConfig.getHeight());
        mSentVideoStarted = true;
        startFreezeTimer();
      }
    }
  }

  /**
   * Callback provided by MediaDecodingCallback. Stores the audio configuration,
   * which is used to configure the AudioDecoder once audio packets arrive.
   * 
   * @param audioConfig a AudioConfig object, containing all information needed
   *                    for
   *                    initialization of an AudioDecoder object.
   */
  @Override
  public void onAudioConfigAvailable(AudioConfig audioConfig) {
    Logger.d(TAG, "onAudioConfigAvailable() called with: audioConfig = [" + audioConfig + "]");
    mAudioConfig = audioConfig;
  }

  /**
   * Callback provided by MediaDecodingCallback. Stores the video configuration,
   * which is used to configure the VideoDecoder once video packets arrive.
   * 
   * @param videoConfig a VideoConfig object, containing all information needed
   *                    for
   *                    initialization of a VideoDecoder object.
   */
  @Override
  public void onVideoConfigAvailable(VideoConfig videoConfig) {
    Logger.d(TAG, "onVideoConfigAvailable() called with: videoConfig = [" + videoConfig + "]");
    mVideoConfig = videoConfig;
  }

  /**
   * Callback provided by MediaDecodingCallback. Called when an audio data
   * buffer is available
   * for playback.
   * 
   * @param audioData data to be played back.
   * @param pts       Presentation time stamp, used for audio-video sync.
   */
  @Override
  public synchronized void onAudioPacketReceived(byte[] audioData, long pts) {
    if (!mRendering || mAudioDecoder == null) {
      return;
    }

    // The audio decoder is configured lazily, on the first packet after a config is known. Earlier
    // packets are still handed to decodeAudio().
    if (!mAudioDecoder.isAudioConfigured() && mAudioConfig != null && mMediaSync != null) {
      mAudioDecoder.configAudio(mAudioConfig, mMediaSync);
    }
    mAudioDecoder.decodeAudio(audioData, pts);
    startDecodingThreadsIfNeeded();
  }

  /**
   * Callback provided by MediaDecodingCallback. Called when a video data buffer
   * is available for
   * playback.
   * 
   * @param videoData data to be played back.
   * @param pts       Presentation time stamp, used for audio-video sync.
   * @param keyFrame  whether the data is a video key frame
   */
  @Override
  public synchronized void onVideoPacketReceived(byte[] videoData, long pts, boolean keyFrame) {
    if (!mRendering || mVideoDecoder == null) {
      return;
    }

    // The surface is attached at most once per rendering session. If the holder has no surface
    // yet, or setSurface() rejects it, the attempt repeats on the next video packet.
    if (mVideoDecoding && !mSurfaceSet && mMediaSync != null && mSurfaceView.getHolder() != null
        && mSurfaceView.getHolder().getSurface() != null) {
      try {
        Logger.d(TAG, "Setting MediaSync surface");
        mMediaSync.setSurface(mSurfaceView.getHolder().getSurface());
        mSurfaceSet = true;
      } catch (IllegalArgumentException ex) {
        Logger.e(TAG, "Error configuring MediaSync surface: " + ex.getMessage());
      }

      if (mSurfaceSet) {
        mVideoDecoder.resumeCodec();
      }
    }

    // The video decoder is configured only after the surface is attached and a video config is
    // known. The input surface is created once per session and reused; StopDecodersTask releases
    // it.
    if (!mVideoDecoder.isConfigured() && mVideoConfig != null && mSurfaceSet) {
      mVideoDecoder.setVideoContentSpecificsData(mVideoConfig);
      mVideoDecoder.initializeDecoder();
      if (mInputSurface == null) {
        mInputSurface = mMediaSync.createInputSurface();
      }
      mVideoDecoder.configSurface(mInputSurface);
    }

    // Data is queued even before the decoder is configured.
    mVideoDecoder.addVideoData(videoData, 0, videoData.length, pts, keyFrame);
    startDecodingThreadsIfNeeded();
  }

  private void startDecodingThreadsIfNeeded() {
    // Audio is started only after some audio data has been buffered, and video is started only
    // once audio is running, so that audio starts up first.
    if (mAudioDecoder != null && !mAudioDecoder.isRunning() && mAudioDecoder.isAudioConfigured()
        && mAudioDecoder.getQueueSize() > INITIAL_AUDIO_BUFFERING_LIMIT) {
      mAudioDecoder.startAudio();
    }
    // A stream whose audio never gets configured or buffered past the limit never starts video.
    if (mVideoDecoder != null && !mVideoDecoder.isRunning() && mVideoDecoder.isConfigured()
        && mAudioDecoder.isRunning()) {
      mVideoDecoder.startVideo();
    }
  }

  /**
   * Polls every FREEZE_TIMEOUT after an initial FREEZE_TIMEOUT delay. On the first poll that finds
   * no frame for over 1 s, it sends onVideoFrozen once, clears mSentVideoStarted so the next
   * rendered frame announces start again, and cancels itself.
   */
  private void startFreezeTimer() {
    Logger.d(TAG, "startFreezeTimer() called");
    stopFreezeTimer();

    final Runnable task = new Runnable() {
      @Override
      public void run() {
        final long now = System.currentTimeMillis();

        synchronized (MediaController.this) {
          if (mSentVideoStarted && mLastRender > 0 && now - mLastRender > FREEZE_TIMEOUT) {
            Logger.d(TAG, "calling onVideoFrozen callback");
            if (mCallback != null) {
              mCallback.onVideoFrozen();
            }
            mSentVideoStarted = false;
            stopFreezeTimer();
          }
        }
      }

    };

    mScheduledFuture = mScheduler.scheduleAtFixedRate(task, FREEZE_TIMEOUT, FREEZE_TIMEOUT,
        TimeUnit.MILLISECONDS);
  }

  private void stopFreezeTimer() {
    Logger.d(TAG, "stopFreezeTimer() called");

    if (mScheduledFuture != null) {
      mScheduledFuture.cancel(true);
      mScheduledFuture = null;
    }
  }

  /**
   * One-shot. After VIDEO_STARTED_TIMEOUT it sends onVideoTimeout only if no frame has been
   * rendered since startRendering() reset mLastRender.
   */
  private void startVideoStartedTimer() {
    Logger.d(TAG, "startVideoStartedTimer() called");
    stopVideoStartedTimer();
    final Runnable task = new Runnable() {
      @Override
      public void run() {
        if (!mSentVideoStarted && mLastRender == 0) {
          Logger.d(TAG, "calling onVideoTimeout callback");
          if (mCallback != null) {
            mCallback.onVideoTimeout();
          }
          stopVideoStartedTimer();
        }
      }
    };
    mSFVideoStarted = mScheduler.schedule(task, VIDEO_STARTED_TIMEOUT, TimeUnit.MILLISECONDS);
  }

  private void stopVideoStartedTimer() {
    Logger.d(TAG, "stopVideoStartedTimer() called");

    if (mSFVideoStarted != null) {
      mSFVideoStarted.cancel(true);
      mSFVideoStarted = null;
    }
  }

  /**
   * Mutes the audio output until unmute() is called.
   */
  final void mute() {
    Logger.d(TAG, "mute() called");
    // No-op when no audio decoder exists, that is before startRendering() or after a stop.
    if (mAudioDecoder != null) {
      mAudioDecoder.getAudioOutputController().mute();
    }
  }

  /**
   * Removes the mute initiated by a call to mute().
   */
  final void unmute() {
    Logger.d(TAG, "unmute() called");
    if (mAudioDecoder != null) {
      mAudioDecoder.getAudioOutputController().unmute();
    }
  }

  /**
   * Request audio ducking.
   */
  final void duck() {
    Logger.d(TAG, "duck() called");
    if (mAudioDecoder != null) {
      mAudioDecoder.getAudioOutputController().duck();
    }
  }

  /**
   * Completely releases the resources and variables held by the MediaController.
   * For a soft stop,
   * or just to stop rendering audio and video data, stopRendering() should be
   * called instead.
   */
  final void release() {
    Logger.d(TAG, "release() called");

    // Unlike stopRendering(), this finishes the decoders and releases MediaSync on the calling
    // thread with no timeout, is not synchronized, and also clears the stored configs and surface
    // view.
    stopFreezeTimer();

    if (mAudioDecoder != null) {
      mAudioDecoder.finishDecoder();
      mAudioDecoder = null;
    }

    if (mVideoDecoder != null) {
      mVideoDecoder.setOnFrameRenderedListener(null);
      mVideoDecoder.finishDecoder();
      mVideoDecoder = null;
    }

    if (mMediaSync != null) {
      mMediaSync.setOnErrorListener(null, null);
      mMediaSync.release();
      mMediaSync = null;
    }

    mSurfaceView = null;
    if (mInputSurface != null) {
      mInputSurface.release();
    }
    mInputSurface = null;
    mCallback = null;

    mSentVideoStarted = false;
    mRendering = false;
    mVideoDecoding = false;
    mLastRender = 0;
    mSurfaceSet = false;
    mVideoConfig = null;
    mAudioConfig = null;
  }

  /**
   * A task that takes care of stopping and releasing the audio and video
   * resources on a separate thread.
   */
  private class StopDecodersTask implements Runnable {

    private static final String TAG = "StopDecodersTask";
    private VideoDecoder mVideoDecoder;
    private MediaSync mMediaSync;
    private AudioDecoder mAudioDecoder;
    private Surface mInputSurface;
    private CountDownLatch mReleaseDone;

    /**
     * Constructor for the StopDecodersTask.
     * @param video an instance of a VideoDecoder, to be stopped and released
     * @param sync an instance of a MediaSync, to be released
     * @param audio an instance of an AudioDecoder, to be stopped and released
     * @param input an instance of a Surface, to be released
     * @param countDownLatch a latch counted down once all resources have been released
     */
    StopDecodersTask(VideoDecoder video, MediaSync sync, AudioDecoder audio, Surface input,
        CountDownLatch countDownLatch) {
      mVideoDecoder = video;
      mMediaSync = sync;
      mAudioDecoder = audio;
      mInputSurface = input;
      mReleaseDone = countDownLatch;
    }

    /**
     * Method called when this thread starts running. Should never be called directly, only through Thread.start();
     */
    @Override
    public void run() {
      // Order: audio, video, input surface, then MediaSync. The latch is counted down only after
      // all of these return, so an exception in any step leaves the caller waiting the full
      // timeout.
      Logger.d(TAG, "Stopping decoders");
      Logger.d(TAG, "Stopping AudioDecoder");
      if (mAudioDecoder != null) {
        mAudioDecoder.finishDecoder();
      }
      Logger.d(TAG, "Stopping VideoDecoder");
      if (mVideoDecoder != null) {
        mVideoDecoder.finishDecoder();
      }

      Logger.d(TAG, "Releasing input surface");
      if (mInputSurface != null) {
        mInputSurface.release();
      }
      Logger.d(TAG, "Releasing MediaSync");

      mMediaSync.release();
      mVideoDecoder = null;
      mAudioDecoder = null;
      mInputSurface = null;
      mMediaSync = null;

      mReleaseDone.countDown();
    }
  }
}
