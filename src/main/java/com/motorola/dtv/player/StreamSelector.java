/*
 * Wraps two stream controllers, one for full-seg (HD) and one for one-seg reception, and routes
 * playback, audio, caption and status calls to whichever is current. The current reference is read
 * and replaced only under mCurrentControllerLock. Audio status, video status and external
 * listeners are registered on both controllers, while the caption listener is stored here and
 * handed to the new current controller by switchService. While full-seg is current and decoding
 * onto a surface, its auto-switch detector is started. destroy and removeAudioAndVideoPid reset
 * the current controller to the device's default and forget the recording controller.
 */
package com.motorola.dtv.player;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.view.SurfaceView;

import com.motorola.dtv.isdbt.si.data.StreamData;
import com.motorola.dtv.player.service.Service;
import com.motorola.dtv.recording.RecordingListener;
import com.motorola.dtv.service.external.ExternalMediaListener;
import com.motorola.dtv.util.AppData;
import com.motorola.dtv.util.Logger;

/***
 * It contains two StreamControllers for HD and OneSeg and tracks which one is current.
 */
public class StreamSelector {

    private final static String TAG = "StreamSelector";

    private StreamController mFullSegController;
    private StreamController mOneSegController;

    /**
     * Target of every delegated call, always one of the two controllers above; it changes only in
     * switchService, destroy and removeAudioAndVideoPid, each under the lock.
     */
    private StreamController mCurrentController;
    private final Object mCurrentControllerLock = new Object();

    /**
     * Controller a recording listener is attached to; it is chosen on the first
     * setRecordingListener call and is null while no recording is tracked.
     */
    private StreamController mRecordingController;

    //kept to hand over to the controller that becomes current on a switch
    private CaptionListener mCaptionListener;

    StreamSelector(Context context) {
        mFullSegController = new StreamController(context, true);
        mOneSegController = new StreamController(context, false);

        // HD-capable devices start on full-seg and others on one-seg; destroy and
        // removeAudioAndVideoPid apply the same rule again.
        if(AppData.getInstance().supportsHD()) {
            mCurrentController = mFullSegController;
        } else {
            mCurrentController = mOneSegController;
        }

        mRecordingController = null;
    }

    void startDecoding(SurfaceView surfaceView) {
        synchronized(mCurrentControllerLock) {
            mCurrentController.startDecoding(surfaceView);
            // The detector starts only when full-seg is current and a surface is given, so a null
            // surface decodes without it.
            if(mCurrentController == mFullSegController && surfaceView != null) {
                mFullSegController.startAutoSwitchDetector();
            }
        }
    }

    boolean startIfNotDecoding(SurfaceView surfaceView) {
        synchronized(mCurrentControllerLock) {
            boolean success = mCurrentController.startIfNotDecoding(surfaceView);
            // Unlike startDecoding, the detector is started only when the controller reports that
            // it actually started.
            if(success && mCurrentController == mFullSegController && surfaceView != null) {
                mFullSegController.startAutoSwitchDetector();
            }

            return success;
        }
    }

    public void setAudio(StreamData pmtAudioStream) {
        synchronized(mCurrentControllerLock) {
            mCurrentController.setAudio(pmtAudioStream);
        }
    }

    public void setVideo(StreamData pmtVideoStream) {
        synchronized(mCurrentControllerLock) {
            mCurrentController.setVideo(pmtVideoStream);
        }
    }

    public void setCaption(StreamData pmtCaptionStream) {
        synchronized(mCurrentControllerLock) {
            mCurrentController.setCaption(pmtCaptionStream);
        }
    }

    void destroy() {
        mFullSegController.stopAutoSwitchDetector();

        // Both controllers are torn down whichever one is current, and the current reference then
        // goes back to the default so the next start uses the device's preferred segment.
        mFullSegController.destroy();
        mOneSegController.destroy();

        synchronized(mCurrentControllerLock) {
            if(AppData.getInstance().supportsHD()) {
                mCurrentController = mFullSegController;
            } else {
                mCurrentController = mOneSegController;
            }
        }

        // With this cleared, the next setRecordingListener picks a controller again from its flag.
        mRecordingController = null;
    }

    void setPreferredAudioOutputDevice(AudioDeviceInfo audioDeviceInfo) {
        synchronized(mCurrentControllerLock) {
            mCurrentController.setPreferredAudioOutputDevice(audioDeviceInfo);
        }
    }

    void removeAudioAndVideoPid() {
        // The detector is stopped and PIDs are cleared on both controllers, not only the current
        // one.
        mFullSegController.stopAutoSwitchDetector();
        mFullSegController.removeAudioAndVideoPid();
        mOneSegController.removeAudioAndVideoPid();

        synchronized(mCurrentControllerLock) {
            if(AppData.getInstance().supportsHD()) {
                mCurrentController = mFullSegController;
            } else {
                mCurrentController = mOneSegController;
            }
        }

        mRecordingController = null;
    }

    void setAudioStatusListener(StreamController.AudioStatusListener listener) {
        // Set on both controllers so status keeps arriving after a switch without registering
        // again.
        mFullSegController.setAudioStatusListener(listener);
        mOneSegController.setAudioStatusListener(listener);
    }

    void stopDecoding(boolean resetServiceInformation) {
        synchronized(mCurrentControllerLock) {
            mCurrentController.stopDecoding(resetServiceInformation);
        }
    }

    boolean stopIfDecoding() {
        synchronized(mCurrentControllerLock) {
            return mCurrentController.stopIfDecoding();
        }
    }

    void playService(Service service, int pgmNum) {
        synchronized(mCurrentControllerLock) {
            // The channel controller is updated here only when full-seg is current; when one-seg
            // is current, playOneSegService does it.
            if(mCurrentController == mFullSegController) {
                ChannelController.getInstance().setServiceOnControllers(service);
            }
        }

        // Full-seg always receives the service, even while one-seg is current, so it can be
        // streaming when canSwitchToHD checks.
        mFullSegController.playService(service, pgmNum);
    }

    void playOneSegService(Service service, int pgmNum) {
        // One-seg always plays the service, even under full-seg, so isOneSegStreaming can later
        // allow an automatic switch.
        mOneSegController.playService(service, pgmNum);

        synchronized (mCurrentControllerLock) {
            /* One seg service changed while on fullseg, restart one seg decoder again for
            to detect if same channel is playing on OneSeg */
            if (mCurrentController == mFullSegController) {
                // The detector is restarted only if full-seg is actually decoding; otherwise
                // nothing else changes.
                if(mFullSegController.isDecoding()) {
                    mFullSegController.startAutoSwitchDetector();
                }
            } else {
                ChannelController.getInstance().setServiceOnControllers(service);
            }
        }
    }

    boolean isFullSegStreaming() {
        return mFullSegController.isStreaming();
    }

    boolean isOneSegStreaming() {
        return mOneSegController.isStreaming();
    }

    /* Switch between fullseg and oneseg */
    boolean switchService(boolean autoswitch) {
        // Only two moves exist. With autoswitch true, full-seg goes to one-seg if one-seg is
        // streaming; with autoswitch false, one-seg goes to full-seg if full-seg is streaming. For
        // example, full-seg current with autoswitch false falls to the else branch and returns
        // false without changing anything.
        synchronized(mCurrentControllerLock) {
             if(autoswitch && isOneSegStreaming() && mCurrentController == mFullSegController) {
                mFullSegController.stopAutoSwitchDetector();
                // False is passed for resetServiceInformation, so the stopped controller's service
                // information is not reset.
                mFullSegController.stopDecoding(false);
                mCurrentController = mOneSegController;

                // The caption listener moves with the switch: it is cleared on the old controller
                // and the stored one is set on the new one.
                mFullSegController.setCaptionListener(null);
                mOneSegController.setCaptionListener(mCaptionListener);

                // The channel controller is told which service the newly current controller is
                // playing.
                ChannelController.getInstance().setServiceOnControllers(mOneSegController.getCurrentService());
            } else if (!autoswitch && isFullSegStreaming() && mCurrentController == mOneSegController) {
                mOneSegController.stopDecoding(false);
                mCurrentController = mFullSegController;

                mOneSegController.setCaptionListener(null);
                mFullSegController.setCaptionListener(mCaptionListener);

                ChannelController.getInstance().setServiceOnControllers(mFullSegController.getCurrentService());
            } else {
                return false;
            }
        }

        return true;
    }

    void setRecordingListener(RecordingListener recordingListener, boolean isRecordingService) {
        // The first call fixes the controller (true gives full-seg, false gives one-seg); later
        // calls reuse it and ignore the flag until it is cleared.
        if(mRecordingController == null) {
            mRecordingController = isRecordingService ? mFullSegController : mOneSegController;
        }

        mRecordingController.setRecordingListener(recordingListener);
        if(mRecordingController == mFullSegController) {
            Logger.i(TAG, "FullSeg recording");
        } else if(mRecordingController == mOneSegController) {
            Logger.i(TAG, "OneSeg recording");
        }
    }

    void removeRecordingListener(RecordingListener recordingListener) {

        // The controller is forgotten only when its remove call returns true; with no recording
        // controller the call does nothing.
        if (mRecordingController != null && mRecordingController.removeRecordingListener(recordingListener)) {
            mRecordingController = null;
        }

    }

    void setExternalListener(ExternalMediaListener externalListener) {
        mFullSegController.setExternalListener(externalListener);
        mOneSegController.setExternalListener(externalListener);
    }

    void setCaptionListener(CaptionListener listener) {
        synchronized(mCurrentControllerLock) {
            mCurrentController.setCaptionListener(listener);
            // Stored so that switchService can hand it to the other controller.
            mCaptionListener = listener;
        }
    }

    void setOnVideoStatusListener(OnVideoStatusListener listener) {
        mFullSegController.setOnVideoStatusListener(listener);
        mOneSegController.setOnVideoStatusListener(listener);
    }

    void removeOnVideoStatusListener(OnVideoStatusListener listener) {
        mFullSegController.removeOnVideoStatusListener(listener);
        mOneSegController.removeOnVideoStatusListener(listener);
    }

    boolean isStreaming() {
        synchronized(mCurrentControllerLock) {
            return mCurrentController.isStreaming();
        }
    }

    boolean isCurrentOneSeg() {
        synchronized(mCurrentControllerLock) {
            return (mCurrentController == mOneSegController);
        }
    }

    boolean isDecoding() {
        synchronized(mCurrentControllerLock) {
            return mCurrentController.isDecoding();
        }
    }

    boolean muteAudio() {
        synchronized(mCurrentControllerLock) {
            return mCurrentController.muteAudio();
        }
    }

    boolean unmuteAudio() {
        synchronized(mCurrentControllerLock) {
            return mCurrentController.unmuteAudio();
        }
    }

    boolean duckAudio() {
        synchronized(mCurrentControllerLock) {
            return mCurrentController.duckAudio();
        }
    }

    int getFreezeCount() {
        synchronized(mCurrentControllerLock) {
            return mCurrentController.getFreezeCount();
        }
    }

    void blockStreams() {
        // Blocking and unblocking always apply to both controllers together.
        mOneSegController.blockStreams();
        mFullSegController.blockStreams();
    }

    void unblockStreams() {
        mOneSegController.unblockStreams();
        mFullSegController.unblockStreams();
    }

    void pauseVideoDecoding(SurfaceView surfaceView) {
        synchronized(mCurrentControllerLock) {
            mCurrentController.pauseVideoDecoding(surfaceView);
        }
    }

    void resumeVideoDecoding(SurfaceView surfaceView) {
        synchronized(mCurrentControllerLock) {
            mCurrentController.resumeVideoDecoding(surfaceView);
        }
    }

    boolean isVideoPaused() {
        synchronized(mCurrentControllerLock) {
            return mCurrentController.isVideoPaused();
        }
    }

    /* when not on HD already add conditions from here */
    boolean canSwitchToHD() {
        synchronized(mCurrentControllerLock) {
            // Switching to HD needs one-seg to be current, full-seg streaming with playable video,
            // and the current controller's streams not blocked.
            return (mCurrentController == mOneSegController &&
                    isFullSegStreaming() &&
                    mFullSegController.isVideoPlayable() &&
                    !mCurrentController.areStreamsBlocked());
        }
    }

    /* when not on 1Seg already add conditions from here */
    boolean canSwitchToOneSeg() {
        synchronized(mCurrentControllerLock) {
            // Mirror of canSwitchToHD: full-seg must be current, and one-seg must be streaming
            // with playable video.
            return (mCurrentController == mFullSegController &&
                    isOneSegStreaming() &&
                    mOneSegController.isVideoPlayable() &&
                    !mCurrentController.areStreamsBlocked());
        }
    }

    int getCurrentAudioTag() {
        synchronized(mCurrentControllerLock) {
            return mCurrentController.getCurrentAudioTag();
        }
    }
}
