/*
 * Keeps the alarms for the scheduling list. setNotificationAlarm first deletes expired entries,
 * then arms a reminder for the first remaining entry; when the list is empty it cancels the
 * reminder and the start alarm and disables BootReceiver. The id of the entry last armed is kept
 * in DTVPreference, so a repeat call for the same head entry does nothing. SchedulingService calls
 * setStartSchedulingAlarm when the reminder fires and setStopEventAlarm when the event starts.
 * Every alarm is a broadcast to AlarmReceiver, and arming one through AlarmManager also enables
 * BootReceiver.
 */
package com.motorola.dtv.service.scheduling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.motorola.dtv.db.SchedulingDBHelper;
import com.motorola.dtv.db.SchedulingEntry;
import com.motorola.dtv.scheduling.AlarmReceiver;
import com.motorola.dtv.scheduling.BootReceiver;
import com.motorola.dtv.scheduling.SchedulingConstants;
import com.motorola.dtv.service.alarm.AlarmService;
import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.Logger;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Handler of the SchedulingService for setting the needed alarms
 */
class SchedulingAlarm {

    private static final String TAG = SchedulingAlarm.class.getSimpleName();

    /**
     * Request codes of the pending intents. Each kind of alarm has its own code and action, so
     * setting one does not replace another, and cancelling can rebuild the matching pending
     * intent.
     */
    private static final int ALARM_ID_START = 0;
    private static final int ALARM_ID_STOP = 1;
    private static final int ALARM_ID_START_SCHEDULING = 2;

    /**
     * Sets the notification alarm for the next scheduled event, or cancels it if there is none
     */
    void setNotificationAlarm(Context context) {
        SchedulingDBHelper.getInstance().deleteExpiredEvents(context);

        List<SchedulingEntry> entries = SchedulingDBHelper.getInstance().getSchedulingList(context);
        // With an empty list there is nothing to remind about, so the reminder and start alarms
        // are cancelled and BootReceiver is turned off.
        if (entries.size() == 0) {
            disableAlarms(context);
            cancelLastAlarm(context);
            return;
        }

        // Only the first entry gets a reminder, so the order returned by getSchedulingList decides
        // which event is next.
        enableAlarm(context, entries.get(0));
    }

    /**
     * Reverses the enabling done in setAlarmManagerAlarm; DONT_KILL_APP keeps the running process
     * alive while the component state changes.
     */
    private void disableAlarms(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    private void enableAlarm(Context context, SchedulingEntry entry) {
        int lastAlarmId = DTVPreference.getLastAlarmId(context);

        int currentId = entry.getId();
        // For the same entry as the last one armed, the reminder is already pending or was already
        // broadcast, so nothing is rearmed.
        if (lastAlarmId == currentId) {
            return;
        }

        // For a different head entry, the old reminder and start alarm are cancelled before the
        // new id is saved, so at most one reminder is pending.
        cancelLastAlarm(context);
        DTVPreference.setLastAlarmId(context, currentId);

        // The reminder time is the start minus TIME_TO_REMINDER. The entry bundle travels in
        // EXTRA_EVENT so the receiver knows which event to announce.
        long scheduledNotificationTime = entry.getStartTime() - SchedulingConstants.TIME_TO_REMINDER;
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(SchedulingService.ACTION_NOTIFY_SCHEDULING);
        intent.putExtra(SchedulingService.EXTRA_EVENT, entry.toBundle());

        // If that moment has already passed, for example for an event added shortly before it
        // starts, the reminder is broadcast at once instead of scheduling an alarm in the past.
        if (System.currentTimeMillis() >= scheduledNotificationTime) {
            Logger.d(TAG, "Broadcasting new scheduling notification");
            context.sendBroadcast(intent);
        } else {
            Logger.d(TAG, "Notification alarm set to " + DateFormat.getDateTimeInstance()
                    .format(new Date(scheduledNotificationTime)));
            final int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_UPDATE_CURRENT swaps in the new entry's extras when a pending intent with this
            // code and action already exists.
            PendingIntent pi = PendingIntent.getBroadcast(context, ALARM_ID_START, intent, flag);
            setAlarmManagerAlarm(context, scheduledNotificationTime, pi);
        }
    }

    /**
     * Rebuilds a pending intent with the same component, action and request code as the reminder.
     * Pending intents match on those and ignore extras, so FLAG_CANCEL_CURRENT plus the cancel
     * call drop whatever reminder is pending. The start alarm is cleared as well.
     */
    private void cancelLastAlarm(Context context) {
        Logger.d(TAG, "Notification alarm cancelled");
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(SchedulingService.ACTION_NOTIFY_SCHEDULING);

        final int flag = PendingIntent.FLAG_CANCEL_CURRENT;
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, flag);
        cancelAlarmManagerAlarm(context, pi);

        cancelStartScheduleAlarm(context);
    }

    /**
     * Sets the alarm for stopping the recording specified
     */
    void setStopEventAlarm(Context context, SchedulingEntry event) {
        // A null event sets nothing.
        if (event != null) {
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction(SchedulingService.ACTION_STOP_EVENT);
            intent.putExtra(SchedulingService.EXTRA_EVENT, event.toBundle());

            PendingIntent pi = PendingIntent.getBroadcast(context, ALARM_ID_STOP, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            //Adding a second to ensure it is not fired before the endTime
            long endTime = event.getEndTime() + TimeUnit.SECONDS.toMillis(1);
            Logger.d(TAG, "Stop alarm set to " + DateFormat.getDateTimeInstance().format(new Date(endTime)));
            // The stop alarm goes through AlarmService with the ALARM_ID_STOP code rather than
            // setAlarmManagerAlarm, so it does not touch BootReceiver. An event ending at
            // 21:00:00.000 gets its stop alarm at 21:00:01.000.
            AlarmService.setAlarm(context, endTime, ALARM_ID_STOP, pi);
        }
    }

    void setStartSchedulingAlarm (Context context, SchedulingEntry event) {
        if (event != null) {
            long startTime = event.getStartTime();
            Logger.d(TAG, "Start alarm set to " + DateFormat.getDateTimeInstance().format(new Date(startTime)));

            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction(SchedulingService.ACTION_START_SCHEDULING);
            intent.putExtra(SchedulingService.EXTRA_EVENT, event.toBundle());

            final int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pi = PendingIntent.getBroadcast(context, ALARM_ID_START_SCHEDULING, intent, flag);
            // Fires exactly at the event start. Reusing one request code means a new start alarm
            // replaces the previous one.
            setAlarmManagerAlarm(context, startTime, pi);
        }
    }

    void cancelStartScheduleAlarm(Context context) {
        Logger.d(TAG, "Start alarm cancelled");
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(SchedulingService.ACTION_START_SCHEDULING);

        final int flag = PendingIntent.FLAG_CANCEL_CURRENT;
        // Matches the pending intent made by setStartSchedulingAlarm by action and request code,
        // so the pending start alarm is removed whichever event it carried.
        PendingIntent pi = PendingIntent.getBroadcast(context, ALARM_ID_START_SCHEDULING, intent, flag);
        cancelAlarmManagerAlarm(context, pi);
    }

    private void setAlarmManagerAlarm(Context context, long atTime, PendingIntent intent) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            // RTC_WAKEUP uses wall-clock milliseconds, like the entry times, and wakes the device;
            // the exact allow-while-idle variant may fire while the device is idle.
            mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atTime, intent);

            // BootReceiver is enabled only when an alarm is actually handed to AlarmManager;
            // without the alarm service nothing is armed or enabled.
            ComponentName receiver = new ComponentName(context, BootReceiver.class);
            PackageManager pm = context.getPackageManager();

            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    private void cancelAlarmManagerAlarm(Context context, PendingIntent pi) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Cancels the alarm and then the pending intent itself, so the token is not left
            // alive.
            alarmManager.cancel(pi);
            pi.cancel();
        }
    }
}
