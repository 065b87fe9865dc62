package com.motorola.dtv.dtvexternal;

import com.motorola.dtv.dtvexternal.decoder.AudioConfig;
import com.motorola.dtv.dtvexternal.decoder.VideoConfig;

/**
 * Callback interface, receives data from its callers
 */
interface MediaDecodingCallback {
  /**
   * Sends audio data to interested parties
   *
   * @param audioData contains audio data
   * @param pts       presentation time stamp
   */
  void onAudioPacketReceived(byte[] audioData, long pts);

  /**
   * Sends video data to interested parties
   *
   * @param videoData contains video data
   * @param pts       presentation time stamp
   * @param keyFrame  if is it a video key frame
   */
  void onVideoPacketReceived(byte[] videoData, long pts, boolean keyFrame);

  /**
   * Receives the audio stream configuration
   *
   * @param audioConfig audio stream configuration
   */
  void onAudioConfigAvailable(AudioConfig audioConfig);

  /**
   * Receives the video stream configuration
   *
   * @param videoConfig video stream configuration
   */
  void onVideoConfigAvailable(VideoConfig videoConfig);
}
