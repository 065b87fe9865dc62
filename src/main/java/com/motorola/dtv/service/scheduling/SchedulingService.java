/*
 * Processes scheduling intents one at a time on the IntentService worker thread, holding a
 * foreground placeholder notification and a partial wake lock for each. The static helpers,
 * including alarmReceived for intents from a broadcast receiver, build the intents; onHandleIntent
 * decodes the event bundle and dispatches by action to SchedulingAlarm, SchedulingEvent and
 * SchedulingNotification. An event moves through SET_ALARM, which arms the reminder for the head
 * entry, and NOTIFY_SCHEDULING, which shows the reminder and arms the start alarm.
 * START_SCHEDULING then starts the event, arms the stop alarm, deletes the entry and arms the next
 * reminder, and STOP_EVENT ends it. The running event's id is kept in DTVPlayerApplication, with
 * -1 for none.
 */
package com.motorola.dtv.service.scheduling;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import com.motorola.dtv.DTVPlayerApplication;
import com.motorola.dtv.db.SchedulingDBHelper;
import com.motorola.dtv.db.SchedulingEntry;
import com.motorola.dtv.player.SleepController;
import com.motorola.dtv.util.AppData;
import com.motorola.dtv.util.Logger;

import java.util.List;

/**
 * Service in charge to handle the scheduled recording reminders
 */

public class SchedulingService extends IntentService {

    private static final String LOG_TAG = SchedulingService.class.getSimpleName();

    public static final String ACTION_NOTIFY_SCHEDULING = "com.motorola.dtv.NOTIFYSCHEDULING";
    public static final String ACTION_START_PLAYING = "com.motorola.dtv.STARTPLAYING";
    public static final String ACTION_SET_ALARM = "com.motorola.dtv.SETALARM";
    public static final String ACTION_CANCEL_SCHEDULING = "com.motorola.dtv.CANCELSCHEDULING";
    public static final String ACTION_EVENT_DELETED = "com.motorola.dtv.EVENTDELETED";
    public static final String ACTION_STOP_EVENT = "com.motorola.dtv.STOP_EVENT";
    public static final String ACTION_START_SCHEDULING = "com.motorola.dtv.STARTSCHEDULING";
    public static final String ACTION_SCHEDULING_PLAYER = "com.motorola.dtv.SCHEDULING_PLAYER";  // used by local broadcasts to the player
    public static final String EXTRA_EVENT = "event";
    /**
     * Also carries event ids, not channel ids, in the eventDeleted and getCancelSchedulingIntent
     * intents.
     */
    public static final String EXTRA_CHANNEL_DB_ID = "channel_db_id";
    public static final String EXTRA_EVENT_TYPE = "event_type";
    public static final String EXTRA_PLAYER_OPERATION = "player_operation"; // used by local broadcasts to the player
    /**
     * Values of EXTRA_PLAYER_OPERATION in the local broadcasts to the player.
     */
    public static final int PLAYER_OPERATION_START_EVENT = 0;
    public static final int PLAYER_OPERATION_STOP_EVENT = 1;

    private SchedulingAlarm mAlarm;
    private SchedulingNotification mNotification;
    private SchedulingEvent mEvent;
    /**
     * Held only while one intent is handled; set in requestWakeLock and cleared in
     * releaseWakeLock.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Both constructors create fresh helpers. The helpers keep no state of their own; the lasting
     * state lives in the database, DTVPreference, AppData and the application object.
     */
    public SchedulingService() {
        super(SchedulingService.class.getSimpleName());
        mAlarm = new SchedulingAlarm();
        mNotification = new SchedulingNotification();
        mEvent = new SchedulingEvent();
    }

    public SchedulingService(String name) {
        super(name);
        mAlarm = new SchedulingAlarm();
        mNotification = new SchedulingNotification();
        mEvent = new SchedulingEvent();
    }

    /**
     * Sets the next reminder alarm (from SchedulingDBHelper database)
     */
    public static void setNextAlarm(Context context) {
        Intent intent = new Intent(context, SchedulingService.class);
        intent.setAction(ACTION_SET_ALARM);
        // From Android O a background app must start the service as a foreground service, and
        // onHandleIntent meets that by calling startForeground first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Removes the reminder notification if it belongs to the deleted event
     */
    public static void eventDeleted(Context context, int eventId) {
        Intent intent = new Intent(context, SchedulingService.class);
        intent.setAction(ACTION_EVENT_DELETED);
        intent.putExtra(EXTRA_CHANNEL_DB_ID, eventId);
        // ContextCompat makes the same version choice as setNextAlarm.
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Passes the Intent received by the BroadcastReceiver to the SchedulingService
     */
    public static void alarmReceived(Context context, Intent receivedIntent) {
        Intent intent = new Intent(context, SchedulingService.class);
        // Only the action and the event bundle are copied; other extras of the received intent are
        // dropped.
        intent.setAction(receivedIntent.getAction());
        intent.putExtra(SchedulingService.EXTRA_EVENT, receivedIntent.getBundleExtra(SchedulingService.EXTRA_EVENT));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Generates Intent to resume the non recorded event
     */
    public static Intent getStartPlayingIntent(Context context, SchedulingEntry event, int channelDbId) {
        Intent resumePlayingIntent = new Intent(context, SchedulingService.class);
        resumePlayingIntent.setAction(ACTION_START_PLAYING);
        resumePlayingIntent.putExtra(EXTRA_EVENT, event.toBundle());
        resumePlayingIntent.putExtra(EXTRA_PLAYER_OPERATION, PLAYER_OPERATION_START_EVENT);
        // ACTION_START_PLAYING reads the channel id; the event bundle and the operation travel
        // with it.
        resumePlayingIntent.putExtra(EXTRA_CHANNEL_DB_ID, channelDbId);
        return resumePlayingIntent;
    }

    /**
     * Generates Intent to cancel an scheduled recording
     */
    public static Intent getCancelSchedulingIntent(Context context, int id) {
        Intent cancelSchedulingIntent = new Intent(context, SchedulingService.class);
        cancelSchedulingIntent.setAction(ACTION_CANCEL_SCHEDULING);
        // ACTION_CANCEL_SCHEDULING reads this id as the event to delete.
        cancelSchedulingIntent.putExtra(EXTRA_CHANNEL_DB_ID, id);
        return cancelSchedulingIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Foreground comes first, so the startForegroundService requirement is met before any slow
        // work.
        requestForeground();
        requestWakeLock();

        SchedulingEntry event =
                SchedulingEntry.fromBundle(intent.getBundleExtra(SchedulingService.EXTRA_EVENT));
        boolean isPlayerActive = AppData.getInstance().isPlayerActive();
        // Both values are read once per intent; STOP_EVENT compares the stopping event against
        // this id.
        int currentEventId = ((DTVPlayerApplication) getApplication()).getCurrentScheduleId();
        String action = intent.getAction();
        Logger.d(LOG_TAG, "onHandleIntent() called with: intent action = [" + action + "]");

        if (action != null) {
            // With a null action, only the wake lock and foreground state are released.
            switch (action) {
                case ACTION_SET_ALARM:
                    mAlarm.setNotificationAlarm(getApplicationContext());
                    break;
                case ACTION_NOTIFY_SCHEDULING:
                    // Events with 30 seconds or less left are deleted instead of announced, and
                    // the next entry is armed.
                    if (mEvent.canBeStarted(event)) {
                        Intent resumePlayingIntent = new Intent(getApplicationContext(), SchedulingService.class);
                        resumePlayingIntent.setAction(ACTION_CANCEL_SCHEDULING);
                        resumePlayingIntent.putExtra(SchedulingService.EXTRA_EVENT, event.toBundle());
                        boolean isRecording = event.getEventType() != 0;
                        // The intent handed to the reminder is the cancel-scheduling intent for
                        // this event id; the start alarm then fires at the event start.
                        mNotification.notifyScheduling(getApplicationContext(), getCancelSchedulingIntent(this, event.getId()), event.getChannelName(),
                                event.getProgramName(), event.getStartTime(), isRecording, event.getId());
                        mAlarm.setStartSchedulingAlarm(this.getApplicationContext(), event);
                    } else {
                        Logger.i(LOG_TAG, "Discarding event starting in the past");
                        SchedulingDBHelper.getInstance().deleteEvent(getApplicationContext(), event.getId());
                        setNextAlarm(getApplicationContext());
                    }
                    break;
                case ACTION_CANCEL_SCHEDULING:
                    // Gives -1 when the extra is missing. Any reminder is cleared, unlike
                    // ACTION_EVENT_DELETED, which clears only a matching one.
                    int eventId = intent.getIntExtra(SchedulingService.EXTRA_CHANNEL_DB_ID, -1);
                    mNotification.removeNotification(this);
                    SchedulingDBHelper.getInstance().deleteEvent(getApplicationContext(), eventId);
                    // setNextAlarm sends a new SET_ALARM intent, which is queued behind this one
                    // rather than handled inline.
                    setNextAlarm(getApplicationContext());
                    break;
                case ACTION_EVENT_DELETED:
                    int id = intent.getIntExtra(SchedulingService.EXTRA_CHANNEL_DB_ID, -1);
                    mNotification.removeNotification(this, id);
                    break;
                case ACTION_STOP_EVENT:
                    // Afterwards the ongoing notification is hidden and the current schedule id is
                    // reset to -1.
                    mEvent.stopEvent(getApplicationContext(), event.getEventType(), event.getId(), currentEventId, isPlayerActive);
                    mNotification.removeOngoingNotification(getApplicationContext());
                    ((DTVPlayerApplication) getApplication()).setCurrentScheduleId(-1);
                    break;
                case ACTION_START_SCHEDULING:
                    // The reminder, the start alarm and any sleep timer are cleared before the
                    // event begins.
                    mNotification.removeNotification(getApplicationContext());
                    mAlarm.cancelStartScheduleAlarm(getApplicationContext());
                    SleepController.getInstance().cancelSleepTimer(getApplicationContext());
                    // make sure the event scheduled has not been deleted (i.e. the current event to be started is at the top of the list)
                    List<SchedulingEntry> entries = SchedulingDBHelper.getInstance().getSchedulingList(getApplicationContext());
                    // The entry is started only if it is still the head of the list; a deleted or
                    // displaced entry is not started, but its stop alarm is still set.
                    if (entries.size() > 0 && entries.get(0).getId() == event.getId()) {
                        mEvent.startEvent(getApplicationContext(), event, isPlayerActive);
                        ((DTVPlayerApplication) getApplication()).setCurrentScheduleId(event.getId());
                    }
                    mAlarm.setStopEventAlarm(getApplicationContext(), event);
                    // Deleting the entry before setNextAlarm lets the reminder move to the
                    // following entry, since setNotificationAlarm arms the head of the list.
                    SchedulingDBHelper.getInstance().deleteEvent(getApplicationContext(), event.getId());
                    setNextAlarm(getApplicationContext());
                    break;
                case ACTION_START_PLAYING:
                    int channelDbId = intent.getIntExtra(SchedulingService.EXTRA_CHANNEL_DB_ID, -1);
                    // Reads the channel id put in by getStartPlayingIntent, then removes the
                    // ongoing notification.
                    mEvent.startPlaying(getApplicationContext(), channelDbId, isPlayerActive);
                    mNotification.removeOngoingNotification(getApplicationContext());
                    break;
                default:
                    break;
            }
        }

        // Released in the reverse order of acquisition, once the action is done.
        releaseWakeLock();
        removeForeground();
    }

    @SuppressLint("WakelockTimeout")
    private void requestWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DTV:SchedWakeLock");
            mWakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }
    /**
     * Notification id 4 identifies the placeholder; below Android O no foreground state is
     * requested.
     */
    private synchronized void requestForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(4,
                    mNotification.getDummyNotification(this));
        }
    }

    private synchronized void removeForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the placeholder notification.
            stopForeground(true);
        }
    }
}
