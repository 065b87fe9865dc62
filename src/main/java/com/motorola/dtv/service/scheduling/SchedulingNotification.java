/*
 * Thin layer over NotificationController for the reminder, the ongoing-event notification and the
 * foreground placeholder. It records in AppData the id of the event whose reminder is showing,
 * with -1 meaning none, so deleting an event clears only the reminder that belongs to it.
 */
package com.motorola.dtv.service.scheduling;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.motorola.dtv.R;
import com.motorola.dtv.notification.NotificationController;
import com.motorola.dtv.util.AppData;

/**
 * Notifications for the SchedulingService
 */
class SchedulingNotification {

    void notifyScheduling(Context context, Intent resumePlayingIntent, String channelName, String programName, long startTime, boolean isRecording, int eventId) {
        NotificationController.getInstance().showEventNotification(context,
                resumePlayingIntent,
                channelName,
                programName,
                startTime,
                isRecording);

        // Saved after showing, so removeNotification(context, eventId) can match it later.
        AppData.getInstance().setLastEventReminderId(eventId);
    }

    void removeNotification(Context context) {
        NotificationController.getInstance().removeEventReminderNotification(context);
        AppData.getInstance().setLastEventReminderId(-1);
    }

    void removeNotification(Context context, int eventId) {
        int reminderId = AppData.getInstance().getLastEventReminderId();
        // Example: with a reminder shown for event 5, deleting event 5 removes it and deleting
        // event 6 leaves it.
        if (eventId == reminderId) {
            removeNotification(context);
        }
    }

    void notifyEventOngoing(Context context, Intent resumePlayingIntent, long duration, String channelName, String programName) {
        NotificationController.getInstance().showEventOngoingNotification(context,
                resumePlayingIntent,
                duration,
                channelName,
                programName);
    }

    void removeOngoingNotification(Context context) {
        NotificationController.getInstance().hideOngoingNotification(context);
    }

    Notification getDummyNotification(Context context) {
        // Notification.Builder with a channel id needs API 26; SchedulingService builds this only
        // on that level or later, for startForeground.
        return new Notification.Builder(context, "low_channel")
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getText(R.string.app_name))
            .setSmallIcon(R.drawable.ic_not_small_icon)
            .build();
    }
}
