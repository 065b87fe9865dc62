/*
 * Carries out scheduled events when their alarms fire. startEvent finds the service entry whose
 * channel number and service id match the event. A type 0 event only shows an ongoing notification
 * carrying SchedulingService's start-playing intent, and any other type starts a recording. When
 * the player is active, recording and playback go to it through a local ACTION_SCHEDULING_PLAYER
 * broadcast; otherwise the stored channel id is set and TuningService or PlayerActivity is
 * started. stopEvent acts only for the event that is currently running, and canBeStarted is the
 * time check SchedulingService applies before announcing an event.
 */
package com.motorola.dtv.service.scheduling;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.dtv.activity.player.PlayerActivity;
import com.motorola.dtv.db.SchedulingDBHelper;
import com.motorola.dtv.db.SchedulingEntry;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.service.tuning.TuningService;
import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.Logger;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Class to start and stop recording events
 */
class SchedulingEvent {

    /**
     * 30 000 ms; an event must have more than this left before its end to be announced.
     */
    private static final long MINIMUM_EVENT_TIME_DURATION = TimeUnit.SECONDS.toMillis(30);
    private final String TAG = SchedulingEvent.class.getSimpleName();

    void startEvent(Context context, SchedulingEntry event, boolean isPlayerActive) {
        Logger.d(TAG, "startEvent() called with: context = [" + context
                + "], event = [" + event + "], playerActive = [" + isPlayerActive + "]");
        if (event != null) {
            List<ServiceEntry> entries = ServiceDBHelper
                    .getInstance().getServiceList(context, false);
            ServiceEntry currentChannel = null;
            // The loop does not break, so if several services match, the last one wins.
            for (ServiceEntry entry : entries) {
                if (entry.getChannelNumber() == event.getChannelNumber() &&
                        entry.getServiceId() == event.getServiceId()) {
                    currentChannel = entry;
                }
            }

            // With no matching service, the event is skipped and no notification is shown.
            if (currentChannel != null) {
                // Type 0 is not recorded: the user gets an ongoing notification, and playback
                // starts only through the start-playing intent attached to it.
                if (event.getEventType() != 0) {
                    startRecording(context, event, currentChannel, isPlayerActive);
                } else {
                    Intent resumePlayingIntent =
                            SchedulingService.getStartPlayingIntent(context, event, currentChannel.getId());

                    SchedulingNotification notification = new SchedulingNotification();
                    // The duration is passed in milliseconds; an event from 20:00 to 21:00 gives 3
                    // 600 000.
                    notification.notifyEventOngoing(context,
                            resumePlayingIntent,
                            event.getEndTime() - event.getStartTime(),
                            event.getChannelName(),
                            event.getProgramName());
                }
            }
        }
    }

    private void startRecording(Context context, SchedulingEntry event,
                                ServiceEntry currentChannel, boolean isPlayerActive) {
        Logger.d(TAG, "startRecording() called with: context = [" + context
                + "], event = [" + event + "], currentService = [" + currentChannel +
                "], playerActive = [" + isPlayerActive + "]");
        // The active player does the tuning itself. The broadcast carries the channel database id,
        // the event type and PLAYER_OPERATION_START_EVENT.
        if (isPlayerActive) {
            // player is on -> only need to inform the player to start the recording
            Intent recordCountdownIntent = new Intent();
            recordCountdownIntent.setAction(SchedulingService.ACTION_SCHEDULING_PLAYER);
            recordCountdownIntent.putExtra(SchedulingService.EXTRA_CHANNEL_DB_ID, currentChannel.getId());
            recordCountdownIntent.putExtra(SchedulingService.EXTRA_EVENT_TYPE, event.getEventType());
            recordCountdownIntent.putExtra(SchedulingService.EXTRA_PLAYER_OPERATION, SchedulingService.PLAYER_OPERATION_START_EVENT);
            LocalBroadcastManager.getInstance(context).sendBroadcast(recordCountdownIntent);
        } else {
            // player is not on -> start the recording
            DTVPreference.setChannelId(context, currentChannel.getId());
            // Without the player, the channel is first saved as the stored channel id, then the
            // event itself is handed to TuningService.
            TuningService.startEventRecording(context, event);
        }
    }

    void deleteEvent(Context context, SchedulingEntry event) {
        Logger.d(TAG, "deleteEvent() called with: context = [" + context + "], event = [" + event + "]");
        // A null event is ignored; deletion is by the entry's database id.
        if (event != null) {
           SchedulingDBHelper.getInstance().deleteEvent(context, event.getId());
        }
    }

    void startPlaying(Context context, int channelDbId, boolean isPlayerActive) {
        Logger.d(TAG, "startPlaying() called with: context = [" + context + "], id = ["
                + channelDbId + "], isPlayerActive = [" + isPlayerActive + "]");
        // Event type 0 marks the start as playback only, the same type that startEvent treats as
        // not recorded.
        if (isPlayerActive) {
            Intent resumePlayingIntent = new Intent(SchedulingService.ACTION_SCHEDULING_PLAYER);
            resumePlayingIntent.putExtra(SchedulingService.EXTRA_CHANNEL_DB_ID, channelDbId);
            resumePlayingIntent.putExtra(SchedulingService.EXTRA_EVENT_TYPE, 0);
            resumePlayingIntent.putExtra(SchedulingService.EXTRA_PLAYER_OPERATION, SchedulingService.PLAYER_OPERATION_START_EVENT);
            LocalBroadcastManager.getInstance(context).sendBroadcast(resumePlayingIntent);
        } else {
            DTVPreference.setChannelId(context, channelDbId);
            Intent resumePlayingIntent = new Intent(context, PlayerActivity.class);
            // NEW_TASK is needed because the application context is not an activity; CLEAR_TOP
            // clears any activities above an existing PlayerActivity.
            resumePlayingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(resumePlayingIntent);
        }
    }

    void stopEvent(Context context, int eventType, int eventId, int recordingEventId, boolean isPlayerActive) {
        ChannelController cc = ChannelController.getInstance();
        boolean isRecording = cc.isRecording();
        Logger.d(TAG, "stopEvent() called with: eventType = [" + eventType + "], eventId = [" + eventId
        + "], currentEventId = [" + recordingEventId + "], " + "isPlayerActive = [" + isPlayerActive
        + "], isRecording = [" + isRecording + "]");
        // Only the event that SchedulingService recorded as current is stopped. For example, a
        // stop alarm for event 7 while event 9 is current does nothing.
        if (eventId == recordingEventId) {
            // Type 0 events never started a recording, so there is nothing to stop.
            if (eventType != 0) {
                if (isPlayerActive) {
                    //Player is on, asks it to stop the recording
                    Intent stopCountdownIntent = new Intent(SchedulingService.ACTION_SCHEDULING_PLAYER);
                    stopCountdownIntent.putExtra(SchedulingService.EXTRA_PLAYER_OPERATION,
                            SchedulingService.PLAYER_OPERATION_STOP_EVENT);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(stopCountdownIntent);
                } else if (isRecording) {
                    ChannelController.getInstance().stopRecording();
                }
            }
        }
    }

    boolean canBeStarted(SchedulingEntry event) {
        long now = System.currentTimeMillis();
        // Example: at 20:00:00 an event ending at 20:00:20 fails, because it is not after
        // 20:00:30; one ending at 20:01:00 passes.
        return event.getEndTime() > (now + MINIMUM_EVENT_TIME_DURATION);
    }
}
