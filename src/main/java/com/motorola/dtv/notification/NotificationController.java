/*
 * Routes notification requests to two services. Each public method builds an explicit intent for
 * NotificationService or NotificationEventService, puts an int command extra and any data extras
 * on it, and starts that service. The recording and playing start commands and all event commands
 * go through ContextCompat.startForegroundService. Stop, update and foreground removal use plain
 * startService. A single instance is created on first use and holds no state.
 */
package com.motorola.dtv.notification;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.motorola.dtv.service.notification.NotificationEventService;
import com.motorola.dtv.service.notification.NotificationService;

/**
 * Sends the notification commands to NotificationService (playing/recording) and
 * NotificationEventService (scheduling events).
 */
public class NotificationController {

    /**
     * Null until the first getInstance call creates it.
     */
    private static NotificationController sInstance;

    private NotificationController() {
    }

    /**
     * synchronized, so two threads calling this at the same moment cannot each create an instance.
     */
    public static synchronized NotificationController getInstance() {
        if (sInstance == null) {
            sInstance = new NotificationController();
        }
        return sInstance;
    }

    public void showRecordingNotification(Context context) {
        startForegroundCommand(context, NotificationService.NOTIFICATION_COMMAND_START_RECORDING);
    }

    public void showPlayingNotification(Context context) {
        startForegroundCommand(context, NotificationService.NOTIFICATION_COMMAND_START_PLAYING);
    }

    public void hideNotification(Context context) {
        // Plain startService is refused for an app in the background on newer Android versions, so
        // these commands expect the app to be in the foreground or the service to be already
        // running.
        startCommand(context, NotificationService.NOTIFICATION_COMMAND_STOP);
    }

    public void removePlayingAsForeground(Context context) {
        startCommand(context, NotificationService.NOTIFICATION_COMMAND_PLAYING_REMOVE_FOREGROUND);
    }

    public void updateNotification(Context context) {
        startCommand(context, NotificationService.NOTIFICATION_COMMAND_UPDATE_NOTIFICATION);
    }

    public void showEventNotification(Context context, Intent cancelIntent, String channelName,
            String programName, long startTime, boolean isRecording) {
        // The extras use NotificationEventService.Key names. cancelIntent is an Intent and
        // therefore Parcelable, so it is carried inside this intent.
        Intent intent = getEventIntent(context, NotificationEventService.Command.START_EVENT);
        intent.putExtra(NotificationEventService.Key.CANCEL_INTENT, cancelIntent);
        intent.putExtra(NotificationEventService.Key.CHANNEL_NAME, channelName);
        intent.putExtra(NotificationEventService.Key.PROGRAM_NAME, programName);
        // startTime goes in as a long extra, so a reader must use getLongExtra. An int read would
        // return its default.
        intent.putExtra(NotificationEventService.Key.PROGRAM_TIME, startTime);
        intent.putExtra(NotificationEventService.Key.PROGRAM_IS_RECORDING, isRecording);
        ContextCompat.startForegroundService(context, intent);
    }

    public void removeEventReminderNotification(Context context) {
        // Removal also goes through startForegroundService, so it is sent the same way as the
        // event start commands, even from the background.
        ContextCompat.startForegroundService(context,
                getEventIntent(context, NotificationEventService.Command.REMOVE_EVENT_REMINDER));
    }

    public void showEventOngoingNotification(Context context, Intent startIntent, long duration,
            String channelName, String programName) {
        Intent intent = getEventIntent(context, NotificationEventService.Command.EVENT_ONGOING);
        intent.putExtra(NotificationEventService.Key.START_INTENT, startIntent);
        intent.putExtra(NotificationEventService.Key.DURATION, duration);
        intent.putExtra(NotificationEventService.Key.CHANNEL_NAME, channelName);
        intent.putExtra(NotificationEventService.Key.PROGRAM_NAME, programName);
        ContextCompat.startForegroundService(context, intent);
    }

    public void hideOngoingNotification(Context context) {
        ContextCompat.startForegroundService(context,
                getEventIntent(context, NotificationEventService.Command.STOP_ONGOING));
    }

    /**
     * The start commands put NotificationService in the foreground, so they may be sent while the
     * app is in the background.
     */
    private void startForegroundCommand(Context context, int command) {
        // On newer Android versions, a service started this way must call startForeground shortly
        // after it starts, or the system stops the app.
        ContextCompat.startForegroundService(context, getIntent(context, command));
    }

    private void startCommand(Context context, int command) {
        context.startService(getIntent(context, command));
    }

    /**
     * The intent names the service class directly, and its only extra is the command.
     */
    private Intent getIntent(Context context, int command) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra(NotificationService.NOTIFICATION_COMMAND_KEY, command);
        return intent;
    }

    private Intent getEventIntent(Context context, int command) {
        Intent intent = new Intent(context, NotificationEventService.class);
        intent.putExtra(NotificationEventService.Key.COMMAND, command);
        return intent;
    }
}
