/*
 * Backs the playback notification's controls and text by querying and commanding the
 * ChannelController singleton for mute, recording, channel switching and power off. Text comes
 * from the tune state plus a cached name of the current EPG event. init fills that cache and
 * registers a local broadcast receiver. Its EPG, tune-state and audio-focus events refresh the
 * cache or ask NotificationController to redraw. A mod disconnect sends a command to
 * NotificationService. cleanup unregisters the receiver.
 */
package com.motorola.dtv.service.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.dtv.DTVPlayerApplication;
import com.motorola.dtv.R;
import com.motorola.dtv.checkin.DTVCheckinHelper;
import com.motorola.dtv.checkin.model.CheckinMuteChange;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.notification.NotificationController;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.EPGData;
import com.motorola.dtv.player.PlayerTuneState;
import com.motorola.dtv.player.SleepController;
import com.motorola.dtv.player.TunerController;
import com.motorola.dtv.service.tuning.TuningService;
import com.motorola.dtv.util.AppData;

import java.util.List;

class NotificationHelper {

    /**
     * Used for string resources, local broadcasts, system services and starting
     * NotificationService.
     */
    private final Context mContext;
    private BroadcastReceiver mReceiver;
    /**
     * Name of the first EPG event, or null when none is known or after a channel switch;
     * getEPGText shows no_information in place of null.
     */
    private String mEPGText = null;

    NotificationHelper(Context context) {
        mContext = context;
    }

    /**
     * Counts as muted whenever streaming or decoding has stopped, even if the mute flag is off.
     */
    boolean isMuted() {
        ChannelController controller = ChannelController.getInstance();
        return !controller.isStreaming() || !controller.isDecoding() || controller.isMuted();
    }

    /**
     * A checkin mute change tagged NOTIFICATION is recorded before muting; unmuting records none.
     */
    void muteAudio() {
        DTVCheckinHelper.addMuteChange(CheckinMuteChange.NOTIFICATION);
        ChannelController.getInstance().muteAudio(true);
    }
    
    void unmuteAudio() {
        ChannelController.getInstance().resumeAudio(true);
    }

    void stopRecording(Context context) {
        // The second argument is true only below Android N.
        TuningService.stopRecording(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.N);
    }

    /**
     * Clears the schedule id to -1 and cancels the sleep timer first. While recording it only
     * stops the recording and returns true, leaving the tuner and power_off broadcast alone.
     * Otherwise it returns releaseTuner's result, shuts the mod service only when the app lacks
     * focus and broadcasts power_off locally.
     */
    boolean powerOff(Context context) {
        boolean released = false;
        ((DTVPlayerApplication)context.getApplicationContext()).setCurrentScheduleId(-1);
        SleepController.getInstance().cancelSleepTimer(context);
        if (ChannelController.getInstance().isRecording()) {
            TuningService.stopRecording(context, true);
            released = true;
        } else {
            ChannelController.getInstance().resetMuteStatus();
            released = ChannelController.getInstance().releaseTuner();

            if (!AppData.getInstance().getAppHasFocus()) {
                TunerController.getInstance().shutdownModService(mContext);
            }

            Intent powerOffIntent = new Intent("power_off");
            LocalBroadcastManager.getInstance(context).sendBroadcast(powerOffIntent);
        }
        return released;
    }

    boolean isRecording() {
        return ChannelController.getInstance().isRecording();
    }

    boolean isPaused() {
        return ChannelController.getInstance().isPaused();
    }

    void pauseRecording() {
        ChannelController.getInstance().pauseRecording();
    }

    void resumeRecording() {
        ChannelController.getInstance().resumeRecording();
    }

    /**
     * The EPG is read before registering, so the first notification can already show the event
     * name.
     */
    void init() {
        updateEPG();
        registerReceiver();
    }

    void cleanup() {
        unregisterReceiver();
    }

    /**
     * In TUNED the EPG text appears only while recording, because playback has not begun. States
     * without a case fall back to no_information.
     */
    String getInformationText() {
        switch (ChannelController.getInstance().getTuneState()) {
            case TUNING:
                return mContext.getString(R.string.loading_message);
            case TUNED:
                if (ChannelController.getInstance().isRecording()) {
                    return getEPGText();
                } else {
                    return mContext.getString(R.string.loading_message);
                }
            case PLAYING:
                return getEPGText();
            case TUNE_FAILED:
                return mContext.getString(R.string.low_tv_signal);
            case PARENTAL_BLOCKED:
                return mContext.getString(R.string.age_restriction);
            case NOT_AVAILABLE:
                return mContext.getString(R.string.channel_not_available);
            default:
                return mContext.getString(R.string.no_information);
        }
    }

    /**
     * Empty when no service has been tuned yet.
     */
    String getChannelText() {
        String channelText = "";
        ServiceEntry serviceEntry = ChannelController.getInstance().getLastServiceEntry();
        if (serviceEntry != null) {
            channelText = mContext.getString(R.string.notification_channel,
                    serviceEntry.getFormattedChannelServiceNumber(),
                    serviceEntry.getDisplayName());
        }
        return channelText;
    }

    void tuneNextChannel() {
        ChannelController.getInstance().tuneNextChannel(true);
        // Cleared so the previous channel's event is not shown until an EPG update or PLAYING
        // state refills it.
        mEPGText = null;
    }

    void tunePreviousChannel() {
        ChannelController.getInstance().tunePreviousChannel(true);
        mEPGText = null;
    }

    boolean canShowSwitchChannels() {
        return ChannelController.getInstance().canSwitchChannels();
    }

    /**
     * The filter's four actions match the switch cases one to one; other or action-less intents
     * are ignored.
     */
    private void registerReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getAction() != null) {
                    String action = intent.getAction();
                    switch (action) {
                        case "com.motorola.dtv.EPG_UPDATED":
                            onEPGUpdated();
                            break;
                        case "com.motorola.dtv.TUNE_STATE":
                            onTuneState();
                            break;
                        case "mod_disconnected":
                            onModDisconnected();
                            break;
                        case "com.motorola.dtv.AUDIO_FOCUS_CHANGED":
                            onAudioFocusChanged();
                            break;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter("com.motorola.dtv.EPG_UPDATED");
        filter.addAction("com.motorola.dtv.TUNE_STATE");
        filter.addAction("mod_disconnected");
        filter.addAction("com.motorola.dtv.AUDIO_FOCUS_CHANGED");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, filter);
    }

    private void onModDisconnected() {
        Intent intent = new Intent(mContext, NotificationService.class);
        // Hands the disconnect to NotificationService as command 4 rather than handling it here.
        intent.putExtra("command", 4);
        mContext.startService(intent);
    }

    private void onAudioFocusChanged() {
        NotificationController.getInstance().updateNotification(mContext);
    }

    /**
     * Only allowed when the call state is idle; if the telephony service is unavailable the
     * control is hidden.
     */
    boolean canShowMuteUnmute() {
        TelephonyManager telephonyManager = (TelephonyManager)
                mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null
                && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    private void unregisterReceiver() {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
        }
    }

    private void onEPGUpdated() {
        updateEPG();
    }

    /**
     * Redraws only when the name changes or none was cached, so a repeated name such as News then
     * News causes no update. A null or empty list clears the cache without a redraw.
     */
    private void updateEPG() {
        List<EPGData> epgDatas = ChannelController.getInstance().getEPGEvents();
        if (epgDatas != null && epgDatas.size() > 0) {
            String oldEpgText = mEPGText;
            mEPGText = epgDatas.get(0).getEventName();
            if (oldEpgText == null || !oldEpgText.equals(mEPGText)) {
                NotificationController.getInstance().updateNotification(mContext);
            }
        } else {
            mEPGText = null;
        }
    }

    private String getEPGText() {
        if (mEPGText == null) {
            return mContext.getString(R.string.no_information);
        } else {
            return mEPGText;
        }
    }

    /**
     * The EPG is refreshed only on PLAYING, but the notification is always redrawn because every
     * tune state changes the information text.
     */
    private void onTuneState() {
        if (ChannelController.getInstance().getTuneState() == PlayerTuneState.PLAYING) {
            updateEPG();
        }
        NotificationController.getInstance().updateNotification(mContext);
    }
}
